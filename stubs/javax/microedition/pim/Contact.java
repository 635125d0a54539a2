/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * a contact of the in-memory database; field and attribute values are JSR-75's. */
package javax.microedition.pim;

public class Contact extends PIMItem {
	public static final int EMAIL = 103;
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int TEL = 114;
	public static final int UID = 116;

	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;

	public static final int ATTR_FAX = 4;
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_WORK = 512;

	Contact(PIMList list) {
		super(list);
	}

	Contact() {
	}

	PIMItem newItem() {
		return new Contact();
	}
}
