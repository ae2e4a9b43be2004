/*
 * Serves one client connection of the process manager: it reads a single request string from the
 * socket, decodes it into a ZPEPMRequest, runs it through ZPEPMExecutor and writes one reply
 * before closing the socket. A non-streaming request gets one encoded ZPEPMResponse. A streaming
 * request gets script output as it is written, then a closing stream message. ZPEPMExecutor fills
 * web variables when the execution profile is "web", picks a runtime by script type and captures
 * all output into a buffer. ZPEPMSessionManager keeps session maps in one static map that every
 * handler thread shares.
 */
package solnotra.zpe.zpe_pm;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.zen.YASSExecutablePage;
import solnotra.zpe.zen.ZENWebParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each instance handles exactly one request on its socket and then closes it; the server submits
 * one instance per accepted connection to its thread pool.
 */
class ZPEPMClientHandler implements Runnable {
    private final Socket socket;

    /**
     * Level 1 prints connection and timing lines, 2 prints the response without its output, 3
     * prints the full response, and above 1 the HYPR cache hit or miss is also printed.
     */
    final int verbosity;
    /**
     * Passed through to the executor, where it selects the HYPR runtime and target cache for "yas"
     * scripts only.
     */
    private final boolean useJit;

    public ZPEPMClientHandler(Socket socket, int verbosity, boolean useJit) {
        this.socket = socket;
        this.verbosity = verbosity;
        this.useJit = useJit;

        if(verbosity > 0) System.out.println("Connecting to " + socket.getInetAddress());



    }

