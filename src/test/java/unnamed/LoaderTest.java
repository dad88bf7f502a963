/*
 * Tests drive the game through key presses and waits, checking that a new game places the hero on
 * map 1 and that a saved game resumes at the same tile.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

public class LoaderTest
{
	@Test
	public void newGameLoadsMap1WithTheHeroOnHisStartTile()
	{
		GameApp app = newGame();
		assertEquals(1, app.currentMapId);
		Actor hero = app.actors[0];
		assertEquals(4 * app.tileWidth, hero.x);
		// newGame's row 16 puts the feet on row 16, whose bottom edge lies at 17 rows.
		assertEquals(17 * app.tileHeight - hero.getHeight(), hero.y);
		assertNotNull("the shopkeeper", app.actors[2]);
		paint();
	}

	@Test
	public void aSavedGameContinuesAfterARestart()
	{
		GameApp app = newGame();
		finishScript();
		hold(RIGHT, 3);
		Actor hero = app.actors[0];
		int column = hero.x / app.tileWidth;
		int row = (hero.y + hero.getHeight()) / app.tileHeight;
		press(SOFT_LEFT);
		press(RIGHT);
		press(FIRE);
		waitFor(() -> screen() == null, 2000);
		assertEquals("游戏保存成功", event()[1]);
		paint();
		press(FIRE);

		// Clearing these statics makes the checks below depend on the saved record.
		GameApp.location = 0;
		GameApp.heroState = 0;
		app = restart();
		waitFor(() -> screen().screenType == 1, 8000);
		press(RIGHT);
		press(FIRE);
		app = onMap();
		assertEquals(1, app.currentMapId);
		assertEquals(column, app.actors[0].x / app.tileWidth);
		assertEquals(row, (app.actors[0].y + app.actors[0].getHeight()) / app.tileHeight);
		assertNull("the entry script played before the save", app.script);
	}
}
