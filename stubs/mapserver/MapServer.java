package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the game's map server (not the real one): answers the resolver with its own map address, and the map
 * request with a token and the asked map's package from its folder, adding the save it keeps for that token and map.
 * It keeps every save the game uploads, in memory. The game reaches it through the JVM's proxy setting.
 * Start: java stubs/mapserver/MapServer.java PORT FOLDER
 */
public class MapServer
{
	private final File folder;
	private final Map<String, byte[]> saves = new HashMap<>();
	private int lastToken;

	private MapServer(File folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File folder) throws IOException
	{
		MapServer maps = new MapServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wans/", exchange -> {
			try
			{
				maps.handle(exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		if (exchange.getRequestURI().getPath().endsWith("/resolve2"))
		{
			exchange.getResponseHeaders().add("wansaddr", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/wans/map?id=");
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		String mapId = query.substring(query.indexOf("id=") + 3, query.indexOf('&'));
		DataInputStream input = new DataInputStream(exchange.getRequestBody());
		int token = input.readInt();
		short oldMapId = input.readShort();
		if (token == 0)
		{
			token = ++this.lastToken;
		}
		if (oldMapId != -1)
		{
			this.saves.put(token + ":" + oldMapId, input.readAllBytes());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeInt(token);
		File map = new File(this.folder, mapId + ".pkgem");
		if (map.exists())
		{
			byte[] save = this.saves.get(token + ":" + mapId);
			byte[] data = Files.readAllBytes(map.toPath());
			output.write(save == null ? data : withSave(data, save));
		}
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
	}

	/** The package with the file "save" added after its files, its length and checksum set again. */
	static byte[] withSave(byte[] data, byte[] save) throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		input.skipBytes(12);
		input.skipBytes(input.readUnsignedShort() + 2);
		int countAt = data.length - input.available();
		int count = input.readShort();
		for (int index = 0; index < count; index++)
		{
			input.readUTF();
		}
		int namesEnd = data.length - input.available();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.write(data, 0, countAt);
		output.writeShort(count + 1);
		output.write(data, countAt + 2, namesEnd - countAt - 2);
		output.writeUTF("save");
		output.write(data, namesEnd, data.length - namesEnd);
		output.writeShort(save.length);
		output.write(save);
		byte[] result = bytes.toByteArray();
		ByteBuffer.wrap(result).putInt(4, result.length).putShort(10, (short) 0);
		byte[] checksum = new byte[2];
		for (int index = 0; index < result.length; index++)
		{
			checksum[index % 2] ^= result[index];
		}
		result[10] = checksum[0];
		result[11] = checksum[1];
		return result;
	}
}
