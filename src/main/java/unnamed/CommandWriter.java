package unnamed;

/** The older name of {@link ProtocolIo}, the game protocol's reading and writing helpers. */
public class CommandWriter extends ProtocolIo {
}
