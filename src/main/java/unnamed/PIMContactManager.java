package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * PIMContactManager is a service class that can help search the existing phone
 * book. It is also used to store contacts in the phone book and to read them
 * back.
 */
public final class PIMContactManager extends StateChangeHandler {

	/**
	 * Counts acquisitions minus releases, for logging only; reaching zero does not close the list,
	 * only close2 does.
	 */
	private int refCount = 0;
	
	private ContactList contactList;

	/**
	 * Opens the list lazily on first use. Returns null if opening failed, but the count is still
	 * raised, so every call must be paired with releaseContactList.
	 */
	private synchronized ContactList acquireContactList() {
		try {
			refCount++;
			Log.info("Adding a CL reference, total:" + refCount);
			if (contactList == null) {
				Log.info("Initializing CL");
				initContactList(true);
				Log.info("CL Initialized");
			}
			return contactList;
		} catch (Exception ex) {
			Log.error("Problem when opening contact list! NPE following... ", ex);
		}
		return null;
	}
	
	
	private synchronized void releaseContactList() {
		try {
			refCount--;
			Log.info("Releasing a CL reference, total:" + refCount);
		} catch (Exception ex) {
			Log.error("Problem when closing contact list!", ex);
		}
	}
	

	/**
	 * Look in the phonebook for a contact matching the given text
	 * 
	 * @param phoneNumber
	 * @return the first contact matching the given text, if one exists,
	 *         otherwise <code>null</code>.
	 */
	private Contact findContact(String phoneNumber) {
		ContactList acquired = null;
		String searchSubstring = phoneNumber;
		try {
			acquired = acquireContactList();
			if (acquired != null) {
				// items(String) matches the text in any field, so hits are filtered to an exact
				// display-name match.
				Enumeration results = acquired.items(searchSubstring);
				while (results.hasMoreElements()) {
					Contact moi = (Contact) results.nextElement();
					if (searchSubstring.equals(ContactSelection
							.getDisplayName(toZ7Contact(moi)))) {
						return moi;
					}
				}
			}
			return null;
		} finally {
			releaseContactList();
		}
	}

	/**
	 * Gets the contact from the local phone book that has the given uid.
	 * 
	 * @param uid
	 * @return The contact (from the phone book) with the given uid. Returns
	 *         <code>null</code> if the contact cannot be found.
	 */
	public final Contact2 getLocalContact(String uid) {
		try {
			// Holds a reference for the whole lookup; the nested calls acquire and release their
			// own. A uid that is not found gives null.
			acquireContactList();
			Contact moi = findByUid(uid);
			return toZ7Contact(moi);
		} catch (RuntimeException rex) {
			Log.warn("PIMContactManager.getLocalContact", rex);
			throw rex;
		} finally {
			releaseContactList();
		}
	}

	/**
	 * Remove a contact from the local phone book.
	 * 
	 * @param uid
	 */
	public final void removeContact(String uid) {
		try {
			ContactList c = acquireContactList();
			Contact toDeleteContact = null;
			// Nothing is removed unless the uid is found and the list is open; failures are
			// logged, never thrown.
			if (((toDeleteContact = findByUid(uid)) != null) && (c != null)) {
				c.removeContact(toDeleteContact);
			}
		} catch (Exception ex) {
			Log.warn("PIMContactManager.removeContact", ex);
		} finally {
			releaseContactList();
		}
	}

	public final Result saveContact(Contact2 user) {
		// A contact already holding a UID under 4098 is not saved again.
		if (hasUid(user)) {
			Log
					.info("saveToPim - has a UID already, should call update:"
							+ user.get2(4098));
			return Result.ALREADY_EXISTS;
		}
		try {
			ContactList c = acquireContactList();
			// An existing entry with the same display name is reused as is; only a new entry is
			// filled and committed. A null list fails here and ends as FAILURE.
			Contact moi = findContact(ContactSelection.getDisplayName(user));
			if (moi == null) {
				Log.info("Contact. New contact created.");
				moi = ((ContactList) c).createContact();
				fillContact(user, moi);
			}
			// Set the UID
			if (((PIMList) c).isSupportedField(Contact.UID)) {
				// Read after fillContact has committed the new item; the UID is copied back into
				// the caller's contact.
				String uid = ((PIMItem) moi).getString(Contact.UID, 0);
				user.put(4098, uid);
			}
			return Result.SUCCESS;
		} catch (Exception ex) {
			Log.error("Cannnot save Z7Contact to PIM: " + user, ex);
		} finally {
			releaseContactList();
		}
		return Result.FAILURE;
	}

