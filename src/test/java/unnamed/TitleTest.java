/*
 * Checks the title menu from a fresh title screen: exiting and relaunching, the help and about
 * pages, settings kept in the record store, and the held-zero wipe of every record. title() ends
 * any running game and sets a new title screen before each test.
 */
package unnamed;

import com.pip.hor.MainMIDlet;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

public class TitleTest
{
	@Test
	public void exitEndsTheMidletAndTheNextStartShowsLogoThenTitle()
	{
		GameScreen title = title();
		press(LEFT);
		assertEquals("left from the first item wraps to 退出游戏", 5, title.selection);
		GameApp old = GameApp.instance;
		press(FIRE);
		// start() sees this null game and launches a new emulator, which begins at the logo
		// screen, type 0.
		assertNull(MainMIDlet.instance.game);

		GameApp app = start();
		assertNotSame(old, app);
		assertEquals(0, screen().screenType);
		assertNotNull(screen().logoImage);
		paint();
		waitFor(() -> screen().screenType == 1, 8000);
		assertNotNull("common package opened", app.openResource("GWS.d"));
		paint();
	}

	@Test
	public void helpAndAboutPagesTurnWithTheDirectionKeys()
	{
		GameScreen title = title();
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertTrue(title.textPageOpen);
		paint();
		press(DOWN);
		assertTrue(title.scrollOffset > 0);
		press(UP);
		assertEquals(0, title.scrollOffset);
		press(SOFT_RIGHT);
		assertFalse(title.textPageOpen);
		press(RIGHT);
		press(FIRE);
		assertTrue(title.textPageOpen);
		press(SOFT_RIGHT);
		assertFalse(title.textPageOpen);
	}

	@Test
	public void settingsAreStoredOnConfirmAndDroppedOnBack()
	{
		GameScreen title = title();
		GameScreen.musicOn = true;
		GameScreen.difficulty = 0;
		title.selection = 2;
		press(FIRE);
		assertTrue(title.settingsOpen);
		paint();
		press(RIGHT);
		press(DOWN);
		// RIGHT turns music off, DOWN moves to difficulty, and LEFT from 0 wraps to 3, as the
		// asserts show.
		press(LEFT);
		press(FIRE);
		assertFalse(title.settingsOpen);
		assertFalse(GameScreen.musicOn);
		assertEquals(3, GameScreen.difficulty);

		GameScreen.musicOn = true;
		GameScreen.difficulty = 1;
		// Reloading the title reads the stored settings over the values just set in memory.
		GameApp.initTitle();
		assertFalse("read back at the next start", GameScreen.musicOn);
		assertEquals(3, GameScreen.difficulty);

		press(FIRE);
		press(RIGHT);
		press(SOFT_RIGHT);
		assertFalse(title.settingsOpen);
		assertFalse(GameScreen.musicOn);
		// Music is stored as on again, so later tests start with it.
		GameScreen.musicOn = true;
		GameApp.saveSettings();
	}

	@Test
	public void holdingZeroThenConfirmingWipesEveryRecord()
	{
		GameScreen title = title();
		GameApp.writeRecord(GameApp.recordStoreName, 1, new byte[]{1});
		// Holding for 20 frames is not enough to bring up the question; holding for 40 is.
		hold('0', 20);
		assertFalse("not held long enough", title.confirmReset);
		hold('0', 40);
		assertTrue(title.confirmReset);
		paint();
		press(FIRE);
		assertFalse(title.confirmReset);
		assertNull(GameApp.readRecord((byte) 1));

		title.selection = 1;
		press(FIRE);
		assertTrue("continue without a save", title.noSaveNotice);
		paint();
		press(FIRE);
		assertFalse(title.noSaveNotice);
	}
}
