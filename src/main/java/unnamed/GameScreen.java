/*
 * Runs every screen outside normal play, plus the queue of scripted events: the logo sequence, the
 * title menu with its settings and text pages, the data loader, the in-game menu, and the stats,
 * equipment, skill, inventory and shop screens. Each instance serves one screenType. The
 * constructor copies the GameApp state that screen edits, and paired draw and handle methods then
 * render it and read keys. Most screens write their changes back to GameApp only on a confirm key,
 * then call setScreen. The loader runs as a Runnable on loaderThread: it fetches and installs map
 * packages when they are not bundled, then reads the stage, monster and shop tables. Static
 * helpers cover packed item words, stat derivation, text wrapping and panels, and postEvent,
 * processEvents and drawEvent run queued events one at a time.
 */
package unnamed;

import com.pip.hor.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Item words are packed as: id << 24 | quality << 20 | bonus1 << 14 | bonus2 << 8 | bonus3 << 2.
 * Stackable items keep their count in bits 16..23 instead.
 */
public final class GameScreen implements Runnable
{
	/**
	 * Fixed for the life of the instance; the constructor branches on it to prepare state for one
	 * screen only.
	 */
	public byte screenType;
	/**
	 * Set once when a type 0 screen is built; updateLogo measures its 2000 ms and 3800 ms
	 * thresholds from this value.
	 */
	long startTime;
	Image logoImage;
	/**
	 * Holds 0 while the first logo shows, 1 after the swap to the second image, and 3 once the
	 * title screen should take over.
	 */
	byte logoStage = 0;
	private GameApp app;

	/**
	 * These modal flags are tested in a fixed order by handleMainMenu and handleGameMenu, and the
	 * first one that is true takes all input.
	 */
	public boolean settingsOpen = false;
	public boolean textPageOpen = false;
	public boolean confirmNewGame = false;
	public boolean noSaveNotice = false;
	public boolean confirmReset = false;
	/**
	 * Set by the first accepting key in a confirmation dialog. The confirmed action runs at the
	 * start of the next handler call, which also clears this flag.
	 */
	public boolean confirmed = false;
	/**
	 * Holds the main-menu entry index. In the in-game menu it is an item index starting at 1. In
	 * the list screens it indexes rows, and in the skill level editor it holds a skill id.
	 */
	int selection;
	static Image splashImage;
	private static Image buttonsImage;
	/**
	 * Shared by every screen here and by the static initializer. The padding, dialog sizes and row
	 * counts computed there all depend on this font's metrics.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Entries 3 and 4 are replaced in the static initializer with padded versions. drawMainMenu
	 * shows only the selected entry.
	 */
	static String[] mainMenuItems = {"< 开始游戏 >", "< 继续游戏 >", "< 游戏设置 >", "< 帮助 >", "< 关于 >", "< 退出游戏 >"};
	/**
	 * Music, sound, vibration and difficulty are the applied settings. openSettings copies them
	 * into edit fields, and only an accepted handleSettings writes them back and calls
	 * GameApp.saveSettings.
	 */
	public static boolean musicOn;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static byte difficulty;
	/**
	 * Written as the first int of every package request. It is replaced by the int the server
	 * returns, but only when loadPackage downloads the new map's package.
	 */
	public static int serverToken;
	private static Image gridImage;
	/**
	 * Indexes settingsItems, so it is a row number and not a setting code.
	 */
	private int settingsSelection;
	// music setting while editing, help/about switch, and reload-in-place flag for the loader
	private boolean modeFlag;
	/**
	 * Holds the edited sound setting while the settings page is open. run() also borrows it to
	 * remember musicOn while loading forces music off.
	 */
	public boolean editSound;
	private boolean editVibration;
	/**
	 * Kept in 0..3 by the wraparound in handleSettings.
	 */
	private byte editDifficulty;
	/**
	 * Holds the wrapped help or about text while the text page is open; handleTextPage nulls it on
	 * close.
	 */
	private String[] textLines;
	/**
	 * Counts handleMainMenu calls during which key 21 reads as held. It goes back to 0 only when
	 * it trips the reset prompt.
	 */
	private int resetCounter = 0;
	/**
	 * Lists the setting codes in display order. drawSettings and handleSettings switch on these
	 * codes, so a code missing from this array is never drawn or edited.
	 */
	private static final byte[] settingsItems;
	/**
	 * run() and loadPackage compare this with Thread.currentThread(). Once it refers to another
	 * thread, they stop without touching screen state.
	 */
	Thread loaderThread;
	/**
	 * Set to 1 while a package is applied or installed, and 2 while connecting or loading.
	 * drawLoader chooses its label from it.
	 */
	int loadStatus = 2;
	/**
	 * Shared by several screens: a loader error, the full-inventory notice on the equipment
	 * screen, the skill conflict box, and the shop notice.
	 */
	boolean messageShown;
	private boolean editingSkillLevel;
	String errorMessage = "";
	/**
	 * Set once a package has been handled or an error has occurred; drawLoader then switches from
	 * the connecting label to the loading label.
	 */
	boolean loadFinished;
	/**
	 * Overwritten on every openHttp call from its useProxy argument, so the initial value matters
	 * only until the first request.
	 */
	private static String proxyHost;
	/**
	 * Resolved once and then cached for the life of the class. The map id and a version parameter
	 * are appended directly to it to form the package request URL.
	 */
	private static String serverAddress;
	/**
	 * mapData, saveData, fileNames and fileContents hold a parsed package only between
	 * parsePackage and GameApp.installPackage. loadPackage nulls all four in its finally block.
	 */
	private byte[] mapData;
	private byte[] saveData;
	private String[] fileNames;
	private Object[] fileContents;
	private boolean confirmExit;
	/**
	 * Set by doMenuAction. drawGameMenu then draws nothing, and once any dialog it opened has
	 * closed, the next handleGameMenu call leaves the menu.
	 */
	private boolean actionTaken;
	/**
	 * In each row, element 0 is the tab title, elements 1..4 are items, and a null ends the row.
	 * The loops in handleGameMenu rely on that terminator.
	 */
	private static final String[][] gameMenu;
	private static String[] statNames;
	/**
	 * Working copy of GameApp.stats with derived values. The equipment screen edits it freely and
	 * copies it back only on confirm.
	 */
	short[] previewStats;
	/**
	 * Working copy of the unspent skill points. handleSkills lets it go up only as far as
	 * GameApp.skillPoints, so points already saved cannot be refunded.
	 */
	private short skillPoints;
	/**
	 * Cube of level + 1 from expForLevel, shown as the experience target.
	 */
	long expForNext;
	/**
	 * The tables from itemNames through qualityTable are indexed by the item id in bits 24..31 of
	 * an item word. Id 0 is the empty entry, with type -1.
	 */
	public static final String[] itemNames;
	/**
	 * Base prices; sellPrice adds a quality markup for equipment and halves the result.
	 */
	private static short[] itemPrices;
	/**
	 * For equipment this is the low end of the attack or defense roll. For potions it is the
	 * amount restored: a flat value for types 4 and 5, a percentage for type 6.
	 */
	public static final short[] itemMinValues;
	/**
	 * Holds entries only for the equipment ids; applyItem and itemStatsText read it only for item
	 * types 0..3.
	 */
	public static final short[] itemMaxValues;
	/**
	 * Minimum player level for equipment ids; checkLevel compares GameApp.level against it.
	 */
	private static byte[] itemLevels;
	private static String[] itemDescriptions;
	public static final byte[] itemTypes;
	/**
	 * Indexed by the 4-bit quality field; entry 0 is also used for every non-equipment item and
	 * for empty slots.
	 */
	private static int[] qualityColors;
	/**
	 * Each row is {minimum bonus total, maximum bonus total, percentage shown for a weapon's
	 * quality}. createItem reads the first two entries and itemStatsText the third.
	 */
	public static final byte[][] qualityTable;
	/**
	 * For each of the four worn slots, holds the index into equipItems of the item worn there, or
	 * -1 when the slot is empty.
	 */
	int[] equippedSlots;
	/**
	 * Entries 0..3 start as the worn items and 4..19 as the inventory. Entries are only referenced
	 * by equippedSlots and never moved until the screen is confirmed.
	 */
	int[] equipItems;
	private static Random random;
	/**
	 * Ids of the skills that hasSkill reports, compacted in ascending id order; drawSkills and
	 * handleSkills index it by list position.
	 */
	int[] skills;
	/**
	 * Index of the first row drawn. scrollSelection and removeSelectedItem keep the selection
	 * inside the window that starts here.
	 */
	int scrollOffset = 0;
	/**
	 * How many rows fit on the current screen; each constructor branch or openTextPage recomputes
	 * it for its own font and layout.
	 */
	private int visibleRows = 7;
	/**
	 * Working copy of GameApp.skillLevels, edited in the level editor and copied back only when it
	 * is accepted.
	 */
	private byte[] skillLevels = new byte[5];
	/**
	 * The four live hotkey bindings, each a skill id, or -1 when unbound. They are static, so they
	 * outlive this screen.
	 */
	public static byte hotkey7Skill;
	public static byte hotkeyStarSkill;
	public static byte hotkey0Skill;
	public static byte hotkeyHashSkill;
	/**
	 * One code per entry of skills: 0 means no hotkey, and 1..4 mean the 7, *, 0 and # keys in the
	 * order drawSkills labels them.
	 */
	byte[] skillHotkeys;
	private static String[] skillNames;
	private static String[] skillDescriptions;
	private static byte[] skillLevelRequirements;
	/**
	 * Bindings that passed validation in handleSkills but are not yet live. A pending binding that
	 * differs from the live one sends the player through the level editor for that skill first.
	 */
	private byte pending7 = -1;
	private byte pendingStar = -1;
	private byte pending0 = -1;
	private byte pendingHash = -1;
	/**
	 * Number of rows in the inventory or shop list; only entries 0..itemCount-1 are drawn or
	 * selectable.
	 */
	int itemCount;
	boolean popupOpen;
	/**
	 * In the in-game menu this is the selected tab; in the inventory popup it is the chosen
	 * option, 0 or 1.
	 */
	int subSelection;
	boolean resultShown;
	/**
	 * checkLevel appends to this text instead of replacing it, so it must be empty before a level
	 * check; handleInventory clears it when the result box closes.
	 */
	String messageText = "";
	String messageTitle = "";
	/**
	 * True when the shop list shows shopItems, false when it shows the inventory for selling.
	 */
	boolean buying = true;
	private String shopMessage = "";
	/**
	 * One item word per shop slot, in the same order as GameApp.shopPrices. Buying equipment
	 * replaces the slot with a newly rolled item.
	 */
	int[] shopItems;
	/**
	 * Each element is an Object[] with a Byte type first and the Integer state that postEvent
	 * appends last. Only the head element is drawn or processed.
	 */
	public static Vector eventQueue;
	/**
	 * Set by a type 8 event to the index of the option key pressed.
	 */
	public static int choiceResult;
	/**
	 * dialogLineCount and dialogHeight size the bottom dialog boxes of event types 1 and 8;
	 * maxDialogLines caps the centered type 2 box.
	 */
	public static byte dialogLineCount;
	public static short dialogHeight;
	public static byte maxDialogLines;

	/**
	 * Prepares state for the given screenType. Types without a branch here, such as 3 used for the
	 * loader, keep the field defaults.
	 */
	public GameScreen(byte screenType)
	{
		this.screenType = screenType;
		this.app = GameApp.instance;
		if (screenType == 0)
		{
			try
			{
				// A missing image leaves logoImage null; the failure is swallowed so the logo
				// timing still runs.
				this.logoImage = Image.createImage("/logo.png");
			}
			catch (Exception exception)
			{
			}
			this.startTime = System.currentTimeMillis();
			return;
		}
		if (screenType == 1)
		{
			GameApp.initTitle();
			try
			{
				// The splash is cached in a static field, so later title screens reuse it without
				// loading it again.
				if (splashImage == null)
				{
					splashImage = Image.createImage("/splash.png");
				}
			}
			catch (Exception exception)
			{
			}
			return;
		}
		if (screenType == 4)
		{
			// Starting at 1 matches gameMenu rows, whose element 0 is the tab title.
			this.selection = 1;
			return;
		}
		if (screenType == 5)
		{
			// Refreshes the derived stats in GameApp.stats before copying them, so the stats
			// screen shows current values.
			computeStats(GameApp.stats, GameApp.equipped, GameApp.level);
			this.previewStats = new short[GameApp.stats.length];
			System.arraycopy(GameApp.stats, 0, this.previewStats, 0, GameApp.stats.length);
			this.expForNext = expForLevel(GameApp.level);
			return;
		}
		if (screenType == 6)
		{
			computeStats(GameApp.stats, GameApp.equipped, GameApp.level);
			this.previewStats = new short[GameApp.stats.length];
			System.arraycopy(GameApp.stats, 0, this.previewStats, 0, GameApp.stats.length);
			// slots 0..3 hold the worn items, 4..19 the inventory
			this.equipItems = new int[20];
			this.equipItems[0] = GameApp.equipped[0];
			this.equipItems[1] = GameApp.equipped[1];
			this.equipItems[2] = GameApp.equipped[2];
			this.equipItems[3] = GameApp.equipped[3];
			// Only the first 16 inventory entries are copied; GameApp.inventory must hold at least
			// that many.
			System.arraycopy(GameApp.inventory, 0, this.equipItems, 4, 16);
			// Each worn slot starts pointing at its own copy in entries 0..3.
			this.equippedSlots = new int[]{0, 1, 2, 3};
			// Recomputing from the same worn items leaves previewStats equal to GameApp.stats
			// until the player changes a slot.
			computeStats(this.previewStats, this.equipItems, GameApp.level);
			return;
		}
		if (screenType == 7)
		{
			// Overwrites GameApp.learnedSkills before the hasSkill scan below, so the scan sees
			// this value rather than whatever was there before.
			GameApp.learnedSkills = 31;
			this.skillPoints = GameApp.skillPoints;
			System.arraycopy(GameApp.skillLevels, 0, this.skillLevels, 0, GameApp.skillLevels.length);
			int count = 0;
			this.skills = new int[7];
			for (int skill = 0; skill < 7; skill++)
			{
				if (GameApp.hasSkill((byte) skill))
				{
					this.skills[count++] = skill;
				}
			}
			// Trims the seven-entry scratch array to the number of skills found, so skills.length
			// is the list size.
			int[] learned = new int[count];
			System.arraycopy(this.skills, 0, learned, 0, count);
			this.skills = learned;
			this.skillHotkeys = new byte[this.skills.length];
			// Marks each listed skill with the hotkey code whose static binding holds that skill
			// id; the first match in the order 7, *, 0, # wins.
			for (int index = 0; index < this.skills.length; index++)
			{
				if (hotkey7Skill == this.skills[index])
				{
					this.skillHotkeys[index] = 1;
				}
				else if (hotkeyStarSkill == this.skills[index])
				{
					this.skillHotkeys[index] = 2;
				}
				else if (hotkey0Skill == this.skills[index])
				{
					this.skillHotkeys[index] = 3;
				}
				else if (hotkeyHashSkill == this.skills[index])
				{
					this.skillHotkeys[index] = 4;
				}
			}
			// For example, a screen height of 208 and a font height of 14 give 200 / 16 = 12 rows.
			this.visibleRows = ((GameApp.screenHeight - 8) / (font.getHeight() + 2));
			return;
		}
		if (screenType == 8)
		{
			computeStats(GameApp.stats, GameApp.equipped, GameApp.level);
			// Compacting first makes the first itemCount entries exactly the non-empty items that
			// the list draws.
			this.itemCount = compactInventory();
			Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// With a 12-pixel small font on a 208-pixel screen: (208 - 12 - 6) / 14 + 1 = 13 + 1 =
			// 14 rows.
			this.visibleRows = ((GameApp.screenHeight - smallFont.getHeight() - 6) / (smallFont.getHeight() + 2) + 1);
			return;
		}
		if (screenType == 9)
		{
			this.visibleRows = ((GameApp.screenHeight - font.getHeight() - 6) / (font.getHeight() + 2) + 2);
			this.shopItems = new int[GameApp.shopItemIds.length];
			for (int index = 0; index < GameApp.shopItemIds.length; index++)
			{
				byte type;
				// Equipment types 0..3 get a freshly rolled item at the listed quality, so two
				// visits to the shop can show different bonuses.
				if ((type = itemTypes[GameApp.shopItemIds[index]]) >= 0 && type <= 3)
				{
					this.shopItems[index] = createItem(GameApp.shopItemIds[index], GameApp.shopItemQualities[index]);
				}
				else
				{
					// Consumables carry only their id, with a count field of 0; buySelectedItem
					// sets the count to 1 when one is added to the inventory.
					this.shopItems[index] = GameApp.shopItemIds[index] << 24;
				}
			}
			// The shop opens on the buy or sell popup rather than on a list.
			this.popupOpen = true;
		}
	}

