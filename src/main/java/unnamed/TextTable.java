package unnamed;

/** Another name of StringTable. */
public class TextTable extends StringTable {
}
