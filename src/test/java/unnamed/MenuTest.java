/*
 * Works the hero's menu from a new game whose entry script has finished: SOFT_LEFT opens it,
 * digits open its screens, and SOFT_RIGHT backs out. Tests read and set GameApp's static hero data
 * (stats, inventory, equipped, gold, hp) directly, both to prepare a case and to check what a key
 * did. Digit presses are sent as chars, which match MIDP's number key codes. The shop test reaches
 * the shop through the shopkeeper's choice, as MapTest does.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

public class MenuTest
{
	private static GameApp onTheMap()
	{
		GameApp app = newGame();
		finishScript();
		return app;
	}

	@Test
	public void digitsOpenTheHerosScreensWithHisData()
	{
		onTheMap();
		press(SOFT_LEFT);
		assertEquals(4, screen().screenType);
		paint();
		press('1');
		assertEquals(5, screen().screenType);
		assertEquals(GameApp.stats[4], screen().previewStats[4]);
		paint();
		press(SOFT_RIGHT);
		assertNull(screen());

		press(SOFT_LEFT);
		press('2');
		assertEquals(6, screen().screenType);
		assertEquals(GameApp.inventory[0], screen().equipItems[4]);
		paint();
		press(SOFT_RIGHT);

		press(SOFT_LEFT);
		press('3');
		assertEquals(7, screen().screenType);
		assertEquals(5, screen().skills.length);
		paint();
		press(SOFT_RIGHT);

		press(SOFT_LEFT);
		press('4');
		assertEquals(8, screen().screenType);
		assertEquals(3, screen().itemCount);
		paint();
		press(SOFT_RIGHT);
		assertNull(screen());
	}

	@Test
	public void theEquipmentScreenWearsTheDaggerFromTheBag()
	{
		onTheMap();
		int dagger = GameApp.inventory[0];
		press(SOFT_LEFT);
		press('2');
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		assertNull(screen());
		// Wearing the dagger moves it from the first bag slot into equipped[1].
		assertEquals(dagger, GameApp.equipped[1]);
		assertNotEquals(dagger, GameApp.inventory[0]);
	}

	@Test
	public void aSkillBoundToHotkey7GoesThroughTheLevelScreen()
	{
		onTheMap();
		press(SOFT_LEFT);
		press('3');
		press(RIGHT);
		press(FIRE);
		paint();
		press(RIGHT);
		press(FIRE);
		assertNull(screen());
		assertEquals(0, GameScreen.hotkey7Skill);
		assertEquals(1, GameApp.skillLevels[0]);
		assertEquals(0, GameApp.skillPoints);
	}

	@Test
	public void theBagEquipsUsesRefusesAndDrops()
	{
		onTheMap();
		// An extra item goes in slot 4 and hp is set to 1: opening the bag moves the item up into
		// a gap, and the heal later has room to show a gain.
		GameApp.inventory[4] = GameScreen.createItem((byte) 2, (byte) 1);
		GameApp.hp = 1;
		press(SOFT_LEFT);
		press('4');
		GameScreen bag = screen();
		assertEquals(4, bag.itemCount);
		assertEquals("the item moved up from slot 4 leaves it", 0, GameApp.inventory[4]);
		press(FIRE);
		assertTrue(bag.popupOpen);
		paint();
		press(FIRE);
		assertEquals("匕首已装备", bag.messageTitle);
		assertTrue(bag.messageText, bag.messageText.contains("攻击 +"));
		assertNotEquals(0, GameApp.equipped[1]);
		paint();
		press(FIRE);
		assertFalse(bag.resultShown || bag.popupOpen);

		press(FIRE);
		press(FIRE);
		assertEquals("四叶花已使用", bag.messageTitle);
		// The gain is measured against the hp of 1 set above.
		assertEquals("生命 +" + (GameApp.hp - 1), bag.messageText);
		assertEquals(2, GameScreen.itemStackCount(GameApp.inventory[0]));
		press(FIRE);

		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals("短剑未能装备", bag.messageTitle);
		assertTrue(bag.messageText.startsWith("玩家等级不够高！"));
		press(FIRE);

		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(2, bag.itemCount);
		assertEquals(0, GameApp.inventory[2]);
		press(SOFT_RIGHT);
		assertNull(screen());
	}

	@Test
	public void theShopSellsUntilTheGoldRunsOutAndBuysOneFromAStack()
	{
		GameApp app = onTheMap();
		// 130 gold pays for one of the first item and leaves 30, which is too little for a second,
		// as the asserts below trace.
		GameApp.gold = 130;
		face(app.actors[2], true);
		press(FIRE);
		waitFor(() -> event() != null, 2000);
		press('1');
		waitFor(() -> screen() != null, 2000);
		GameScreen shop = screen();
		paint();
		press(FIRE);
		assertTrue(shop.buying);
		press(FIRE);
		assertEquals(30, GameApp.gold);
		paint();
		press(FIRE);
		assertTrue("金钱不足", shop.messageShown);
		assertEquals(30, GameApp.gold);
		press(FIRE);
		assertFalse(shop.messageShown);

		GameApp.gold = 100;
		// Slot 1 holds a stack of 99 of the item 25 << 24, so buying one more is refused with a
		// message and no gold is taken.
		GameApp.inventory[1] = GameScreen.withStackCount(25 << 24, 99);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue("a stack of 99", shop.messageShown);
		assertEquals(100, GameApp.gold);
		press(FIRE);

		press(SOFT_RIGHT);
		assertTrue(shop.popupOpen);
		press(DOWN);
		press(FIRE);
		assertFalse(shop.buying);
		press(DOWN);
		press(FIRE);
		// Selling takes one from the stack: gold rises by sellPrice once, and 99 becomes 98.
		assertEquals(100 + GameScreen.sellPrice(25 << 24), GameApp.gold);
		assertEquals(98, GameScreen.itemStackCount(GameApp.inventory[1]));
		paint();
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertNull(screen());
	}

	@Test
	public void theFunctionTabOpensOptionsAndHelpAndExitsToTheTitle()
	{
		// RIGHT turns the menu to its function tab; there '2', '3' and '4' open the settings, the
		// help page and the exit.
		GameApp app = onTheMap();
		press(SOFT_LEFT);
		press(RIGHT);
		press('2');
		assertTrue(screen().settingsOpen);
		paint();
		press(SOFT_RIGHT);
		frames(2);
		assertNull(screen());

		press(SOFT_LEFT);
		press(RIGHT);
		press('3');
		assertTrue(screen().textPageOpen);
		press(SOFT_RIGHT);
		frames(2);
		assertNull(screen());

		press(SOFT_LEFT);
		press(RIGHT);
		press('4');
		paint();
		press(FIRE);
		assertEquals(1, screen().screenType);
		assertFalse(app.running);
	}
}
