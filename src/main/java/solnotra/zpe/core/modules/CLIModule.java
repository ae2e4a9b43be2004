/*
 * Registers two command-line helpers under the module name CLI: one rewrites the current terminal
 * line and the other sounds the terminal bell. Each is a ZPEModuleMethod that writes straight to
 * standard output, flushes, returns true, and carries its own manual text, permission level 0 and
 * version.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

public class CLIModule extends ZPEModule {

  public CLIModule() {
    super("CLI");
    addMethod(this, "overwrite", new overwrite());
    addMethod(this, "bell", new bell());
  }

  @Override
  public String getModuleDescription() {
    return "Provides access to tools that are useful for interacting with the command line interface.";
  }

  static class overwrite implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      // Only the first argument is used; any ZPE value is accepted and turned into text through
      // toString.
      String text = arguments[0].toString();
      // A carriage return moves the cursor to column zero and the ANSI sequence ESC [ K erases to
      // the end of the line, so the text replaces what was there; no newline follows, so the next
      // overwrite hits the same line.
      System.out.print("\r\033[K" + text);
      // The flush is needed because output without a newline can stay buffered and not appear on
      // screen.
      System.out.flush();
      return ZPEBoolean.TRUE();
    }

    @Override
    public String manualHeader() {
      return "overwrite ({string} text)";
    }

    @Override
    public String manualEntry() {
      return "Overwrites the current line with the specified text.";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }

  static class bell implements ZPEModuleMethod {

    @Override
    public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment env) throws ZPERuntimeException {
      // The ASCII BEL control character, which terminals show as an audible or visual bell.
      System.out.print("\007");
      System.out.flush();
      return ZPEBoolean.TRUE();
    }

    @Override
    public String manualHeader() {
      return "bell ()";
    }

    @Override
    public String manualEntry() {
      return "Rings the bell in the console or terminal";
    }

    @Override
    public int permissionLevel() {
      return 0;
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }

    @Override
    public String version() {
      return "1.0";
    }
  }
}
