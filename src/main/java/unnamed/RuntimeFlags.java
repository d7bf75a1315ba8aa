package unnamed;

/** Another name of DebugFlags. */
public class RuntimeFlags extends DebugFlags {
}
