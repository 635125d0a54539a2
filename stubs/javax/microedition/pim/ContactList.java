/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the contact list of the in-memory database. */
package javax.microedition.pim;

import java.util.List;

public class ContactList extends PIMList {

	ContactList(PIM pim, List<PIMItem> store) {
		super(pim, store,
				new int[] { Contact.EMAIL, Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL, Contact.UID },
				new String[] { "Email", "Formatted Name", "Name", "Tel", "UID" });
	}

	int uidField() {
		return Contact.UID;
	}

	public int stringArraySize(int field) {
		if (field == Contact.NAME) {
			return 5;
		}
		return super.stringArraySize(field);
	}

	public Contact createContact() {
		return new Contact(this);
	}

	public void removeContact(Contact contact) throws PIMException {
		remove(contact);
	}
}
