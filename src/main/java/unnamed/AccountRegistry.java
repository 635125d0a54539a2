package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The account database. The accounts that finished their setup (verified) are kept as one list in a
 * record of the application's settings store (8, 0, id), the record id in generic info 10000; the
 * resources (images) the relay sent are kept the same way, the record id in generic info 10004.
 * An account being set up lives only in memory until storeAccount.
 */
public final class AccountRegistry {

	/** generic info key of the record that holds the account list */
	private static final int ACCOUNTS_RECORD_KEY = 10000;

	/** generic info key of the record that holds the resources */
	private static final int RESOURCES_RECORD_KEY = 10004;

	/** the registry of the running application */
	private static AccountRegistry instance;

	/** accounts that are receiving data from the relay right now */
	private static final Vector receiving = new Vector(2);

	/** all accounts, verified and being set up, in the order they were added */
	private ObjectList accounts = new ObjectList();

	private final Object lock = new Object();

	/** Resource by resource id */
	private final Hashtable resources = new Hashtable();

	/** screens told when an account changes */
	private final Vector listeners = new Vector(1);

	public AccountRegistry() {
		instance = this;
		load();
	}

	private void load() {
		try {
			Integer recordId = (Integer) CoreClient.getInstance().getGenericInfo(ACCOUNTS_RECORD_KEY);
			if (recordId != null) {
				ObjectList stored = (ObjectList) Persistence.load(8, 0, recordId.intValue());
				if (stored != null) {
					for (int i = 0; i < stored.size(); i++) {
						Account account = (Account) stored.get(i);
						account.verified = true;
						accounts.add(account);
					}
				}
			}
			Log.info(new StringBuffer().append("ACCOUNTS loaded: ").append(accounts.size()).toString());
		} catch (Exception e) {
			Log.error("ACCOUNTS could not be loaded", e);
		}
		try {
			Integer recordId = (Integer) CoreClient.getInstance().getGenericInfo(RESOURCES_RECORD_KEY);
			if (recordId != null) {
				ObjectList stored = (ObjectList) Persistence.load(8, 0, recordId.intValue());
				if (stored != null) {
					for (int i = 0; i < stored.size(); i++) {
						Resource resource = (Resource) stored.get(i);
						resources.put(resource.resourceUid, resource);
					}
				}
			}
		} catch (Exception e) {
			Log.error("ACCOUNTS could not load the resources", e);
		}
	}

