/*
 * Runs the game against a local map server that serves packages from stubs/maps, and checks the
 * trip through the gate to map 2: a normal load with its save round trip, a refused connection,
 * and a package with one damaged byte. The server's port goes into the JVM-wide http.proxyHost and
 * http.proxyPort properties, which is how the game's HTTP requests reach it. The failing tests
 * point the port elsewhere only around one key press and put it back in finally, so later tests
 * still find the working server.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;
import mapserver.MapServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

public class MapServerTest
{
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back through getAddress.
		server = MapServer.start(0, new File("stubs/maps"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** A new game, walked through the door to the scene with the gate to map 2, facing it. */
	private static GameApp atTheGate()
	{
		GameApp app = newGame();
		finishScript();
		face(app.actors[3], true);
		press(FIRE);
		waitFor(() -> (GameApp.location & 0xF) == 1 && screen() == null && app.running, 8000);
		face(app.actors[2], true);
		return app;
	}

	private static void enterMap(GameApp app, int mapId)
	{
		press(FIRE);
		waitFor(() -> app.currentMapId == mapId && screen() == null && app.running, 10000);
	}

	@Test
	public void theGateLoadsMap2FromTheServerAndItsSaveComesBackLater()
	{
		GameApp app = atTheGate();
		enterMap(app, 2);
		assertFalse("never through the gateway here", Network.useProxy);
		assertNotNull("map 2's entry script", app.script);
		finishScript();

		face(app.actors[2], false);
		enterMap(app, 1);
		assertEquals(1, GameApp.location & 0xF);
		face(app.actors[2], true);
		enterMap(app, 2);
		// Leaving map 2 uploaded its save under the game's token, so the second load gets the
		// package with that save added, and no entry script starts.
		assertNull("map 2's save came back from the server", app.script);
		assertEquals(1, app.sceneState);
	}

	@Test
	public void withTheServerDownTheGateEndsInServerBusyAndConfirmGoesToTheTitle() throws Exception
	{
		GameApp app = atTheGate();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try
		{
			press(FIRE);
			waitFor(() -> screen() != null && screen().screenType == 3 && screen().messageShown, 10000);
		}
		finally
		{
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
		assertEquals("服务器忙，请稍后重试。", screen().errorMessage);
		paint();
		press(FIRE);
		assertEquals(1, screen().screenType);
	}

	@Test
	public void aBrokenPackageEndsInTheLoadersErrorBox() throws Exception
	{
		File folder = Files.createTempDirectory("maps").toFile();
		byte[] data = Files.readAllBytes(new File("stubs/maps/2.pkgem").toPath());
		data[data.length - 1] ^= 1;
		Files.write(new File(folder, "2.pkgem").toPath(), data);
		HttpServer broken = MapServer.start(0, folder);
		GameApp app = atTheGate();
		System.setProperty("http.proxyPort", "" + broken.getAddress().getPort());
		try
		{
			press(FIRE);
			waitFor(() -> screen() != null && screen().screenType == 3 && screen().messageShown, 10000);
		}
		finally
		{
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
			broken.stop(0);
		}
		assertTrue(screen().errorMessage.startsWith("地图格式不正确"));
	}
}
