/*
 * Describes a plugin library that supplies named functions, object factories and modules to the
 * runtime, and reports which operating systems it supports. Each object factory builds a ZPEObject
 * from the environment and a property wrapper.
 */
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.Map;
import java.util.function.BiFunction;

public interface ZPELibrary extends ZPEPluginSuperClass{

  Map<String, ZPECustomFunction> getFunctions();

  Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>> getObjects();

  Map<String, ZPEModule> getModules();

  boolean supportsWindows();

  boolean supportsMacOs();
  boolean supportsLinux();

}
