/*
 * Swing console pane that runs ZPE programs or arbitrary commands, shows their output in colour,
 * and lets the user type input to the running program. runAsProcess and runCommand start an
 * external process, pass its stdout and stderr to reader threads in pushStreamToTextArea, and
 * start a waiter thread that notifies ProcessFinishedListeners and prints the exit code.
 * runOverSocket instead streams lines from a local socket. All of these share currentProcess,
 * processWriter, finished and inputStartOffset. Each output chunk moves inputStartOffset to the
 * end of the document. The key listener allows typing only after that offset and writes the line
 * to processWriter when Enter is pressed.
 */
package solnotra.zpe.gui.editor;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPEDebugger;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ConsoleOutputTextArea extends JTextPane {

  private static final long serialVersionUID = 1L;
  private static final ZenithJSONParser jsonParser = new ZenithJSONParser();
  private final StyledDocument doc;
  private final Style keyStyle;
  private final Style warningStyle;
  private final Style additionalStyle;
  private final Style outputStyle;
  private final Style errorStyle;
  private final Style assertStyle;
  private final Style inputStyle;
  private final ArrayList<ProcessFinishedListener> processFinishedListeners = new ArrayList<>();
  /**
   * Reset to false when a process starts, and set to true by the waiter thread or by a reader
   * thread once its stream ends. While it is false, every output chunk turns editing back on so
   * the user can answer.
   */
  boolean finished;
  /**
   * Process from the latest runAsProcess or runCommand call; reader threads read this field again
   * when their stream ends.
   */
  private Process currentProcess;
  /**
   * Target of typed input: the latest process's stdin, or the socket in runOverSocket. It stays
   * null until one of them starts.
   */
  private BufferedWriter processWriter;
  /**
   * Offset in the document where the current "input region" begins. Any text inserted before this
   * is system output.
   */
  private int inputStartOffset = 0;

  public ConsoleOutputTextArea(String text, Color foreground) {
    super();

    setBorder(new EmptyBorder(10, 10, 10, 10));

    setFont(new Font("Monospaced", Font.PLAIN, 12));
    setBackground(Color.BLACK);
    setCaretColor(Color.WHITE);

    // Read-only at first; editing is turned on only once output arrives from a run that has not
    // finished.
    setEditable(false);

    doc = getStyledDocument();
    outputStyle = doc.addStyle("output", null);
    StyleConstants.setForeground(outputStyle, Color.WHITE);

    keyStyle = doc.addStyle("key", null);
    StyleConstants.setForeground(keyStyle, new Color(0, 200, 0));

    warningStyle = doc.addStyle("warning", null);
    StyleConstants.setForeground(warningStyle, new Color(255, 128, 0));

    additionalStyle = doc.addStyle("additional", null);
    StyleConstants.setForeground(additionalStyle, new Color(181, 181, 181));

    errorStyle = doc.addStyle("error", null);
    StyleConstants.setForeground(errorStyle, new Color(200, 0, 0));

    assertStyle = doc.addStyle("assert", null);
    StyleConstants.setForeground(assertStyle, new Color(139, 0, 255));

    inputStyle = doc.addStyle("input", null);
    StyleConstants.setForeground(inputStyle, Color.CYAN);

    // keyTyped inserts each character itself, in inputStyle, and consumes the event, so typed text
    // is coloured differently from program output.
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        if (!isEditable()) {
          return;
        }

        // Control characters such as Enter and Backspace are dropped here because keyPressed
        // handles them.
        if (getCaretPosition() < inputStartOffset || Character.isISOControl(e.getKeyChar())) {
          e.consume();
          return;
        }

        try {
          int pos = getCaretPosition();
          doc.insertString(pos, String.valueOf(e.getKeyChar()), inputStyle);
          setCaretPosition(pos + 1);
          e.consume();
        } catch (BadLocationException ignore) {
        }
      }

      @Override
      public void keyPressed(KeyEvent e) {
        if (!isEditable()) {
          e.consume();
          return;
        }

        // With the caret in the output area, a non-navigation key jumps the caret to the end and
        // is swallowed. Arrows, Shift and Control still move through or select the output.
        if (getCaretPosition() < inputStartOffset) {
          if (!isNavKey(e)) {
            setCaretPosition(doc.getLength());
            e.consume();
          }
        }

        // Stops Backspace at the input boundary, so output text before inputStartOffset cannot be
        // deleted.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE
            && getCaretPosition() <= inputStartOffset) {
          e.consume();
        }

        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          e.consume();
          try {
            // The input is everything from inputStartOffset to the end. Example: document length
            // 120 and offset 100 give a 20-character line, which is then trimmed.
            int inputLen = doc.getLength() - inputStartOffset;
            String inputLine = doc.getText(inputStartOffset, inputLen).trim();

            // This newline does not move inputStartOffset; the next output chunk moves it.
            appendStyled("\n", inputStyle);

            // Input stays locked until the program writes more output.
            setEditable(false);
            // Null before any run has started, in which case the typed line is only echoed.
            if (processWriter != null) {
              processWriter.write(inputLine);
              processWriter.newLine();
              processWriter.flush();
            }

          } catch (Exception ex) {
            setEditable(false);
          }
        }
      }
    });
  }

  public Process getProcess() {
    return currentProcess;
  }

  public void destroyCurrentProcess() {
    // The waiter thread holds its own reference to the process, so it still reports the exit after
    // this field is cleared.
    if (currentProcess != null) {
      currentProcess.destroy();
      currentProcess = null;
    }
  }

  public void addProcessFinishedListener(ProcessFinishedListener listener) {
    processFinishedListeners.add(listener);

    // The listener is called at once only when finished is already true and currentProcess is
    // still alive; otherwise it waits for the next exit.
    if (listener != null && finished && currentProcess != null && currentProcess.isAlive()) {
      listener.onProcessFinished();
    }
  }

  private boolean isNavKey(KeyEvent e) {
    int k = e.getKeyCode();
    // These keys may move the caret inside the output area without being redirected to the end.
    return k == KeyEvent.VK_LEFT || k == KeyEvent.VK_RIGHT
        || k == KeyEvent.VK_UP || k == KeyEvent.VK_DOWN
        || k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL;
  }

  public void runAsProcess(Path file, boolean debug, boolean useNativeWhenAvailable, String extras) {
    // Same as the full overload with no resource root.
    runAsProcess(file, null, debug, useNativeWhenAvailable, extras);
  }

  /**
   * Runs any command with stderr kept apart from stdout, so each stream gets its own style. The
   * description, if not blank, is printed first in the grey additional style.
   */
  public void runCommand(List<String> command, File workingDirectory, String description, boolean clear) {
    if (clear) {
      this.setText("");
    }

    this.setEditable(false);

    if (description != null && !description.isBlank()) {
      appendStyled(description + "\n\n", additionalStyle);
    }

    try {
      ProcessBuilder builder = new ProcessBuilder(command)
          .redirectErrorStream(false);
      // The working directory is used only when it names an existing directory; otherwise the
      // process inherits the current one.
      if (workingDirectory != null && workingDirectory.isDirectory()) {
        builder.directory(workingDirectory);
      }

      // Reset before start so the reader threads allow input for the new run.
      finished = false;
      final long start = System.currentTimeMillis();

      currentProcess = builder.start();
      Process process = currentProcess;
      processWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

      pushStreamToTextArea(process.getErrorStream(), errorStyle);
      pushStreamToTextArea(process.getInputStream(), outputStyle);

      // Waiter thread: sets finished before calling the listeners, and calls them on this thread,
      // not the Swing thread.
      new Thread(() -> {
        try {
          int exitCode = process.waitFor();
          long elapsed = System.currentTimeMillis() - start;
          finished = true;

          for (ProcessFinishedListener listener : processFinishedListeners) {
            listener.onProcessFinished();
          }

          SwingUtilities.invokeLater(() -> {
            appendStyled("\n\nProcess exited with code " + exitCode + " after " + elapsed + " ms.", keyStyle);
            setEditable(false);
          });
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
        }
      }, "language-frontend-process-wait").start();
    } catch (IOException exception) {
      // If the process never started, no reader or waiter threads exist for this call.
      appendStyled("[Error starting process: " + exception.getMessage() + "]\n", errorStyle);
    }
  }

  /**
   * Chooses how to launch the file. The native binary from ZPEHelperFunctions.getBinaryPath() is
   * used when it exists and useNativeWhenAvailable is set; otherwise "java -jar" runs the first
   * jar path that can be found. In debug mode a server socket is opened on a fixed port, and the
   * port is passed to the child. A valid resourceRoot is passed as an argument and is also used as
   * the working directory.
   */
  public void runAsProcess(Path file, Path resourceRoot, boolean debug, boolean useNativeWhenAvailable, String extras) {
    this.setText("");
    this.setEditable(false);

    ServerSocket debugServer = null;
    int debugPort = -1;

    appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

    try {
      // Open the debug server on a fixed port
      if (debug) {
        // If the port is already taken, this throws an IOException, which the catch below reports
        // as a start error.
        debugServer = new ServerSocket(45678);
        debugPort = debugServer.getLocalPort();
        appendStyled("Opening debug server on port " + debugPort + "\n\n", additionalStyle);
      }

      ProcessBuilder pb;

      if (new File(ZPEHelperFunctions.getBinaryPath()).exists() && useNativeWhenAvailable) {
        // "-d" starts a debug run and "-r" a plain run; the Java launcher uses the same pair.
        String action = debug ? "-d" : "-r";

        List<String> args = new ArrayList<>();
        args.add(ZPEHelperFunctions.getBinaryPath());
        args.add(action);
        args.add(file.toAbsolutePath().toString());
        if (resourceRoot != null && Files.isDirectory(resourceRoot)) {
          args.add("-resource-root");
          args.add(resourceRoot.toAbsolutePath().toString());
        }
        if (extras != null && !extras.isEmpty()) {
          // The extras string is split on whitespace, as in the Java path below.
          args.addAll(Arrays.asList(extras.trim().split("\\s+")));
        }
        args.add("--silent");
        if (debug) {
          args.add("--use_zpe_events");
          // The native binary gets the port as one "-debug_port=N" argument, while the Java
          // launcher below gets "-port" and N as two arguments.
          args.add("-debug_port=" + debugPort);
        }
        pb = new ProcessBuilder(args);
        appendStyled("Running using ZPE native binary (" + ZPEHelperFunctions.getBinaryPath() + ").\n\n", keyStyle);

      } else {
        String cPath;

        // Jar lookup order: the jar exec path if it is non-empty and exists, then zpe.jar under
        // the install path, then the executable path without a check.
        if (!ZPEInstance.getJarExecPath().isEmpty() && new File(ZPEInstance.getJarExecPath()).exists()) {
          cPath = ZPEInstance.getJarExecPath();
        } else if (new File(ZPEInstance.getInstallPath() + "zpe.jar").exists()) {
          cPath = ZPEInstance.getInstallPath() + "zpe.jar";
        } else {
          cPath = ZPEInstance.getExecutablePath();
        }

        // Example: "/C:/tools/zpe.jar" becomes "C:/tools/zpe.jar" on Windows.
        if (HelperFunctions.isWindows() && cPath.startsWith("/")) {
          cPath = cPath.substring(1);
        }

        appendStyled("Running using ZPE Java binary (" + cPath + ").\n\n", keyStyle);

        List<String> args = new ArrayList<>();

        args.add("java");
        args.add("-jar");
        args.add(cPath);

        args.add(debug ? "-d" : "-r");
        args.add(file.toAbsolutePath().toString());
        if (resourceRoot != null && Files.isDirectory(resourceRoot)) {
          args.add("-resource-root");
          args.add(resourceRoot.toAbsolutePath().toString());
        }
        args.add("--silent");

        if (debug) {
          args.add("--use_zpe_events");
          args.add("-port");
          args.add(debugPort + "");
        }

        if (extras != null && !extras.isEmpty()) {
          args.addAll(Arrays.asList(extras.trim().split("\\s+")));
        }

        pb = new ProcessBuilder(args);
      }

      if (resourceRoot != null && Files.isDirectory(resourceRoot)) {
        pb.directory(resourceRoot.toFile());
      }

      // Reset before start so the reader threads allow input for the new run.
      finished = false;

      final long start = System.currentTimeMillis();

      currentProcess = pb.start();

      // Output reader
      pushStreamToTextArea(currentProcess.getErrorStream(), errorStyle);
      processWriter = new BufferedWriter(new OutputStreamWriter(currentProcess.getOutputStream()));

      pushStreamToTextArea(currentProcess.getInputStream(), outputStyle);

      Process process = currentProcess;
      ServerSocket finalDebugServer = debugServer;

      // compareAndSet lets the first caller through and turns back any later one.
      final AtomicBoolean notified = new AtomicBoolean(false);

      // The debugger is attached only when the server socket opened.
      if (debug && finalDebugServer != null) {
        ZPEDebugger.respond(finalDebugServer);
      }

      // Wait for the process and clean up when done
      AtomicBoolean _exited = new AtomicBoolean(false);
      new Thread(() -> {
        try {
          int exitCode = process.waitFor();

          long end = System.currentTimeMillis();

          // The debug server is closed as soon as the process exits, before the notification
          // guard.
          if (finalDebugServer != null) {
            try {
              finalDebugServer.close();
            } catch (IOException ignored) {
            }
          }

          if (!notified.compareAndSet(false, true)) {
            return;
          }

          for (ProcessFinishedListener listener : processFinishedListeners) {
            listener.onProcessFinished();
          }

          // Here finished is set after the listeners run, while runCommand sets it before them.
          finished = true;
          SwingUtilities.invokeLater(() -> {
            this.setEditable(true);

            appendStyled("\n\nProcess exited with code " + exitCode + ". Executed parse, compile and execute stages for "
                    + (end - start) + " ms.",
                keyStyle
            );

            // The pane ends read-only once the exit line is shown.
            this.setEditable(false);
          });

        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }, "zpe-process-wait").start();

    } catch (IOException e) {
      // Closes the debug server so the fixed port is free for the next run.
      if (debugServer != null) {
        try {
          debugServer.close();
        } catch (IOException ignored) {
        }
      }
      appendStyled("[Error starting process]\n", outputStyle);
      e.printStackTrace();
    }
  }

  /**
   * Sends the file to a server on localhost port 9342 as one "/file=<path>" line, then shows each
   * reply line until the server closes the stream. No Process is involved, so currentProcess and
   * finished stay as they were and no listener is notified.
   */
  public void runOverSocket(Path file) {
    this.setText("");
    this.setEditable(false);

    appendStyled("Running ZPE Lite on localhost socket 9342\n\n", additionalStyle);
    appendStyled("Using temporary file " + file.toAbsolutePath() + "\n\n", additionalStyle);

    long start = System.currentTimeMillis();

    new Thread(() -> {
    try (Socket socket = new Socket("localhost", 9342);
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
      // Input writer
      processWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

      String cmd = "/file=" + file.toAbsolutePath();

      out.println(cmd);

      String line;

      // This is the only reader of the socket stream; each line is appended on the Swing thread.
      while ((line = in.readLine()) != null) {
        String text = line + "\n";
        SwingUtilities.invokeLater(() -> {
          appendStyled(text, outputStyle);
          // After each line the input region starts at the end, and typing is allowed.
          this.setCaretPosition(doc.getLength());
          inputStartOffset = doc.getLength();
          setEditable(true);
        });
      }

      // Timing covers the run until the server closes the connection.
      long end = System.currentTimeMillis();

      SwingUtilities.invokeLater(() -> appendStyled("Executed parse, compile and execute stages for " + (end - start) + " ms.", keyStyle));
    } catch (IOException e) {
      e.printStackTrace();
    }
    }, "zpe-socket-run").start();

  }

  /**
   * Reads on its own thread and moves each chunk to the Swing thread; it is used for stdout and
   * stderr.
   */
  private void pushStreamToTextArea(InputStream inputStream, Style style) {
    new Thread(() -> {
      try (InputStreamReader reader = new InputStreamReader(inputStream)) {
        // A read can stop partway through an escape sequence, which the carry below repairs.
        char[] buffer = new char[256];
        String ansiCarry = ""; // keep incomplete ANSI sequences between chunks
        int length;

        while ((length = reader.read(buffer)) != -1) {
          String rawChunk = ansiCarry + new String(buffer, 0, length);
          ansiCarry = "";

          // Check for incomplete ANSI color code at end of chunk
          int lastEscape = rawChunk.lastIndexOf('\u001B');
          if (lastEscape >= 0) {
            // If we see a full color code, keep; else, save incomplete at end to next loop
            if (rawChunk.indexOf('m', lastEscape) < 0) {
              ansiCarry = rawChunk.substring(lastEscape);
              rawChunk = rawChunk.substring(0, lastEscape);
            }
          }

          // Removes every sequence made of ESC, '[', digits or semicolons, and 'm'.
          String outputChunk = rawChunk
              .replaceAll("\\u001B\\[[;\\d]*m", "");

          // The raw text is kept for choosing the style, since the stripped text no longer
          // contains the codes.
          String styleChunk = rawChunk;

          // A chunk made only of escape codes is dropped, and its codes do not carry over to the
          // next chunk.
          if (outputChunk.isEmpty()) {
            continue;
          }

          SwingUtilities.invokeLater(() -> {
            Style actualStyle = style;

            setEditable(false);

            // Decide style by console-capable ANSI if present
            if (styleChunk.contains("\u001b[31m")) {
              actualStyle = errorStyle;
            } else if (styleChunk.contains("\u001b[32m")) {
              actualStyle = keyStyle;
            } else if (styleChunk.contains("\u001b[33m")) {
              actualStyle = warningStyle;
            } else if (styleChunk.contains("\u001b[35m")) {
              actualStyle = assertStyle;
            } else if (styleChunk.contains("\u001b[36m")) {
              actualStyle = inputStyle;
            } else if (styleChunk.contains("\u001b[37m")) {
              actualStyle = outputStyle;
            }

            // Fallback
            if (outputChunk.startsWith("Assertion failure exception caused by")) {
              actualStyle = assertStyle;
            }

            if (outputChunk.startsWith("Assertion") && outputChunk.contains("passed on line")) {
              actualStyle = keyStyle;
            }

            if (outputChunk.startsWith("ZPE WARNING : ")) {
              actualStyle = warningStyle;
            }

            // Append the chunk without its ANSI codes
            appendStyled(outputChunk, actualStyle);
            this.setCaretPosition(doc.getLength());

            // After every append, input must start after this point.
            inputStartOffset = doc.getLength();

            // Input is allowed only while the run is still going.
            if (!finished) {
              setEditable(true);
              requestFocusInWindow();
            }
          });
        }

        // The field is read when the stream ends, so this waits on whatever process is current at
        // that moment.
        if (currentProcess != null) {
          currentProcess.waitFor();
          SwingUtilities.invokeLater(() -> {
            // Both the stdout and stderr readers reach this point; the first to run sets finished,
            // so the message appears at most once, and not at all if the waiter thread has already
            // set it.
            if (!finished) {
              finished = true;
              appendStyled("\n[Process finished]\n", outputStyle);
            }
            setEditable(false);
          });
        }

      } catch (IOException | InterruptedException e) {
        // Unlike chunk output, this error line is appended from the reader thread itself.
        appendStyled("[Error reading output]\n", outputStyle);
      }
    }).start();
  }

  private void appendStyled(String str, Style style) {
    try {
      // Inserting into the document model works whether or not the pane is editable, so output
      // appears even while typing is locked.
      doc.insertString(doc.getLength(), str, style);
    } catch (BadLocationException ignored) {
    }
  }

  /**
   * Called on a background waiter thread, not the Swing thread, so UI work in an implementation
   * needs invokeLater.
   */
  public interface ProcessFinishedListener {
    void onProcessFinished();
  }

}
