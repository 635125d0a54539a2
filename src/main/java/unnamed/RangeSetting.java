package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A setting with lower and upper limits. Limits are serialized after the superclass state, in the
 * same stream.
 */
public final class RangeSetting extends Z7Setting
{
    /* lower limit value for this setting */
    public Object lowerLimit = null;

    /* upper limit value for this setting */
    public Object upperLimit = null;


   /**
    * default ctor
    */
    public RangeSetting()
    {
         super();
    }

    /**
     * The limits are stored as given, and null is allowed.
     */
    public RangeSetting(short type, int value, int limitFlags, Object lowerLimit, Object upperLimit)
    {
         super(type, value, limitFlags);

         this.lowerLimit = lowerLimit;
         this.upperLimit = upperLimit;
    }

    public final Object getLowerLimit()
    {
        return this.lowerLimit;
    }
    public final Object getUpperLimit()
    {
        return this.upperLimit;
    }

   /**
    * this operation writes this Limits instance to the
    * outputstream provided. It calls the same operation of the
    * superclass on its own to correctly persist the superclass state.
    *
    * @param     os       the outputstream used to serialize the object
    *
    * @return       the superclass result, or Result.SERIALIZE_ERROR on an I/O error
    *
    * @see          unnamed.Z7Setting#writeTo(OutputStream)
    */
    public final Result writeTo(OutputStream os)
    {
       Result result;
       // The writer wraps the same stream the superclass writes to, so the limits follow the
       // superclass bytes.
       ObjectWriter writer = new ObjectWriter(os);

        try
        {
            //let the superclass serialize its state
            result = super.writeTo(os);
            
            // Limits are written only after a successful superclass write. readFrom must keep the
            // same condition and order: lower, then upper.
            if(Result.succeeded(result))
            {
                writer.writeObject(this.lowerLimit);
                writer.writeObject(this.upperLimit);
            }
        }
        catch (IOException ioe)
        {
            Log.error("error serializing Z7SettingLimits",ioe);
            // An IOException from either the superclass or the writer is reported as
            // SERIALIZE_ERROR.
            result = Result.SERIALIZE_ERROR;
        }

        return result;
    }

   /**
    * this operation reads this Limits object from an input stream
    * which contains a serialized instance of this classtype. It
    * assumes as first data the persisted state of its superclass. It
    * calls the same operation of the superclass on its own to correctly
    * set the superclass state.
    *
    * @param     is       an inputstream which contains a serialized
    *                     instance of this Limits instance.
    *
    * @return       the superclass result, or Result.DESERIALIZE_ERROR on an I/O error
    *
    * @see          unnamed.Z7Setting#readFrom(InputStream)
    */
    public final Result readFrom(InputStream is)
    {
        Result result;
        ObjectWriter reader = new ObjectWriter(is);
        
        try
        {
            //let the superclass initialize its state from the inputstream.
            result = super.readFrom(is);
            // If the superclass read fails, the limits keep their previous values.
            if(Result.succeeded(result))
            {
                // get the data from the stream
                this.lowerLimit = reader.readObject();
                this.upperLimit = reader.readObject();
            }
        }
        catch (IOException ioe)
        {
            Log.error("error serializing Z7SettingLimits",ioe);
            // Any IOException during the read becomes DESERIALIZE_ERROR.
            result = Result.DESERIALIZE_ERROR;
        }

        return result;
    }
}
