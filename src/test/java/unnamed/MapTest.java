/*
 * Plays the first map through its keys from a new game: the entry script, walking and blocking,
 * the shopkeeper's choice, and a door to the second scene and back. Phone does all the driving,
 * pressing keys and sleeping whole frames, then reads the event queue, actors and scene state the
 * game keeps. Scene numbers are the low four bits of GameApp.location.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

public class MapTest
{
	@Test
	public void theEntryScriptRunsEveryKindOfEventOnce()
	{
		GameApp app = newGame();
		int villagerX = app.actors[1].x;
		Set<Object> seen = new HashSet<>();
		boolean[] paged = new boolean[1];
		waitFor(() -> {
			Object[] event = event();
			if (event != null)
			{
				seen.add(event[0]);
				// A type-1 event with a nonzero top byte in element 4 counts as a page turn.
				paged[0] |= (Byte) event[0] == 1 && ((Integer) event[4]).intValue() >>> 24 > 0;
				paint();
			}
			// Only types 1 and 2 wait for FIRE; the other events run on by themselves.
			if (event != null && ((Byte) event[0] == 1 || (Byte) event[0] == 2))
			{
				press(FIRE);
			}
			return app.script == null && event() == null;
		}, 20000);
		for (int type : new int[]{1, 2, 3, 4, 5, 7, 9, 11})
		{
			assertTrue("event " + type, seen.contains((byte) type));
		}
		assertTrue("the dialog turned a page", paged[0]);
		assertNotEquals("the villager walked", villagerX, app.actors[1].x);
		assertEquals(1, app.sceneState);
	}

	@Test
	public void theHeroWalksWithTheKeysAndNotIntoWallsOrCharacters()
	{
		GameApp app = newGame();
		finishScript();
		Actor hero = app.actors[0];
		int x = hero.x;
		int y = hero.y;
		hold(RIGHT, 2);
		assertEquals(1, hero.direction);
		assertTrue(hero.x > x && hero.y > y);
		y = hero.y;
		hold(UP, 2);
		assertEquals(0, hero.direction);
		assertTrue(hero.y < y);

		// One tile in from the left edge, a LEFT step would enter the wall tile, so x must stay at
		// tileWidth.
		hero.setPosition(app.tileWidth, hero.y);
		press(LEFT);
		assertEquals("the wall", app.tileWidth, hero.x);
		face(app.actors[2], true);
		assertEquals("the shopkeeper", app.actors[2].x - 22, hero.x);
	}

	@Test
	public void theShopkeepersChoiceLeadsToTheShopOrADialog()
	{
		GameApp app = newGame();
		finishScript();
		face(app.actors[2], true);
		press(FIRE);
		waitFor(() -> event() != null, 2000);
		assertEquals((byte) 8, event()[0]);
		paint();
		press('1');
		waitFor(() -> screen() != null, 2000);
		assertEquals(9, screen().screenType);
		press(SOFT_RIGHT);
		waitFor(() -> screen() == null && app.script == null, 2000);

		press(FIRE);
		waitFor(() -> event() != null, 2000);
		press('2');
		waitFor(() -> event() != null && (Byte) event()[0] == 1, 2000);
		assertEquals("掌柜", event()[1]);
	}

	@Test
	public void aDoorChangesTheSceneAndBackWithoutReplayingItsEntryScript()
	{
		GameApp app = newGame();
		finishScript();
		face(app.actors[3], true);
		press(FIRE);
		waitFor(() -> (GameApp.location & 0xF) == 1 && screen() == null && app.running, 8000);
		assertEquals(4 * app.tileWidth, app.actors[0].x);
		assertNull("scene 0's villager is gone", app.actors[3]);
		paint();

		face(app.actors[1], false);
		press(FIRE);
		waitFor(() -> (GameApp.location & 0xF) == 0 && screen() == null && app.running, 8000);
		// With no script after the return and sceneState still 1, the entry script was not played
		// again.
		assertEquals(13 * app.tileWidth, app.actors[0].x);
		assertNull(app.script);
		assertEquals(1, app.sceneState);
	}
}
