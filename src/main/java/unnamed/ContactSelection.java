package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The contacts manager: the phone book (implemented over the device's PIM by PIMContactManager), the
 * contacts the user mailed or picked recently, the state of a phone book search, and the phone book
 * contacts not yet handed to the contacts sync. It also takes the relay's contact lookup answers
 * (content 261) as search results.
 *
 * Contact2 layout: 0 = [labels, formatted name], 1 = [labels, {1 given, 0 family}],
 * 4 = [labels, number]*, 5 = [labels, email]*, 4098 = phone book UID.
 */
public abstract class ContactSelection implements StreamHandler {
	private static final int MAX_RECENT = 20;
	/** Contacts mailed or picked recently, most recent last */
	private static final ObjectList recent = new ObjectList();

	/** Results of the search in progress */
	public final ObjectList items = new ObjectList();
	/** Results of the last finished search */
	public ObjectList selection;
	/** Set when the last search found more contacts than it lists (searchPhoneBook) */
	public boolean needsRefresh;
	/** Phone book UIDs already handed to the contacts sync */
	private final Hashtable known = new Hashtable();
	private Thread searchThread;

	// ---- the phone book

	public abstract Contact2 getLocalContact(String uid);

	public abstract void removeContact(String uid);

	public abstract Result saveContact(Contact2 contact);

	public abstract void searchPhoneBook(String constraint, ObjectList2 contacts);

	public abstract CacheIterator listAllContacts();

	public abstract void close2();

	public final Result addContact(Contact2 contact) {
		return saveContact(contact);
	}

	/** Saves a contact (from a mail's sender) into the phone book. */
	public final Result getStatus(Contact2 contact) {
		return saveContact(contact);
	}

	/** True when the phone book has a contact with this contact's email address. */
	public final boolean isContact(Contact2 contact) {
		String email = firstEmail(contact);
		String name = getDisplayName(contact);
		if (email == null || name == null) {
			return false;
		}
		ObjectList found = new ObjectList();
		searchPhoneBook(name, found);
		for (int i = 0; i < found.size(); i++) {
			ObjectList2 emails = ((Contact2) found.get(i)).getTable(5);
			for (int j = 1; emails != null && j < emails.size(); j += 2) {
				if (email.equalsIgnoreCase((String) emails.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	public final void flush() {
		close2();
	}

	/** The phone book contacts not yet handed to the contacts sync; they count as handed from now on. */
	public final synchronized CacheIterator getBatch() {
		ObjectList fresh = new ObjectList();
		for (CacheIterator all = listAllContacts(); all != null && all.hasNext();) {
			Contact2 c = (Contact2) all.next();
			Object uid = c.get(4098);
			if (uid != null && !known.containsKey(uid)) {
				known.put(uid, uid);
				fresh.add(c);
			}
		}
		return fresh.iterator();
	}

	/** Hands the phone book contacts added on the device to the account's contacts sync. */
	public final void addContact(Account account) {
		SyncMapStore store = account.getDataStore().getDataStore(258);
		if (store instanceof SdContactStore) {
			((SdContactStore) store).addNewContacts(getBatch(), false);
		}
	}

	// ---- search

	/** Searches the phone book in the background; the results go to items and selection. */
	public final synchronized void search(final String text) {
		items.clear();
		needsRefresh = false;
		Thread t = new Thread() {
			public void run() {
				ObjectList found = new ObjectList();
				Result result = Result.SUCCESS;
				try {
					searchPhoneBook(text, found);
				} catch (Exception e) {
					Log.warn("contact search failed", e);
					result = Result.FAILED;
				}
				synchronized (ContactSelection.this) {
					if (searchThread != this) {
						return; // cancelled
					}
					searchThread = null;
					for (int i = 0; i < found.size(); i++) {
						items.add(found.get(i));
					}
					selection = found;
				}
				onStateChanged(found.isEmpty() && Result.SUCCESS.equals(result) ? Result.EMPTY : result);
			}
		};
		searchThread = t;
		t.start();
	}

	public final synchronized void cancel() {
		searchThread = null;
	}

	/** Told when a search has finished. */
	void onStateChanged(Result result) {
	}

	// ---- the relay's contact lookup (content 261): its contact maps become the search results

	private Result receive(InputStream stream) {
		Object answer;
		try {
			answer = ObjectWriter.read(stream);
		} catch (IOException e) {
			Log.warn("bad contact lookup answer", e);
			return Result.FAILED;
		}
		ObjectList found = new ObjectList();
		if (answer instanceof IntObjectMap) {
			IntObjectMap map = (IntObjectMap) answer;
			for (int i = 0; i < map.size(); i++) {
				if (map.valueAt(i) instanceof ObjectList2) {
					ObjectList2 list = (ObjectList2) map.valueAt(i);
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j) instanceof IntObjectMap) {
							found.add(new Contact2((IntObjectMap) list.get(j)));
						}
					}
				}
			}
		}
		synchronized (this) {
			for (int i = 0; i < found.size(); i++) {
				items.add(found.get(i));
			}
			selection = items;
			needsRefresh = true;
		}
		onStateChanged(items.isEmpty() ? Result.EMPTY : Result.SUCCESS);
		return Result.OK;
	}

	public Result handleRead(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}

	public Result handleWrite(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}

	public Result handleSync(Object source, Source header, short requestId, short result, InputStream stream) {
		return receive(stream);
	}

	// ---- recently used contacts

	public static Contact2 lookup(MailAddressProps address) {
		String email = address.getAddress();
		synchronized (recent) {
			for (int i = recent.size() - 1; i >= 0; i--) {
				Contact2 c = (Contact2) recent.get(i);
				if (email != null && email.equalsIgnoreCase(firstEmail(c))) {
					return c;
				}
			}
		}
		return toContact(address);
	}

	public static void add(Contact2 contact) {
		if (contact == null) {
			return;
		}
		String email = firstEmail(contact);
		synchronized (recent) {
			for (int i = recent.size() - 1; i >= 0; i--) {
				Contact2 c = (Contact2) recent.get(i);
				if (c == contact || (email != null && email.equalsIgnoreCase(firstEmail(c)))) {
					recent.removeAt(i);
				}
			}
			recent.add(contact);
			while (recent.size() > MAX_RECENT) {
				recent.removeAt(0);
			}
		}
	}

	public static void select(Contact2 contact) {
		add(contact);
	}

	public static Contact2 toContact(MailAddressProps address) {
		Contact2 c = new Contact2();
		String name = address.getDisplayName();
		ObjectList names = new ObjectList();
		names.add(new IntObjectMap());
		names.add(name != null && name.length() > 0 ? name : address.getAddress());
		c.put(0, names);
		IntObjectMap parts = new IntObjectMap(); // given (1) and family (0) name not known: the PIM takes the whole name as the family name
		parts.put(1, "");
		parts.put(0, "");
		ObjectList nameParts = new ObjectList();
		nameParts.add(new IntObjectMap());
		nameParts.add(parts);
		c.put(1, nameParts);
		ObjectList emails = new ObjectList();
		emails.add(new IntObjectMap());
		emails.add(address.getAddress());
		c.put(5, emails);
		return c;
	}

	public static String getDisplayName(Contact2 contact) {
		ObjectList2 names = contact.getTable(0);
		if (names != null && names.size() > 1 && names.get(1) instanceof String) {
			return (String) names.get(1);
		}
		names = contact.getTable(1);
		if (names != null && names.size() > 1 && names.get(1) instanceof IntObjectMap) {
			IntObjectMap parts = (IntObjectMap) names.get(1);
			String given = parts.getString(1, null);
			String family = parts.getString(0, null);
			if (given != null && family != null) {
				return given + " " + family;
			}
			return given != null ? given : family;
		}
		return firstEmail(contact);
	}

	/** A code of the contact's name, numbers and addresses, to see whether it changed. */
	public static long computeRepCo(Contact2 contact) {
		long code = 17;
		int[] keys = { 0, 1, 4, 5 };
		for (int k = 0; k < keys.length; k++) {
			ObjectList2 values = contact.getTable(keys[k]);
			for (int i = 1; values != null && i < values.size(); i++) {
				Object v = values.get(i);
				code = code * 31 + (v == null ? 0 : v.toString().hashCode());
			}
		}
		return code;
	}

	/** The digits of a phone number, with a leading '+' kept. */
	public static String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < number.length(); i++) {
			char ch = number.charAt(i);
			if ((ch >= '0' && ch <= '9') || (ch == '+' && sb.length() == 0)) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String firstEmail(Contact2 contact) {
		ObjectList2 emails = contact.getTable(5);
		if (emails != null && emails.size() > 1 && emails.get(1) instanceof String) {
			return (String) emails.get(1);
		}
		return null;
	}
}
