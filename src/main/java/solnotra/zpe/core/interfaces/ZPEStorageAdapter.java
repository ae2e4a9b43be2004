package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

/**
 * This interface enables custom storage persistence for ZPE classes.
 */
public interface ZPEStorageAdapter {

  String getStorageType();

  int getStorageVersion();

  ZPEType saveStorageState() throws ZPERuntimeException;

  /**
   * The version argument lets an implementation tell which layout the stored state was saved with.
   */
  void loadStorageState(ZPEType storage, int version, ZPERuntimeEnvironment env) throws ZPERuntimeException;

}
