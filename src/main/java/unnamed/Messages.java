package unnamed;

/** Another name of StringTable. */
public class Messages extends StringTable {
}
