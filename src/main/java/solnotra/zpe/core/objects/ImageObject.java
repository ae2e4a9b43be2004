/*
 * Wraps a java.awt BufferedImage so scripts can create, load, edit, inspect, compare and save
 * images. Script-callable methods are stateless nested command classes registered once in a shared
 * map. Each command takes the calling object as parent, casts it to ImageObject, and then reads or
 * replaces that object's image field. The image starts null, so new_image, open or
 * from_screen_grab must run before any command that reads pixels or dimensions. Most commands
 * return the object itself, while open, save and base64_encode report failure by returning a false
 * boolean instead of throwing.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.helpers.ImageEffects;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The ZPE Image Object which offers some basic image transformations.
 * This is simply a wrapper for the HelperClass ImageEffects class
 * 
 * 
 */
public class ImageObject extends ZPEStructure {

	/**
	 * @see Serializable
	 */
	private static final long serialVersionUID = -3166986266726386568L;
	/**
	 * Built once for the class and handed to every instance by getStaticNativeMethods, so these
	 * command objects must never hold per-image state; everything instance-specific reaches them
	 * through the parent argument.
	 */
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new new_image_Command(),
			new open_Command(),
			new save_Command(),
			new transform_greyscale_Command(),
			new transform_sepia_Command(),
			new transform_invert_color_Command(),
			new transform_resize_Command(),
			new transform_rotate_Command(),
			new get_width_Command(),
			new get_height_Command(),
			new get_pixel_Command(),
			new set_pixel_Command(),
			new base64_encode_Command(),
			new darken_Command(),
			new compare_Command(),
			new from_screen_grab_Command()
	);
	/**
	 * The current image, null until a loading command runs. Resize, rotate, new_image, open and
	 * from_screen_grab replace this reference, whereas greyscale, sepia, invert and darken call
	 * ImageEffects with it and never reassign it. The nested commands access it directly.
	 */
	BufferedImage image;

	/**
	 * Construct the class
	 *
	 * @param runtimeEnvironment The runtime environment
	 * @param propertyWrapper    The parent
	 * @throws ZPERuntimeException Generic ZPE Runtime Exception
	 */
	public ImageObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper propertyWrapper) throws ZPERuntimeException {
		// Only registers the structure under the name "ImageObject"; no image is created, so the
		// image field stays null after construction.
		super(runtimeEnvironment, propertyWrapper, "ImageObject");
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		// Returns the shared class-wide map rather than building one per instance.
		return STATIC_NATIVE_METHODS;
	}

	private static final class new_image_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"width", "height"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"number", "number"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Both sizes are parsed from the parameters' string forms. The new TYPE_INT_ARGB image
			// starts with every pixel at zero, which is fully transparent black. BufferedImage
			// rejects a zero or negative width or height with IllegalArgumentException.
			int width = HelperFunctions.stringToInteger(parameters.get("width").toString());
			int height = HelperFunctions.stringToInteger(parameters.get("height").toString());
			((ImageObject) parent).image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "new_image";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class open_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"filename"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"string"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
			// The filename doubles as a URL when it has an http or https prefix.
			String source = parameters.get("filename").toString();
			BufferedImage img;

			try {
				// Only these two exact, case-sensitive prefixes count as remote. Any other string,
				// including one starting with "file:", is opened as a local path.
				if (source.startsWith("http://") || source.startsWith("https://")) {
					img = ImageIO.read(new URL(source));
				} else {
					img = ImageIO.read(new File(source));
				}
			} catch (Exception e) {
				// Read failures such as a missing file, a bad URL or an IO error are turned into a
				// warning and a false result. The object's current image is left untouched.
				ZPE.printWarning("Image " + source + " could not be opened. The message was \"" + e.getMessage() + "\"");
				return new ZPEBoolean(false);
			}

			// ImageIO.read returns null rather than throwing when no installed reader recognises
			// the data, so this case also yields false and keeps the previous image.
			if (img == null) {
				ZPE.printWarning("Image " + source + " could not be read.");
				return new ZPEBoolean(false);
			}

			((ImageObject) parent).image = img;
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			// Declares level 4, as save and from_screen_grab do; every other command here declares
			// 0.
			return 4;
		}

		@Override
		public String getName() {
			return "open";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class save_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"path"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"string"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			try {
				String path = parameters.get("path").toString();
				BufferedImage bufferedImage = ((ImageObject) parent).image;
				File outputfile = new File(path);

				// The format defaults to jpg, and only exact lowercase suffixes switch it. For
				// example, "a.png" is written as png, while "a.PNG", "a.jpeg" and "a" are all
				// written as jpg.
				String type = "jpg";

				if (path.endsWith(".png")) {
					type = "png";
				} else if (path.endsWith(".gif")) {
					type = "gif";
				}

				// ImageIO.write returns false when it finds no suitable writer for this image and
				// format, and that result is passed straight back to the script.
				if (ImageIO.write(bufferedImage, type, outputfile)) {
					return new ZPEBoolean(true);
				} else {
					return new ZPEBoolean(false);
				}

			} catch (Exception e) {
				// Any exception, such as a null image or an unwritable path, also collapses into
				// false, so callers cannot tell the causes apart.
				return new ZPEBoolean(false);
			}
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public String getName() {
			return "save";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{121};
		}
	}

	private static final class transform_greyscale_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// The image field must already hold an image. The result of ImageEffects is not
			// assigned back, so the object keeps the same BufferedImage reference.
			ImageEffects.generateGreyscaleImage(((ImageObject) parent).image);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "transform_greyscale";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class transform_sepia_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Like greyscale, this keeps the same image reference and needs an image to be loaded
			// first.
			ImageEffects.generateSepiaImage(((ImageObject) parent).image);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "transform_sepia";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class transform_invert_color_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Keeps the same reference; the image field must be non-null.
			ImageEffects.invertImageColour(((ImageObject) parent).image);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "transform_invert_color";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class transform_resize_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"width", "height"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Both sizes are parsed as doubles and cast to int, which truncates toward zero. For
			// example, "120.9" becomes 120 and "-0.5" becomes 0.
			int w = (int) HelperFunctions.stringToDouble(parameters.get("width").toString());
			int h = (int) HelperFunctions.stringToDouble(parameters.get("height").toString());
			ImageObject obj = ((ImageObject) parent);
			// Replaces the field with the returned image, so a BufferedImage obtained earlier
			// through getImage no longer reflects this object.
			obj.image = ImageEffects.resizeImage(obj.image, w, h);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "transform_resize";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class transform_rotate_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"degrees"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"number"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// The angle is truncated toward zero the same way, so 45.7 degrees rotates by 45.
			int r = (int) HelperFunctions.stringToDouble(parameters.get("degrees").toString());
			ImageObject obj = ((ImageObject) parent);
			// As with resize, the object now points at the image ImageEffects returns, not the
			// original.
			obj.image = ImageEffects.rotateImage(obj.image, r);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "transform_rotate";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class get_width_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Needs a loaded image; the value is the current width in pixels, which changes after
			// resize or rotate.
			return new ZPENumber(((ImageObject) parent).image.getWidth());
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "get_width";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{120};
		}
	}

	private static final class get_height_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Needs a loaded image; reports the current height in pixels.
			return new ZPENumber(((ImageObject) parent).image.getHeight());
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "get_height";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{120};
		}
	}

	private static final class get_pixel_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"x_coordinate", "y_coordinate", "associative"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"number", "number", "boolean"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			int x = 0;
			x = HelperFunctions.stringToInteger(parameters.get("x_coordinate").toString());
			int y = 0;
			y = HelperFunctions.stringToInteger(parameters.get("y_coordinate").toString());
			// BufferedImage.getRGB throws for coordinates outside the image, because no bounds
			// check is made here, unlike set_pixel. The int is packed in the default sRGB ARGB
			// form.
			int rgb = ((ImageObject) parent).image.getRGB(x, y);
			// Passing true keeps the alpha byte; without it, alpha would always read as 255. For
			// example, 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
			Color c = new Color(rgb, true);

			// A map is returned only when the associative flag is present and true.
			if (ZPEHelperFunctions.ToBoolean(parameters.get("associative"))) {
				ZPEMap map = new ZPEMap();
				map.put(new ZPEString("red"), new ZPENumber(c.getRed()));
				map.put(new ZPEString("green"), new ZPENumber(c.getGreen()));
				map.put(new ZPEString("blue"), new ZPENumber(c.getBlue()));
				map.put(new ZPEString("alpha"), new ZPENumber(c.getAlpha()));
				return map;
			} else {
				// The list holds the same four components in fixed order: red, green, blue, alpha.
				ZPEList list = new ZPEList();
				list.add(new ZPENumber(c.getRed()));
				list.add(new ZPENumber(c.getGreen()));
				list.add(new ZPENumber(c.getBlue()));
				list.add(new ZPENumber(c.getAlpha()));
				return list;
			}
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "get_pixel";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{122, 123};
		}
	}

	private static final class set_pixel_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"x_coordinate", "y_coordinate", "color"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"number", "number", "string"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
			int x = 0;

			// The colour type is checked before the coordinates are parsed, so a non-list colour
			// is rejected even when the position is also invalid.
			if (!(parameters.get("color") instanceof ZPEList)) {
				throw new IncorrectDataTypeException("list", "set_pixel", "1");
			}

			x = HelperFunctions.stringToInteger(parameters.get("x_coordinate").toString());
			int y = 0;
			y = HelperFunctions.stringToInteger(parameters.get("y_coordinate").toString());

			BufferedImage image = ((ImageObject) parent).image;

			// Valid positions are 0 to width-1 and 0 to height-1. On a 100-pixel-wide image, x =
			// 100 is rejected with IndexOutOfBoundsException, not clipped.
			if (x < image.getWidth() && x >= 0 && y < image.getHeight() && y >= 0) {

				// The list needs at least three entries. A fourth entry is used as alpha, and
				// lists of any other size ignore everything after the third entry.
				ZPEList list = (ZPEList) parameters.get("color");
				int r = HelperFunctions.stringToInteger(list.get(0).toString());
				int g = HelperFunctions.stringToInteger(list.get(1).toString());
				int b = HelperFunctions.stringToInteger(list.get(2).toString());

				// The three-argument Color is fully opaque (alpha 255). Color rejects any
				// component outside 0–255 with IllegalArgumentException.
				Color c = new Color(r, g, b);

				if (list.size() == 4) {
					int a = HelperFunctions.stringToInteger(list.get(3).toString());
					c = new Color(r, g, b, a);
				}

				// Converts to a packed ARGB int, the form setRGB expects for this default colour
				// model.
				int rgb = c.getRGB();
				image.setRGB(x, y, rgb);

				return parent;
			} else {
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "set_pixel";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class darken_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Keeps the same reference and needs a loaded image.
			ImageEffects.darkenImage(((ImageObject) parent).image);
			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "darken";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	private static final class base64_encode_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// The image is encoded as PNG in memory, whatever format it was loaded from, so alpha
			// is kept. The result is the Base64 text of those PNG bytes.
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			try {
				ImageIO.write(((ImageObject) parent).image, "png", os);
				return new ZPEString(Base64.getEncoder().encodeToString(os.toByteArray()));
			} catch (Exception e) {
				// Any failure, including a null image, returns false instead of a string, which is
				// why two return types are declared.
				return new ZPEBoolean(false);
			}

		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "base64_encode";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{119, 121};
		}
	}

	private static final class from_screen_grab_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// The capture area is the default toolkit's reported screen size, anchored at the
			// origin (0,0).
			Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			ImageObject obj = (ImageObject) parent;
			BufferedImage capture;
			// Starts from the current image so that, if the Robot cannot be created and
			// AWTException is thrown, the object keeps what it had before; it stays null if
			// nothing was loaded.
			capture = obj.image;

			try {
				capture = new Robot().createScreenCapture(screenRect);
			} catch (AWTException ignored) {

			}
			obj.image = capture;

			return parent;
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public String getName() {
			return "from_screen_grab";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{125};
		}
	}

	/**
	 * Get the image stored in the object
	 *
	 * @return Get the actual image
	 */
	public BufferedImage getImage() {
		// Returns the live field, not a copy, so Java code that edits this BufferedImage changes
		// what the script sees. A later resize, rotate or load swaps it for another object.
		return image;
	}

	private static final class compare_Command implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[]{"other_image"};
		}

		@Override
		public String[] getParameterTypes() {
			return new String[]{"object"};
		}

		@Override
		public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
			ZPEType other = parameters.get("other_image");

			// Both sides must be ImageObjects. A non-image argument fails with
			// IncorrectDataTypeException instead of returning false.
			if (!(parent instanceof ImageObject)) {
				throw new IncorrectDataTypeException("Image", "compare", "parent");
			}
			if (!(other instanceof ImageObject)) {
				throw new IncorrectDataTypeException("Image", "compare", "1");
			}

			BufferedImage firstImage = ((ImageObject) parent).getImage();
			BufferedImage secondImage = ((ImageObject) other).getImage();

			// The same reference, including both being null, counts as equal without scanning any
			// pixels.
			if (firstImage == secondImage) {
				return new ZPEBoolean(true);
			}

			// Exactly one side being null makes the images unequal.
			if (firstImage == null || secondImage == null) {
				return new ZPEBoolean(false);
			}

			int width = firstImage.getWidth();
			int height = firstImage.getHeight();

			// Check whether two image has a same size
			if (width != secondImage.getWidth() || height != secondImage.getHeight()) {
				return new ZPEBoolean(false);
			}

			// Rows are compared one at a time in reused buffers, so only two rows' worth of ints
			// are held. getRGB converts to default sRGB ARGB, so images with different internal
			// types but identical colours compare equal.
			int[] firstRow = new int[width];
			int[] secondRow = new int[width];

			for (int y = 0; y < height; y++) {
				firstImage.getRGB(0, y, width, 1, firstRow, 0, width);
				secondImage.getRGB(0, y, width, 1, secondRow, 0, width);

				for (int x = 0; x < width; x++) {
					// Returns false at the first differing pixel. Alpha is part of the compared
					// value, so pixels with the same colour but different transparency count as
					// different.
					if (firstRow[x] != secondRow[x]) {
						return new ZPEBoolean(false);
					}
				}
			}

			return new ZPEBoolean(true);
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}

		@Override
		public String getName() {
			return "compare";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[]{121};
		}
	}
}
