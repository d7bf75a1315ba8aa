/*
 * Host callbacks a Vm uses to call functions and to access target properties by volkId.
 */
package unnamed;

public interface HostBridge {
    boolean callVolk(Vm vm, int volkId, int argCount);

    boolean setProp(Vm vm, Object target, int volkId);

    boolean getProp(Vm vm, Object target, int volkId);

    boolean setPropValue(Vm vm, Object target, int volkId);
}
