package solnotra.zpe.core;

public class ZPECNativeCompiler {
    public static ZPECNativeCompiler.Result compile(String a0, String a1, java.io.File a2, java.io.File a3) { throw new UnsupportedOperationException(); }
    public static class Result {
        public java.io.File output;
        public String compiler;
    }
}
