/*
 * Opens a message attachment on the device. The first constructor takes a content type and a file
 * path, which it turns into a file URI. When an info dialog's primary command arrives,
 * onDialogCommand uses getKind to choose a text viewer, a media player or an image viewer. The
 * second constructor serves a message viewer instead: run() picks and saves a download folder and
 * hands it to that viewer. Every screen opened here uses this object as its command listener, so
 * commandAction takes each one back to the parent screen and drives the media player's play and
 * stop.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.MediaException;

/**
 * Displays or plays an attachment based on its content type
 * 
 */
final public class AttachmentOpener
    implements Attachable, CommandListener, Runnable {
    private Displayable parentScreen;
    public String uri;
    private String contentType;
    private String fileName;
    private byte[] previewBytes;
    private MessageViewer viewer;

    public AttachmentOpener(String contentType, String uri, Displayable parentScreen) {
        // Lower-cased once here so that getKind's prefix tests match "Image/png" as well as
        // "image/png".
        this.contentType = contentType.toLowerCase();
        this.uri = uri;

        if (!this.uri.startsWith("file://")) {
            this.uri = "file://" + this.uri;
        }

        this.parentScreen = parentScreen;

        // Taken from the path as given. The part after the last '/' is the same with or without
        // the prefix, so "/SDCard/a.txt" gives "a.txt", and a path with no '/' is kept whole.
        fileName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Opener for the attachment chosen in a message viewer's attachment menu: run() first fetches it into
     * the folder last used for attachments (the first file system root before any), then the viewer offers
     * to open the file.
     */
    public AttachmentOpener(MessageViewer viewer) {
        // No content type, URI or file name is set here; run() uses only the viewer.
        this.viewer = viewer;
        this.parentScreen = viewer;
    }

    public final void run() {
        String folder = (String) CoreClient.getInstance().getGenericInfo(10);
        if (folder == null || folder.length() == 0) {
            Enumeration roots = FileSystemRegistry.listRoots();
            // If there are no file system roots at all, the empty string is saved and passed on.
            folder = roots.hasMoreElements() ? (String) roots.nextElement() : "";
        }
        // the viewer measures the free space in this folder
        CoreClient.getInstance().saveSetting(10, folder);
        viewer.fetchAttachment(folder);
    }

    /**
     * @return 1 for text, 2 for audio or video, 4 for images, 0 otherwise
     */
    public int getKind() {
        // The file name's extension is tested first and wins over the content type. For example,
        // "memo.txt" sent as "application/octet-stream" gives 1, and a name that passes both the
        // media and image tests gives 2.
        if (fileName != null) {
            if (FileUtil.isMediaFile(fileName)) {
                return 2;
            }
            else if (FileUtil.isImageFile(fileName)) {
                return 4;
            }
            else if (fileName.toLowerCase().endsWith(".txt")) {
                return 1;
            }
        }

        // Reached when there is no file name or its extension is not recognised. With prefix tests
        // on the lower-cased type, "video/3gpp" gives 2 and "application/pdf" falls through to 0.
        if (contentType.startsWith("text")) {
            return 1;
        }
        else if (contentType.startsWith("audio") ||
            contentType.startsWith("video")) {
            return 2;
        }
        else if (contentType.startsWith("image")) {
            return 4;
        }

        return 0;
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(Command, Displayable)
     */
    public final void commandAction(final Command cmd, final Displayable screen) {
        if (cmd == Commands.back) {
            // Only a media player holds a player to release; text and image viewers go straight
            // back.
            if (screen instanceof MediaPlayerScreen) {
                ((MediaPlayerScreen)screen).releasePlayer();
            }

            // Any dialogs still stacked are cleared before the parent screen is shown again.
            CommandCanvas.clearDialogs();
            Z7Socrates.setCurrentDisplayable(parentScreen);
        }
        else if (cmd == Commands.play) {
            ((MediaPlayerScreen)screen).refreshScreen();
        }
        else if (cmd == Commands.stop) {
            final MediaPlayerScreen mediaScreen = (MediaPlayerScreen)screen;

            try {
                // A MediaException is ignored. Unless the stop came from hiding the screen,
                // MediaPlayerScreen.playerUpdate handles the stopped event by rewinding and
                // swapping Stop for Play.
                mediaScreen.player.stop();
            }
            catch (final MediaException e) {
            }
        }
    }

    // +++ InfoDialog callbacks +++
    public final void onDialogCommand(Command cmd, InfoDialog dialog) {
        // Only the primary command opens the file; any other command just removes the dialog at
        // the end.
        if (cmd == dialog.primaryCommand) {
            Log.info("Trying to open attachment type:" + getKind() + " at " + uri);

            try {
                switch (getKind()) {
                    case 1: {
                        byte[] buffer;
                        int totalLen;

                        // With file access the file is read directly, at most 5120 bytes. For
                        // example, an 8000-byte file gives totalLen 8000 and a 5120-byte buffer.
                        // Otherwise the in-memory preview bytes are used.
                        if (Flags.flags[15] && Config.fileAccess && uri != null) {
                            FileConnection fc = (FileConnection)Connector.open(uri);
                            DataInputStream fis = fc.openDataInputStream();

                            totalLen = (int)fc.fileSize();
                            int length = (totalLen > 5120) ?
                                5120 : totalLen;

                            buffer = new byte[length];
                            fis.readFully(buffer);
                            fis.close();
                            fc.close();
                        }
                        else if ((totalLen = (null != previewBytes) ? previewBytes.length : 0) > 5120) {
                            // keep only the start of the data
                            buffer = new byte[5120];
                            System.arraycopy(previewBytes, 0, buffer, 0, 5120);
                            // Only the first 5120 bytes are needed from here on, so this object's
                            // reference to the full preview array is dropped.
                            previewBytes = null;
                        }
                        else {
                            // buffer is null when there are no preview bytes; totalLen is then 0,
                            // and the empty-string branch below never reads it.
                            buffer = previewBytes;
                        }

                        String str;

                        // Byte-order marks choose the charset: FE FF means UTF-16BE, EF BB BF
                        // means UTF-8, and FF FE is decoded with the "Unicode" charset name unless
                        // the third byte is FF. A charset the platform lacks throws
                        // UnsupportedEncodingException, an IOException, which the catch at the end
                        // turns into the error dialog.
                        if (0 == totalLen) {
                            str = "";
                        }
                        else if ((totalLen > 1) && (buffer[0] == (byte)0xFE) &&
                            (buffer[1] == (byte)0xFF)) {
                            str = new String(buffer, "UTF-16BE");
                        }
                        else if ((totalLen > 2) && (buffer[0] == (byte)0xFF) &&
                            (buffer[1] == (byte)0xFE) && (buffer[2] != (byte)0xFF)) {
                            str = new String(buffer, "Unicode");
                        }
                        else if ((totalLen > 2) && (buffer[0] == (byte)0xEF) &&
                            (buffer[1] == (byte)0xBB) && (buffer[2] == (byte)0xBF)) {
                            str = new String(buffer, "UTF-8");
                        }
                        else {
                            try {
                                // assume GBK non-unicode text, default to
                                // system encoding otherwise
                                str = new String(buffer, "GBK");
                            }
                            catch (final Exception e2) {
                                str = new String(buffer);
                            }
                        }

                        // add some text if we're not able to show the whole file
                        if (totalLen > 5120) {
                            // totalLen is the full size rather than the buffer length, so the
                            // notice appears only when bytes were actually cut.
                            str += "\n" + Strings.truncatedNotice;
                        }

                        final TextViewer viewer = new TextViewer(false);
                        viewer.setTitle(uri.substring(uri.lastIndexOf('/')));

                        viewer.addCommand(Commands.back);
                        // Back on the text viewer reaches commandAction, which returns to the
                        // parent screen.
                        viewer.setCommandListener(this);

                        viewer.setText(str, true);
                        Z7Socrates.setCurrentDisplayable(viewer);
                        break;
                    }
                    case 2: {
                        MediaPlayerScreen mediaPlayer;

                        // With file access the player opens the URI itself. Otherwise it gets the
                        // file name, whose extension refreshScreen uses to resolve a content type.
                        if (Flags.flags[15] && Config.fileAccess) {
                            mediaPlayer = new MediaPlayerScreen(uri, parentScreen);
                        }
                        else {
                            mediaPlayer = new MediaPlayerScreen(fileName, null, parentScreen);
                        }

                        mediaPlayer.setTitle(fileName);

                        mediaPlayer.addCommand(Commands.back);
                        mediaPlayer.addCommand(Commands.play);
                        // With this object as listener, Back releases the player and Play calls
                        // refreshScreen again through commandAction.
                        mediaPlayer.setCommandListener(this);

                        // run the player
                        mediaPlayer.refreshScreen();
                        break;
                    }
                    case 4: {

                        ImageViewer viewer;

                        if (Flags.flags[15] && Config.fileAccess) {
                            viewer = new ImageViewer(uri, parentScreen);
                        }
                        else {
                            viewer = new ImageViewer(fileName, null, parentScreen);
                        }

                        // If the load fails, the parent screen is shown and the dialogs are left
                        // for the removal below.
                        if (viewer.load()) {
                            viewer.setTitle(fileName);
                            Z7Socrates.setCurrentDisplayable(viewer);
                            CommandCanvas.clearDialogs();
                        }
                        else {
                            Z7Socrates.setCurrentDisplayable(parentScreen);
                        }
                        break;
                    }
                    default: {
                        // Kind 0 means neither the file name nor the content type was recognised.
                        Log.info("Unknown attachment content type: " + contentType);
                        CommandCanvas.showInfoDialog(Strings.errorMessage);
                    }
                }
            }
            catch (final IOException e) {
                // Covers opening or reading the file and an unsupported byte-order-mark charset;
                // the dialog is still removed afterwards.
                Log
                    .error("Cannot open the file " + fileName, e);
                CommandCanvas.showInfoDialog(Strings.errorMessage);
            }
        }

        CommandCanvas.removeDialog(dialog);
    }

    // --- InfoDialog callbacks ---
}
