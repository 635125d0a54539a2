package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object stream of the wire payloads: each object is written with its DataSerializer type tag, so it is
 * self-delimiting and comes back with its exact Java type (a Short stays a Short). ServiceException
 * travels too (DataSerializer type 34, see writeError/readError).
 */
public final class ObjectWriter {

	private DataOutputStream out;
	private DataInputStream in;

	public ObjectWriter(OutputStream stream) {
		out = stream instanceof DataOutputStream ? (DataOutputStream) stream : new DataOutputStream(stream);
	}

	public ObjectWriter(InputStream stream) {
		in = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);
	}

	public final void writeObject(Object obj) throws IOException {
		DataSerializer.writeObject(out, obj);
		out.flush();
	}

	public final Object readObject() throws IOException {
		return DataSerializer.readObject(in);
	}

	/**
	 * Reads the time-zone record that DataSerializer writes for type 33 (twelve shorts)
	 */
	public final TimeZoneInfo readRoot() throws IOException {
		short[] v = new short[12];
		for (int i = 0; i < 12; i++) {
			v[i] = in.readShort();
		}
		return new TimeZoneInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
	}

	public static Object read(InputStream stream) throws IOException {
		return new ObjectWriter(stream).readObject();
	}

	public static Object read(byte[] data) throws IOException {
		return read(new ByteArrayInputStream(data));
	}

	public static Object readObject(InputStream stream) throws IOException {
		return read(stream);
	}

	public static Object deserialize(InputStream stream) throws IOException {
		return read(stream);
	}

	public static void write(Object obj, OutputStream stream) throws IOException {
		new ObjectWriter(stream).writeObject(obj);
	}

	public static byte[] write(Object obj) throws IOException {
		ByteArrayStream stream = new ByteArrayStream();
		write(obj, stream);
		return stream.toByteArray();
	}

	/**
	 * Writes the body of a ServiceException: result code, result, description and the nested error
	 */
	static void writeError(DataOutputStream dataOut, ServiceException e) throws IOException {
		dataOut.writeInt(e.code == null ? 0 : e.code.code);
		dataOut.writeInt(e.result == null ? Result.OK.getCode() : e.result.getCode());
		dataOut.writeBoolean(e.description != null);
		if (e.description != null) {
			DataSerializer.writeString(dataOut, e.description);
		}
		DataSerializer.writeObject(dataOut, e.nested);
	}

	static ServiceException readError(DataInputStream dataIn) throws IOException {
		ResultCode code = new ResultCode(dataIn.readInt());
		Result result = new Result(dataIn.readInt());
		String description = dataIn.readBoolean() ? DataSerializer.readString(dataIn) : null;
		ServiceException nested = (ServiceException) DataSerializer.readObject(dataIn);
		return new ServiceException(code, result, description, nested);
	}
}
