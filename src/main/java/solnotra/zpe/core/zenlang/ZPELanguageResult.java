package solnotra.zpe.core.zenlang;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Pairs a generated IAST with the value it produced.
 */
public final class ZPELanguageResult {

  /** Generated IAST result. */
  private final IAST generatedIast;
  /** Runtime value produced by evaluating the generated program. */
  private final ZPEType value;

  /**
   * Creates a compilation result bundle.
   *
   * @param generatedIast generated ZPE IAST
   * @param value runtime evaluation result
   */
  public ZPELanguageResult(IAST generatedIast, ZPEType value) {
    this.generatedIast = generatedIast;
    this.value = value;
  }

  /**
   * Returns the generated ZPE IAST.
   *
   * @return generated IAST
   */
  public IAST generatedIast() {
    return generatedIast;
  }

  /**
   * Returns the runtime value produced by evaluating the generated program.
   *
   * @return runtime value
   */
  public ZPEType value() {
    return value;
  }

}
