/*
 * Reads bytes, shorts, ints and booleans from GameCanvas's shared input, putting multi-byte values
 * together lowest byte first through the static toShort and toInt helpers.
 */
package unnamed;

public class DataReader {

	public static final short toShort(byte b1, byte b0) {
		short value = 0;
		value |= (b1 & 0xFF);
		value <<= 8;
		value |= (b0 & 0xFF);
		return value;
	}

	public static final int toInt(byte b3, byte b2, byte b1, byte b0) {
		int value = 0;
		value |= (b3 & 0xFF);
		value <<= 8;
		value |= (b2 & 0xFF);
		value <<= 8;
		value |= (b1 & 0xFF);
		value <<= 8;
		value |= (b0 & 0xFF);
		return value;
	}

	public boolean readBoolean() {
		return GameCanvas.readBoolean();
	}

	public byte readByte(){
		return GameCanvas.readByte();
	}

	public int readInt(){
		byte b0 = GameCanvas.readByte();
	    byte b1 = GameCanvas.readByte();
	    byte b2 = GameCanvas.readByte();
	    byte b3 = GameCanvas.readByte();
	    return toInt(b3, b2, b1, b0);
	}
	
	/**
	 * The first byte read is the low one, so bytes 0x34 then 0x12 give 0x1234.
	 */
	public short readShort(){
		byte b0 = GameCanvas.readByte();
	    byte b1 = GameCanvas.readByte();
	    return toShort(b1, b0);
	}
	
	/**
	 * Returns the new input position, not the number of bytes skipped.
	 */
	public long skip(long count){
		GameCanvas.inputPos += count;
		return GameCanvas.inputPos;
	}

}
