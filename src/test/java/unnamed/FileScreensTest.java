package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import com.pelvitec.client.Z7Socrates;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser, the attachment opener and the image and text viewers it opens, reached from a message's
 * attachment list (save, open) and from compose (attach), on the emulator's FileConnection, whose root c/ is
 * a temporary folder.
 */
public class FileScreensTest {

	private static File home;
	private static File root;
	private static TabCanvas tabs;

	@BeforeClass
	public static void startWithAMailWithThreeAttachments() throws Exception {
		home = new File(System.getProperty("java.io.tmpdir"), "filescreens" + System.nanoTime());
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem/c");
		new File(root, "photos").mkdirs();
		write("photos/note.txt", "hello".getBytes("UTF-8"));
		Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		Phone.silentRelay();
		Account account = Phone.addAccount(5, "ann@correo.example");
		tabs = (TabCanvas) Phone.waitFor(TabCanvas.class);
		receiveMail(account, new String[] {"photo.png", "tone.wav", "readme.txt"},
				new String[] {"image/png", "audio/x-wav", "text/plain"}, new int[] {2000, 4044, 12});
	}

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
		Phone.delete(home);
	}


	/** Back on the mailbox, no dialog open, no attachment folder chosen yet */
	@Before
	public void mailbox() throws Exception {
		CommandCanvas.clearDialogs();
		CoreClient.getInstance().saveSetting(10, "");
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
		mail.put(1054737, size(13));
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
			file.put(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, size(sizes[i]));
			files.add(file);
		}
		mail.put(1054748, files);
		assertEquals(Result.SUCCESS, account.getDataStore().getMailStore().addItem(new IntWrapper(1), mail, new Value[1], new Persistable[1]));
	}

	/** Full and estimated size (PartialSyncState) */
	private static IntObjectMap size(int bytes) {
		IntObjectMap size = new IntObjectMap();
		size.put(1051698, new Integer(bytes));
		size.put(1051704, new Integer(bytes));
		return size;
	}

	/** Waits up to 5 s for a file */
	private static boolean exists(File file) throws InterruptedException {
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file.exists();
	}

	/** Opens the mail, its attachment list (FIRE on the attachments row), and picks one attachment */
	private MessageViewer openAttachmentList(int attachment) throws Exception {
		EmailFolderView inbox = (EmailFolderView) tabs.getCurrentTab();
		if (!inbox.hasSelection()) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		MessageViewer viewer = (MessageViewer) Phone.waitFor(MessageViewer.class);
		// UP from the top of the text to the header rows (date, from, to, cc), DOWN to the attachments row
		Phone.pressSerially(Canvas.UP);
		for (int row = 0; row < 4; row++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		ElementScreen list = (ElementScreen) waitForExactly(ElementScreen.class);
		assertEquals(Strings.attachmentsTitle, list.getTitle());
		for (int i = 0; i < attachment; i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		return viewer;
	}

	@Test
	public void attachmentSavedInANewFolderPickedInTheBrowser() throws Exception {
		openAttachmentList(1);
		Phone.commandSerially(Commands.saveAttachment);
		FileBrowser browser = (FileBrowser) Phone.waitFor(FileBrowser.class);
		assertEquals("the roots", "c/", listing(browser, "/").elementAt(0));
		Phone.pressSerially(Canvas.FIRE);
		assertTrue(listing(browser, "c/").contains("photos/"));

		// "Create directory": a name typed in a text box
		Phone.commandSerially(FileBrowser.getSelectCommand(browser));
		((TextBox) Phone.waitFor(TextBox.class)).setString("saved");
		Phone.screenCommand(Commands.okCommand);
		Phone.waitFor(FileBrowser.class);
		assertTrue(exists(new File(root, "saved")));
		for (int i = 0; i < 50 && FileBrowser.getEntries(browser).size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals("[.., photos/, saved/]", listing(browser, "c/").toString());
		Phone.pressSerially(Canvas.DOWN);
		Phone.pressSerially(Canvas.DOWN);
		Phone.pressSerially(Canvas.FIRE);
		listing(browser, "c/saved/");
		Phone.commandSerially(Commands.doneCommand);
		// the download into the folder starts, and the folder is kept for the next attachment
		assertTrue(exists(new File(root, "saved/tone.wav")));
		assertEquals("c/saved/", CoreClient.getInstance().getGenericInfo(10));
		assertTrue(Phone.waitFor(MessageViewer.class) instanceof MessageViewer); // with the progress dialog
	}

	@Test
	public void composeAttachesFilesPickedInTheBrowser() throws Exception {
		write("photos/a.txt", "a".getBytes("UTF-8"));
		write("photos/b.txt", "bb".getBytes("UTF-8"));
		CoreClient.getInstance().saveSetting(10, "c/photos/"); // the folder used last
		Account account = CoreClient.getStore().getCurrentAccount();
		command(account.getMenuLabel("commandCompose"));
		ComposeScreen compose = (ComposeScreen) Phone.waitFor(ComposeScreen.class);
		for (int i = 0; i < 20 && compose.getSelectedElement() != compose.dispatchKey(8); i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		FileBrowser browser = (FileBrowser) Phone.waitFor(FileBrowser.class);
		assertEquals("[.., a.txt, b.txt, note.txt]", listing(browser, "c/photos/").toString());
		// FIRE marks a file and unmarks it again
		Phone.pressSerially(Canvas.DOWN);
		Phone.pressSerially(Canvas.FIRE);
		Phone.pressSerially(Canvas.DOWN);
		Phone.pressSerially(Canvas.FIRE);
		Phone.pressSerially(Canvas.FIRE);
		paint(browser);
		ObjectList marked = FileBrowser.getSelectedPaths(browser);
		assertEquals(1, marked.size());
		assertEquals("file://localhost/c/photos/a.txt", marked.elementAt(0));
		Phone.commandSerially(Commands.doneCommand);
		assertEquals(Strings.attachConfirmText + " 1" + Strings.byteUnit + "?", CommandCanvas.getTopDialog().title);
		Phone.keySerially(-6); // yes
		assertSame(compose, Phone.waitFor(ComposeScreen.class));
		assertEquals("a.txt\n", compose.dispatchKey(8).label);
		assertEquals(1, compose.headers.size());
	}

	/** The download of the attachment into c/ ends (as the relay's last chunk does) */
	private MessageViewer downloaded(int attachment, String name, byte[] data) throws Exception {
		MessageViewer viewer = openAttachmentList(attachment);
		command(Strings.openLabel); // fetched into the first root when no folder was chosen yet
		assertTrue(exists(new File(root, name)));
		assertSame(viewer, Phone.waitFor(MessageViewer.class)); // with the progress dialog
		write(name, data);
		viewer.onEvent(Result.SUCCESS, 0, null, 1, 1);
		assertEquals(Strings.openFilePrompt, CommandCanvas.getTopDialog().title);
		Phone.keySerially(-6); // yes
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
		Field x = field(ImageViewer.class, "offsetX");
		Field y = field(ImageViewer.class, "offsetY");
		paint(imageViewer);
		Phone.pressSerially(Canvas.RIGHT);
		Phone.pressSerially(Canvas.DOWN);
		assertEquals(imageViewer.getWidth() / 3, x.getInt(imageViewer));
		assertEquals(imageViewer.getContentHeight() / 3, y.getInt(imageViewer));
		Phone.pressSerially(Canvas.LEFT);
		Phone.pressSerially(Canvas.UP);
		assertEquals(0, x.getInt(imageViewer) + y.getInt(imageViewer));
		Phone.keySerially(-7); // Back, the default command
		assertSame(viewer, Phone.waitFor(MessageViewer.class));
	}

	@Test
	public void downloadedSoundOpensInTheMediaPlayer() throws Exception {
		byte[] pcm = new byte[8000];
		java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
		javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm),
				new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false), pcm.length),
				javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
		MessageViewer viewer = downloaded(1, "tone.wav", wav.toByteArray());
		MediaPlayerScreen player = (MediaPlayerScreen) Phone.waitFor(MediaPlayerScreen.class);
		assertEquals("tone.wav", player.getTitle());
		assertNotNull(player.player);
		Phone.commandSerially(Commands.play);
		assertSame(player, Phone.current());
		Phone.commandSerially(Commands.back);
		assertSame(viewer, Phone.waitFor(MessageViewer.class));
		assertNull(player.player);
		new File(root, "tone.wav").delete();
	}

	@Test
	public void downloadedTextOpensInATextViewer() throws Exception {
		MessageViewer viewer = downloaded(2, "readme.txt", "Orden del dia".getBytes("UTF-8"));
		TextViewer text = (TextViewer) waitForExactly(TextViewer.class);
		assertEquals("/readme.txt", text.getTitle());
		assertEquals("Orden del dia", new String((char[]) field(TextViewer.class, "text").get(text)));
		Phone.commandSerially(Commands.back);
		assertSame(viewer, Phone.waitFor(MessageViewer.class));
	}

	private static void paint(CommandCanvas canvas) {
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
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
				Phone.commandSerially(c);
				return;
			}
		}
		fail("no command " + label + " on " + canvas);
	}
}
