package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Bulk decryption InputStream class supporting block cipher modes of operation.
 */
public final class DecryptInputStream extends InputStream
{
    /** Source of encrypted data. */
    private DataInputStream source;

    /** Underlying source allowing one byte of lookahead. */
    private PushbackInputStream pushback;

    /** The block cipher instance. */
    private BlockCipherMode decoder;

    /** Temporary buffer for read encoded block. */
    private byte[] encodedBlock = new byte[16];

    /** Buffer of decoded data. */
    private byte[] decodedBlock = new byte[16];

    /** Indicates that we are on the first block. */
    private boolean firstBlock = true;

    /** Position in decodedBlock of the next byte to read. */
    private int readPos = 0;

    /** Number of bytes in decodedBlock. */
    private int decodedLength = 0;

    /** Indicates that we have reached the end of the stream. */
    private boolean endReached = false;

    /** Number of bytes that have been read from the source. */
    private int bytesRead = 0;

    /**
     * Construct a DecryptInputStream using the specified key
     * and source stream.
     *
     * @param   key     key used for encryption/decryption
     * @param   source  source of encrypted data
     */
    public DecryptInputStream(final byte[] key, InputStream source)
    {
    	// The pushback layer lets fillBuffer peek one byte after each block to learn whether it
    	// was the last. readFully goes through the same pushback stream, so a byte put back is
    	// read again as part of the next block.
    	this.pushback = new PushbackInputStream(source);
    	this.source = new DataInputStream(this.pushback);
    	this.decoder = new BlockCipherMode(false, key);
    }

    /**
     * Calculates an upper bound on the number of bytes that may be read without
     * blocking.  If the end of the stream has been reached, this method returns
     * 0.  Note that fewer bytes may be available than indicated by the return
     * value, including at the end of the stream.
     *
     * @return  Upper bound on the number of bytes that can be read without
     *          blocking or 0 for end-of-stream.
     */
    public final int available()
    {
    	int count = decodedLength - readPos;
    	// Returns 1 when the buffer is drained but the end has not been seen, so 0 means end of
    	// stream.
    	return (count == 0 && !endReached) ? 1 : count;
    }

    /**
     * Read the next byte from the input stream.
     *
     * @return  next byte in the stream or -1 on end of stream
     * @throws IOException if an I/O error occurrs
     */
    public final int read() throws IOException
    {
        if ( readPos == decodedLength )
        {
            if ( endReached ) return -1;
            fillBuffer();
            // A last block that is all padding leaves nothing to return.
            if ( readPos == decodedLength ) return -1;
        }
    	return (int)decodedBlock[readPos++] & 0xff;
    }

    /**
     * Copy the next bytes from the input stream.  Returns -1 on end of stream.
     *
     * @param   buf  array in which to store the bytes read
     * @return  number of bytes copied
     * @throws IOException if an I/O error occurrs
     */
    public final int read(byte[] buf, int offset, int len) throws IOException
    {
        if ( readPos == decodedLength )
        {
            if ( endReached ) return -1;
            fillBuffer();
            if ( readPos == decodedLength ) return -1;
        }
    	// Copies at most what is left of the current block, so one call returns no more than 16
    	// bytes; callers must loop for more.
    	int count = Math.min(len, decodedLength - readPos);
    	System.arraycopy( decodedBlock, readPos, buf, offset, count );
        readPos += count;
    	return  count;
    }

    /**
     * Close the stream.  Also closes the underlying DataInputStream.
     * @throws IOException if an I/O error occurrs
     */
    public final void close() throws IOException
    {
        // Closing the DataInputStream also closes the pushback stream and the source under it.
        source.close();
    }

    /**
     * Fill the decodedBlock buffer. Sets decodedLength to number of bytes in buffer.
     * @throws IOException if an I/O error occurrs
     */
    private void fillBuffer() throws IOException
    {
        readPos = decodedLength = 0;

        if ( firstBlock ) // skip IV
        {
            firstBlock = false;
            // The first decoded block is the IV; starting readPos at 16 makes the loop below treat
            // it as already consumed.
            readPos = 16;
        }

        boolean lastBlock = false;

        while ( decodedLength == 0 )
        {
            // A source that ends partway through a 16-byte block fails here with EOFException, so
            // the encrypted length must be a multiple of 16.
            source.readFully( encodedBlock ); // read one block
            bytesRead += encodedBlock.length;
            final int next = pushback.read();
            lastBlock = (next == -1); // must be last if none left
            if ( !lastBlock ) pushback.unread( next );
            
            // decodedLength is passed as the output offset, so processBlock writes right after the
            // bytes already decoded.
            decodedLength += decoder.processBlock( encodedBlock, 0, decodedBlock, decodedLength );

            // nothing decoded past the skipped bytes: start over with the next block
            if ( readPos > 0 && (decodedLength - readPos) == 0 )
            	readPos = decodedLength = 0;
        }

        if ( lastBlock ) // remove pad bytes using pkcs5 padding algorithm
        {
            // The pad byte is read signed, so a value above 127 is negative and fails the range
            // check. For example, a block ending in 04 04 04 04 gives padCount 4 and leaves 12
            // bytes.
            final int padCount = (int)decodedBlock[decodedLength-1];
            boolean padValid = (padCount >= 0 && padCount <= 16);
            for ( int i=decodedLength-padCount+1; i<decodedLength; i++ )
            {
                if ( decodedBlock[i] != padCount ) padValid = false;
            }
            if ( !padValid ) throw new IOException();
            decodedLength -= padCount;
            // After this, read returns -1 without touching the source again.
            endReached = true;
        }
    }
}
