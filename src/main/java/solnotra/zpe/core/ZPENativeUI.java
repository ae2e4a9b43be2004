package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The native UI behind the UI object, in Swing. Windows, controls, menus, layouts and callbacks
 * are reached through numeric handles (never 0). Every change to a component runs on the event
 * dispatch thread; callbacks run there too, with the runtime that registered them.
 */
public class ZPENativeUI {

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final String LAYOUT = "zpe.layout";
    private static final String FILL = "zpe.fill";
    private static final String SPACING = "zpe.spacing";
    private static final String SIZE = "zpe.size";
    private static final String GROW = "zpe.grow";
    private static Image applicationIcon;

    private ZPENativeUI() {
    }

    /** A window and what belongs to it. */
    private static final class UIWindow {
        final JFrame frame = new JFrame();
        final JPanel content = new JPanel();
        final Map<Component, double[]> constraints = new HashMap<>();
        final int[] limits = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
        JMenu applicationMenu;
    }

    /** A function of a script and the runtime it runs in. */
    private record Callback(ZPERuntimeEnvironment runtime, ZPEType function) {
        void fire(ZPEType... arguments) {
            try {
                ((ZPECallable) function).invoke(runtime, arguments);
            } catch (Exception | ExceptionInInitializerError failure) {
                ZPE.log("UI callback failed: " + failure);
                System.err.println("UI callback failed: " + failure.getMessage());
            }
        }
    }

    /** One data series of a chart. */
    private record Series(String name, double[] values, Color colour) {
    }

    /** A line, bar or pie chart. */
    private static final class Chart extends JComponent {
        final String type;
        final List<Series> series = new ArrayList<>();
        String title = "";
        String[] labels = new String[0];
        boolean legend = true;

