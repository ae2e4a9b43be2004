package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;

public class TypeScriptTranspiler {
    public TypeScriptTranspiler() { }
    public String Transpile(IAST a0, String a1) { throw new UnsupportedOperationException(); }
}
