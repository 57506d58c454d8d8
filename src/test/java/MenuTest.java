/*
 * Checks the menus around the game: the start order of the splash, title and main menu screens,
 * options kept in the record store across a restart, the help and about pages, exit, and the error
 * screen shown when the options cannot be written. Each test but the first begins at the main menu
 * through Phone.atMenu; the first watches the screens before it. FullStore swaps in an in-memory
 * record store whose free space drops to 0 on demand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;
import org.junit.Test;

public class MenuTest {

	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startShowsSplashesTitleThenMainMenu() {
		phone = Phone.start();
		// Screens 1, 2, 3 and 27 must come before the main menu (4), each waited for in turn.
		phone.waitFor(1);
		phone.waitFor(2);
		phone.waitFor(3);
		phone.waitFor(27);
		phone.waitFor(4);
		List menu = (List) phone.current();
		assertEquals(Strategy2.getString(14), menu.getTitle());
		assertEquals(5, menu.size());
		assertEquals(Strategy2.getString(93), menu.getString(0));
	}

	@Test
	public void optionsAreStoredAndReadOnTheNextStart() {
		phone = Phone.atMenu();
		phone.select(74);
		phone.waitFor(6);
		List options = (List) phone.current();
		assertTrue(options.isSelected(0));
		assertTrue(options.isSelected(1));
		// Both options start on; clearing the first and saving with command 16 must reach the
		// static optionFlags at once.
		options.setSelectedFlags(new boolean[] { false, true });
		phone.command(16);
		phone.waitFor(4);
		assertFalse(Strategy2.optionFlags[0]);

		// Clearing the static flags makes the values seen after the restart come from the store
		// and not from before.
		Strategy2.optionFlags = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		phone = new Phone((Strategy2) MIDletBridge.getCurrentMIDlet());
		assertFalse(Strategy2.optionFlags[0]);
		assertTrue(Strategy2.optionFlags[1]);
	}

	@Test
	public void helpOpensEachPageThroughTheLoadingScreen() {
		phone = Phone.atMenu();
		phone.select(26);
		phone.waitFor(7);
		// The four arrays go by index: entry 45, for example, opens screen 18, whose title is
		// string 45 and which holds 15 items.
		int[] entries = { 18, 44, 45, 46, 43 };
		int[] pages = { 29, 17, 18, 19, 20 };
		int[] titles = { 18, 14, 45, 46, 43 };
		int[] items = { 1, 1, 15, 35, 1 };
		for (int index = 0; index < entries.length; index++) {
			phone.select(entries[index]);
			phone.waitFor(pages[index]);
			Form page = (Form) phone.current();
			assertEquals(Strategy2.getString(titles[index]), page.getTitle());
			assertEquals(items[index], page.size());
			phone.command(16);
			phone.waitFor(7);
		}
	}

	@Test
	public void helpPagesShowTheirPicturesAndTexts() {
		phone = Phone.atMenu();
		phone.select(26);
		phone.waitFor(7);
		phone.select(46);
		phone.waitFor(19);
		Form units = (Form) phone.current();
		for (int type = 0; type < 9; type++) {
			// The units page holds four items per unit type: the picture at type * 4 and string 34
			// + type two items later.
			Image picture = ((ImageItem) units.get(type * 4)).getImage();
			assertEquals(28, picture.getWidth());
			assertEquals(Strategy2.getString(34 + type), ((StringItem) units.get(type * 4 + 2)).getText());
		}
		phone.command(16);
		phone.waitFor(7);
		phone.select(43);
		phone.waitFor(20);
		String keys = ((StringItem) ((Form) phone.current()).get(0)).getText();
		assertTrue(keys.startsWith(Strategy2.getString(49) + ", " + Strategy2.getString(56) + ":\n" + Strategy2.getString(83)));
		assertTrue(keys.endsWith(Strategy2.getString(65) + ": " + Strategy2.getString(76)));
	}

	@Test
	public void aboutShowsTheYearTextTitleAndVersion() {
		phone = Phone.atMenu();
		phone.select(13);
		phone.waitFor(8);
		String about = ((StringItem) ((Form) phone.current()).get(0)).getText();
		assertEquals("(c) 2005,\n" + Strategy2.getString(95) + "\n" + Strategy2.getString(14)
				+ "\n1.0.0", about);
		phone.command(16);
		phone.waitFor(4);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() {
		phone = Phone.atMenu();
		phone.select(25);
		phone.waitFor(28);
		Form exit = (Form) phone.current();
		assertEquals(Strategy2.getString(77), exit.getTitle());
		assertEquals(Strategy2.getString(78), ((StringItem) exit.get(0)).getText());
		phone.command(73);
		// Command 73 ends the MIDlet, so the test drops the phone to keep the @After hook from
		// stopping it again.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone = null;
	}

	/** A phone whose store fills up when the test says so. */
	static class FullStore extends MemoryRecordStoreManager {
		boolean full;

		/**
		 * An answer of 0 is what makes the save in saveOptions fail with string 23.
		 */
		public int getSizeAvailable(RecordStoreImpl store) {
			return full ? 0 : super.getSizeAvailable(store);
		}
	}

	/**
	 * Saves the options and expects error screen 16, titled string 22, to show the given string
	 * before command 16 leads back to the main menu.
	 */
	private void saveOptions(int error) {
		phone.select(74);
		phone.waitFor(6);
		phone.command(16);
		phone.waitFor(16);
		Form screen = (Form) phone.current();
		assertEquals(Strategy2.getString(22), screen.getTitle());
		assertEquals(Strategy2.getString(error), ((StringItem) screen.get(0)).getText());
		phone.command(16);
		phone.waitFor(4);
	}

	@Test
	public void aStoreThatCannotBeWrittenShowsTheErrorScreen() throws RecordStoreException {
		phone = Phone.atMenu();
		FullStore store = new FullStore();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		phone.select(74);
		phone.waitFor(6);
		// The first save, with room left, creates the options' store, so the later saves write to
		// a store that exists.
		phone.command(16);
		phone.waitFor(4);
		store.full = true;
		// No room left in the options' store: "store full"
		saveOptions(23);
		// The store cannot even be made: any other error
		RecordStore.deleteRecordStore("BooleanStorage1");
		saveOptions(24);
	}
}
