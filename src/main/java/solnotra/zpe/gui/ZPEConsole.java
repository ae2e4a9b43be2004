/*
 * Shows the output of ZPE code run as a separate process in an undecorated Swing window, with a
 * hand-drawn title bar and edge-drag resizing in place of the native frame. One constructor stands
 * alone and keeps its window geometry in gui.properties under the install path; the other takes
 * its geometry from an owning GenericEditor and hands it back when the window closes. Both
 * constructors finish by calling startup, which builds the layout, wires the resize listeners and
 * shows the window. The runCode overloads pass a script path and space-joined arguments to the
 * ConsoleOutputTextArea, which runs the process.
 */
package solnotra.zpe.gui;

import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.GenericEditor;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.gui.editor.ConsoleOutputTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ZPEConsole extends JFrame {

  private static final long serialVersionUID = 4086525518278830649L;
  /**
   * Refers to this frame, so the anonymous window listeners can read its size, position and state.
   */
  final ZPEConsole console;
  /**
   * Null for the standalone constructor; startup uses this to choose where saved geometry comes
   * from.
   */
  final GenericEditor parent;
  ConsoleOutputTextArea consoleOutput;
  /**
   * Set in startup to whatever System.out, System.err and System.in are when the window is built.
   */
  PrintStream defaultOut;
  PrintStream defaultErr;
  InputStream defaultIn;
  String lastCode = "";
  ZPEString[] lastArgs;
  boolean lastWasCI;
  ZPERuntimeEnvironment yass;
  /**
   * Both constructors overwrite this default with the value passed in.
   */
  int permission_level = 3;
  /**
   * Loaded only by the standalone constructor when gui.properties exists; otherwise it stays null
   * until the closing listener creates it.
   */
  Properties mainProperties;
  /**
   * getSaveExtension maps these exact instances to an extension; filter3 accepts both zex and yex
   * but maps to zex.
   */
  static FileNameExtensionFilter filter1 = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
  static FileNameExtensionFilter filter2 = new FileNameExtensionFilter("Text files (*.txt)", "txt");
  static FileNameExtensionFilter filter3 = new FileNameExtensionFilter("ZPE executable files (*.zex)", "zex", "yex");
  private boolean caseInsensitive = false;
  private String file;
  boolean runAsProcess = false;

  public ZPEConsole(int permission_level) {
    this.parent = null;
    this.permission_level = permission_level;
    this.console = this;
    this.file = file;
    // Default size, used for any dimension that no saved property replaces.
    this.console.setSize(400, 400);

    URL imagePath;
    if (HelperFunctions.isMac()) {
      imagePath = getClass().getResource("/files/ZPELogomacOS.png");
    } else {
      imagePath = getClass().getResource("/files/ZPELogoLighter.png");
    }
    // This check runs only when assertions are enabled.
    assert imagePath != null;
    ImageIcon lighterLogo = new ImageIcon(imagePath);

    // Scales the logo to 60x60 before it becomes the window icon.
    Image newimg = lighterLogo.getImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH);
    lighterLogo = new ImageIcon(newimg);
    try {
      setIconImage(lighterLogo.getImage());
    } catch (Exception ignored) {
    }

    // The file name is appended directly to the install path, so the closing listener must build
    // the same string to write to the same file.
    String path = ZPEInstance.getInstallPath() + "gui.properties";
    File f = new File(path);

    if (f.exists()) {
      try {

        mainProperties = HelperFunctions.readProperties(path);
        // Height is applied before width, and each call keeps the other dimension as it is:
        // CONSOLE_HEIGHT=600 and CONSOLE_WIDTH=800 give 400x600 and then 800x600.
        if (mainProperties.containsKey("CONSOLE_HEIGHT")) {
          this.console
              .setSize(this.console.getWidth(), HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_HEIGHT").toString()));
        }
        if (mainProperties.containsKey("CONSOLE_WIDTH")) {
          this.console
              .setSize(HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_WIDTH").toString()), this.console.getHeight());
        }

        // X and Y are applied one at a time in the same way, each keeping the other coordinate.
        if (mainProperties.containsKey("CONSOLE_XPOS")) {
          this.console.setLocation(new Point(HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_XPOS").toString()), this.console.getY()));
        }

        if (mainProperties.containsKey("CONSOLE_YPOS")) {
          this.console.setLocation(new Point(this.console.getX(), HelperFunctions.stringToInteger(mainProperties.get("CONSOLE_YPOS").toString())));
        }

        // Only the exact string "true" maximises the window; any other value leaves it in its
        // normal state.
        if (mainProperties.containsKey("CONSOLE_MAXIMISED") && mainProperties.get("CONSOLE_MAXIMISED").toString().equals("true")) {
          this.console.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }

      } catch (IOException e) {
        // A failed read stops construction with an unchecked exception rather than falling back to
        // defaults.
        throw new RuntimeException(e);
      }
    }

    // This runs after the geometry is restored, so startup can see the saved position and skip
    // centring.
    startup(new Font(Font.MONOSPACED, Font.PLAIN, 16));
    // On close, the listener writes all five geometry keys back to gui.properties, creating the
    // Properties object if none was loaded; a failed save is only logged.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {

        if (mainProperties == null) {
          mainProperties = new Properties();
        }

        mainProperties.put("CONSOLE_HEIGHT", "" + console.getHeight());
        mainProperties.put("CONSOLE_WIDTH", "" + console.getWidth());
        mainProperties.put("CONSOLE_XPOS", "" + console.getX());
        mainProperties.put("CONSOLE_YPOS", "" + console.getY());

        if (console.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
          mainProperties.put("CONSOLE_MAXIMISED", "true");
        } else {
          mainProperties.put("CONSOLE_MAXIMISED", "false");
        }

        String path = ZPEInstance.getInstallPath() + "gui.properties";
        try {
          OutputStream output = new FileOutputStream(path);
          mainProperties.store(output, null);
        } catch (Exception ex) {
          ZPE.log("Error saving GUI settings. " + ex.getMessage());
        }
      }
    });
  }

  /**
   * Takes its geometry from the owner's properties, and its closing listener reports back through
   * the owner, so owner must not be null.
   */
  public ZPEConsole(GenericEditor owner, String title, Font font, int permission_level) {
    this.parent = owner;
    this.console = this;
    this.permission_level = permission_level;

    // Default size, replaced by any saved CONSOLE_WIDTH or CONSOLE_HEIGHT below.
    setSize(new Dimension(400, 350));

    // When the window closes, its geometry is copied into the owner's properties and saved, and
    // then the owner's destroyConsole is called.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {

        if (parent != null) {
          parent.setProperty("CONSOLE_HEIGHT", "" + console.getHeight());
          parent.setProperty("CONSOLE_WIDTH", "" + console.getWidth());
          parent.setProperty("CONSOLE_XPOS", "" + console.getX());
          parent.setProperty("CONSOLE_YPOS", "" + console.getY());

          if (console.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
            parent.setProperty("CONSOLE_MAXIMISED", "true");
          } else {
            parent.setProperty("CONSOLE_MAXIMISED", "false");
          }

          parent.saveGUISettings(parent.getProperties());
        }
        assert parent != null;

        parent.destroyConsole();
      }
    });

    this.setTitle(title);

    // Saved keys are applied with the same one-dimension-at-a-time order as in the standalone
    // constructor.
    if (parent.getProperties().containsKey("CONSOLE_HEIGHT")) {
      console
          .setSize(console.getWidth(), HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_HEIGHT").toString()));
    }
    if (parent.getProperties().containsKey("CONSOLE_WIDTH")) {
      console
          .setSize(HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_WIDTH").toString()), console.getHeight());
    }
    if (parent.getProperties().containsKey("CONSOLE_XPOS")) {
      console
          .setLocation(new Point(HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_XPOS").toString()), console.getY()));
    }
    if (parent.getProperties().containsKey("CONSOLE_YPOS")) {
      console
          .setLocation(new Point(console.getX(), HelperFunctions.stringToInteger(parent.getProperties().get("CONSOLE_YPOS").toString())));
    }

    if (parent.getProperties().containsKey("CONSOLE_MAXIMISED") && parent.getProperties().get("CONSOLE_MAXIMISED").toString().equals("true")) {
      console.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    // Unlike the standalone constructor, this one takes the font from the caller.
    startup(font);
  }

  private void startup(Font font) {
    getContentPane().setLayout(new BorderLayout());
    // Must come before the frame becomes displayable, which is why setVisible is left to the end
    // of this method.
    setUndecorated(true);
    // This custom bar stands in for the native decorations turned off just above.
    getContentPane().add(new ConsoleTitleBar(), BorderLayout.NORTH);
    getRootPane().setBorder(BorderFactory.createLineBorder(new Color(35, 35, 35)));

    BalfScrollbarPane scrollPane = new BalfScrollbarPane();
    scrollPane.setLightColour(Color.BLACK);
    scrollPane.setBackground(Color.black);
    scrollPane.setDarkColour(Color.BLACK);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    consoleOutput = new ConsoleOutputTextArea("", Color.black);
    consoleOutput.setFont(font);

    scrollPane.setViewportView(consoleOutput);

    // One handler goes onto the content pane and every component nested in it at this point, so
    // edge drags work whichever child is under the pointer.
    ResizeMouseHandler resizeMouseHandler = new ResizeMouseHandler();
    installResizeHandler(getContentPane(), resizeMouseHandler);
    int modifier = InputEvent.CTRL_MASK;
    if (HelperFunctions.isMac()) {
      modifier = InputEvent.META_MASK;
    }

    defaultOut = System.out;
    defaultErr = System.err;
    defaultIn = System.in;
    // Centres the window only when neither X nor Y was saved: over the owner if it is a Component,
    // otherwise on the screen.
    Properties saved = parent != null ? parent.getProperties() : mainProperties;
    if (saved == null || !saved.containsKey("CONSOLE_XPOS") && !saved.containsKey("CONSOLE_YPOS")) {
      setLocationRelativeTo(parent instanceof Component ? (Component) parent : null);
    }
    setVisible(true);
    setAutoRequestFocus(true);
  }

  public Process getProcess() {
    return consoleOutput.getProcess();
  }

  public void destroyCurrentProcess() {
    consoleOutput.destroyCurrentProcess();
  }

  /**
   * Each argument is followed by one space, so ["a","b"] becomes "a b ". The code is written to a
   * temp file with a random 12-letter prefix and a .tmp suffix, and that file is run as a process.
   */
  public void runCode(String code, boolean debug, ZPEString[] args, boolean caseInsensitive) {
    StringBuilder argv = new StringBuilder();
    for (ZPEString s : args) {
      argv.append(s.toString()).append(" ");
    }

    try {
      java.nio.file.Path tempPath = Files.createTempFile(ZPEHelperFunctions.generateRandomWord(12), ".tmp");
      FileHelperFunctions.writeFile(tempPath.toAbsolutePath().toString(), code, false);
      consoleOutput.runAsProcess(tempPath, debug, false, argv.toString());
    } catch (IOException e) {
      // Failing to create or write the temp file surfaces as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs an existing script file with no resource root.
   */
  public void runCode(Path tempPath, boolean debug, ZPEString[] args, boolean caseInsensitive) {
    runCode(tempPath, null, debug, args, caseInsensitive);
  }

  /**
   * Joins the arguments the same way as the String overload, but runs the given file directly
   * without writing a copy.
   */
  public void runCode(Path tempPath, Path resourceRoot, boolean debug, ZPEString[] args, boolean caseInsensitive) {
    StringBuilder argv = new StringBuilder();
    for (ZPEString s : args) {
      argv.append(s.toString()).append(" ");
    }


    consoleOutput.runAsProcess(tempPath, resourceRoot, debug, false, argv.toString());
  }

  /**
   * Returns null for any filter other than the three static ones.
   */
  private static String getSaveExtension(FileFilter f) {

    if (f.equals(filter1)) {
      return "yas";
    } else if (f.equals(filter2)) {
      return "txt";
    } else if (f.equals(filter3)) {
      return "zex";
    }
    return null;
  }

  /**
   * Recurses depth-first through the tree; components added after startup do not get the handler.
   */
  private void installResizeHandler(Component component, ResizeMouseHandler handler) {
    component.addMouseListener(handler);
    component.addMouseMotionListener(handler);
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        installResizeHandler(child, handler);
      }
    }
  }

  private void toggleMaximised() {
    // Tests the bits rather than comparing for equality, because the extended state can also carry
    // other flags such as ICONIFIED.
    if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
      setExtendedState(JFrame.NORMAL);
    } else {
      setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
  }

  // Lets the undecorated window be resized by dragging its edges and corners
  private class ResizeMouseHandler extends MouseAdapter {
    /**
     * Width in pixels of the band along each edge that starts a resize.
     */
    private static final int BORDER = 6;
    private Rectangle startBounds;
    private Point startMouse;
    private int resizeCursor = Cursor.DEFAULT_CURSOR;
    /**
     * Holds the latest computed bounds until the timer applies them, so a burst of drag events
     * leads to a single setBounds.
     */
    private Rectangle pendingBounds;
    /**
     * Every drag restarts this 8 ms timer, so the bounds are applied only after dragging pauses
     * that long or the mouse is released.
     */
    private final Timer resizeTimer = new Timer(8, e -> {
      if (pendingBounds != null) {
        setBounds(pendingBounds);
        pendingBounds = null;
      }
    });

    ResizeMouseHandler() {
      resizeTimer.setRepeats(false);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      // Events come from whichever child has the listener, so the point is converted to content
      // pane coordinates before it is checked against the edges.
      Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), getContentPane());
      resizeCursor = getResizeCursor(point);
      setCursor(Cursor.getPredefinedCursor(resizeCursor));
    }

    @Override
    public void mouseExited(MouseEvent e) {
      // Leaves an edge cursor in place while the pointer leaves across the border, so the resize
      // cursor does not flicker.
      if (resizeCursor == Cursor.DEFAULT_CURSOR) {
        setCursor(Cursor.getDefaultCursor());
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), getContentPane());
      resizeCursor = getResizeCursor(point);
      // A press away from the edges records nothing, so the drag that follows is ignored here and
      // can move the window through the title bar instead.
      if (resizeCursor == Cursor.DEFAULT_CURSOR) {
        return;
      }
      startBounds = getBounds();
      // Screen coordinates are used because the window moves under the pointer while a west or
      // north edge is being dragged.
      startMouse = e.getLocationOnScreen();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if (startBounds == null || startMouse == null || resizeCursor == Cursor.DEFAULT_CURSOR) {
        return;
      }
      if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
        return;
      }

      Point currentMouse = e.getLocationOnScreen();
      // Offsets are measured from the press point and applied to the starting bounds, not added up
      // event by event; dragging the west edge by dx=-20 from x=100, width 400 gives x=80, width
      // 420.
      int dx = currentMouse.x - startMouse.x;
      int dy = currentMouse.y - startMouse.y;
      Rectangle newBounds = new Rectangle(startBounds);
      Dimension min = getMinimumSize();
      // Falls back to a 200x150 minimum if the frame reports no minimum size.
      if (min == null) {
        min = new Dimension(200, 150);
      }

      switch (resizeCursor) {
        case Cursor.W_RESIZE_CURSOR -> {
          newBounds.x += dx;
          newBounds.width -= dx;
        }
        case Cursor.E_RESIZE_CURSOR -> newBounds.width += dx;
        case Cursor.N_RESIZE_CURSOR -> {
          newBounds.y += dy;
          newBounds.height -= dy;
        }
        case Cursor.S_RESIZE_CURSOR -> newBounds.height += dy;
        case Cursor.NW_RESIZE_CURSOR -> {
          newBounds.x += dx;
          newBounds.width -= dx;
          newBounds.y += dy;
          newBounds.height -= dy;
        }
        case Cursor.NE_RESIZE_CURSOR -> {
          newBounds.width += dx;
          newBounds.y += dy;
          newBounds.height -= dy;
        }
        case Cursor.SW_RESIZE_CURSOR -> {
          newBounds.x += dx;
          newBounds.width -= dx;
          newBounds.height += dy;
        }
        case Cursor.SE_RESIZE_CURSOR -> {
          newBounds.width += dx;
          newBounds.height += dy;
        }
      }

      // When a west-side drag hits the minimum, x is moved so the east edge stays fixed: from
      // x=100, width 400, min 200 and dx=250, x=350 and width 150 become x=300 and width 200, so
      // the east edge stays at 500.
      if (newBounds.width < min.width) {
        if (resizeCursor == Cursor.W_RESIZE_CURSOR || resizeCursor == Cursor.NW_RESIZE_CURSOR || resizeCursor == Cursor.SW_RESIZE_CURSOR) {
          newBounds.x = newBounds.x + newBounds.width - min.width;
        }
        newBounds.width = min.width;
      }
      // Does the same for height, keeping the south edge fixed when the north side is dragged past
      // the minimum.
      if (newBounds.height < min.height) {
        if (resizeCursor == Cursor.N_RESIZE_CURSOR || resizeCursor == Cursor.NW_RESIZE_CURSOR || resizeCursor == Cursor.NE_RESIZE_CURSOR) {
          newBounds.y = newBounds.y + newBounds.height - min.height;
        }
        newBounds.height = min.height;
      }

      pendingBounds = newBounds;
      resizeTimer.restart();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // Applies any bounds still waiting on the timer at once, so the final size of a drag is not
      // lost.
      if (pendingBounds != null) {
        resizeTimer.stop();
        setBounds(pendingBounds);
        pendingBounds = null;
      }
      startBounds = null;
      startMouse = null;
    }

    /**
     * Corners are checked before single edges, so a point inside both bands picks the diagonal
     * cursor; with width 400, x=396 counts as east because 396 >= 394.
     */
    private int getResizeCursor(Point point) {
      int width = getWidth();
      int height = getHeight();
      boolean north = point.y < BORDER;
      boolean south = point.y >= height - BORDER;
      boolean west = point.x < BORDER;
      boolean east = point.x >= width - BORDER;

      if (north && west) {
        return Cursor.NW_RESIZE_CURSOR;
      }
      if (north && east) {
        return Cursor.NE_RESIZE_CURSOR;
      }
      if (south && west) {
        return Cursor.SW_RESIZE_CURSOR;
      }
      if (south && east) {
        return Cursor.SE_RESIZE_CURSOR;
      }
      if (north) {
        return Cursor.N_RESIZE_CURSOR;
      }
      if (south) {
        return Cursor.S_RESIZE_CURSOR;
      }
      if (west) {
        return Cursor.W_RESIZE_CURSOR;
      }
      if (east) {
        return Cursor.E_RESIZE_CURSOR;
      }
      return Cursor.DEFAULT_CURSOR;
    }
  }

  /**
   * Draws the close button and lets the user move the window by dragging and maximise it by
   * double-clicking.
   */
  private class ConsoleTitleBar extends JPanel {
    private static final int HEIGHT = 28;
    private static final int BUTTON_SIZE = 14;
    private static final int BUTTON_X = 10;
    private static final int BUTTON_Y = 7;
    private Point dragStart;
    private boolean closeHover = false;

    ConsoleTitleBar() {
      // The zero width is stretched across the frame by the NORTH slot of the BorderLayout; only
      // the 28 pixel height matters.
      setPreferredSize(new Dimension(0, HEIGHT));
      setBackground(Color.BLACK);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (isCloseButton(e.getPoint())) {
            // The closing event is sent first so the window listeners save geometry, and then the
            // frame is disposed.
            ZPEConsole.this.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING));
            dispose();
            return;
          }
          if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
            toggleMaximised();
            return;
          }
          // Stored in title bar coordinates; a press on the close button or a double-click leaves
          // it unset.
          dragStart = e.getPoint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          dragStart = null;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
          if (dragStart == null) {
            return;
          }
          if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
            return;
          }
          Point windowLocation = ZPEConsole.this.getLocationOnScreen();
          // The bar moves with the window, so the pointer's offset from dragStart is the distance
          // to move: a press at (50,10) dragged to (70,12) shifts the window by (20,2).
          ZPEConsole.this.setLocation(windowLocation.x + e.getX() - dragStart.x, windowLocation.y + e.getY() - dragStart.y);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
          boolean hover = isCloseButton(e.getPoint());
          // Repaints only when the hover state changes, not on every move.
          if (hover != closeHover) {
            closeHover = hover;
            repaint();
          }
        }

        @Override
        public void mouseExited(MouseEvent e) {
          if (closeHover) {
            closeHover = false;
            repaint();
          }
        }
      };
      addMouseListener(mouseAdapter);
      addMouseMotionListener(mouseAdapter);
    }

    private boolean isCloseButton(Point point) {
      // The hit area is the 14x14 square at (10,7) on both platforms.
      return new Rectangle(BUTTON_X, BUTTON_Y, BUTTON_SIZE, BUTTON_SIZE).contains(point);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Draws on a copy of the Graphics object so the antialiasing hint does not leak into other
      // painting, and the copy is disposed at the end.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if (HelperFunctions.isMac()) {
        g2.setColor(new Color(255, 95, 87));
        g2.fill(new Ellipse2D.Double(BUTTON_X, BUTTON_Y, BUTTON_SIZE, BUTTON_SIZE));
        g2.setColor(new Color(220, 60, 55));
        g2.draw(new Ellipse2D.Double(BUTTON_X, BUTTON_Y, BUTTON_SIZE, BUTTON_SIZE));
        if (closeHover) {
          g2.setColor(new Color(90, 20, 20));
          // The cross is centred at (17,14) and reaches 3 pixels each way; it is drawn only while
          // the button is hovered.
          int cx = BUTTON_X + BUTTON_SIZE / 2;
          int cy = BUTTON_Y + BUTTON_SIZE / 2;
          g2.drawLine(cx - 3, cy - 3, cx + 3, cy + 3);
          g2.drawLine(cx + 3, cy - 3, cx - 3, cy + 3);
        }
      } else {
        // Off macOS, a 30x18 rounded box is drawn with a white cross centred at (25,15), and the
        // box turns red while hovered.
        g2.setColor(closeHover ? new Color(220, 60, 60) : new Color(45, 45, 45));
        g2.fillRoundRect(BUTTON_X, 6, 30, 18, 8, 8);
        g2.setColor(Color.WHITE);
        int cx = BUTTON_X + 15;
        int cy = 15;
        g2.drawLine(cx - 4, cy - 4, cx + 4, cy + 4);
        g2.drawLine(cx + 4, cy - 4, cx - 4, cy + 4);
      }
      g2.dispose();
    }
  }
}
