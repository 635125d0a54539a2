package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.RelayTest.SEED;
import static unnamed.RelayTest.USER;
import static unnamed.RelayTest.subjects;
import static unnamed.RelayTest.waitFor;

import unnamed.RelayTest.Condition;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

import com.pelvitec.client.Z7Socrates;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data transfers (content 254) between the client and the replacement relay, on one phone signed in as
 * RelayTest signs in: the attachments of a sent mail are uploaded and come back whole, and a body the relay cut
 * at the account's truncate limit is fetched to its end.
 */
public class RelayTransferTest {

	private static RelayTest phone;
	private static Account account;
	private static TabCanvas tabs;

	@BeforeClass
	public static void signIn() throws Exception {
		phone = new RelayTest();
		account = phone.signIn();
		tabs = (TabCanvas) Phone.waitFor(TabCanvas.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	/** Back on the inbox */
	@Before
	public void inbox() throws Exception {
		CommandCanvas.clearDialogs();
		Z7Socrates.setCurrentDisplayable(tabs);
		Phone.waitFor(TabCanvas.class);
	}

	/** Opens the inbox's selected mail, then steps to the newer (LEFT) or older (RIGHT) ones until the mail of the subject */
	private static MessageViewer open(String subject, int step) throws InterruptedException {
		if (!((EmailFolderView) tabs.getCurrentTab()).hasSelection()) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		MessageViewer viewer = (MessageViewer) Phone.waitFor(MessageViewer.class);
		for (int i = 0; i < 10 && !viewer.header.subject.equals(subject); i++) {
			Phone.pressSerially(step);
			Thread.sleep(300);
			viewer = (MessageViewer) Phone.waitFor(MessageViewer.class);
		}
		return viewer;
	}

	@Test
	public void sentMailUploadsItsAttachmentsAndTheReceiverOpensThem() throws Exception {
		// two files of the phone, attached as the file browser does, in a mail to the account's own address
		File folder = new File(phone.home, ".microemulator/filesystem/c/fotos");
		folder.mkdirs();
		byte[] wav = new byte[40000]; // more than one chunk
		new java.util.Random(7).nextBytes(wav);
		Files.write(new File(folder, "foto.png").toPath(), "PNG".getBytes("UTF-8"));
		Files.write(new File(folder, "tono.wav").toPath(), wav);
		ObjectList files = new ObjectList();
		for (String name : new String[] { "foto.png", "tono.wav" }) {
			int size = (int) new File(folder, name).length();
			AttachmentSyncRecord file = new AttachmentSyncRecord(name, size, size, "");
			file.put(1051705, "file:///c/fotos/" + name);
			file.setData(new byte[1]);
			files.add(file);
		}
		MailHeader header = new MailHeader((short) 2);
		header.date = new Date();
		header.subject = "Fotos";
		header.hasAttachments = true;
		MailMessage mail = MailDataStore.buildMail(header, "Adjuntos", USER, USER, null, null, null, files);
		assertTrue(account.getDataStore().getItemStore().saveNewMail(header, mail));
		// the relay takes the mail in part, the files are uploaded, then it is sent
		waitFor("the mail in Sent and in the inbox", new Condition() {
			public boolean holds() {
				return subjects(account, 5).contains("Fotos") && subjects(account, 1).contains("Fotos");
			}
		});

		// the received mail's second attachment, opened from its attachment list, comes from the relay whole
		open("Fotos", Canvas.LEFT);
		RelayTest.openAttachment(1);
		assertTrue(Arrays.equals(wav, Files.readAllBytes(new File(phone.home, ".microemulator/filesystem/c/tono.wav").toPath())));
	}

	@Test
	public void viewerFetchesTheRestOfABodyCutAtTheTruncateLimit() throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8");
		int at = seed.indexOf("body = ", seed.indexOf("subject = Informe de la reunión anual"));
		final String body = seed.substring(at + 7, seed.indexOf('\n', at)).replace("\\n", "\n");

		// the seed's long report, cut at the default limit: the viewer's "more" link at its end fetches the rest
		MessageViewer viewer = open("Informe de la reunión anual", Canvas.RIGHT);
		final MailDataStore store = account.getDataStore().getItemStore();
		final MailHeader header = viewer.header;
		assertTrue(store.getMessage(header.mailId, header.folderId).getBody().length() < body.length());
		for (int i = 0; i < 400; i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		waitFor("the whole body", new Condition() {
			public boolean holds() {
				return body.equals(store.getMessage(header.mailId, header.folderId).getBody());
			}
		});
	}
}
