package solnotra.zpe.gui;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Quickfire: a small window with one line of YASS. Enter runs the line in a runtime of its own and
 * shows what it printed and the value it gave; the next line starts afresh. The window is drawn in
 * the {@code QUICK_COMMAND_COLOR} setting; Escape closes it and ends the program.
 */
public class CommandWindow extends JFrame {

    private final JTextField command = new JTextField();
    private final JTextArea output = new JTextArea(6, 50);

    /**
     * Builds the window; it is shown by the caller.
     */
    public CommandWindow() {
        super("ZPE Quickfire");
        Color accent = Color.decode(ZPEInstance.QUICK_COMAMND_COLOR);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setBackground(accent);
        header.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        JLabel prompt = new JLabel("»");
        prompt.setForeground(Color.white);
        prompt.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 22));
        header.add(prompt, BorderLayout.WEST);
        command.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 18));
        command.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        command.setCaretColor(accent);
        command.addActionListener(e -> runLine());
        header.add(command, BorderLayout.CENTER);

        output.setEditable(false);
        output.setFocusable(false);
        output.setFont(new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 14));
        output.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JScrollPane scroll = new JScrollPane(output);
        scroll.setBorder(BorderFactory.createMatteBorder(0, 3, 3, 3, accent));

        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getRootPane().registerKeyboardAction(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                command.requestFocusInWindow();
            }
        });
        pack();
        setSize(640, getHeight());
        setLocationRelativeTo(null);
    }

    /**
     * Runs the line on a worker thread, so a long line leaves the window responsive.
     */
    private void runLine() {
        String line = command.getText();
        if (line.isBlank()) {
            return;
        }
        command.setEnabled(false);
        output.setText("");
        Thread worker = new Thread(() -> {
            String result = run(line);
            SwingUtilities.invokeLater(() -> {
                output.setText(result);
                command.setEnabled(true);
                command.selectAll();
                command.requestFocusInWindow();
            });
        }, "zpe-quickfire");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs one line of YASS.
     *
     * @return what it printed, then "= value" when it gave a value, or the error
     */
    static String run(String line) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
        runtime.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        try {
            ZPEType value = ZPEKit.interpret(runtime, line, new ZPEType[0], ZPEInstance.CASE_INSENSITIVE);
            text.append(printed.toString(StandardCharsets.UTF_8));
            if (value != null && !(value instanceof Undefined)) {
                text.append("= ").append(value);
            }
        } catch (Exception e) {
            text.append(printed.toString(StandardCharsets.UTF_8)).append("Error: ").append(e.getMessage());
        }
        return text.toString();
    }
}
