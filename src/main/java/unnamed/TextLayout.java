package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines that fit a width in a font, and walks the lines.
 * <p>
 * Lines end at a line feed or, when the text is wider than the layout width,
 * after the last blank that still fits (inside a word when a word alone is
 * too wide). The blanks stay at the end of their line, the line feeds are
 * dropped, so the lines put together give the text without its line feeds.
 * After the last line the layout holds one empty line, so {@link #lineCount()}
 * is one more than the number of lines with text.
 * <p>
 * A cursor walks the lines: {@link #nextLine()} returns the line under it and
 * moves it down. Outside a painting pass the cursor is also the first line of
 * the view ({@link #currentLine()}); a painting pass starts by setting
 * {@link #anchor} and ends with {@link #finish()}, which puts the cursor back
 * on the first line of the view.
 */
public final class TextLayout {

	private char[] text;
	private int length;
	private final Font font;

	// width the lines were broken at; 0 or less: only at line feeds
	public int layoutWidth;

	// set while a painting pass walks the lines; -1 otherwise
	public int anchor = -1;

	// set when the lines must be broken again even at the same width
	public boolean needsRelayout;

	// line i is text[lineStart[i] .. lineEnd[i])
	private int[] lineStart = new int[16];
	private int[] lineEnd = new int[16];
	private int count;

	private int cursor;
	private int top;

	public TextLayout(String text, Font font) {
		this(text == null ? new char[0] : text.toCharArray(), 0, font);
	}

	public TextLayout(char[] text, int offset, Font font) {
		this.font = font;
		this.length = text.length - offset;
		this.text = new char[this.length];
		System.arraycopy(text, offset, this.text, 0, this.length);
		layout();
	}

	/**
	 * Breaks the text again at the given width.
	 */
	public void setWidth(int width) {
		if (width != this.layoutWidth || this.needsRelayout) {
			this.layoutWidth = width;
			layout();
		}
	}

	public void setMaxWidth(int width) {
		setWidth(width);
	}

	/**
	 * Breaks the text at the given width.
	 * @return false if there was no memory for the lines
	 */
	public boolean fitToWidth(int width) {
		try {
			this.layoutWidth = width;
			layout();
			return true;
		} catch (OutOfMemoryError e) {
			this.count = 0;
			this.lineStart = new int[16];
			this.lineEnd = new int[16];
			addLine(0, 0);
			Log.error("TextLayout out of memory for " + this.length + " chars");
			return false;
		}
	}

	/**
	 * Adds text at the end and breaks it all again at the given width. A message viewer's hint that more
	 * of the body can be fetched, at the end, gives way to the text it stood for.
	 */
	public void appendText(int width, String more) {
		String hint = "\n" + Strings.moreTextHint;
		if (this.length >= hint.length() && new String(this.text, this.length - hint.length(), hint.length()).equals(hint)) {
			this.length -= hint.length();
		}
		char[] grown = new char[this.length + more.length()];
		System.arraycopy(this.text, 0, grown, 0, this.length);
		more.getChars(0, more.length(), grown, this.length);
		this.text = grown;
		this.length = grown.length;
		this.layoutWidth = width;
		layout();
	}

	private void layout() {
		this.needsRelayout = false;
		this.count = 0;
		int pos = 0;

		while (pos < this.length) {
			int start = pos;
			int lineWidth = 0;
			int breakAt = -1; // position after the last blank of the line
			int end = -1;
			int next = -1;

			while (pos < this.length) {
				char c = this.text[pos];

				if (c == '\n') {
					end = pos;
					next = pos + 1;
					break;
				}

				if (c == '\r') {
					if (pos + 1 < this.length && this.text[pos + 1] == '\n') {
						end = pos;
						next = pos + 2;
						break;
					}
				}

				int cw = this.font.charWidth(c);

				if (this.layoutWidth > 0 && lineWidth + cw > this.layoutWidth && c != ' ' && pos > start) {
					if (breakAt > start) {
						end = breakAt;
					} else {
						end = pos;
					}
					next = end;
					break;
				}

				lineWidth += cw;
				pos++;

				if (c == ' ' || c == '\t') {
					breakAt = pos;
				}
			}

			if (end < 0) {
				end = this.length;
				next = this.length;
			}

			addLine(start, end);
			pos = next;

			if (pos == this.length && end < pos) {
				// text ends with a line feed: an empty line follows
				addLine(pos, pos);
			}
		}

		// the closing empty line
		addLine(this.length, this.length);

		if (this.top >= this.count) {
			this.top = this.count - 1;
		}
		this.cursor = this.top;
	}

	private void addLine(int start, int end) {
		if (this.count == this.lineStart.length) {
			int[] s = new int[this.count * 2];
			int[] e = new int[this.count * 2];
			System.arraycopy(this.lineStart, 0, s, 0, this.count);
			System.arraycopy(this.lineEnd, 0, e, 0, this.count);
			this.lineStart = s;
			this.lineEnd = e;
		}
		this.lineStart[this.count] = start;
		this.lineEnd[this.count] = end;
		this.count++;
	}

	/**
	 * Number of lines, the closing empty line included.
	 */
	public int lineCount() {
		return this.count;
	}

	public int getLineCount() {
		return this.count;
	}

	/**
	 * Text of line i.
	 */
	public String lineAt(int i) {
		return new String(this.text, this.lineStart[i], this.lineEnd[i] - this.lineStart[i]);
	}

	/**
	 * @return whether a line feed ends line i
	 */
	public boolean endsParagraph(int i) {
		return i + 1 < this.count && this.lineEnd[i] < this.lineStart[i + 1];
	}

	public boolean hasNext() {
		return this.cursor < this.count;
	}

	public boolean hasNextLine() {
		return hasNext();
	}

	public boolean hasMoreLines() {
		return hasNext();
	}

	/**
	 * @return whether there are lines above the cursor
	 */
	public boolean hasPrev() {
		return this.cursor > 0;
	}

	public boolean isValid() {
		return hasPrev();
	}

	/**
	 * Returns the line under the cursor and moves the cursor down.
	 */
	public String nextLine() {
		String line = lineAt(this.cursor);
		moveTo(this.cursor + 1);
		return line;
	}

	/**
	 * Like {@link #nextLine()}; with raw false the blanks at the end of the line are left out.
	 */
	public String nextLine(boolean raw) {
		String line = nextLine();
		if (!raw) {
			int end = line.length();
			while (end > 0 && line.charAt(end - 1) <= ' ') {
				end--;
			}
			line = line.substring(0, end);
		}
		return line;
	}

	/**
	 * Moves the cursor down one line.
	 */
	public void skipLine() {
		if (this.cursor < this.count) {
			moveTo(this.cursor + 1);
		}
	}

	/**
	 * Moves the cursor up one line.
	 */
	public void dropLine() {
		if (this.cursor > 0) {
			moveTo(this.cursor - 1);
		}
	}

	/**
	 * Moves the cursor up one line and returns the line it is then on.
	 */
	public String currentLineText() {
		dropLine();
		return lineAt(this.cursor);
	}

	/**
	 * First line of the view.
	 */
	public int currentLine() {
		return this.top;
	}

	/**
	 * Makes line n the first line of the view.
	 */
	public void seekLine(int n) {
		if (n >= this.count) {
			n = this.count - 1;
		}
		if (n < 0) {
			n = 0;
		}
		this.top = n;
		this.cursor = n;
	}

	/**
	 * Back to the first line.
	 */
	public void reset() {
		seekLine(0);
	}

	/**
	 * Ends a painting pass: the cursor goes back to the first line of the view.
	 */
	public void finish() {
		this.anchor = -1;
		this.cursor = this.top;
	}

	private void moveTo(int line) {
		this.cursor = line;
		if (this.anchor < 0) {
			this.top = line < this.count ? line : this.count - 1;
		}
	}
}