	/**
	 * return the index of a particular value on a field. Bound checking is
	 * performed.
	 * 
	 * @param moi
	 * @param field
	 * @param val
	 */
	private int indexOfValue(Contact moi, int field, String val) {
		// Index of the first value equal to val, or -1 when there is none or the field cannot be
		// read.
		try {
			int size = ((PIMItem) moi).countValues(field);
			for (int i = 0; i < size; ++i) {
				if (((PIMItem) moi).getString(field, i).equals(val)) {
					return i;
				}
			}
		} catch (Exception ex) {
			ContactList c = acquireContactList();
			if (c != null) {
				Log.info("getfieldIndex " + ((PIMList) c).getFieldLabel(field));
			}
			releaseContactList();
		}
		return -1;
	}

	/**
	 * return the index of the array value to overwrite on a field, or -1 if
	 * the field has no value or cannot be read.
	 * 
	 * @param moi
	 * @param field
	 * @param vals
	 */
	private int indexOfArrayValue(Contact moi, int field, String vals[]) {
		try {
			// Gives 0 whenever the field has any value, -1 when it has none or reading fails.
			int size = ((PIMItem) moi).countValues(field);
			if (size > 0) {
				String[] arr = ((PIMItem) moi).getStringArray(field, 0);
				int j = 0;
				while (j < vals.length && arr[j].equals(vals[j])) {
					++j;
				}
				// the first value is reused whether or not it matches
				return 0;
			}
		} catch (Exception ex) {
			ContactList c = acquireContactList();
			if (c != null) {
				Log.info("getfieldIndex " + ((PIMList) c).getFieldLabel(field));
			}
			releaseContactList();
		}
		return -1;
	}

	/**
	 * An equal existing value is overwritten in place, so its attributes are updated without
	 * adding a duplicate; otherwise a value is added.
	 */
	private boolean setFieldValue(Contact moi, int field, int attrib,
			String val) {
		// Check to see if the value is already set, if yes, overwrite it
		int valueIndex = indexOfValue(moi, field, val);
		ContactList c = acquireContactList();
		String errMsg = new StringBuffer("setString for ").append(
				c == null ? String.valueOf(field) : ((PIMList) c)
						.getFieldLabel(field)).append(" failed.").toString();
		if (valueIndex != -1) {
			try {
				((PIMItem) moi).setString(field, valueIndex, attrib, val);
				return true;
			} catch (Exception ex) {
				Log.info(errMsg);
				releaseContactList();
			}
		}
		try {
			((PIMItem) moi).addString(field, attrib, val);
			return true;
		} catch (Exception ex) {
			Log.info(errMsg);
			releaseContactList();
		}
		return false;
	}

	/**
	 * Overwrites the first name entry if one exists, otherwise adds one.
	 */
	private boolean setFieldArray(Contact moi, int field, int attrib,
			String val[]) {
		// Check to see if the name is already set, if yes, overwrite it
		int valueIndex = indexOfArrayValue(moi, Contact.NAME, val);
		ContactList c = acquireContactList();
		String errMsg = new StringBuffer("setString for ").append(
				c == null ? String.valueOf(Contact.NAME) : ((PIMList) c)
						.getFieldLabel(Contact.NAME)).append(" failed.")
				.toString();
		if (valueIndex != -1) {
			try {
				((PIMItem) moi).setStringArray(Contact.NAME, valueIndex, 0,
						val);
				return true;
			} catch (Exception ex) {
				Log.info(errMsg);
				releaseContactList();
			}
		}
		try {
			((PIMItem) moi).addStringArray(Contact.NAME, 0, val);
			return true;
		} catch (Exception ex) {
			Log.info(errMsg);
			releaseContactList();
		}
		return false;
	}

