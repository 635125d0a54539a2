package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.pelvitec.client.Z7Socrates;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser, image viewer, media player and attachment opener, reached from compose (attach) and
 * from a message's attachment list (save, open), on the emulator's FileConnection: its root c/ is a
 * temporary folder.
 */
public class FileScreensTest {

	private static File root;
	private static TabCanvas tabs;

	@BeforeClass
	public static void startWithAMailWithThreeAttachments() throws Exception {
		File home = new File(System.getProperty("java.io.tmpdir"), "filescreens" + System.nanoTime());
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem/c");
		new File(root, "photos").mkdirs();
		write("photos/note.txt", "hello".getBytes("UTF-8"));
		Phone.startWithFiles();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		// a build with file access (feature flag 15) and attachments in compose
		Flags.flags[15] = true;
		Config.richCompose = true;
		Config.useFilePath = true;
		Account account = Phone.addAccount(5, "ann@correo.example");
		tabs = (TabCanvas) Phone.waitFor(TabCanvas.class);
		receiveMail(account, new String[] {"photo.png", "tone.wav", "readme.txt"},
				new String[] {"image/png", "audio/x-wav", "text/plain"}, new int[] {2000, 4044, 12});
	}

	@AfterClass
	public static void stop() {
		Phone.stop();
	}

	/** Back on the mailbox, no dialog open */
	@Before
	public void mailbox() throws Exception {
		CommandCanvas.clearDialogs();
		Z7Socrates.setCurrentDisplayable(tabs);
		Phone.waitFor(TabCanvas.class);
	}

