package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContactIdentity implements Persistable {
    private long id;

    public ContactIdentity(long id) {
        this.id = id;
    }

    public final Result readFrom(InputStream input) {
        try {
            this.id = (new DataInputStream(input)).readLong();
        } catch (IOException e) {
            return Result.READ_FAILED;
        }
        return Result.OK;
    }

    public final boolean equals(Object object) {
        return (object instanceof Persistable) ? matches((Persistable) object) : false;
    }

    public final String getKey() {
        return new StringBuffer().append(this.id).append("J2MEContact").toString();
    }

    public final Result writeTo(OutputStream output) {
        try {
            (new DataOutputStream(output)).writeLong(this.id);
        } catch (IOException e) {
            return Result.WRITE_FAILED;
        }
        return Result.OK;
    }

    public final boolean matches(Persistable changeKey) {
        return changeKey != null && getKey().equals(changeKey.getKey());
    }
}
