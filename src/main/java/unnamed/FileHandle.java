package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileHandle {
    public FileConnection connection;
    public int status;

    /**
     * status is 1 after a successful open, 3 on SecurityException, 4 on IOException and 2 on any
     * other exception; after a failed open, connection stays null.
     */
    public FileHandle(String path, int mode) {
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }

        Log.info("Opening url: " + path + " with access " + mode);
        this.status = 1;

        try {
            this.connection = (FileConnection) Connector.open(path, mode);
        } catch (SecurityException e) {
            Log.error("FCA.open", e);
            this.status = 3;
        } catch (IOException e) {
            Log.error("FCA.open", e);
            this.status = 4;
        } catch (Exception e) {
            Log.error("FCA.open", e);
            this.status = 2;
        }

        Log.info("FileConnection open result: " + this.status);
    }

    public final InputStream openInputStream() throws IOException {
        return this.connection.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.connection.openOutputStream();
    }

    public final long getSize() throws IOException {
        return this.connection.fileSize();
    }

    public final void create() throws IOException {
        this.connection.create();
    }

    /**
     * Any exception from mkdir is reported as false instead of being thrown.
     */
    public final boolean createDirectory() {
        try {
            this.connection.mkdir();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean exists() {
        return this.connection.exists();
    }

    public final void delete() throws IOException {
        this.connection.delete();
    }

    /**
     * Failures while closing are ignored.
     */
    public final void close() {
        try {
            this.connection.close();
        } catch (Exception e) {
        }

    }

    public final void close3() {
        close();
    }
}
