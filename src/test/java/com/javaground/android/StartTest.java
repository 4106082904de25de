/*
 * Starts the game under Robolectric and checks how the Android host is wired to the MIDlet, then
 * tests PngDecoder on small PNGs built in memory. png() writes the PNG signature, IHDR, an
 * optional tRNS chunk, one deflated IDAT row and IEND, each through chunk(). pixels() decodes
 * those bytes and reads back both pixels as ARGB.
 */
package com.javaground.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import main.TemplateMIDlet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AppHost;
import unnamed.GameCore;
import unnamed.MainCanvas;
import unnamed.Image;
import unnamed.PngDecoder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	private GameDriver game;

	@After
	public void tearDown()
	{
		if(game != null)
			game.finish();
	}

	@Test
	public void activityStartsTheMidletAndItsLoader()
	{
		game = new GameDriver(Collections.<String, String>emptyMap());
		// The static AppHost accessors must hand back the same activity and view objects that the
		// driver created.
		assertSame(game.activity, AppHost.getActivity());
		assertSame(game.view, AppHost.getView());
		assertNotNull(AndroidBridgeActivity.getAppProperties().get("MIDlet-Version"));
		assertNotNull(TemplateMIDlet.getInstance());
		assertTrue(TemplateMIDlet.getInstance().game instanceof MainCanvas);
		// 1.5 s lets the loader move GameCore.state above zero.
		game.waitMs(1500);
		assertTrue(GameCore.state > 0);
	}

	/**
	 * The decoder that takes the images the platform rejects: a two-pixel grey image (no palette),
	 * and a truecolour one (red, green) whose tRNS chunk makes red transparent.
	 */
	@Test
	public void pngDecoderReadsGreyAndColourKeyedImages() throws IOException
	{
		// an opaque image is kept as RGB 565, so white reads back as f8fcf8
		assertArrayEquals(new int[] {0xff000000, 0xfff8fcf8},
				pixels(png(0, 1, new byte[] {0, (byte) 0x40}, null)));
		// The row is filter byte 0, then red (255,0,0) and green (0,255,0). The tRNS body holds
		// three 16-bit samples, R=255, G=0, B=0, so red is keyed out and reads as 0, while green
		// stays opaque.
		assertArrayEquals(new int[] {0, 0xff00ff00},
				pixels(png(2, 8, new byte[] {0, (byte) 255, 0, 0, 0, (byte) 255, 0}, new byte[] {0, (byte) 255, 0, 0, 0, 0})));
	}

	private static int[] pixels(byte[] png)
	{
		Image image = new PngDecoder(png, 0, png.length).toImage();
		int[] argb = new int[2];
		// Reads the whole 2x1 image into argb in a single call.
		image.getRGB(argb, 0, 2, 0, 0, 2, 1);
		return argb;
	}

	/** A 2x1 PNG of the given colour type and depth, one filter-0 row, and an optional tRNS. */
	private static byte[] png(int colorType, int bitDepth, byte[] row, byte[] transparency) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(0x89504E470D0A1A0AL);
		// Width 2 and height 1 as big-endian ints, then depth and colour type, then zero for the
		// compression, filter and interlace methods.
		chunk(out, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, (byte) bitDepth, (byte) colorType, 0, 0, 0});
		if(transparency != null)
			chunk(out, "tRNS", transparency);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Closing the deflater finishes the zlib stream. Without that, data.toByteArray() below
		// could return an incomplete IDAT.
		try(DeflaterOutputStream deflater = new DeflaterOutputStream(data))
		{
			deflater.write(row);
		}
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException
	{
		CRC32 crc = new CRC32();
		// The CRC covers the type and body but not the length, as PNG requires.
		crc.update(type.getBytes());
		crc.update(body);
		out.writeInt(body.length);
		out.writeBytes(type);
		out.write(body);
		// getValue() gives an unsigned 32-bit value in a long. The cast keeps those 32 bits for
		// writeInt.
		out.writeInt((int) crc.getValue());
	}
}
