package unnamed;

import java.util.Comparator;

/**
 * Turns DrawItem.isBefore into a Comparator result: -1 when the first item goes first, otherwise
 * 1, never 0.
 */
final class DrawItemComparator implements Comparator {
	public int compareItems(DrawItem A, DrawItem B) {
		return DrawItem.isBefore(A,B)?-1:1;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((DrawItem)o1, (DrawItem)o2);
	}
}
