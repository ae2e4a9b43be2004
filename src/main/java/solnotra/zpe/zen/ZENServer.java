package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZENServer implements Runnable {

    public static final String ZEN_VERSION = "20";

    public ZENServer() {
        serverCommands = new ArrayList<>();
        serverCommands.add("ls");
        serverCommands.add("cd");
        serverCommands.add("pwd");
        serverCommands.add("cat");
        serverCommands.add("mv");
        serverCommands.add("mkdir");
        serverCommands.add("rm");
        serverCommands.add("supports");
        serverCommands.add("say");
        serverCommands.add("exit");
    }

    volatile boolean running = true;
    int port_number = 0;
    int permission_level = 0;
    String password = null;

    byte[] passcode_bytes;

    ArrayList<String> serverCommands = new ArrayList<>();


    /**
     * Pads the password using a block size of 16.
     *
     * @param passcode The password
     * @return A padded version of the password
     */
    private String pad(String passcode) {
        return HelperFunctions.padString(passcode, 16);
    }

    /**
     * Starts a ZEN server on a given port and with a particular permission level.
     *
     * @param portNumber The port number to listen on. This must be a clear port or ZEN will fail to start.
     * @param permissionLevel The ZEN permission level to use.
     */
    public void Start(int portNumber, int permissionLevel) {
        Start(portNumber, permissionLevel, null, null);
    }

    String prepend = null;

    /**
     * Starts a password protected ZEN server at a specified port and with a particular level of permissions.
     *
     * @param portNumber The port number to listen on. This must be a clear port or ZEN will fail to start.
     * @param permissionLevel The ZEN permission level to use.
     * @param pass The password.
     * @param prependFile A file whose contents are prepended to every block of code that is run.
     */
    public void Start(int portNumber, int permissionLevel, String pass, String prependFile) {
        if (prependFile != null) {
            try {
                prepend = FileHelperFunctions.readFileAsString(prependFile);
            } catch (Exception ignored) {

            }
        }
        port_number = portNumber;
        permission_level = permissionLevel;
        password = (pass == null || pass.isEmpty()) ? null : pad(pass);
        try {
            passcode_bytes = (password == null) ? null : password.getBytes("UTF-8");
        } catch (Exception ignored) {
        }
        ZPEInstance.setToInteractive(true);
        run();
    }

    /**
     * Handles text encryption
     *
     * @param line the text
     * @return The decrypted text
     * @throws Exception Throws exception if the text could not be decrypted
     */
    String processText(String line) throws Exception {
        if (password != null) {
            return HelperFunctions.decrypt(passcode_bytes, passcode_bytes, line);
        }
        return line;
    }

    /**
     * Executes a given block of ZPE/Yass code.
     *
     * @param code The code to run.
     * @param out The applicable PrintWriter for the batch.
     * @param runtime The ZPE runtime for the batch.
     * @return The direct result of the batch.
     */
    private ZPEType execute(String code, PrintWriter out, ZPERuntimeEnvironment runtime) {
        if (prepend != null) {
            code = prepend + code;
        }
        try {
            return ZPEKit.runCode(runtime, code, null);
        } catch (Exception e) {
            return new ZPEString(e.getMessage());
        }
    }

    /**
     * Handles the transmission of messages, ensuring they are encrypted if needed.
     * @param out the PrintWriter
     * @param s the message
     * @param encrypted Indicates whether the message should be encrypted. True = yes, false = no.
     */
    void send(PrintWriter out, String s, boolean encrypted) {
        try {
            if(encrypted){
                if (password != null) {
                    out.println(HelperFunctions.encrypt(passcode_bytes, passcode_bytes, s));
                } else {
                    out.println(s);
                }
            }else{
                out.println(s);
            }
        } catch (Exception e) {
            out.println(s);
        }
    }

    /**
     * Stops a ZEN server from running.
     */
    public void Stop() {
        running = false;
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }

        for (Socket socket : new ArrayList<>(openSocks)) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void startOperatorConsole() {
        if (System.console() == null) {
            return;
        }

        Thread operatorConsole = new Thread(() -> {
            try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                System.out.print("zen-server > ");
                while (running && (line = console.readLine()) != null) {
                    if (line.equals("help")) {
                        System.out.println("ZEN server commands: say <message>, clients, stop, help");
                    } else if (line.equals("clients")) {
                        if (openSocks.isEmpty()) {
                            System.out.println("No authenticated ZEN clients are connected.");
                        } else {
                            for (Socket socket : new ArrayList<>(openSocks)) {
                                System.out.println(socket.getRemoteSocketAddress());
                            }
                        }
                    } else if (line.startsWith("say ")) {
                        broadcast(line.substring(4));
                    } else if (line.equals("stop")) {
                        Stop();
                    } else if (!line.trim().isEmpty()) {
                        System.out.println("Unknown ZEN server command. Type help for options.");
                    }
                    if (running) {
                        System.out.print("zen-server > ");
                    }
                }
            } catch (IOException e) {
                if (running) {
                    System.err.println("ZEN server console stopped: " + e.getMessage());
                }
            }
        }, "ZENServer-operator-console");
        operatorConsole.setDaemon(true);
        operatorConsole.start();
    }

    private void broadcast(String message) {
        for (PrintWriter output : clientOutputs.values()) {
            send(output, "msg:" + message, true);
        }
    }

    List<Socket> openSocks = new CopyOnWriteArrayList<>();
    HashMap<String, String> keys = new HashMap<>();

    private volatile ServerSocket listener;
    private final Map<Socket, PrintWriter> clientOutputs = new ConcurrentHashMap<>();

    @Override
    public void run() {
        running = true;
        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port_number));
            listener = serverSocket;
            startOperatorConsole();
            while (running) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    clientSocket.setSoTimeout(15 * 60 * 1000);
                    ServerThread thread= new ServerThread(clientSocket, this);
                    thread.start();
                } catch (SocketException e) {
                    if (running) {
                        System.err.println("ZEN listener error: " + e.getMessage());
                    }
                    break;
                } catch (IOException e) {
                    if (running) {
                        System.err.println("Could not accept ZEN client: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Could not start ZENServer on port " + port_number + ": " + e.getMessage());
        } finally {
            listener = null;
        }
    }

    /**
     * Handles a single client session on its own thread.
     */
    private class ServerThread extends Thread {
        Socket clientSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(permission_level);
        ZENServer parent;
        String root_path = "";
        Path serverRoot;

        private ServerThread(Socket clientSocket, ZENServer parent) {
            this.clientSocket = clientSocket;
            this.parent = parent;
            this.root_path = new File("").getAbsolutePath();
            serverRoot = Paths.get(root_path).toAbsolutePath().normalize();
            try {
                out = new PrintWriter(this.clientSocket.getOutputStream(), true);
                in = new BufferedReader(
                        new InputStreamReader(this.clientSocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void changeRoot(File new_directory) {
            this.root_path = new_directory.getAbsolutePath();
        }

        /**
         * Sends a file to the client.
         *
         * @param f    Name of the file, path or otherwise.
         * @param data The data to send.
         * @throws Exception The exception thrown posting data to the client.
         */
        public void sendData(String f, byte[] data) throws Exception {
            try {
                if (password != null) {
                    try {
                        data = HelperFunctions.writeEncryptedObject(data, passcode_bytes);
                    } catch (Exception ignored) {

                    }
                }

                send(out, "put:" + data.length, true);
                String line = "";
                while ((line = in.readLine()) != null) {
                    line = processText(line);

                    if (line.startsWith("svr:ready")) {
                        clientSocket.getOutputStream().write(data);
                        break;
                    }
                }
                send(out, "put:done", true);
                send(out, "put:file:" + new File(f).getName(), true);
            } catch (IOException e) {
                ZPE.log(e.getMessage());
                System.err.println(e.getMessage());
            }
        }

        /**
         * Resolves a path against the current directory, refusing any path outside the server root.
         *
         * @param dir Name or path of the file.
         */
        private File createCanonicalDir(String dir) throws IOException {
            Path requested = Paths.get(dir == null ? "" : dir);
            Path candidate = requested.isAbsolute()
                    ? requested.normalize()
                    : Paths.get(root_path).resolve(requested).normalize();
            if (!candidate.startsWith(serverRoot)) {
                throw new SecurityException("Path is outside the ZEN server root.");
            }
            File result = candidate.toFile().getCanonicalFile();
            if (result.exists() && !result.toPath().toRealPath().startsWith(serverRoot)) {
                throw new SecurityException("Path resolves outside the ZEN server root.");
            }
            return result;
        }

        private void sendReady(boolean encrypt) {
            send(out, "svr:ready", encrypt);
        }

        private void ls(String content) {
            String dir = "";
            StringBuilder output = new StringBuilder();
            if (content.length() > 3) {
                dir = content.substring(3);
            }
            File f;
            try {
                f = createCanonicalDir(dir);
            } catch (IOException | SecurityException e) {
                send(out, "msg:" + e.getMessage(), true);
                return;
            }
            f = new File(f.getAbsoluteFile().toString());
            if (f.exists()) {
                if (f.isDirectory()) {
                    for (File f1 : Objects.requireNonNull(f.listFiles())) {
                        output.append(f1.getAbsolutePath()).append(System.lineSeparator());
                    }
                }
            }
            send(out, "msg:" + output, true);
        }

        private void cd(String content) {
            String dir = "";
            if (content.length() > 2) {
                dir = content.substring(3);
            }
            File f;
            try {
                f = createCanonicalDir(dir);
            } catch (IOException | SecurityException e) {
                send(out, "msg:" + e.getMessage(), true);
                return;
            }
            f = new File(f.getAbsoluteFile().toString());
            if (f.exists()) {
                if (f.isDirectory()) {
                    changeRoot(f);
                }
            }
            String output = "Changed directory to " + root_path;
            send(out, "msg:" + output, true);
        }

        private void pwd(String content) {
            send(out, "msg:" + root_path, true);
        }

        private void cat(String content) {
            String file = "";
            if (content.length() > 3) {
                file = content.substring(4);
                File f;
                try {
                    f = createCanonicalDir(file);
                } catch (IOException | SecurityException e) {
                    send(out, "msg:" + e.getMessage(), true);
                    return;
                }

                if (f.isDirectory()) {
                    send(out, "msg:The file " + f.getAbsolutePath() + " is a directory.", true);
                } else {
                    try {
                        send(out, "msg:" + FileHelperFunctions.readFileAsString(f.getAbsolutePath()), true);
                    } catch (IOException e) {
                        send(out, "msg:The file " + f.getAbsolutePath() + " could not be read.", true);
                    }
                }
            }
        }

        private void mv(String content) {
            String[] paths = content.split(" ");
            if (paths.length < 3) {
                send(out, "msg:Usage: mv source target", true);
                return;
            }
            File from;
            File to;
            try {
                from = createCanonicalDir(paths[1]);
                to = createCanonicalDir(paths[2]);
            } catch (IOException | SecurityException e) {
                send(out, "msg:" + e.getMessage(), true);
                return;
            }
            String output = from.renameTo(to)
                    ? "Moved path " + from.getAbsolutePath() + " to " + to.getAbsolutePath()
                    : "The path " + from.getAbsolutePath() + " could not be moved to " + to.getAbsolutePath() + ".";
            send(out, "msg:" + output, true);
        }

        private void rm(String content) {
            String file = "";
            file = content.substring(3);
            File f;
            try {
                f = createCanonicalDir(file);
            } catch (IOException | SecurityException e) {
                send(out, "msg:" + e.getMessage(), true);
                return;
            }
            String output = "";
            if (f.exists()) {
                if (f.delete()) {
                    output = "Deleted path " + f.getAbsolutePath();
                } else {
                    output = "The path " + f.getAbsolutePath() + " could not be deleted.";
                }
            } else {
                output = "The path " + f.getAbsolutePath() + " could not be deleted because it does not exist.";
            }
            send(out, "msg:" + output, true);
        }

        private void mkdir(String content) {
            String file = "";
            file = content.substring(6);
            File f;
            try {
                f = createCanonicalDir(file);
            } catch (IOException | SecurityException e) {
                send(out, "msg:" + e.getMessage(), true);
                return;
            }
            if (!f.exists()) {
                f.mkdirs();
            }
            String output = "Created directory " + f.getAbsolutePath();
            send(out, "msg:" + output, true);
        }

        private void supports(String content) {
            StringBuilder output = new StringBuilder();
            for (String serverCommand : serverCommands) {
                output.append(serverCommand).append(";");
            }
            send(out, "msg:" + output, true);
        }

        @Override
        public void run() {
            try {
                boolean connected = false;
                String line = "";
                while (true) {
                    if ((line = in.readLine()) != null && parent.running) {
                        if (line.equals("clt:open_connection")) {
                            connected = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                // Welcome message
                send(out, "svr:welcome", false);
                send(out, "svr:welcome_message", false);

                if (!"".equals(ZPEInstance.getServerMessageProperty())) {
                    send(out, ZPEInstance.getServerMessageProperty(), false);
                } else {
                    send(out, "Welcome to ZPE Remote.", false);
                }
                send(out, "svr:welcome_message_ends", false);
                send(out, "svr:server_command_list", false);
                for (String serverCommand : serverCommands) {
                    send(out, serverCommand, false);
                }
                send(out, "svr:server_command_list_ends", false);

                boolean authenticated = true;
                if (password != null) {
                    authenticated = false;
                    send(out, "svr:get_password", false);
                    while ((line = in.readLine()) != null && parent.running) {
                        String cmd = line.substring(0, 4);
                        String content = line.substring(4);
                        if (cmd.equals("pwd:")) {
                            if (BCrypt.checkpw(password, content)) {
                                authenticated = true;
                                System.out.println("Successful authentication");
                                break;
                            } else {
                                send(out, "svr:password_incorrect", false);
                                clientSocket.close();
                            }
                        }
                    }
                }

                if (authenticated) {
                    openSocks.add(clientSocket);
                    clientOutputs.put(clientSocket, out);
                    sendReady(false);

                    DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                    Date dateobj = null;
                    String ip_address = "";
                    ip_address = clientSocket.getInetAddress().toString();
                    if (ip_address.startsWith("/")) {
                        ip_address = ip_address.substring(1);
                    }

                    // Begin new phase
                    mainLoop:
                    while (parent.running) {

                        if ((line = in.readLine()) != null) {

                            line = processText(line);
                            if (line == null || line.length() < 4) {
                                send(out, "msg:Malformed ZEN request.", true);
                                sendReady(true);
                                continue;
                            }
                            String cmd = line.substring(0, 4);
                            String content = line.substring(4);
                            switch (cmd) {
                                case "clt:":
                                    if (content.equals("close_connection")) {
                                        System.out.println("Connection terminated");
                                        clientSocket.close();
                                        break mainLoop;
                                    }
                                    // The client has confirmed that it is connected
                                    if (content.equals("open_connection")) {
                                        connected = true;
                                        dateobj = new Date();
                                        System.out.println(ip_address + " connected at " + df.format(dateobj));
                                    }
                                    break;
                                case "zpe:":
                                    // Runs ZPE code
                                    System.out.println("Executing ZPE/YASS command for " + ip_address + " : " + content);
                                    String output = "";
                                    try {
                                        ZPEType result = execute(content, out, runtime);
                                        if (result != null) {
                                            output = result.toString();
                                        }
                                        send(out, "msg:" + output, true);
                                        System.out.println("Result: " + (output.isEmpty() ? "null" : output));
                                    } catch (Exception | LinkageError error) {
                                        String message = error.getMessage();
                                        if (message == null || message.trim().isEmpty()) {
                                            message = error.getClass().getSimpleName();
                                        }
                                        System.err.println("Remote command failed for " + ip_address + ": " + message);
                                        send(out, "msg:Remote command failed: " + message, true);
                                    } finally {
                                        send(out, "svr:done", true);
                                        sendReady(true);
                                    }
                                    break;
                                case "put:":
                                    // Receiving a file from the client
                                    if (ZPEInstance.getAllowServerCommandsProperty()) {
                                        System.out.println("Incoming data transfer from " + ip_address + ".");
                                        byte[] bytes;
                                        sendReady(true);
                                        int len = HelperFunctions.stringToInteger(content);
                                        bytes = new byte[(len)];
                                        int nextByte = clientSocket.getInputStream().read();
                                        for (int i = 0; i < len - 1; i++) {
                                            bytes[i] = (byte) (nextByte);
                                            nextByte = clientSocket.getInputStream().read();
                                        }
                                        bytes[(len - 1)] = (byte) (nextByte);
                                        String fname = "out.txt";
                                        while ((line = in.readLine()) != null && parent.running) {
                                            line = processText(line);
                                            if (line.contentEquals("put:done")) {
                                                line = processText(in.readLine());
                                                if (line.startsWith("put:file:")) {
                                                    fname = line.substring(9);
                                                    break;
                                                }
                                            }
                                        }
                                        File target;
                                        try {
                                            target = createCanonicalDir(fname);
                                        } catch (IOException | SecurityException e) {
                                            target = null;
                                            send(out, "msg:" + e.getMessage(), true);
                                        }
                                        if (password != null) {
                                            bytes = (byte[]) HelperFunctions.readEncryptedObject(bytes, passcode_bytes);
                                        }
                                        if (target != null) {
                                            FileHelperFunctions.writeByteFile(target.getAbsolutePath(), bytes);
                                        }
                                        line = in.readLine();
                                        line = processText(line);
                                        if (target != null && line.contentEquals("put:done")) {
                                            System.out.println("File transfer from " + ip_address + " complete. The file is located at " + fname);
                                        }
                                    } else {
                                        send(out, "msg:Not accepted", true);
                                    }
                                    sendReady(true);
                                    break;
                                case "get:":
                                    // Sending a file to the client
                                    if (ZPEInstance.getAllowServerCommandsProperty()) {
                                        File req;
                                        try {
                                            req = createCanonicalDir(content);
                                        } catch (IOException | SecurityException e) {
                                            send(out, "msg:" + e.getMessage(), true);
                                            send(out, "svr:done", true);
                                            sendReady(true);
                                            break;
                                        }
                                        if (req.exists() && req.isFile()) {
                                            System.out.println(req + " -> " + ip_address + "[" + port_number + "]");
                                            byte[] data = FileHelperFunctions.readFile(req.getAbsolutePath());
                                            try {
                                                sendData(req.getAbsolutePath(), data);
                                            } catch (Exception e) {
                                                ZPE.printError("Data could not be transmitted.");
                                            }
                                        } else {
                                            send(out, "msg:File not found", true);
                                            sendReady(true);
                                        }
                                    } else {
                                        send(out, "msg:Not accepted", true);
                                        sendReady(true);
                                    }
                                    break;
                                case "cmd:":
                                    // Runs a server command
                                    String command = content.split(" ")[0];
                                    if (ZPEInstance.getAllowServerCommandsProperty()) {
                                        if (!command.equals("say")) {
                                            System.out.println("Attempting to execute command " + content + " for " + ip_address);
                                        }

                                        switch (command) {
                                            case "ls":
                                                ls(content);
                                                break;
                                            case "cd":
                                                cd(content);
                                                break;
                                            case "pwd":
                                                pwd(content);
                                                break;
                                            case "cat":
                                                cat(content);
                                                break;
                                            case "mv":
                                                mv(content);
                                                break;
                                            case "mkdir":
                                                mkdir(content);
                                                break;
                                            case "rm":
                                                rm(content);
                                                break;
                                            case "supports":
                                                supports(content);
                                                break;
                                            case "exit":
                                                System.out.println("EXIT COMMAND ISSUED. THE CLIENT HAS CLOSED THE SOCKET.");
                                                send(out, "svr:close", true);
                                                clientSocket.close();
                                                break;
                                            case "say":
                                                if (content.length() > 4) {
                                                    System.out.println(content.substring(4));
                                                }
                                                send(out, "msg:Spoken", true);
                                                break;
                                            default:
                                                send(out, "msg:Unsupported server command: " + command, true);
                                        }
                                        send(out, "svr:done", true);
                                        sendReady(true);
                                    } else {
                                        if (command.equals("exit")) {
                                            System.out.println("EXIT COMMAND ISSUED. THE CLIENT HAS CLOSED THE SOCKET.");
                                            send(out, "svr:close", true);
                                            clientSocket.close();
                                        } else {
                                            send(out, "svr:not-accepted", true);
                                        }
                                        send(out, "svr:done", true);
                                        sendReady(true);
                                    }
                            }
                            if (!connected) {
                                clientSocket.close();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    System.out.println(e.getMessage());
                    in.close();
                    out.close();
                    this.clientSocket.close();
                } catch (Exception e1) {

                }
            } finally {
                openSocks.remove(clientSocket);
                clientOutputs.remove(clientSocket);
                try {
                    clientSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
