/*
 * Parses a byte stream of framed packets with a resumable state machine and hands each packet to
 * the listener set by setListener, which must be called first because every magic pair
 * dereferences it. readPackets loops without returning: it reads a two-byte magic, then the rest
 * of a 25-byte header, then a payload of the size the header gives, and it leaves only by
 * IOException. After each packet the listener's onPacket runs and reset() restarts at state 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader
{
    private static Log log = Log.getInstance();

    private byte[] headerBuf;
    private byte[] payloadBuf;

    private int payloadLength;
    private int bufPos;

    private Source header;

    private MessageConnection2 listener;

    /**
     * State 0 reads the magic, 1 the header and 2 the payload; state and bufPos survive an
     * exception, so a later readPackets call resumes mid-packet unless reset() runs first.
     */
    private int state, flags;

    public PacketReader()
    {
        headerBuf   = new byte[ 25 ];
        payloadBuf  = null;
        bufPos      = 0;
        payloadLength    = 0;
        header      = null;
        listener    = null;
        state = flags = 0;
    }

    public final void setListener( MessageConnection2 listener )
    {
        this.listener = listener; 
    }

    public final void readPackets( InputStream rawin ) throws IOException
    {
    	int bytesRead = 0;

    	while ( true )
    	{
    		switch ( state )
    		{
    		case 0: // read transport packet magic bytes (2 bytes)
    		    if ( (bytesRead = rawin.read( headerBuf, bufPos, 2-bufPos )) < 0 )
                    throw new IOException( "EOF return in InputStream.read");

    		    if ( (bufPos += bytesRead) >= 2 )
    		    {
    		        DataInputStream hin = new DataInputStream(
    		                                  new ByteArrayInputStream( headerBuf ));

    		        short magic = hin.readShort();

    		        // 0xdada stands alone with no header: after resetSendTime, bufPos returns to 0
    		        // so the next two bytes are read as a new magic.
    		        if ( magic == (short)0xdada ) // notify the listener and read magic bytes again
    		        {
                         this.listener.resetSendTime();
                         bufPos = 0;
    		        }
    		        else if ( magic == (short)0x7a37 ) // regular packet, start reading
    		        {
                         this.listener.clearSendTime();
                         state = 1;
    		        }
    		        else throw new IOException(
    		                "unrecognized transport packet magic bytes");
    		    }
    		    break;

    		case 1: // now read the rest of the 25-byte transport packet header
                if ( (bytesRead = rawin.read( headerBuf, bufPos, 25-bufPos )) < 0 )
                    throw new IOException( "EOF return in InputStream.read");

                if ( (bufPos += bytesRead) >= 25 )
                {
                    // headerBuf still holds the magic in bytes 0 and 1, so Source parses from
                    // offset 2; handleRelayHint sees the header before any payload byte is read.
                    header = new Source( headerBuf, 2); // start at offset 2

                    // pass the header to the listener before the payload is read
                    //
                    this.listener.handleRelayHint( header );

                    payloadLength = header.getPayloadSize();

                    if ( payloadLength > 0 ) payloadBuf = new byte[payloadLength];

                    bufPos = 0;
                    state = 2;
                }
                break;

    		case 2: // read body of packet (payload)
    		    // With a payload size of 0 or less nothing is read: bufPos 0 already meets
    		    // payloadLength, and onPacket receives a null stream.
    		    if ( (bytesRead = ( payloadLength > 0 ? rawin.read( payloadBuf, bufPos, payloadLength-bufPos ) : 0 )) < 0 )
                    throw new IOException( "EOF return in InputStream.read");

    		    if (Log.isDebugEnabled()) {
                    Log.debug("CE I/O thread read:" + bytesRead + " bytes");
                }

                if ( (bufPos += bytesRead) >= payloadLength )
                {
                    DataInputStream pin = null;

                    if ( payloadLength > 0 ) pin = new DataInputStream(
                                                             new ByteArrayInputStream( payloadBuf ));
                    this.listener.onPacket( header, pin );

                    // reset to initial state
                    //
                    reset();
                }
    	    }
    	}
    }


    public final void reset()
    {
    	bufPos = payloadLength = 0;
    	payloadBuf = null;
    	header = null;
    	state = 0;
    }
}
