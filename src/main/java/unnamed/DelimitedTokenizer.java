package unnamed;

import java.util.NoSuchElementException;

/**
 * A DelimitedTokenizer breaks a string at arbitrary delimiters, or single char
 * 
 */
public final class DelimitedTokenizer {

	private int position;

	private int nextIndex;

	private String string;

	private byte[] data;

	/**
	 * Constructs a new DelimitedTokenizer for the string argument.
	 */
	public DelimitedTokenizer(String string, String data) {
		// Every byte of the delimiter string acts as a separate single-character delimiter.
		this.data = data.getBytes();
		this.string = string;
		this.position = 0;
		this.nextIndex = indexOfAny(this.string, this.data, this.position);
		if (this.nextIndex == -1) {
			this.nextIndex = this.string.length();
		}
	}

	/**
	 * Returns the smallest index at or after fromIndex where any delimiter occurs, or -1 if none
	 * does.
	 */
	private static int indexOfAny(String string, byte[] data, int fromIndex) {
		int index = -1;
		for (int i = 0; i < data.length; i++) {
			int result = string.indexOf(data[i], fromIndex);
			if (result != -1) {
				if (index == -1) {
					index = result;
				} else if (result < index) {
					index = result;
				}
			}
		}
		return index;
	}

	/**
	 * Tests if there are more tokens available from this tokenizer's string.
	 * 
	 * @return <code>true</code> if there are more tokens available from this
	 *         tokenizer's string; <code>false</code> otherwise.
	 */
	public final boolean hasMoreTokens() {

		// nextIndex is set to the string length when no delimiter remains, so the last token is
		// still returned. Adjacent delimiters give empty tokens: "a,,b" with "," yields "a", "",
		// "b".
		return (nextIndex != -1 && position <= nextIndex);
	}

	/**
	 * Returns the next token from this tokenizer.
	 * 
	 * @return the next token from this tokenizer.
	 */
	public final String nextToken() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		String s = string.substring(position, nextIndex);
		// Skip the delimiter; after the last token this passes the length and ends the iteration.
		position = nextIndex + 1;
		nextIndex = indexOfAny(string, data, position);

		if (nextIndex == -1) {
			nextIndex = string.length();
		}
		return s;
	}

}
