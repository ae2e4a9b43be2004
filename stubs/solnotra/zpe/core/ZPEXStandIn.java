/*
 * Stand-in: the entry of ZPEX, ZPE built as a GraalVM native image, which can't be built here.
 * The stubs/zpex script starts it on the JVM (see README, "Stand-ins").
 */
package solnotra.zpe.core;

import solnotra.zpe.core.executables.ZPEBundledAppLoader;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Does what ZPE.main does in a native image: a bundle appended to the executable (here the zpex
 * script, whose path is the first argument) goes with the other arguments through ZPE's own
 * bundled-payload branch (--build-info or the program); without one, ZPE.main runs as usual.
 */
public final class ZPEXStandIn {

    private ZPEXStandIn() {
    }

    /**
     * Runs the bundle appended to args[0], or ZPE with the rest of the arguments.
     */
    public static void main(String[] args) throws Exception {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        byte[] payload = ZPEBundledAppLoader.loadBundledPayload(Path.of(args[0]));
        if (payload == null) {
            ZPE.main(rest);
            return;
        }
        ZPEStartup.loadSettings();
        Method run = ZPE.class.getDeclaredMethod("runBundledPayload", byte[].class, String[].class);
        run.setAccessible(true);
        run.invoke(null, payload, rest);
    }
}