	/** Writes the verified accounts */
	public final void save() {
		ObjectList stored = new ObjectList();
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (account.verified) {
					stored.add(account);
				}
			}
		}
		saveList(ACCOUNTS_RECORD_KEY, stored);
	}

	private static void saveList(int key, ObjectList list) {
		CoreClient core = CoreClient.getInstance();
		Integer recordId = (Integer) core.getGenericInfo(key);
		int id = Persistence.save(8, 0, recordId != null ? recordId.intValue() : -1, list);
		if (recordId == null || recordId.intValue() != id) {
			core.setGenericInfo(key, new Integer(id));
		}
	}

	// ---- lookups

	/** @return the verified accounts */
	public final ObjectList getAccounts() {
		ObjectList list = new ObjectList(accounts.size());
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (account.verified) {
					list.add(account);
				}
			}
		}
		return list;
	}

	/** @return the accounts by account id; all of them, or only the verified ones */
	public final IntObjectMap listAccounts(boolean verifiedOnly) {
		IntObjectMap map = new IntObjectMap(accounts.size());
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (account.verified || !verifiedOnly) {
					map.put(account.accountId, account);
				}
			}
		}
		return map;
	}

	public final IntObjectMap getAccounts(boolean verifiedOnly) {
		return listAccounts(verifiedOnly);
	}

	/** @return the live list of all accounts, those being set up included */
	public final ObjectList2 getAccountList() {
		return accounts;
	}

	/** The verified accounts in tab order */
	public final ObjectList getNames() {
		return getAccounts();
	}

	public final ObjectList getItems() {
		return getAccounts();
	}

	public final ObjectList getEntries() {
		return getAccounts();
	}

	/** The accounts among which the free colour slots are counted */
	public final ObjectList2 getSlots() {
		return getAccounts();
	}

	public final int getCount() {
		return getAccounts().size();
	}

	public final int getAccountCount() {
		return getCount();
	}

	public final int size() {
		return getCount();
	}

	public static boolean hasAccounts() {
		return instance != null && instance.getCount() > 0;
	}

	public final Account getAccountById(int accountId) {
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (account.accountId == accountId) {
					return account;
				}
			}
		}
		return null;
	}

	public final Account getAccount(int accountId) {
		return getAccountById(accountId);
	}

	public final Account findAccount(int accountId) {
		return getAccountById(accountId);
	}

	public final Account get(int accountId) {
		return getAccountById(accountId);
	}

	/**
	 * @return the account of that name being set up; a new account, not yet verified, when there is none
	 */
	public final Account getAccountByName(String name) {
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (!account.verified && account.accountName.equals(name)) {
					return account;
				}
			}
			Account account = new Account(name);
			account.accountId = nextAccountId();
			accounts.add(account);
			Log.info(new StringBuffer().append("ACCOUNTS new account ").append(name).append(" id ")
					.append(account.accountId).toString());
			return account;
		}
	}

	/** @return the lowest account id not in use; ids are one byte of the node address */
	private int nextAccountId() {
		int id = 1;
		while (getAccountById(id) != null) {
			id++;
		}
		return id;
	}

	/** @return the account that holds the calendar service, or null */
	public final Account getCalendarAccount() {
		synchronized (lock) {
			for (int i = 0; i < accounts.size(); i++) {
				Account account = (Account) accounts.get(i);
				if (account.verified && account.getServiceState((short) 257) == 1) {
					return account;
				}
			}
		}
		return null;
	}

	/** The contacts the last contact search found */
	public final ObjectList2 getContacts() {
		ContactSelection contacts = CoreClient.getInstance().getContactManager();
		return contacts != null ? contacts.selection : null;
	}

	// ---- changes

	/** An account finished its setup: it is kept from now on */
	public final void storeAccount(Account account) {
		account.verified = true;
		synchronized (lock) {
			if (!accounts.contains(account)) {
				accounts.add(account);
			}
		}
		save();
	}

	public final void saveAccount(Account account) {
		if (account.verified) {
			save();
		}
	}

	public final void updateAccount(Account account) {
		saveAccount(account);
	}

	public final void update(Account account) {
		saveAccount(account);
	}

	/** Saves a changed account and tells the listening screens */
	public final void onAccountChanged(Account account) {
		saveAccount(account);
		refreshAccount(account);
	}

	/** Tells the listening screens that an account changed */
	public static void refreshAccount(Account account) {
		if (instance == null) {
			return;
		}
		for (int i = 0; i < instance.listeners.size(); i++) {
			((CommandCanvas) instance.listeners.elementAt(i)).repaint();
		}
	}

	public final void addAccountListener(CommandCanvas listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/** Removes a verified account (after the relay let it go) with its data, and its tab */
	public final void removeAccount(Account account) {
		drop(account);
		save();
		UiBridge.handleEvent(account, (byte) 5, (byte) -1);
	}

	/** Removes an account whose setup failed */
	public final void deleteAccount(Account account) {
		drop(account);
		save();
	}

	/**
	 * Removes every account and its data (remote wipe). A list taken before with getAccountList keeps
	 * the accounts, so the caller can still tell the relay about each one.
	 */
	public final void clearAccounts() {
		ObjectList old;
		synchronized (lock) {
			old = accounts;
			accounts = new ObjectList();
		}
		for (int i = 0; i < old.size(); i++) {
			clearData((Account) old.get(i));
		}
		save();
	}

	private void drop(Account account) {
		synchronized (lock) {
			accounts.remove(account);
		}
		clearData(account);
	}

	private static void clearData(Account account) {
		receiving.removeElement(account);
		if (account.dataStore != null) {
			account.dataStore.clearAll();
		}
		Log.info(new StringBuffer().append("ACCOUNTS removed ").append(account.accountName).toString());
	}

	/** Removes the account with that id from a list of accounts */
	public static void removeFromList(ObjectList2 list, int accountId) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (((Account) list.get(i)).accountId == accountId) {
				list.remove(i);
			}
		}
	}

	/** @return true if a sync of the account is in progress (between its check and the relay's package) */
	public static boolean isSyncing(Account account) {
		return receiving.contains(account);
	}

	// ---- receiving state (status bar)

	/** @return true if this made the application start receiving */
	public static boolean beginSync(Account account) {
		synchronized (receiving) {
			boolean wasIdle = receiving.isEmpty();
			if (!receiving.contains(account)) {
				receiving.addElement(account);
			}
			return wasIdle;
		}
	}

	public static void endSync(Account account) {
		synchronized (receiving) {
			receiving.removeElement(account);
		}
	}

	public static void beginUse(Account account) {
		beginSync(account);
	}

	public static void endUse(Account account) {
		endSync(account);
	}

	public static boolean isReceiving() {
		return !receiving.isEmpty();
	}

	// ---- resources

	/** Keeps a resource the relay sent */
	public static void register(Resource resource) {
		instance.resources.put(resource.resourceUid, resource);
		ObjectList list = new ObjectList(instance.resources.size());
		for (java.util.Enumeration e = instance.resources.elements(); e.hasMoreElements();) {
			list.add(e.nextElement());
		}
		saveList(RESOURCES_RECORD_KEY, list);
	}

	public final Resource getResource(String resourceId) {
		return resourceId != null ? (Resource) resources.get(resourceId) : null;
	}

	public final Date getLastModified(String resourceId) {
		Resource resource = getResource(resourceId);
		return resource != null ? resource.lastModified : null;
	}

	/** Writes out the application's store of that kind */
	public static void flush(int store) {
		Persistence.getStore(store, 0).close();
	}
}
