/*
 * Exposes a "Storage" module whose two script commands, open and save, read and write ZPE values
 * at a file path by delegating to ZPEStorage. Each command first checks that the environment has
 * permission level 4 or higher, then validates its arguments. Any IOException is rethrown as a
 * ZPERuntimeException carrying the cause's message. save reports success by returning true, and
 * open returns whatever ZPEStorage.open produces.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStorage;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.io.IOException;

/**
 * Native storage operations for persisting ZPE data.
 */
public class StorageModule extends ZPEModule {
  public StorageModule() {
    super("Storage");
    // Each command is registered under its script-visible name with its own command instance.
    addMethod(this, "open", new open_Command());
    addMethod(this, "save", new save_Command());
  }

  @Override
  public String getModuleDescription() {
    return "Provides native, versioned storage for ZPE values.";
  }

  static class open_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      // The permission check runs before argument checks, so a caller below level 4 gets the
      // permission error even when the arguments are also wrong.
      requirePermission(env);
      // The call needs exactly one non-null argument, and its toString() becomes the path.
      if (parameters.length != 1 || parameters[0] == null) {
        throw new ZPERuntimeException("Storage::open expects a file path.");
      }
      try {
        return ZPEStorage.open(parameters[0].toString(), env);
      } catch (IOException e) {
        // Only the cause's message is kept, not the IOException itself.
        throw new ZPERuntimeException("Could not open ZPE storage file: " + e.getMessage());
      }
    }

    @Override
    public String manualHeader() {
      return "open ({string} file)";
    }

    @Override
    public String manualEntry() {
      return "Opens a value saved in the native, versioned ZPE storage format.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{118};
    }
  }

  static class save_Command implements ZPEModuleMethod {
    @Override
    public ZPEType call(ZPEType[] parameters, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      requirePermission(env);
      // Only the path is null-checked, so the value at index 1 reaches ZPEStorage.save unchanged,
      // even if it is null.
      if (parameters.length != 2 || parameters[0] == null) {
        throw new ZPERuntimeException("Storage::save expects a file path and value.");
      }
      try {
        ZPEStorage.save(parameters[0].toString(), parameters[1]);
      } catch (IOException e) {
        throw new ZPERuntimeException("Could not save ZPE storage file: " + e.getMessage());
      }
      // Failures never return false here; they always throw.
      return ZPEBoolean.TRUE();
    }

    @Override
    public String manualHeader() {
      return "save ({string} file, {mixed} value)";
    }

    @Override
    public String manualEntry() {
      return "Saves a ZPE value using the native, versioned ZPE storage format.";
    }

    @Override
    public String version() {
      return "1.0";
    }

    @Override
    public int permissionLevel() {
      return 4;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static void requirePermission(ZPERuntimeEnvironment env) {
    // Any level below 4 is rejected.
    if (env.getPermissionLevel() < 4) {
      throw new ZPERuntimeException("Storage requires permission level 4.");
    }
  }
}