        Chart(String type) {
            this.type = type;
            setPreferredSize(new Dimension(320, 220));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getBackground() == null ? Color.WHITE : getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.BLACK);
            g.drawString(title, 8, 16);
            int left = 30;
            int top = 24;
            int width = getWidth() - left - (legend ? 100 : 10);
            int height = getHeight() - top - 24;
            double max = 0;
            for (Series s : series) {
                for (double v : s.values) {
                    max = Math.max(max, Math.abs(v));
                }
            }
            if (type.equals("pie") && !series.isEmpty()) {
                double[] values = series.get(0).values;
                double total = 0;
                for (double v : values) {
                    total += Math.abs(v);
                }
                double angle = 90;
                for (int i = 0; i < values.length && total > 0; i++) {
                    double sweep = 360 * Math.abs(values[i]) / total;
                    g.setColor(Color.getHSBColor(i / (float) values.length, 0.6f, 0.9f));
                    int d = Math.min(width, height);
                    g.fillArc(left, top, d, d, (int) Math.round(angle), -(int) Math.round(sweep));
                    angle -= sweep;
                }
            } else {
                g.drawLine(left, top + height, left + width, top + height);
                g.drawLine(left, top, left, top + height);
                for (int s = 0; s < series.size() && max > 0; s++) {
                    Series line = series.get(s);
                    g.setColor(line.colour != null ? line.colour : Color.getHSBColor(s / (float) series.size(), 0.7f, 0.8f));
                    int n = line.values.length;
                    for (int i = 0; i < n; i++) {
                        int x = left + (int) ((i + 0.5) * width / n);
                        int y = top + height - (int) (line.values[i] / max * height);
                        if (type.equals("bar")) {
                            int bar = Math.max(1, width / n / (series.size() + 1));
                            g.fillRect(x - bar * series.size() / 2 + s * bar, y, bar, top + height - y);
                        } else if (i > 0) {
                            g.setStroke(new BasicStroke(2));
                            g.drawLine(left + (int) ((i - 0.5) * width / n), top + height - (int) (line.values[i - 1] / max * height), x, y);
                        }
                    }
                }
            }
            g.setColor(Color.DARK_GRAY);
            for (int i = 0; i < labels.length && !type.equals("pie"); i++) {
                g.drawString(labels[i], left + (int) ((i + 0.3) * width / labels.length), top + height + 16);
            }
            for (int s = 0; s < series.size() && legend; s++) {
                g.drawString(series.get(s).name, getWidth() - 95, top + 14 + s * 16);
            }
        }
    }

    /**
     * The layout of a window's content: a layout panel fills the window, a control with
     * constraints is placed by them and any other control keeps its bounds.
     */
    private static final class WindowLayout implements LayoutManager {
        private final UIWindow window;

        WindowLayout(UIWindow window) {
            this.window = window;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
            window.constraints.remove(comp);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return parent.getSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(0, 0);
        }

        @Override
        public void layoutContainer(Container parent) {
            for (Component child : parent.getComponents()) {
                double[] c = window.constraints.get(child);
                if (child instanceof JComponent j && j.getClientProperty(LAYOUT) != null) {
                    child.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                } else if (c != null) {
                    int[] x = axis(c[0], c[2], c[4], c[6], parent.getWidth());
                    int[] y = axis(c[1], c[3], c[5], c[7], parent.getHeight());
                    child.setBounds(x[0], y[0], x[1], y[1]);
                }
            }
        }

        /** Start and size on one axis from the two given of start, end, size and centre offset. */
        private static int[] axis(double start, double end, double size, double centre, int total) {
            if (!Double.isNaN(centre)) {
                double middle = total / 2.0 + centre;
                if (Double.isNaN(size)) {
                    size = Double.isNaN(start) ? 2 * (total - end - middle) : 2 * (middle - start);
                }
                return new int[]{(int) Math.round(middle - size / 2), (int) Math.round(size)};
            }
            if (Double.isNaN(start)) {
                return new int[]{(int) Math.round(total - end - size), (int) Math.round(size)};
            }
            if (Double.isNaN(size)) {
                return new int[]{(int) Math.round(start), (int) Math.round(total - start - end)};
            }
            return new int[]{(int) Math.round(start), (int) Math.round(size)};
        }
    }

    /** True when a display is available (the JVM is not headless). */
    public static boolean available() {
        return !GraphicsEnvironment.isHeadless();
    }

    private static <T> T edt(Callable<T> action) {
        if (!available()) {
            throw new ZPERuntimeException("The native UI is not available: there is no display.");
        }
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ZPERuntimeException(e.getMessage());
            }
        }
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = action.call();
                } catch (Exception e) {
                    result[0] = e instanceof RuntimeException r ? r : new ZPERuntimeException(e.getMessage());
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ZPERuntimeException("Interrupted while waiting for the UI.");
        } catch (InvocationTargetException e) {
            throw new ZPERuntimeException(String.valueOf(e.getCause()));
        }
        if (result[0] instanceof RuntimeException failure) {
            throw failure;
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static void run(Runnable action) {
        edt(() -> {
            action.run();
            return null;
        });
    }

    private static long register(Object value) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, value);
        return handle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object value = HANDLES.get(handle);
        if (!type.isInstance(value)) {
            throw new ZPERuntimeException("The UI handle " + handle + " is not a " + type.getSimpleName() + ".");
        }
        return type.cast(value);
    }

    private static JComponent control(long handle) {
        return get(handle, JComponent.class);
    }

    /** The component that is placed in a container: the scroll pane around a control, if any. */
    private static JComponent outer(JComponent control) {
        return control.getParent() instanceof JViewport ? (JComponent) control.getParent().getParent() : control;
    }

    /** Adds a new control to a window under the controls already there, or at the bounds given. */
    private static long add(long window, JComponent control, boolean scroll, int[] bounds) {
        return edt(() -> {
            UIWindow w = get(window, UIWindow.class);
            JComponent placed = scroll ? new JScrollPane(control) : control;
            Dimension size = placed.getPreferredSize();
            if (bounds != null) {
                placed.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                int y = 8;
                for (Component other : w.content.getComponents()) {
                    y = Math.max(y, other.getY() + other.getHeight() + 4);
                }
                placed.setBounds(8, y, Math.max(size.width, 140), size.height);
            }
            w.content.add(placed);
            w.content.revalidate();
            w.content.repaint();
            return register(control);
        });
    }

    private static long add(long window, JComponent control) {
        return add(window, control, false, null);
    }

    private static Color colour(String text) {
        String value = text.trim();
        try {
            return Color.decode(value.startsWith("#") ? value : "#" + value);
        } catch (NumberFormatException notHex) {
            try {
                return (Color) Color.class.getField(value.toLowerCase(Locale.ROOT)).get(null);
            } catch (ReflectiveOperationException unknown) {
                throw new ZPERuntimeException("Unknown colour `" + text + "`.");
            }
        }
    }

    /** Creates a hidden window of the given size and returns its handle. */
    public static long createWindow(String title, int width, int height) {
        return edt(() -> {
            UIWindow w = new UIWindow();
            w.frame.setTitle(title);
            w.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            w.content.setLayout(new WindowLayout(w));
            w.frame.setContentPane(w.content);
            w.frame.setSize(width, height);
            w.frame.setLocationByPlatform(true);
            if (applicationIcon != null) {
                w.frame.setIconImage(applicationIcon);
            }
            w.frame.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    Dimension size = w.frame.getSize();
                    int cw = Math.min(size.width, w.limits[2]);
                    int ch = Math.min(size.height, w.limits[3]);
                    if (cw != size.width || ch != size.height) {
                        w.frame.setSize(cw, ch);
                    }
                }
            });
            return register(w);
        });
    }

    /** Closes every window and forgets every handle. */
    public static void stop() {
        if (!available()) {
            return;
        }
        run(() -> {
            for (Object value : HANDLES.values()) {
                if (value instanceof UIWindow w) {
                    w.frame.dispose();
                }
            }
            HANDLES.clear();
        });
    }

    private static JMenuBar menuBar(UIWindow w) {
        if (w.frame.getJMenuBar() == null) {
            w.frame.setJMenuBar(new JMenuBar());
        }
        return w.frame.getJMenuBar();
    }

    /** Adds a menu to the window's menu bar. */
    public static long createMenu(long window, String title) {
        return edt(() -> {
            JMenu menu = new JMenu(title);
            menuBar(get(window, UIWindow.class)).add(menu);
            get(window, UIWindow.class).frame.revalidate();
            return register(menu);
        });
    }

    /** The application menu (named after the window, first in its menu bar). */
    public static long getApplicationMenu(long window) {
        return edt(() -> {
            UIWindow w = get(window, UIWindow.class);
            if (w.applicationMenu == null) {
                w.applicationMenu = new JMenu(w.frame.getTitle());
                menuBar(w).add(w.applicationMenu, 0);
                w.frame.revalidate();
            }
            for (Map.Entry<Long, Object> entry : HANDLES.entrySet()) {
                if (entry.getValue() == w.applicationMenu) {
                    return entry.getKey();
                }
            }
            return register(w.applicationMenu);
        });
    }

    /** Shows a message and waits until it is closed. */
    public static void showAlert(long window, String title, String message) {
        run(() -> JOptionPane.showMessageDialog(get(window, UIWindow.class).frame, message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    /** Asks a yes/no question; true for yes. */
    public static boolean showConfirmDialog(long window, String title, String message) {
        return edt(() -> JOptionPane.showConfirmDialog(get(window, UIWindow.class).frame, message, title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
    }

    /** Asks for a line of text; an empty string when cancelled. */
    public static String showInputDialog(long window, String title, String message) {
        return edt(() -> {
            String text = JOptionPane.showInputDialog(get(window, UIWindow.class).frame, message, title, JOptionPane.QUESTION_MESSAGE);
            return text == null ? "" : text;
        });
    }

    private static String choose(long window, String title, int mode, boolean save, String name) {
        return edt(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(mode);
            if (name != null) {
                chooser.setSelectedFile(new File(name));
            }
            JFrame frame = get(window, UIWindow.class).frame;
            int answer = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
            return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : "";
        });
    }

    /** Lets the user pick a file; its path, or an empty string when cancelled. */
    public static String showOpenFileDialog(long window, String title) {
        return choose(window, title, JFileChooser.FILES_ONLY, false, null);
    }

    /** Lets the user pick where to save, starting from the given name; the path or "". */
    public static String showSaveFileDialog(long window, String title, String name) {
        return choose(window, title, JFileChooser.FILES_ONLY, true, name);
    }

    /** Lets the user pick a folder; its path, or an empty string when cancelled. */
    public static String showOpenDirectoryDialog(long window, String title) {
        return choose(window, title, JFileChooser.DIRECTORIES_ONLY, false, null);
    }

    /** Keeps a script function so that UI events can call it; returns its handle. */
    public static long registerCallback(ZPERuntimeEnvironment runtime, ZPEType function) {
        if (!(function instanceof ZPECallable)) {
            throw new ZPERuntimeException("A UI handler must be a function.");
        }
        return register(new Callback(runtime, function));
    }

    private static void addItem(long menu, String title, KeyStroke shortcut, long callback) {
        run(() -> {
            JMenuItem item = new JMenuItem(title);
            item.setAccelerator(shortcut);
            Callback handler = get(callback, Callback.class);
            item.addActionListener(e -> handler.fire());
            get(menu, JMenu.class).add(item);
        });
    }

    /**
     * Adds a menu item with a shortcut such as "ctrl+s" or "cmd+shift+o" (cmd and meta mean the
     * platform's menu key).
     */
    public static void addMenuItemWithShortcut(long menu, String title, String shortcut, long callback) {
        int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        String[] parts = shortcut.toLowerCase(Locale.ROOT).split("[+\\-]");
        StringBuilder stroke = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            String modifier = parts[i].trim();
            stroke.append(switch (modifier) {
                case "cmd", "command", "meta", "menu" -> menuKey == KeyEvent.META_DOWN_MASK ? "meta " : "ctrl ";
                case "control" -> "ctrl ";
                case "option" -> "alt ";
                default -> modifier + " ";
            });
        }
        KeyStroke key = KeyStroke.getKeyStroke(stroke + parts[parts.length - 1].trim().toUpperCase(Locale.ROOT));
        if (key == null) {
            throw new ZPERuntimeException("Unknown shortcut `" + shortcut + "`.");
        }
        addItem(menu, title, key, callback);
    }

    /** Adds a menu item that calls the callback. */
    public static void addMenuItem(long menu, String title, long callback) {
        addItem(menu, title, null, callback);
    }

    /** Adds a separator line to a menu. */
    public static void addMenuSeparator(long menu) {
        run(() -> get(menu, JMenu.class).addSeparator());
    }

    /** Adds an "About" item to the menu that shows the given window. */
    public static void setApplicationAboutWindow(long menu, long window) {
        run(() -> {
            JMenuItem about = new JMenuItem("About");
            about.addActionListener(e -> showWindow(window));
            get(menu, JMenu.class).add(about);
        });
    }

    /** A push button at the given bounds; a non-zero callback is called on each click. */
    public static long createButton(long window, String title, int x, int y, int width, int height, long callback) {
        JButton button = new JButton(title);
        if (callback != 0) {
            Callback handler = get(callback, Callback.class);
            button.addActionListener(e -> handler.fire());
        }
        return add(window, button, false, new int[]{x, y, width, height});
    }

    /** A text label. */
    public static long createLabel(long window, String text) {
        return add(window, new JLabel(text));
    }

    private static ImageIcon icon(String path) {
        try {
            return new ImageIcon(ImageIO.read(new File(path)));
        } catch (IOException | NullPointerException unreadable) {
            throw new ZPERuntimeException("The image " + path + " could not be read.");
        }
    }

    /** A picture read from an image file. */
    public static long createImage(long window, String path) {
        return add(window, new JLabel(icon(path)));
    }

    /** A one-line text field. */
    public static long createTextField(long window) {
        return add(window, new JTextField(16));
    }

    /** A check box with a label. */
    public static long createCheckbox(long window, String text) {
        return add(window, new JCheckBox(text));
    }

    /** A multi-line text area that scrolls. */
    public static long createTextArea(long window) {
        return add(window, new JTextArea(5, 24), true, null);
    }

    /** A slider from minimum to maximum. */
    public static long createSlider(long window, int minimum, int maximum, int value) {
        return add(window, new JSlider(minimum, maximum, Math.max(minimum, Math.min(maximum, value))));
    }

    /** A progress bar from 0 to 100. */
    public static long createProgressBar(long window, int value) {
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setValue(value);
        return add(window, bar);
    }

    /** A horizontal separator line. */
    public static long createSeparator(long window) {
        return add(window, new JSeparator());
    }

    /** A list of items that scrolls; one item can be selected. */
    public static long createList(long window, Object items) {
        DefaultListModel<String> model = new DefaultListModel<>();
        for (String item : (String[]) items) {
            model.addElement(item);
        }
        return add(window, new JList<>(model), true, null);
    }

    /** A table of editable text cells. */
    public static long createSpreadsheet(long window, int rows, int columns) {
        return add(window, new JTable(new DefaultTableModel(rows, columns)), true, null);
    }

    /** A container of tabs. */
    public static long createTabContainer(long window) {
        return add(window, new JTabbedPane());
    }

    /** A line, bar or pie chart. */
    public static long createChart(long window, String type) {
        return add(window, new Chart(type));
    }

    private static JPanel stack(String direction, int spacing) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, direction.equals("vertical") ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(spacing, spacing, spacing, spacing));
        panel.putClientProperty(LAYOUT, direction);
        panel.putClientProperty(SPACING, spacing);
        return panel;
    }

    private static long addLayout(long window, JPanel panel) {
        return edt(() -> {
            UIWindow w = get(window, UIWindow.class);
            w.content.add(panel);
            w.content.revalidate();
            return register(panel);
        });
    }

    /** A vertical or horizontal stack that fills the window. */
    public static long createStackLayout(long window, String direction, int spacing) {
        return addLayout(window, stack(direction, Math.max(0, spacing)));
    }

    /** A grid that fills the window. */
    public static long createGridLayout(long window, int rows, int columns, int spacing) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.putClientProperty(LAYOUT, "grid");
        panel.putClientProperty(SPACING, Math.max(0, spacing));
        return addLayout(window, panel);
    }

    /** Shows a window. */
    public static void showWindow(long window) {
        run(() -> {
            UIWindow w = get(window, UIWindow.class);
            w.content.revalidate();
            w.frame.setVisible(true);
        });
    }

    private static void limit(long window, int index, int value) {
        run(() -> {
            UIWindow w = get(window, UIWindow.class);
            w.limits[index] = value;
            w.frame.setMinimumSize(new Dimension(w.limits[0], w.limits[1]));
        });
    }

    public static void setWindowMinimumWidth(long window, int width) {
        limit(window, 0, width);
    }

    public static void setWindowMinimumHeight(long window, int height) {
        limit(window, 1, height);
    }

    public static void setWindowMaximumWidth(long window, int width) {
        limit(window, 2, width);
    }

    public static void setWindowMaximumHeight(long window, int height) {
        limit(window, 3, height);
    }

    /** Sets the icon of the application and of every window, now and later. */
    public static void setApplicationIcon(String path) {
        Image image = icon(path).getImage();
        run(() -> {
            applicationIcon = image;
            if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                Taskbar.getTaskbar().setIconImage(image);
            }
            for (Object value : HANDLES.values()) {
                if (value instanceof UIWindow w) {
                    w.frame.setIconImage(image);
                }
            }
        });
    }

    /** The menu key with W closes the window. */
    public static void enableDefaultKeyBindings(long window) {
        run(() -> {
            UIWindow w = get(window, UIWindow.class);
            KeyStroke close = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
            w.content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(close, "zpe.close");
            w.content.getActionMap().put("zpe.close", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    w.frame.dispose();
                }
            });
        });
    }

    /** Closes a window. */
    public static void closeWindow(long window) {
        run(() -> get(window, UIWindow.class).frame.dispose());
    }

    public static void setButtonTitle(long button, String title) {
        run(() -> get(button, AbstractButton.class).setText(title));
    }

    public static void setImageSource(long image, String path) {
        ImageIcon icon = icon(path);
        run(() -> get(image, JLabel.class).setIcon(icon));
    }

    public static String getSpreadsheetCell(long sheet, int row, int column) {
        return edt(() -> {
            Object value = get(sheet, JTable.class).getValueAt(row, column);
            return value == null ? "" : value.toString();
        });
    }

    public static void setSpreadsheetCell(long sheet, int row, int column, String value) {
        run(() -> get(sheet, JTable.class).setValueAt(value, row, column));
    }

    public static void setSpreadsheetColumnName(long sheet, int column, String name) {
        run(() -> {
            JTable table = get(sheet, JTable.class);
            table.getColumnModel().getColumn(column).setHeaderValue(name);
            table.getTableHeader().repaint();
        });
    }

    /** Moves a control or layout into a new tab. */
    public static void addTab(long tabs, String title, long content, boolean layout) {
        run(() -> {
            JComponent component = outer(control(content));
            if (component.getParent() != null) {
                component.getParent().remove(component);
            }
            component.putClientProperty(LAYOUT, null);
            get(tabs, JTabbedPane.class).addTab(title, component);
        });
    }

    /** A stack for a tab (not placed in the window). */
    public static long createTabLayout(long window, String direction, int spacing) {
        get(window, UIWindow.class);
        return edt(() -> register(stack(direction, Math.max(0, spacing))));
    }

    public static int getSelectedTab(long tabs) {
        return edt(() -> get(tabs, JTabbedPane.class).getSelectedIndex());
    }

    public static void setSelectedTab(long tabs, int index) {
        run(() -> get(tabs, JTabbedPane.class).setSelectedIndex(index));
    }

    private static void chart(long chart, Consumer<Chart> change) {
        run(() -> {
            Chart c = get(chart, Chart.class);
            change.accept(c);
            c.repaint();
        });
    }

    public static void setChartTitle(long chart, String title) {
        chart(chart, c -> c.title = title);
    }

    public static void setChartLabels(long chart, String[] labels) {
        chart(chart, c -> c.labels = labels);
    }

    /** Adds a series; an empty colour picks one. */
    public static void addChartSeries(long chart, String name, double[] values, Object colour) {
        Color c = colour == null || colour.toString().isEmpty() ? null : colour(colour.toString());
        chart(chart, ch -> ch.series.add(new Series(name, values, c)));
    }

    public static void clearChartSeries(long chart) {
        chart(chart, c -> c.series.clear());
    }

    public static void setChartLegendVisible(long chart, boolean visible) {
        chart(chart, c -> c.legend = visible);
    }

    /** Moves a control into a grid cell. */
    public static void addToGridLayout(long layout, long control, int row, int column, int rowSpan, int columnSpan) {
        run(() -> {
            JPanel grid = get(layout, JPanel.class);
            JComponent component = outer(control(control));
            if (component.getParent() != null) {
                component.getParent().remove(component);
            }
            int spacing = (Integer) grid.getClientProperty(SPACING);
            GridBagConstraints c = new GridBagConstraints(column, row, columnSpan, rowSpan, 1, 1, GridBagConstraints.CENTER,
                    Boolean.TRUE.equals(grid.getClientProperty(FILL)) ? GridBagConstraints.BOTH : GridBagConstraints.NONE,
                    new Insets(spacing, spacing, spacing, spacing), 0, 0);
            grid.add(component, c);
            grid.revalidate();
        });
    }

    /** Controls added to the grid later stretch over their cells (true) or keep their size. */
    public static void setGridLayoutFill(long layout, boolean fill) {
        run(() -> get(layout, JPanel.class).putClientProperty(FILL, fill));
    }

    private static void stackSize(JComponent component) {
        if (!(component.getParent() instanceof JPanel panel) || !(panel.getLayout() instanceof BoxLayout box)) {
            return;
        }
        Dimension preferred = component.getPreferredSize();
        double size = component.getClientProperty(SIZE) instanceof Double d ? d : preferred.height;
        boolean grow = Boolean.TRUE.equals(component.getClientProperty(GROW));
        boolean fill = !Boolean.FALSE.equals(component.getClientProperty(FILL));
        int main = grow ? Short.MAX_VALUE : (int) size;
        int cross = fill ? Short.MAX_VALUE : (box.getAxis() == BoxLayout.Y_AXIS ? preferred.width : preferred.height);
        boolean vertical = box.getAxis() == BoxLayout.Y_AXIS;
        component.setPreferredSize(vertical ? new Dimension(preferred.width, (int) size) : new Dimension((int) size, preferred.height));
        component.setMaximumSize(vertical ? new Dimension(cross, main) : new Dimension(main, cross));
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        component.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.revalidate();
    }

    /** Moves a control to the end of a stack, with its size along the stack and whether it grows. */
    public static void addToStackLayout(long layout, long control, double size, boolean grow) {
        run(() -> {
            JPanel panel = get(layout, JPanel.class);
            JComponent component = outer(control(control));
            if (component.getParent() != null) {
                component.getParent().remove(component);
            }
            if (panel.getComponentCount() > 0) {
                int spacing = (Integer) panel.getClientProperty(SPACING);
                panel.add(((BoxLayout) panel.getLayout()).getAxis() == BoxLayout.Y_AXIS
                        ? Box.createVerticalStrut(spacing) : Box.createHorizontalStrut(spacing));
            }
            component.putClientProperty(SIZE, size);
            component.putClientProperty(GROW, grow);
            panel.add(component);
            stackSize(component);
        });
    }

    /** Whether a control in a stack stretches across it (the default) or keeps its size. */
    public static void setControlFill(long control, boolean fill) {
        run(() -> {
            JComponent component = outer(control(control));
            component.putClientProperty(FILL, fill);
            stackSize(component);
        });
    }

    /**
     * Places a control in the window by left, top, right, bottom, width, height and centre offsets
     * (NaN when not given, at most two per axis).
     */
    public static void setControlConstraints(long window, long control, double left, double top, double right, double bottom,
                                             double width, double height, double centreX, double centreY) {
        run(() -> {
            UIWindow w = get(window, UIWindow.class);
            JComponent component = outer(control(control));
            if (component.getParent() != w.content) {
                if (component.getParent() != null) {
                    component.getParent().remove(component);
                }
                w.content.add(component);
            }
            w.constraints.put(component, new double[]{left, top, right, bottom, width, height, centreX, centreY});
            w.content.revalidate();
        });
    }

    /** The text of a control (the selected item of a list). */
    public static String getText(long control) {
        return edt(() -> {
            JComponent c = control(control);
            String text = c instanceof JTextComponent t ? t.getText() : c instanceof AbstractButton b ? b.getText()
                    : c instanceof JLabel l ? l.getText() : c instanceof JList<?> list && list.getSelectedValue() != null
                    ? list.getSelectedValue().toString() : "";
            return text == null ? "" : text;
        });
    }

    public static void setText(long control, String text) {
        run(() -> {
            JComponent c = control(control);
            if (c instanceof JTextComponent t) {
                t.setText(text);
            } else if (c instanceof AbstractButton b) {
                b.setText(text);
            } else if (c instanceof JLabel l) {
                l.setText(text);
            } else {
                throw new ZPERuntimeException("This control has no text.");
            }
        });
    }

    public static boolean isChecked(long control) {
        return edt(() -> get(control, AbstractButton.class).isSelected());
    }

    public static void setChecked(long control, boolean checked) {
        run(() -> get(control, AbstractButton.class).setSelected(checked));
    }

    public static int getListSelectedIndex(long list) {
        return edt(() -> get(list, JList.class).getSelectedIndex());
    }

    /** The selected item, or an empty string when none is selected. */
    public static String getListSelectedItem(long list) {
        return edt(() -> {
            Object value = get(list, JList.class).getSelectedValue();
            return value == null ? "" : value.toString();
        });
    }

    public static void setListSelectedIndex(long list, int index) {
        run(() -> get(list, JList.class).setSelectedIndex(index));
    }

    @SuppressWarnings("unchecked")
    private static DefaultListModel<String> items(long list) {
        return (DefaultListModel<String>) get(list, JList.class).getModel();
    }

    public static void setListItems(long list, String[] items) {
        run(() -> {
            items(list).clear();
            for (String item : items) {
                items(list).addElement(item);
            }
        });
    }

    public static void addListItem(long list, String item) {
        run(() -> items(list).addElement(item));
    }

    public static void removeListItem(long list, int index) {
        run(() -> {
            if (index < 0 || index >= items(list).size()) {
                throw new ZPERuntimeException("There is no list item " + index + ".");
            }
            items(list).remove(index);
        });
    }

    /**
     * Calls the callback on an action of a control: click, mouseover, mouseout, change (with no
     * arguments) or keypress (with the typed key).
     */
    public static void bindEvent(long control, String action, long callback) {
        Callback handler = get(callback, Callback.class);
        run(() -> {
            JComponent c = control(control);
            switch (action) {
                case "click" -> {
                    if (c instanceof AbstractButton b) {
                        b.addActionListener(e -> handler.fire());
                    } else {
                        c.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                handler.fire();
                            }
                        });
                    }
                }
                case "mouseover", "mouseout" -> c.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        if (action.equals("mouseover")) {
                            handler.fire();
                        }
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        if (action.equals("mouseout")) {
                            handler.fire();
                        }
                    }
                });
                case "keypress" -> c.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        handler.fire(new ZPEString(String.valueOf(e.getKeyChar())));
                    }
                });
                default -> {
                    if (c instanceof JSlider s) {
                        s.addChangeListener(e -> {
                            if (!s.getValueIsAdjusting()) {
                                handler.fire();
                            }
                        });
                    } else if (c instanceof JList<?> l) {
                        l.addListSelectionListener(e -> {
                            if (!e.getValueIsAdjusting()) {
                                handler.fire();
                            }
                        });
                    } else if (c instanceof JTabbedPane t) {
                        t.addChangeListener(e -> handler.fire());
                    } else if (c instanceof AbstractButton b) {
                        b.addItemListener(e -> handler.fire());
                    } else if (c instanceof JTextComponent t) {
                        t.getDocument().addDocumentListener(new DocumentListener() {
                            @Override
                            public void insertUpdate(DocumentEvent e) {
                                handler.fire();
                            }

                            @Override
                            public void removeUpdate(DocumentEvent e) {
                                handler.fire();
                            }

                            @Override
                            public void changedUpdate(DocumentEvent e) {
                            }
                        });
                    } else {
                        throw new ZPERuntimeException("This control has no change event.");
                    }
                }
            }
        });
    }

    /** The value of a slider or progress bar. */
    public static double getNumericValue(long control) {
        return edt(() -> {
            JComponent c = control(control);
            if (c instanceof JSlider s) {
                return (double) s.getValue();
            }
            return (double) get(control, JProgressBar.class).getValue();
        });
    }

    public static void setNumericValue(long control, double value) {
        run(() -> {
            JComponent c = control(control);
            if (c instanceof JSlider s) {
                s.setValue((int) Math.round(value));
            } else {
                get(control, JProgressBar.class).setValue((int) Math.round(value));
            }
        });
    }

    /** Sets the background colour (#RRGGBB or a name such as red). */
    public static void setBackground(long control, String colour) {
        Color c = colour(colour);
        run(() -> {
            JComponent component = control(control);
            component.setOpaque(true);
            component.setBackground(c);
        });
    }

    public static boolean isControlEnabled(long control) {
        return edt(() -> control(control).isEnabled());
    }

    public static boolean isControlVisible(long control) {
        return edt(() -> outer(control(control)).isVisible());
    }

    public static void setControlEnabled(long control, boolean enabled) {
        run(() -> control(control).setEnabled(enabled));
    }

    public static void setControlVisible(long control, boolean visible) {
        run(() -> outer(control(control)).setVisible(visible));
    }

    /** Asks for the keyboard focus; false when the control cannot take it now. */
    public static boolean focusControl(long control) {
        return edt(() -> control(control).requestFocusInWindow());
    }

    public static void setControlTooltip(long control, String text) {
        run(() -> control(control).setToolTipText(text));
    }

    /**
     * Sets one style property: color, background (or background-color), font-size,
     * font-weight (bold or normal), font-style (italic or normal), font-family or padding.
     */
    public static void setControlStyle(long control, String name, String value) {
        run(() -> {
            JComponent c = control(control);
            Font font = c.getFont();
            switch (name) {
                case "color", "colour", "foreground" -> c.setForeground(colour(value));
                case "background", "background-color", "background-colour" -> {
                    c.setOpaque(true);
                    c.setBackground(colour(value));
                }
                case "font-size" -> c.setFont(font.deriveFont(Float.parseFloat(value.replace("px", "").trim())));
                case "font-weight" -> c.setFont(font.deriveFont(value.equals("bold") ? font.getStyle() | Font.BOLD : font.getStyle() & ~Font.BOLD));
                case "font-style" -> c.setFont(font.deriveFont(value.equals("italic") ? font.getStyle() | Font.ITALIC : font.getStyle() & ~Font.ITALIC));
                case "font-family" -> c.setFont(new Font(value, font.getStyle(), font.getSize()));
                case "padding" -> {
                    int p = Integer.parseInt(value.replace("px", "").trim());
                    c.setBorder(BorderFactory.createEmptyBorder(p, p, p, p));
                }
                default -> throw new ZPERuntimeException("Unsupported ZUI style `" + name + "`.");
            }
        });
    }

    /** Adds a Settings item (menu key with comma) to the application menu that calls the callback. */
    public static void setWindowSettingsHandler(long window, long callback) {
        long menu = getApplicationMenu(window);
        addItem(menu, "Settings...", KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), callback);
    }

    /** A switch that is on or off. */
    public static long createToggle(long window, boolean on) {
        JToggleButton toggle = new JToggleButton(on ? "On" : "Off", on);
        toggle.addItemListener(e -> toggle.setText(toggle.isSelected() ? "On" : "Off"));
        return add(window, toggle);
    }

    public static void setWindowFullscreen(long window, boolean fullscreen) {
        run(() -> {
            JFrame frame = get(window, UIWindow.class).frame;
            frame.getGraphicsConfiguration().getDevice().setFullScreenWindow(fullscreen ? frame : null);
        });
    }

    /** Removes (or restores) the title bar and border; a shown window is shown again. */
    public static void setWindowFrameless(long window, boolean frameless) {
        run(() -> {
            JFrame frame = get(window, UIWindow.class).frame;
            boolean visible = frame.isVisible();
            if (frame.isDisplayable()) {
                frame.dispose();
            }
            frame.setUndecorated(frameless);
            frame.setVisible(visible);
        });
    }

    public static void setWindowResizable(long window, boolean resizable) {
        run(() -> get(window, UIWindow.class).frame.setResizable(resizable));
    }
}
