/*
 * Runs the game on one canvas. A loop thread turns latched key presses into one-shot presses each
 * frame, then lets the current menu screen act, or with no screen the map (queued events first,
 * then the running script, then hero walking), repaints and paces frames to frameTime. Hero
 * progress lives in static fields saved to the store "rpg": record 1 holds the player, 2 the
 * current map's scene flags, 3 the settings, and 3 plus a map id that map's kept save. Map content
 * comes from a jar package or from a map installed in the stores "dir" and "file". loadMap and
 * initActors must come before enterMap, which comes before startLevel.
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameApp extends Canvas implements Runnable
{
	public static GameApp instance;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Target milliseconds per frame; run sleeps away whatever is left of it, at least 1 ms.
	 */
	public static int frameTime = 80;
	public static final String recordStoreName = "rpg";
	private static final int SETTINGS_RECORD = 3;
	/**
	 * Shared by name across maps: it holds actor templates and their sheet images loaded with keep
	 * set, and releaseMap empties it.
	 */
	public static Hashtable cache = new Hashtable();

	public long clock;
	public boolean needsRepaint;
	GameScreen screen;
	private Player player;

	/**
	 * Bits follow the key numbers of keyBits. Held follows press and release, and latched gathers
	 * presses between frames. Pressed is the latched set for the current frame; isKeyPressed reads
	 * each bit once, and the bits are cleared at frame end, so unused presses are dropped.
	 */
	private static int keysHeld;
	private static int keysLatched;
	private static int keysPressed;

	/**
	 * The high bits hold the map id and the low four bits the scene. newGame's 1 << 4 is map 1,
	 * scene 0, and leaveMap indexes the scene flag with location & 0xF.
	 */
	public static short location;
	/**
	 * Hero column << 16 | feet row << 8 | direction. enterMap takes spawnX and spawnY from it, and
	 * keepHeroState rewrites it.
	 */
	public static int heroState;
	public static short level;
	public static long exp;
	public static short hp;
	public static short mp;
	public static int gold;
	public static short[] stats = new short[11];
	public static int[] equipped = new int[4];
	public static int[] inventory = new int[16];
	public static byte[] skillLevels = new byte[5];
	public static short skillPoints;
	public static int learnedSkills;
	public static short weaponAttack;
	public static short[] armorDefense = new short[3];

	public static byte[] shopItemIds;
	public static byte[] shopItemQualities;
	public static int[] shopPrices;
	public byte[] stageIds;
	public byte[][] stageLinks;
	public Actor stageActor;
	public short[] monsterHp;
	public short[] monsterMp;
	public int[] monsterExp;
	public short[] monsterAttack;
	public short[] monsterDefense;
	public short[] monsterHit;
	public short[] monsterDodge;
	public short[] monsterSpeed;
	public byte[] monsterLevel;
	public short[] monsterRange;
	public short[] monsterSight;
	public byte[] monsterKind;
	public byte[] monsterBehavior;
	public Object[] monsterBoxes;

	/**
	 * Files of the package read by openPackage, keyed by name; openResource looks here before the
	 * installed files.
	 */
	private Hashtable packageFiles = new Hashtable();
	/**
	 * Names of the installed map's files, in the order of their records 1 onward in the store
	 * "file".
	 */
	private String[] installedNames;
	/**
	 * Installed map bytes: the map id short, one more header byte, then for each scene an unsigned
	 * short length followed by that many bytes.
	 */
	private byte[] mapData;
	public short currentMapId = -1;
	private int[] tileColors;
	/**
	 * One byte per tile, row-major; the sign bit marks a blocked tile and the low seven bits index
	 * tileColors.
	 */
	private byte[] tiles;
	private int sceneColumns;
	public int tileWidth = 16;
	public int tileHeight = 8;
	public Actor[] actors;
	public Actor[] npcs;
	public int spawnX;
	public int spawnY;
	public boolean running;
	/**
	 * Scene flag from the map save: 0 until the entry script has started, then 1. startLevel sets
	 * it and leaveMap writes it back.
	 */
	public byte sceneState;
	private Object[][] entryScript;
	Object[][] script;
	private int scriptPosition;
	/**
	 * Count of alternative events after a choice event; a nonzero value makes the next runScript
	 * pick one of them.
	 */
	private int choiceOptions;
	private int cameraX;
	private int cameraY;
	private int cameraMaxX;
	private int cameraMaxY;

	public GameApp()
	{
		setFullScreenMode(true);
		instance = this;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// A missing or empty player record leaves the statics at their defaults. A truncated one
		// stops readPlayer midway, keeping the fields read so far.
		byte[] save = readRecord((byte) 1);
		if (save != null)
		{
			try
			{
				readPlayer(new DataInputStream(new ByteArrayInputStream(save)));
			}
			catch (IOException exception)
			{
			}
		}
		// Starts on screen type 0, whose updateLogo runs in the loop.
		setScreen(new GameScreen((byte) 0), true);
	}

	public void run()
	{
		// Loops until the MIDlet holds another GameApp or none; then music stops and the MIDlet
		// ends.
		while (MainMIDlet.instance.game == this)
		{
			this.clock = System.currentTimeMillis();
			// Presses made while this frame runs land in keysLatched and wait for the next frame.
			keysPressed = keysLatched;
			keysLatched = 0;
			this.needsRepaint = true;
			GameScreen current = this.screen;
			if (current == null)
			{
				// The map acts only while running and when processEvents reports that nothing was
				// handled; a running script then takes precedence over walking.
				if (this.running && !GameScreen.processEvents())
				{
					if (this.script != null)
					{
						runScript();
					}
					else
					{
						moveHero();
					}
				}
			}
			else
			{
				switch (current.screenType)
				{
					case 0:
						current.updateLogo();
						break;
					case 1:
						current.handleMainMenu();
						break;
					case 3:
						// The loader waits until its message shows, then goes to the main menu on
						// fire or the left soft key.
						if (current.messageShown && (isKeyPressed(4, true) || isKeyPressed(9, true)))
						{
							setScreen(new GameScreen((byte) 1), true);
						}
						break;
					case 4:
						current.handleGameMenu();
						break;
					case 5:
						current.handleStats();
						break;
					case 6:
						current.handleEquipment();
						break;
					case 7:
						current.handleSkills();
						break;
					case 8:
						current.handleInventory();
						break;
					case 9:
						current.handleShop();
						break;
				}
			}
			keysPressed = 0;
			if (this.needsRepaint)
			{
				refreshView();
			}
			// For example, with frameTime 80 a 30 ms frame sleeps 50 ms, while a 100 ms frame
			// still sleeps 1 ms.
			long rest = frameTime - (System.currentTimeMillis() - this.clock);
			try
			{
				Thread.sleep(rest > 0L ? rest : 1L);
			}
			catch (InterruptedException exception)
			{
			}
		}
		stopMusic();
		MainMIDlet.instance.notifyDestroyed();
	}

	protected void paint(Graphics graphics)
	{
		GameScreen current = this.screen;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The game menu and the shop draw over the map, so the map is painted first.
		if (current == null || current.screenType == 4 || current.screenType == 9)
		{
			drawMap(graphics);
		}
		if (current == null)
		{
			GameScreen.drawEvent(graphics);
			return;
		}
		switch (current.screenType)
		{
			case 0:
				if (current.logoImage != null)
				{
					graphics.drawImage(current.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case 1:
				current.drawMainMenu(graphics);
				break;
			case 3:
				current.drawLoader(graphics);
				break;
			case 4:
				current.drawGameMenu(graphics);
				break;
			case 5:
				current.drawStats(graphics);
				break;
			case 6:
				current.drawEquipment(graphics);
				break;
			case 7:
				current.drawSkills(graphics);
				break;
			case 8:
				current.drawInventory(graphics);
				break;
			case 9:
				current.drawShop(graphics);
				break;
		}
	}

	/**
	 * Shows a screen, or the map for null; a loader gets its own thread.
	 */
	public void setScreen(GameScreen screen, boolean clearKeys)
	{
		if (clearKeys)
		{
			resetKeys();
		}
		this.screen = screen;
		// Screen type 3 loads on its own thread, so the loop keeps running while it loads.
		if (screen != null && screen.screenType == 3)
		{
			screen.loaderThread = new Thread(screen);
			screen.loaderThread.start();
		}
	}

	protected void keyPressed(int keyCode)
	{
		int bits = keyBits(keyCode);
		keysHeld |= bits;
		keysLatched |= bits;
	}

	protected void keyReleased(int keyCode)
	{
		keysHeld &= ~keyBits(keyCode);
	}

	/**
	 * Key numbers: 0-3 up, down, left, right (also 2, 8, 4, 6), 4 fire (also 5), 9 and 10 the soft keys, 12-20 digits 1-9, 21 digit 0.
	 */
	private static int keyBits(int keyCode)
	{
		// Negative codes map -1..-5 to 0..4 (up, down, left, right, fire); positive codes look up
		// '2', '8', '4', '6', '5' in that order for the same numbers.
		int index = keyCode < 0 ? -1 - keyCode : "28465".indexOf(keyCode);
		int bits = index >= 0 && index <= 4 ? 1 << index : 0;
		if (keyCode == -6 || keyCode == -7)
		{
			// -6 gives bit 9 and -7 gives bit 10, since 3 - (-7) = 10.
			bits = 1 << (3 - keyCode);
		}
		if (keyCode >= '1' && keyCode <= '9')
		{
			// A digit key also sets its digit bit, so '2' gives both bit 0 and bit 13.
			bits |= 1 << (keyCode - '1' + 12);
		}
		if (keyCode == '0')
		{
			// Zero replaces any earlier bit.
			bits = 1 << 21;
		}
		return bits;
	}

	/**
	 * consume: whether the key was pressed since last asked, clearing it; else whether it is held now.
	 */
	public static boolean isKeyPressed(int key, boolean consume)
	{
		int bit = 1 << key;
		if (!consume)
		{
			return (keysHeld & bit) != 0;
		}
		// Clearing the bit lets only the first caller in a frame see the press.
		boolean pressed = (keysPressed & bit) != 0;
		keysPressed &= ~bit;
		return pressed;
	}

	public static void resetKeys()
	{
		keysPressed = 0;
		keysLatched = 0;
		keysHeld = 0;
	}

	public void playMusic(int track, int loops)
	{
		if (!GameScreen.musicOn)
		{
			return;
		}
		stopMusic();
		try
		{
			// Track n is the jar resource /n.mid, and any failure leaves the game silent.
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
			// A loops value of 0 asks for endless looping, which the player takes as -1.
			this.player.setLoopCount(loops == 0 ? -1 : loops);
			this.player.start();
		}
		catch (Exception exception)
		{
		}
	}

	public void stopMusic()
	{
		if (this.player != null)
		{
			try
			{
				this.player.close();
			}
			catch (Exception exception)
			{
			}
			this.player = null;
		}
	}

	static byte[] readRecord(String storeName, int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try
			{
				// Ids at or past the next id do not exist yet. An empty record counts as absent,
				// which is how resetRecords forgets data, and any store error also gives null.
				byte[] data = id < store.getNextRecordID() ? store.getRecord(id) : null;
				return data != null && data.length > 0 ? data : null;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	static boolean writeRecord(String storeName, int id, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			try
			{
				// Record ids come in sequence, so empty records are added until the id exists;
				// writing id 5 to an empty store first adds ids 1 to 5.
				while (store.getNextRecordID() <= id)
				{
					store.addRecord(new byte[0], 0, 0);
				}
				store.setRecord(id, data, 0, data.length);
				return true;
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception exception)
		{
			return false;
		}
	}

	public static byte[] readRecord(byte id)
	{
		return readRecord(recordStoreName, id);
	}

	/**
	 * Forgets records 1..n of the game's store.
	 */
	public static void resetRecords(byte n)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			// Records are emptied, not deleted, so ids keep their places; ids not yet made are
			// skipped.
			for (int id = 1; id <= n && id < store.getNextRecordID(); id++)
			{
				store.setRecord(id, new byte[0], 0, 0);
			}
			store.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}

	public static byte[] readCurrentSave()
	{
		return readRecord((byte) 2);
	}

	public static short readShort(byte[] data, int offset)
	{
		// Big-endian and signed: bytes 0x12 and 0x34 give 0x1234.
		return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
	}

	public static void saveSettings()
	{
		// Eight bytes: music, sound, vibration and difficulty, then serverToken big-endian.
		writeRecord(recordStoreName, SETTINGS_RECORD, new byte[]{(byte) (GameScreen.musicOn ? 1 : 0), (byte) (GameScreen.soundOn ? 1 : 0), (byte) (GameScreen.vibrationOn ? 1 : 0), GameScreen.difficulty,
				(byte) (GameScreen.serverToken >> 24), (byte) (GameScreen.serverToken >> 16), (byte) (GameScreen.serverToken >> 8), (byte) GameScreen.serverToken});
	}

	public static void initTitle()
	{
		byte[] settings = readRecord((byte) SETTINGS_RECORD);
		if (settings != null)
		{
			GameScreen.musicOn = settings[0] != 0;
			GameScreen.soundOn = settings[1] != 0;
			GameScreen.vibrationOn = settings[2] != 0;
			GameScreen.difficulty = settings[3];
			// Masking the low half stops its sign from spreading. Token 0x00018000 gives readShort
			// values 1 and -32768, and 1 << 16 | 0x8000 restores it.
			GameScreen.serverToken = readShort(settings, 4) << 16 | readShort(settings, 6) & 0xFFFF;
		}
	}

	/**
	 * Starts a hero on map 1, scene 0, and forgets the saves of the maps.
	 */
	public static void newGame()
	{
		// Byte.MAX_VALUE empties records 1 to 127, which also wipes the settings and every kept
		// map save; saveSettings then rewrites the settings record.
		resetRecords(Byte.MAX_VALUE);
		GameScreen.serverToken = 0;
		saveSettings();
		location = 1 << 4;
		// Column 4, row 16 and direction 1, in heroState's layout.
		heroState = 4 << 16 | 16 << 8 | 1;
		level = 1;
		exp = 0L;
		gold = 300;
		stats = new short[]{10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0};
		equipped = new int[4];
		inventory = new int[16];
		inventory[0] = GameScreen.createItem((byte) 1, (byte) 0);
		inventory[1] = GameScreen.withStackCount(25 << 24, 3);
		inventory[2] = GameScreen.withStackCount(28 << 24, 2);
		skillLevels = new byte[5];
		skillPoints = 1;
		// Sets bit 0, so hasSkill(0) is true.
		learnedSkills = 1;
		weaponAttack = 0;
		armorDefense = new short[3];
		GameScreen.hotkey7Skill = -1;
		GameScreen.hotkeyStarSkill = -1;
		GameScreen.hotkey0Skill = -1;
		GameScreen.hotkeyHashSkill = -1;
		// hp and mp start at stats 4 and 5 as computeStats leaves them.
		GameScreen.computeStats(stats, equipped, level);
		hp = stats[4];
		mp = stats[5];
	}

	public static boolean hasSkill(byte skill)
	{
		return (learnedSkills >> skill & 1) != 0;
	}

	private static void readPlayer(DataInputStream input) throws IOException
	{
		// Field order and widths must match saveGame exactly.
		location = input.readShort();
		heroState = input.readInt();
		level = input.readShort();
		exp = input.readLong();
		hp = input.readShort();
		mp = input.readShort();
		gold = input.readInt();
		for (int index = 0; index < stats.length; index++)
		{
			stats[index] = input.readShort();
		}
		// Entries 0 to 3 fill equipped and 4 to 19 fill inventory.
		for (int index = 0; index < 20; index++)
		{
			(index < 4 ? equipped : inventory)[index < 4 ? index : index - 4] = input.readInt();
		}
		// Reads into the existing arrays, so their lengths fix how much is read.
		input.readFully(skillLevels);
		skillPoints = input.readShort();
		learnedSkills = input.readInt();
		weaponAttack = input.readShort();
		for (int index = 0; index < 3; index++)
		{
			armorDefense[index] = input.readShort();
		}
		GameScreen.hotkey7Skill = input.readByte();
		GameScreen.hotkeyStarSkill = input.readByte();
		GameScreen.hotkey0Skill = input.readByte();
		GameScreen.hotkeyHashSkill = input.readByte();
	}

	/**
	 * Keeps the hero's tile, writes the scene's flag into the map save and the player as record 1.
	 */
	public boolean saveGame()
	{
		// Refreshes heroState so the saved tile is where the hero stands now.
		keepHeroState();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try
		{
			// Layout read back by readPlayer: 24 bytes of scalars, 22 of stats, 80 of items, 5 of
			// skill levels, 14 more of points, skills and defence, and 4 hotkey bytes, 149 in all.
			output.writeShort(location);
			output.writeInt(heroState);
			output.writeShort(level);
			output.writeLong(exp);
			output.writeShort(hp);
			output.writeShort(mp);
			output.writeInt(gold);
			for (int index = 0; index < stats.length; index++)
			{
				output.writeShort(stats[index]);
			}
			for (int index = 0; index < 20; index++)
			{
				output.writeInt(index < 4 ? equipped[index] : inventory[index - 4]);
			}
			output.write(skillLevels);
			output.writeShort(skillPoints);
			output.writeInt(learnedSkills);
			output.writeShort(weaponAttack);
			for (int index = 0; index < 3; index++)
			{
				output.writeShort(armorDefense[index]);
			}
			output.write(new byte[]{GameScreen.hotkey7Skill, GameScreen.hotkeyStarSkill, GameScreen.hotkey0Skill, GameScreen.hotkeyHashSkill});
		}
		catch (IOException exception)
		{
			return false;
		}
		// The player record is written only after the scene flag is saved; a failed leaveMap skips
		// it and returns false.
		return leaveMap() && writeRecord(recordStoreName, 1, bytes.toByteArray());
	}

	private void keepHeroState()
	{
		Actor hero = this.actors[0];
		// Example: x 70 with tileWidth 16 gives column 4. Feet at y + height 136 with tileHeight 8
		// give 17, and minus 1 gives row 16, the row enterMap puts the feet on.
		heroState = hero.x / this.tileWidth << 16 | ((hero.y + hero.getHeight()) / this.tileHeight - 1) << 8 | hero.direction;
	}

	/**
	 * The kept save of a shipped map, else a fresh one: its map id, then one flag byte per scene.
	 */
	public static byte[] defaultSave(short mapId)
	{
		byte[] kept = readRecord(recordStoreName, SETTINGS_RECORD + mapId);
		if (kept != null)
		{
			return kept;
		}
		// 18 bytes: the map id big-endian, then 16 scene flags, one for each value of location's
		// four scene bits.
		byte[] save = new byte[18];
		save[0] = (byte) (mapId >> 8);
		save[1] = (byte) mapId;
		return save;
	}

	public static void applySave(short mapId, byte[] save)
	{
		// A null save leaves the kept one as it is.
		if (save != null)
		{
			writeRecord(recordStoreName, SETTINGS_RECORD + mapId, save);
		}
	}

	public static boolean installPackage(byte[] mapData, String[] names, Object[] contents, byte[] save)
	{
		try
		{
			// Both stores are dropped first so no file of an earlier map remains; a missing store
			// is ignored.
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		boolean stored = true;
		try
		{
			output.writeShort(names.length);
			for (int index = 0; index < names.length; index++)
			{
				output.writeUTF(names[index]);
				// contents must be byte arrays parallel to names, and file i goes to record i + 1,
				// the order openResource relies on. The &= keeps writing the remaining files after
				// a failure.
				stored &= writeRecord("file", index + 1, (byte[]) contents[index]);
			}
		}
		catch (IOException exception)
		{
			return false;
		}
		// Short-circuits, so a failure stops the later writes, including record 2, the current map
		// save.
		return stored && writeRecord("dir", 1, mapData) && writeRecord("dir", 2, bytes.toByteArray()) && writeRecord(recordStoreName, 2, save);
	}

	/**
	 * Reads a package from the jar into the table of open files.
	 */
	public void openPackage(String resource)
	{
		// The table is replaced first, so a failed read leaves only the files read so far.
		this.packageFiles = new Hashtable();
		try
		{
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(resource));
			// Layout: 12 bytes skipped, then an unsigned short length plus 2 more bytes skipped,
			// then a name count, the names, and each content as a length followed by its bytes.
			input.skipBytes(12);
			input.skipBytes(input.readUnsignedShort() + 2);
			String[] names = new String[input.readShort()];
			for (int index = 0; index < names.length; index++)
			{
				names[index] = input.readUTF();
			}
			for (int index = 0; index < names.length; index++)
			{
				// Lengths are unsigned shorts, so one file holds at most 65535 bytes.
				byte[] content = new byte[input.readUnsignedShort()];
				input.readFully(content);
				this.packageFiles.put(names[index], content);
			}
			input.close();
		}
		catch (Exception exception)
		{
		}
	}

	public InputStream openResource(String name)
	{
		byte[] content = (byte[]) this.packageFiles.get(name);
		// Package files take precedence over installed ones, and an installed file is read from
		// the store on each call.
		for (int index = 0; content == null && this.installedNames != null && index < this.installedNames.length; index++)
		{
			if (this.installedNames[index].equals(name))
			{
				content = readRecord("file", index + 1);
			}
		}
		return content == null ? null : new ByteArrayInputStream(content);
	}

	public void loadCommonData()
	{
		try
		{
			DataInputStream input = new DataInputStream(openResource("c.d"));
			// A signed count byte, then one colour int per tile type.
			this.tileColors = new int[input.readByte()];
			for (int index = 0; index < this.tileColors.length; index++)
			{
				this.tileColors[index] = input.readInt();
			}
		}
		catch (Exception exception)
		{
		}
	}

	public Actor loadActor(String name, boolean[] actions, boolean keep) throws IOException
	{
		// A cached template skips reading. With keep false neither the image nor the template is
		// cached, so each call reads them again.
		Actor template = (Actor) cache.get(name);
		if (template == null)
		{
			DataInputStream input = new DataInputStream(openResource(name));
			String imageName = input.readUTF();
			Image image = (Image) cache.get(imageName);
			if (image == null)
			{
				image = Image.createImage(openResource(imageName));
			}
			// Frame width and height are signed bytes, so each is below 128.
			template = new Actor(image, input.readByte(), input.readByte(), actions);
			if (keep)
			{
				cache.put(imageName, image);
				cache.put(name, template);
			}
		}
		return template;
	}

	/**
	 * Reads the installed map and the names of its files.
	 */
	public void loadMap() throws IOException
	{
		this.mapData = readRecord("dir", 1);
		// Record 2 of "dir" holds the name list written by installPackage.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(readRecord("dir", 2)));
		this.installedNames = new String[input.readShort()];
		for (int index = 0; index < this.installedNames.length; index++)
		{
			this.installedNames[index] = input.readUTF();
		}
		this.currentMapId = readShort(this.mapData, 0);
	}

	public void unloadMap()
	{
		this.mapData = null;
		this.installedNames = null;
		this.currentMapId = -1;
	}

	public void releaseMap()
	{
		unloadMap();
		// Also drops cached templates and images, which the next map must reload.
		cache.clear();
	}

	public void initActors()
	{
		// Index 0 is the hero. Ids 1 to 50 go to actors and 51 to 255 index npcs directly, leaving
		// npcs 0 to 50 unused.
		this.actors = new Actor[51];
		this.npcs = new Actor[256];
	}

	/**
	 * Builds a scene: its size and tiles, then its characters with their scripts, then its entry script.
	 */
	public void enterMap(int scene) throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(this.mapData));
		// Skips the map id and one more header byte.
		input.skipBytes(3);
		for (int index = 0; index < scene; index++)
		{
			// Each earlier scene is passed over by its length prefix; the target scene's own
			// length is then read and dropped.
			input.skipBytes(input.readUnsignedShort());
		}
		input.readShort();
		this.sceneColumns = input.readUnsignedByte();
		this.tiles = new byte[this.sceneColumns * input.readUnsignedByte()];
		input.readFully(this.tiles);
		for (int count = input.readByte(); count > 0; count--)
		{
			int id = input.readUnsignedByte();
			Actor actor = new Actor((byte) id, loadActor(input.readUTF(), null, true));
			// Feet box: the bottom tileHeight pixels across the full width, used by touches and
			// blocked.
			actor.setBounds(0, actor.getHeight() - this.tileHeight, actor.getWidth(), this.tileHeight);
			// Places the feet on the given row: row 16, tileHeight 8 and height 24 give y = 17 * 8
			// - 24 = 112.
			actor.setPosition(input.readByte() * this.tileWidth, (input.readByte() + 1) * this.tileHeight - actor.getHeight());
			actor.setDirection(input.readByte(), true);
			actor.script = readScript(input);
			(id < 51 ? this.actors : this.npcs)[id] = actor;
		}
		this.entryScript = readScript(input);
		// Needs record 2 to exist; byte 2 + scene is the scene's flag.
		this.sceneState = readCurrentSave()[2 + scene];
		this.spawnX = heroState >> 16;
		this.spawnY = heroState >> 8 & 0xFF;
		// The camera limits need the new tiles, so this comes last.
		initCamera();
	}

	/**
	 * Reads events into the shapes processEvents takes; per type, the kind of each field after the type:
	 * S text, B byte, H short, Z boolean, I int, 0 a counter starting at 0, - unused.
	 */
	private static Object[][] readScript(DataInputStream input) throws IOException
	{
		// Indexed by event type 0 to 11. A '-' field reads nothing and stays null. Type 4 "BBBZ0"
		// reads three bytes and a boolean into a 6-element event ending with Integer 0.
		String[] shapes = {"", "SS-", "SB", "BB", "BBBZ0", "B0", "HBB", "B", "SB", "0", "", "I0"};
		Object[][] events = new Object[input.readUnsignedByte()][];
		for (int index = 0; index < events.length; index++)
		{
			byte type = input.readByte();
			Object[] event = events[index] = new Object[shapes[type].length() + 1];
			event[0] = new Byte(type);
			for (int field = 1; field < event.length; field++)
			{
				switch (shapes[type].charAt(field - 1))
				{
					case 'S':
						event[field] = input.readUTF();
						break;
					case 'B':
						event[field] = new Byte(input.readByte());
						break;
					case 'H':
						event[field] = new Short(input.readShort());
						break;
					case 'Z':
						event[field] = new Boolean(input.readBoolean());
						break;
					case 'I':
						event[field] = new Integer(input.readInt());
						break;
					case '0':
						event[field] = new Integer(0);
						break;
				}
			}
		}
		return events;
	}

	/**
	 * Starts the running state, and the scene's entry script when it has not played.
	 */
	public void startLevel()
	{
		this.running = true;
		// The flag is set before the script starts, so leaveMap records it as played even if the
		// scene is left midway.
		if (this.sceneState == 0)
		{
			this.sceneState = 1;
			startScript(this.entryScript);
		}
	}

	private void startScript(Object[][] events)
	{
		// An empty script is stored as null, so the loop goes straight back to walking.
		this.script = events.length > 0 ? events : null;
		this.scriptPosition = 0;
		this.choiceOptions = 0;
	}

	/**
	 * Posts the next event; after a choice of n options only the chosen one of the next n entries runs.
	 */
	private void runScript()
	{
		if (this.scriptPosition >= this.script.length)
		{
			this.script = null;
			return;
		}
		// Example: a type-8 event at p with event[2] = 3 sets choiceOptions to 3. The next call
		// runs entry p + 1 + choiceResult and moves on to p + 4.
		Object[] event = this.script[this.scriptPosition + (this.choiceOptions > 0 ? GameScreen.choiceResult : 0)];
		this.scriptPosition += this.choiceOptions > 0 ? this.choiceOptions : 1;
		this.choiceOptions = ((Byte) event[0]).byteValue() == 8 ? ((Byte) event[2]).byteValue() : 0;
		GameScreen.postEvent(event);
	}

	/**
	 * Writes whether the scene's entry script has played into the map save.
	 */
	public boolean leaveMap()
	{
		byte[] save = readCurrentSave();
		// Only the current scene's byte changes, and the rest of the map save is kept.
		save[2 + (location & 0xF)] = this.sceneState;
		return writeRecord(recordStoreName, 2, save);
	}

	public void clearMap()
	{
		// Index 0 is left alone, keeping the hero across scenes.
		for (int index = 1; index < this.actors.length; index++)
		{
			this.actors[index] = null;
		}
		this.npcs = new Actor[256];
		this.tiles = null;
		this.script = null;
	}

	public void resetGame()
	{
		keepHeroState();
		this.running = false;
		// Queued events and the running script are dropped, so nothing resumes when running is set
		// again.
		GameScreen.eventQueue.removeAllElements();
		this.script = null;
	}

	/**
	 * The hero walks with the held direction keys; fire facing a character runs its script; the left soft key opens the game menu.
	 */
	private void moveHero()
	{
		Actor hero = this.actors[0];
		if (isKeyPressed(9, true))
		{
			setScreen(new GameScreen((byte) 4), true);
			return;
		}
		boolean talk = isKeyPressed(4, true);
		for (int key = 0; key < 4; key++)
		{
			// Only the first held direction acts each frame; fire probes the facing direction
			// without turning.
			if (talk || isKeyPressed(key, false))
			{
				int x = hero.x;
				int y = hero.y;
				// Keys 0 to 3 (up, down, left, right) become directions 0, 2, 3 and 1.
				hero.setDirection(talk ? hero.direction : (byte) "\0\2\3\1".charAt(key), false);
				// Steps first, then tests. With speed 2, direction 0 moves by (4, -2), 1 by (4,
				// 2), 2 by (-4, 2) and 3 by (-4, -2).
				hero.step();
				Actor other = null;
				for (int index = 1; index < this.actors.length + this.npcs.length; index++)
				{
					Actor actor = index < this.actors.length ? this.actors[index] : this.npcs[index - this.actors.length];
					// The last touching character wins.
					other = hero.touches(actor) ? actor : other;
				}
				// A talk probe is always undone, as is a step into a character, a blocked tile or
				// the scene's edge; the walking frame still toggles.
				if (talk || other != null || hero.blocked(this.tiles, this.sceneColumns, this.tileWidth, this.tileHeight))
				{
					hero.setPosition(x, y);
				}
				if (talk && other != null)
				{
					// A character with an empty script starts nothing.
					startScript(other.script);
				}
				break;
			}
		}
		centerOn(hero, false);
	}

	public void initCamera()
	{
		// The largest scroll that keeps the screen inside the scene, or 0 when the scene is
		// smaller than the screen.
		this.cameraMaxX = Math.max(0, this.sceneColumns * this.tileWidth - screenWidth);
		this.cameraMaxY = Math.max(0, this.tiles.length / this.sceneColumns * this.tileHeight - screenHeight);
	}

	/**
	 * Steps the camera towards centring on the point, within the scene; true while still moving.
	 */
	public boolean moveCameraTo(int x, int y, boolean now)
	{
		int targetX = Math.min(Math.max(x - screenWidth / 2, 0), this.cameraMaxX);
		int targetY = Math.min(Math.max(y - screenHeight / 2, 0), this.cameraMaxY);
		// Moves at most 12 pixels per call unless now is set: from 0 towards 30 the camera goes
		// 12, 24, 30.
		this.cameraX = now ? targetX : this.cameraX + Math.min(Math.max(targetX - this.cameraX, -12), 12);
		this.cameraY = now ? targetY : this.cameraY + Math.min(Math.max(targetY - this.cameraY, -12), 12);
		return this.cameraX != targetX || this.cameraY != targetY;
	}

	public boolean centerOn(Actor actor, boolean now)
	{
		return moveCameraTo(actor.x + actor.getWidth() / 2, actor.y + actor.getHeight() / 2, now);
	}

	public void refreshView()
	{
		repaint();
		// serviceRepaints blocks until paint is done, so each frame is drawn before the loop
		// sleeps.
		serviceRepaints();
	}

	private void drawMap(Graphics graphics)
	{
		if (this.tiles == null || this.tileColors == null)
		{
			return;
		}
		for (int index = 0; index < this.tiles.length; index++)
		{
			// The low seven bits pick the colour, so blocked tiles draw like open ones.
			graphics.setColor(this.tileColors[this.tiles[index] & 0x7F]);
			graphics.fillRect(index % this.sceneColumns * this.tileWidth - this.cameraX, index / this.sceneColumns * this.tileHeight - this.cameraY, this.tileWidth, this.tileHeight);
		}
		// Actors are drawn, then npcs, in index order, so later ones appear over earlier ones.
		for (int index = 0; index < this.actors.length + this.npcs.length; index++)
		{
			Actor actor = index < this.actors.length ? this.actors[index] : this.npcs[index - this.actors.length];
			if (actor != null)
			{
				actor.draw(graphics, this.cameraX, this.cameraY);
			}
		}
	}
}
