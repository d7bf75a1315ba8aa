/*
 * Runs a few script opcodes against a Vm and the runner's battle and partner unit. It returns
 * false for any other opcode, so the caller can handle that opcode elsewhere.
 */
package unnamed;

public class ScriptCommands {
    public static boolean execute(EventScriptRunner context, Vm vm, int opcode) {
        boolean handled = true;
        switch (opcode) {
            case 0x017C:
                // Adds a target only when GeneralUtil.randomBelow(100) is below peekInt(1), and
                // passes peekInt(0) along with it.
                if (GeneralUtil.randomBelow(100) < vm.peekInt(1))
                    context.battle.addTarget(context.partnerUnit, 11, vm.peekInt(0));
                break;
            case 0x01B4:
            case 0x01B5:
            case 0x01B6:
                // accepted without effect
                break;
            case 0x01DB:
                // Always pushes 0 as its result.
                vm.pushInt(0);
                break;
            case 0x01DC:
                // The value stored here is what opcode 0x01DD pushes later.
                context.partnerUnit.lastAction = vm.peekInt(0);
                break;
            case 0x01DD:
                vm.pushInt(context.partnerUnit.lastAction);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
