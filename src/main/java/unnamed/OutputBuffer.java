package unnamed;

/** Another name of PacketBuffer. */
public class OutputBuffer extends PacketBuffer {
}
