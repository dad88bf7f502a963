/*
 * Test helper that every test class imports statically. It starts or reuses one emulated game and
 * steers it only from outside: keyPressed and keyReleased on GameApp, then real sleeps measured in
 * GameApp.frameTime while the game runs its own frames. The helpers chain in a fixed order: start,
 * title, newGame, onMap, then finishScript before acting on the map. Every wait goes through
 * waitFor, whose failure message dumps the screen or map state.
 */
package unnamed;

import com.pip.hor.MainMIDlet;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/*
 * Starts the real MainMIDlet in MicroEmulator's headless device (records in files, in the home the build gives) and plays it through its keys.
 */
final class Phone
{
	/**
	 * Raw key codes passed straight to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static synchronized GameApp start()
	{
		// A null game in MainMIDlet means the title's exit ended the program, so a new emulator is
		// launched.
		if (GameApp.instance == null || MainMIDlet.instance.game != GameApp.instance)
		{
			GameApp.instance = null;
			System.setProperty("java.awt.headless", "true");
			// With the system class loader, the emulated MIDlet shares these test classes, so
			// GameApp.instance here is the game's own static.
			Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", MainMIDlet.class.getName()});
			waitFor(() -> GameApp.instance != null, 10000);
		}
		return GameApp.instance;
	}

	/** Ends the program as the title's exit does, then starts it again. */
	static GameApp restart()
	{
		MainMIDlet.instance.game = null;
		frames(3);
		return start();
	}

	static GameScreen screen()
	{
		return GameApp.instance.screen;
	}

	static GameScreen title()
	{
		start();
		waitFor(() -> screen() == null || screen().screenType >= 1, 8000);
		if (GameApp.instance.running)
		{
			GameApp.instance.resetGame();
		}
		GameApp.instance.setScreen(new GameScreen((byte) 1), true);
		frames(1);
		return screen();
	}

	/** From the title, 开始游戏 (confirming over an old save), until the hero stands on map 1. */
	static GameApp newGame()
	{
		title();
		press(FIRE);
		if (screen() != null && screen().confirmNewGame)
		{
			press(FIRE);
		}
		return onMap();
	}

	static GameApp onMap()
	{
		waitFor(() -> screen() == null && GameApp.instance.running, 8000);
		return GameApp.instance;
	}

	/** Lets the running script end, turning the pages of its dialogs. */
	static void finishScript()
	{
		waitFor(() -> {
			// The octal escapes hold the type bytes 1, 2 and 8; only events of those types wait
			// for FIRE.
			if (GameScreen.eventQueue.size() > 0 && "\1\2\10".indexOf(((Byte) ((Object[]) GameScreen.eventQueue.elementAt(0))[0]).byteValue()) >= 0)
			{
				press(FIRE);
			}
			return GameApp.instance.script == null && GameScreen.eventQueue.size() == 0;
		}, 20000);
	}

	/** Puts the hero one step left (or right) of a character and turns him to it with a step it blocks. */
	static void face(Actor character, boolean fromLeft)
	{
		Actor hero = GameApp.instance.actors[0];
		hero.setPosition(character.x + (fromLeft ? -22 : 22), character.y + (fromLeft ? -6 : 6));
		press(fromLeft ? RIGHT : LEFT);
	}

	/** The event at the head of the queue, or null. */
	static Object[] event()
	{
		return GameScreen.eventQueue.size() == 0 ? null : (Object[]) GameScreen.eventQueue.elementAt(0);
	}

	/** Draws the current screen into an image, as the device would. */
	static void paint()
	{
		GameApp.instance.paint(Image.createImage(GameApp.screenWidth, GameApp.screenHeight).getGraphics());
	}

	/** Presses and releases a key, a frame for each. */
	static void press(int keyCode)
	{
		hold(keyCode, 2);
	}

	static void hold(int keyCode, int frames)
	{
		GameApp.instance.keyPressed(keyCode);
		frames(frames);
		GameApp.instance.keyReleased(keyCode);
		frames(1);
	}

	static void frames(int count)
	{
		try
		{
			// The extra 20 ms gives the game thread slack to finish the frames being waited for.
			Thread.sleep(count * (long) GameApp.frameTime + 20L);
		}
		catch (InterruptedException exception)
		{
			throw new AssertionError(exception);
		}
	}

	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out: " + (screen() == null ? "map " + GameApp.instance.running + (event() == null ? "-" : java.util.Arrays.toString(event())) + " " + GameApp.instance.script : screen().screenType + " " + screen().errorMessage + screen().confirmNewGame), System.currentTimeMillis() < end);
			frames(1);
		}
	}
}
