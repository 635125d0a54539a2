package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogTest {

	@Test
	public void keepsLinesAtTheSetLevelAndDropsLinesBelowIt() {
		Log log = Log.getInstance();
		log.setLevel((byte) 3);
		log.clear();

		Log.error("disk full");
		Log.info("opening store");
		Log.warn("retrying");
		Log.debug("record 7");
		Log.trace("enter");

		assertEquals(2, log.size());
		assertTrue(log.getEntry(0).endsWith("disk full"));
		assertTrue(log.getEntry(1).endsWith("retrying"));
		assertEquals(-1, log.getText().indexOf("opening store"));
	}

	@Test
	public void keepsOnlyTheMostRecentLines() {
		Log log = Log.getInstance();
		log.setLevel((byte) 5);
		log.clear();

		for (int i = 0; i < Log.MAX_LINES + 10; i++) {
			Log.debug("line " + i);
		}

		assertEquals(Log.MAX_LINES, log.size());
		assertTrue(log.getEntry(0).endsWith("line 10"));
		assertTrue(log.getEntry(Log.MAX_LINES - 1).endsWith("line " + (Log.MAX_LINES + 9)));
	}
}
