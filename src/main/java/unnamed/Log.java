package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * The application log. Levels run from 1 (fatal) to 7 (verbose), as offered by the log level
 * setting (AppSettings.LOG_LEVEL_KEY); a line is kept only when its level is at or below the set
 * level. Kept lines are printed on the console, held in a bounded buffer of recent lines (read by
 * the log viewer ItemListScreen, the log mail and the technician log download) and, when the build
 * names a log directory (Config.logDirectory), queued for the log file that FileUtil writes; the
 * queue is written out by refresh()/flush(), called from the periodic FlushTask.
 */
public final class Log
{
	private static final byte FATAL = 1;

	private static final byte ERROR = 2;

	private static final byte WARN = 3;

	private static final byte INFO = 4;

	private static final byte DEBUG = 5;

	private static final byte TRACE = 6;

	private static final byte VERBOSE = 7;

	/** Most recent lines kept in the buffer; older ones are dropped. */
	static final int MAX_LINES = 200;

	private static final String[] LEVEL_TAGS = { "-", "F", "E", "W", "I", "D", "T", "V" };

	private static byte level = INFO;

	/** Recent lines, oldest first; also the lock the readers hold while reading it. */
	private static final Vector lines = new Vector(MAX_LINES);

	/** Lines not yet written to the log file. */
	private static final Vector pending = new Vector();

	private static final Vector listeners = new Vector(1, 1);

	public static final Log logger = new Log();

	public static final Log instance = logger;

	public static final Log output = logger;

	public Log()
	{
	}

	public static Log getInstance()
	{
		return logger;
	}

	public static Log getLog()
	{
		return logger;
	}

	public static Log getLogger()
	{
		return logger;
	}

	// level

	public final void setLevel(final byte newLevel)
	{
		level = newLevel;
	}

	public final byte getLevel()
	{
		return level;
	}

	public final byte getLogLevel()
	{
		return level;
	}

	public static boolean isVerboseEnabled()
	{
		return level >= VERBOSE;
	}

	public static boolean isTraceEnabled()
	{
		return level >= TRACE;
	}

	public static boolean isDebugEnabled()
	{
		return level >= DEBUG;
	}

	public static boolean isEnabled()
	{
		return level >= DEBUG;
	}

	public static boolean isInfoEnabled()
	{
		return level >= INFO;
	}

	public static boolean isLoggable()
	{
		return level >= INFO;
	}

	// logging

	public static void verbose(final String msg)
	{
		write(VERBOSE, msg, null);
	}

	public static void verbose(final String msg, final Throwable e)
	{
		write(VERBOSE, msg, e);
	}

	public static void trace(final String msg)
	{
		write(TRACE, msg, null);
	}

	public static void trace(final String msg, final Throwable e)
	{
		write(TRACE, msg, e);
	}

	public static void debug(final String msg)
	{
		write(DEBUG, msg, null);
	}

	public static void debug(final String msg, final Throwable e)
	{
		write(DEBUG, msg, e);
	}

	public static void info(final String msg)
	{
		write(INFO, msg, null);
	}

	public static void info(final String msg, final Throwable e)
	{
		write(INFO, msg, e);
	}

	public static void log(final String msg)
	{
		write(INFO, msg, null);
	}

	public static void log(final String msg, final Throwable e)
	{
		write(INFO, msg, e);
	}

	public static void notice(final String msg)
	{
		write(INFO, msg, null);
	}

	public static void warn(final String msg)
	{
		write(WARN, msg, null);
	}

	public static void warn(final String msg, final Throwable e)
	{
		write(WARN, msg, e);
	}

	public static void error(final String msg)
	{
		write(ERROR, msg, null);
	}

	public static void error(final String msg, final Throwable e)
	{
		write(ERROR, msg, e);
	}

	public static void e(final String msg, final Throwable e)
	{
		write(ERROR, msg, e);
	}

