/*
 * Stands in for the relay server's mail and calendar store (the relay server can't be had): one
 * account's mailbox (content 256) or calendar (content 257), with the per-item change counters of the
 * sync packages (shared/notes/relay.md §2.4, §2.7).
 */
package relay;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AccountServiceMessage;
import unnamed.ChangeItem;
import unnamed.IntObjectMap;
import unnamed.ItemResponse;
import unnamed.ObjectList;
import unnamed.Record;
import unnamed.RecurrenceRule;
import unnamed.Result;
import unnamed.TimeZoneInfo;
import unnamed.SettingValue;
import unnamed.Z7Constants;
import unnamed.Z7Setting;

final class Mailbox {

	static final int INBOX = 1;
	static final int OUTBOX = 2;
	static final int SENT = 5;
	/** the key of an attachment's path on the phone (FileBrowser) */
	static final int LOCAL_PATH = 1051705;

	/** Sync package keys (SyncPackage) */
	static final int PKG_VERSION = 1051676, PKG_TYPE = 1051657, PKG_FLAGS = 1051658, PKG_SESSION = 1051659,
			PKG_TRANSACTION = 1051660, PKG_CHANGE_COUNT = 1051681, PKG_REMAINING = 1051680, PKG_ITEMS = 1051661;

	final short content;
	final String owner;
	/** the account's settings, as the client sent them */
	final AccountServiceMessage settings;
	/** The store generation: a new one on every start of the relay, so a client adopts the re-seeded store */
	final int generation = (int) (System.currentTimeMillis() / 1000L);
	private int nextId = 1001;
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	/** mails of the outbox whose files the client still uploads (content 254), by the client's item id, and their results */
	private final Map<Integer, Item> waiting = new HashMap<Integer, Item>();
	private final Map<Integer, ItemResponse> waitingResults = new HashMap<Integer, ItemResponse>();

	static final class Item {
		final int id;
		int folder;
		IntObjectMap data;
		/** files of the item by name (attachments), served by content 254 */
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** this relay's change number of the item, and the client's last one it has seen */
		short changeNumber = 1;
		short clientChangeNumber;
		boolean deleted;
		/** the change number the client has been sent, 0 = never sent */
		short sentChangeNumber;

		Item(int id, int folder, IntObjectMap data) {
			this.id = id;
			this.folder = folder;
			this.data = data;
		}
	}

	Mailbox(short content, String owner, AccountServiceMessage settings) {
		this.content = content;
		this.owner = owner;
		this.settings = settings;
	}

	synchronized Item add(int folder, IntObjectMap data) {
		while (items.containsKey(nextId)) {
			nextId++;
		}
		Item item = new Item(nextId++, folder, data);
		items.put(item.id, item);
		return item;
	}

	synchronized Item get(int id) {
		return items.get(id);
	}