	/**
	 * Advances the logo sequence on each call by time since construction. It swaps to the second
	 * image after 2 s and hands over to the title screen after 3.8 s.
	 */
	public final void updateLogo()
	{
		if (System.currentTimeMillis() - this.startTime > 2000L && this.logoStage == 0)
		{
			try
			{
				this.logoImage = Image.createImage("/logo2.png");
			}
			catch (Exception exception)
			{
			}
			this.logoStage = 1;
			// Returning here means stage 3 is reached on a later call, even when both thresholds
			// have already passed.
			return;
		}
		if (System.currentTimeMillis() - this.startTime > 3800L && this.logoStage == 1)
		{
			this.logoStage = 3;
		}
		if (this.logoStage != 3)
		{
			return;
		}
		// The title screen is installed before the package is opened, the common data loaded and
		// music started.
		this.app.setScreen(new GameScreen((byte) 1), true);
		GameApp.instance.openPackage("/2000.pkgem");
		GameApp.instance.loadCommonData();
		GameApp.instance.playMusic(0, 0);
	}

	/**
	 * Handles one list step for the main menu or the settings page and reports whether a key was
	 * used. Key 0 (or 2 when horizontal) steps back, and key 1 (or 3) steps forward, wrapping at
	 * both ends. For example, with count 6, stepping back from 0 gives 5.
	 */
	public final boolean moveSelection(boolean horizontal, int count, boolean settings)
	{
		int current = settings ? this.settingsSelection : this.selection;
		if (GameApp.isKeyPressed(0, true) || (horizontal && GameApp.isKeyPressed(2, true)))
		{
			if (--current < 0)
			{
				current = count - 1;
			}
			if (settings)
			{
				this.settingsSelection = current;
			}
			else
			{
				this.selection = current;
			}
			return true;
		}
		if (GameApp.isKeyPressed(1, true) || (horizontal && GameApp.isKeyPressed(3, true)))
		{
			if (++current >= count)
			{
				current = 0;
			}
			if (settings)
			{
				this.settingsSelection = current;
			}
			else
			{
				this.selection = current;
			}
			return true;
		}
		return false;
	}

