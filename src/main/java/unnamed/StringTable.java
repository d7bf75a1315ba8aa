/*
 * Static front for numbered strings: lookup, get, getString and msg all ask the current provider,
 * which setProvider can replace.
 */
package unnamed;

public class StringTable {
	private static StringTable2 provider = new MessageTable2();

	public static String lookup(int n) {
		return provider.getString(n);
	}

	public static String get(int n) {
		return lookup(n);
	}

	public static String getString(int n) {
		return lookup(n);
	}

	public static String msg(int n) {
		return lookup(n);
	}

	public static void setProvider(StringTable2 n) {
		provider = n;
	}
}
