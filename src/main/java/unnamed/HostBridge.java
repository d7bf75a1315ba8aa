package unnamed;

/**
 * Each callback gets the Vm, one int or object argument, and the opcode.
 */
public interface HostBridge {
    boolean processInt(Vm vm, int argument, int opcode);

    boolean validateObject(Vm vm, Object argument, int opcode);

    boolean processObject(Vm vm, Object argument, int opcode);

    boolean confirmObject(Vm vm, Object argument, int opcode);
}
