package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches the images and the 16x16 icons of the screens.
 * <p>
 * An image is read from the application's resources; the images the widgets
 * need to work (check box and radio button frames, the dialog animation and
 * symbols, arrows, connection lamps) are drawn here when the resources lack
 * them. Icons are numbered as the text table numbers them
 * ("icon_&lt;name&gt;.png" -&gt; index); an icon is the resource
 * "/icon_&lt;name&gt;.png" or, when that is missing, a drawn badge with the
 * initial of its name.
 */
public final class ImageLoader {

	/** size of an icon */
	public static final int ICON_SIZE = 16;

	/** colour that becomes transparent in drawn images */
	private static final int KEY_COLOR = 0xFF00FF;

	/** loaded and drawn images by name */
	public static Hashtable imageCache = new Hashtable();

	/** icons by index */
	private static final Hashtable icons = new Hashtable();

	/** stands for an image that could not be loaded */
	public static final Image placeholder = createPlaceholder();

	private ImageLoader() {
	}

	private static Image createPlaceholder() {
		Image img = Image.createImage(ICON_SIZE, ICON_SIZE);
		Graphics g = img.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
		g.setColor(0x999999);
		g.drawRect(0, 0, ICON_SIZE - 1, ICON_SIZE - 1);
		g.drawLine(0, 0, ICON_SIZE - 1, ICON_SIZE - 1);
		g.drawLine(0, ICON_SIZE - 1, ICON_SIZE - 1, 0);
		return Image.createImage(img);
	}

	/**
	 * An image by name, the placeholder when there is none.
	 */
	public static Image load(String name) {
		return loadImage(name, "", true);
	}

	public static Image loadImage(String name) {
		return loadImage(name, "", true);
	}

	public static Image get(String name) {
		return loadImage(name, "", true);
	}

	public static Image load(String name, String dir, boolean usePlaceholder) {
		return loadImage(name, dir, usePlaceholder);
	}

	/**
	 * An image from the folder dir of the resources (or drawn here).
	 * @param usePlaceholder what to return when there is no such image: the placeholder, or null
	 */
	public static Image loadImage(String name, String dir, boolean usePlaceholder) {
		if (name == null) {
			return usePlaceholder ? placeholder : null;
		}

		String file = name.startsWith("/") ? name.substring(1) : name;
		if (file.indexOf('.') == -1) {
			file = file + ".png";
		}

		Image img = (Image) imageCache.get(file);
		if (img == null) {
			img = readResource(dir, file);
			if (img == null) {
				img = draw(file);
			}
			if (img != null) {
				imageCache.put(file, img);
			}
		}

		if (img == null) {
			return usePlaceholder ? placeholder : null;
		}
		return img;
	}

	public static Image getCachedImage(String key) {
		return (Image) imageCache.get(key);
	}

	private static Image readResource(String dir, String file) {
		StringBuffer path = new StringBuffer();
		if (dir == null || !dir.startsWith("/")) {
			path.append('/');
		}
		if (dir != null) {
			path.append(dir);
			if (dir.length() > 0 && !dir.endsWith("/")) {
				path.append('/');
			}
		}
		path.append(file);

		try {
			if (ImageLoader.class.getResourceAsStream(path.toString()) == null) {
				return null;
			}
			return Image.createImage(path.toString());
		} catch (IOException e) {
			Log.debug("No image " + path);
			return null;
		}
	}

	/**
	 * The logo of an ISP or brand (its locale tag), or its icon.
	 */
	public static Image loadLocale(String localeTag) {
		Image img = loadImage(localeTag, Strings.imagePath, false);
		if (img == null) {
			img = getIcon(localeTag);
		}
		return img;
	}

	public static Image loadLocaleImage(String localeTag) {
		return loadLocale(localeTag);
	}

	/**
	 * The icon of an ISP or brand, by its locale tag.
	 */
	public static Image getIcon(String localeTag) {
		return loadIcon(ResourceTable.getIconId(localeTag));
	}