	public static void exception(final String msg, final Throwable e)
	{
		write(ERROR, msg, e);
	}

	public static void logException(final String msg, final Throwable e)
	{
		write(ERROR, msg, e);
	}

	public static void failure(final String msg, final Throwable e)
	{
		write(ERROR, msg, e);
	}

	public static void fatal(final String msg)
	{
		write(FATAL, msg, null);
	}

	public static void fatal(final String msg, final Throwable e)
	{
		write(FATAL, msg, e);
	}

	public static void severe(final String msg)
	{
		write(FATAL, msg, null);
	}

	public static void logFatal(final String msg)
	{
		write(FATAL, msg, null);
	}

	public static void logFatal(final String msg, final Throwable e)
	{
		write(FATAL, msg, e);
	}

	public static void fatalException(final String msg, final Throwable e)
	{
		write(FATAL, msg, e);
	}

	/** One log line: time of day, level letter, optional source, the message and the exception. */
	public static String format(final int lineLevel, final String source, final String msg, final Throwable e)
	{
		final Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		final StringBuffer sb = new StringBuffer(32 + ((msg == null) ? 4 : msg.length()));
		appendTwoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
		appendTwoDigits(sb, c.get(Calendar.MINUTE)).append(':');
		appendTwoDigits(sb, c.get(Calendar.SECOND)).append(' ');
		sb.append((lineLevel > 0 && lineLevel < LEVEL_TAGS.length) ? LEVEL_TAGS[lineLevel] : String.valueOf(lineLevel)).append(' ');
		if (source != null)
		{
			sb.append(source).append(": ");
		}
		sb.append(msg);
		if (e != null)
		{
			sb.append(" : ").append(e.toString());
		}
		return sb.toString();
	}

	private static StringBuffer appendTwoDigits(final StringBuffer sb, final int n)
	{
		if (n < 10)
		{
			sb.append('0');
		}
		return sb.append(n);
	}

	private static void write(final byte lineLevel, final String msg, final Throwable e)
	{
		if (lineLevel > level)
		{
			return;
		}
		final String line = format(lineLevel, null, msg, e);
		System.out.println(line);
		synchronized (lines)
		{
			if (lines.size() >= MAX_LINES)
			{
				lines.removeElementAt(0);
			}
			lines.addElement(line);
			if (Config.logDirectory.length() > 0)
			{
				if (pending.size() >= MAX_LINES)
				{
					pending.removeElementAt(0);
				}
				pending.addElement(line);
			}
		}
		for (int i = 0; i < listeners.size(); i++)
		{
			((ItemListScreen) listeners.elementAt(i)).onDataChanged(logger);
		}
	}

	// the buffer of recent lines

	public final Object getLock()
	{
		return lines;
	}

	public final int size()
	{
		return lines.size();
	}

	public final String getEntry(final int i)
	{
		return (String) lines.elementAt(i);
	}

	public final void clear()
	{
		synchronized (lines)
		{
			lines.removeAllElements();
		}
	}

	public final void addListener(final ItemListScreen listener)
	{
		synchronized (lines)
		{
			listeners.addElement(listener);
		}
	}

	/** The buffered lines, one a line, oldest first. */
	public final String getText()
	{
		synchronized (lines)
		{
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < lines.size(); i++)
			{
				sb.append((String) lines.elementAt(i)).append('\n');
			}
			return sb.toString();
		}
	}

	/** The log text that the log mail carries. */
	public final String getSummary()
	{
		return getText();
	}

	// the log file

	/** Writes the lines queued since the last call to the log file. */
	public final void flush()
	{
		final String[] toWrite;
		synchronized (lines)
		{
			toWrite = new String[pending.size()];
			pending.copyInto(toWrite);
			pending.removeAllElements();
		}
		for (int i = 0; i < toWrite.length; i++)
		{
			FileUtil.writeLog(toWrite[i]);
		}
	}

	public static void refresh()
	{
		logger.flush();
	}
}
