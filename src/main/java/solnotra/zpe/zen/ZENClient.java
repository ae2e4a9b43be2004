/*
 * Interactive command-line client for a ZEN server, speaking a line-based TCP protocol in which
 * each line starts with a four-character tag such as svr:, msg:, put:, cmd: or zpe:.
 * openConnection carries out the handshake (welcome text, bcrypt password exchange, server command
 * list) until the server sends svr:ready. maintainConnection then alternates between reading a
 * console line in getInput and handling server lines in processLine, and each can call the other
 * again. When a password is set, its bytes encrypt the tagged lines this client sends and decrypt
 * each line read after the handshake. Each console line goes to a local command, a file transfer,
 * a listed server command or, by default, remote ZPE execution.
 */
package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZENAuthenticationException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jline.reader.Candidate;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.ParsedLine;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.InfoCmp;

public class ZENClient {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    /**
     * Read timeout of 15 minutes (900,000 ms): a blocked read then throws SocketTimeoutException,
     * and openPersistentConnection prints its message.
     */
    private static final int READ_TIMEOUT_MILLIS = 15 * 60 * 1_000;

    BufferedReader in;
    PrintWriter out;
    Socket kkSocket;
    String password = null;

    String command_string = "zpe > ";
    String host_name;
    int port_number;
    ZPERuntimeEnvironment zx;
    /**
     * Filled from the server during the handshake; getInput sends a line as cmd: only when its
     * first word is in this list, and complete offers these names for Tab completion.
     */
    ArrayList<String> serverCommands = new ArrayList<>();
    private static final List<String> CLIENT_COMMANDS = Arrays.asList(
            "put", "get", "lls", "bye", "clear", "history", "help");

    Terminal terminal = null;

    LineReader reader = null;

    public ZENClient(String hostName, int portNumber, ZPERuntimeEnvironment z){
        this(hostName, null, portNumber, z);
    }

    public ZENClient(String hostName, String password, int portNumber, ZPERuntimeEnvironment z){
        host_name = hostName;
        port_number = portNumber;
        this.zx = z;
        // An empty password is treated as no password; a non-empty one is normalised with pad, and
        // the same string is used for bcrypt and, as UTF-8 bytes, for encryption.
        this.password = password == null || password.isEmpty() ? null : pad(password);
        try {
            // passcode_bytes stays null without a password; send, processText and the transfer
            // code use it only when password is set.
            passcode_bytes = this.password == null ? null : this.password.getBytes("UTF-8");
        } catch (Exception ex){}
    }

    private String pad(String s){
        return HelperFunctions.padString(s, 16);
    }


    /**
     * When encrypted is true and a password is set, the line is encrypted with passcode_bytes
     * given as both key arguments; otherwise, or if encryption throws, the plain text is sent.
     * Handshake messages pass false, so they always go out as plain text.
     */
    private void send(String s, boolean encrypted){
        try {
            if(encrypted) {
                if (password != null) {
                    out.println(HelperFunctions.encrypt(passcode_bytes, passcode_bytes, s));
                } else {
                    out.println(s);
                }
            } else {
                out.println(s);
            }
        } catch (Exception ex){
            out.println(s);
        }
    }

    byte[] passcode_bytes;

    /**
     * Runs a whole session; any exception, including the EOFException thrown when the server
     * closes the stream, is reported by printing its message.
     */
    public void openPersistentConnection(){
        try {
            openConnection();
            maintainConnection();
            closeConnection();
            System.out.println("Connection has been terminated.");
        } catch (UnknownHostException uhe){
            System.out.println("Unknown host error. Check that host is actively running a ZENServer instance.");
        } catch (Exception exception) {
            System.out.println(exception.getMessage());
        }
    }

    public void closeConnection(){
        // The close notice is sent only once an output stream exists, so calling this before
        // openConnection only closes whatever socket exists.
        if(out != null) {
            send("clt:close_connection", true);
        }
        try {
            if (kkSocket != null) {
                kkSocket.close();
            }
        }catch (IOException e){}
        System.out.println("Disconnected from the server. Server says `bye`.");
    }

