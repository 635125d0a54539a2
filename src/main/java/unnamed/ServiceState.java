package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * State of one service (content id) of an account, as sent in the account service message:
 * u16 service id, u8 status.
 */
public final class ServiceState {
	private short serviceId;
	private byte status;

	public ServiceState() {
	}

	public ServiceState(short serviceId, byte status) {
		this.serviceId = serviceId;
		this.status = status;
	}

	public final short getServiceId() {
		return serviceId;
	}

	public final byte getStatus() {
		return status;
	}

	public final void setStatus(byte status) {
		this.status = status;
	}

	public final Result serialize(OutputStream out) {
		try {
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeShort(serviceId);
			dos.writeByte(status);
			dos.flush();
			return Result.OK;
		} catch (IOException e) {
			Log.error("error serializing service state", e);
			return Result.WRITE_ERROR;
		}
	}

	public final Result deserialize(InputStream in) {
		try {
			DataInputStream dis = new DataInputStream(in);
			serviceId = dis.readShort();
			status = dis.readByte();
			return Result.OK;
		} catch (IOException e) {
			Log.error("error deserializing service state", e);
			return Result.READ_ERROR;
		}
	}
}
