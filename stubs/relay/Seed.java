/*
 * Stands in for the relay server's mail and calendar content (the relay server can't be had): reads
 * relay-seed.txt, the few messages and events every new account's mailbox and calendar start with.
 * Format: "key = value" lines in [mail] and [event] blocks; "\n" in a value is a line break; a date is
 * "yyyy-MM-dd HH:mm" (UTC) or "+D HH:mm" (D days from today); "{user}" stands for the account's address.
 */
package relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.IntObjectMap;
import unnamed.ObjectList;
import unnamed.Z7Constants;

final class Seed {

	/** Mail keys (MailMessage, MailAddressProps, PartialSyncState) */
	static final int SUBJECT = 1054721, BODY = 1054722, DATE = 1054723, UNREAD = 1054724, SENDER = 1054725,
			TO = 1054726, CC = 1054727, BCC = 1054728, BODY_INFO = 1054737, MEETING = 1054745, ATTACHMENTS = 1054748,
			ADDRESS = 1054740, DISPLAY_NAME = 1054741, FULL_SIZE = 1051698, EST_SIZE = 1051704;
	/** Calendar keys (CalendarEvent) */
	static final int TITLE = 1055745, DESCRIPTION = 1055746, LOCATION = 1055748, START = 1055749, END = 1055773,
			ALL_DAY = 1055757, UID = 1055763, REPEAT_TYPE = 1055753, ORGANIZER = 1055760, STAMP = 1055765,
			RECURRENCE_TYPE = 1055754;

	String domain = "correo.example";
	private final List<Map<String, String>> blocks = new ArrayList<Map<String, String>>();

	Seed(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		Map<String, String> block = null;
		for (String line; (line = reader.readLine()) != null;) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[")) {
				block = new LinkedHashMap<String, String>();
				block.put("", line.substring(1, line.indexOf(']')));
				blocks.add(block);
				continue;
			}
			int eq = line.indexOf('=');
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim().replace("\\n", "\n").replace("\\t", "\t");
			if (block == null) {
				if (key.equals("domain")) {
					domain = value;
				}
			} else {
				block.put(key, value);
			}
		}
	}

	/** Fills a new account's mailbox and calendar */
	void fill(RelayServer.User user) {
		for (Map<String, String> block : blocks) {
			if (block.get("").equals("event")) {
				user.calendar.add(1, event(block, user.name));
				continue;
			}
			IntObjectMap mail = new IntObjectMap();
			mail.put(SUBJECT, text(block, "subject", user.name));
			String body = text(block, "body", user.name);
			mail.put(BODY, body);
			IntObjectMap bodyInfo = new IntObjectMap();
			bodyInfo.put(FULL_SIZE, new Integer(body.length()));
			bodyInfo.put(EST_SIZE, new Integer(body.length()));
			mail.put(BODY_INFO, bodyInfo);
			mail.put(DATE, date(block.get("date")));
			mail.put(UNREAD, Boolean.valueOf(!"false".equals(block.get("unread"))));
			mail.put(SENDER, address(text(block, "from", user.name)));
			ObjectList to = new ObjectList();
			to.add(address(text(block, "to", user.name)));
			mail.put(TO, to);
			if (block.containsKey("meeting")) {
				IntObjectMap meeting = event(block, user.name);
				meeting.put(ORGANIZER, address(text(block, "from", user.name))); // who invites
				meeting.put(STAMP, mail.get(DATE)); // when it was sent: the client compares it with the meeting it has
				mail.put(MEETING, meeting);
			}
			int folder = block.containsKey("folder") ? Integer.parseInt(block.get("folder")) : Mailbox.INBOX;
			Mailbox.Item item;
			String attachment = block.get("attachment");
			if (attachment != null) {
				// name; content type; text of the file
				String[] parts = attachment.split(";", 3);
				byte[] data;
				try {
					data = parts[2].trim().getBytes("UTF-8");
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				IntObjectMap file = new IntObjectMap();
				file.put(Z7Constants.Z7_KEY_SYNC_FILENAME, parts[0].trim());
				file.put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, parts[1].trim());
				IntObjectMap dataInfo = new IntObjectMap();
				dataInfo.put(FULL_SIZE, new Integer(data.length));
				dataInfo.put(EST_SIZE, new Integer(data.length));
				file.put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, dataInfo);
				ObjectList files = new ObjectList();
				files.add(file);
				mail.put(ATTACHMENTS, files);
				item = user.mail.add(folder, mail);
				item.files.put(parts[0].trim(), data);
			} else {
				user.mail.add(folder, mail);
			}
		}
	}

	private IntObjectMap event(Map<String, String> block, String user) {
		IntObjectMap event = new IntObjectMap();
		event.put(TITLE, text(block, block.containsKey("title") ? "title" : "meeting", user));
		if (block.containsKey("description")) {
			event.put(DESCRIPTION, text(block, "description", user));
		}
		if (block.containsKey("location")) {
			event.put(LOCATION, text(block, "location", user));
		}
		event.put(START, date(block.get("start")));
		event.put(END, date(block.get("end")));
		event.put(ALL_DAY, Boolean.valueOf("true".equals(block.get("allday"))));
		event.put(REPEAT_TYPE, Integer.valueOf(0)); // a single event: the client's event editor reads the repeat type
		event.put(RECURRENCE_TYPE, Integer.valueOf(2)); // and its recurrence type: never
		try {
			event.put(UID, (user + "/" + block.get("start") + "/" + event.get(TITLE)).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return event;
	}

	private static String text(Map<String, String> block, String key, String user) {
		String value = block.get(key);
		return value == null ? "" : value.replace("{user}", user);
	}

	/** "Name <address>" or "address" as an address map */
	static IntObjectMap address(String text) {
		IntObjectMap address = new IntObjectMap();
		int lt = text.indexOf('<');
		if (lt >= 0) {
			address.put(ADDRESS, text.substring(lt + 1, text.indexOf('>', lt)).trim());
			address.put(DISPLAY_NAME, text.substring(0, lt).trim());
		} else {
			address.put(ADDRESS, text.trim());
		}
		return address;
	}

	static Date date(String text) {
		if (text == null) {
			return new Date();
		}
		try {
			if (text.startsWith("+") || text.startsWith("-")) {
				String[] parts = text.split(" ");
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				day.setTimeZone(TimeZone.getTimeZone("UTC"));
				String today = day.format(new Date());
				Date at = parse(today + " " + parts[1]);
				return new Date(at.getTime() + Integer.parseInt(parts[0].replace("+", "")) * 86400000L);
			}
			return parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date in seed: " + text);
		}
	}

	private static Date parse(String text) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(text);
	}
}
