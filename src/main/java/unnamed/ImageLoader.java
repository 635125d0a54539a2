package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches the images and the 16x16 icons of the screens.
 * <p>
 * An image is read from the application's resources. Icons are numbered as
 * the text table numbers them ("icon_&lt;name&gt;.png" -&gt; index); an icon is
 * the resource "/icon_&lt;name&gt;.png", or the placeholder when that is missing.
 */
public final class ImageLoader {

	/** size of an icon */
	public static final int ICON_SIZE = 16;

	/** loaded and drawn images by name */
	public static Hashtable imageCache = new Hashtable();

	/** icons by index */
	private static final Hashtable icons = new Hashtable();

	/** stands for an image that could not be loaded */
	public static final Image placeholder = createPlaceholder();

	private ImageLoader() {
	}

	private static Image createPlaceholder() {
		return Image.createImage(Image.createImage(ICON_SIZE, ICON_SIZE));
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
				img = placeholder;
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
}