	/**
	 * Fill the Contact in the PIM with all the relevant fields from Z7Contact
	 * 
	 * @param user
	 * @param moi
	 */
	private void fillContact(Contact2 user, Contact moi) {
		String fullName = ContactSelection.getDisplayName(user);

		// One try for the whole fill: any exception skips the remaining fields and the commit
		// without notice.
		try {
			ContactList c = acquireContactList();
			// Sets the full name of the contact
			if (((PIMList) c).isSupportedField(Contact.FORMATTED_NAME)) {
				setFieldValue(moi, Contact.FORMATTED_NAME, 0, fullName);
			}

			// Sets the first name and last name of the contact
			IntObjectMap indMap;
			if (((PIMList) c).isSupportedField(Contact.NAME)) {
				ObjectList2 table = user.getTable(1);
				indMap = table != null ? (IntObjectMap) table.get(1) : null;
			} else {
				indMap = null;
			}
			if (indMap != null && indMap.size() != 0) {
				// Sized by the platform's NAME element count; only given and family names are set,
				// other slots stay null.
				String nameArr[] = new String[((PIMList) c)
						.stringArraySize(Contact.NAME)];
				nameArr[Contact.NAME_GIVEN] = indMap.getString(1, null);
				nameArr[Contact.NAME_FAMILY] = indMap.getString(0, null);
				boolean isFirstAndLastAbsent = (nameArr[Contact.NAME_GIVEN] == null || nameArr[Contact.NAME_GIVEN]
						.length() == 0)
						&& (nameArr[Contact.NAME_FAMILY] == null || nameArr[Contact.NAME_FAMILY]
								.length() == 0);
				if (isFirstAndLastAbsent) {
					// With no given or family name, the full name goes in the family slot so the
					// entry still has a name.
					nameArr[Contact.NAME_FAMILY] = fullName;
				}
				setFieldArray(moi, Contact.NAME, 0, nameArr);
			}

			// Sets the phone numbers of the contact
			ObjectList2 list = user.getTable(4);
			if (((PIMList) c).isSupportedField(Contact.TEL) && list != null) {
				int len = list.size();

				// Table 4 alternates a category map and its number; i advances twice per pair,
				// e.g. size 4 reads pairs (0,1) and (2,3).
				for (int i = 0; i < len; i++) {
					indMap = (IntObjectMap) list.get(i++);
					TrackedSet categories = indMap.getTable(0);
					String phoneNumber = (String) list.get(i);
					if (categories != null && phoneNumber != null) {
						int attribute = 0;
						// Categories combine into one attribute mask; no category gives 0.
						if (categories.contains("HOME")) {
							attribute = Contact.ATTR_HOME;
						}
						if (categories.contains("WORK")) {
							attribute |= Contact.ATTR_WORK;
						}
						if (categories.contains("CELL")) {
							attribute |= Contact.ATTR_MOBILE;
						}
						if (categories.contains("FAX")) {
							attribute |= Contact.ATTR_FAX;
						}
						setFieldValue(moi, Contact.TEL, attribute, ContactSelection
								.normalizeNumber(phoneNumber));
					}
				}
			}

			// Sets the email addresses of the contact
			list = user.getTable(5);
			if (((PIMList) c).isSupportedField(Contact.EMAIL) && list != null) {
				int len = list.size();

				for (int i = 0; i < len; i++) {
					// the addresses are at the odd positions
					i++;
					Object o = list.get(i);
					if (o instanceof String) {
						setFieldValue(moi, Contact.EMAIL, 0, (String) o);
					}
				}

			}
			((PIMItem) moi).commit();
		} catch (Exception e) {
			// all exceptions are ignored
		} finally {
			releaseContactList();
		}
	}

	/**
	 * Without a readable NAME value this returns two empty strings instead of null.
	 */
	private String[] getNameArray(Contact contact, int field) {
		String result[] = null;
		try {
			ContactList c = acquireContactList();
			if ((c == null)
					|| !((PIMList) c).isSupportedField(Contact.NAME)
					|| ((PIMItem) contact).countValues(Contact.NAME) == 0) {
				result = new String[] { "", "" };
			} else {
				try {
					result = ((PIMItem) contact).getStringArray(Contact.NAME, 0);
				} catch (IndexOutOfBoundsException ex) {
					Log.info(new StringBuffer("Contact: ").append(contact)
							.append(" failed with IndexOutOfBoundsException")
							.toString());
					result = new String[] { "", "" };
				}
			}
		} finally {
			releaseContactList();
		}
		return result;
	}

	/**
	 * Gives "" when the field is unsupported, empty or unreadable.
	 */
	private String getFormattedName(Contact contact, int field) {
		String result = null;
		try {
			ContactList c = acquireContactList();
			if ((c == null)
					|| !((PIMList) c).isSupportedField(Contact.FORMATTED_NAME)
					|| ((PIMItem) contact).countValues(Contact.FORMATTED_NAME) == 0) {
				return "";
			}
			try {
				result = ((PIMItem) contact).getString(
						Contact.FORMATTED_NAME, 0);
			} catch (IndexOutOfBoundsException ex) {
				Log.info(new StringBuffer("Contact: ").append(contact).append(
						" failed with IndexOutOfBoundsException").toString());
				return "";
			}
		} finally {
			releaseContactList();
		}
		return result;
	}