	private static void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(root, name));
		out.write(data);
		out.close();
	}

	private static Displayable waitForExactly(final Class screen) throws InterruptedException {
		return Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && d.getClass() == screen;
			}
		});
	}

	/** Waits until the browser has listed its folder */
	private static Vector listing(FileBrowser browser, String title) throws InterruptedException {
		for (int i = 0; i < 50 && !title.equals(FileBrowser.getTitle2(browser)); i++) {
			Thread.sleep(100);
		}
		assertEquals(title, FileBrowser.getTitle2(browser));
		return FileBrowser.getEntries(browser);
	}

	/** Puts a mail with attachments (not yet downloaded) into the inbox, as a sync does */
	private static void receiveMail(Account account, String[] names, String[] types, int[] sizes) {
		Record mail = new Record();
		mail.put(1054721, "Files");
		mail.put(1054722, "see the files");
		IntObjectMap bodyInfo = new IntObjectMap();
		bodyInfo.put(1051698, new Integer(13));
		bodyInfo.put(1051704, new Integer(13));
		mail.put(1054737, bodyInfo);
		mail.put(1054723, new java.util.Date());
		mail.put(1054724, Boolean.TRUE);
		IntObjectMap from = new IntObjectMap();
		from.put(1054740, "bob@correo.example");
		mail.put(1054725, from);
		ObjectList files = new ObjectList();
		for (int i = 0; i < names.length; i++) {
			IntObjectMap file = new IntObjectMap();
			file.put(Z7Constants.Z7_KEY_SYNC_FILENAME, names[i]);
			file.put(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE, types[i]);
			IntObjectMap dataInfo = new IntObjectMap();
			dataInfo.put(1051698, new Integer(sizes[i]));
			dataInfo.put(1051704, new Integer(sizes[i]));
			file.put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, dataInfo);
			files.add(file);
		}
		mail.put(1054748, files);
		assertEquals(Result.SUCCESS, account.getDataStore().getMailStore().addItem(new IntWrapper(1), mail, new Value[1], new Persistable[1]));
	}

	/** Opens the mail, its attachment list (FIRE on the attachments row), and picks one attachment */
	private MessageViewer openAttachmentList(int attachment) throws Exception {
		EmailFolderView inbox = (EmailFolderView) tabs.getCurrentTab();
		if (!inbox.hasSelection()) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		MessageViewer viewer = (MessageViewer) Phone.waitFor(MessageViewer.class);
		// UP/DOWN do not move between the header rows yet: put the cursor on the attachments row
		Field row = MessageViewer.class.getDeclaredField("m_firstRow");
		row.setAccessible(true);
		row.setInt(viewer, 4);
		Phone.press(Canvas.FIRE);
		ElementScreen list = (ElementScreen) waitForExactly(ElementScreen.class);
		assertEquals(Strings.attachmentsTitle, list.getTitle());
		for (int i = 0; i < attachment; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.FIRE);
		return viewer;
	}

	@Test
	public void attachmentSavedInANewFolderPickedInTheBrowser() throws Exception {
		openAttachmentList(1);
		Phone.command(Commands.saveAttachment);
		FileBrowser browser = (FileBrowser) Phone.waitFor(FileBrowser.class);
		assertEquals("the roots", "c/", listing(browser, "/").elementAt(0));
		Phone.press(Canvas.FIRE);
		assertTrue(listing(browser, "c/").contains("photos/"));

		// "Create directory": a name typed in a text box
		Phone.command(FileBrowser.getSelectCommand(browser));
		TextBox box = (TextBox) Phone.waitFor(TextBox.class);
		box.setString("saved");
		browser.commandAction(Commands.okCommand, box);
		Phone.waitFor(FileBrowser.class);
		for (int i = 0; i < 50 && !FileBrowser.getEntries(browser).contains("saved/"); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(root, "saved").isDirectory());
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		listing(browser, "c/saved/");
		Phone.command(Commands.doneCommand);
		// the folder is kept for the next attachment, and the download into it starts
		for (int i = 0; i < 50 && !new File(root, "saved/tone.wav").exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals("c/saved/", CoreClient.getInstance().getGenericInfo(10));
		assertTrue(new File(root, "saved/tone.wav").exists());
	}

	/** The download of the attachment into c/ ends (as the relay's last chunk does) */
	private MessageViewer downloaded(int attachment, String name, byte[] data) throws Exception {
		MessageViewer viewer = openAttachmentList(attachment);
		CoreClient.getInstance().saveSetting(10, "c/");
		Phone.command(Commands.open);
		for (int i = 0; i < 50 && !new File(root, name).exists(); i++) {
			Thread.sleep(100);
		}
		write(name, data);
		viewer.onEvent(Result.SUCCESS, 0, null, 1, 1);
		assertEquals(Strings.openFilePrompt, CommandCanvas.getTopDialog().title);
		Phone.key(-6); // yes
		return viewer;
	}

	@Test
	public void downloadedImageOpensInTheImageViewerAndScrolls() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 900, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		MessageViewer viewer = downloaded(0, "photo.png", png.toByteArray());
		ImageViewer imageViewer = (ImageViewer) Phone.waitFor(ImageViewer.class);
		assertEquals("photo.png", imageViewer.getTitle());
		Field x = ImageViewer.class.getDeclaredField("offsetX");
		Field y = ImageViewer.class.getDeclaredField("offsetY");
		x.setAccessible(true);
		y.setAccessible(true);
		Phone.press(Canvas.RIGHT);
		Phone.press(Canvas.DOWN);
		assertEquals(imageViewer.getWidth() / 3, x.getInt(imageViewer));
		assertEquals(imageViewer.getContentHeight() / 3, y.getInt(imageViewer));
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.UP);
		assertEquals(0, x.getInt(imageViewer) + y.getInt(imageViewer));
		Phone.key(-7); // Back, the default command
		assertSame(viewer, Phone.waitFor(MessageViewer.class));
	}

	@Test
	public void downloadedTextOpensInATextViewer() throws Exception {
		MessageViewer viewer = downloaded(2, "readme.txt", "Orden del dia".getBytes("UTF-8"));
		TextViewer text = (TextViewer) waitForExactly(TextViewer.class);
		assertEquals("/readme.txt", text.getTitle());
		assertEquals("Orden del dia", new String((char[]) field(TextViewer.class, "text").get(text)));
		Phone.command(Commands.back);
		assertSame(viewer, Phone.waitFor(MessageViewer.class));
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Gives the current screen's command with this label, as picking it from the menu does */
	private static void command(String label) throws Exception {
		CommandCanvas canvas = (CommandCanvas) Phone.current();
		Vector commands = (Vector) field(CommandCanvas.class, "commands").get(canvas);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				Phone.command(c);
				return;
			}
		}
		fail("no command " + label + " on " + canvas);
	}
}
