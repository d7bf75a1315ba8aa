package unnamed;

/** Another name of DebugFlags. */
public class ConfigFlags extends DebugFlags {
}
