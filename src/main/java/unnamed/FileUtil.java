/*
 * Static file helpers built on the platform file connection API: most operations get a FileHandle
 * from CoreClient's openFile, check or read it, then release it with close3. They cover existence
 * checks, searching for a free name, reading a whole file, extension tests and creating
 * directories. The class also keeps one shared log file: writeLog opens it on first use and
 * appends to it, and closeLog resets that state so the next writeLog starts a new file. Its own
 * diagnostics go to standard output, filtered by the Log level.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public final class FileUtil
{
    /**
     * Extensions are matched as lower-case suffixes with no dot, so "song.MP3" and "demo.xmp3"
     * both count as media.
     */
    private static final String[] mediaExtensions = { "3gp", "mpg", "mpeg", "mp4", "mp3", "m4a", "mid", "midi", "wav" };

    private static final String[] imageExtensions = { "png", "jpg", "jpeg", "gif", "bmp" };

    public static final char fileSeparator;

    public static final boolean slashSeparator;

    /**
     * Log handle, its stream and the opening flag are only touched inside the synchronized
     * writeLog and closeLog.
     */
    private static FileHandle logFile;

    private static OutputStream logStream;

    /**
     * Set while the log is being opened; it stays true if opening fails, so later writeLog calls
     * return at once until closeLog clears it.
     */
    private static boolean logOpening;

    static
	{
        final String separator = System.getProperty("file.separator");
        // Falls back to '/' when the property is missing or empty.
        fileSeparator = ((separator != null) && (separator.length() != 0)) ? separator.charAt(0) : '/';
        slashSeparator = (fileSeparator == '/');
        final String[] dirProperties = { "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings", "fileconn.dir.private" };
        final String[] dirNameProperties = { "fileconn.dir.photos.name", "fileconn.dir.videos.name", "fileconn.dir.graphics.name", "fileconn.dir.tones.name", "fileconn.dir.music.name", "fileconn.dir.recordings.name", "fileconn.dir.private.name" };
    }

    private static final void log(final int level, final String str, final Throwable e)
	{
        // A message prints only when the configured level is at least its level, so the level 6
        // trace lines need level 6 or higher while level 2 failures show at lower settings.
        if (Log.getInstance().getLevel() >= level)
        {
            System.out.println(Log.format(level, null, str, e));
        }
    }

    public static boolean fileExists(final String fileName)
	{
        final FileHandle fileReader = openFile(fileName, Connector.READ);
        // A null connection means openFile could not open the URL, and the method reports false.
        if (fileReader.connection == null)
        {
            return false;
        }
        final boolean result = fileReader.exists();
        fileReader.close3();
        return result;
    }

    private static FileHandle openFile(final String fileName, final int mode)
	{
        return CoreClient.getInstance().openFile(fileName, mode);
    }

    // The second parameter is not used; the file is always opened read/write.
    public static int getFileType(final String fileName, final int forWrite)
	{
        // The result is whatever status openFile recorded on the handle.
        final FileHandle fileReader = CoreClient.getInstance().openFile(fileName, Connector.READ_WRITE);
        return fileReader.status;
    }

    public static String getAvailableName(final String dir, final String fileName) throws IOException
	{
        int count = 1;
        log(6, "GetAvailName " + dir + " file:" + fileName, null);
        String finalName = fileName;
        // The directory is opened once and its listing is queried for each candidate name.
        final FileHandle fileReader = openFile(dir, Connector.READ);
        final int lastDot = fileName.lastIndexOf('.');
        final int dot = lastDot < 0 ? fileName.length() : lastDot;
        // The buffer holds the base name plus '(', and len marks where each new number starts;
        // with no dot the whole name is the base and ext is empty.
        StringBuffer sb = new StringBuffer(fileName.length() + 2 + 10).append(fileName.substring(0, dot)).append('(');
        final int len = sb.length();
        final String ext = fileName.substring(dot);
        while (true)
		{
            // Numbering always starts at 1, even when the plain name is free: "clip.mp4" tries
            // "clip(1).mp4", then "clip(2).mp4", and so on.
            sb.setLength(len);
            sb.append(count);
            sb.append(')');
            sb.append(ext);
            finalName = sb.toString();
            log(6, "oldName:" + sb.toString() + " newName:" + finalName, null);
            // The name is used as the listing filter with hidden files included, so an empty
            // enumeration means no entry has that name.
            final Enumeration e = fileReader.connection.list(finalName, true);
            if (!e.hasMoreElements())
			{
                break;
            }
            log(6, " ... not unique!", null);
            count++;
        }
        fileReader.close3();
        return finalName;
    }

    public static byte[] readBytes(final String url)
	{
        byte[] b = null;
        InputStream is = null;
        final FileHandle fileReader = openFile(url, Connector.READ);
        try
		{
            // The buffer is sized from the reported file size; a short stream leaves the tail as
            // zeros, and a failure before allocation returns null.
            b = new byte[(int) fileReader.getSize()];
            is = fileReader.openInputStream();
            int total = 0;
            while (total < b.length)
			{
                int n = is.read(b, total, b.length - total);
                if (n < 0)
                {
                    break;
                }
                total += n;
            }
        }
		catch (Exception e)
		{
            log(2, "Failed to load fileURL ", e);
        }
        // Stream and handle are closed whether or not reading succeeded.
        DateUtil.closeInput(is);
        fileReader.close3();
        return b;
    }

    // Appends "_<i>" before the extension for positive i and retries with the next number while the file exists.
    private static FileHandle createUniqueFile(String fileName, final int i)
	{
        if (i > 0)
		{
            final int lastDot = fileName.lastIndexOf('.');
            if (lastDot > -1)
			{
                // The already-suffixed name is passed to the recursive call, so suffixes stack:
                // "log.txt" becomes "log_1.txt", then "log_1_2.txt".
                fileName = fileName.substring(0, lastDot) + "_" + i + fileName.substring(lastDot);
            }
			else
			{
                fileName = fileName + "_" + i;
            }
        }
        log(6, "LogFile opening file " + fileName, null);

        final FileHandle fileReq = openFile(fileName, Connector.READ_WRITE);
        try
		{
            if (!fileReq.exists())
			{
                fileReq.create();
                return fileReq;
            }
            // With a start of -1, as writeLog uses, the name stays unchanged for both -1 and 0,
            // and the first suffix appears only at 1.
            return createUniqueFile(fileName, i + 1);
        }
		catch (Exception e)
		{
            log(2, "CreateNewFile " + fileName + " failed", e);
        }
        // After an exception the handle is returned anyway, whether or not the file was created.
        return fileReq;
    }

    private static boolean hasExtension(final String fileName, final String[] extensions)
	{
        final String lc = fileName.toLowerCase();
        for (int i = 0; i < extensions.length; i++)
		{
            if (lc.endsWith(extensions[i]))
			{
                return true;
            }
        }
        return false;
    }

    public static boolean isMediaFile(final String fileName)
	{
        return hasExtension(fileName, mediaExtensions);
    }

    public static boolean isImageFile(final String fileName)
	{
        return hasExtension(fileName, imageExtensions);
    }

    public static synchronized void writeLog(final String msg)
	{
        if (logFile == null)
		{
            if (logOpening)
			{
                return;
            }
			else
			{
                log(6, "LogFile opening connection to log file", null);
            }
            logOpening = true;

            final StringBuffer sb = new StringBuffer();
            String appDir = Config.logDirectory;
            if (appDir.length() > 0)
			{
                if (!appDir.endsWith("/"))
				{
                    sb.setLength(0);
                    appDir = sb.append(appDir).append('/').toString();
                }
				else if (appDir.equals("/"))
				{
                    appDir = "";
                }
            }

            sb.setLength(0);
            sb.append("file:///").append(appDir);
            // The current time in milliseconds keeps each new log file name distinct.
            sb.append("z7_log_").append(System.currentTimeMillis());
            sb.append(".txt");

            log(6, "LogFile creating log file", null);
            try
			{
                logFile = createUniqueFile(sb.toString(), -1);
            }
			catch (Throwable e)
			{
                log(2, "LogFile FAILED to create log file", e);
                return;
            }

            log(6, "LogFile opening output stream", null);
            try
			{
                logStream = logFile.openOutputStream();
            }
			catch (Throwable e)
			{
                log(2, "LogFile FAILED to open output stream", e);
                return;
            }

            // The flag is cleared only once the stream is open, so a half-open log never takes
            // writes.
            logOpening = false;
            log(6, "LogFile opened connection", null);
        }

        if (logStream != null)
		{
            try
			{
                // Each entry is UTF-8 bytes plus a newline, flushed at once so it reaches the file
                // without waiting for closeLog.
                logStream.write(msg.getBytes("UTF-8"));
                logStream.write('\n');
                logStream.flush();
            }
			catch (IOException ioe)
			{
                log(2, "LogFile FAILED to write entry to file", ioe);
                return;
            }
        }
    }

    public static synchronized void closeLog()
	{
        DateUtil.closeOutput(logStream);
        logStream = null;

        if (logFile != null)
		{
            logFile.close3();
            logFile = null;
        }

        // Clearing the flag lets the next writeLog try to open a log file again, even after a
        // failed attempt.
        logOpening = false;
    }

    public static boolean createDirectory(String location)
	{
        // A trailing slash marks a directory URL for the file connection API.
        if (!location.endsWith("/"))
		{
            location += "/";
        }
        FileHandle fileReq = CoreClient.getInstance().openFile(location, Connector.READ_WRITE);
        // Status 1 is required before going on; any other status returns false without touching
        // the file system.
        if (fileReq.status != 1)
		{
            return false;
        }
        boolean success = false;
        log(6, "Creating folder: " + fileReq.connection.getURL(), null);
        // An existing directory is left as it is and the result stays false.
        if (!fileReq.exists())
		{
            success = fileReq.createDirectory();
        }
        fileReq.close3();
        return success;
    }
}
