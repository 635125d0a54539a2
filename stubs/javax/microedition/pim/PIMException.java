/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the checked exception thrown by the PIM database. */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException() {
	}

	public PIMException(String message) {
		super(message);
	}
}
