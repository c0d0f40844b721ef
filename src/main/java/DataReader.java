import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Big-endian reader over a resource stream. A read past the end or a broken stream
// throws a RuntimeException, so that a malformed data file is not read as zeros.
public final class DataReader {

	private final DataInputStream in;

	public DataReader(InputStream stream) {
		in = new DataInputStream(stream);
	}

	public final byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	public final int readUnsignedByte() {
		try {
			return in.readUnsignedByte();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	public final short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// 16 bits; returned as short because the callers store the result in shorts
	public final short readUnsignedShort() {
		return readShort();
	}

	// a 16-bit count
	public final short readCount() {
		return readShort();
	}

	public final int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// a 32-bit value (flag words)
	public final int readPackedInt() {
		return readInt();
	}

	public final long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	public final void readBytes(byte[] dst) {
		readBytes(dst, 0, dst.length);
	}

	public final void readBytes(byte[] dst, int offset, int length) {
		try {
			in.readFully(dst, offset, length);
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// u16 byte length + modified UTF-8
	public final String readString() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// reads the u16 length prefix of a block
	public final int length() {
		try {
			return in.readUnsignedShort();
		} catch (IOException e) {
			throw fail(e);
		}
	}

	public final void skip(int n) {
		try {
			if (in.skipBytes(n) != n) {
				throw new IOException("end of data");
			}
		} catch (IOException e) {
			throw fail(e);
		}
	}

	// skips one length-prefixed block
	public final void skipBlock() {
		skip(length());
	}

	public final void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private static RuntimeException fail(IOException e) {
		return new RuntimeException(e.toString());
	}
}
