/*
 * Listens on a TCP port and hands each accepted connection to a fixed thread pool as a
 * ZPEPMClientHandler.
 */
package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.ZPEInstance;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZPEPMServer {
    public final static String VERSION = "1.0";

    public static void start(int verbosity) throws Exception {
        // Port 8940 is used when none is given.
        start(8940, verbosity, ZPEInstance.getUseJitProperty());
    }

    public static void start(int port, int verbosity) throws Exception {
        start(port, verbosity, ZPEInstance.getUseJitProperty());
    }

    public static void start(int port, int verbosity, boolean useJit) throws Exception {
        // Twice the processor count, with a floor of 4; for example, 8 processors give 16 threads,
        // and 1 processor gives 4.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors() * 2));

        try (ServerSocket ss = new ServerSocket(port)) {
            System.out.println("ZPE-PM listening on port " + port);
            // Set only after the port is bound, so it is true only once the server is really
            // listening.
            ZPEInstance.IS_ZPE_PM = true;
            // The loop has no exit; an accept failure propagates out and closes the server socket
            // through try-with-resources.
            while (true) {
                Socket socket = ss.accept();
                pool.submit(new ZPEPMClientHandler(socket, verbosity, useJit));
            }
        }
    }

}
