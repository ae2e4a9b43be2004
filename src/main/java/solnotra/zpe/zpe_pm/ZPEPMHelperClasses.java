package solnotra.zpe.zpe_pm;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The wire format of ZPE-PM: each message is a JSON document framed by its length, and a
 * streamed run sends its output as "stdout" messages followed by one "end" message.
 */
public class ZPEPMHelperClasses {

    /**
     * JSON encoding and decoding of requests, responses and stream messages.
     */
    public static class ZPEPMJSON {

        /**
         * Decodes a request sent by a client.
         *
         * @param json The JSON document
         * @return The request
         * @throws IllegalArgumentException if the document is not a JSON object
         */
        public static ZPEPMRequest decodeRequest(String json) {
            return ZPEPMRequest.fromMap(decodeMap(json));
        }

        /**
         * Encodes a response.
         *
         * @param response The response
         * @return The JSON document
         */
        public static String encodeResponse(ZPEPMResponse response) {
            return encodeMap(response.toMap());
        }

        /**
         * Encodes a message of a streamed run.
         *
         * @param message The message
         * @return The JSON document
         */
        public static String encodeStreamMessage(ZPEPMStreamingOutputStream.ZPEPMStreamMessage message) {
            return encodeMap(message.toMap());
        }

        /**
         * Encodes a flat map as a JSON object: booleans and numbers bare, other values as
         * strings with every character JSON needs escaped, so any output survives the trip.
         *
         * @param map The map
         * @return The JSON document
         */
        static String encodeMap(ZPEMap map) {
            StringJoiner json = new StringJoiner(",", "{", "}");
            for (Map.Entry<ZPEType, ZPEType> entry : map.entrySet()) {
                ZPEType value = entry.getValue();
                String text = value == null ? "null"
                        : value instanceof ZPEBoolean || value instanceof ZPENumber ? value.toString() : quote(value.toString());
                json.add(quote(entry.getKey().toString()) + ":" + text);
            }
            return json.toString();
        }

        private static String quote(String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    case '\r' -> out.append("\\r");
                    case '\t' -> out.append("\\t");
                    default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return out.append('"').toString();
        }

        /**
         * Decodes a JSON object into a map.
         *
         * @param json The JSON document
         * @return The map
         * @throws IllegalArgumentException if the document is not a JSON object
         */
        static ZPEMap decodeMap(String json) {
            try {
                ZPEType value = ZenithJSONParser.json_decode(json);
                if (value instanceof ZPEMap) {
                    return (ZPEMap) value;
                }
            } catch (MalformedJSONException e) {
                throw new IllegalArgumentException("Malformed ZPE-PM message: " + e.getMessage(), e);
            }
            throw new IllegalArgumentException("A ZPE-PM message must be a JSON object");
        }
    }

    /**
     * Frames strings on a socket: a four byte length followed by the UTF-8 bytes.
     */
    public static class ZPEPMSocketProtocol {

        /**
         * Reads one framed string.
         *
         * @param in The stream
         * @return The string
         * @throws UncheckedIOException if the stream ends or fails before the whole frame
         */
        public static String readString(DataInputStream in) {
            try {
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("Negative ZPE-PM frame length " + length);
                }
                byte[] data = new byte[length];
                in.readFully(data);
                return new String(data, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Writes one framed string and flushes it.
         *
         * @param out The stream
         * @param text The string
         * @throws UncheckedIOException if the stream fails
         */
        public static void writeString(DataOutputStream out, String text) {
            try {
                byte[] data = text.getBytes(StandardCharsets.UTF_8);
                synchronized (out) {
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * An output stream that sends what a streamed run prints to the client as "stdout" messages.
     * Bytes are buffered until a line ends or the stream is flushed.
     */
    public static class ZPEPMStreamingOutputStream extends OutputStream {

        private final DataOutputStream out;
        private final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();

        public ZPEPMStreamingOutputStream(DataOutputStream out) {
            this.out = out;
        }

        @Override
        public synchronized void write(int b) {
            buffer.write(b);
            if (b == '\n') {
                flush();
            }
        }

        @Override
        public synchronized void flush() {
            if (buffer.size() > 0) {
                String text = buffer.toString(StandardCharsets.UTF_8);
                buffer.reset();
                ZPEPMSocketProtocol.writeString(out, ZPEPMJSON.encodeStreamMessage(ZPEPMStreamMessage.stdout(text)));
            }
        }

        @Override
        public void close() {
            flush();
        }

        /**
         * One message of a streamed run: "stdout" with its text, or "end" with the outcome.
         */
        public static class ZPEPMStreamMessage {

            String type;
            String data;
            boolean ok;
            String error;
            long execMs;

            /**
             * The last message of a streamed run.
             *
             * @param ok Whether the run succeeded
             * @param error The error message, or null
             * @param execMs The run time in milliseconds
             * @return The message
             */
            public static ZPEPMStreamMessage end(boolean ok, String error, long execMs) {
                ZPEPMStreamMessage m = new ZPEPMStreamMessage();
                m.type = "end";
                m.ok = ok;
                m.error = error;
                m.execMs = execMs;
                return m;
            }

            static ZPEPMStreamMessage stdout(String text) {
                ZPEPMStreamMessage m = new ZPEPMStreamMessage();
                m.type = "stdout";
                m.data = text;
                return m;
            }

            ZPEMap toMap() {
                ZPEMap map = new ZPEMap();
                map.put("type", type);
                if (type.equals("end")) {
                    map.put("ok", ok);
                    map.put("error", error == null ? null : new ZPEString(error));
                    map.put("exec_ms", new ZPENumber(execMs));
                } else {
                    map.put("data", data);
                }
                return map;
            }
        }
    }
}
