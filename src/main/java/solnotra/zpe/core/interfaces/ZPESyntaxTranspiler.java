package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;

public interface ZPESyntaxTranspiler {
    String getFileExtension();
    String getLanguageName();
    String transpile(IAST code, String applicationName);
    String transpilerName();
}
