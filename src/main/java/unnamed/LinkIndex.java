package unnamed;

import java.util.Vector;

/**
 * Finds the links in the text of a {@link TextLayout}: e-mail addresses,
 * web addresses and phone numbers.
 * <p>
 * Offsets count the characters of the layout's lines put together (line feeds
 * left out), which is how a viewer counts them while it draws the lines.
 * A region is {type, start, end}: type 1 e-mail address, 3 phone number,
 * 4 web address, 8 the message viewer's hint that more of the body can be
 * fetched; end is exclusive.
 */
public final class LinkIndex {

	public static final int EMAIL = 1;
	public static final int PHONE = 3;
	public static final int WEB = 4;
	public static final int MORE = 8;

	// fewest and most digits of a phone number
	private static final int MIN_DIGITS = 7;
	private static final int MAX_DIGITS = 15;

	private String text = "";
	private final Vector regions = new Vector();

	/**
	 * Indexes the links of the layout's text.
	 */
	public void build(TextLayout layout) {
		StringBuffer buf = new StringBuffer();
		// true where a line feed was before the character
		boolean[] breaks;
		int n = layout.lineCount();
		int[] breakAt = new int[n];
		int breakCount = 0;

		for (int i = 0; i < n; i++) {
			buf.append(layout.lineAt(i));
			if (layout.endsParagraph(i)) {
				breakAt[breakCount++] = buf.length();
			}
		}

		this.text = buf.toString();
		breaks = new boolean[this.text.length() + 1];
		for (int i = 0; i < breakCount; i++) {
			breaks[breakAt[i]] = true;
		}

		this.regions.removeAllElements();
		boolean[] used = new boolean[this.text.length()];
		findWords(breaks, used);
		findPhones(breaks, used);
		int more = Strings.moreTextHint == null ? -1 : this.text.lastIndexOf(Strings.moreTextHint);
		if (more >= 0 && more + Strings.moreTextHint.length() == this.text.length()) {
			add(MORE, more, this.text.length());
		}
	}

	private static boolean isDelimiter(char c) {
		return c <= ' ' || c == '<' || c == '>' || c == '"' || c == '\'' || c == ',' || c == ';'
				|| c == '(' || c == ')' || c == '[' || c == ']';
	}

	private static boolean isTrailingPunctuation(char c) {
		return c == '.' || c == ':' || c == '!' || c == '?';
	}

	// web and e-mail addresses: whole words
	private void findWords(boolean[] breaks, boolean[] used) {
		int len = this.text.length();
		int pos = 0;

		while (pos < len) {
			while (pos < len && isDelimiter(this.text.charAt(pos))) {
				pos++;
			}
			int start = pos;
			while (pos < len && !isDelimiter(this.text.charAt(pos)) && (pos == start || !breaks[pos])) {
				pos++;
			}
			int end = pos;
			while (end > start && isTrailingPunctuation(this.text.charAt(end - 1))) {
				end--;
			}
			if (end <= start) {
				continue;
			}

			String word = this.text.substring(start, end).toLowerCase();
			int type = 0;

			if (word.startsWith("http://") || word.startsWith("https://") || word.startsWith("www.")) {
				type = WEB;
			} else if (word.startsWith("mailto:") || isEmail(word)) {
				type = EMAIL;
			}

			if (type != 0) {
				add(type, start, end);
				for (int i = start; i < end; i++) {
					used[i] = true;
				}
			}
		}
	}

	private static boolean isEmail(String word) {
		int at = word.indexOf('@');
		if (at <= 0 || at != word.lastIndexOf('@')) {
			return false;
		}
		int dot = word.lastIndexOf('.');
		return dot > at + 1 && dot < word.length() - 1;
	}

	// phone numbers: digits with + - ( ) . and single blanks between them
	private void findPhones(boolean[] breaks, boolean[] used) {
		int len = this.text.length();
		int pos = 0;

		while (pos < len) {
			char c = this.text.charAt(pos);
			boolean startsHere = (Character.isDigit(c) || c == '+') && !used[pos]
					&& (pos == 0 || breaks[pos] || isDelimiter(this.text.charAt(pos - 1)));
			if (!startsHere) {
				pos++;
				continue;
			}

			int start = pos;
			int end = pos;
			int digits = 0;

			while (pos < len && !used[pos] && (pos == start || !breaks[pos])) {
				c = this.text.charAt(pos);
				if (Character.isDigit(c)) {
					digits++;
					end = pos + 1;
				} else if (c == ' ') {
					if (pos + 1 >= len || !Character.isDigit(this.text.charAt(pos + 1))) {
						break;
					}
				} else if (c != '+' && c != '-' && c != '(' && c != ')' && c != '.') {
					break;
				}
				pos++;
			}

			boolean endsWord = end == len || breaks[end] || isDelimiter(this.text.charAt(end))
					|| isTrailingPunctuation(this.text.charAt(end)) || this.text.charAt(end) == '-';
			if (digits >= MIN_DIGITS && digits <= MAX_DIGITS && endsWord) {
				add(PHONE, start, end);
			}
			if (pos == start) {
				pos++;
			}
		}
	}

	// keeps the regions ordered by start
	private void add(int type, int start, int end) {
		int[] region = new int[] { type, start, end };
		int i = this.regions.size();
		while (i > 0 && ((int[]) this.regions.elementAt(i - 1))[1] > start) {
			i--;
		}
		this.regions.insertElementAt(region, i);
	}

	public int count() {
		return this.regions.size();
	}

	/**
	 * @return {type, start, end} of link i
	 */
	public int[] regionAt(int i) {
		return (int[]) this.regions.elementAt(i);
	}

	/**
	 * @return the text of a region
	 */
	public String textOf(int[] region) {
		return this.text.substring(region[1], region[2]);
	}

	/**
	 * The number of a phone link as it is dialled.
	 */
	public static String plainText(String phone) {
		return NumberFormatter.format(phone);
	}
}
