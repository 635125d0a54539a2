/*
 * Bridges a virtual keypad to a KeyValueListener. Constructing an instance creates the keypad,
 * registers itself as the keypad's listener and invokes it right away. On completion it passes the
 * entered text, together with optional extra data, to the callback and then destroys the keypad.
 */
package unnamed;

import com.lge.virtualkeypad.VirtualKeypad;
import com.lge.virtualkeypad.VirtualKeypadListener;

import java.io.IOException;

public final class KeypadListener implements VirtualKeypadListener {

	private KeyValueListener callback;

	private VirtualKeypad keypad;

	private String extraData = null;

	public KeypadListener(final KeyValueListener callback, final String title,
			final String msg, final int keypadType, final int returnType) {

		super();
		this.callback = callback;

		// create keypad
		this.keypad = new VirtualKeypad(title, msg, keypadType, returnType);
		// The listener is registered before invokeKeypad, so a completion cannot arrive unheard.
		this.keypad.setVirtualKeypadListener(this);
		try {
			this.keypad.invokeKeypad();
		} catch (final IOException ex) {
			ex.printStackTrace();
			Log.logException(
					"There is an IOException while running invokeKeypad", ex);
		}
	}

	public KeypadListener(final KeyValueListener callback, final String title,
			final String msg, final int keypadType, final int returnType,
			final String extraData) {
		this(callback, title, msg, keypadType, returnType);
		// With the five-argument constructor extraData stays null, and the callback receives that
		// null.
		this.extraData = extraData;
	}

	// completed
	public final void virtualKeypadCompleted(final String result) {
		// Call context method
		this.callback.accept(result, this.extraData);
		// destroy keypad
		this.keypad.destroyKeypad();
	}
}