	/**
	 * Index of the icon that shows an account's connection.
	 * @param type account type
	 * @param state 1 connected, 2 not connected, otherwise paused
	 * @param status account status (4 needs a new sign-in, 6 expired, 7 sign-in impossible)
	 */
	public static int getIcon(int type, int state, int status) {
		if (status == 4 || status == 6 || status == 7) {
			return ResourceTable.getIconId("error.png");
		}
		switch (state) {
			case 1:
				return ResourceTable.getIconId("push.png");
			case 2:
				return ResourceTable.getIconId("notPushing.png");
			default:
				return ResourceTable.getIconId("paused.png");
		}
	}

	/**
	 * Index of the icon of a folder type (1 inbox, 2 outbox, 4 drafts, 5 sent).
	 */
	public static int folderIcon(int type) {
		switch (type) {
			case 1:
				return ResourceTable.getIconId("folder-inbox.png");
			case 2:
				return ResourceTable.getIconId("folder-outbox.png");
			case 4:
				return ResourceTable.getIconId("folder-draft.png");
			case 5:
				return ResourceTable.getIconId("folder-sent.png");
			default:
				return ResourceTable.getIconId("folder.png");
		}
	}

	public static void drawIcon(Graphics g, short id, int x, int y) {
		drawIcon(g, (int) id, x, y);
	}

