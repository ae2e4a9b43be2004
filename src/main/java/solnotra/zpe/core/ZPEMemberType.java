package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEStaticRefMethod;

import java.util.Map;

/**
 * A built-in value type whose methods scripts call, such as {@code $list.put(4)} or
 * {@code $map.get("k")}: lists, strings and maps. Each subtype keeps a table from method name to
 * handler and answers a call in {@link #runNative(IAST, ZPEType[])}, leaving the result in
 * {@link #returnValue}. Member types are core types, so they are copied on assignment.
 */
public abstract class ZPEMemberType implements ZPECoreType {

    /**
     * The result of the last method call made through {@link #runNative(IAST, ZPEType[])}.
     */
    public ZPEType returnValue;

    @Override
    public abstract ZPEType copyOfMe();

    /**
     * Runs a method call node (type 3, {@code node.id} the method name) on this value with the
     * evaluated arguments, and returns this value with the result in {@link #returnValue}.
     */
    protected abstract ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws BreakPointHalt, ExitHalt, ZPERuntimeException;

    /**
     * Calls the method with the given name on this value and returns its result.
     */
    public ZPEType invokeMember(String name, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        IAST call = new IAST();
        call.type = IAST.FUNCTION_CALL;
        call.id = name;
        return runNative(call, arguments).returnValue;
    }

    /**
     * Answers a method call node from a method table. A name missing from the table warns and
     * gives undefined; other node types leave {@link #returnValue} unchanged.
     */
    protected final ZPEMemberType runFromTable(Map<String, ZPEStaticRefMethod> methods, IAST node, ZPEType[] arguments) throws ExitHalt, BreakPointHalt {
        if (node.type == IAST.FUNCTION_CALL) {
            ZPEStaticRefMethod method = methods.get(node.id);
            if (method != null) {
                returnValue = method.call(this, arguments);
            } else {
                ZPE.printWarning("The method `" + node.id + "` does not exist on a " + getClass().getSimpleName() + " value.");
                returnValue = ZPE.UNDEFINED;
            }
        }
        return this;
    }
}
