package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.NoEntryPointException;
import solnotra.zpe.core.exceptions.NonExecutableFileException;
import solnotra.zpe.core.exceptions.PasswordException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZPERuntimeEnvironment {
    public ZPERuntimeEnvironment() { }
    public ZPERuntimeEnvironment(int a0) { }
    public ZPEFunction astToFunction(IAST a0) { throw new UnsupportedOperationException(); }
    public boolean isExpression(byte a0) { throw new UnsupportedOperationException(); }
    public ZPEType evaluateExpression(IAST a0, ZPEPropertyWrapper a1) { throw new UnsupportedOperationException(); }
    public ZPEType[] generateArguments(IAST a0) { throw new UnsupportedOperationException(); }
    public boolean isNominalSubtype(String a0, String a1) { throw new UnsupportedOperationException(); }
    public void registerNominalType(String a0, String a1) { throw new UnsupportedOperationException(); }
    public boolean globalVariableExists(String a0) { throw new UnsupportedOperationException(); }
    public void removeGlobalVariable(String a0) { throw new UnsupportedOperationException(); }
    public ZPEType getGlobalVariable(String a0) { throw new UnsupportedOperationException(); }
    public int getPermissionLevel() { throw new UnsupportedOperationException(); }
    public static ZPEType setIndex(ZPEType a0, ZPEType a1, ZPEType a2) { throw new UnsupportedOperationException(); }
    public ZPEFunction getCurrentFunction() { throw new UnsupportedOperationException(); }
    public static ZPEType getIndex(ZPEType a0, ZPEType a1) throws UnacceptableTypeException { throw new UnsupportedOperationException(); }
    public String getNominalParent(String a0) { throw new UnsupportedOperationException(); }
    public void addGlobalVariable(String a0, ZPEType a1, int a2, byte a3, String a4) { throw new UnsupportedOperationException(); }
    public void pushToCallStack(ZPEFunction a0) { throw new UnsupportedOperationException(); }
    public void removeFromCallStack() { throw new UnsupportedOperationException(); }
    public void setStaticProperty(String a0, ZPEType a1, ZPEFunction a2) { throw new UnsupportedOperationException(); }
    public ZPEType evaluateExpressionByReference(IAST a0, ZPEFunction a1) { throw new UnsupportedOperationException(); }
    public java.io.PrintStream getOut() { throw new UnsupportedOperationException(); }
    public ArrayList<ZPEFunction> getCallStack() { throw new UnsupportedOperationException(); }
    public IAST applyCompoundPropertyChain(IAST a0, ZPEFunction a1) { throw new UnsupportedOperationException(); }
    public static ZPEType constructTraverse(IAST a0, ZPEFunction a1, ZPERuntimeEnvironment a2) { throw new UnsupportedOperationException(); }
    public static ZPEFunction resolveFunctionUncached(ZPEFunction a0, String a1) { throw new UnsupportedOperationException(); }
    public ZPEType runFunction(ZPEFunction a0, ZPEType[] a1) { throw new UnsupportedOperationException(); }
    public ZPEType evaluateNode(IAST a0) { throw new UnsupportedOperationException(); }
    public int countAction(IAST a0) { throw new UnsupportedOperationException(); }
    public ZPEType evaluateFunction(IAST a0) { throw new UnsupportedOperationException(); }
    public void addStaticVariables() { throw new UnsupportedOperationException(); }
    public static ZPEModule getStaticModule(String a0) { throw new UnsupportedOperationException(); }
    public Object getInternalFunction(String a0) { throw new UnsupportedOperationException(); }
    public void runStartup() { throw new UnsupportedOperationException(); }
    public ZPEType runCode(IAST a0, HashMap<String,ZPEType> a1) { throw new UnsupportedOperationException(); }
    public boolean hasHostedApplicationStarted() { throw new UnsupportedOperationException(); }
    public byte[] parseToBytes(String a0) { throw new UnsupportedOperationException(); }
    public void openCompiledFile(String a0, Object a1) { throw new UnsupportedOperationException(); }
    public ZPEType debug(Object a0, ZPEString[] a1, int a2) { throw new UnsupportedOperationException(); }
    public void ensureFullRuntimeInitialisation() { throw new UnsupportedOperationException(); }
    public ZPEType interpret(String a0) { throw new UnsupportedOperationException(); }
    public ZPEType interpret(String a0, ZPEType[] a1) { throw new UnsupportedOperationException(); }
    public ZPEType interpret(String a0, ZPEType[] a1, boolean a2) { throw new UnsupportedOperationException(); }
    public ZPEType runOrCacheFile(String a0, ZPEString[] a1) throws CompileException, BreakPointHalt, ExitHalt, java.io.IOException { throw new UnsupportedOperationException(); }
    public YASSCompiler.YASSCompiledExecutable readCompiledApplication(String a0) { throw new UnsupportedOperationException(); }
    public void setOut(java.io.PrintStream a0) { throw new UnsupportedOperationException(); }
    public void setPermissionLevel(int a0) { throw new UnsupportedOperationException(); }
    public ZPEType runApplication(String a0, ZPEString[] a1, String a2) throws java.io.IOException, PasswordException, NonExecutableFileException, NoEntryPointException, BreakPointHalt { throw new UnsupportedOperationException(); }
    public ZPEType runApplication(String a0, ZPEString[] a1, String a2, boolean a3) throws java.io.IOException, PasswordException, NonExecutableFileException, NoEntryPointException, BreakPointHalt { throw new UnsupportedOperationException(); }
    public String convertCode(String a0, String a1, ZPESyntaxTranspiler a2) { throw new UnsupportedOperationException(); }
    public ZPEType runInternalFunction(String a0, IAST a1) { throw new UnsupportedOperationException(); }
    public static Map<String,ZPEModule> getAllStaticModules() { throw new UnsupportedOperationException(); }
    public double getCurrentRunTime() { throw new UnsupportedOperationException(); }
    public void runOrDeferNativeUI() { throw new UnsupportedOperationException(); }
    public void setTraverseAction(Runnable a0) { throw new UnsupportedOperationException(); }
    public ZPEObject createRegisteredObject(String a0) { throw new UnsupportedOperationException(); }
    public void handleHYPRAssertion(boolean a0, String a1, int a2) { throw new UnsupportedOperationException(); }
    public void handleHYPRBreakpoint() { throw new UnsupportedOperationException(); }
    public ZPEType invokeModuleFunction(String a0, String a1, ZPEType[] a2) { throw new UnsupportedOperationException(); }
    public ZPEType invokePredefinedFunction(String a0, ZPEType[] a1) { throw new UnsupportedOperationException(); }
    public void printValues(ZPEType[] a0) throws ZPEException { throw new UnsupportedOperationException(); }
    public void executeHYPRBlock(IAST a0) { throw new UnsupportedOperationException(); }
    public static ZPERuntimeEnvironment createHYPRRuntime(int a0) { throw new UnsupportedOperationException(); }
    public void traverseDefinitions(IAST a0, ZPEFunction a1, HashMap<Object,Object> a2, boolean a3) { throw new UnsupportedOperationException(); }
    public void setBundledResources(Map<String,byte[]> a0) { throw new UnsupportedOperationException(); }
    public ZPEFunction globalFunction;
    public boolean DEPTH_GUARD_ON;
    public String monitorFunction;
    public String monitorVar;
    public LAMEX3 LAME;
    public ZPEDebugger debugger;
    public boolean isDebugging;
    public Map<String, IAST> labels;
    public Runnable traverseAction;
    public boolean useZPEEvents;
    public boolean retainVariableState;
    public Map<String, ZPEType> globalVariables;
    public Map<String, ZPEModule> modules;
    public ExecutionState state;
    public void setWebRenderHandler(java.util.function.BiFunction<String, Map<String, ZPEType>, String> handler) { throw new UnsupportedOperationException(); }
    public enum ExecutionState {
        RUNNING, STOPPED, STEP, PAUSED;
    }
}
