/*
 * Wraps a class-path resource in a DataInputStream and reads either single bytes or all remaining
 * bytes decoded as UTF-8 text.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	
	
	public ResourceReader(String fname)
	{
		rawStream = getClass().getResourceAsStream(fname);
		dataStream = new DataInputStream(rawStream);
	}
    public final void close() throws IOException
    {
    	// Closing the DataInputStream also closes rawStream beneath it.
    	dataStream.close();
    }
	public final byte readByte() throws IOException
	{
		// Reads into a fresh one-byte array; at end of stream read stores nothing, so the array's
		// initial zero is returned.
		byte[] b = new byte[1];
		dataStream.read(b);
		return b[0];
	}
	public final int readUnsignedByte() throws IOException
	{
		return Collision.byteToInt(readByte());
	}
	
	public final String readString() throws IOException {
		// Reads the rest of the stream, to its end, as one string; the three leading bytes are
		// dropped.
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    // skip BOM
	    dataStream.read(); dataStream.read(); dataStream.read();
	    for (int b = dataStream.read(); b != -1; b = dataStream.read())
	    	bytes.write(b);
	    // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character is never
	    // split between reads.
	    return new String(bytes.toByteArray(), "UTF-8");
	}
	
	private DataInputStream dataStream = null;
	private InputStream rawStream = null;
}
