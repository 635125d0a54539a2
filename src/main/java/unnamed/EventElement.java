package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One event of the agenda view: its time, its title and its location.
 * When the event is selected, a title or location too long for the width
 * scrolls sideways (the display's animation frame gives the shift).
 */
final class EventElement extends FormItem {

	private final CalAgendaDisplay display;
	private final int index;

	EventElement(CalAgendaDisplay display, int index) {
		super(display.getElementWidth(true));
		this.display = display;
		this.index = index;
		this.focusable = true;
		this.padding = CalAgendaDisplay.getTitleHeight() + 2 * CalAgendaDisplay.getSmallFontHeight() + 8;
	}

	private CalendarEvent event() {
		Cursor agenda = CalAgendaDisplay.agendaOf(this.display);
		if (agenda == null || agenda.items == null || this.index >= agenda.items.size()) {
			return null;
		}
		return (CalendarEvent) agenda.items.elementAt(this.index);
	}

	public void paintSeparator(Graphics g, int x, int y, int width) {
		CalendarEvent event = event();
		g.setColor(0xEEFEFE);
		g.fillRect(x, y, getWidth(), this.padding);
		if (event == null) {
			return;
		}

		boolean selected = this.display.selectedIndex == this.index;
		int textX = UiUtils.identity(x + 6);
		int textWidth = getWidth() - 12;
		int rowY = y + 4;

		StringBuffer time = new StringBuffer();
		CalAgendaDisplay.formatTimeRange(event, DateUtil.defaultZone(), time);
		Font small = CalAgendaDisplay.getSmallFont();
		g.setFont(small);
		g.setColor(0x006699);
		g.drawString(UiUtils.ellipsize(time.toString(), textWidth, small), textX, rowY, Graphics.TOP | Graphics.LEFT);
		rowY += CalAgendaDisplay.getSmallFontHeight();

		String title = event.getString(1055745, null);
		Font titleFont = CalAgendaDisplay.getTitleFont();
		g.setColor(0);
		drawLine(g, title == null ? "" : title, titleFont, textX, rowY, textWidth,
				selected && CalAgendaDisplay.isTitleTruncated(this.display));
		rowY += CalAgendaDisplay.getTitleHeight();

		String location = event.getString(1055748, null);
		if (location != null) {
			g.setColor(0x555555);
			drawLine(g, location, small, textX, rowY, textWidth,
					selected && CalAgendaDisplay.isDescTruncated(this.display));
		}
	}

	// one line; scrolls sideways when it is animated, is cut with "..." otherwise
	private static void drawLine(Graphics g, String text, Font font, int x, int y, int width, boolean animated) {
		g.setFont(font);
		if (!animated) {
			g.drawString(UiUtils.ellipsize(text, width, font), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int textWidth = font.stringWidth(text);
		int shift = CalAgendaDisplay.animationFrame % (textWidth + 20);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, font.getHeight());
		g.drawString(text, x - shift, y, Graphics.TOP | Graphics.LEFT);
		if (textWidth - shift < width) {
			g.drawString(text, x - shift + textWidth + 20, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	// frame of the selected event
	public void paintContent(Graphics g, int y) {
		paintFrame(g, y);
	}

	public Rectangle getSubMenu() {
		return frameArea();
	}

	protected void onFocusChanged(boolean focused) {
		if (focused) {
			CalAgendaDisplay.startAnimationOf(this.display);
		}
	}
}
