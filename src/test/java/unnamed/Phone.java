package unnamed;

import com.pip.hor.MainMIDlet;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/*
 * Starts the real MainMIDlet once in MicroEmulator's headless device, records in memory, and presses its keys.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static synchronized GameApp start()
	{
		if (GameApp.instance == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[]{"--appclassloader", "system", MainMIDlet.class.getName()});
			waitFor(() -> GameApp.instance != null && GameScreen.font != null, 10000);
		}
		return GameApp.instance;
	}

	static GameScreen screen()
	{
		return GameApp.instance.screen;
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
			assertTrue("timed out", System.currentTimeMillis() < end);
			frames(1);
		}
	}
}
