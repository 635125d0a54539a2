/*
 * Holds one resource's identifiers, content type, locale, last-modified time and raw bytes in
 * public mutable fields; the full constructor stores its arguments as given, and the empty one
 * leaves every field null.
 */
package unnamed;

import java.util.Date;

public final class Resource
{
    public String resourceUid = null;
    public String contentType = null;
    public String provisioningId = null;
    public String locale = null;
    public Date lastModified = null;
    public byte[] data = null;

    public Resource() {
    }

    public Resource( String resourceUid,
                     String contentType,
                     String provisioningId,
                     String locale,
                     Date lastModified,
                     byte[] data )
    {
        this.resourceUid = resourceUid;
        this.contentType = contentType;
        this.provisioningId = provisioningId;
        this.locale = locale;
        this.lastModified = lastModified;
        this.data = data;
    }

    /**
     * Describes every field on one line; it reads data.length, so data must be set before this is
     * called.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append( "Z7Resource: " );
        buf.append( "resourceUid=" ).append( this.resourceUid );
        buf.append( " contentType=" ).append( this.contentType );
        buf.append( " provisioningId=" ).append( this.provisioningId );
        buf.append( " locale=" ).append( this.locale );
        buf.append( " lastModified=" ).append( this.lastModified );
        buf.append( " data.length=" ).append( this.data.length );

        return buf.toString();
    }
}
