/*
 * Turns media sources into Player objects backed by FileTask. cacheStream copies a stream into a
 * numbered temp file in the cache directory, and open maps a path to a local file, an app raw
 * resource, or a network path passed on unchanged. init must run first because it sets cacheDir
 * and empties it; nextId is a shared counter giving every created task its own id.
 */
package unnamed;

import com.javaground.android.AndroidBridgeActivity;

import java.io.File;
import java.io.InputStream;

public class MediaCache {

	private static String[] mimeTypes = {
		"audio/x-ms-wma",
		"audio/amr",
		"audio/midi",
		"audio/x-wav",
		"audio/sp-midi",
		"audio/mpeg"
	};

	private static String[] schemes = {
		"apk",
		"file"
	};

	private static int nextId;
	private static File cacheDir;

	public static Player cacheStream(InputStream is, String mimeType) {
		// clearDirectory removes the media directory, so it is recreated here before writing.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		int id = nextId++;
		File mediaFile = new File(cacheDir, "media" + id + ".tmp");
		try {
			// If writing fails the exception is dropped and a task for the same path is still
			// returned.
			FileUtil.writeToFile(is, mediaFile);
		} catch (Exception e) {

		}
		return new FileTask(mediaFile.getPath(), mimeType, id, true);
	}

	private static void deleteRecursive(File fileOrDirectory) {
		// Deletes only the direct children and then the directory itself; anything that is not an
		// existing directory is left alone.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
			}
			fileOrDirectory.delete();
		}
	}

	public static void init(String name, String dirName) {
		nextId = 0;

		AndroidBridgeActivity activity = AppHost.getActivity();
		// E.g. a dirName of "My Game!" loses the '!' and gives the cache directory's "My
		// Game/media".
		MediaCache.cacheDir = new File(activity.getCacheDir() + ("/" + FileUtil.toSafeFileName(dirName) + "/media"));
		clearDirectory();
	}

	public static void clearCache() {
		clearDirectory();
	}

	private static void clearDirectory() {
		deleteRecursive(cacheDir);
	}	

	public static Player open(String path) {
		//determine the location type
		String type = path.substring(0, Math.min(7, path.length())).toLowerCase();
		String extension = FileUtil.getExtension(path);
		if (type.startsWith("file://")) {
			return new FileTask(path.substring("file://".length()), extension, nextId++, false);
		}
		//anything that is not http or rtsp is looked up as a raw resource of the apk
		if (!type.startsWith("http://") && !type.startsWith("rtsp://")) {
			String rawName;
			if (type.startsWith("apk://")) {
				rawName = path.substring("apk://".length());
			} else {
				rawName = path;
			}
			if (rawName.startsWith("/")) {
				rawName = rawName.substring(1);
			}
			if (rawName.startsWith("res/raw/")) {
				rawName = rawName.substring("res/raw/".length());
			}
			// Cut at the first dot, so "a.b.mid" looks up "a".
			int dotIndex = rawName.indexOf('.');
			if (dotIndex >= 0) {
				rawName = rawName.substring(0, dotIndex);
			}
			rawName = rawName.toLowerCase();
			AndroidBridgeActivity activity = AppHost.getActivity();
			// getIdentifier returns 0 when no raw resource has that name.
			int id = activity.getResources().getIdentifier(rawName, "raw", activity.getPackageName());
			return new FileTask(id, extension, nextId++);
		}
		return new FileTask(path, extension, nextId++, false);
	}
} // end class