	/**
	 * Searches the phone book for contacts matching the given text and inserts
	 * up to 25 of them, ordered by display name, into the given list.
	 * 
	 * @param constraint
	 *            a search substring
	 * @param contacts
	 *            the list that receives the matching contacts
	 */
	public final void searchPhoneBook(String constraint, ObjectList2 contacts) {
		try {
			ContactList c = acquireContactList();
			// A null list or constraint ends in the logged exception below with the list
			// unchanged.
			Enumeration enu = ((PIMList) c).items(constraint.trim());
			Log.info("seachPhoneBook PIM return " + enu.hasMoreElements()
					+ " on " + constraint.trim());
			// An empty list is seeded with the first match, unsorted.
			if (enu.hasMoreElements() && contacts.isEmpty()) {
				contacts.add(toZ7Contact((Contact) enu.nextElement()));
			}
			// Entries already in the list count toward the cap of 25.
			int inserted = contacts.size();
			while (enu.hasMoreElements() && inserted < 25) {
				Contact2 curr;
				String displayName = ContactSelection.getDisplayName(curr = toZ7Contact((Contact) enu
						.nextElement())).toLowerCase();
				int position = -1;
				int first = 0, last = inserted - 1;
				Contact2 other;
				// Binary search on lowercase display names; the list must already be sorted. An
				// equal name is inserted at the match. Inserting "c" into [b, d]: mid 0 moves
				// first to 1, mid 1 moves last to 0, so c goes to 1.
				while (first <= last && position == -1) {
					position = (first + last) / 2;
					other = (Contact2) contacts.get(position);
					String otherName = ContactSelection.getDisplayName(other)
							.toLowerCase();
					if (displayName.compareTo(otherName) < 0) {
						last = position - 1;
						position = -1;
					} else {
						if (displayName.compareTo(otherName) > 0) {
							first = position + 1;
							position = -1;
						}
					}
				}
				if (position == -1) {
					position = first;
				}
				contacts.insert(position, curr);
				++inserted;
			}
			// more contacts match than are listed: the user is asked to narrow the search
			needsRefresh = enu.hasMoreElements();
		} catch (Exception ex) {
			Log.error("PIMContactManager.searchPhoneBook ", ex);
		} finally {
			releaseContactList();
		}
	}

	/**
	 * Close the handle to the PIM.
	 */
	public final void close2() {
		try {
			if (contactList != null) {
				((PIMList) contactList).close();
				// Cleared so the next acquire reopens the list; if close throws, the field keeps
				// the old handle.
				contactList = null;
			}
		} catch (PIMException e) {
			Log.error("Destroy PIMContactManager: ", e);
		}
	}

	/**
	 * Creates a Z7Contact from a PIM Contact. It will create all the nested
	 * objects associated with the fields. For example, it will create a
	 * table of categories associated with a phone number.
	 * 
	 * 
	 * @param contact
	 * @return Z7Contact
	 */
	private Contact2 toZ7Contact(Contact contact) {
		if (contact == null) {
			Log.warn("Attempted to create Z7Contact from null");
			return null;
		}
		// Layout: 0 holds [labels, formatted name]; 1 holds [labels, map of 1 given and 0 family];
		// 4 and 5 alternate label maps with numbers and addresses.
		Contact2 user = new Contact2();

		// 4098 holds the UID of the contact in the PIM
		user.put(4098, ((PIMItem) contact).getString(Contact.UID, 0));
		ContactList c;
		try {
			c = acquireContactList();
			if (c == null) {
				return user;
			}
			if (((PIMList) c).isSupportedField(Contact.FORMATTED_NAME)) {
				String name = getFormattedName(contact, Contact.FORMATTED_NAME);
				ObjectList nameList = new ObjectList();
				// the first item is a table of labels
				IntObjectMap extMap = new IntObjectMap(); // labels are blank
				// for name
				nameList.add(extMap);
				nameList.add(name);
				user.put(0, nameList);
			}

			if (((PIMList) c).isSupportedField(Contact.NAME)) {
				try {
					String[] val = getNameArray(contact, Contact.NAME);
					ObjectList nameList = new ObjectList();
					// the first item is a table of labels
					IntObjectMap extMap = new IntObjectMap(); // labels are
					// blank for name
					nameList.add(extMap);
					IntObjectMap indMap = new IntObjectMap();
					indMap.put(1, val[Contact.NAME_GIVEN]);
					indMap.put(0, val[Contact.NAME_FAMILY]);
					nameList.add(indMap);

					user.put(1, nameList);
				} catch (Exception ex) {
					Log.debug("Could not get Contact.NAME ", ex);
				}
			}

			if (((PIMList) c).isSupportedField(Contact.TEL)) {
				int count = ((PIMItem) contact).countValues(Contact.TEL);
				// Two entries per number, so 3 numbers need capacity 6.
				ObjectList phoneList = new ObjectList(count << 1);
				for (int i = 0; i < count; ++i) {
					IntObjectMap catTable = new IntObjectMap();
					int attributes = ((PIMItem) contact).getAttributes(
							Contact.TEL, i);
					TrackedSet categories = new ObjectList();
					if ((attributes & Contact.ATTR_HOME) != 0) {
						categories.add("HOME");
					}
					if ((attributes & Contact.ATTR_WORK) != 0) {
						categories.add("WORK");
					}
					if ((attributes & Contact.ATTR_MOBILE) != 0) {
						categories.add("CELL");
					}
					if ((attributes & Contact.ATTR_FAX) != 0) {
						categories.add("FAX");
					}
					catTable.put(0, categories);

					phoneList.add(catTable);
					phoneList.add(((PIMItem) contact).getString(Contact.TEL, i));
				}

				user.put(4, phoneList);
			} // end if has PHONE

			if (((PIMList) c).isSupportedField(Contact.EMAIL)) {
				int count = ((PIMItem) contact).countValues(Contact.EMAIL);
				ObjectList emailList = new ObjectList();
				for (int i = 0; i < count; ++i) {
					String email = ((PIMItem) contact).getString(Contact.EMAIL, i);
					IntObjectMap labels = new IntObjectMap(); // email types
					// are not taken into account
					if (email.length() != 0) {
						emailList.add(labels);
						emailList.add(email);
					}
				}

				user.put(5, emailList);
			}
		} finally {
			releaseContactList();
		}
		return user;
	}

