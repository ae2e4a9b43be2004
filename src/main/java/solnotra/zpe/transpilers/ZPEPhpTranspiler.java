package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

public class ZPEPhpTranspiler implements ZPESyntaxTranspiler {
    public ZPEPhpTranspiler() { }
    public String getFileExtension() { throw new UnsupportedOperationException(); }
    public String getLanguageName() { throw new UnsupportedOperationException(); }
    public String transpile(IAST code, String applicationName) { throw new UnsupportedOperationException(); }
    public String transpilerName() { throw new UnsupportedOperationException(); }
}
