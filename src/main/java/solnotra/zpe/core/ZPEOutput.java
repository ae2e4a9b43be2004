package solnotra.zpe.core;

/**
 * The default console output of ZPE programs.
 */
public class ZPEOutput {

    /**
     * Writes out everything still buffered for the console, so that a prompt never appears
     * before output printed earlier.
     */
    public static void flushDefault() {
        System.out.flush();
        System.err.flush();
    }
}