	/**
	 * Opens the contact list of the PIM.
	 * 
	 * @param loadContacts
	 * @return <code>true</code> if the contact list was opened
	 */
	private synchronized boolean initContactList(boolean loadContacts) {
		try {
			Log.info("PIMContactManager.init()");
			// An open list is closed and reopened, so each call yields a fresh handle.
			if (contactList != null) {
				((PIMList) contactList).close();
				contactList = null;
			}
			if (contactList == null) {
				contactList = (ContactList) PIM.getInstance().openPIMList(
						PIM.CONTACT_LIST, PIM.READ_WRITE);
			}
			return true;
		} catch (PIMException e) {
			Log.error("Init PIMContactManager: ", e);
		} catch (SecurityException sex) { 
			Log.error("Not allowed to save Contacts", sex);
			// The dialog is shown only over a CommandCanvas with no dialog already open.
			if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas && !CommandCanvas.hasDialogs()) {
				CommandCanvas.showInfoDialog(Strings.PIM_ACCESS_DENIED);
			}
		}
		catch (Exception e) {
			Log.error("Init PIMContactManager: ", e);
		}
		return false;
	}

	private Contact findByUid(String uid) {
		try {
			ContactList c = acquireContactList();
			if (c != null) {
				Enumeration results = null;
				// Either search can return wider matches, so results are filtered by exact UID.
				if (Config.searchByUid) {
					Contact searchContact = c.createContact();
					((PIMItem) searchContact).addString(Contact.UID, 4, uid);
					results = ((PIMList) c).items(searchContact);
				} else {
					results = ((PIMList) c).items(uid);
				}
				while (results.hasMoreElements()) {
					Contact moi = (Contact) results.nextElement();
					if (((PIMItem) moi).getString(Contact.UID, 0).equals(uid)) {
						return moi;
					}
				}
			}
		} catch (Exception ex) {
			Log.error(new StringBuffer("PIM ERROR on findByUID(").append(uid).append("). ").append(ex).toString());
		} finally {
			releaseContactList();
		}
		return null;
	}

	public final boolean hasUid(Contact2 user) {
		if (user.get2(4098) != null) {
			return true;
		}
		return false;
	}
	
	public final CacheIterator listAllContacts() {
		ObjectList all = new ObjectList(); 
		try {
			ContactList c = acquireContactList();
			// Any failure is ignored and the contacts collected so far are returned.
			Enumeration results = ((PIMList) c).items();
			 
			while (results.hasMoreElements()) {  
				Contact moi = (Contact) results.nextElement(); 
				all.add(toZ7Contact(moi));
			} 
		} catch (Exception ex) {
		} finally {
			releaseContactList();
		}
		
		return all.iterator();
	}
}
