/*
 * Registers TypeScript as an output target named ZenTypeScript with extension "ts", and passes
 * each transpile request to a newly created TypeScriptTranspiler.
 */
package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

public class ZPETypeScriptTranspiler implements ZPESyntaxTranspiler {

  @Override
  public String transpilerName() {
    return "ZenTypeScript";
  }

  @Override
  public String transpile(IAST code, String name) {
    return new TypeScriptTranspiler().Transpile(code, name);
  }

  @Override
  public String getLanguageName() {
    return "TypeScript";
  }

  @Override
  public String getFileExtension() {
    return "ts";
  }
}