    public void openConnection() throws IOException, ZENAuthenticationException {
        kkSocket = new Socket();
        kkSocket.connect(new InetSocketAddress(host_name, port_number), CONNECT_TIMEOUT_MILLIS);
        // Avoid hanging forever if the peer disappears without closing TCP cleanly.
        kkSocket.setSoTimeout(READ_TIMEOUT_MILLIS);
        out = new PrintWriter(kkSocket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(kkSocket.getInputStream()));
        // The opening line is sent unencrypted, and the loop below reads plain, undecrypted lines
        // until the server says ready.
        send("clt:open_connection", false);

        terminal = TerminalBuilder.terminal();

        // The jline reader completes commands through complete; history is loaded from
        // client-history.txt, and a missing or unreadable file is ignored.
        reader = LineReaderBuilder.builder().terminal(terminal).completer(this::complete).build();
        try { ZPEHelperFunctions.readHistory(reader, "client-history.txt"); } catch (Exception ignored) {}
        String line;
        while ((line = in.readLine()) != null) {
            // Lines shorter than the four-character tag are skipped, because substring(0, 4) would
            // throw on them.
            if (line.length() < 4) {
                System.err.println("Ignoring malformed ZEN server response.");
                continue;
            }

            String cmd = line.substring(0, 4);
            String content = line.substring(4);

            // Lines not tagged svr: are ignored, except msg: lines, whose text is printed.
            if(!cmd.equals("svr:")){
                if(cmd.equals("msg:")){
                    System.out.println(content);
                }
                continue;
            }

            if (content.equals("welcome")) {
                System.out.println("Connection to server succeeded on port number "+port_number);
            } else if (content.equals("welcome_message")){
                StringBuilder message = new StringBuilder();
                // The welcome text spans lines up to the svr:welcome_message_ends marker, which is
                // not printed.
                while((line = in.readLine()) != null && !line.equals("svr:welcome_message_ends")) {
                    message.append(line).append(System.lineSeparator());
                }
                System.out.println(message);
            } else if(content.equals("ready")){
                break;
            } else if (content.equals("get_password")) {
                // A password given to the constructor is reused; otherwise it is read from the
                // console without echo, which needs an interactive console.
                if (password == null) {
                    System.out.println("Enter the password for the server now.");
                    if(System.console() == null){
                        throw new IOException("A password was requested, but no interactive console is available.");
                    }

                    password = pad(String.valueOf(System.console().readPassword()));
                    try {
                        passcode_bytes = password.getBytes("UTF-8");
                    } catch (Exception ignored) {
                    }
                }
                // A fresh salt is generated each time, so the hash sent differs on every
                // connection even for the same password.
                String salt = BCrypt.gensalt();
                String s = BCrypt.hashpw(password, salt);
                send("pwd:" + s, false);
            } else if (content.equals("password_incorrect")) {
                System.out.println("Incorrect password");
                throw new ZENAuthenticationException("Connection refused.");
            } else if(content.equals("server_command_list")){
                // Each line before the end marker is one server command name, added to
                // serverCommands.
                while((line = in.readLine()) != null && !line.equals("svr:server_command_list_ends")) {
                    serverCommands.add(line);
                }
            } else if(content.equals("close")){
                System.out.println("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
                kkSocket.close();
                System.exit(0);
            }
        }
    }

    /**
     * Takes the first console command, then handles each server line. processLine may call
     * getInput again, so console prompts and server replies interleave. The loop ends only when
     * the server closes the stream, which is reported as an EOFException.
     */
    public void maintainConnection() throws Exception {
        getInput();
        String line;
        while((line = in.readLine()) != null){
            processLine(line);
        }
        throw new EOFException("The ZEN server closed the connection.");
    }

    /**
     * Sends the line as zpe: and prints the decrypted replies until svr:done or svr:not-accepted
     * arrives. Each msg: line is printed, and the last one becomes the returned ZPEString, so the
     * result is null when no msg: arrives.
     */
    public ZPEType sendZPECommand(String cmd) throws Exception {
        System.out.println("`"+cmd+"` -> "+host_name+"["+port_number+"]");
        send("zpe:"+cmd, true);
        ZPEType returnValue = null;

        String fromServer;

        while ((fromServer = in.readLine()) != null) {
            fromServer = processText(fromServer);

            if(fromServer.startsWith("msg:")){
                String msg = fromServer.substring(4);
                System.out.println(msg);
                returnValue = new ZPEString(msg);
                continue;
            }

            if (fromServer.startsWith("svr:done")) {
                break;
            } else if (fromServer.startsWith("svr:not-accepted")) {
                System.out.println("This command is not accepted");
                break;
            } else {
                System.out.println(fromServer);
            }
        }

        return returnValue;
    }

    /**
     * Works like sendZPECommand but for listed server commands: here only svr:done ends the loop,
     * svr:not-accepted is printed and reading continues, and svr:close exits the JVM.
     */
    public void sendCommand(String cmd) throws Exception {

        send("cmd:" + cmd, true);
        Object returnValue = null;

        String fromServer;

        while ((fromServer = in.readLine()) != null) {
            fromServer = processText(fromServer);

            if(fromServer.startsWith("msg:")){
                String msg = fromServer.substring(4);
                System.out.println(msg);
                continue;
            }

            if (fromServer.startsWith("svr:done")) {
                break;
            } else if (fromServer.startsWith("svr:not-accepted")) {
                System.out.println("This command is not accepted");
            } else if (fromServer.startsWith("svr:close")) {
                System.out.println("EXIT COMMAND ISSUED. THE SERVER HAS CLOSED THE SOCKET");
                kkSocket.close();
                System.exit(0);
            } else {
                System.out.println(fromServer);
            }
        }
    }

    /**
     * Upload sequence: encrypt the payload when a password is set, announce put:<length>, wait for
     * svr:ready, write the raw bytes, then send put:done, put:file:<name>, put:done. The length
     * announced is that of the payload actually sent, so it stays correct after encryption; if
     * encryption throws, the plain data and its length are sent instead.
     */
    public void sendData(String f, String newFileName, byte[] data) throws Exception {

        try {
            if (password != null) {
                try {
                    data = HelperFunctions.writeEncryptedObject(data, passcode_bytes);
                } catch (Exception ignored) {
                }
            }

            send("put:" + data.length, true);

            String line = "";
            while ((line = in.readLine()) != null) {
                line = processText(line);
                if (line.startsWith("svr:ready")) {
                    // The bytes go straight to the socket stream, bypassing the PrintWriter and
                    // the line encryption in send.
                    kkSocket.getOutputStream().write(data);
                    break;
                }
            }

            send("put:done", true);
            send("put:file:"+newFileName, true);
            send("put:done", true);

        }
        catch (IOException e){
            e.printStackTrace();
        }
    }


    /**
     * With a password set, every incoming line is decrypted here, and all reply loops after the
     * handshake call this first.
     */
    String processText(String line) throws Exception {
        if (password != null) {
            return HelperFunctions.decrypt(passcode_bytes, passcode_bytes, line);
        }
        return line;
    }

    /**
     * Handles one server line read by maintainConnection. ready decides whether to prompt the user
     * again: svr:ready sets it, and so does a finished download. A msg: line or svr:bye does not
     * prompt, so a later line has to trigger the next prompt.
     */
    private void processLine(String line) throws Exception {
        boolean ready = false;

        line = processText(line);

        if (line.length() < 4) {
            System.out.println(line);
            return;
        }

        String cmd = line.substring(0, 4);
        String content = line.substring(4);

        if(cmd.equals("svr:")) {

            if (content.equals("bye")) {
                System.out.println("The server closed the connection.");
                return;
            } else if(content.equals("ready")){
                ready = true;
            }

        } else if(cmd.equals("put:")){

            // put:<length> starts a download: the client answers svr:ready, then reads len bytes
            // directly from the socket stream. For put:3, the first read fills index 0, the two
            // loop reads fill indexes 1 and 2 in turn, and the last value is stored after the
            // loop.
            send("svr:ready", true);
            int len = HelperFunctions.stringToInteger(content);

            byte[] bytes = new byte[len];

            int readContent = kkSocket.getInputStream().read();

            for(int i = 0; i < len-1; i++){
                bytes[i] = (byte)readContent;
                readContent = kkSocket.getInputStream().read();
            }

            bytes[len-1] = (byte)readContent;

            // Wait for the end marker, followed by the target file name
            String fname = "out.txt";

            // Skips lines until put:done; the next line must be put:file:<name>, otherwise
            // scanning goes on. The name is the text after the nine-character put:file: prefix,
            // and out.txt is used if the stream ends first.
            while ((line = in.readLine()) != null) {
                line = processText(line);
                if(line.contentEquals("put:done")){
                    line = in.readLine();
                    line = processText(line);
                    if(line.startsWith("put:file:")){
                        fname = line.substring(9);
                        break;
                    }
                }
            }

                // With a password set, the payload is decrypted back into a byte array; it is then
                // written inside the working directory through localFilePath.
                if(password != null){
                    bytes = (byte[]) HelperFunctions.readEncryptedObject(bytes, passcode_bytes);
                }
                FileHelperFunctions.writeByteFile(localFilePath(fname), bytes);
                ready = true;
                System.out.print(ZPEHelperFunctions.setConsoleEffectToYellow(""+command_string));

        } else if(cmd.equals("msg:")){
            System.out.println(content);
        }

        if (ready) {
            getInput();
        }
    }

    /**
     * Maps a name sent by the server to a path inside the current working directory. A name that
     * normalises to a place outside it, or to the directory itself, falls back to its last path
     * element; for example, ../x.txt becomes x.txt in the working directory. A name with no usable
     * element, such as .., is rejected with an IOException.
     */
    private static String localFilePath(String name) throws IOException {
        Path base = Paths.get("").toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            Path fileName = Paths.get(name).getFileName();
            target = fileName == null ? null : base.resolve(fileName.toString()).normalize();
        }
        if (target == null || !target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name received from the server: " + name);
        }
        return target.toString();
    }

