/*
 * Wraps one readable byte source, chosen by open from a local path or an http/https URI, behind a
 * single pushback stream that read, hasNext, skip and writeToFile all consume and that close
 * releases. The reading methods need a successful open first: while input is null they throw,
 * except hasNext, which returns false. The finished flag records that end of stream was seen, and
 * position counts bytes consumed by read, skip and writeToFile, but not the byte hasNext peeks at
 * and pushes back. The nested command classes expose each operation to scripts by casting the
 * owner to this class and calling its synchronized methods.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A binary source that can be a local file or a web URI. Reads are bounded to
 * avoid allocating an entire remote resource at once.
 */
public class StreamObject extends ZPEStructure {

	private static final long serialVersionUID = 6897312845374912841L;
	/**
	 * Upper bound for one read call: 16 * 1024 * 1024 = 16777216 bytes, so a single request never
	 * allocates a buffer larger than this.
	 */
	private static final int MAX_READ_SIZE = 16 * 1024 * 1024;
	/**
	 * Built once and shared by every instance through getStaticNativeMethods.
	 */
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new ConstructCommand(), new OpenCommand(), new ReadCommand(), new HasNextCommand(), new SkipCommand(),
			new WriteToFileCommand(), new CloseCommand(), new IsOpenCommand(), new LengthCommand(),
			new PositionCommand(), new ContentTypeCommand(), new SourceCommand());

	/**
	 * Null whenever no source is open. The one-byte pushback lets hasNext read the next byte and
	 * put it back.
	 */
	private transient PushbackInputStream input;
	/**
	 * Set only for web sources, so that close can disconnect an HTTP connection; for files it
	 * stays null.
	 */
	private transient URLConnection connection;
	private String source = "";
	private String contentType = "";
	/**
	 * Starts at -1 and open resets it to -1; it stays -1 when a web server sends no length, since
	 * getContentLengthLong reports -1 then. close does not reset it.
	 */
	private long contentLength = -1;
	private long position;
	/**
	 * True when nothing is open or end of stream has been seen; while it is set, hasNext answers
	 * false without touching input.
	 */
	private boolean finished = true;

	public StreamObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper wrapper) {
		super(runtimeEnvironment, wrapper, "Stream");
	}

	private static boolean isWebSource(String value) {
		return value.regionMatches(true, 0, "http://", 0, 7) || value.regionMatches(true, 0, "https://", 0, 8);
	}

	private static String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return STATIC_NATIVE_METHODS;
	}

	/**
	 * Opens a local file or HTTP(S) resource.
	 *
	 * @param newSource file path or URI
	 * @return true when the stream opened successfully
	 */
	public synchronized boolean open(String newSource) {
		// Releases any earlier source first so reopening does not keep the old handle; close also
		// sets finished, which stays true unless this open succeeds.
		close();
		source = valueOrEmpty(newSource);
		contentType = "";
		contentLength = -1;
		position = 0;
		// A null or empty source leaves the object closed with source set to "", and returns false
		// without throwing.
		if (newSource == null || newSource.isEmpty()) {
			return false;
		}
		try {
			if (isWebSource(newSource)) {
				URLConnection openedConnection = new URL(newSource).openConnection();
				// Connect and read timeouts of 15 and 30 seconds; a read that stalls longer ends
				// as an IOException, which read turns into a ZPERuntimeException.
				openedConnection.setConnectTimeout(15000);
				openedConnection.setReadTimeout(30000);
				openedConnection.setRequestProperty("User-Agent", "ZPE Stream");
				if (openedConnection instanceof HttpURLConnection httpConnection) {
					httpConnection.setInstanceFollowRedirects(true);
				}
				// getInputStream performs the request; if it throws, control goes to the catch,
				// and input and connection stay null.
				input = new PushbackInputStream(new BufferedInputStream(openedConnection.getInputStream()), 1);
				connection = openedConnection;
				contentLength = openedConnection.getContentLengthLong();
				contentType = valueOrEmpty(openedConnection.getContentType());
			} else {
				File file = new File(newSource);
				input = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 1);
				// FileInputStream has already thrown for a missing file by this point, so this is
				// the length of an existing file.
				contentLength = file.length();
				// probeContentType may return null when the type cannot be determined;
				// valueOrEmpty turns that into "".
				contentType = valueOrEmpty(Files.probeContentType(file.toPath()));
			}
			finished = false;
			return true;
		} catch (IOException ex) {
			// Any IOException, including one from the content-type probe after the file opened,
			// closes whatever was opened, so input is null again; source keeps the requested
			// value.
			close();
			return false;
		}
	}

	/**
	 * Reads up to {@code bytes} bytes and advances the stream position.
	 *
	 * @param bytes maximum number of bytes to read
	 * @return a byte list containing the data read
	 */
	public synchronized ByteListObject read(int bytes) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		// The size is checked before the buffer is allocated, so 0, a negative size or anything
		// above MAX_READ_SIZE throws without touching the stream.
		if (bytes < 1 || bytes > MAX_READ_SIZE) {
			throw new ZPERuntimeException("Stream read size must be between 1 and " + MAX_READ_SIZE + " bytes.");
		}

		byte[] buffer = new byte[bytes];
		int read;
		try {
			// One underlying read may return fewer bytes than asked, for example 200 of 1000 on a
			// network stream; the result is sized to what came back, not to the request.
			read = input.read(buffer);
			// -1 marks end of stream: it becomes an empty result, and finished is set so that
			// later hasNext calls answer false without reading again.
			if (read < 0) {
				read = 0;
				finished = true;
			}
		} catch (IOException ex) {
			throw new ZPERuntimeException("Could not read from the stream: " + ex.getMessage());
		}
		position += read;
		ByteListObject result = new ByteListObject(ownerRuntime, getParent());
		// A full buffer is passed as it is; otherwise it is trimmed, so 200 bytes read into a
		// 1000-byte buffer yield a 200-element list.
		result.set(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
		return result;
	}

	/**
	 * Returns true when another byte is available without consuming it.
	 */
	public synchronized boolean hasNext() {
		if (input == null || finished) {
			return false;
		}
		try {
			// Peeks by reading one byte and unreading it. A one-byte pushback buffer suffices
			// because hasNext is the only caller of unread and pushes back at most one byte per
			// call; position is unchanged.
			int value = input.read();
			if (value < 0) {
				finished = true;
				return false;
			}
			input.unread(value);
			return true;
		} catch (IOException ex) {
			throw new ZPERuntimeException("Could not read from the stream: " + ex.getMessage());
		}
	}

	/**
	 * Skips the requested number of bytes.
	 *
	 * @param bytes byte count to skip
	 * @return the number of bytes skipped
	 */
	public synchronized long skip(long bytes) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		if (bytes < 0) {
			throw new ZPERuntimeException("Stream skip size cannot be negative.");
		}
		long skipped = 0;
		try {
			// InputStream.skip may return 0 before the end, so a single byte is then read to tell
			// end of stream from a stall. For example, skip(10) with 4 bytes left gets 4 from
			// skip, then -1 from read, returns 4 and sets finished.
			while (skipped < bytes) {
				long count = input.skip(bytes - skipped);
				if (count > 0) {
					skipped += count;
				} else if (input.read() < 0) {
					finished = true;
					break;
				} else {
					skipped++;
				}
			}
		} catch (IOException ex) {
			throw new ZPERuntimeException("Could not skip stream data: " + ex.getMessage());
		}
		// Only the bytes actually passed over advance position, so at end of stream it can grow by
		// less than the request.
		position += skipped;
		return skipped;
	}

	/**
	 * Streams all remaining bytes into a file.
	 *
	 * @param file destination path
	 * @return the number of bytes written
	 */
	public synchronized long writeToFile(String file) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		if (file == null || file.isEmpty()) {
			throw new ZPERuntimeException("The output file cannot be empty.");
		}

		// A fixed 64 KiB copy buffer keeps memory use constant however much data remains, so this
		// path is not limited by MAX_READ_SIZE.
		byte[] buffer = new byte[65536];
		long written = 0;
		// FileOutputStream creates or truncates the target; try-with-resources flushes and closes
		// it on both success and failure.
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
			int read;
			while ((read = input.read(buffer)) >= 0) {
				if (read == 0) {
					continue;
				}
				output.write(buffer, 0, read);
				written += read;
			}
			// The loop ends only at end of stream, so finished is set; input itself stays open
			// until close.
			finished = true;
			position += written;
			return written;
		} catch (IOException ex) {
			// On failure, position and finished are left unchanged even though part of the data
			// may already be in the file.
			throw new ZPERuntimeException("Could not write the stream to a file: " + ex.getMessage());
		}
	}

	/**
	 * Closes the input and any HTTP connection.
	 */
	public synchronized boolean close() {
		// The result is false only when closing input throws; the fields are cleared either way,
		// so afterwards the object counts as closed.
		boolean closed = true;
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				closed = false;
			}
		}
		// Only HTTP connections are disconnected; for a file source connection is null and the
		// instanceof test is false.
		if (connection instanceof HttpURLConnection httpConnection) {
			httpConnection.disconnect();
		}
		input = null;
		connection = null;
		// source, contentType, contentLength and position are kept, so the property commands still
		// report the last source after close.
		finished = true;
		return closed;
	}

	/**
	 * Default permission level 0 for the commands; opening a source and writing a file override it
	 * with 4.
	 */
	private abstract static class StreamMethod implements ZPEObjectNativeMethod {
		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}
	}

	private abstract static class OpenStreamMethod extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[] { "source" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string" };
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Both _construct and open come here, so creating a stream with a source opens it at
			// once; failure yields false rather than an exception.
			return new ZPEBoolean(((StreamObject) owner).open(args.get("source").toString()));
		}
	}

	private static final class ConstructCommand extends OpenStreamMethod {
		@Override public String getName() { return "_construct"; }
	}

	private static final class OpenCommand extends OpenStreamMethod {
		@Override public String getName() { return "open"; }
	}

	private static final class ReadCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[] { "size" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "number" };
		}

		@Override
		public String getName() {
			return "read";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 125 };
		}

		@Override
		public String getReturnObjectType() {
			return "ByteListObject";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return ((StreamObject) owner).read(((ZPENumber) args.get("size")).intValue());
		}
	}

	private static final class HasNextCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "has_next";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEBoolean(((StreamObject) owner).hasNext());
		}

	}

	private static final class SkipCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[] { "size" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "number" };
		}

		@Override
		public String getName() {
			return "skip";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPENumber(Long.valueOf(((StreamObject) owner).skip(((ZPENumber) args.get("size")).longValue())));
		}
	}

	private static final class CloseCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "close";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEBoolean(((StreamObject) owner).close());
		}
	}

	private static final class WriteToFileCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[] { "file" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string" };
		}

		@Override
		public String getName() {
			return "write_to_file";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPENumber(Long.valueOf(((StreamObject) owner).writeToFile(args.get("file").toString())));
		}
	}

	private static final class IsOpenCommand extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "is_open";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Tests only whether input is non-null, so it stays true after end of stream is
			// reached until close is called.
			return new ZPEBoolean(((StreamObject) owner).input != null);
		}
	}

	private abstract static class NumberPropertyMethod extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}
	}

	private static final class LengthCommand extends NumberPropertyMethod {
		@Override
		public String getName() {
			return "length";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Reports the value captured at open, -1 when unknown; it does not change as data is
			// read.
			return new ZPENumber(Long.valueOf(((StreamObject) owner).contentLength));
		}
	}

	private static final class PositionCommand extends NumberPropertyMethod {
		@Override
		public String getName() {
			return "position";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Counts bytes consumed so far, excluding any byte that hasNext has peeked at.
			return new ZPENumber(Long.valueOf(((StreamObject) owner).position));
		}
	}

	private abstract static class StringPropertyMethod extends StreamMethod {
		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 119 };
		}
	}

	private static final class ContentTypeCommand extends StringPropertyMethod {
		@Override
		public String getName() {
			return "content_type";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEString(((StreamObject) owner).contentType);
		}
	}

	private static final class SourceCommand extends StringPropertyMethod {
		@Override
		public String getName() {
			return "source";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEString(((StreamObject) owner).source);
		}
	}
}
