package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Z7 setting tuple.
 */
public class Z7Setting
{
  protected Log log = Log.getInstance();
    public short content;
    public int context;
    public int property;

    /** Construct an empty Z7Setting. */
    public Z7Setting()
    {
        content  = 0;
        context  = 0;
        property = 0;
    }

    /** Construct an Z7Setting with the specified values. */
    public Z7Setting(short content, int context, int property)
    {
        this.content  = content;
        this. context = context;
        this.property = property;
    }

    /** Return the content of the Z7 setting tuple. */
    public final short getContent()
    {
        return content;
    }

    /** Return the context of the Z7 setting tuple. */
    public final int getContext()
    {
        return context;
    }

    /** Return the property of the Z7 setting tuple. */
    public final int getProperty()
    {
        return property;
    }

    /**
     * Serialize this Z7Setting to the specified output stream.
     *
     * @param   output  OutputStream to write to
     * @return  Result.SUCCESS on success, Result.WRITE_FAILED if an I/O error occurs
     */
    public Result writeTo(OutputStream output)
    {
        // The stream is not closed here, so output stays open for the caller.
        DataOutputStream dout = new DataOutputStream(output);
        Result          result = Result.SUCCESS;
        
        try
        {
            // The wire format is 10 big-endian bytes: content (2), context (4), property (4).
            // readFrom reads the same order, so change both together.
            dout.writeShort(content);
            dout.writeInt(context);
            dout.writeInt(property);
        }
        catch (IOException ioex)
        {
            Log.e("error serializing Z7Setting", ioex);
            result = Result.WRITE_FAILED;
        }
        
        return result;
    }

    /**
     * Replace the contents of this Z7Setting with the serialized
     * form from the specified stream.
     *
     * @param   input  InputStream to read from
     * @return  Result.SUCCESS on success, Result.READ_FAILED if an I/O error occurs
     */
    public Result readFrom(InputStream input)
    {
        DataInputStream din = new DataInputStream(input);
        Result        result = Result.SUCCESS;
        
        try
        {
            // Fields are assigned one at a time. If a later read fails, the earlier fields keep
            // the new values and the rest keep the old ones.
            content  = din.readShort();
            context  = din.readInt();
            property = din.readInt();
        }
        catch (IOException ioex)
        {
            Log.e("error deserializing Z7Setting", ioex);
            result = Result.READ_FAILED;
        }
        
        return result;
    }

    /**
     * Hashcode.
     * @return A hashcode
     */
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal settings hash alike. For example, content
        // 1, context 2 and property 3 give 3 + 26 + 69 = 98.
        return (content * 3 + context * 13 + property * 23);
    }

    /**
     * Equals method.
     * @return true if equal
     */
    public boolean equals(Object o)
    {
        // instanceof also accepts subclasses.
        if (!(o instanceof Z7Setting)) return false;
        Z7Setting other = (Z7Setting)o;
        return ((content  == other.content ) && 
                    (context  == other.context ) && 
                    (property == other.property ));
    }

    /**
     * Override toString. 
     * @return A string representation 
     */
    public String toString() 
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Z7Setting[content=").append(content)
                .append(",context=").append(context)
                .append(",property=").append(property)
                .append("]");
        return buf.toString();
    }
}