    /**
     * Reads one console line, through jline when the reader exists and through plain stdin
     * otherwise, and dispatches it. Local commands (clear, history, help, lls, and put with a
     * missing file) call getInput again to prompt once more, while commands sent to the server
     * return and let server lines trigger the next prompt. End of input closes the connection.
     * History is saved after each jline read.
     */
    private void getInput() throws IOException {
        BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

        String lineinput = "";
        if(reader != null){
            lineinput = reader.readLine(command_string.trim() + " ");
            ZPEHelperFunctions.saveHistory(reader, "client-history.txt");
        }
        else{
            System.out.print(ZPEHelperFunctions.setConsoleEffectToYellow(""+command_string));
            lineinput = stdIn.readLine();
        }

        if (lineinput == null) {
            closeConnection();
            return;
        }

        if(lineinput.equals("clear")){
            terminal.puts(InfoCmp.Capability.clear_screen);
            terminal.flush();
            getInput();
            return;
        }

        if(lineinput.equals("history")){
            reader.getHistory().forEach(e -> System.out.println(e.index() + "  " + e.line()));
            getInput();
            return;
        }

        if(lineinput.equals("help")){
            System.out.println("Client commands: put, get, lls, bye, clear, history and help.");
            System.out.println("Remote commands: " + String.join(", ", serverCommands));
            System.out.println("Press Tab to complete a command.");
            getInput();
            return;
        }

        if(lineinput.startsWith("put ")) {

            // put <local> [remote]: with no second word, the remote name is the local file's name.
            // For example, put dir/a.txt b.txt uploads dir/a.txt as b.txt, and put dir/a.txt
            // uploads it as a.txt; words after the second are ignored.
            String fullCommand = lineinput.substring(4);
            String f = fullCommand;
            String newFileName = new File(f).getName();

            if(fullCommand.contains(" ")){
                f = fullCommand.split(" ")[0];
                newFileName = fullCommand.split(" ")[1];
            }

            if (new File(f).exists()) {

                System.out.println(f + " -> " + host_name + "[" + port_number + "]");

                byte[] data = FileHelperFunctions.readFile(f);
                try {
                    sendData(f, newFileName, data);
                } catch (Exception ex) {
                    System.err.println("Data could not be transmitted.");
                }
            } else {
                System.out.println("File " + f + " not found.");
                getInput();
            }

        } else if(lineinput.startsWith("get ")){
            String f = lineinput.substring(4);
            // get only sends the request; processLine handles whatever the server sends back when
            // maintainConnection reads it.
            send("get:" + f, true);

        } else if(lineinput.startsWith("lls")){
            // lls lists the directory named after the command, or the working directory when none
            // is given, and prints absolute paths.
            String dir = "";
            if(lineinput.length() > 3){
                dir = lineinput.substring(3).trim();
            }

            StringBuilder fileList = new StringBuilder();
            File f = new File(dir);
            f = new File(f.getAbsoluteFile().toString());

            if (f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                if (files == null) {
                    System.out.println("The directory could not be read.");
                    getInput();
                    return;
                }
                for (File fi : files) {
                    fileList.append(fi.getAbsolutePath()).append(System.lineSeparator());
                }

                System.out.println(fileList);

            } else {
                System.out.println("This is not a directory to search.");
            }

            getInput();
        }  else if(serverCommands.contains(lineinput.split(" ")[0])){
            try {
                sendCommand(lineinput);
            } catch (Exception ex) {
            }

        } else if(lineinput.startsWith("bye")){
            closeConnection();
            System.exit(0);
        }
        else {
            try {
                sendZPECommand(lineinput);
            } catch (Exception ex) {
                System.err.println("Failed to execute ZPE remote command.");
            }
        }
    }

    /**
     * Completes only the first word, matching its prefix case-insensitively against the client
     * commands and then the server commands.
     */
    private void complete(LineReader ignored, ParsedLine line, List<Candidate> candidates) {
        if (line.wordIndex() != 0) return;
        String prefix = line.word().toLowerCase();
        ArrayList<String> commands = new ArrayList<>(CLIENT_COMMANDS);
        commands.addAll(serverCommands);
        for (String command : commands) {
            if (command.toLowerCase().startsWith(prefix)) {
                candidates.add(new Candidate(command));
            }
        }
    }
}