	public static void drawIcon(Graphics g, int id, int x, int y) {
		if (id < 0) {
			return;
		}
		g.drawImage(loadIcon(id), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The icon with the given index.
	 */
	public static Image loadIcon(int id) {
		Integer key = new Integer(id);
		Image img = (Image) icons.get(key);
		if (img == null) {
			String name = iconName(id);
			img = name != null ? readResource("", "icon_" + name + ".png") : null;
			if (img == null) {
				img = drawIcon(name, id);
			}
			icons.put(key, img);
		}
		return img;
	}

	// name of icon id in the text table ("icon_<name>.png" -> id)
	private static String iconName(int id) {
		String value = String.valueOf(id);
		for (Enumeration e = ResourceTable.entries.keys(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.startsWith("icon_") && k.endsWith(".png") && value.equals(ResourceTable.entries.get(k))) {
				return k.substring(5, k.length() - 4);
			}
		}
		return null;
	}

	private static Image drawIcon(String name, int id) {
		int[] palette = { 0x1177AA, 0x44AA44, 0xCC6622, 0x8844AA, 0xAA2244, 0x227788, 0x666666 };
		Image img = keyed(ICON_SIZE, ICON_SIZE);
		Graphics g = img.getGraphics();

		if (name != null && name.indexOf("importance_high") >= 0) {
			g.setColor(0xDD2222);
			g.fillRect(7, 2, 3, 8);
			g.fillRect(7, 12, 3, 3);
		} else if (name != null && name.indexOf("importance_low") >= 0) {
			g.setColor(0x2244DD);
			g.fillTriangle(3, 7, 13, 7, 8, 14);
			g.fillRect(6, 2, 4, 5);
		} else if (name != null && (name.startsWith("email") || name.equals("newmail"))) {
			g.setColor(name.equals("email_read") ? 0xDDDDDD : 0xFFEE99);
			g.fillRect(1, 3, 14, 10);
			g.setColor(0x555555);
			g.drawRect(1, 3, 13, 9);
			g.drawLine(1, 3, 8, 9);
			g.drawLine(14, 3, 8, 9);
		} else if (name != null && name.startsWith("folder")) {
			g.setColor(0xE8C050);
			g.fillRect(1, 4, 14, 10);
			g.fillRect(1, 2, 6, 3);
			g.setColor(0x886622);
			g.drawRect(1, 4, 13, 9);
		} else {
			int color = palette[(id < 0 ? -id : id) % palette.length];
			g.setColor(color);
			g.fillRoundRect(0, 0, ICON_SIZE, ICON_SIZE, 6, 6);
			if (name != null && name.length() > 0) {
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				g.setFont(f);
				g.setColor(0xFFFFFF);
				g.drawChar(Character.toUpperCase(name.charAt(0)), ICON_SIZE / 2,
						(ICON_SIZE - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		return transparent(img);
	}

	// the images the widgets need, drawn
	private static Image draw(String file) {
		Image img;
		Graphics g;

		if (file.equals("checkbox_onoff.png")) {
			img = keyed(26, 13);
			g = img.getGraphics();
			for (int i = 0; i < 2; i++) {
				int x = i * 13;
				g.setColor(0xFFFFFF);
				g.fillRect(x + 1, 1, 11, 11);
				g.setColor(0x333333);
				g.drawRect(x + 1, 1, 10, 10);
			}
			g.setColor(0x006699);
			g.drawLine(13 + 3, 6, 13 + 5, 9);
			g.drawLine(13 + 3, 7, 13 + 5, 10);
			g.drawLine(13 + 5, 9, 13 + 9, 3);
			g.drawLine(13 + 5, 10, 13 + 9, 4);
		} else if (file.equals("radiobutton_onoff.png")) {
			img = keyed(26, 13);
			g = img.getGraphics();
			for (int i = 0; i < 2; i++) {
				int x = i * 13;
				g.setColor(0xFFFFFF);
				g.fillArc(x + 1, 1, 11, 11, 0, 360);
				g.setColor(0x333333);
				g.drawArc(x + 1, 1, 10, 10, 0, 360);
			}
			g.setColor(0x006699);
			g.fillArc(13 + 4, 4, 5, 5, 0, 360);
		} else if (file.equals("7logoanim.png")) {
			// eight frames of a turning ring of dots
			int size = 16;
			img = keyed(size * 8, size);
			g = img.getGraphics();
			int[][] dots = { { 7, 1 }, { 11, 3 }, { 13, 7 }, { 11, 11 }, { 7, 13 }, { 3, 11 }, { 1, 7 }, { 3, 3 } };
			for (int frame = 0; frame < 8; frame++) {
				for (int d = 0; d < 8; d++) {
					g.setColor(d == frame ? 0xFFFFFF : 0x88AACC);
					g.fillArc(frame * size + dots[d][0], dots[d][1], 3, 3, 0, 360);
				}
			}
		} else if (file.equals("questionmark.png") || file.equals("exclamationpoint.png")) {
			img = keyed(16, 16);
			g = img.getGraphics();
			g.setColor(file.charAt(0) == 'q' ? 0x2266CC : 0xDD8800);
			g.fillArc(0, 0, 16, 16, 0, 360);
			g.setColor(0xFFFFFF);
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			g.setFont(f);
			g.drawChar(file.charAt(0) == 'q' ? '?' : '!', 8, (16 - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		} else if (file.equals("connected.png") || file.equals("disconnected.png")) {
			img = keyed(10, 10);
			g = img.getGraphics();
			g.setColor(file.charAt(0) == 'c' ? 0x33BB33 : 0xCC3333);
			g.fillArc(0, 0, 10, 10, 0, 360);
		} else if (file.equals("down_arrow.png")) {
			img = keyed(9, 6);
			g = img.getGraphics();
			g.setColor(0x333333);
			g.fillTriangle(0, 0, 8, 0, 4, 5);
		} else if (file.equals("prio_high.png")) {
			return loadIcon(ResourceTable.getIconId("importance_high.png"));
		} else if (file.equals("prio_low.png")) {
			return loadIcon(ResourceTable.getIconId("importance_low.png"));
		} else {
			return null;
		}
		return transparent(img);
	}

	private static Image keyed(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		g.setColor(KEY_COLOR);
		g.fillRect(0, 0, w, h);
		return img;
	}

	// an image with the key colour made transparent
	private static Image transparent(Image img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == KEY_COLOR) {
				rgb[i] = 0;
			} else {
				rgb[i] |= 0xFF000000;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}
}
