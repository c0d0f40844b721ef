/**
 * Reads and writes big-endian values in a byte array attached from outside, with one cursor shared
 * by every read and write, so each call continues where the last one stopped. attach must come
 * first, and running past the array's end raises ArrayIndexOutOfBoundsException.
 */
public final class ByteBuffer {

	private int position;
	private byte[] buffer;

	public final void attach(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		position = offset;
	}

	public final int getPosition() {
		return position;
	}

	public final boolean readBoolean() {
		if (readByte() != 0) {
			return true;
		}
		return false;
	}

	public final byte readByte() {
		return buffer[position++];
	}

	public final short readShort() {
		// The most significant byte comes first, so bytes 0x12 then 0x34 give 0x1234; the cast
		// keeps bit 15 as the sign.
		return (short) ((buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF);
	}

	public final int readInt() {
		return (buffer[position++] & 0xFF) << 24 | (buffer[position++] & 0xFF) << 16 | (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
	}

	public final void readBytes(byte[] dest, int offset, int length) {
		Resources.copyBytes(buffer, position, dest, offset, length);
		position += length;
	}

	public final void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public final void writeByte(int value) {
		buffer[position++] = (byte) value;
	}

	public final void writeShort(int value) {
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) value;
	}

	public final void writeInt(int value) {
		buffer[position++] = (byte) (value >>> 24);
		buffer[position++] = (byte) (value >>> 16);
		buffer[position++] = (byte) (value >>> 8);
		buffer[position++] = (byte) value;
	}

	public final void writeBytes(byte[] src, int offset, int length) {
		Resources.copyBytes(src, offset, buffer, position, length);
		position += length;
	}
}
