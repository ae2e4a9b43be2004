package solnotra.zpe.core.interfaces;

/**
 * All ZPE types use this interface.
 */
public interface ZPEType {

  /**
   * Every ZPE value reports a single byte identifying its type.
   */
  byte getTypeCode();

}
