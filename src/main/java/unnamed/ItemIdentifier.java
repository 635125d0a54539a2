/*
 * Identifies a synced item by its native id (an Integer or any other object), parent folder, sync
 * map id and content type, and serializes these four fields in one fixed order. equals and
 * hashCode use only the parent folder and native id, so two identifiers that differ only in sync
 * map id or content type are equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ItemIdentifier extends Value {

	public Object nativeId;

	public int syncMapId;

	/**
	 * Stays 0 when the three-argument constructor is used, which is only accepted for content
	 * types other than 256.
	 */
	public int parentFolder = 0;

	public short contentType;

	public ItemIdentifier(Object nativeId, int parentFolder,
			int syncMapId, short contentType) {

		this.nativeId = nativeId;
		this.parentFolder = parentFolder;
		this.syncMapId = syncMapId;
		this.contentType = contentType;
	}

	public ItemIdentifier(int nativeId, int parentFolder, int syncMapId,
			short contentType) {

		this(new Integer(nativeId), parentFolder, syncMapId,
				contentType);
	}

	/**
	 * Content type 256 is rejected here because those items are told apart by folder and must use
	 * a constructor that takes parentFolder.
	 */
	public ItemIdentifier(Object nativeId, int syncMapId, short contentType) {
		if (contentType == 256) {
			throw new IllegalArgumentException("Folder has to be given for MAIL object");
		}
		this.nativeId = nativeId;
		this.syncMapId = syncMapId;
		this.contentType = contentType;
	}

	public ItemIdentifier() {
	}

	/**
	 * Fields are read in the same order writeTo writes them. Any IOException or CoreException
	 * gives READ_FAILED, and the fields read before the failure keep their new values.
	 */
	public final Result readFrom(InputStream aInput) {
		Result res = Result.OK;
		try {
			DataInputStream dataInput = new DataInputStream(aInput);
			nativeId = DataSerializer.readObject(dataInput);
			parentFolder = dataInput.readInt();
			syncMapId = dataInput.readInt();
			contentType = dataInput.readShort();
		} catch (IOException e) {
			res = Result.READ_FAILED;
		} catch (CoreException e2) {
			res = Result.READ_FAILED;
		}
		return res;
	}

	public final Result writeTo(OutputStream aOutput) {
		Result res = Result.OK;
		try {
			DataOutputStream dataOutput = new DataOutputStream(aOutput);
			DataSerializer.writeObject(dataOutput, nativeId);
			dataOutput.writeInt(parentFolder);
			dataOutput.writeInt(syncMapId);
			dataOutput.writeShort(contentType);
		} catch (IOException e) {
			res = Result.WRITE_FAILED;
		} catch (CoreException e2) {
			res = Result.WRITE_FAILED;
		}
		return res;
	}

	public final short getTypeCode() {
		return 101;
	}

	public final short getContentType() {
		return contentType;
	}

	/**
	 * For Integer ids, the folder fills the top 8 bits and the low 24 bits of the id fill the
	 * rest. For example, folder 2 and id 0x1234 give 0x02001234. Ids that differ only above bit 23
	 * share a hash, which equals still tells apart.
	 */
	public final int hashCode() {
		if (nativeId instanceof Integer) {
			return (parentFolder << 24)
					| (((Integer) nativeId).intValue() & 0xffffff);
		}

		Log.debug(new StringBuffer().append("Default hashcode for Identifier type:").append(contentType).toString());
		return nativeId.hashCode();
	}

	/**
	 * Only works when nativeId holds an Integer. Content type 258 is refused outright.
	 */
	public final int getIntId() {
		if (contentType == 258) {
			throw new IllegalArgumentException("getIntId() not allowed for contacts");
		}
		return ((Integer) nativeId).intValue();
	}

	public final boolean isEqualTo(Value aObj) {
		return equals(aObj);
	}

	public final boolean equals(Object aObj) {
		if (aObj == null || !(aObj instanceof ItemIdentifier)) {
			return false;
		}

		ItemIdentifier other = ((ItemIdentifier) aObj);
		if (other.parentFolder != parentFolder) {
			return false;
		} else if (other.nativeId.equals(nativeId)) {
			return true;
		}

		return false;
	}

	public final String toString() {
		return new StringBuffer().append("parent folder = ").append(parentFolder).append(" mail native id = ")
				.append(nativeId).append(" sync map id:").append(syncMapId).append(
						" content:").append(contentType).toString();
	}

	public final String getDisplayName() {
		return nativeId.toString();
	}
}
