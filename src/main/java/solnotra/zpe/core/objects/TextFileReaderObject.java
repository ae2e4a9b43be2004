/*
 * Reads a UTF-8 text file line by line, keeping one line read ahead in nextLine so that hasNext
 * and peekLine answer without touching the file. open reads the first line at once; readLine hands
 * out the buffered line and fetches the next one. When the file runs out, closeReader releases the
 * reader early while the last buffered line stays available. close drops both the reader and the
 * buffered line, and the nested commands expose each method to scripts by casting the owner and
 * delegating to it.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPE;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A line-oriented text reader with one-line lookahead.
 */
public class TextFileReaderObject extends ZPEStructure {

	private static final long serialVersionUID = 258448201218703335L;
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new ConstructCommand(), new OpenCommand(), new HasNextCommand(), new ReadLineCommand(),
			new PeekLineCommand(), new CloseCommand(), new IsOpenCommand(), new LineNumberCommand(), new FileCommand());

	/**
	 * Null when no file is open, and also once the last line has been handed out, or right at open
	 * for an empty file; is_open therefore turns false at end of file.
	 */
	private transient BufferedReader reader;
	/**
	 * The lookahead line: non-null exactly when another line can be returned, and null at end of
	 * file or after close.
	 */
	private String nextLine;
	private String file = "";
	/**
	 * Lines returned by readLine since the last open; peekLine leaves it unchanged, and close does
	 * not reset it.
	 */
	private long lineNumber;

	public TextFileReaderObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper wrapper) {
		super(runtimeEnvironment, wrapper, "TextFileReader");
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return STATIC_NATIVE_METHODS;
	}

	/**
	 * Opens a UTF-8 text file and reads the first line.
	 *
	 * @param newFile path of the file to open
	 * @return true when the file has been opened; false when the path is empty or the file cannot be read
	 */
	public synchronized boolean open(String newFile) {
		close();
		// The path is stored before it is checked, so file reports the requested path even when
		// opening fails.
		file = newFile == null ? "" : newFile;
		lineNumber = 0;
		if (file.isEmpty()) {
			return false;
		}
		try {
			// Decoding is strict UTF-8: a malformed byte sequence raises an IOException, here for
			// the first line or later in readLine.
			reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8);
			nextLine = reader.readLine();
			// An empty file still counts as opened and returns true, but the handle is released at
			// once and hasNext is false.
			if (nextLine == null) {
				closeReader();
			}
			return true;
		} catch (IOException ex) {
			// close clears both reader and nextLine, so a failed open leaves nothing readable.
			close();
			return false;
		}
	}

	/**
	 * Returns whether another line is available.
	 *
	 * @return true when another line can be read
	 */
	public synchronized boolean hasNext() {
		return nextLine != null;
	}

	/**
	 * Reads and advances past the next line.
	 *
	 * @return the line as a string, or undefined at the end
	 */
	public synchronized ZPEType readLine() {
		if (nextLine == null) {
			return ZPE.UNDEFINED;
		}
		String result = nextLine;
		// Incremented when a line is handed out, so after the first readLine the count is 1, the
		// 1-based number of the returned line.
		lineNumber++;
		try {
			nextLine = reader.readLine();
			if (nextLine == null) {
				// End of file reached: the handle is released now, but result is still returned;
				// nextLine is already null, so later calls give undefined.
				closeReader();
			}
		} catch (IOException ex) {
			// A read error discards the reader and the lookahead, so the line just taken is not
			// returned and hasNext becomes false.
			close();
			throw new ZPERuntimeException("Could not read the text file: " + ex.getMessage());
		}
		return new ZPEString(result);
	}

	/**
	 * Returns the current lookahead line without advancing.
	 *
	 * @return the next line, or undefined at the end
	 */
	public synchronized ZPEType peekLine() {
		return nextLine == null ? ZPE.UNDEFINED : new ZPEString(nextLine);
	}

	/**
	 * Closes the reader and releases its file handle.
	 *
	 * @return true when the reader has been closed cleanly
	 */
	public synchronized boolean close() {
		boolean closed = true;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				closed = false;
			}
		}
		reader = null;
		nextLine = null;
		return closed;
	}

	/**
	 * Unlike close, this keeps nextLine and ignores close errors. It is used when the end is
	 * reached.
	 */
	private void closeReader() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		reader = null;
	}

	private abstract static class ReaderMethod implements ZPEObjectNativeMethod {
		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}
	}

	private abstract static class OpenReaderMethod extends ReaderMethod {
		@Override
		public String[] getParameterNames() {
			return new String[] { "file" };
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
			// Opening reads from the file system, so it requires permission level 4, while every
			// other command uses 0.
			return 4;
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEBoolean(((TextFileReaderObject) owner).open(args.get("file").toString()));
		}
	}

	private static final class ConstructCommand extends OpenReaderMethod {
		@Override public String getName() { return "_construct"; }
	}

	private static final class OpenCommand extends OpenReaderMethod {
		@Override public String getName() { return "open"; }
	}

	private static final class HasNextCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "has_next"; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEBoolean(((TextFileReaderObject) owner).hasNext());
		}
	}

	private static final class ReadLineCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "read_line"; }
		@Override public byte[] returnTypes() { return new byte[] { 119, -3 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return ((TextFileReaderObject) owner).readLine();
		}
	}

	private static final class PeekLineCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "peek_line"; }
		@Override public byte[] returnTypes() { return new byte[] { 119, -3 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return ((TextFileReaderObject) owner).peekLine();
		}
	}

	private static final class CloseCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "close"; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEBoolean(((TextFileReaderObject) owner).close());
		}
	}

	private static final class IsOpenCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "is_open"; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Goes false at end of file even when the script never called close, because
			// closeReader drops the reader there.
			return new ZPEBoolean(((TextFileReaderObject) owner).reader != null);
		}
	}

	private static final class LineNumberCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "line_number"; }
		@Override public byte[] returnTypes() { return new byte[] { 120 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			// Counts lines returned so far, not the position of the buffered lookahead line.
			return new ZPENumber(Long.valueOf(((TextFileReaderObject) owner).lineNumber));
		}
	}

	private static final class FileCommand extends ReaderMethod {
		@Override public String[] getParameterNames() { return new String[0]; }
		@Override public String[] getParameterTypes() { return new String[0]; }
		@Override public String getName() { return "file"; }
		@Override public byte[] returnTypes() { return new byte[] { 119 }; }
		@Override public ZPEType run(HashMap<String, ZPEType> args, ZPEObject owner) {
			return new ZPEString(((TextFileReaderObject) owner).file);
		}
	}
}
