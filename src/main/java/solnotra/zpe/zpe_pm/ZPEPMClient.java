package solnotra.zpe.zpe_pm;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;

/**
 * The client of ZPE-PM (the -l ZAC): sends a file to a running ZPE-PM daemon to be run, and
 * prints or streams what it printed.
 */
public class ZPEPMClient {

    /**
     * Receives the parts of a streamed run as they arrive.
     */
    public interface ZPEPMStreamListener {
        /** The run ended: whether it succeeded, its error message or null, and its run time. */
        void onEnd(boolean ok, String error, long execMs);

        /** Text the run wrote to its error stream. */
        void onStderr(String text);

        /** Text the run printed, a line or a flushed part of one. */
        void onStdout(String text);
    }

    public ZPEPMClient() {
    }

    /**
     * Runs a file on the daemon and prints its output once the run has ended.
     *
     * @param host The daemon's host
     * @param port The daemon's port
     * @param file The file to run (.yas, .ywp, .yep, .zex or .yex)
     * @param verbose Whether to print the run time and outcome too
     * @return Whether the run succeeded
     * @throws IOException if the daemon cannot be reached or the connection fails
     */
    public boolean runFile(String host, int port, String file, boolean verbose) throws IOException {
        try (Socket socket = new Socket(host, port);
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, encodeRequest(file, 5000, false));
            ZPEMap response = ZPEPMHelperClasses.ZPEPMJSON.decodeMap(ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in));
            String output = text(response, "output");
            if (output != null) {
                System.out.print(output);
                System.out.flush();
            }
            boolean ok = "true".equals(text(response, "ok"));
            if (!ok) {
                System.err.println("Error: " + text(response, "error"));
            }
            if (verbose) {
                System.out.println((ok ? "Completed" : "Failed") + " in " + text(response, "exec_ms") + "ms");
            }
            return ok;
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Runs a file on the daemon and hands each part of its output to the listener as it comes.
     *
     * @param host The daemon's host
     * @param port The daemon's port
     * @param file The file to run
     * @param timeoutMs How long to wait for each message, and the run's time limit
     * @param listener Receives the output and the end of the run
     * @return Whether the run succeeded
     * @throws IOException if the daemon cannot be reached, the connection fails or times out
     */
    public boolean streamFile(String host, int port, String file, int timeoutMs, ZPEPMStreamListener listener) throws IOException {
        try (Socket socket = new Socket(host, port);
             DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            socket.setSoTimeout(timeoutMs);
            ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, encodeRequest(file, timeoutMs, true));
            while (true) {
                ZPEMap message = ZPEPMHelperClasses.ZPEPMJSON.decodeMap(ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in));
                String type = text(message, "type");
                if ("end".equals(type)) {
                    String ms = text(message, "exec_ms");
                    boolean ok = "true".equals(text(message, "ok"));
                    listener.onEnd(ok, text(message, "error"), ms == null ? 0 : (long) Double.parseDouble(ms));
                    return ok;
                } else if ("stderr".equals(type)) {
                    listener.onStderr(text(message, "data"));
                } else {
                    listener.onStdout(text(message, "data"));
                }
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The request for a file, with its script type taken from its extension.
     */
    private static String encodeRequest(String file, int timeoutMs, boolean stream) {
        String name = file.toLowerCase(Locale.ROOT);
        ZPEMap request = new ZPEMap();
        request.put("id", UUID.randomUUID().toString());
        request.put("mode", "file");
        request.put("script_type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "yas");
        request.put("path", new File(file).getAbsolutePath());
        request.put("timeout_ms", timeoutMs);
        request.put("stream", stream);
        return ZPEPMHelperClasses.ZPEPMJSON.encodeMap(request);
    }

    private static String text(ZPEMap map, String key) {
        ZPEType value = map.get(key);
        return value == null ? null : value.toString();
    }
}
