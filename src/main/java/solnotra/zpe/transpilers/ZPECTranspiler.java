/*
 * Registers C as an output target named ZenC with file extension "c", and passes each transpile
 * request to a newly created CTranspiler, which keeps no state between calls.
 */
package solnotra.zpe.transpilers;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

public final class ZPECTranspiler implements ZPESyntaxTranspiler {

  @Override
  public String transpilerName() {
    return "ZenC";
  }

  @Override
  public String getLanguageName() {
    return "C";
  }

  @Override
  public String getFileExtension() {
    return "c";
  }

  @Override
  public String transpile(IAST code, String applicationName) {
    return new CTranspiler().transpile(code, applicationName);
  }
  
}
