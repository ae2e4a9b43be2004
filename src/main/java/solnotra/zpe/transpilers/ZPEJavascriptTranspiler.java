/*
 * Registers JavaScript as an output target named ZenJavaScript with extension "js", and passes
 * each transpile request to a newly created JavaScriptTranspiler.
 */
package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

public class ZPEJavascriptTranspiler implements ZPESyntaxTranspiler {

  @Override
  public String transpilerName() {
    return "ZenJavaScript";
  }

  @Override
  public String transpile(IAST code, String name) {
    return new JavaScriptTranspiler().Transpile(code, name);
  }

  @Override
  public String getLanguageName() {
    return "JavaScript";
  }

  @Override
  public String getFileExtension() {
    return "js";
  }
}
