/*
 * A CommandCanvas that paints nothing and declines every key by returning false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class EmptyPanel
extends CommandCanvas
{
	protected final void paintContent(Graphics g) {}

	EmptyPanel(SdccApplication app) {}

	protected final boolean handleKey(int keyCode)
	{
		return false;
	}
}
