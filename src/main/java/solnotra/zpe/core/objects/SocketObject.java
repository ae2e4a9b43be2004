/*
 * Gives scripts a line-based TCP connection, either as a client through connect or as a server for
 * one client through open. Both paths store the socket, a PrintWriter and a BufferedReader in this
 * object's fields, and write sends on whichever writer was stored last, so connect or open must
 * run before write. open blocks the calling script until its client disconnects, handing each
 * received line to a script function. All three methods ask for permission level 4.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serial;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SocketObject extends ZPEStructure {
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(new connect_Command(),
            new open_Command(), new write_Command());
    @Serial
    private static final long serialVersionUID = -5810570296221694219L;
    boolean _running = false;
    /**
     * The current connection; connect and open each overwrite it together with _out and _in.
     */
    Socket _clientSocket;
    PrintWriter _out;
    BufferedReader _in;
    ServerSocket _serverSocket;

    public SocketObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(runtime, parent, "Socket");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    private final static class connect_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"hostname", "port"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            String hostname = parameters.get("hostname").toString();
            int port_number = HelperFunctions.stringToInteger(parameters.get("port").toString());

            SocketObject sc = (SocketObject) parent;

            try {
                sc._clientSocket = new Socket(hostname, port_number);
                // This writer auto-flushes, unlike the one open creates; write flushes explicitly
                // anyway, so it behaves the same on either one.
                sc._out = new PrintWriter(sc._clientSocket.getOutputStream(), true);
                sc._in = new BufferedReader(new InputStreamReader(sc._clientSocket.getInputStream()));
                // Any failure in this block, such as an unknown host or a refused connection, is
                // logged together with the port and turned into a false result.
                sc._clientSocket.setKeepAlive(true);
            } catch (Exception e) {
                ZPE.log(e.getMessage());
                ZPE.log("Port " + port_number + " could not be opened.");
                return new ZPEBoolean(false);
            }
            return new ZPEBoolean(true);

        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "connect";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class open_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"port", "function"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
            SocketObject sc = (SocketObject) parent;

            sc._running = true;

            // The callback's first parameter receives each line, so the function must declare at
            // least one parameter.
            ZPEFunction f = (ZPEFunction) parameters.get("function");
            String name = f.getParameterNames().get(0);
            try {
                // The parameter is added again with type code 118 before any line arrives; if that
                // fails the error is only logged and serving still goes ahead.
                f.addParameter(name, (byte) 118);
            } catch (ZPERuntimeException ex) {
                ZPE.log(ex.getMessage());
            }

            int port_number = HelperFunctions.stringToInteger(parameters.get("port").toString());

            try {
                sc._serverSocket = new ServerSocket(port_number);
                // Blocks until a single client connects, and only that one client is served. The
                // server socket is closed once serving ends.
                sc._clientSocket = sc._serverSocket.accept();
                sc._out = new PrintWriter(sc._clientSocket.getOutputStream());
                sc._in = new BufferedReader(
                        new InputStreamReader(sc._clientSocket.getInputStream()));

                // Each line, without its terminator, becomes the callback's argument and the
                // function runs once per line; readLine returns null when the client closes its
                // side, which ends the loop.
                String line = "";
                while ((line = sc._in.readLine()) != null) {
                    f.setParameter(name, new ZPEString(line));
                    f.run();
                }

                sc._clientSocket.close();
                return new ZPEBoolean(true);

            } catch (IOException | ZPERuntimeException e) {
                return new ZPEBoolean(false);
            } catch (ExitHalt e) {
                throw new RuntimeException(e);
            } catch (BreakPointHalt e) {
                return new ZPEBoolean(true);
            } finally {
                // Runs on every path, so the listening port is released even when accept, reading
                // or the callback fails.
                if (sc._serverSocket != null) {
                    try {
                        sc._serverSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "open";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    private final static class write_Command implements ZPEObjectNativeMethod {
        @Override
        public String[] getParameterNames() {
            return new String[]{"message"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            String s = parameters.get("message").toString();

            PrintWriter out = ((SocketObject) parent)._out;

            // A newline is appended so a peer reading by lines gets one line per call, and
            // flushing sends it at once even when the writer came from open, which has no
            // auto-flush.
            out.write(s + "\n");
            out.flush();

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "write";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }
}
