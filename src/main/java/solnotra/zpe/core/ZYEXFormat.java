package solnotra.zpe.core;

public class ZYEXFormat {
    public static boolean hasLegacyJavaMagic(java.io.File a0) { throw new UnsupportedOperationException(); }
    public static boolean hasMagic(java.io.File a0) { throw new UnsupportedOperationException(); }
    public static YASSCompiler.YASSCompiledExecutable read(java.io.File a0, ZPERuntimeEnvironment a1) { throw new UnsupportedOperationException(); }
}
