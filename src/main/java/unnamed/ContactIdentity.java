package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ContactIdentity implements ChangeKey {
    private long id;

    public ContactIdentity(long id) {
        this.id = id;
    }

    public final MailResult readFrom(InputStream input) {
        try {
            this.id = (new DataInputStream(input)).readLong();
        } catch (IOException e) {
            return MailResult.READ_FAILED;
        }
        return MailResult.OK;
    }

    public final boolean equals(Object object) {
        return (object instanceof ChangeKey) ? matches((ChangeKey) object) : false;
    }

    public final String getKey() {
        return new StringBuffer().append(this.id).append("J2MEContact").toString();
    }

    public final MailResult writeTo(OutputStream output) {
        try {
            (new DataOutputStream(output)).writeLong(this.id);
        } catch (IOException e) {
            return MailResult.WRITE_FAILED;
        }
        return MailResult.OK;
    }

    public final boolean matches(ChangeKey changeKey) {
        return changeKey != null && getKey().equals(changeKey.getKey());
    }
}