	synchronized List<Item> folder(int folder) {
		List<Item> list = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (item.folder == folder && !item.deleted) {
				list.add(item);
			}
		}
		return list;
	}

	/** Package type 4 (full item refresh): every item */
	synchronized IntObjectMap fullRefresh() {
		ObjectList list = new ObjectList();
		for (Item item : new ArrayList<Item>(items.values())) {
			if (item.deleted) {
				items.remove(item.id);
			} else {
				list.add(toClient(item, 1));
			}
		}
		return pack(4, list);
	}

	/** Package type 2 (updates): what the client has not been sent yet */
	synchronized IntObjectMap updates() {
		ObjectList list = new ObjectList();
		for (Item item : new ArrayList<Item>(items.values())) {
			if (item.deleted) {
				if (item.sentChangeNumber != 0) {
					list.add(toClient(item, 3));
				}
				items.remove(item.id);
			} else if (item.sentChangeNumber == 0) {
				list.add(toClient(item, 1));
			} else if (item.sentChangeNumber != item.changeNumber) {
				list.add(toClient(item, 2));
			}
		}
		return pack(2, list);
	}

	private ChangeItem toClient(Item item, int changeType) {
		ChangeItem change = new ChangeItem(item.folder, item.id, item.changeNumber, item.clientChangeNumber, (short) 101);
		change.setChangeType(changeType);
		if (changeType != 3) {
			change.setItemData(new Record(content == 256 ? truncated(item.data) : item.data));
		}
		item.sentChangeNumber = item.changeNumber;
		return change;
	}

	/**
	 * Applies the client's changes of a type-2 package and gives the results (type 5). A mail added
	 * into the outbox is sent: it goes to Sent and is added to {@code sent}, for delivery. One that names
	 * files of the phone (the local path key) is taken in part (PARTIAL) and waits for their upload.
	 */
	synchronized IntObjectMap apply(ObjectList changes, List<IntObjectMap> sent) {
		ObjectList results = new ObjectList();
		for (int i = 0; changes != null && i < changes.size(); i++) {
			ChangeItem change = new ChangeItem((IntObjectMap) changes.get(i));
			Result result = Result.OK;
			Item item = items.get(change.getItemId());
			IntObjectMap data = change.getItemData();
			switch (change.getChangeType()) {
			case 1: // add
				if (content == 256 && change.getParentId() == OUTBOX) {
					IntObjectMap copy = new IntObjectMap(data);
					copy.put(Seed.UNREAD, Boolean.FALSE);
					if (copy.get(Seed.SENDER) == null) {
						copy.put(Seed.SENDER, Seed.address(owner));
					}
					if (copy.get(Seed.DATE) == null) {
						copy.put(Seed.DATE, new java.util.Date());
					}
					if (!localFiles(copy).isEmpty()) {
						result = Result.PARTIAL;
						waiting.put(change.getItemId(), new Item(change.getItemId(), OUTBOX, copy));
						break;
					}
					Item kept = add(SENT, copy);
					kept.sentChangeNumber = kept.changeNumber; // the client moves its own copy to Sent
					sent.add(copy);
				} else if (item == null || item.deleted) {
					item = new Item(change.getItemId(), change.getParentId(), data == null ? new IntObjectMap() : new IntObjectMap(data));
					item.clientChangeNumber = change.getChangeNumber();
					item.sentChangeNumber = item.changeNumber;
					items.put(item.id, item);
				} else {
					result = Result.ALREADY_EXISTS;
				}
				break;
			case 2: // update: read, flag, move, edited event
				if (item == null || item.deleted) {
					result = Result.NOT_FOUND;
					break;
				}
				if (data != null) {
					item.data.putAll(data);
				}
				if (change.getParentId() > 0) {
					item.folder = change.getParentId();
				}
				item.clientChangeNumber = change.getChangeNumber();
				break;
			case 3: // delete
				if (item != null) {
					items.remove(item.id);
					RelayServer.log(owner + " deleted item " + item.id);
				}
				break;
			case 6: // prune: dropped on the client only
				if (item != null) {
					item.clientChangeNumber = change.getChangeNumber();
					item.sentChangeNumber = 0;
				}
				break;
			default:
				result = Result.UNSUPPORTED;
			}
			ItemResponse response = new ItemResponse(result);
			response.setItemId(change.getItemId());
			response.setParentId(change.getParentId());
			response.put(ChangeItem.KEY_CHANGE_NUMBER, new Short(change.getChangeNumber()));
			response.setLastChangeNumber(change.getLastChangeNumber());
			results.add(response);
			if (result == Result.PARTIAL) {
				waitingResults.put(change.getItemId(), response);
			}
		}
		return pack(5, results);
	}

	/** Event keys of a recurrence (CalendarEvent, RecurrenceRule) */
	static final int RULE = 1055769, RECURRING = 1055772, TIME_ZONE = 1055771,
			FREQUENCY = 1055844, WEEK_DAYS = 1055845, MONTH_DAY = 1055846, INTERVAL = 1055849;

	/**
	 * Makes the recurrence of the events the client added or changed from the repeat type its event
	 * editor stores (1055754: 0 daily, 1 weekly, 2 never; without it, 1055753 = 1 monthly): the rule
	 * (1055769, frequency 0 daily, 1 weekly, 2 monthly), the recurring flag (1055772) and the zone the
	 * rule is reckoned in (1055771: the event's, else the client's time zone setting, else UTC). An event
	 * whose rule changes is sent back to the client as an update.
	 * @return true if an event changed
	 */
	synchronized boolean repeat(ObjectList changes, Object clientZone) {
		boolean changed = false;
		for (int i = 0; changes != null && i < changes.size(); i++) {
			Item item = items.get(new ChangeItem((IntObjectMap) changes.get(i)).getItemId());
			Date start = item == null ? null : item.data.getDate(Seed.START);
			if (start == null) {
				continue;
			}
			IntObjectMap event = item.data;
			int type = event.getInt(Seed.RECURRENCE_TYPE, -1);
			int frequency = type == 0 || type == 1 ? type : type == -1 && event.getInt(Seed.REPEAT_TYPE, 0) == 1 ? 2 : -1;
			if (frequency < 0) { // never
				continue;
			}
			TimeZoneInfo zone = event.get(TIME_ZONE) instanceof TimeZoneInfo ? (TimeZoneInfo) event.get(TIME_ZONE)
					: clientZone instanceof TimeZoneInfo ? (TimeZoneInfo) clientZone : new TimeZoneInfo((short) 0);
			Calendar day = Calendar.getInstance(zone.zoneFor(start));
			day.setTime(start);
			RecurrenceRule rule = new RecurrenceRule();
			rule.put(FREQUENCY, new Integer(frequency));
			rule.put(INTERVAL, new Integer(1));
			if (frequency == 1) {
				rule.put(WEEK_DAYS, new Short((short) (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))));
			} else if (frequency == 2) {
				rule.put(MONTH_DAY, new Short((short) day.get(Calendar.DAY_OF_MONTH)));
			}
			if (event.get(RULE) instanceof IntObjectMap && rule.matches(new RecurrenceRule((IntObjectMap) event.get(RULE)))) {
				continue;
			}
			event.put(RULE, new IntObjectMap(rule));
			event.put(RECURRING, Boolean.TRUE);
			event.put(TIME_ZONE, zone);
			item.changeNumber++;
			changed = true;
			RelayServer.log("recurrence " + frequency + " of \"" + event.getString(Seed.TITLE, "") + "\", zone bias " + zone.first);
		}
		return changed;
	}

	/** The attachments of a mail that are files of the phone: the client uploads them */
	static List<IntObjectMap> localFiles(IntObjectMap mail) {
		List<IntObjectMap> files = new ArrayList<IntObjectMap>();
		ObjectList list = mail.getTable(Seed.ATTACHMENTS) instanceof ObjectList ? (ObjectList) mail.getTable(Seed.ATTACHMENTS) : null;
		for (int i = 0; list != null && i < list.size(); i++) {
			IntObjectMap file = (IntObjectMap) list.get(i);
			if (file.get(LOCAL_PATH) != null) {
				files.add(file);
			}
		}
		return files;
	}

	/** A mail of the outbox that waits for its files */
	synchronized Item waiting(int clientId) {
		return waiting.get(clientId);
	}

	/**
	 * A waiting mail that has all its files goes to Sent, its attachments now the relay's (content type from
	 * the name), and is added to {@code sent}; gives the final results (type 5) for the client, else null.
	 */
	synchronized IntObjectMap complete(int clientId, List<Item> sent) {
		Item mail = waiting.get(clientId);
		if (mail == null) {
			return null;
		}
		for (IntObjectMap file : localFiles(mail.data)) {
			byte[] data = mail.files.get(file.getString(Z7Constants.Z7_KEY_SYNC_FILENAME, ""));
			if (data == null || data.length < file.getMap(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO).getInt(Seed.FULL_SIZE, 0)) {
				return null;
			}
		}
		for (IntObjectMap file : localFiles(mail.data)) {
			file.remove(LOCAL_PATH);
			file.remove(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA);
			if (file.getString(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, "").length() == 0) {
				String type = URLConnection.guessContentTypeFromName(file.getString(Z7Constants.Z7_KEY_SYNC_FILENAME, ""));
				file.put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, type == null ? "application/octet-stream" : type);
			}
		}
		waiting.remove(clientId);
		Item kept = add(SENT, mail.data);
		kept.sentChangeNumber = kept.changeNumber;
		kept.files.putAll(mail.files);
		sent.add(kept);
		ObjectList results = new ObjectList();
		ItemResponse response = waitingResults.remove(clientId);
		response.put(1051678, new Integer(Result.OK.getCode())); // the result key
		results.add(response);
		return pack(5, results);
	}

	/**
	 * A mail as the client is sent it: a body longer than the account's truncate limit (setting 256/0/1, KB of
	 * the UTF-16 body the client fetches the rest of) is cut there, its body info giving the whole size.
	 */
	private IntObjectMap truncated(IntObjectMap mail) {
		SettingValue limit;
		synchronized (settings) {
			limit = settings.findQuaternary(new Z7Setting((short) 256, 0, 1));
		}
		String body = mail.getString(Seed.BODY, "");
		int chars = limit != null && limit.value instanceof Integer ? ((Integer) limit.value).intValue() * 512 : body.length();
		if (body.length() <= chars) {
			return mail;
		}
		IntObjectMap cut = new IntObjectMap(mail);
		cut.put(Seed.BODY, body.substring(0, chars));
		IntObjectMap bodyInfo = new IntObjectMap();
		bodyInfo.put(Seed.FULL_SIZE, new Integer(body.length() * 2));
		bodyInfo.put(Seed.EST_SIZE, new Integer(chars * 2));
		cut.put(Seed.BODY_INFO, bodyInfo);
		return cut;
	}

	/** Package type 7 (item data) for the items a type-6 package asks for */
	synchronized IntObjectMap itemData(ObjectList requests) {
		ObjectList list = new ObjectList();
		for (int i = 0; requests != null && i < requests.size(); i++) {
			ChangeItem request = new ChangeItem((IntObjectMap) requests.get(i));
			Item item = items.get(request.getItemId());
			if (item != null && !item.deleted) {
				ChangeItem change = toClient(item, 5);
				list.add(change);
			} else {
				ItemResponse response = new ItemResponse(Result.NOT_FOUND);
				response.setItemId(request.getItemId());
				list.add(response);
			}
		}
		return pack(7, list);
	}

	IntObjectMap pack(int type, ObjectList list) {
		IntObjectMap pkg = new IntObjectMap();
		pkg.put(PKG_VERSION, new Short((short) 1));
		pkg.put(PKG_TYPE, new Short((short) type));
		pkg.put(PKG_FLAGS, new Short((short) 2));
		pkg.put(PKG_SESSION, new Short((short) 0));
		pkg.put(PKG_TRANSACTION, new Integer(0));
		pkg.put(PKG_CHANGE_COUNT, new Integer(generation));
		pkg.put(PKG_REMAINING, new Integer(0));
		if (list != null) {
			pkg.put(PKG_ITEMS, list);
		}
		return pkg;
	}
}
