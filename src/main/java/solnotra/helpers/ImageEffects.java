package solnotra.helpers;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.function.IntUnaryOperator;

/**
 * Pixel effects and transforms for images (used by the Image object). The colour effects change
 * the image in place and keep each pixel's alpha; resize and rotate return a new image.
 */
public class ImageEffects {

    private ImageEffects() {
    }

    /** Replaces each pixel's colour by its luminance (0.299 R + 0.587 G + 0.114 B). */
    public static void generateGreyscaleImage(BufferedImage image) {
        apply(image, rgb -> {
            int grey = clamp(0.299 * red(rgb) + 0.587 * green(rgb) + 0.114 * blue(rgb));
            return pack(rgb, grey, grey, grey);
        });
    }

    /** Gives each pixel the standard sepia tone. */
    public static void generateSepiaImage(BufferedImage image) {
        apply(image, rgb -> {
            int r = red(rgb);
            int g = green(rgb);
            int b = blue(rgb);
            return pack(rgb, clamp(0.393 * r + 0.769 * g + 0.189 * b), clamp(0.349 * r + 0.686 * g + 0.168 * b),
                    clamp(0.272 * r + 0.534 * g + 0.131 * b));
        });
    }

    /** Inverts the red, green and blue of each pixel. */
    public static void invertImageColour(BufferedImage image) {
        apply(image, rgb -> pack(rgb, 255 - red(rgb), 255 - green(rgb), 255 - blue(rgb)));
    }

    /** Halves the red, green and blue of each pixel. */
    public static void darkenImage(BufferedImage image) {
        apply(image, rgb -> pack(rgb, red(rgb) / 2, green(rgb) / 2, blue(rgb) / 2));
    }

    /** A copy of the image scaled (bilinear) to width by height pixels. */
    public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return resized;
    }

    /**
     * A copy of the image turned clockwise by the given degrees, on a canvas just large enough to
     * hold it (transparent corners).
     */
    public static BufferedImage rotateImage(BufferedImage image, int degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int w = image.getWidth();
        int h = image.getHeight();
        int width = (int) Math.round(w * cos + h * sin);
        int height = (int) Math.round(h * cos + w * sin);
        BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = rotated.createGraphics();
        AffineTransform transform = new AffineTransform();
        transform.translate(width / 2.0, height / 2.0);
        transform.rotate(radians);
        transform.translate(-w / 2.0, -h / 2.0);
        g.drawImage(image, transform, null);
        g.dispose();
        return rotated;
    }

    private static void apply(BufferedImage image, IntUnaryOperator effect) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, effect.applyAsInt(image.getRGB(x, y)));
            }
        }
    }

    private static int red(int rgb) {
        return (rgb >> 16) & 0xFF;
    }

    private static int green(int rgb) {
        return (rgb >> 8) & 0xFF;
    }

    private static int blue(int rgb) {
        return rgb & 0xFF;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int pack(int original, int r, int g, int b) {
        return (original & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
