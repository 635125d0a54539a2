package unnamed;

/**
 * Phone numbers as they are dialled or texted.
 */
public final class NumberFormatter {

	private NumberFormatter() {
	}

	/**
	 * Keeps the characters a phone dials: digits, a leading '+', '*', '#',
	 * and the pause and wait marks 'p' and 'w'; drops blanks, dashes,
	 * brackets and dots.
	 */
	public static String format(String number) {
		if (number == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(number.length());
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if ((c >= '0' && c <= '9') || c == '*' || c == '#') {
				buf.append(c);
			} else if (c == '+' && buf.length() == 0) {
				buf.append(c);
			} else if ((c == 'p' || c == 'w' || c == 'P' || c == 'W') && buf.length() > 0) {
				buf.append(Character.toLowerCase(c));
			}
		}
		return buf.toString();
	}
}
