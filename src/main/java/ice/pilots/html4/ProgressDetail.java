package ice.pilots.html4;

/**
 * A run of appended characters, described as a window into chars.
 */
public class ProgressDetail {
	/**
	 * the character buffer the appended characters are taken from.
	 */
	char[] chars;
	/**
	 * offset of first character appended
	 */
	int offset;
	/**
	 * number of characters appended
	 */
	int length;
	/**
	 * returns the number of characters appended.
	 */
	public int getNumCharacters() {
		return length;
	}
	/**
	 * copies the characters this progress event corresponds to into the passed in buffer.
	 */
	public void copyCharacters(char[] b) {
		// b must hold at least length characters, and it is filled from index 0.
		System.arraycopy(chars, offset, b, 0, length);
	}

}