    @Override
    public void run() {
        // The socket is closed in finally, so the catch below can still send the error.
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Only one request is read per connection; a client must open a new socket for each
            // request.
            String json = ZPEPMHelperClasses.ZPEPMSocketProtocol.readString(in);
            ZPEPMRequest req = ZPEPMHelperClasses.ZPEPMJSON.decodeRequest(json);

            if (req.stream) {
                // Autoflush is on, so each println is pushed through the streaming wrapper to the
                // client as the script runs.
                PrintStream streamOut = new PrintStream(new ZPEPMHelperClasses.ZPEPMStreamingOutputStream(out), true, StandardCharsets.UTF_8);

                // The executor tees output to streamOut and also captures it, but only the ok
                // flag, error and timing from its response are sent in the end message.
                ZPEPMResponse res = ZPEPMExecutor.execute(req, streamOut, verbosity, useJit);

                // The stream is flushed and closed before the end message is written, so buffered
                // output reaches the client ahead of it.
                streamOut.flush();
                streamOut.close();

                String endJson = ZPEPMHelperClasses.ZPEPMJSON.encodeStreamMessage(
                        ZPEPMHelperClasses.ZPEPMStreamingOutputStream.ZPEPMStreamMessage.end(res.ok, res.error, res.exec_ms)
                );
                ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, endJson);
            } else {
                // Without streaming, the client gets the whole output at once inside the encoded
                // response.
                ZPEPMResponse res = ZPEPMExecutor.execute(req, verbosity, useJit);
                ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, ZPEPMHelperClasses.ZPEPMJSON.encodeResponse(res));
            }
        } catch (Exception e) {
            try {
                // Failures reaching here come from reading, decoding or writing, because execute
                // catches its own script errors; the reply is always shaped as a stream end
                // message with ok false and 0 ms, even for a non-streaming request.
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                String endJson = ZPEPMHelperClasses.ZPEPMJSON.encodeStreamMessage(
                        ZPEPMHelperClasses.ZPEPMStreamingOutputStream.ZPEPMStreamMessage.end(false, e.toString(), 0L)
                );
                ZPEPMHelperClasses.ZPEPMSocketProtocol.writeString(out, endJson);
                System.err.println("Error: " + e);
            } catch (Exception ignore) {
            }
        } finally {
            try {
                // Runs on success and on failure, so the client sees end of stream after the
                // single reply.
                socket.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Very small in-memory session manager for ZPE-PM.
     *
     * <p>Sessions are stored in a map. A {@link ZPEPMSession} holds the session id and
     * the last access time. Sessions expire after {@code SESSION_TIMEOUT} milliseconds,
     * after which their data is reset on the next access; expired ones are removed whenever a
     * new session is created.
     */
    static class ZPEPMSessionManager {
        /**
         * Static and shared by all handler threads; every read and write goes through the
         * synchronized getOrCreateSession, which keeps access serialised.
         */
        private static final HashMap<String, ZPEPMSession> sessions = new HashMap<>();
        /**
         * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes of inactivity.
         */
        private static final long SESSION_TIMEOUT = 1000 * 60 * 30;

        /**
         * Gets a session as a ZPE map or create
         *
         * @param id The session ID
         * @return The ZPEMap object
         */
        public static synchronized ZPEMap getOrCreateSession(String id) {
            // For a known id, a session idle past the timeout keeps its id but gets an empty data
            // map; for example, one last touched 31 minutes ago comes back empty, while one
            // touched 29 minutes ago keeps its data, and either way its access time is reset.
            if(sessions.containsKey(id)){
                //Session found
                if(System.currentTimeMillis() - sessions.get(id).lastAccessed > SESSION_TIMEOUT){
                    // Session expired, create a new session in its place!
                    sessions.get(id).data = new ZPEMap();
                }
                // Session exists. Update the access time and return
                sessions.get(id).lastAccessed = System.currentTimeMillis();
            } else {
                // No session found. Create a brand new, and assign it to this client
                long now = System.currentTimeMillis();
                // Expired sessions are swept only here, when an unknown id arrives, so idle
                // sessions stay in memory until some new session is created.
                sessions.values().removeIf(s -> now - s.lastAccessed > SESSION_TIMEOUT);
                ZPEPMSession session = new ZPEPMSession();
                session.id = id;
                session.lastAccessed = System.currentTimeMillis();
                session.data = new ZPEMap();
                sessions.put(id, session);
            }

            // Returns the live map, so changes a script makes to it persist for later requests
            // carrying the same id.
            return sessions.get(id).data;
        }

        /**
         * Creates a ZPE session id using a UUID
         *
         * @return The ID
         */
        public static String createSessionId() {
            // A random UUID string, used both as the map key and as the cookie value sent back to
            // the client.
            return UUID.randomUUID().toString();
        }

        /**
         * Session container used internally by the session manager.
         */
        private static class ZPEPMSession {
            /**
             * The actual session data
             */
            ZPEMap data = new ZPEMap();
            /**
             * Session id
             */
            String id;
            /**
             * The last access time
             */
            long lastAccessed;
        }
    }

    /**
     * Executor that executes a request in the current thread.
     *
     * <p>Behaviour summary:
     * <ul>
     *   <li>Captures program output into a buffer and, if provided, also writes it to the given stream.</li>
     *   <li>Executes scripts by calling into {@link ZPEKit#runOrCacheFile} or the
     *       runtime evaluate/execute methods depending on {@code script_type}.</li>
     *   <li>Populates common ZPE variables such as {@code @@GET}, {@code @@POST}, and
     *       {@code @@COOKIES} according to the requested execution profile.</li>
     * </ul>
     *
     */
    static class ZPEPMExecutor {
        /**
         * Non-streaming overload: output is only captured into the response.
         */
        public static ZPEPMResponse execute(ZPEPMRequest req, int verbosity, boolean useJit) {
            return execute(req, null, verbosity, useJit);
        }

        public static ZPEPMResponse execute(ZPEPMRequest req, PrintStream out, int verbosity, boolean useJit) {
            ZPEPMResponse res = new ZPEPMResponse();
            // Echoes the request id so the client can pair the response with its request.
            res.id = req.id;

            if(verbosity > 0){
                System.out.println("Requesting " + new ZenithJSONParser().jsonEncode(req.path));
            }

            // Timing starts before variable setup, so exec_ms covers session lookup, page loading
            // and the script run.
            long start = System.nanoTime();
            // Set only when the web profile had to invent a session id; it decides later whether a
            // Set-Cookie value is returned.
            boolean newSession = false;
            String sessionId = "";

            // Always receives every byte written by the script, so res.output is filled in
            // streaming mode as well.
            ByteArrayOutputStream captureBuffer = new ByteArrayOutputStream();
            PrintStream tee = null;

            try {
                OutputStream executionOutput = out == null
                        ? captureBuffer
                        : new HelperFunctions.TeeOutputStream(out, captureBuffer);
                tee = new PrintStream(executionOutput, true, StandardCharsets.UTF_8);

                // A null type becomes "" and, like any unknown type, reaches the default branch
                // and fails as unsupported; lowercasing lets "YAS" match "yas".
                final String scriptType = req.script_type == null ? "" : req.script_type.toLowerCase();
                final Map<String, ZPEType> variables = new HashMap<>();

                // Only the web profile fills variables, and only the "yep" and "ywp" branches pass
                // the map on; "yas", "zex" and "yex" scripts never see it.
                if(req.execution_profile.equals("web")){
                    sessionId = req.sessionId;

                    // A non-empty id from the client is reused as is, even one the manager has
                    // never seen; such an id gets a fresh session under that id but no new cookie.
                    if(sessionId == null || sessionId.isEmpty()){
                        sessionId = ZPEPMSessionManager.createSessionId();
                        newSession = true;
                    }

                    ZPEMap session = ZPEPMSessionManager.getOrCreateSession(sessionId);

                    variables.put("@@SESSION", session);

                    ZPEMap $_SERVER = new ZPEMap();

                    // For an "apache" requester the server map also gets a software name and six
                    // VELOCITY keys whose values are Undefined.
                    if(req.requester.equals("apache")){
                        $_SERVER.put("SERVER_SOFTWARE", "Apache 2");

                        $_SERVER.put("VELOCITY_MAJOR_VERSION", Undefined.getInstance());
                        $_SERVER.put("VELOCITY_MINOR_VERSION", Undefined.getInstance());
                        $_SERVER.put("VELOCITY_BUILD_NUMBER", Undefined.getInstance());
                        $_SERVER.put("VELOCITY_BUILD_DATE", Undefined.getInstance());
                        $_SERVER.put("VELOCITY_BUILD_TIME", Undefined.getInstance());
                        $_SERVER.put("VELOCITY_VERSION_NAME", Undefined.getInstance());
                    }

                    $_SERVER.put("REMOTE_ADDRESS", req.remoteAddress);
                    $_SERVER.put("SCRIPT", req.path);
                    $_SERVER.put("DOCUMENT_ROOT", req.documentRoot);
                    $_SERVER.put("REQUEST_METHOD", new ZPEString(req.requestMethod));

                    variables.put("@@SERVER", $_SERVER);
                    // The URL-encoded query string becomes the GET map.
                    ZPEMap $_GET = ZPEHelperFunctions.queryToMap(req.queryString);
                    variables.put("@@GET", $_GET);

                    // Cookie pairs are separated by ';', so turn them into a query string
                    variables.put("@@COOKIES", ZPEHelperFunctions.queryToMap(
                            req.cookie == null ? "" : req.cookie.replace(';', '&')
                    ));

                    // A missing content type counts as empty, which sends the body through form
                    // parsing below.
                    final String ct = req.contentType == null ? "" : req.contentType;

                    // A JSON body is exposed both as the raw string and as a decoded value; any
                    // other body is parsed as URL-encoded pairs, and @@POST_RAW is then not set.
                    if(ct.startsWith("application/json")){
                        variables.put("@@POST_RAW", new ZPEString(req.postBody));
                        variables.put("@@POST", ZenithJSONParser.json_decode(req.postBody));
                    } else {
                        variables.put("@@POST", ZPEHelperFunctions.queryToMap(req.postBody));
                    }
                }


                switch (scriptType) {
                    case "yep" -> {
                        ZENWebParser webEnv = new ZENWebParser(5);
                        Path page = Paths.get(req.path).toAbsolutePath().normalize();
                        // A blank document root falls back to the page's own folder; for example,
                        // /srv/site/index.yep with no root uses /srv/site.
                        Path root = req.documentRoot != null && !req.documentRoot.isBlank()
                                ? Paths.get(req.documentRoot).toAbsolutePath().normalize()
                                : page.getParent();
                        webEnv.setWebPageContext(root, page);
                        webEnv.setOut(tee);
                        // The page is loaded as a compiled structure; text returned by the parser
                        // is printed after anything it already wrote to tee.
                        String output = webEnv.runCompiledWebpage(YASSExecutablePage.load(req.path).getStructure(), variables);
                        if(output != null && !output.isEmpty()){
                            tee.print(output);
                            tee.flush();
                        }
                    }
                    case "ywp" -> {
                        // Evaluate
                        ZENWebParser webEnv = new ZENWebParser(5);
                        Path page = Paths.get(req.path).toAbsolutePath().normalize();
                        Path root = req.documentRoot != null && !req.documentRoot.isBlank()
                                ? Paths.get(req.documentRoot).toAbsolutePath().normalize()
                                : page.getParent();
                        webEnv.setWebPageContext(root, page);
                        webEnv.setOut(tee);

                        // "ywp" pages are read as source text and parsed again on every request.
                        final String code = Files.readString(Paths.get(req.path), StandardCharsets.UTF_8);

                        String output = webEnv.parse(code, variables);

                        if(output != null && !output.isEmpty()){
                            tee.print(output);
                            tee.flush();
                        }
                    }
                    case "yas" -> {
                        ZPERuntimeEnvironment env = useJit
                                ? ZPERuntimeEnvironment.createHYPRRuntime(5)
                                : new ZPERuntimeEnvironment(5);
                        env.setOut(tee);
                        if (useJit) {
                            // The native-image flag becomes the portable flag, so the cache
                            // returns a portable entry point there and a JIT one otherwise.
                            ZPEPMHYPRTargetCache.Lookup lookup =
                                    ZPEPMHYPRTargetCache.get(Paths.get(req.path), HelperFunctions.isNativeImage());
                            if (verbosity > 1) {
                                System.out.println("HYPR target cache " + (lookup.cacheHit ? "hit" : "miss")
                                        + " for " + req.path);
                            }
                            // A null target means HYPR could not lower this script; it then runs
                            // through the ordinary file path after full runtime initialisation.
                            if (lookup.target != null) {
                                lookup.target.invoke(env, new ZPEType[0]);
                            } else {
                                env.ensureFullRuntimeInitialisation();
                                ZPEKit.runOrCacheFile(env, req.path, new String[0], 5);
                            }
                        } else {
                            ZPEKit.runOrCacheFile(env, req.path, new String[0], 5);
                        }
                        tee.flush();
                    }
                    case "zex", "yex" -> {
                        // Execute
                        ZPERuntimeEnvironment env = new ZPERuntimeEnvironment();
                        env.setOut(tee);
                        ZPEKit.runApplication(env, req.path, new ZPEString[0], null, 5);
                        tee.flush();
                    }
                    // Thrown inside the try, so an unknown type ends as ok false with this message
                    // rather than escaping the method.
                    default -> throw new IllegalArgumentException("Unsupported script_type: " + scriptType);
                }

                res.ok = true;

            } catch (Exception e) {
                // Any failure, including a missing file or script error, is reported through ok
                // and error, and output captured before the failure is still returned.
                res.ok = false;
                res.error = e.getMessage();
            } finally {
                // Flushing here, before the buffer is read, makes sure partial output from a
                // failed run is included.
                if (tee != null) tee.flush();
            }

            res.output = captureBuffer.toString(StandardCharsets.UTF_8);

            // Integer division truncates; for example, 2,750,000 ns becomes 2 ms.
            res.exec_ms = (System.nanoTime() - start) / 1_000_000;

            if(req.execution_profile.equals("web")){
                if(newSession){
                    // The cookie is returned only for a newly created session; on later requests
                    // fromMap reads ZPESESSIONID back from the cookie header to find the same
                    // session.
                    res.set_cookie = "ZPESESSIONID=" + sessionId + "; Path=/; HttpOnly";
                }
            }

            if(verbosity == 3){
                // Level 3 prints the whole response, output included.
                System.out.println(new ZenithJSONParser().jsonEncode(res.toMap()));
            } else if(verbosity == 2){
                // Print the response without its output
                var responseMap = res.toMap();
                responseMap.remove(new ZPEString("output"));
                System.out.println(new ZenithJSONParser().jsonEncode(responseMap));
            } else if(verbosity == 1){
                // Other verbosity values, including 0 and anything above 3, print nothing here.
                System.out.println("Request completed in " + res.exec_ms + "ms");
            }

            return res;
        }

    }

}
