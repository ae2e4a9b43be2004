package solnotra.zpe.core;

import solnotra.generic.JBPair;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YASSCompiler {
    public YASSCompiler() { }
    public List<YASSDiagnostic> analyse(String a0, String a1) { throw new UnsupportedOperationException(); }
    public JBPair compile(String a0, String a1, YASSCompiler.CompileDetails a2, String a3, String[] a4, Map<String,byte[]> a5) throws CompileException { throw new UnsupportedOperationException(); }
    public JBPair compile(String a0, String a1, YASSCompiler.CompileDetails a2, boolean a3, String a4, String[] a5, Map<String,byte[]> a6) throws CompileException { throw new UnsupportedOperationException(); }
    public IAST compile(String code) throws CompileException { throw new UnsupportedOperationException(); }
    public JBPair compile(IAST code, String file, CompileDetails details, String passcode, String[] filesToBundle, Map<String, byte[]> embeddedResources) { throw new UnsupportedOperationException(); }
    public void addGlobalVariable(String a0) { throw new UnsupportedOperationException(); }
    public static boolean compileNativeBinary(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException(); }
    public static boolean compileNativeBinary(Object a0, String a1, String a2, boolean a3, Object a4) { throw new UnsupportedOperationException(); }
    public boolean validateCode(String a0) { throw new UnsupportedOperationException(); }
    public ArrayList<String> generateCodeOutline(String a0) { throw new UnsupportedOperationException(); }
    public ArrayList<String> getModuleNames(String a0) { throw new UnsupportedOperationException(); }
    public ArrayList<String> getFunctionNames(String a0) { throw new UnsupportedOperationException(); }
    public ZenithParsingEngine parser;
    public YASSCompiler.CompilerFunction global;
    public List<YASSCompiler.CompilerFunction> functionList;
    public String replacedAliasesCount;
    public static class CompileDetails {
        public CompileDetails() { }
        public CompileDetails(String a0, String a1) { }
        public String name;
        public String author;
    }
    public static class CompiledExpression {
        public void writeTo(java.io.DataOutputStream a0) { throw new UnsupportedOperationException(); }
        public static Object readFrom(java.io.DataInputStream a0) { throw new UnsupportedOperationException(); }
        public boolean numericOnly;
        public boolean booleanOnly;
        public List<YASSCompiler.ExpressionToken> tokens;
    }
    public static class CompilerConstant {
        public CompilerConstant(String a0, byte a1) { }
        public String value;
    }
    public static class CompilerFunction {
        public CompilerFunction(YASSCompiler a0) { }
        public Set<String> keySet() { throw new UnsupportedOperationException(); }
        public Object get(String a0) { throw new UnsupportedOperationException(); }
        public void setVariable(String a0, Object a1) { throw new UnsupportedOperationException(); }
    }
    public static class ExpressionToken {
        public int kind;
        public Object value;
        public String id;
        public byte type;
    }
    public static class YASSCompiledExecutable {
        public String getAuthor() { throw new UnsupportedOperationException(); }
        public String getCompilerVersion() { throw new UnsupportedOperationException(); }
        public String getCompiledTime() { throw new UnsupportedOperationException(); }
        public String name;
        public String compiler_build;
        public String compiler_build_date;
        public String yass_version;
        public String yass_year;
        public YASSProgramInfo programInfo;
        public IAST decompiler_ast;
    }
}
