/*
 * Fixed-capacity map from key to value kept in two parallel arrays; lookup scans the filled slots
 * and returns the first match or the given default.
 */
package unnamed;

  final class IconTable {
    final MapGuide owner;
    private String[] keys;
    private String[] values;
    private int count;

    public IconTable(MapGuide owner) {
        this.owner = owner;
        this.keys = new String[0];
        this.values = new String[0];
        this.count = 0;
    }

    public IconTable(MapGuide owner, int size) {
        this.owner = owner;
        this.keys = new String[size];
        this.values = new String[size];
    }

    /**
     * Adding past the capacity given at construction throws ArrayIndexOutOfBoundsException, and
     * the no-size constructor has capacity 0.
     */
    public void add(String key, String value) {
        this.keys[this.count] = key;
        this.values[this.count] = value;
        ++this.count;
    }

    public String lookup(String key, String defaultValue) {
        for (int i = 0; i < this.count; ++i) {
            if (this.keys[i].equals(key)) {
                defaultValue = this.values[i];
                break;
            }
        }

        return defaultValue;
    }


}
