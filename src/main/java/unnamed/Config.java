package unnamed;

/** Another name of DebugFlags. */
public class Config extends DebugFlags {
}
