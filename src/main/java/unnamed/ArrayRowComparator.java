/*
 * Sorts Object[] rows in ascending order of the Integer held in element 0.
 */
package unnamed;

import java.util.Comparator;

@SuppressWarnings("rawtypes")
class ArrayRowComparator implements Comparator {
    final SoundData owner;

    ArrayRowComparator(SoundData soundData) {
        owner = soundData;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        // Element 0 of each row must be an Integer, or the cast throws ClassCastException.
        int n0 = ((Integer) ((Object[]) arg0)[0]);
        int n1 = ((Integer) ((Object[]) arg1)[0]);
        return n0 - n1;
    }
}
