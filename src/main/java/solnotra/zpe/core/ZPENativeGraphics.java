package solnotra.zpe.core;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native 2D graphics behind the Graphics module, in Swing. A window shows the last frame
 * drawn into it; frames are drawn off screen in world coordinates from -1 to 1 on each axis
 * (y upwards) and then shown. Windows are reached through numeric handles (0 means none).
 */
public class ZPENativeGraphics {

    private static final Map<Long, Canvas> WINDOWS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private ZPENativeGraphics() {
    }

    /** A graphics window, its last frame, the keys held and a sprite sheet. */
    private static final class Canvas extends JPanel {
        final JFrame frame = new JFrame();
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        volatile BufferedImage frameImage;
        volatile boolean open = true;
        BufferedImage sprite;
        int spriteColumns = 1;
        int spriteRows = 1;

        Canvas(String title, int width, int height) {
            setPreferredSize(new Dimension(width, height));
            setBackground(Color.BLACK);
            frameImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            frame.setTitle(title);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.add(this);
            frame.pack();
            frame.setResizable(false);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    open = false;
                }
            });
            frame.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    keys.add(KeyEvent.getKeyText(e.getKeyCode()).toLowerCase(Locale.ROOT));
                }

                @Override
                public void keyReleased(KeyEvent e) {
                    keys.remove(KeyEvent.getKeyText(e.getKeyCode()).toLowerCase(Locale.ROOT));
                }
            });
            frame.setVisible(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.drawImage(frameImage, 0, 0, null);
        }

        int px(double x) {
            return (int) Math.round((x + 1) / 2 * frameImage.getWidth());
        }

        int py(double y) {
            return (int) Math.round((1 - (y + 1) / 2) * frameImage.getHeight());
        }

        int width(double w) {
            return (int) Math.round(w / 2 * frameImage.getWidth());
        }

        int height(double h) {
            return (int) Math.round(h / 2 * frameImage.getHeight());
        }

        /** A new frame of the window's size, cleared to the colour; shown by {@link #show}. */
        Graphics2D begin(BufferedImage image, Color background) {
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(background);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            return g;
        }

        void show(BufferedImage image, Graphics2D g) {
            g.dispose();
            frameImage = image;
            repaint();
        }
    }

    private static Canvas canvas(long handle) {
        Canvas canvas = WINDOWS.get(handle);
        if (canvas == null) {
            throw new IllegalArgumentException("There is no graphics window " + handle + ".");
        }
        return canvas;
    }

    private static BufferedImage blank(Canvas c) {
        return new BufferedImage(c.frameImage.getWidth(), c.frameImage.getHeight(), BufferedImage.TYPE_INT_RGB);
    }

    /** Opens a window of the given size; its handle, or 0 when there is no display. */
    public static long createWindow(String title, int width, int height) {
        if (GraphicsEnvironment.isHeadless() || width < 1 || height < 1) {
            return 0;
        }
        Canvas[] created = new Canvas[1];
        try {
            SwingUtilities.invokeAndWait(() -> created[0] = new Canvas(title, width, height));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        } catch (InvocationTargetException e) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        WINDOWS.put(handle, created[0]);
        return handle;
    }

    /** True while the window has not been closed. */
    public static boolean isOpen(long handle) {
        Canvas canvas = WINDOWS.get(handle);
        return canvas != null && canvas.open;
    }

    /**
     * Draws a star field: stars packed as x, y, size triples, and a black hole at hole_x, hole_y
     * with the given radius.
     */
    public static void drawFrame(long handle, double[] stars, double holeX, double holeY, double holeRadius) {
        Canvas c = canvas(handle);
        BufferedImage image = blank(c);
        Graphics2D g = c.begin(image, new Color(8, 8, 24));
        g.setColor(Color.WHITE);
        for (int i = 0; i + 2 < stars.length; i += 3) {
            int size = Math.max(1, c.width(stars[i + 2]));
            g.fillOval(c.px(stars[i]) - size / 2, c.py(stars[i + 1]) - size / 2, size, size);
        }
        int rx = c.width(holeRadius);
        int ry = c.height(holeRadius);
        g.setColor(new Color(90, 40, 140));
        g.fillOval(c.px(holeX) - rx - 3, c.py(holeY) - ry - 3, 2 * rx + 6, 2 * ry + 6);
        g.setColor(Color.BLACK);
        g.fillOval(c.px(holeX) - rx, c.py(holeY) - ry, 2 * rx, 2 * ry);
        c.show(image, g);
    }

    /** Loads a sprite sheet of columns by rows frames for the platformer player; false if unreadable. */
    public static boolean loadSprite(long handle, String path, int columns, int rows) {
        Canvas c = canvas(handle);
        try {
            BufferedImage sheet = ImageIO.read(new File(path));
            if (sheet == null) {
                return false;
            }
            c.sprite = sheet;
            c.spriteColumns = columns;
            c.spriteRows = rows;
            return true;
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** True while the named key (w, a, s, d, up, down, left, right, space, ...) is held down. */
    public static boolean isKeyDown(long handle, String key) {
        return canvas(handle).keys.contains(key.toLowerCase(Locale.ROOT));
    }

    /**
     * True when a pixel of the last frame inside the rectangle centred on x, y (world
     * coordinates, y moved down by camera_y) has the colour 0xRRGGBB.
     */
    public static boolean touchesColour(long handle, double x, double y, double width, double height, double cameraY, int rgb) {
        Canvas c = canvas(handle);
        BufferedImage image = c.frameImage;
        int left = Math.max(0, c.px(x - width / 2));
        int right = Math.min(image.getWidth() - 1, c.px(x + width / 2));
        int top = Math.max(0, c.py(y - cameraY + height / 2));
        int bottom = Math.min(image.getHeight() - 1, c.py(y - cameraY - height / 2));
        for (int py = top; py <= bottom; py++) {
            for (int px = left; px <= right; px++) {
                if ((image.getRGB(px, py) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws a maze of cells (0 open, 1 wall, 2 goal), columns by rows, with the player at a cell. */
    public static void drawMazeFrame(long handle, int[] cells, int columns, int rows, int playerX, int playerY) {
        Canvas c = canvas(handle);
        BufferedImage image = blank(c);
        Graphics2D g = c.begin(image, new Color(235, 235, 225));
        double cellWidth = image.getWidth() / (double) columns;
        double cellHeight = image.getHeight() / (double) rows;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int cell = cells[row * columns + column];
                if (cell != 0) {
                    g.setColor(cell == 1 ? new Color(40, 40, 60) : new Color(41, 194, 163));
                    g.fillRect((int) (column * cellWidth), (int) (row * cellHeight), (int) Math.ceil(cellWidth), (int) Math.ceil(cellHeight));
                }
            }
        }
        g.setColor(new Color(220, 60, 60));
        g.fillOval((int) ((playerX + 0.15) * cellWidth), (int) ((playerY + 0.15) * cellHeight), (int) (cellWidth * 0.7), (int) (cellHeight * 0.7));
        c.show(image, g);
    }

    /** Closes the window. */
    public static void close(long handle) {
        Canvas c = WINDOWS.remove(handle);
        if (c != null) {
            c.open = false;
            SwingUtilities.invokeLater(c.frame::dispose);
        }
    }

    /**
     * Draws a platformer frame: platforms packed as centre_x, top_y, width; the player at x, y;
     * everything moved down by camera_y; the goal flag; the player's sprite frame (when a sheet is
     * loaded) and sprites packed as x, y, width, height, r, g, b (0 to 1), all centred on x, y.
     */
    public static void drawPlatformerFrame(long handle, double[] platforms, double playerX, double playerY, double cameraY,
                                           double goalX, double goalY, int spriteFrame, double[] sprites) {
        Canvas c = canvas(handle);
        BufferedImage image = blank(c);
        Graphics2D g = c.begin(image, new Color(120, 180, 230));
        g.setColor(new Color(90, 60, 40));
        for (int i = 0; i + 2 < platforms.length; i += 3) {
            int w = c.width(platforms[i + 2]);
            g.fillRect(c.px(platforms[i]) - w / 2, c.py(platforms[i + 1] - cameraY), w, Math.max(4, c.height(0.04)));
        }
        for (int i = 0; i + 6 < sprites.length; i += 7) {
            g.setColor(new Color((float) sprites[i + 4], (float) sprites[i + 5], (float) sprites[i + 6]));
            int w = c.width(sprites[i + 2]);
            int h = c.height(sprites[i + 3]);
            g.fillRect(c.px(sprites[i]) - w / 2, c.py(sprites[i + 1] - cameraY) - h / 2, w, h);
        }
        g.setColor(new Color(250, 220, 60));
        g.fillRect(c.px(goalX), c.py(goalY - cameraY) - c.height(0.12), c.width(0.06), c.height(0.06));
        g.setColor(Color.DARK_GRAY);
        g.drawLine(c.px(goalX), c.py(goalY - cameraY), c.px(goalX), c.py(goalY - cameraY) - c.height(0.12));
        int size = c.width(0.1);
        int x = c.px(playerX) - size / 2;
        int y = c.py(playerY - cameraY) - size;
        if (c.sprite != null) {
            int fw = c.sprite.getWidth() / c.spriteColumns;
            int fh = c.sprite.getHeight() / c.spriteRows;
            int frame = Math.floorMod(spriteFrame, c.spriteColumns * c.spriteRows);
            int sx = frame % c.spriteColumns * fw;
            int sy = frame / c.spriteColumns * fh;
            g.drawImage(c.sprite, x, y, x + size, y + size, sx, sy, sx + fw, sy + fh, null);
        } else {
            g.setColor(new Color(220, 60, 60));
            g.fillRect(x, y, size, size);
        }
        c.show(image, g);
    }
}
