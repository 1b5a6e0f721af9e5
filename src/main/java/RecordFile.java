/*
 * Keeps a single record, number 1, in a named RecordStore, with a UTF tag written before the
 * fields. openForRead opens the store without creating it, so a missing store throws
 * RecordStoreException. An empty store or another tag leaves in null, which isEmpty reports, and
 * the read methods then can't be used. Writes go to an in-memory stream begun by openForWrite, and
 * finishWrite stores it; fields must be read back in the order they were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record in one RecordStore, headed by a tag. Reading never creates the store; writing
 * collects the fields and stores them as the record on finishWrite.
 */
public final class RecordFile {

	private String storeName;
	private String tag;
	private DataInputStream in;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;

	public RecordFile(String storeName, String tag) {
		this.storeName = storeName;
		this.tag = tag;
	}

	public final void openForRead() throws RecordStoreException, IOException {
		in = null;
		// false: a store that doesn't exist raises an exception rather than being created.
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		try {
			if (store.getNumRecords() > 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// A record under another tag is not this file's.
				if (!tag.equals(in.readUTF()))
					in = null;
			}
		} finally {
			// Closed in finally even when reading fails; the record's bytes already sit in the
			// byte array stream.
			store.closeRecordStore();
		}
	}

	public final boolean isEmpty() {
		return in == null;
	}

	/**
	 * The tag given here, not the constructor's, heads the record; a later openForRead accepts it
	 * only if the two match.
	 */
	public final void openForWrite(String tag) throws IOException {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeUTF(tag);
	}

	public final void finishWrite() throws RecordStoreException {
		byte[] data = bytes.toByteArray();
		// true creates the store on the first save.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// Record 1 is overwritten when it exists; this method adds a record only to an empty
			// store.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	public final String readString() throws IOException {
		return in.readUTF();
	}

	public final long readLong() throws IOException {
		return in.readLong();
	}

	public final int readInt() throws IOException {
		return in.readInt();
	}

	public final byte readByte() throws IOException {
		return in.readByte();
	}

	public final boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public final void writeString(String s) throws IOException {
		out.writeUTF(s);
	}

	public final void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public final void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public final void writeByte(byte v) throws IOException {
		out.writeByte(v);
	}

	public final void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}
}