	/**
	 * Routes input to whichever modal state is open, checked in this order: settings, text page,
	 * new-game confirmation, no-save notice, reset confirmation. Only when none is open does it
	 * move the title menu selection or act on it. Frames without a handled key clear needsRepaint.
	 */
	public final void handleMainMenu()
	{
		if (this.settingsOpen)
		{
			handleSettings();
			return;
		}
		if (this.textPageOpen)
		{
			handleTextPage();
			return;
		}
		if (this.confirmNewGame)
		{
			// The action was accepted on an earlier call; it runs now and closes the dialog.
			if (this.confirmed)
			{
				this.confirmed = false;
				this.confirmNewGame = false;

				GameApp.newGame();

				this.app.setScreen(new GameScreen((byte) 3), true);
			}
			if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
			{
				this.confirmed = true;
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				this.confirmNewGame = false;
			}
			else
			{
				GameApp.instance.needsRepaint = false;
			}
			return;
		}
		if (this.noSaveNotice)
		{
			if (GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true))
			{
				this.noSaveNotice = false;
			}
			else
			{
				GameApp.instance.needsRepaint = false;
			}
			return;
		}
		if (this.confirmReset)
		{
			if (this.confirmed)
			{
				this.confirmed = false;
				this.confirmReset = false;

				// Each record store is deleted in its own try block, so a failure on one, for
				// example a store that was never created, does not stop the other deletions.
				GameApp.resetRecords((byte) 2);
				try
				{
					RecordStore.deleteRecordStore(GameApp.recordStoreName);
				}
				catch (Exception exception)
				{
				}
				try
				{
					RecordStore.deleteRecordStore("dir");
				}
				catch (Exception exception)
				{
				}
				try
				{
					RecordStore.deleteRecordStore("file");
				}
				catch (Exception exception)
				{
				}
				return;
			}
			if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
			{
				this.confirmed = true;
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				this.confirmReset = false;
			}
			else
			{
				GameApp.instance.needsRepaint = false;
			}
			return;
		}
		// Moving the selection takes the whole frame, so a key read here is not also treated as an
		// accept.
		if (moveSelection(true, mainMenuItems.length, false))
		{
			return;
		}
		if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
		{
			switch (this.selection)
			{
				case 0:
					// A non-null record 1 is treated as an existing save, which must be confirmed
					// before a new game overwrites it.
					if (GameApp.readRecord((byte) 1) != null)
					{
						this.confirmNewGame = true;
					}
					else
					{
						GameApp.newGame();

						this.app.setScreen(new GameScreen((byte) 3), true);
					}
					break;
				case 1:
					if (GameApp.readRecord((byte) 1) == null)
					{
						this.noSaveNotice = true;
					}
					else
					{
						this.app.setScreen(new GameScreen((byte) 3), true);
					}
					break;
				case 2:
					openSettings();
					break;
				case 3:
					openTextPage(true);
					break;
				case 4:
					openTextPage(false);
					break;
				case 5:
					GameApp.instance.stopMusic();
					// Quitting stops music and clears MainMIDlet.instance.game; nothing else on
					// this path runs.
					MainMIDlet.instance.game = null;
					break;
			}
			return;
		}
		// holding key 21 long enough offers to wipe the saved data
		if (GameApp.isKeyPressed(21, false))
		{
			this.resetCounter += 1;
			if (this.resetCounter > 50)
			{
				this.resetCounter = 0;
				this.confirmReset = true;
			}
		}
		else
		{
			this.app.needsRepaint = false;
		}
	}

	/**
	 * Snapshots the applied settings into the edit fields, so cancelling the page discards every
	 * change.
	 */
	private void openSettings()
	{
		this.editSound = soundOn;
		this.modeFlag = musicOn;
		this.editVibration = vibrationOn;
		this.editDifficulty = difficulty;
		this.settingsSelection = 0;
		this.settingsOpen = true;
	}

	private void openTextPage(boolean help)
	{
		// For a text page, modeFlag picks the help text (true) or the about text (false) when
		// drawing the title.
		this.modeFlag = help;

		this.scrollOffset = 0;

		// Rows that fit below the title and divider. For example, height 208 and font height 14
		// give (208 - 8 - 14 - 10 + 2) / 16 = 11.
		this.visibleRows = ((GameApp.screenHeight - 4 - 4 - font.getHeight() - 10 + 2) / (font.getHeight() + 2));

		// The text is wrapped to the screen width minus a 4-pixel margin on each side, matching
		// the x of 4 used by drawTextPage.
		this.textLines = wrapText(help ? "游戏简介：这是一款ARPG的手机游戏，改编自《水浒传》故事，水浒英雄接受招安，联手去打方腊。水浒108将中的“浪子”燕青在帮助梁山攻破方腊时深入敌后充当卧底， 当梁山好汉开始进攻方腊之时，深陷敌人内部的燕青的身份被暴露，燕青只好孤身一人在敌人阵营中冲杀，力图脱身。英雄聚义，发挥梁山男儿好汉的特色，阳刚味道逼人，英雄形象突出。游戏动作力十足，体现动作的快感，给玩家强烈的视觉冲击；贴近原作的故事情节，塑造栩栩如生的人物形象；合理的按键以及流畅的操作，让玩家很容易上手。\n\n游戏规则：这是一款离线ARPG游戏。\n\n操作说明：\n[1]键-快速补充命值\n[3]键-快速补充气值\n[5]键-确认选择，或者攻击\n[7]键-设置的技能快捷键\n[*]键-设置的技能快捷键\n[0]键-设置的技能快捷键\n[#]键-设置的技能快捷键\n[2/4/6/8]-控制人物走动，以及相关选项的选择\n[左软键]-呼出菜单或者确定\n[右软键]-返回\n[方向键]-在游戏中控制人物走动；在菜单界面中，上下键切换不同的设置项，左右键设置不同的值。\n\n技巧提示：\n1、体、力、敏、毅为基本属性，当玩家装备道具的时候，命和气增加的值会根据道具的基本值自动算出。\n2、给技能设置一快捷键后，再给技能分配上大于0的等级，就可以用该快捷键使用你选定的技能了。" : "星河游戏版权所有\n客服电话：\n010-55501234\n邮箱：\nservice@studio.example\n更多详情请访问：www.studio.example", font, GameApp.screenWidth - 4 - 4);
		this.textPageOpen = true;
	}

	/**
	 * Draws the settings panel centered vertically, holding the title, a divider and one row per
	 * entry of settingsItems, with the selected row in the highlight color.
	 */
	public final void drawSettings(Graphics graphics)
	{
		// Room for the title plus the two rows currently listed. With a 14-pixel font this is 42 +
		// 16 = 58 pixels.
		int height = 3 * font.getHeight() + 2 + 6 + 4 + 4;
		int y = (GameApp.screenHeight - height) / 2;
		drawPanel(graphics, 0, y, GameApp.screenWidth, height);

		y += 4;
		graphics.setFont(font);
		drawShadowText(graphics, "游戏设置", GameApp.screenWidth / 2 - font.stringWidth("游戏设置") / 2, y, 16777011);

		y += font.getHeight() + 2;
		graphics.setColor(13408716);
		graphics.drawLine(4, y, GameApp.screenWidth - 4, y);
		y += 4;

		for (int index = 0; index < settingsItems.length; index++)
		{
			int color = this.settingsSelection == index ? 16724736 : 16776960;
			String text = "";
			switch (settingsItems[index])
			{
				case 0:
					text = "音乐：< " + (this.modeFlag ? "开" : "关") + " >";
					break;
				case 1:
					text = "音效：< " + (this.editSound ? "开" : "关") + " >";
					break;
				case 2:
					text = "振动：< " + (this.editVibration ? "开" : "关") + " >";
					break;
				case 3:
					text = "难度：< ";
					if (this.editDifficulty == 0)
					{
						text = text + "入门级";
					}
					else if (this.editDifficulty == 1)
					{
						text = text + "熟练级";
					}
					else if (this.editDifficulty == 2)
					{
						text = text + "专家级";
					}
					else if (this.editDifficulty == 3)
					{
						text = text + "骨灰级";
					}
					text = text + " >";
			}
			drawShadowText(graphics, text, 4 + 15, y, color);
			y += font.getHeight() + 2;
		}
		drawSoftKeys(graphics, "确认", "取消");
	}

	/**
	 * Draws a full-screen page showing the slice of textLines that begins at scrollOffset, with
	 * scroll arrows for any lines hidden above or below.
	 */
	public final void drawTextPage(Graphics graphics)
	{
		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		graphics.setFont(font);
		drawShadowText(graphics, this.modeFlag ? "帮助" : "关于", GameApp.screenWidth / 2 - font.stringWidth("帮助") / 2, 4, 16777011);

		int y = 4 + (font.getHeight() + 2);

		graphics.setColor(13408716);
		graphics.drawLine(4, y, GameApp.screenWidth - 4, y);
		y += 4;

		for (int line = this.scrollOffset; (line < this.scrollOffset + this.visibleRows) && (line < this.textLines.length); line++)
		{
			drawShadowText(graphics, this.textLines[line], 4, y, 16776960);
			y += (font.getHeight() + 2);
		}
		drawScrollArrows(graphics, GameApp.screenWidth / 2 - 5, GameApp.screenHeight - 16, this.scrollOffset > 0, this.scrollOffset + this.visibleRows < this.textLines.length);

		drawSoftKeys(graphics, null, "返回");
	}

	/**
	 * Draws the splash behind everything, then either the open settings or text page, or the
	 * single selected menu entry with any confirmation box over it.
	 */
	public final void drawMainMenu(Graphics graphics)
	{
		if (splashImage != null)
		{
			graphics.drawImage(splashImage, GameApp.screenWidth / 2, GameApp.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.settingsOpen)
		{
			drawSettings(graphics);
			return;
		}
		if (this.textPageOpen)
		{
			drawTextPage(graphics);
			return;
		}
		graphics.setFont(font);
		drawShadowText(graphics, mainMenuItems[this.selection], (GameApp.screenWidth - font.stringWidth(mainMenuItems[this.selection])) / 2, GameApp.screenHeight - 2 * font.getHeight(), 16776960);
		if (this.confirmNewGame || this.confirmReset)
		{
			drawMessage(graphics, this.confirmNewGame ? "开始游戏" : "清除数据", this.confirmNewGame ? "已有存档，开始新游戏将覆盖原有进度，是否继续？" : "将删除所有记录，是否继续？", false);
			drawSoftKeys(graphics, "确认", "取消");
		}
		else if (this.noSaveNotice)
		{
			drawMessage(graphics, "继续游戏", "没有存档。", false);
			drawSoftKeys(graphics, "确认", null);
		}
	}

	/**
	 * Shows the load error if one is set; otherwise shows a status label with up to three trailing
	 * dots.
	 */
	public final void drawLoader(Graphics graphics)
	{
		graphics.setFont(font);
		if (this.messageShown)
		{
			drawMessage(graphics, "错误", this.errorMessage, false);
			drawSoftKeys(graphics, "确认", null);
			return;
		}
		// The dot count is (clock / 300) mod 4. For example, a clock of 1000 gives 3 dots and 1200
		// gives none, so the dots cycle.
		String text = (this.loadStatus == 1 ? "正在安装数据" : this.loadFinished || this.modeFlag ? "正在载入数据" : "正在连接服务器") + "...".substring(0, (int) (GameApp.instance.clock / 300L % 4L));
		drawShadowText(graphics, text, (GameApp.screenWidth - font.stringWidth(text)) / 2, GameApp.screenHeight / 2, 16776960);
	}

	/**
	 * Draws black text one pixel down and right, then the colored text on top, giving a drop
	 * shadow.
	 */
	public static void drawShadowText(Graphics graphics, String text, int x, int y, int color)
	{
		graphics.setColor(0);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Edits the settings copies: keys 2 and 3 change the selected row, wrapping difficulty in
	 * 0..3. An accepting key applies and saves everything, and key 10 discards the changes.
	 */
	private void handleSettings()
	{
		if (moveSelection(false, settingsItems.length, true))
		{
			return;
		}
		if (GameApp.isKeyPressed(2, true))
		{
			switch (settingsItems[this.settingsSelection])
			{
				case 0:
					this.modeFlag = (!this.modeFlag);
					break;
				case 1:
					this.editSound = (!this.editSound);
					break;
				case 2:
					this.editVibration = (!this.editVibration);
					break;
				case 3:
					// Difficulty wraps from 0 back to 3 here, and from 3 to 0 on the other side.
					if (--this.editDifficulty < 0)
					{
						this.editDifficulty = 3;
					}
					break;
			}
		}
		else if (GameApp.isKeyPressed(3, true))
		{
			switch (settingsItems[this.settingsSelection])
			{
				case 0:
					this.modeFlag = (!this.modeFlag);
					break;
				case 1:
					this.editSound = (!this.editSound);
					break;
				case 2:
					this.editVibration = (!this.editVibration);
					break;
				case 3:
					if (++this.editDifficulty > 3)
					{
						this.editDifficulty = 0;
					}
					break;
			}
		}
		else if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
		{
			// The assignment stores the edited music flag into musicOn and branches on the new
			// value, so music starts or stops at once.
			if (musicOn = this.modeFlag)
			{
				GameApp.instance.playMusic(0, 0);
			}
			else
			{
				GameApp.instance.stopMusic();
			}
			soundOn = this.editSound;
			vibrationOn = this.editVibration;
			difficulty = this.editDifficulty;

			GameApp.saveSettings();
			this.settingsOpen = false;
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			this.settingsOpen = false;
		}
		else
		{
			GameApp.instance.needsRepaint = false;
		}
	}

	/**
	 * Pages through the text one screen at a time and drops the wrapped lines when the page
	 * closes.
	 */
	private void handleTextPage()
	{
		if ((GameApp.isKeyPressed(0, true)) || (GameApp.isKeyPressed(2, true)))
		{
			if (this.scrollOffset > 0)
			{
				// Offsets only ever move in steps of visibleRows from 0, so this cannot go below
				// 0.
				this.scrollOffset -= this.visibleRows;
			}
		}
		else if ((GameApp.isKeyPressed(1, true)) || (GameApp.isKeyPressed(3, true)))
		{
			if (this.scrollOffset + this.visibleRows < this.textLines.length)
			{
				this.scrollOffset += this.visibleRows;
			}
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			this.textPageOpen = false;
			this.textLines = null;
		}
		else
		{
			GameApp.instance.needsRepaint = false;
		}
	}

	/**
	 * Draws the soft-key markers from buttons.png, which is loaded once into a static field; if
	 * the image cannot be loaded, nothing is drawn. Only whether a label is null matters, because
	 * the label text is never drawn. The left marker shows image columns 0..8 and the right marker
	 * columns 9..17; the caller's clip is restored afterwards.
	 */
	public static void drawSoftKeys(Graphics graphics, String leftLabel, String rightLabel)
	{
		if (buttonsImage == null)
		{
			try
			{
				buttonsImage = Image.createImage("/buttons.png");
			}
			catch (Exception exception)
			{
			}
			if (buttonsImage == null)
			{
				return;
			}
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (leftLabel != null)
		{
			graphics.setClip(0, GameApp.screenHeight - 9, 9, 9);
			graphics.drawImage(buttonsImage, 0, GameApp.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		if (rightLabel != null)
		{
			graphics.setClip(GameApp.screenWidth - 9, GameApp.screenHeight - 9, 9, 9);
			graphics.drawImage(buttonsImage, GameApp.screenWidth - 18, GameApp.screenHeight - 9, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Uses the same sprite sheet: the up arrow shows image columns 18..26 and the down arrow
	 * columns 27..35, stacked nine pixels apart.
	 */
	private static void drawScrollArrows(Graphics graphics, int x, int y, boolean up, boolean down)
	{
		if (buttonsImage == null)
		{
			try
			{
				buttonsImage = Image.createImage("/buttons.png");
			}
			catch (Exception exception)
			{
			}
			if (buttonsImage == null)
			{
				return;
			}
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (up)
		{
			graphics.setClip(x, y + 2, 9, 9);
			graphics.drawImage(buttonsImage, x - 18, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (down)
		{
			graphics.setClip(x, y + 9, 9, 9);
			graphics.drawImage(buttonsImage, x - 27, y + 9, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Shows the 12x10 cell at image column 36, used as the bouncing selection pointer.
	 */
	private static void drawPointer(Graphics graphics, int x, int y)
	{
		if (buttonsImage == null)
		{
			try
			{
				buttonsImage = Image.createImage("/buttons.png");
			}
			catch (Exception exception)
			{
			}
			if (buttonsImage == null)
			{
				return;
			}
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, 12, 10);
		graphics.drawImage(buttonsImage, x - 36, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws a two-pixel frame and tiles grid.png over the interior. Without the image, only the
	 * frame is drawn and the interior is left as it was.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h)
	{
		if (gridImage == null)
		{
			try
			{
				gridImage = Image.createImage("/grid.png");
			}
			catch (Exception exception)
			{
			}
		}
		graphics.setColor(6710886);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(0);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		if (gridImage == null)
		{
			return;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// clipRect intersects with the caller's clip, so tiles never spill outside either the
		// panel or the existing clip.
		graphics.clipRect(x + 2, y + 2, w - 4, h - 4);
		for (int tileX = x + 2; tileX < x + w - 2; tileX += gridImage.getWidth())
		{
			for (int tileY = y + 2; tileY < y + h - 2; tileY += gridImage.getHeight())
			{
				graphics.drawImage(gridImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at every newline and wherever the
	 * next character would overflow. A "\r\n" pair is treated as one break. Returns null for null
	 * text.
	 */
	private static String[] wrapText(String text, Font textFont, int maxWidth)
	{
		if (text == null)
		{
			return null;
		}
		Vector lines = new Vector();
		int lineStart = 0;
		int lineWidth = 0;
		int length = text.length();
		for (int index = 0; index < length; index++)
		{
			char character;
			if ((character = text.charAt(index)) == '\n')
			{
				// The '\r' before a '\n' is left out of the line.
				if ((index > 0) && (text.charAt(index - 1) == '\r'))
				{
					lines.addElement(text.substring(lineStart, index - 1));
				}
				else
				{
					lines.addElement(text.substring(lineStart, index));
				}
				lineStart = index + 1;
				lineWidth = 0;
			}
			else
			{
				int charWidth = textFont.charWidth(character);
				// The lineWidth != 0 test keeps at least one character on each line, even if that
				// character alone is wider than maxWidth.
				if ((lineWidth != 0) && (lineWidth + charWidth > maxWidth))
				{
					// punctuation never starts a line; carry the previous character over
					if (",.?:\"!;，。？：“”！；".indexOf(character) >= 0)
					{
						// For example, with "ab" on the line and an overflowing '，', index steps
						// back to 'b'. "a" is emitted, and the next line starts "b，".
						charWidth = textFont.charWidth(text.charAt(--index));
					}
					lines.addElement(text.substring(lineStart, index));
					lineStart = index;
					lineWidth = charWidth;
				}
				else
				{
					lineWidth += charWidth;
				}
			}
		}
		// A trailing segment is kept only if it has width, so text ending in a newline yields no
		// final empty line.
		if (lineWidth > 0)
		{
			lines.addElement(text.substring(lineStart));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Loader body. With modeFlag set, it reloads the current map in place. Otherwise it makes sure
	 * the map package for GameApp.location is installed, then reads the stage, monster and shop
	 * tables and builds the hero. Music is forced off throughout and restored in finally. On
	 * success it closes the screen; on failure it leaves the error message showing.
	 */
	public final void run()
	{
		try
		{
			this.loadStatus = 2;
			GameApp.instance.stopMusic();

			// The real music setting is parked in editSound so the finally block can restore it.
			this.editSound = musicOn;
			musicOn = false;
			if (this.modeFlag)
			{
				GameApp.instance.unloadMap();
				System.gc();

				GameApp.instance.openPackage("/2000.pkgem");

				GameApp.instance.loadMap();
				GameApp.instance.sceneState = 0;
				// The low 4 bits of location select the entry point within the map.
				GameApp.instance.enterMap(GameApp.location & 0xF);

				GameApp.instance.centerOn(GameApp.instance.actors[0], true);
				GameApp.instance.startLevel();
			}
			else
			{
				GameApp.instance.refreshView();

				// Bits 4..15 of location hold the map id.
				short mapId = (short) (GameApp.location >> 4 & 0xFFF);

				byte[] currentSave = GameApp.readCurrentSave();

				// The first short of the current save is the id of the map that save belongs to;
				// -1 means there is none.
				short savedMapId = currentSave == null ? (short) -1 : GameApp.readShort(currentSave, 0);
				// A package is fetched only when the target map differs from the saved one. On
				// failure loadPackage has already set the error message, so this simply stops.
				if (mapId != savedMapId && !loadPackage(mapId, savedMapId, GameApp.readRecord((byte) 2)))
				{
					return;
				}
				// Another thread has taken over as loader, so this run stops without touching the
				// game.
				if (this.loaderThread != Thread.currentThread())
				{
					return;
				}
				this.loadStatus = 2;
				this.loadFinished = true;

				GameApp game = GameApp.instance;
				game.openPackage("/2000.pkgem");
				if (game.currentMapId != (short) (GameApp.location >> 4 & 0xFFF))
				{
					game.loadMap();
				}
				// GWS.d starts with a count byte, followed by three bytes per stage. Every value
				// is stored plus one, and a third byte of -1 means the stage has only two links.
				// For example, bytes 2, 5, -1 give id 3 and links {3, 6}.
				DataInputStream stageStream = new DataInputStream(game.openResource("GWS.d"));
				game.stageIds = new byte[stageStream.readByte()];
				game.stageLinks = new byte[game.stageIds.length][];
				for (int index = 0; index < game.stageIds.length; index++)
				{
					byte first = stageStream.readByte();
					byte second = stageStream.readByte();
					byte third = stageStream.readByte();
					game.stageIds[index] = ((byte) (first + 1));
					if (third == -1)
					{
						game.stageLinks[index] = new byte[2];
						game.stageLinks[index][0] = ((byte) (first + 1));
						game.stageLinks[index][1] = ((byte) (second + 1));
					}
					else
					{
						game.stageLinks[index] = new byte[3];
						game.stageLinks[index][0] = ((byte) (first + 1));
						game.stageLinks[index][1] = ((byte) (second + 1));
						game.stageLinks[index][2] = ((byte) (third + 1));
					}
				}
				game.stageActor = game.loadActor("stage", null, true);

				// m.d holds a count byte, then one fixed-layout record per monster, read field by
				// field in this exact order. Each record ends with a count of 4-byte boxes.
				DataInputStream monsterStream = new DataInputStream(game.openResource("m.d"));
				byte monsterCount = monsterStream.readByte();
				game.monsterHp = new short[monsterCount];
				game.monsterMp = new short[monsterCount];
				game.monsterExp = new int[monsterCount];
				game.monsterAttack = new short[monsterCount];
				game.monsterDefense = new short[monsterCount];
				game.monsterHit = new short[monsterCount];
				game.monsterDodge = new short[monsterCount];
				game.monsterSpeed = new short[monsterCount];
				game.monsterLevel = new byte[monsterCount];
				game.monsterRange = new short[monsterCount];
				game.monsterSight = new short[monsterCount];
				game.monsterKind = new byte[monsterCount];
				game.monsterBehavior = new byte[monsterCount];
				game.monsterBoxes = new Object[monsterCount];
				for (int index = 0; index < monsterCount; index++)
				{
					game.monsterHp[index] = monsterStream.readShort();
					game.monsterMp[index] = monsterStream.readShort();
					game.monsterExp[index] = monsterStream.readInt();
					game.monsterAttack[index] = monsterStream.readShort();
					game.monsterDefense[index] = monsterStream.readShort();
					game.monsterHit[index] = monsterStream.readShort();
					game.monsterDodge[index] = monsterStream.readShort();
					game.monsterSpeed[index] = monsterStream.readShort();
					game.monsterLevel[index] = monsterStream.readByte();
					game.monsterRange[index] = monsterStream.readShort();
					game.monsterSight[index] = monsterStream.readShort();
					game.monsterKind[index] = monsterStream.readByte();
					game.monsterBehavior[index] = monsterStream.readByte();
					byte[][] boxes = new byte[monsterStream.readByte()][4];
					game.monsterBoxes[index] = boxes;
					for (int box = 0; box < boxes.length; box++)
					{
						monsterStream.readFully(boxes[box]);
					}
				}
				// GSIS.d gives, per shop slot, an item id byte, a quality byte and an int price.
				// The shop constructor pairs these arrays by index.
				DataInputStream shopStream = new DataInputStream(game.openResource("GSIS.d"));
				byte shopCount = shopStream.readByte();
				GameApp.shopItemIds = new byte[shopCount];
				GameApp.shopItemQualities = new byte[shopCount];
				GameApp.shopPrices = new int[shopCount];
				for (int index = 0; index < shopCount; index++)
				{
					GameApp.shopItemIds[index] = shopStream.readByte();
					GameApp.shopItemQualities[index] = shopStream.readByte();
					GameApp.shopPrices[index] = shopStream.readInt();
				}
				game.loadCommonData();
				game.initActors();
				Actor heroTemplate = game.loadActor("_hero", null, true);
				// The hero is always actor 0 and is built from the shared "_hero" template, then
				// given the saved heroState.
				game.actors[0] = new Actor((byte) 0, heroTemplate);
				game.actors[0].applyState(GameApp.heroState);
				game.actors[0].speed = 6;
				game.enterMap(GameApp.location & 0xF);
				// The collision box covers only the bottom tileHeight pixels of the sprite.
				game.actors[0].setBounds(0, game.actors[0].getHeight() - game.tileHeight, game.actors[0].getWidth(), game.tileHeight);
				// Puts the hero's feet on the bottom edge of the spawn tile. For example,
				// tileHeight 16, spawnY 3 and sprite height 40 give y = 64 - 40 = 24.
				game.actors[0].setPosition(game.spawnX * game.tileWidth, (game.spawnY + 1) * game.tileHeight - game.actors[0].getHeight());
				game.refreshView();
				game.initCamera();
				// Stats are derived only after the hero exists and before the view is centered and
				// the level started.
				computeStats(GameApp.stats, GameApp.equipped, GameApp.level);
				game.centerOn(game.actors[0], true);
				game.startLevel();
			}
		}
		catch (Exception exception)
		{
			// Any failure while reading the tables becomes a generic load error; the return skips
			// setScreen, so the message stays up.
			exception.printStackTrace();
			this.errorMessage = "载入数据错误！";
			this.messageShown = true;
			this.loadFinished = true;
			return;
		}
		finally
		{
			// Only the thread that is still the loader restores music and saves settings; an
			// abandoned run leaves them to its replacement.
			if (this.loaderThread == Thread.currentThread())
			{
				musicOn = this.editSound;

				GameApp.saveSettings();

				GameApp.instance.playMusic(0, 0);
			}
		}
		GameApp.instance.setScreen(null, true);
	}

	public static HttpConnection openHttp(String url, boolean useProxy) throws IOException
	{
		String target = url;
		String host = null;
		if (useProxy)
		{
			proxyHost = "10.0.0.172:80";
		}
		else
		{
			proxyHost = null;
		}
		int slash;
		// through the gateway the real host travels in X-Online-Host
		if ((proxyHost != null) && ((slash = url.indexOf('/', 7)) >= 0))
		{
			target = url.substring(0, 7) + proxyHost + url.substring(slash);
			host = url.substring(7, slash);
		}

		Connection connection;
		if (target.startsWith("sms"))
		{
			connection = new XConnection();
		}
		else
		{
			connection = Connector.open(target);
		}
		HttpConnection httpConnection = (HttpConnection) connection;
		if (host != null)
		{
			httpConnection.setRequestProperty("X-Online-Host", host);
		}
		// These headers are set on every connection, proxied or not.
		httpConnection.setRequestProperty("Content-Language", "en-US");
		httpConnection.setRequestProperty("Connection", "close");

		return httpConnection;
	}

	/**
	 * Reads the stream to its end into a byte array. Returns null once the running total reaches
	 * 100000 bytes, so oversized replies are dropped rather than buffered.
	 */
	public static byte[] readAll(DataInputStream input) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int total = 0;
		byte[] buffer = new byte[256];
		int read;
		while ((read = input.read(buffer)) != -1)
		{
			if ((total += read) >= 100000)
			{
				return null;
			}
			output.write(buffer, 0, read);
		}
		byte[] data = output.toByteArray();
		output.close();
		return data;
	}

	/**
	 * Reports whether a "/<id>.pkgem" resource is bundled. Any exception counts as not found.
	 */
	private boolean hasLocalPackage(short id)
	{
		try
		{
			InputStream resource;
			if ((resource = getClass().getResourceAsStream("/" + id + ".pkgem")) == null)
			{
				return false;
			}
			resource.close();
			return true;
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	/**
	 * Makes sure the package for mapId is installed. It applies the save to the bundled old map if
	 * there is one, takes the new map's package from the bundle, or contacts the server when
	 * either one is missing. The server also receives the current save. Returns false with
	 * errorMessage set on failure, and true when the work succeeded or this thread was replaced as
	 * loader.
	 */
	private boolean loadPackage(short mapId, short oldMapId, byte[] save)
	{
		try
		{
			boolean oldFound = false;
			boolean newFound = false;
			// If the map being left is bundled, its save is applied locally and loadStatus shows
			// the installing label.
			if (hasLocalPackage(oldMapId))
			{
				this.loadStatus = 1;
				GameApp.applySave(oldMapId, save);
				oldFound = true;
			}
			byte[] data = null;
			int token = serverToken;
			if (hasLocalPackage(mapId))
			{
				this.loadStatus = 2;
				InputStream resource = getClass().getResourceAsStream("/" + mapId + ".pkgem");
				data = readAll(new DataInputStream(resource));
				resource.close();
				newFound = true;
			}
			// The server is contacted only if there is a current map (oldMapId >= 0) and at least
			// one of the two maps is not bundled.
			if (oldMapId >= 0 && (!newFound || !oldFound))
			{
				this.loadStatus = 2;
				Network.detectProxy();
				if (serverAddress == null)
				{
					HttpConnection resolveConnection = openHttp("http://resolver.example:8080/wans/resolve2?an=HoR1.0&mt=NK-60-2&pt=http",
							Network.useProxy);
					try
					{
						resolveConnection.setRequestMethod("GET");
						int responseCode;
						// The server address comes from the wansaddr response header, or from the
						// response body when that header is absent.
						if (((responseCode = resolveConnection.getResponseCode()) == 200 || responseCode == 302)
								&& (serverAddress = resolveConnection.getHeaderField("wansaddr")) == null)
						{
							DataInputStream input = resolveConnection.openDataInputStream();
							byte[] body = readAll(input);
							input.close();
							serverAddress = new String(body, "UTF-8").trim();
						}
					}
					finally
					{
						try
						{
							if (resolveConnection != null)
							{
								resolveConnection.close();
							}
						}
						catch (Throwable ignored)
						{
						}
					}
				}
				// Still unresolved after the request, so the whole load fails with the busy
				// message.
				if (serverAddress == null)
				{
					throw new Exception("服务器忙，请稍后重试。");
				}
				if (this.loaderThread != Thread.currentThread())
				{
					return true;
				}
				HttpConnection connection = openHttp(serverAddress + mapId + "&version=805", Network.useProxy);
				try
				{
					connection.setRequestMethod("POST");

					DataOutputStream output;
					(output = connection.openDataOutputStream()).writeInt(serverToken);
					if (save != null)
					{
						output.writeShort(oldMapId);
						output.write(save);
					}
					else
					{
						output.writeShort(-1);
					}
					output.close();
					int responseCode;
					if (((responseCode = connection.getResponseCode()) < 200) || (responseCode >= 300))
					{
						throw new Exception("服务器忙，请稍后重试。");
					}
					// When the new map is bundled, the request only uploads the save and its reply
					// body is ignored.
					if (!newFound)
					{
						DataInputStream input = connection.openDataInputStream();
						token = input.readInt();
						data = readAll(input);
						input.close();
					}
				}
				finally
				{
					if (connection != null)
					{
						connection.close();
					}
				}
			}
			// Parsing happens before the token is stored, so a malformed package leaves
			// serverToken unchanged.
			parsePackage(data, mapId);
			serverToken = token;
			GameApp.saveSettings();
			if (this.loaderThread != Thread.currentThread())
			{
				return true;
			}
			this.loadStatus = 1;
			this.loadFinished = true;
			// Installation replaces the stored map data, files and save; a false result is
			// reported as an out-of-storage message.
			if (!GameApp.installPackage(this.mapData, this.fileNames, this.fileContents, this.saveData))
			{
				throw new Exception("数据安装失败，可能是存储空间不足，请删除部分程序后再试。");
			}
		}
		catch (IOException exception)
		{
			// Every IOException, including those from the connection itself, is shown as the same
			// busy message.
			this.errorMessage = "服务器忙，请稍后重试。";
			this.messageShown = true;
			this.loadFinished = true;
			return false;
		}
		catch (Exception exception)
		{
			// Other exceptions carry their message from parsePackage, the server status text, or
			// the install failure.
			this.errorMessage = exception.getMessage();
			this.messageShown = true;
			this.loadFinished = true;
			return false;
		}
		finally
		{
			this.mapData = null;
			this.fileNames = null;
			this.fileContents = null;
			this.saveData = null;
		}
		return true;
	}

	/**
	 * Validates and splits a package. The header is followed by the map bytes, a list of file
	 * names, then one unsigned-short-prefixed blob per name. The file named "save" is taken out as
	 * the save data; without one, GameApp.defaultSave(mapId) supplies it. Any IOException becomes
	 * a format error asking the player to retry.
	 */
	private void parsePackage(byte[] data, short mapId) throws Exception
	{
		try
		{
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			// "RPG" signature
			if (data[0] != 82 || data[1] != 80 || data[2] != 71)
			{
				throw new IOException();
			}
			// Skips the three signature bytes, which were already checked directly in the array.
			input.skip(3L);
			byte status = input.readByte();
			int length = input.readInt();
			input.readShort();
			input.readShort();
			// A non-zero status means the server sent an error text, which is passed on as the
			// exception message.
			if (status != 0)
			{
				throw new Exception(input.readUTF());
			}
			// The declared length must equal the byte count actually received, which catches
			// truncated transfers.
			if (data.length != length)
			{
				throw new IOException();
			}
			// The whole package, header included, must XOR to zero under checksum.
			if (checksum(data) != 0)
			{
				throw new IOException();
			}
			// Lengths are read as unsigned shorts, so a block can be up to 65535 bytes.
			this.mapData = new byte[input.readShort() & 0xFFFF];
			input.readFully(this.mapData);
			int saveIndex = -1;
			Vector names = new Vector();
			input.readShort();
			short fileCount = input.readShort();
			for (int index = 0; index < fileCount; index++)
			{
				String name = input.readUTF();
				names.addElement(name);
				if (name.equals("save"))
				{
					saveIndex = index;
				}
			}
			Vector contents = new Vector();
			for (int index = 0; index < fileCount; index++)
			{
				byte[] content = new byte[input.readShort() & 0xFFFF];
				input.readFully(content);
				contents.addElement(content);
			}
			// Removing the save entry keeps fileNames and fileContents aligned index for index.
			if (saveIndex != -1)
			{
				this.saveData = (byte[]) contents.elementAt(saveIndex);
				names.removeElementAt(saveIndex);
				contents.removeElementAt(saveIndex);
			}
			else
			{
				this.saveData = GameApp.defaultSave(mapId);
			}
			this.fileNames = new String[names.size()];
			this.fileContents = new Object[contents.size()];
			names.copyInto(this.fileNames);
			contents.copyInto(this.fileContents);
			return;
		}
		catch (IOException exception)
		{
			throw new Exception("地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！");
		}
	}

	/**
	 * XORs the even-indexed bytes into the high byte and the odd-indexed bytes into the low byte.
	 * For example, {1, 2, 1, 2} gives 0, while {1, 2, 3} gives 0x0202. An odd final byte goes only
	 * into the high byte.
	 */
	private static short checksum(byte[] data)
	{
		byte high = 0;
		byte low = 0;
		for (int index = 0; index < data.length; index += 2)
		{
			if (index < data.length - 1)
			{
				high = (byte) (high ^ data[index]);
				low = (byte) (low ^ data[(index + 1)]);
			}
			else
			{
				high = (byte) (high ^ data[index]);
			}
		}
		return (short) (high << 8 | low & 0xFF);
	}

	/**
	 * Draws the tab bar along the top and a column of item panels under the selected tab, unless a
	 * dialog or action has taken over.
	 */
	public final void drawGameMenu(Graphics graphics)
	{
		// Resets any clip left by the game view so the menu can draw anywhere.
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
		if (this.settingsOpen)
		{
			drawSettings(graphics);
			return;
		}
		if (this.textPageOpen)
		{
			drawTextPage(graphics);
			return;
		}
		if (this.confirmExit)
		{
			drawMessage(graphics, "退出游戏", "此操作将退出游戏操作界面，是否继续？", false);
			drawSoftKeys(graphics, "确认", "取消");
			return;
		}
		if (this.actionTaken)
		{
			return;
		}
		int x = 0;
		int y = 0;
		int tabX = 0;
		// gridImage is non-null only after drawPanel has loaded it, so the first frame may draw
		// without the panel backgrounds.
		if (gridImage != null)
		{
			drawPanel(graphics, 0, 0, GameApp.screenWidth, font.getHeight() + 8);
			y += 2;
		}
		graphics.setFont(font);
		for (int tab = 0; tab < gameMenu.length; tab++)
		{
			int color = tab == this.subSelection ? 16776960 : 16777215;
			drawShadowText(graphics, gameMenu[tab][0], x + 2, y + 2, color);
			if (tab == this.subSelection)
			{
				tabX = x;
			}
			x += font.stringWidth(gameMenu[tab][0] + 5);
		}
		int itemY = y + (font.getHeight() + 8);
		String[] items = gameMenu[this.subSelection];
		// Every item panel uses the width of item 1, so the items in a row are expected to share a
		// width.
		int itemWidth = font.stringWidth(items[1]);
		for (int item = 1; (item < items.length) && (items[item] != null); item++)
		{
			int color = item == this.selection ? 16776960 : 16777215;
			if (gridImage != null)
			{
				drawPanel(graphics, tabX, itemY, itemWidth + 16, font.getHeight() + 6);
				drawShadowText(graphics, items[item], tabX + 8, itemY + 3, color);
			}
			else
			{
				drawShadowText(graphics, items[item], tabX + 12, itemY + 2, color);
			}
			itemY += (font.getHeight() + 8);
		}
		drawSoftKeys(graphics, "确认", "取消");
	}

	/**
	 * Handles the in-game menu. Keys 12..15 jump straight to items 1..4 of the current tab, keys 0
	 * and 1 move within the tab, 2 and 3 switch tabs, an accepting key runs the selected item, and
	 * key 10 closes the menu.
	 */
	public final void handleGameMenu()
	{
		if (this.settingsOpen)
		{
			handleSettings();
			return;
		}
		if (this.textPageOpen)
		{
			handleTextPage();
			return;
		}
		if (this.confirmExit)
		{
			if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
			{
				this.confirmExit = false;
				GameApp.instance.resetGame();

				GameApp.instance.setScreen(new GameScreen((byte) 1), true);
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				this.confirmExit = false;
			}
			else
			{
				GameApp.instance.needsRepaint = false;
			}
			return;
		}
		if (this.actionTaken)
		{
			// An action has already run and any dialog it opened is closed, so the menu returns to
			// play.
			this.app.setScreen(null, true);

			return;
		}
		if (GameApp.isKeyPressed(12, true))
		{
			doMenuAction(this.subSelection * 10 + 1);

			return;
		}
		if (GameApp.isKeyPressed(13, true))
		{
			doMenuAction(this.subSelection * 10 + 2);

			return;
		}
		if (GameApp.isKeyPressed(14, true))
		{
			doMenuAction(this.subSelection * 10 + 3);

			return;
		}
		if (GameApp.isKeyPressed(15, true))
		{
			doMenuAction(this.subSelection * 10 + 4);

			return;
		}
		if (GameApp.isKeyPressed(0, true))
		{
			this.selection -= 1;
			if (this.selection < 1)
			{
				// Wraps from item 1 to the last non-null item in the row.
				for (int item = gameMenu[this.subSelection].length - 1; item > 0; item--)
				{
					if (gameMenu[this.subSelection][item] != null)
					{
						this.selection = item;

						return;
					}
				}
			}
		}
		else if (GameApp.isKeyPressed(1, true))
		{
			this.selection += 1;
			// The null terminator ends the row, so stepping onto it wraps back to item 1.
			if (gameMenu[this.subSelection][this.selection] == null)
			{
				this.selection = 1;
			}
		}
		else if (GameApp.isKeyPressed(2, true))
		{
			this.subSelection -= 1;
			this.selection = 1;
			if (this.subSelection < 0)
			{
				this.subSelection = (gameMenu.length - 1);
			}
		}
		else if (GameApp.isKeyPressed(3, true))
		{
			this.subSelection += 1;
			this.selection = 1;
			if (this.subSelection >= gameMenu.length)
			{
				this.subSelection = 0;
			}
		}
		else if ((GameApp.isKeyPressed(4, true)) || (GameApp.isKeyPressed(9, true)))
		{
			doMenuAction(this.subSelection * 10 + this.selection);
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			this.app.setScreen(null, true);
		}
		else
		{
			this.app.needsRepaint = false;
		}
	}

	/**
	 * The action code is tab * 10 + item. Codes 1..4 open the character screens and codes 11..14
	 * the function items. actionTaken is set first, so the menu closes once the action finishes.
	 */
	private void doMenuAction(int action)
	{
		this.actionTaken = true;
		switch (action)
		{
			case 1:
				this.app.setScreen(new GameScreen((byte) 5), true);
				break;
			case 2:
				this.app.setScreen(new GameScreen((byte) 6), true);
				break;
			case 3:
				this.app.setScreen(new GameScreen((byte) 7), true);
				break;
			case 4:
				this.app.setScreen(new GameScreen((byte) 8), true);
				break;
			case 11:
				boolean saved = GameApp.instance.saveGame();
				// Posts a type 2 message whose Byte -1 means it waits for a key instead of timing
				// out.
				postEvent(new Object[]{new Byte((byte) 2), saved ? "游戏保存成功" : "存盘失败，存储空间可能不足。", new Byte((byte) -1)});
				break;
			case 12:
				GameApp.resetKeys();
				openSettings();
				break;
			case 13:
				GameApp.resetKeys();
				openTextPage(true);
				break;
			case 14:
				this.confirmExit = true;
		}
	}

	/**
	 * Returns the box top, with the next unshown line index in the upper 16 bits when the text does not fit.
	 */
	public static int drawMessageBox(Graphics graphics, String title, String text, boolean atBottom, boolean fitWidth, int padLeft, int padRight, int minHeight, int firstLine, int maxLines)
	{
		String[] lines;
		if ((lines = wrapText(text, font, GameApp.screenWidth - 4 - 4 - padLeft - padRight)) == null)
		{
			return -1;
		}
		int maxWidth = 0;
		// For example, with 5 wrapped lines, firstLine 0 and maxLines 2, two lines are shown and
		// the return carries 2 in its upper bits.
		int lineCount = firstLine + maxLines < lines.length ? maxLines : lines.length - firstLine;
		int boxWidth;
		if (fitWidth)
		{
			for (int line = firstLine; line < firstLine + lineCount; line++)
			{
				int width;
				if ((width = font.stringWidth(lines[line])) > maxWidth)
				{
					maxWidth = width;
				}
			}
			int titleWidth;
			if ((title != null) && ((titleWidth = font.stringWidth(title)) > maxWidth))
			{
				maxWidth = titleWidth;
			}
			boxWidth = maxWidth + (padLeft + padRight + 4 + 4);
		}
		else
		{
			boxWidth = GameApp.screenWidth;
		}
		// Each line takes the font height with a 2-pixel gap between lines, plus 4 pixels of
		// padding above and below.
		int boxHeight = lineCount * font.getHeight() + (lineCount - 1 << 1) + 4 + 4;
		if (title != null)
		{
			boxHeight += font.getHeight() + 6;
		}
		if (boxHeight < minHeight)
		{
			boxHeight = minHeight;
		}
		int boxX = fitWidth ? (GameApp.screenWidth - boxWidth) / 2 : 0;
		int boxY = GameApp.screenHeight - boxHeight;
		// Without atBottom, the box is centered vertically in the space left by its height.
		if (!atBottom)
		{
			boxY /= 2;
		}
		// A null graphics makes the call measure only, still computing the box position and the
		// next-line index.
		if (graphics != null)
		{
			drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
		}
		int textX = boxX + 4 + padLeft;
		int textY = boxY + 4;
		if (graphics != null)
		{
			graphics.setFont(font);
		}
		if (title != null)
		{
			if (graphics != null)
			{
				drawShadowText(graphics, title, (GameApp.screenWidth + padLeft - padRight - font.stringWidth(title)) / 2, textY, 16777011);
			}
			textY += font.getHeight() + 2;
			if (graphics != null)
			{
				graphics.setColor(13408716);
				graphics.drawLine(textX, textY, boxX + boxWidth - padRight - 4, textY);
			}
			textY += 4;
		}
		for (int line = firstLine; line < firstLine + lineCount; line++)
		{
			if (graphics != null)
			{
				drawShadowText(graphics, lines[line], textX, textY, 16776960);
			}
			textY += (font.getHeight() + 2);
		}
		if (firstLine + lineCount < lines.length)
		{
			return ((firstLine + lineCount) << 16 | boxY);
		}
		return boxY;
	}

	/**
	 * Draws a centered box sized to its text, with no padding, no minimum height, starting at the
	 * first line and capped at 100 lines.
	 */
	public static int drawMessage(Graphics graphics, String title, String text, boolean atBottom)
	{
		return drawMessageBox(graphics, title, text, false, true, 0, 0, 0, 0, 100);
	}

	/**
	 * Derives stats 4..10 from base stats 0..3 (constitution, strength, agility, will) and level,
	 * then adds each worn item's third bonus. For example, constitution 10 at level 2 gives life
	 * 10*3 + 2*10 = 50, and agility 120 caps stat 10 at 100. Stats 6 and 7 exclude the weapon and
	 * armor rolls, which are stored separately in GameApp.
	 */
	public static void computeStats(short[] stats, int[] equipped, short level)
	{
		stats[4] = ((short) ((stats[0] * 3) + level * 10));

		stats[5] = ((short) (stats[3] * 3 / 2 + level * 3));

		stats[6] = ((short) (stats[1] + stats[2] / 5));

		stats[7] = ((short) (stats[1] / 5 + stats[2] / 2));
		stats[8] = ((short) (stats[2] + stats[1] / 2));

		stats[9] = stats[2];
		if (stats[2] < 100)
		{
			stats[10] = stats[2];
		}
		else
		{
			stats[10] = 100;
		}
		// the weapon's third bonus adds accuracy, the other pieces' add dodge
		for (int slot = 0; slot < 4; slot++)
		{
			if (slot == 1)
			{
				stats[8] += equipped[1] >> 2 & 0x3F;
			}
			else
			{
				stats[9] += equipped[slot] >> 2 & 0x3F;
			}
		}
	}

	/**
	 * Cube of level + 1. For example, level 2 needs 27.
	 */
	public static long expForLevel(short level)
	{
		return (level + 1) * (level + 1) * (level + 1);
	}

	/**
	 * Rolls a bonus total within the quality's range from qualityTable and splits it among three
	 * bonuses using three random weights. The rounding remainder is shared out so the three
	 * bonuses sum to the total. For example, total 4 with weights 10, 20, 30 gives parts 0, 1, 2
	 * with a rest of 1, which goes to bonus 2, giving 0, 2, 2. Each bonus is masked to 6 bits when
	 * packed.
	 */
	public static int createItem(byte id, byte quality)
	{
		int total = randomInt(qualityTable[quality][0], qualityTable[quality][1]);
		int weight1 = randomInt(0, 99);
		int weight2 = randomInt(0, 99);
		int weight3 = randomInt(0, 99);
		int part1 = total * weight1 / (weight1 + weight2 + weight3);
		int part2 = total * weight2 / (weight1 + weight2 + weight3);
		int part3 = total * weight3 / (weight1 + weight2 + weight3);
		int rest = total - (part1 + part2 + part3);

		int bonus1 = part1 + rest / 3;
		int bonus2 = part2 + rest / 3;
		int bonus3 = part3 + rest / 3;
		int remainder;
		if ((remainder = rest % 3) == 1)
		{
			bonus2++;
		}
		else if (remainder == 2)
		{
			bonus1++;
			bonus3++;
		}
		return (id & 0xFF) << 24 | (quality & 0xF) << 20 | (bonus1 & 0x3F) << 14 | (bonus2 & 0x3F) << 8 | (bonus3 & 0x3F) << 2;
	}

	/**
	 * Returns a value in [min, max] inclusive. The remainder of nextInt can be negative, so it is
	 * flipped. For example, min 3 and max 6 with a remainder of -3 give 6.
	 */
	public static int randomInt(int min, int max)
	{
		int offset;
		if ((offset = random.nextInt() % (max - min + 1)) < 0)
		{
			offset = -offset;
		}
		return min + offset;
	}

	/**
	 * Equipment takes the color of its quality; every other item uses color 0.
	 */
	private static int itemColor(int item)
	{
		byte type;
		if ((type = itemTypes[(item >> 24 & 0xFF)]) >= 0 && type <= 3)
		{
			return qualityColors[(item >> 20 & 0xF)];
		}
		return qualityColors[0];
	}

	private static String itemName(int item)
	{
		return itemNames[(item >> 24 & 0xFF)];
	}

	/**
	 * Only types 4 and 5 read the count in bits 16..23; every other type counts as one.
	 */
	public static int itemStackCount(int item)
	{
		byte type;
		if ((((type = itemTypes[(item >> 24 & 0xFF)]) == 4) || (type == 5)))
		{
			return item >> 16 & 0xFF;
		}
		return 1;
	}

	/**
	 * Keeps only the id byte and puts the count in bits 16..23, so quality and bonus bits are
	 * dropped. A count above 255 would run into the id byte; buying stops at 99.
	 */
	public static int withStackCount(int item, int count)
	{
		return item & 0xFF000000 | count << 16;
	}

	/**
	 * Color for a worn slot: the base color when the slot is empty, otherwise the item's quality
	 * color.
	 */
	private int slotColor(int slot)
	{
		if ((this.equippedSlots[slot] == -1) || (this.equipItems[this.equippedSlots[slot]] == 0))
		{
			return qualityColors[0];
		}
		return itemColor(this.equipItems[this.equippedSlots[slot]]);
	}

	/**
	 * Shows level, gold, experience and all stats in two columns from previewStats. Attack and
	 * defense are shown as the base plus the current weapon or armor roll.
	 */
	public final void drawStats(Graphics graphics)
	{
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(smallFont);
		int lineHeight = smallFont.getHeight() + 2;
		drawShadowText(graphics, "等级 " + GameApp.level + "  金 " + GameApp.gold, 4, 4, 16777011);
		drawShadowText(graphics, "经验 " + GameApp.exp + "/" + this.expForNext, 4, 4 + lineHeight, 16777011);
		for (int stat = 0; stat < statNames.length; stat++)
		{
			String value = stat == 6 ? this.previewStats[6] + "+" + GameApp.weaponAttack : stat == 7 ? this.previewStats[7] + "+" + (GameApp.armorDefense[0] + GameApp.armorDefense[1] + GameApp.armorDefense[2]) : "" + this.previewStats[stat];
			drawShadowText(graphics, statNames[stat] + " " + value, 4 + stat % 2 * (GameApp.screenWidth / 2), 4 + (2 + stat / 2) * lineHeight, 16776960);
		}
		drawSoftKeys(graphics, null, "返回");
	}

	/**
	 * Any of keys 10, 9 or 4 closes the read-only stats screen.
	 */
	public final void handleStats()
	{
		if (GameApp.isKeyPressed(10, true) || GameApp.isKeyPressed(9, true) || GameApp.isKeyPressed(4, true))
		{
			GameApp.instance.setScreen(null, true);
			return;
		}
		GameApp.instance.needsRepaint = false;
	}

	/**
	 * Draws the four worn slots in a diamond-like layout, a divider, the selected item's bonuses
	 * on the left, and base-plus-change columns computed from previewStats minus GameApp.stats.
	 */
	public final void drawEquipment(Graphics graphics)
	{
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(smallFont);

		int lineHeight = smallFont.getHeight() + 2;
		int dividerY;
		int statsY = (dividerY = GameApp.screenHeight - 8 - 6 * lineHeight) + 4;
		int column1;
		// The column positions come from the width of a sample of two long stat entries, which
		// sets aside room for two stat columns at the right.
		int column2 = (column1 = GameApp.screenWidth - smallFont.stringWidth("攻 155+999攻 155+999") - 4) + (GameApp.screenWidth - 4 - column1) / 2;
		// Spreads the four slot rows evenly in the space above the divider.
		int gap = (dividerY - 8 - 4 * smallFont.getHeight()) / 3;
		for (int slot = 0; slot < 4; slot++)
		{
			String name = ((this.equippedSlots[slot] != -1) && (this.equipItems[this.equippedSlots[slot]] != 0)) ? itemName(this.equipItems[this.equippedSlots[slot]]) : "无";
			int color = slotColor(slot);
			char label = "头手身脚".charAt(slot);

			int x = 4;
			// Slots 0 and 3 are centered, slot 2 is right-aligned and slot 1 keeps the left
			// margin.
			if (slot != 0 && slot != 3)
			{
				if (slot == 2)
				{
					x = GameApp.screenWidth - smallFont.stringWidth(label + " < " + name + " >") - 4;
				}
			}
			else
			{
				x = GameApp.screenWidth / 2 - smallFont.stringWidth(label + " < " + name + " >") / 2;
			}

			int y = 4 + slot * (gap + smallFont.getHeight());

			drawShadowText(graphics, label + " < ", x, y, slot == this.selection ? 16724736 : 16776960);

			int nameX = x + smallFont.stringWidth(label + " < ");
			drawShadowText(graphics, name, nameX, y, color);

			drawShadowText(graphics, " >", nameX + smallFont.stringWidth(name), y, slot == this.selection ? 16724736 : 16776960);
		}
		graphics.setColor(13408716);
		graphics.drawLine(4, dividerY, GameApp.screenWidth - 4, dividerY);
		graphics.drawLine(column1, dividerY, column1, GameApp.screenHeight - 4);
		graphics.drawLine(column2, dividerY, column2, GameApp.screenHeight - 4);

		int current = this.equippedSlots[this.selection] == -1 ? 0 : this.equipItems[this.equippedSlots[this.selection]];

		int currentColor = slotColor(this.selection);
		if (current != 0)
		{
			String[] lines = wrapText(itemStatsText(current, false, false), smallFont, column1 - 8);
			for (int line = 0; line < lines.length; line++)
			{
				drawShadowText(graphics, lines[line], 4, statsY + lineHeight * line, currentColor);
			}
		}
		drawShadowText(graphics, "体 " + GameApp.stats[0] + "+" + (this.previewStats[0] - GameApp.stats[0]), column1 + 4, statsY, 16776960);

		drawShadowText(graphics, "力 " + GameApp.stats[1] + "+" + (this.previewStats[1] - GameApp.stats[1]), column1 + 4, statsY + lineHeight, 16776960);

		drawShadowText(graphics, "敏 " + GameApp.stats[2] + "+" + (this.previewStats[2] - GameApp.stats[2]), column1 + 4, statsY + (lineHeight << 1), 16776960);

		drawShadowText(graphics, "毅 " + GameApp.stats[3] + "+" + (this.previewStats[3] - GameApp.stats[3]), column1 + 4, statsY + lineHeight * 3, 16776960);

		drawShadowText(graphics, "攻速 ", column1 + 4, statsY + (lineHeight << 2), 16776960);

		drawShadowText(graphics, "" + GameApp.stats[10] + "+" + (this.previewStats[10] - GameApp.stats[10]), column1 + 4, statsY + lineHeight * 5, 16776960);

		drawShadowText(graphics, "攻 " + this.previewStats[6] + "+" + GameApp.weaponAttack, column2 + 4, statsY, 16776960);

		drawShadowText(graphics, "防 " + this.previewStats[7] + "+" + (GameApp.armorDefense[0] + GameApp.armorDefense[1] + GameApp.armorDefense[2]), column2 + 4, statsY + lineHeight, 16776960);

		drawShadowText(graphics, "准 " + GameApp.stats[8] + "+" + (this.previewStats[8] - GameApp.stats[8]), column2 + 4, statsY + (lineHeight << 1), 16776960);

		drawShadowText(graphics, "闪 " + GameApp.stats[9] + "+" + (this.previewStats[9] - GameApp.stats[9]), column2 + 4, statsY + lineHeight * 3, 16776960);
		if (this.messageShown)
		{
			drawMessage(graphics, "物品已满", "物品已满，无法卸下装备。", false);
			drawSoftKeys(graphics, "确认", null);
			return;
		}
		drawSoftKeys(graphics, "确认", "取消");
	}

	/**
	 * Compares the item's required level with GameApp.level. On failure it appends to messageText
	 * rather than replacing it, leaving display to the caller.
	 */
	private boolean checkLevel(int itemId)
	{
		if (GameApp.level < itemLevels[itemId])
		{
			this.messageText += "玩家等级不够高！";
			return false;
		}
		return true;
	}

	/**
	 * Keys 2 and 3 cycle the selected slot through equipItems entries whose type matches the slot
	 * index, passing through the empty state: for example empty, then the first match, then the
	 * next, then empty again. previewStats and the weapon and armor rolls follow each change.
	 * Accepting commits only if the items not worn still fit in 16 inventory entries; key 10
	 * leaves without committing.
	 */
	public final void handleEquipment()
	{
		if (this.messageShown)
		{
			if (GameApp.isKeyPressed(9, true))
			{
				this.messageShown = false;
				return;
			}
			GameApp.instance.needsRepaint = false;
			return;
		}
		if (moveSelection(false, 4, false))
		{
			return;
		}
		if (GameApp.isKeyPressed(2, true))
		{
			int current;
			if ((current = this.equippedSlots[this.selection]) != -1 && this.equipItems[current] != 0)
			{
				// Searches backwards from the worn entry; when nothing earlier matches, index ends
				// below 0 and the slot is emptied.
				int index = current - 1;
				while (index >= 0)
				{
					int itemId = this.equipItems[index] >> 24 & 0xFF;
					if (itemTypes[itemId] != this.selection)
					{
						index--;
						continue;
					}
					if (!checkLevel(itemId))
					{
						return;
					}
					this.equippedSlots[this.selection] = index;
					// The old item's bonuses come off before the new item's go on, so the base
					// stats stay consistent.
					applyItem(this.selection, this.equipItems[current], true, this.previewStats);
					applyItem(this.selection, this.equipItems[index], false, this.previewStats);
					break;
				}
				if (index < 0)
				{
					this.equippedSlots[this.selection] = -1;
					applyItem(this.selection, this.equipItems[current], true, this.previewStats);
				}
			}
			else
			{
				// An empty slot stepping left starts from the end of the list, so the cycle wraps
				// around.
				for (int index = this.equipItems.length - 1; index >= 0; index--)
				{
					int itemId = this.equipItems[index] >> 24 & 0xFF;
					if (itemTypes[itemId] == this.selection)
					{
						if (!checkLevel(itemId))
						{
							return;
						}
						this.equippedSlots[this.selection] = index;
						applyItem(this.selection, this.equipItems[index], false, this.previewStats);
						break;
					}
				}
			}
			updatePreview();
			return;
		}
		if (GameApp.isKeyPressed(3, true))
		{
			int current;
			if ((current = this.equippedSlots[this.selection]) != -1 && this.equipItems[current] != 0)
			{
				int index = current + 1;
				while (index < this.equipItems.length)
				{
					int itemId = this.equipItems[index] >> 24 & 0xFF;
					if (itemTypes[itemId] != this.selection)
					{
						index++;
						continue;
					}
					if (!checkLevel(itemId))
					{
						return;
					}
					this.equippedSlots[this.selection] = index;
					applyItem(this.selection, this.equipItems[current], true, this.previewStats);
					applyItem(this.selection, this.equipItems[index], false, this.previewStats);
					break;
				}
				if (index >= this.equipItems.length)
				{
					this.equippedSlots[this.selection] = -1;
					applyItem(this.selection, this.equipItems[current], true, this.previewStats);
				}
			}
			else
			{
				for (int index = 0; index < this.equipItems.length; index++)
				{
					int itemId = this.equipItems[index] >> 24 & 0xFF;
					if (itemTypes[itemId] == this.selection)
					{
						if (!checkLevel(itemId))
						{
							return;
						}
						this.equippedSlots[this.selection] = index;
						applyItem(this.selection, this.equipItems[index], false, this.previewStats);
						break;
					}
				}
			}
			updatePreview();
			return;
		}
		if (!GameApp.isKeyPressed(9, true) && !GameApp.isKeyPressed(4, true))
		{
			if (GameApp.isKeyPressed(10, true))
			{
				GameApp.instance.setScreen(null, true);
				return;
			}
			GameApp.instance.needsRepaint = false;
			return;
		}
		// Gathers every non-empty entry not referenced by a slot. count keeps going past 16 so an
		// overflow can be detected.
		int[] inventory = new int[16];
		int count = 0;
		for (int index = 0; index < this.equipItems.length; index++)
		{
			if (this.equipItems[index] != 0)
			{
				boolean worn = false;
				for (int slot = 0; slot < this.equippedSlots.length; slot++)
				{
					if (this.equippedSlots[slot] == index)
					{
						worn = true;
						break;
					}
				}
				if (!worn)
				{
					if (count < 16)
					{
						inventory[count] = this.equipItems[index];
					}
					count++;
				}
			}
		}
		if (count > 16)
		{
			this.messageShown = true;
			return;
		}
		// Commits in this order: stats, worn items, inventory, then a final recompute of the
		// derived stats.
		System.arraycopy(this.previewStats, 0, GameApp.stats, 0, GameApp.stats.length);
		for (int slot = 0; slot < 4; slot++)
		{
			GameApp.equipped[slot] = (this.equippedSlots[slot] == -1 ? 0 : this.equipItems[this.equippedSlots[slot]]);
		}
		GameApp.inventory = inventory;
		computeStats(GameApp.stats, GameApp.equipped, GameApp.level);

		GameApp.instance.setScreen(null, true);
	}

	/**
	 * Rebuilds the derived stats in previewStats from the items the slots point at, after
	 * applyItem has adjusted the base stats.
	 */
	private void updatePreview()
	{
		int[] worn = new int[4];
		for (int slot = 0; slot < 4; slot++)
		{
			if (this.equippedSlots[slot] == -1)
			{
				worn[slot] = 0;
			}
			else
			{
				worn[slot] = this.equipItems[this.equippedSlots[slot]];
			}
		}
		computeStats(this.previewStats, worn, GameApp.level);
	}

	/**
	 * Adds or removes one item's bonuses in stats. A weapon (slot 1) changes strength and agility
	 * and its roll goes to GameApp.weaponAttack. Armor changes constitution and will, and its roll
	 * goes to the armorDefense entry for its slot. Equipping rolls a new value in the item's
	 * min..max each time. An item word of 0 changes nothing.
	 */
	private static void applyItem(int slot, int item, boolean remove, short[] stats)
	{
		boolean weapon = slot == 1;
		int itemId = item >> 24 & 0xFF;
		if (item != 0)
		{
			if (weapon)
			{
				if (remove)
				{
					GameApp.weaponAttack = 0;
				}
				else
				{
					GameApp.weaponAttack = (short) randomInt(itemMinValues[itemId], itemMaxValues[itemId]);
				}
				stats[1] += (item >> 14 & 0x3F) * (remove ? -1 : 1);
				stats[2] += (item >> 8 & 0x3F) * (remove ? -1 : 1);
				return;
			}
			if (remove)
			{
				switch (slot)
				{
					case 0:
						GameApp.armorDefense[0] = 0;
						break;
					case 2:
						GameApp.armorDefense[1] = 0;
						break;
					case 3:
						GameApp.armorDefense[2] = 0;
						break;
					default:
						break;
				}
			}
			else
			{
				switch (slot)
				{
					case 0:
						GameApp.armorDefense[0] = (short) randomInt(itemMinValues[itemId], itemMaxValues[itemId]);
						break;
					case 2:
						GameApp.armorDefense[1] = (short) randomInt(itemMinValues[itemId], itemMaxValues[itemId]);
						break;
					case 3:
						GameApp.armorDefense[2] = (short) randomInt(itemMinValues[itemId], itemMaxValues[itemId]);
						break;
					default:
						break;
				}
			}
			stats[0] += (item >> 14 & 0x3F) * (remove ? -1 : 1);

			stats[3] += (item >> 8 & 0x3F) * (remove ? -1 : 1);
		}
	}

	/**
	 * Builds the bonus text for an equipment word. Weapons list attack range, strength, agility
	 * and accuracy, plus the quality percentage when showQuality is set. Armor lists defense
	 * range, constitution, will and dodge, separated by spaces when compact or by newlines
	 * otherwise.
	 */
	private static String itemStatsText(int item, boolean compact, boolean showQuality)
	{
		int itemId = item >> 24 & 0xFF;
		String text;
		if (itemTypes[itemId] == 1)
		{
			text = "攻+" + itemMinValues[itemId] + "~" + itemMaxValues[itemId];
			text = text + "力+" + (item >> 14 & 0x3F);
			text = text + "敏+" + (item >> 8 & 0x3F);
			text = text + "准+" + (item >> 2 & 0x3F);
			int quality;
			if (showQuality && (quality = item >> 20 & 0xF) != 0)
			{
				text = text + "愤击+" + qualityTable[quality][2] + "%";
			}
			return text;
		}
		text = "防+" + itemMinValues[itemId] + "~" + itemMaxValues[itemId];
		text = text + (compact ? "  " : "\n");
		text = text + "体+" + (item >> 14 & 0x3F);
		text = text + "\n毅+" + (item >> 8 & 0x3F);
		text = text + (compact ? "  " : "\n");
		text = text + "闪+" + (item >> 2 & 0x3F);
		return text;
	}

	/**
	 * Draws the scrolling skill list, the selected skill's level, description and requirement, and
	 * its hotkey. When editingSkillLevel is set, it draws the level editor panel over everything.
	 */
	public final void drawSkills(Graphics graphics)
	{
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		graphics.setFont(font);
		if (this.skills.length == 0)
		{
			drawShadowText(graphics, "没有技能。", (GameApp.screenWidth - font.stringWidth("没有技能。")) / 2, (GameApp.screenHeight - font.getHeight()) / 2, 16776960);

			drawSoftKeys(graphics, null, "返回");
			return;
		}
		int lineHeight = font.getHeight() + 2;
		// The list column is sized from a sample skill name plus an 8-pixel margin.
		int dividerX = font.stringWidth("佛山无影脚") + 8;
		int textX = dividerX + 4;
		int dividerY = GameApp.screenHeight - 2 - lineHeight - 4;

		int hotkeyY = dividerY + 4;
		for (int index = this.scrollOffset; (index < this.skills.length) && (index < this.scrollOffset + this.visibleRows); index++)
		{
			int color = index == this.selection ? 16724736 : (index != hotkey7Skill) && (index != hotkeyStarSkill) && (index != hotkey0Skill) && (index != hotkeyHashSkill) ? 11645361 : 16776960;

			drawShadowText(graphics, skillNames[this.skills[index]], 4, 4 + (index - this.scrollOffset) * lineHeight, color);
		}
		graphics.setColor(13408716);
		graphics.drawLine(dividerX, 4, dividerX, GameApp.screenHeight - 4);
		graphics.drawLine(dividerX, dividerY, GameApp.screenWidth - 4, dividerY);
		// The description text ends in a newline, so the requirement starts on a line of its own.
		String[] lines = wrapText("技能等级 " + GameApp.skillLevels[this.skills[this.selection]] + "\n" + skillDescriptions[this.skills[this.selection]] + "要求燕青：\n等级 " + skillLevelRequirements[this.skills[this.selection]], font, GameApp.screenWidth - 4 - textX);
		for (int line = 0; line < lines.length; line++)
		{
			drawShadowText(graphics, lines[line], textX, 4 + lineHeight * line, 16776960);
		}
		String hotkeyText;
		if (this.skillHotkeys[this.selection] == 1)
		{
			hotkeyText = "热键  <7>";
		}
		else if (this.skillHotkeys[this.selection] == 2)
		{
			hotkeyText = "热键  <*>";
		}
		else if (this.skillHotkeys[this.selection] == 3)
		{
			hotkeyText = "热键  <0>";
		}
		else if (this.skillHotkeys[this.selection] == 4)
		{
			hotkeyText = "热键  <#>";
		}
		else
		{
			hotkeyText = "热键  <无>";
		}
		drawShadowText(graphics, hotkeyText, textX, hotkeyY, 16724736);

		boolean canScrollUp = this.scrollOffset > 0;
		boolean canScrollDown = this.scrollOffset + this.visibleRows < this.skills.length;
		if (canScrollUp || canScrollDown)
		{
			drawScrollArrows(graphics, dividerX - 10, GameApp.screenHeight - 16, canScrollUp, canScrollDown);
		}
		if (this.messageShown)
		{
			drawMessage(graphics, this.messageTitle, this.messageText, false);

			drawSoftKeys(graphics, "确认", null);
		}
		else
		{
			drawSoftKeys(graphics, "确认", "取消");
		}
		if (this.editingSkillLevel)
		{
			drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

			// In editor mode, selection holds a skill id, which is why it indexes skillNames and
			// skillLevels directly.
			drawShadowText(graphics, skillNames[this.selection], (GameApp.screenWidth - font.stringWidth(skillNames[this.selection])) / 2, 2, 16776960);

			int y = font.getHeight() + 2;
			graphics.drawLine(4, y, GameApp.screenWidth - 4, y);

			String pointsText = "技能可分配点数：" + this.skillPoints;
			y += 2;
			drawShadowText(graphics, pointsText, 4, y, 16776960);

			int levelY;
			drawShadowText(graphics, "调整技能级别：", 4, levelY = y + font.getHeight(), 16776960);

			drawShadowText(graphics, "<" + this.skillLevels[this.selection] + ">", 4 + font.stringWidth("调整技能级别："), levelY, 16724736);
		}
		drawSoftKeys(graphics, "确认", "取消");
	}

	/**
	 * Steps selection with wraparound and moves scrollOffset just enough to keep it visible. For
	 * example, with 5 visible rows and offset 0, moving to row 5 sets the offset to 1; wrapping up
	 * from 0 to the last row sets it to count - 5.
	 */
	boolean scrollSelection(int count)
	{
		if (GameApp.isKeyPressed(0, true))
		{
			this.selection -= 1;
			if (this.selection < 0)
			{
				this.selection = (count - 1);
			}
			if (this.selection < this.scrollOffset)
			{
				this.scrollOffset = this.selection;
			}
			else if (this.selection >= this.scrollOffset + this.visibleRows)
			{
				this.scrollOffset = (this.selection - this.visibleRows + 1);
			}
			return true;
		}
		if (GameApp.isKeyPressed(1, true))
		{
			this.selection += 1;
			if (this.selection >= count)
			{
				this.selection = 0;
			}
			if (this.selection < this.scrollOffset)
			{
				this.scrollOffset = this.selection;
			}
			else if (this.selection >= this.scrollOffset + this.visibleRows)
			{
				this.scrollOffset = (this.selection - this.visibleRows + 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Two modes. In the list, keys 2 and 3 cycle the selected skill's hotkey code 0..4, and
	 * accepting validates all codes. In the level editor, keys 2 and 3 move points between the
	 * pool and the skill, up to level 5. A newly bound skill must pass through the editor before
	 * its binding goes live, and on exit the edited points and levels are copied to GameApp.
	 */
	public final void handleSkills()
	{
		if (this.skills.length == 0)
		{
			if (GameApp.isKeyPressed(10, true))
			{
				GameApp.instance.setScreen(null, true);

				return;
			}
			GameApp.instance.needsRepaint = false;

			return;
		}
		if (this.messageShown)
		{
			if (GameApp.isKeyPressed(9, true))
			{
				this.messageTitle = "";

				this.messageText = "";
				this.messageShown = false;
				return;
			}
			GameApp.instance.needsRepaint = false;
			return;
		}
		if (this.editingSkillLevel)
		{
			if ((GameApp.isKeyPressed(9, true)) || (GameApp.isKeyPressed(4, true)))
			{
				// Commits only the first pending binding that differs. If the skill's level is
				// still 0, that binding is dropped instead.
				if ((hotkey7Skill != this.pending7) && (this.pending7 >= 0))
				{
					if (this.skillLevels[this.selection] < 1)
					{
						this.pending7 = -1;
						hotkey7Skill = -1;
					}
					else
					{
						hotkey7Skill = this.pending7;
					}
				}
				else if ((hotkeyStarSkill != this.pendingStar) && (this.pendingStar >= 0))
				{
					if (this.skillLevels[this.selection] < 1)
					{
						this.pendingStar = -1;
						hotkeyStarSkill = -1;
					}
					else
					{
						hotkeyStarSkill = this.pendingStar;
					}
				}
				else if ((hotkey0Skill != this.pending0) && (this.pending0 >= 0))
				{
					if (this.skillLevels[this.selection] < 1)
					{
						this.pending0 = -1;
						hotkey0Skill = -1;
					}
					else
					{
						hotkey0Skill = this.pending0;
					}
				}
				else if ((hotkeyHashSkill != this.pendingHash) && (this.pendingHash >= 0))
				{
					if (this.skillLevels[this.selection] < 1)
					{
						this.pendingHash = -1;
						hotkeyHashSkill = -1;
					}
					else
					{
						hotkeyHashSkill = this.pendingHash;
					}
				}
				// If another pending binding still differs, the editor moves on to that skill
				// instead of closing.
				if ((hotkey7Skill != this.pending7) && (this.pending7 >= 0))
				{
					this.selection = this.pending7;

					return;
				}
				if ((hotkeyStarSkill != this.pendingStar) && (this.pendingStar >= 0))
				{
					this.selection = this.pendingStar;

					return;
				}
				if ((hotkey0Skill != this.pending0) && (this.pending0 >= 0))
				{
					this.selection = this.pending0;

					return;
				}
				if ((hotkeyHashSkill != this.pendingHash) && (this.pendingHash >= 0))
				{
					this.selection = this.pendingHash;

					return;
				}
				GameApp.skillPoints = this.skillPoints;

				System.arraycopy(this.skillLevels, 0, GameApp.skillLevels, 0, this.skillLevels.length);

				this.editingSkillLevel = false;
				this.selection = 0;
				GameApp.instance.setScreen(null, true);
				return;
			}
			if (GameApp.isKeyPressed(2, true))
			{
				// Refunds are limited to points spent in this session, because the pool cannot
				// exceed GameApp.skillPoints.
				if ((this.skillPoints + 1 <= GameApp.skillPoints) && (this.skillLevels[this.selection] - 1 >= 0))
				{
					this.skillPoints += 1;
					this.skillLevels[this.selection] -= 1;
				}
			}
			else if (GameApp.isKeyPressed(3, true))
			{
				if ((this.skillPoints - 1 >= 0) && (this.skillLevels[this.selection] + 1 <= 5))
				{
					this.skillPoints -= 1;
					this.skillLevels[this.selection] += 1;
				}
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				this.editingSkillLevel = false;
			}
			else
			{
				GameApp.instance.needsRepaint = false;
			}
			return;
		}
		if (scrollSelection(this.skills.length))
		{
			return;
		}
		if (GameApp.isKeyPressed(2, true))
		{
			this.skillHotkeys[this.selection]--;
			if (this.skillHotkeys[this.selection] == -1)
			{
				this.skillHotkeys[this.selection] = 4;
			}
		}
		else if (GameApp.isKeyPressed(3, true))
		{
			this.skillHotkeys[this.selection]++;
			if (this.skillHotkeys[this.selection] == 5)
			{
				this.skillHotkeys[this.selection] = 0;
			}
		}
		else if ((GameApp.isKeyPressed(9, true)) || (GameApp.isKeyPressed(4, true)))
		{
			// Collects the skill id for each hotkey code. A second skill on the same key, or a
			// skill above the player's level, stops the scan and shows a message.
			int key7 = -1;
			int keyStar = -1;
			int key0 = -1;
			int keyHash = -1;
			for (int index = 0; index < this.skillHotkeys.length; index++)
			{
				if (this.skillHotkeys[index] == 1)
				{
					if (key7 != -1)
					{
						this.messageShown = true;
						this.messageTitle = "热键7冲突";
						this.messageText = "有重复热键，请检查。";
						break;
					}
					if (GameApp.level < skillLevelRequirements[this.skills[index]])
					{
						this.messageTitle = (skillNames[this.skills[index]] + "设置");
						this.messageText = "燕青等级不够，请检查。";
						this.messageShown = true;
						break;
					}
					key7 = this.skills[index];
				}
				else if (this.skillHotkeys[index] == 2)
				{
					if (keyStar != -1)
					{
						this.messageShown = true;
						this.messageTitle = "热键*冲突";
						this.messageText = "有重复热键，请检查。";
						break;
					}
					if (GameApp.level < skillLevelRequirements[this.skills[index]])
					{
						this.messageTitle = (skillNames[this.skills[index]] + "设置");
						this.messageText = "燕青等级不够，请检查。";
						this.messageShown = true;
						break;
					}
					keyStar = this.skills[index];
				}
				else if (this.skillHotkeys[index] == 3)
				{
					if (key0 != -1)
					{
						this.messageTitle = "热键0冲突";
						this.messageText = "有重复热键，请检查。";
						this.messageShown = true;
						break;
					}
					if (GameApp.level < skillLevelRequirements[this.skills[index]])
					{
						this.messageTitle = (skillNames[this.skills[index]] + "设置");
						this.messageText = "燕青等级不够，请检查。";
						this.messageShown = true;
						break;
					}
					key0 = this.skills[index];
				}
				else if (this.skillHotkeys[index] == 4)
				{
					if (keyHash != -1)
					{
						this.messageTitle = "热键#冲突";
						this.messageText = "有重复热键，请检查。";
						this.messageShown = true;
						break;
					}
					if (GameApp.level < skillLevelRequirements[this.skills[index]])
					{
						this.messageTitle = (skillNames[this.skills[index]] + "设置");
						this.messageText = "燕青等级不够，请检查。";
						this.messageShown = true;
						break;
					}
					keyHash = this.skills[index];
				}
			}
			if (!this.messageShown)
			{
				this.pending7 = ((byte) key7);
				this.pendingStar = ((byte) keyStar);
				this.pending0 = ((byte) key0);
				this.pendingHash = ((byte) keyHash);
				// a newly bound skill first goes through the level screen
				if ((hotkey7Skill != this.pending7) && (this.pending7 >= 0))
				{
					this.selection = this.pending7;

					this.editingSkillLevel = true;
					return;
				}
				if ((hotkeyStarSkill != this.pendingStar) && (this.pendingStar >= 0))
				{
					this.selection = this.pendingStar;

					this.editingSkillLevel = true;
					return;
				}
				if ((hotkey0Skill != this.pending0) && (this.pending0 >= 0))
				{
					this.selection = this.pending0;

					this.editingSkillLevel = true;
					return;
				}
				if ((hotkeyHashSkill != this.pendingHash) && (this.pendingHash >= 0))
				{
					this.selection = this.pendingHash;

					this.editingSkillLevel = true;
					return;
				}
				// No binding needs the editor, so all four go live at once.
				hotkey7Skill = ((byte) key7);
				hotkeyStarSkill = ((byte) keyStar);
				hotkey0Skill = ((byte) key0);
				hotkeyHashSkill = ((byte) keyHash);
				// If the selected skill has a hotkey, the editor still opens so its level can be
				// set; otherwise the screen closes.
				if (this.skillHotkeys[this.selection] == 0)
				{
					this.editingSkillLevel = false;

					GameApp.instance.setScreen(null, true);

					return;
				}
				this.editingSkillLevel = true;
			}
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			GameApp.instance.setScreen(null, true);
		}
		else
		{
			GameApp.instance.needsRepaint = false;
		}
	}

	/**
	 * Moves the non-empty inventory entries to the front and returns how many there are.
	 */
	public static int compactInventory()
	{
		int count = 0;
		int gaps = 0;
		// For example, [0, A, 0, B] becomes [A, B, 0, 0] and returns 2; each item moves back by
		// the number of gaps seen before it.
		for (int index = 0; index < GameApp.inventory.length; index++)
		{
			if (GameApp.inventory[index] != 0)
			{
				count++;
				if (gaps != 0)
				{
					GameApp.inventory[(index - gaps)] = GameApp.inventory[index];
					GameApp.inventory[index] = 0;
				}
			}
			else
			{
				gaps++;
			}
		}
		return count;
	}

	/**
	 * Draws the item list with a bouncing pointer, the selected item's details and sell price, and
	 * the use or discard popup and result box when open.
	 */
	public final void drawInventory(Graphics graphics)
	{
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(smallFont);
		if (this.itemCount == 0)
		{
			drawShadowText(graphics, "没有道具。", (GameApp.screenWidth - smallFont.stringWidth("没有道具。")) / 2, (GameApp.screenHeight - smallFont.getHeight()) / 2, 16776960);

			if (!this.resultShown)
			{
				drawSoftKeys(graphics, null, "返回");
			}
		}
		else
		{
			int lineHeight = smallFont.getHeight() + 2;
			int dividerX = smallFont.stringWidth("冬虫夏草x99") + 8;
			int textX = dividerX + 4;

			graphics.setColor(13408716);
			graphics.drawLine(dividerX, 4, dividerX, GameApp.screenHeight - 4);

			// The details panel shows the selected entry; selection must stay within itemCount
			// whenever the list is non-empty.
			int item = GameApp.inventory[this.selection];
			String details = itemDetails(item) + "价格：" + sellPrice(item);
			int color = itemColor(item);
			String[] lines = wrapText(details, smallFont, GameApp.screenWidth - 2 - textX);
			for (int line = 0; line < lines.length; line++)
			{
				drawShadowText(graphics, lines[line], textX, 4 + lineHeight * line, color);
			}
			for (int index = this.scrollOffset; (index < this.itemCount) && (index < this.scrollOffset + this.visibleRows); index++)
			{
				int entry;
				String name = itemName(entry = GameApp.inventory[index]);
				int count;
				if ((count = itemStackCount(entry)) > 1)
				{
					name = name + "x" + count;
				}
				drawShadowText(graphics, name, 4, 4 + (index - this.scrollOffset) * lineHeight, itemColor(entry));

				if ((index == this.selection) && (!this.popupOpen))
				{
					int pointerX = 4 + smallFont.stringWidth(name) - 5;

					int pointerY = 4 + (index - this.scrollOffset) * lineHeight + (smallFont.getHeight() - 10) / 2;

					// (clock / 100) mod 10 - 5 runs from -5 to 4, and its absolute value gives a
					// 0..5 pixel bounce.
					long offset = GameApp.instance.clock / 100L % 10L - 5L;
					drawPointer(graphics, (int) (pointerX + (offset > 0L ? offset : -offset)), pointerY);
				}
			}
			boolean canScrollUp = this.scrollOffset > 0;
			boolean canScrollDown = this.scrollOffset + this.visibleRows < this.itemCount;
			if (canScrollUp || canScrollDown)
			{
				drawScrollArrows(graphics, dividerX - 10, GameApp.screenHeight - 16, canScrollUp, canScrollDown);
			}
			if (this.popupOpen)
			{
				byte itemType = type(item);
				drawPopupMenu(graphics, new String[]{(itemType >= 0) && (itemType <= 3) ? "装备" : "使用", "丢弃"}, 5, this.subSelection);

				if (!this.resultShown)
				{
					drawSoftKeys(graphics, "确认", "返回");
				}
			}
			else if (!this.resultShown)
			{
				drawSoftKeys(graphics, "操作", "返回");
			}
		}
		if (this.resultShown)
		{
			drawMessage(graphics, this.messageTitle, this.messageText, false);

			drawSoftKeys(graphics, "确认", null);
		}
	}

	/**
	 * While a result shows, only an accepting key acts and closes both the result and the popup.
	 * In the popup, keys 0 and 1 toggle between use and discard. In the list, an accepting key
	 * opens the popup and key 10 leaves.
	 */
	public final void handleInventory()
	{
		if (this.resultShown)
		{
			if (GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true))
			{
				this.resultShown = false;
				this.popupOpen = false;
				// Clearing messageText here keeps checkLevel's appended text from piling up across
				// attempts.
				this.messageText = "";
			}
			return;
		}
		if (this.popupOpen)
		{
			boolean confirm = GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true);
			if (GameApp.isKeyPressed(0, true) || GameApp.isKeyPressed(1, true))
			{
				// XOR flips between options 0 and 1, since the popup always has exactly two.
				this.subSelection ^= 1;
			}
			else if (confirm && this.subSelection == 0)
			{
				useSelectedItem();
			}
			else if (confirm)
			{
				removeSelectedItem();
				this.popupOpen = false;
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				this.popupOpen = false;
			}
			return;
		}
		if (this.itemCount > 0 && scrollSelection(this.itemCount))
		{
			return;
		}
		if (this.itemCount > 0 && (GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true)))
		{
			this.popupOpen = true;
			this.subSelection = 0;
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			GameApp.instance.setScreen(null, true);
		}
	}

	/**
	 * Description text, followed for equipment by the compact bonus line including the quality
	 * percentage.
	 */
	private static String itemDetails(int item)
	{
		int itemId = item >> 24 & 0xFF;
		byte itemType = itemTypes[itemId];
		String text = itemDescriptions[itemId];
		if ((itemType >= 0) && (itemType <= 3))
		{
			text = text + itemStatsText(item, true, true);
		}
		return text;
	}

	public static byte type(int item)
	{
		return itemTypes[(item >> 24 & 0xFF)];
	}

	/**
	 * Draws the options in a centered panel with a bouncing pointer on the selected one. The width
	 * is taken from the first option only.
	 */
	private static void drawPopupMenu(Graphics graphics, String[] options, int spacing, int selected)
	{
		int height = options.length * font.getHeight() + (options.length - 1) * spacing;

		int width = font.stringWidth(options[0]);
		int x = (GameApp.screenWidth - width - 20) / 2;
		int y = (GameApp.screenHeight - height - 20) / 2;
		drawPanel(graphics, x, y, width + 20, height + 20);
		for (int option = 0; option < options.length; option++)
		{
			int optionY = y + 10 + option * (font.getHeight() + spacing);
			drawShadowText(graphics, options[option], x + 10, optionY, selected == option ? 16724736 : 16776960);
			if (option == selected)
			{
				int pointerX = x + 10 + font.stringWidth(options[option]) + 2;
				int pointerY = optionY + (font.getHeight() - 10) / 2;
				long offset = GameApp.instance.clock / 100L % 10L - 5L;
				drawPointer(graphics, (int) (pointerX + (offset > 0L ? offset : -offset)), pointerY);
			}
		}
	}

	/**
	 * Consumes one item of the slot; for combined potions the result packs the mana gain above the health gain.
	 */
	public static int useItem(int slot)
	{
		// The amount comes from itemMinValues: flat for types 4 and 5, a percentage of the
		// maximums for type 6.
		int item = GameApp.inventory[slot];
		short amount = itemMinValues[(item >> 24 & 0xFF)];
		byte itemType;
		int gained;

		if ((itemType = type(item)) == 4)
		{
			short before = GameApp.hp;
			if ((GameApp.hp += amount) > GameApp.stats[4])
			{
				GameApp.hp = GameApp.stats[4];
			}
			gained = GameApp.hp - before;
		}
		else if (itemType == 5)
		{
			short before = GameApp.mp;
			if ((GameApp.mp += amount) > GameApp.stats[5])
			{
				GameApp.mp = GameApp.stats[5];
			}
			gained = GameApp.mp - before;
		}
		else
		{
			short hpBefore = GameApp.hp;
			short mpBefore = GameApp.mp;
			// For example, maximum life 200 and amount 60 give 120 life before clamping.
			int hpGain = GameApp.stats[4] * amount / 100;
			int mpGain = GameApp.stats[5] * amount / 100;

			if ((GameApp.hp += hpGain) > GameApp.stats[4])
			{
				GameApp.hp = GameApp.stats[4];
			}
			if ((GameApp.mp += mpGain) > GameApp.stats[5])
			{
				GameApp.mp = GameApp.stats[5];
			}

			// Combined gains are packed with mana in the upper 16 bits; useSelectedItem unpacks
			// them with a short cast and a shift.
			gained = ((GameApp.mp - mpBefore) << 16) + (GameApp.hp - hpBefore);
		}

		int count = itemStackCount(item);
		if (--count == 0)
		{
			GameApp.inventory[slot] = 0;
		}
		else
		{
			GameApp.inventory[slot] = withStackCount(item, count);
		}
		return gained;
	}

	/**
	 * Equips or consumes the selected inventory item and fills the result box. Equipping swaps any
	 * previously worn item into the same inventory entry, or removes the entry if the slot was
	 * empty. It then recomputes stats on a copy and lists each stat that changed.
	 */
	void useSelectedItem()
	{
		int item;
		byte itemType;
		if ((itemType = type(item = GameApp.inventory[this.selection])) >= 0 && itemType <= 3)
		{
			if (!checkLevel(item >> 24 & 0xFF))
			{
				this.messageTitle = (itemName(item) + "未能装备");
				this.messageText += "\n请认真查看\"需求\"！";
				this.resultShown = true;
				return;
			}
			// For equipment, the item type doubles as the worn-slot index.
			int previous = GameApp.equipped[itemType];
			GameApp.equipped[itemType] = item;
			short[] stats = new short[GameApp.stats.length];
			System.arraycopy(GameApp.stats, 0, stats, 0, GameApp.stats.length);
			if (previous != 0)
			{
				applyItem(itemType, previous, true, stats);

				GameApp.inventory[this.selection] = previous;
			}
			else
			{
				removeSelectedItem();
			}
			applyItem(itemType, item, false, stats);
			computeStats(stats, GameApp.equipped, GameApp.level);
			StringBuffer changes = new StringBuffer();
			for (int stat = 0; stat < stats.length; stat++)
			{
				// The current weapon and armor rolls are added to stats 6 and 7 only for the
				// comparison, then subtracted again before the copy replaces GameApp.stats.
				if (stat == 6)
				{
					stats[stat] += GameApp.weaponAttack;
				}
				if (stat == 7)
				{
					stats[stat] += GameApp.armorDefense[0] + GameApp.armorDefense[1] + GameApp.armorDefense[2];
				}
				if (GameApp.stats[stat] < stats[stat])
				{
					changes.append(statNames[stat] + " +" + (stats[stat] - GameApp.stats[stat]) + "，");
				}
				else if (GameApp.stats[stat] > stats[stat])
				{
					changes.append(statNames[stat] + " " + (stats[stat] - GameApp.stats[stat]) + "，");
				}
			}
			if (changes.length() > 0)
			{
				changes.deleteCharAt(changes.length() - 1);
			}
			else
			{
				changes.append("无变化");
			}
			this.messageTitle = (itemName(item) + "已装备");
			this.messageText = changes.toString();
			stats[6] -= GameApp.weaponAttack;

			stats[7] -= GameApp.armorDefense[0] + GameApp.armorDefense[1] + GameApp.armorDefense[2];

			GameApp.stats = stats;

			this.resultShown = true;
			return;
		}
		if ((itemType == 4) || (itemType == 5) || (itemType == 6))
		{
			int gained = useItem(this.selection);
			this.resultShown = true;
			this.messageTitle = (itemName(item) + "已使用");
			if (itemType == 4)
			{
				this.messageText = ("生命 +" + gained);
			}
			else if (itemType == 5)
			{
				this.messageText = ("内力 +" + gained);
			}
			else if (itemType == 6)
			{
				this.messageText = ("生命 +" + (short) gained + "，内力 +" + (gained >> 16));
			}
			// The last unit of a stack was used, so the emptied entry is closed up.
			if (GameApp.inventory[this.selection] == 0)
			{
				removeSelectedItem();
			}
		}
	}

	/**
	 * Shifts the entries after the selection down by one, clears the last entry and shrinks
	 * itemCount. If that leaves the selection on an empty entry, selection moves up one, and
	 * scrollOffset follows it.
	 */
	void removeSelectedItem()
	{
		for (int index = this.selection + 1; index < GameApp.inventory.length; index++)
		{
			GameApp.inventory[index - 1] = GameApp.inventory[index];
		}
		this.itemCount -= 1;

		GameApp.inventory[(GameApp.inventory.length - 1)] = 0;
		if (GameApp.inventory[this.selection] == 0)
		{
			this.selection -= 1;
		}
		if (this.selection < this.scrollOffset)
		{
			this.scrollOffset = this.selection;
			return;
		}
		if (this.selection >= this.scrollOffset + this.visibleRows)
		{
			this.scrollOffset = (this.selection - this.visibleRows + 1);
		}
	}

	/**
	 * Equipment gains 10% per quality step before halving. For example, price 150 at quality 2
	 * becomes 180, which sells for 90.
	 */
	public static int sellPrice(int item)
	{
		byte itemType = type(item);
		int price = itemPrices[(item >> 24 & 0xFF)];
		if (itemType >= 0 && itemType <= 3)
		{
			price += price * (item >> 20 & 0xF) / 10;
		}
		return price / 2;
	}

	/**
	 * Draws the buy or sell popup, or the list of shop items or inventory items with gold,
	 * details, price and pointer. Any notice is drawn over the list.
	 */
	public final void drawShop(Graphics graphics)
	{
		graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		graphics.setFont(font);
		if (this.popupOpen)
		{
			drawPopupMenu(graphics, new String[]{"买入", "卖出"}, 5, this.selection);
			drawSoftKeys(graphics, "确认", "返回");
			return;
		}
		drawPanel(graphics, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
		if (this.itemCount == 0)
		{
			String empty = "没有道具。";
			drawShadowText(graphics, empty, (GameApp.screenWidth - font.stringWidth(empty)) / 2, (GameApp.screenHeight - font.getHeight()) / 2, 16776960);

			drawSoftKeys(graphics, null, "返回");
			return;
		}
		Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(smallFont);
		int lineHeight = smallFont.getHeight() + 2;
		int dividerX = smallFont.stringWidth("冬虫夏草x99") + 8;
		int textX = dividerX + 4;
		int headerY = lineHeight + 4;

		drawShadowText(graphics, "金" + GameApp.gold, 4, 4, 16776960);

		graphics.setColor(13408716);
		graphics.drawLine(dividerX, 4, dividerX, GameApp.screenHeight - 4);
		graphics.drawLine(4, headerY, dividerX, headerY);

		int item;
		String details = itemDetails(item = this.buying ? this.shopItems[this.selection] : GameApp.inventory[this.selection]);
		int color = itemColor(item);
		int price = this.buying ? GameApp.shopPrices[this.selection] : sellPrice(item);
		String[] lines = wrapText(details + "价格：" + price, smallFont, GameApp.screenWidth - 2 - textX);
		for (int line = 0; line < lines.length; line++)
		{
			drawShadowText(graphics, lines[line], textX, 4 + lineHeight * line, color);
		}
		for (int index = this.scrollOffset; (index < this.itemCount) && (index < this.scrollOffset + this.visibleRows); index++)
		{
			int entry;
			String name = itemName(entry = this.buying ? this.shopItems[index] : GameApp.inventory[index]);
			int count;
			if ((count = itemStackCount(entry)) > 1)
			{
				name = name + "x" + count;
			}
			drawShadowText(graphics, name, 4, headerY + 4 + (index - this.scrollOffset) * lineHeight, itemColor(entry));
			if (index == this.selection)
			{
				int pointerX = 6 + smallFont.stringWidth(name);
				int pointerY = headerY + 4 + (index - this.scrollOffset) * lineHeight + (smallFont.getHeight() - 10) / 2;
				long offset = GameApp.instance.clock / 100L % 10L - 5L;
				drawPointer(graphics, (int) (pointerX + (offset > 0L ? offset : -offset)), pointerY);
			}
		}
		boolean canScrollUp = this.scrollOffset > 0;
		boolean canScrollDown = this.scrollOffset + this.visibleRows < this.itemCount;
		if (canScrollUp || canScrollDown)
		{
			drawScrollArrows(graphics, dividerX - 10, GameApp.screenHeight - 16, canScrollUp, canScrollDown);
		}
		String leftLabel;
		if (this.messageShown)
		{
			drawMessage(graphics, "提示", this.shopMessage, false);

			leftLabel = null;
		}
		else
		{
			leftLabel = this.buying ? "买入" : "卖出";
		}
		drawSoftKeys(graphics, leftLabel, "返回");
	}

	/**
	 * Buys the selected shop slot if gold allows. Consumables stack onto an existing entry with
	 * the same id up to 99, or take the first free entry after compacting. Equipment moves the
	 * shop's exact rolled item into the inventory. Gold is deducted only on the paths that reach
	 * the end.
	 */
	void buySelectedItem()
	{
		int item;
		byte itemId = (byte) ((item = this.shopItems[this.selection]) >> 24);

		byte itemType = type(item);

		int price = GameApp.shopPrices[this.selection];

		if (GameApp.gold < price)
		{
			this.messageShown = true;
			this.shopMessage = "金钱不足。";
			return;
		}

		if ((itemType < 0) || (itemType > 3))
		{
			// The search covers only the first 16 inventory entries.
			int index = 0;
			while (index < 16)
			{
				int entry;
				if ((byte) ((entry = GameApp.inventory[index]) >> 24) != itemId)
				{
					index++;
					continue;
				}
				int count;
				if ((count = itemStackCount(entry)) >= 99)
				{
					this.messageShown = true;
					this.shopMessage = "物品已达到最大数量。";
					return;
				}
				GameApp.inventory[index] = withStackCount(entry, count + 1);
				break;
			}
			if (index == 16)
			{
				int free;
				// compactInventory returns the count of items, which is also the first free index;
				// 16 means no room.
				if ((free = compactInventory()) == 16)
				{
					this.messageShown = true;
					this.shopMessage = "物品已满。";
					return;
				}
				GameApp.inventory[free] = withStackCount(item, 1);
			}
		}
		else
		{
			int free;
			if ((free = compactInventory()) == 16)
			{
				this.messageShown = true;
				this.shopMessage = "物品已满。";
				return;
			}
			// the shop restocks the slot with a freshly rolled item of the same kind
			int replacement = createItem(itemId, (byte) (item >> 20 & 0xF));

			GameApp.inventory[free] = item;

			this.shopItems[this.selection] = replacement;
		}
		GameApp.gold -= price;
	}

	/**
	 * While a notice shows, only an accepting key clears it. The popup chooses buying or selling
	 * and resets the list. In the list, an accepting key buys or sells one unit, and key 10
	 * returns to the popup with the current mode preselected.
	 */
	public final void handleShop()
	{
		if (this.messageShown)
		{
			this.messageShown = !GameApp.isKeyPressed(4, true) && !GameApp.isKeyPressed(9, true);
			return;
		}
		if (this.popupOpen)
		{
			if (moveSelection(false, 2, false))
			{
				return;
			}
			if (GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true))
			{
				this.buying = this.selection == 0;
				// Selling lists the compacted inventory, so row indices match inventory entries.
				this.itemCount = this.buying ? this.shopItems.length : compactInventory();
				this.selection = 0;
				this.scrollOffset = 0;
				this.popupOpen = false;
			}
			else if (GameApp.isKeyPressed(10, true))
			{
				GameApp.instance.setScreen(null, true);
			}
			return;
		}
		if (this.itemCount > 0 && scrollSelection(this.itemCount))
		{
			return;
		}
		if (this.itemCount > 0 && (GameApp.isKeyPressed(4, true) || GameApp.isKeyPressed(9, true)))
		{
			if (this.buying)
			{
				buySelectedItem();
				return;
			}
			// selling pays for one item, one from a stack
			int item = GameApp.inventory[this.selection];
			GameApp.gold += sellPrice(item);
			if (itemStackCount(item) > 1)
			{
				GameApp.inventory[this.selection] = withStackCount(item, itemStackCount(item) - 1);
			}
			else
			{
				removeSelectedItem();
			}
		}
		else if (GameApp.isKeyPressed(10, true))
		{
			this.selection = this.buying ? 0 : 1;
			this.popupOpen = true;
		}
	}

	/**
	 * Appends an Integer 0 state counter to a copy of the event, queues it and resets keys so the
	 * press that caused it is not read again.
	 */
	public static void postEvent(Object[] event)
	{
		Object[] queued = new Object[event.length + 1];
		System.arraycopy(event, 0, queued, 0, event.length);
		queued[event.length] = new Integer(0);
		eventQueue.addElement(queued);
		GameApp.resetKeys();
	}

	/**
	 * Fills the screen one row at a time with drawRGB, with alpha processing on, so the top byte
	 * of color acts as opacity.
	 */
	static void fillScreen(Graphics graphics, int color)
	{
		int[] row = new int[GameApp.screenWidth];
		for (int x = 0; x < row.length; x++)
		{
			row[x] = color;
		}
		for (int y = 0; y < GameApp.screenHeight; y++)
		{
			graphics.drawRGB(row, 0, GameApp.screenWidth, 0, y, GameApp.screenWidth, 1, true);
		}
	}

	/**
	 * Draws the event at the head of the queue; a text box writes its next unshown line into state bits 16-23.
	 */
	public static void drawEvent(Graphics graphics)
	{
		// An empty queue draws nothing.
		if (eventQueue.size() == 0)
		{
			return;
		}
		Object[] event = (Object[]) eventQueue.elementAt(0);
		byte type = ((Byte) event[0]).byteValue();
		int last = event.length - 1;
		// Type 11 fills the screen; types 1 and 8 draw a full-width bottom box of dialogLineCount
		// lines, with a title for type 1; type 2 draws a centered box of up to maxDialogLines
		// lines.
		if (type == 11)
		{
			fillScreen(graphics, ((Integer) event[1]).intValue());
		}
		else if (type == 1 || type == 2 || type == 8)
		{
			int state = ((Integer) event[last]).intValue();
			// The first line shown comes from state bits 24..31.
			int box = type == 2 ? drawMessageBox(graphics, null, (String) event[1], false, true, 0, 0, 0, state >>> 24, maxDialogLines)
					: drawMessageBox(graphics, type == 1 ? (String) event[1] : null, (String) event[type == 1 ? 2 : 1], true, false, 0, 0, dialogHeight, state >>> 24, dialogLineCount);
			// Only bits 16..23 are replaced, with 0 when all the text fits, so the frame counter
			// and first-line bits survive.
			event[last] = new Integer(state & 0xFF00FFFF | (box >>> 16 & 0xFF) << 16);
		}
	}

	/**
	 * Runs the first queued event; element 0 holds its type, the last element a state counter.
	 */
	public static boolean processEvents()
	{
		// Returns false only when the queue is empty; any queued event, finished or not, makes it
		// return true.
		if (eventQueue.size() == 0)
		{
			return false;
		}
		Object[] event;
		switch (((Byte) (event = (Object[]) eventQueue.elementAt(0))[0]).byteValue())
		{
			case 1:
			{
				// Type 1 keeps its state at index 4. An accepting key either pages to the next
				// unshown line or, when no lines remain, removes the event.
				int state = ((Integer) event[4]).intValue();
				if (!GameApp.isKeyPressed(4, true) && !GameApp.isKeyPressed(9, true))
				{
					GameApp.instance.needsRepaint = true;
				}
				else
				{
					int pending;
					if ((pending = state >> 16 & 0xFF) == 0)
					{
						eventQueue.removeElementAt(0);
						GameApp.resetKeys();
					}
					else
					{
						// Paging copies the next-line index from bits 16..23 into bits 24..31,
						// which drawEvent reads as the first line.
						state = state & 0xFFFFFF | pending << 24;
					}
				}
				event[4] = new Integer(state);
				break;
			}
			case 2:
			{
				// A seconds value of -1 waits for a key. Otherwise the low 16 bits count frames
				// until frames * frameTime exceeds the limit. For example, with frameTime 100 and
				// 2 seconds, the event ends when the counter reaches 21.
				byte seconds = ((Byte) event[2]).byteValue();
				int state = ((Integer) event[3]).intValue();
				if (seconds != -1)
				{
					int frames;
					if ((frames = state & 0xFFFF) * GameApp.frameTime > seconds * 1000)
					{
						eventQueue.removeElementAt(0);
						GameApp.resetKeys();
						break;
					}
					state = state & ~0xFFFF | frames + 1;
				}
				if (!GameApp.isKeyPressed(4, true) && !GameApp.isKeyPressed(9, true))
				{
					GameApp.instance.needsRepaint = false;
				}
				else
				{
					int pending;
					if ((pending = state >> 16 & 0xFF) == 0)
					{
						eventQueue.removeElementAt(0);
						GameApp.resetKeys();
					}
					else
					{
						state = state & 0xFFFFFF | pending << 24;
					}
				}
				event[3] = new Integer(state);
				break;
			}
			case 3:
			{
				// Moves the camera toward the tile at (x, y) and ends the event once moveCameraTo
				// reports no further movement.
				int x = ((Byte) event[1]).byteValue() * GameApp.instance.tileWidth;
				int y = ((Byte) event[2]).byteValue() * GameApp.instance.tileHeight;
				if (!GameApp.instance.moveCameraTo(x, y, false))
				{
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
				}
				break;
			}
			case 4:
			{
				Actor actor = GameApp.instance.actors[((Byte) event[1]).byteValue() & 0xFF];
				byte direction = ((Byte) event[2]).byteValue();
				byte distance = ((Byte) event[3]).byteValue();
				boolean animated;
				if (!(animated = ((Boolean) event[4]).booleanValue()))
				{
					// without animation the two values are a tile position
					actor.setPosition(direction * GameApp.instance.tileWidth, distance * GameApp.instance.tileHeight);
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
					break;
				}
				// event[5] counts the remaining steps. The first call sets it to 1 + distance *
				// tileHeight / speed. For example, 2 tiles of 16 pixels at speed 6 give 6 steps,
				// after which the event is removed on the following call.
				int steps = ((Integer) event[5]).intValue();
				int dx = distance * GameApp.instance.tileWidth;
				int dy = distance * GameApp.instance.tileHeight;
				if (actor.moveMode != 2)
				{
					if (steps == 0)
					{
						steps = 1 + dy / actor.speed;
					}
					else
					{
						steps--;
					}
					event[5] = new Integer(steps);
					if (steps > 0)
					{
						actor.setDirection(direction, false);
						actor.step();
						if (animated)
						{
							GameApp.instance.centerOn(actor, false);
						}
						break;
					}
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
					break;
				}
				// For actors in move mode 2, the whole distance is applied at once as a diagonal
				// offset whose signs depend on direction.
				switch (direction)
				{
					case 0:
						actor.moveBy(dx, -dy);
						break;
					case 1:
						actor.moveBy(dx, dy);
						break;
					case 2:
						actor.moveBy(-dx, dy);
						break;
					case 3:
						actor.moveBy(-dx, -dy);
						break;
					default:
						break;
				}
				eventQueue.removeElementAt(0);
				GameApp.resetKeys();
				break;
			}
			case 5:
			{
				Actor actor = GameApp.instance.actors[((Byte) event[1]).byteValue() & 0xFF];
				int turns;
				// Turns the actor one quarter per call through the cycle 0, 1, 2, 3, 0. After four
				// turns it is facing its original direction, and the fifth call removes the event.
				if ((turns = ((Integer) event[2]).intValue()) < 4)
				{
					int next;
					switch (actor.direction)
					{
						case 0:
							next = 1;
							break;
						case 1:
							next = 2;
							break;
						case 3:
							next = 0;
							break;
						default:
							next = 3;
							break;
					}
					actor.setDirection((byte) next, true);
					event[2] = new Integer(turns + 1);
					break;
				}
				eventQueue.removeElementAt(0);
				GameApp.resetKeys();
				break;
			}
			case 6:
			{
				// The event is removed before leaving the map, so a failed save can post its own
				// message in its place.
				eventQueue.removeElementAt(0);
				GameApp.resetKeys();
				short location;
				// Bits 4..15 of the new location are the map id; mapChanged compares them with the
				// loaded map.
				boolean mapChanged = ((location = ((Short) event[1]).shortValue()) >> 4 & 0xFFF) != GameApp.instance.currentMapId;
				byte column = ((Byte) event[2]).byteValue();
				byte row = ((Byte) event[3]).byteValue();
				GameApp.instance.leaveMap();
				if (mapChanged && !GameApp.instance.saveGame())
				{
					postEvent(new Object[]{new Byte((byte) 2), "存盘失败，存储空间可能不足。", new Byte((byte) -1)});
					return true;
				}
				GameApp.location = location;
				Actor hero;
				(hero = GameApp.instance.actors[0]).setDirection(hero.direction, true);
				hero.setPosition(GameApp.instance.tileWidth * column, GameApp.instance.tileHeight * (row + 1) - hero.getHeight());
				// On the same map, the cache is emptied and rebuilt and the map cleared. A loader
				// with modeFlag set then reloads this map in place.
				if (!mapChanged)
				{
					GameApp.instance.running = false;
					GameApp.cache.clear();
					GameApp.instance.clearMap();
					GameApp.cache = null;
					System.gc();
					GameApp.cache = new Hashtable();
					GameScreen loader = new GameScreen((byte) 3);
					loader.modeFlag = true;
					loader.loadStatus = 2;
					GameApp.instance.setScreen(loader, true);
					break;
				}
				// A different map goes through the full loader path after the title screen has
				// been set.
				GameApp.instance.releaseMap();
				GameApp.instance.resetGame();
				GameApp.instance.setScreen(new GameScreen((byte) 1), true);
				GameApp.instance.setScreen(new GameScreen((byte) 3), true);
				break;
			}
			case 7:
			{
				int index;
				// Indices below 51 refer to actors and the rest to npcs. The event ends when
				// centerOn reports no further movement.
				if ((index = ((Byte) event[1]).byteValue() & 0xFF) < 51 && !GameApp.instance.centerOn(GameApp.instance.actors[index], false)
						|| index >= 51 && !GameApp.instance.centerOn(GameApp.instance.npcs[index], false))
				{
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
				}
				break;
			}
			case 8:
			{
				byte optionCount = ((Byte) event[2]).byteValue();
				// Option keys 12, 13 and so on pick an answer; accepting keys only page the text
				// and never end a choice.
				for (byte option = 0; option < optionCount; option++)
				{
					if (GameApp.isKeyPressed(12 + option, true))
					{
						choiceResult = option;
						eventQueue.removeElementAt(0);
						GameApp.resetKeys();
						break;
					}
				}
				int state = ((Integer) event[3]).intValue();
				if (!GameApp.isKeyPressed(4, true) && !GameApp.isKeyPressed(9, true))
				{
					GameApp.instance.needsRepaint = false;
				}
				else
				{
					int pending;
					if ((pending = state >> 16 & 0xFF) != 0)
					{
						state = state & 0xFFFFFF | pending << 24;
					}
				}
				event[3] = new Integer(state);
				break;
			}
			case 9:
			{
				// Counts calls from its starting value and ends once the count passes 5; from 0
				// that is the seventh call.
				int ticks = ((Integer) event[1]).intValue();
				event[1] = new Integer(ticks + 1);
				if (ticks > 5)
				{
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
				}
				break;
			}
			case 10:
				eventQueue.removeElementAt(0);
				// Opens the shop screen; the event is removed first, so the shop is not opened
				// twice.
				GameApp.instance.setScreen(new GameScreen((byte) 9), true);
				break;
			case 11:
			{
				// Counts calls alongside the fill color drawn by drawEvent; from 0 it ends on the
				// fifth call.
				int ticks = ((Integer) event[2]).intValue();
				event[2] = new Integer(ticks + 1);
				if (ticks >= 4)
				{
					eventQueue.removeElementAt(0);
					GameApp.resetKeys();
				}
				break;
			}
			default:
				break;
		}
		return true;
	}

	/**
	 * Class setup runs at first use. It reads GameApp.screenHeight, so that value must already be
	 * set when GameScreen is first touched.
	 */
	static
	{
		// pad the two-character entries to the width of the four-character ones
		int spaces = 2 * font.stringWidth("帮") / font.stringWidth(" ");
		String padding = "";
		for (int index = 0; index < spaces; index++)
		{
			padding = padding + ' ';
		}
		mainMenuItems[3] = ("< 帮" + padding + "助 >");
		mainMenuItems[4] = ("< 关" + padding + "于 >");

		musicOn = true;
		soundOn = true;
		vibrationOn = true;

		gridImage = null;
		// Only codes 0 and 3 are listed, so the page shows just the music and difficulty rows.
		settingsItems = new byte[]{0, 3};

		proxyHost = "10.0.0.172:80";
		gameMenu = new String[][]{{"人物", "1. 燕青属性", "2. 燕青装备", "3. 特技设置", "4. 查看行囊", null}, {"功能", "1. 保    存", "2. 选    项", "3. 帮    助", "4. 退    出", null}};

		statNames = new String[]{"体质", "力量", "敏捷", "毅力", "生命", "内力", "攻击", "防御", "命中", "闪避", "击速"};

		itemNames = new String[]{"", "匕首", "短剑", "青铜剑", "宽刃剑", "天龙剑", "破天剑", "方巾", "布帽", "面具", "纶巾", "乾坤帽", "白玉龙冠", "布衣", "皮衣", "鳞甲", "锁子甲", "紧身衣", "夜魔披风", "布鞋", "牛皮鞋", "马靴", "侠客履", "神行鞋", "踏雪无痕", "四叶花", "金疮散", "金疮药", "气还散", "气还丹", "玉露丸", "人参"};

		itemPrices = new short[]{0, 50, 150, 350, 400, 700, 1500, 50, 500, 1000, 1100, 1500, 3200, 100, 500, 1500, 2000, 2500, 3000, 50, 200, 1000, 1500, 2000, 5000, 30, 70, 150, 60, 140, 300, 500};

		itemMinValues = new short[]{0, 3, 5, 8, 10, 11, 12, 3, 8, 15, 9, 23, 30, 8, 21, 32, 45, 57, 65, 2, 5, 8, 9, 12, 20, 60, 120, 240, 30, 60, 120, 60};

		itemMaxValues = new short[]{0, 6, 13, 15, 18, 24, 32, 5, 11, 18, 27, 26, 35, 11, 24, 35, 48, 60, 68, 3, 6, 9, 11, 15, 25};

		itemLevels = new byte[]{-1, 1, 5, 10, 15, 20, 25, 1, 5, 10, 15, 20, 30, 1, 8, 13, 18, 23, 28, 1, 5, 10, 15, 20, 30};

		itemDescriptions = new String[]{"", "需：等级 " + itemLevels[1] + "其它：", "需：等级 " + itemLevels[2] + "其它：", "需：等级 " + itemLevels[3] + "其它：", "需：等级 " + itemLevels[4] + "其它：", "需：等级 " + itemLevels[5] + "其它：", "需：等级 " + itemLevels[6] + "其它：", "需：等级 " + itemLevels[7] + "其它：", "需：等级 " + itemLevels[8] + "其它：", "需：等级 " + itemLevels[9] + "其它：", "需：等级 " + itemLevels[10] + "其它：", "需：等级 " + itemLevels[11] + "其它：", "需：等级 " + itemLevels[12] + "其它：", "需：等级 " + itemLevels[13] + "其它：", "需：等级 " + itemLevels[14] + "其它：", "需：等级 " + itemLevels[15] + "其它：", "需：等级 " + itemLevels[16] + "其它：", "需：等级 " + itemLevels[17] + "其它：", "需：等级 " + itemLevels[18] + "其它：", "需：等级 " + itemLevels[19] + "其它：", "需：等级 " + itemLevels[20] + "其它：", "需：等级 " + itemLevels[21] + "其它：", "需：等级 " + itemLevels[22] + "其它：", "需：等级 " + itemLevels[23] + "其它：", "需：等级 " + itemLevels[24] + "其它：", "生命加" + itemMinValues[25], "生命加" + itemMinValues[26], "生命加" + itemMinValues[27], "法力加" + itemMinValues[28], "法力加" + itemMinValues[29], "法力加" + itemMinValues[30], "生命法值恢复" + itemMinValues[31] + "%"};

		// 0 head, 1 weapon, 2 body, 3 feet, 4 health potion, 5 mana potion, 6 both
		itemTypes = new byte[]{-1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6};

		qualityColors = new int[]{16777215, 65280, 3394815, 13408716, 16711782, 16763904};

		qualityTable = new byte[][]{{0, 0, 0}, {1, 2, 3}, {2, 4, 6}, {4, 7, 9}, {7, 10, 12}, {10, 16, 15}};

		// Seeded from the clock, so item rolls and equipment value rolls differ between runs.
		random = new Random(System.currentTimeMillis());

		skillNames = new String[]{"自疗术", "月牙斩", "乾坤斩", "金刚不坏", "怒吼"};

		skillDescriptions = new String[]{"恢复生命。\n", "攻击敌人减少敌人生命\n", "强大的剑气形成对敌全体的攻击\n", "提高自身防御力\n", "消耗生命，提高自身攻击力\n"};

		skillLevelRequirements = new byte[]{1, 5, 10, 15, 20};

		eventQueue = new Vector();
		dialogLineCount = 2;
		// A two-line box: 2 font heights, one 2-pixel gap and 8 pixels of padding. For example,
		// 14-pixel text gives 38.
		dialogHeight = (short) (2 * font.getHeight() + (dialogLineCount - 1 << 1) + 4 + 4);

		// Lines that fit in a full-height box. For example, height 208 and font height 14 give 202
		// / 16 = 12.
		maxDialogLines = (byte) ((GameApp.screenHeight - 4 - 4 + 2) / (font.getHeight() + 2));
	}
}
