/*
 * Stands in for the relay server's mail and calendar store (the relay server can't be had): one
 * account's mailbox (content 256) or calendar (content 257), with the per-item change counters of the
 * sync packages (shared/notes/relay.md §2.4, §2.7).
 */
package relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChangeItem;
import unnamed.IntObjectMap;
import unnamed.ItemResponse;
import unnamed.ObjectList;
import unnamed.Record;
import unnamed.Result;

final class Mailbox {

	static final int INBOX = 1;
	static final int OUTBOX = 2;
	static final int SENT = 5;

	/** Sync package keys (SyncPackage) */
	static final int PKG_VERSION = 1051676, PKG_TYPE = 1051657, PKG_FLAGS = 1051658, PKG_SESSION = 1051659,
			PKG_TRANSACTION = 1051660, PKG_CHANGE_COUNT = 1051681, PKG_REMAINING = 1051680, PKG_ITEMS = 1051661;

	final short content;
	final String owner;
	/** The store generation: a new one on every start of the relay, so a client adopts the re-seeded store */
	final int generation = (int) (System.currentTimeMillis() / 1000L);
	private int nextId = 1001;
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();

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

	Mailbox(short content, String owner) {
		this.content = content;
		this.owner = owner;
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
			change.setItemData(new Record(item.data));
		}
		item.sentChangeNumber = item.changeNumber;
		return change;
	}

	/**
	 * Applies the client's changes of a type-2 package and gives the results (type 5). A mail added
	 * into the outbox is sent: it goes to Sent and is added to {@code sent}, for delivery.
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
		}
		return pack(5, results);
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
