package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * A Screen used to play audio and video streams
 * 
 */
public final class MediaPlayerScreen extends ElementScreen
    implements PlayerListener 
{
    private String mediaUrl;
    public Player player;
    
    private VideoControl videoControl;

    private boolean prepared;
    private boolean backgroundPainted;
    /**
     * Durations and media times are in microseconds; -1 means unknown.
     */
    private long duration = -1;
    private long startTime;
    /**
     * Set once a duration is known, either reported by the player or measured at the first end of
     * media. After that startTime is no longer reset.
     */
    private boolean endReached = false;
    /**
     * Marks a stop caused by hideNotify, so the stop and start events keep the position and the
     * command set.
     */
    private boolean pausedByHide = false;

    private TimerTask progressTask;

    private byte[] mediaData;

    /**
     * Constructs a new media player screen, using the path to a media
     * file for its source.
     * 
     * @param url the url to the media file
     */
    public MediaPlayerScreen(String url, Displayable parentScreen) {
        this(url, null, parentScreen);
    }

    /**
     * Constructs a new media player screen, using an in-memory array for
     * its source.
     * 
     * @param mediaData the array holding the audio or video data
     */
    public MediaPlayerScreen(String url, byte[] mediaData, Displayable parentScreen) {
        super(parentScreen);

        this.mediaUrl = url;
        this.mediaData = mediaData;
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        if ("started".equals(event))
        {
            // Each start creates a new task that repeats every 1000 ms from now. Stop and end of
            // media cancel it.
            progressTask = new DelayedActionTask(1, this);
            
            // A resume after hiding leaves the stop command in place and clears the flag.
            if (!pausedByHide)
            {
                removeCommand(Commands.play);
                addCommand(Commands.stop);
            }
            else
            {
                pausedByHide = false;
            }

            CoreClient.scheduleTask(progressTask, 0, 1000);

            if (!endReached)
            {
                startTime = System.currentTimeMillis();
            }
        }
        else if ("stopped".equals(event))
        {
            progressTask.cancel();

            try
            {
                // A user stop rewinds to 0 and offers play again; a stop caused by hiding keeps
                // the position so showNotify can resume from it.
                if (!pausedByHide)
                {
                    this.player.setMediaTime(0);
                    removeCommand(Commands.stop);
                    addCommand(Commands.play);
                }
            }
            catch (final MediaException e)
            {
                e.printStackTrace();
            }
        }
        else if ("endOfMedia".equals(event))
        {
            progressTask.cancel();

            try
            {
                this.player.setMediaTime(0);
            }
            catch (MediaException e)
            {
                e.printStackTrace();
            }

            if (!endReached)
            {
                endReached = true;
                // When the player gives no duration, the elapsed milliseconds are multiplied by
                // 1000 to get microseconds; e.g. 4500 ms becomes 4,500,000 and is shown as 4 s.
                duration = this.player.getDuration();
                
                if (duration <= 0)
                {
                    // estimate the duration from the elapsed play time
                    duration = (System.currentTimeMillis() - startTime) * 1000;
                }
            }

            // replay
            removeCommand(Commands.stop);
            addCommand(Commands.play);
            // show timer/play button
            repaint();
        }
    }

    /**
     * The first successful call creates, realizes, sets up video and prefetches; later calls only
     * start the player. prepared is set only after all of these succeed.
     */
    public final void refreshScreen()
    {
        try
        {
            if (!prepared)
            {
                // create media player.
                if (Flags.flags[15] && Config.fileAccess)
                {
                    player = Manager.createPlayer(mediaUrl);
                }
                else
                {
                    // Without file access the player reads mediaData, with a type resolved from
                    // the url extension; that type is null when none matches.
                    player = Manager.createPlayer(new ByteArrayInputStream(mediaData),
                        resolveContentType(mediaUrl));
                }

                player.realize();

                // get the video control.
                Control control = ((Controllable)player).getControl("VideoControl");

                if (control != null)
                {
                    videoControl = (VideoControl)control;
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                    // center in screen.
                    int height = videoControl.getSourceHeight();
                    int fullHeight = getContentHeight() - 3;

                    int width = videoControl.getSourceWidth();
                    int fullWidth = getWidth();

                    if (height > fullHeight)
                    {
                        height = fullHeight;
                    }

                    if (width > fullWidth)
                    {
                        width = fullWidth;
                    }

                    int x = (fullWidth - width) / 2;
                    int y = (fullHeight - height) / 2;
                    
                    videoControl.setDisplayLocation(x, y);

                    videoControl.setDisplaySize(width, height);

                    // show
                    videoControl.setVisible(true);
                }

                player.prefetch();
                // The listener is added before start so the "started" event arrives here.
                player.addPlayerListener(this);
                prepared = true;
                
                // a duration reported by the player need not be measured
                duration = player.getDuration();

                if (duration > 0)
                {
                    endReached = true;
                }
            }
            // start.
            player.start();
            Z7Socrates.setCurrentDisplayable(this);
        }
        catch (final Exception e)
        {
            final Displayable current = Z7Socrates.getCurrentDisplayable();

            // Errors are reported only when the current screen is a CommandCanvas, since that is
            // where the dialog is shown.
            if (current instanceof CommandCanvas)
            {
                if (player == null || e instanceof MediaException)
                {
                    CommandCanvas.showInfoDialog(Strings.errorMessage);
                }
                else
                {
                    CommandCanvas.showInfoDialog(Strings.errorMessage);
                }
            }
        }
    }

    /**
     * The player is nulled even if one of the release steps throws. After this, paintContent and
     * showNotify need a new player.
     */
    public final void releasePlayer() {
        try {
            if (player != null) {
                player.stop();
                player.removePlayerListener(this);
                player.deallocate();
                player.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            player = null;
        }
    }

    /**
     * @see unnamed.ElementScreen#paintContent(Graphics)
     */
    protected final void paintContent(final Graphics g) {
        if (!backgroundPainted) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getContentHeight());
            backgroundPainted = true;
        }

        // player must be non-null here. A media time of -1 (unknown) draws no status.
        final long mediaTime = player.getMediaTime();
        final long totalTime = duration;

        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), getContentHeight());
        
        if (mediaTime != -1)
        {
            int deltaY = 0;
            
            if (duration > 0)
            {
                final int y = getContentHeight() - 1;
                g.setColor(0x009900);
                g.drawLine(0, y, getWidth(), y);
                // The marker x is width * mediaTime / duration - 5, computed in long. For example,
                // width 240 at 30 s of 120 s gives 55.
                g.fillRoundRect((int)(getWidth() * mediaTime / duration) - 5,
                    getContentHeight() - 3, 10, 3, 3, 3);
                // Lifts the status text above the 3 px bar.
                deltaY = 3;
            }

            // show the elapsed time & total time.
            String str;
            
            if (player.getState() == Player.STARTED)
            {
                str = Strings.playingStatus;
            }
            else
            {
                str = Strings.stoppedStatus;
            }

            g.setColor(0);
            g.drawString(str, 0, getContentHeight() - deltaY, Graphics.BOTTOM
                | Graphics.LEFT);
            
            // Whole seconds from microseconds.
            str = String.valueOf(mediaTime / 1000000);

            // The total is shown for any known duration, but the bar only when the duration is
            // positive.
            if (duration != -1)
            {
                str += "/" + String.valueOf(totalTime / 1000000) + " " + Strings.mediaUnit;
            }

            g.setColor(0x000099);
            g.drawString(str, getWidth(), getContentHeight() - deltaY,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // +++ Canvas callbacks +++
    protected final void showNotify() {
        super.showNotify();

        // Restarting fires "started", which clears pausedByHide.
        if (pausedByHide) {
            try {
                player.start();
            }
            catch (final MediaException e) {
            }
        }
    }

    public final void hideNotify() {
        // Only a playing player is stopped and flagged, so a user-stopped one stays stopped on
        // return.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            }
            catch (final MediaException e) {
            }

            pausedByHide = true;
        }
    }
    // --- Canvas callbacks ---

    /**
     * Build the table mapping extensions to possible mimetypes
     */
    private static Hashtable buildMimeTable() {

        // Keys include the leading dot and are lower case; lookup is case-sensitive, so ".MP3"
        // finds nothing. The table is rebuilt on every call.
        Hashtable mimeTable = new Hashtable();

        // MIME types used for 3GPP
        final String[] types3GPP = new String[] {
            "video/3gpp", "audio/3gpp"
        };

        mimeTable.put(".3gp", types3GPP);
        mimeTable.put(".3gpp", types3GPP);

        // MIME types used for 3GPP2
        final String[] types3GPP2 = new String[] {
            "video/3gpp2", "audio/3gpp2"
        };

        mimeTable.put(".3g2", types3GPP2);
        mimeTable.put(".3gp2", types3GPP2);

        // MIME types used for AAC
        final String[] typesAAC = new String[] {
            "audio/aac", "audio/aac+"
        };

        mimeTable.put(".aac", typesAAC);
        mimeTable.put(".adts", typesAAC);

        // MIME types used for AMR
        final String[] typesAMR = new String[] {
            "audio/amr", "audio/amrnb"
        };

        mimeTable.put(".amr", typesAMR);

        // MIME types used for MIDI
        final String[] typesMIDI = new String[] {
            "audio/mid", "audio/midi", "audio/sp-midi"
        };

        mimeTable.put(".mid", typesMIDI);
        mimeTable.put(".midi", typesMIDI);
        mimeTable.put(".smf", typesMIDI);
        mimeTable.put(".kar", typesMIDI);

        // MIME types used for MPEG-4
        final String[] typesMP4 = new String[] {
            "video/mp4", "video/mpeg4", "audio/mp4", "audio/mpeg4"
        };

        mimeTable.put(".mp4", typesMP4);
        mimeTable.put(".mpg4", typesMP4);

        // MIME types used for MPEG Audio
        // note that MPEG-1 and MPEG-2 have the same mimetype but
        // different file extensions
        final String[] typesMPEG = new String[] {
            "video/mpeg", "audio/mpeg"
        };

        mimeTable.put(".mpeg", typesMPEG);
        mimeTable.put(".mpg", typesMPEG);
        mimeTable.put(".mp2", typesMPEG);
        mimeTable.put(".mp3", typesMPEG);
        mimeTable.put(".m1s", typesMPEG);
        mimeTable.put(".m1a", typesMPEG);
        mimeTable.put(".mpm", typesMPEG);
        mimeTable.put(".mpa", typesMPEG);
        mimeTable.put(".m2a", typesMPEG);

        // MIME types used for MP4 Audio (AAC)
        final String[] typesM4A = new String[] {
            "audio/mp4a-latm"
        };

        mimeTable.put(".m4a", typesM4A);
        mimeTable.put(".m4b", typesM4A);
        mimeTable.put(".m4p", typesM4A);

        // MIME type(s) used for QCP
        final String[] typesQCP = new String[] {
            "audio/qcelp", "audio/vnd.qcelp"
        };

        mimeTable.put(".qcp", typesQCP);

        // MIME type used for iMelody
        final String[] typesIMY = new String[] {
            "audio/imelody"
        };

        mimeTable.put(".imy", typesIMY);

        // MIME type used for Tone Sequences
        final String[] typesJTS = new String[] {
            "audio/x-tone-seq"
        };

        mimeTable.put(".jts", typesJTS);

        // MIME types used for WAV
        final String[] typesWAV = new String[] {
            "audio/x-wav"
        };

        mimeTable.put(".wav", typesWAV);

        // MIME types used for PMD
        final String[] typesPMD = new String[] {
            "video/x-pmd", "application/x-pmd"
        };

        mimeTable.put(".pmd", typesPMD);

        // MIME type used for AMC
        final String[] typesAMC = new String[] {
            "video/amc"
        };

        mimeTable.put(".amc", typesAMC);

        // MIME type used for SDP
        final String[] typesSDP = new String[] {
            "application/sdp"
        };

        mimeTable.put(".sdp", typesSDP);

        return mimeTable;
    }

    /**
     * Gets the appropriate content type for the given extension. The extension
     * used is just the extension of the complete URL. This is most useful for
     * playing back media files.
     * 
     * @param url a URL
     * @return the content type, or null if no appropriate type could be found
     */
    public static String resolveContentType(final String url) {
        String[] appropriateTypes;
        // The order of the types supported for the "file" protocol decides which alternative wins,
        // not the order in the table.
        final String[] supportedTypes = Manager.getSupportedContentTypes("file");
        final int typeIndex = url.lastIndexOf('.');

        // A dot at index 0, or none at all, means no extension. The extension runs from the last
        // dot to the end, so "a.dir/f" yields ".dir/f" and finds nothing.
        if (typeIndex > 0) {
            final String extension = url.substring(typeIndex);
            final Hashtable mimeTable = buildMimeTable();
            appropriateTypes = (String[])mimeTable.get(extension);
        }
        else {
            appropriateTypes = null;
        }

        // if no appropriate content type could be determined, then bail
        if (appropriateTypes == null) {
            return null;
        }

        for (int j = 0; j < supportedTypes.length; j++) {
            for (int k = 0; k < appropriateTypes.length; k++) {
                if (appropriateTypes[k].equals(supportedTypes[j])) {
                    return supportedTypes[j];
                }
            }
        }

        // no matching type could be found
        return null;
    }
}
