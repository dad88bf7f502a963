import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/*
 * Builds the game's binary data from the plain text in data/. Run from the project's root: java tools/BuildData.java
 *
 * Words of a data file:
 *   package PATH              starts a package (map data, then files), written to PATH
 *   map / file NAME           what follows is the map data / a file of the package
 *   image NAME W H RRGGBB     a PNG of one colour: a file of the package, or outside one the file NAME
 *   music NAME                a tiny MIDI tune, written to NAME
 *   b:N s:N i:N               a byte, short or int (decimal or 0x hex)
 *   u:"TEXT"                  a string as writeUTF writes it
 *   t:ROW                     a row of tiles, one character each (see TILES)
 *   [ ... ]                   what is inside, after its length as a short
 */
public class BuildData
{
	// grass, path, floor, wall, water, fence: the last three are blocked (high bit)
	static final String TILES = ".,=X~|";

	/**
	 * Set by the package word; while it is null, images and music are written as loose files.
	 */
	static String packagePath;
	static byte[] mapData = new byte[0];
	/**
	 * names and contents must stay index for index; an open map section sits in names as null
	 * until close() takes it out.
	 */
	static List<String> names = new ArrayList<>();
	static List<byte[]> contents = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		List<Path> sources = new ArrayList<>();
		Files.newDirectoryStream(Paths.get("data"), "*.txt").forEach(sources::add);
		for (Path source : sources)
		{
			build(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
		}
	}

	static void build(String text) throws IOException
	{
		StreamTokenizer tokens = new StreamTokenizer(new StringReader(text));
		tokens.resetSyntax();
		// With no number parsing, every char above space is a word char, so 12, b:0x1F and [ all
		// arrive as words; the quote char then ends a word, so u:"TEXT" splits into u: and the
		// quoted text.
		tokens.wordChars(33, 0xFFFF);
		tokens.whitespaceChars(0, 32);
		tokens.commentChar('#');
		tokens.quoteChar('"');
		Deque<ByteArrayOutputStream> blocks = new ArrayDeque<>();
		ByteArrayOutputStream section = null;
		while (tokens.nextToken() != StreamTokenizer.TT_EOF)
		{
			String word = tokens.sval;
			// Value words need an open map or file section; before one, output is null.
			DataOutputStream output = section == null ? null : new DataOutputStream(blocks.isEmpty() ? section : blocks.peek());
			if (word.equals("package") || word.equals("map") || word.equals("file") || word.equals("image") || word.equals("music"))
			{
				section = close(section);
				// The map has no name; a null in names marks its section for close().
				String name = word.equals("map") ? null : next(tokens);
				if (word.equals("package"))
				{
					packagePath = name;
				}
				else if (word.equals("image") || word.equals("music"))
				{
					byte[] data = word.equals("music") ? midi() : png(Integer.parseInt(next(tokens)), Integer.parseInt(next(tokens)), Integer.parseInt(next(tokens), 16));
					if (packagePath == null)
					{
						Files.write(Paths.get(name), data);
					}
					else
					{
						names.add(name);
						contents.add(data);
					}
				}
				else
				{
					section = new ByteArrayOutputStream();
					names.add(name);
				}
			}
			else if (word.equals("["))
			{
				blocks.push(new ByteArrayOutputStream());
			}
			else if (word.equals("]"))
			{
				byte[] block = blocks.pop().toByteArray();
				// The parent is the next block out or the section itself; for example, [ b:1 s:2 ]
				// writes 00 03 01 00 02.
				output = new DataOutputStream(blocks.isEmpty() ? section : blocks.peek());
				output.writeShort(block.length);
				output.write(block);
			}
			else if (word.startsWith("t:"))
			{
				for (char tile : word.substring(2).toCharArray())
				{
					int index = TILES.indexOf(tile);
					// Tiles 0 to 2 are written as they are and blocked ones get the high bit, so X
					// (index 3) becomes 0x83; a character not in TILES gives -1, written as 0xFF.
					output.writeByte(index < 3 ? index : index | 0x80);
				}
			}
			else if (word.startsWith("u:"))
			{
				output.writeUTF(next(tokens));
			}
			else
			{
				// Long.decode reads decimal or 0x hex; b and s keep the low 8 or 16 bits, and any
				// prefix other than b or s is written as an int.
				long value = Long.decode(word.substring(2));
				switch (word.charAt(0))
				{
					case 'b':
						output.writeByte((int) value);
						break;
					case 's':
						output.writeShort((int) value);
						break;
					default:
						output.writeInt((int) value);
				}
			}
		}
		close(section);
		if (packagePath != null)
		{
			Files.write(Paths.get(packagePath), pack(mapData, names, contents));
		}
		packagePath = null;
		mapData = new byte[0];
		names.clear();
		contents.clear();
	}

	static String next(StreamTokenizer tokens) throws IOException
	{
		tokens.nextToken();
		return tokens.sval;
	}

	/** Ends a section: the map data, or the content of the last named file. */
	static ByteArrayOutputStream close(ByteArrayOutputStream section)
	{
		if (section != null && names.get(names.size() - 1) == null)
		{
			names.remove(names.size() - 1);
			mapData = section.toByteArray();
		}
		else if (section != null)
		{
			contents.add(section.toByteArray());
		}
		return null;
	}

	/** The package format the game reads: "RPG", status 0, length, two shorts (the second zeroes the checksum), map data, files. */
	static byte[] pack(byte[] map, List<String> fileNames, List<byte[]> fileContents) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeBytes("RPG");
		output.writeByte(0);
		output.writeInt(0);
		output.writeInt(0);
		output.writeShort(map.length);
		output.write(map);
		output.writeShort(0);
		output.writeShort(fileNames.size());
		for (String name : fileNames)
		{
			output.writeUTF(name);
		}
		for (byte[] content : fileContents)
		{
			output.writeShort(content.length);
			output.write(content);
		}
		byte[] data = bytes.toByteArray();
		// The length, known only now, goes big-endian into bytes 4 to 7.
		data[4] = (byte) (data.length >> 24);
		data[5] = (byte) (data.length >> 16);
		data[6] = (byte) (data.length >> 8);
		data[7] = (byte) data.length;
		// Even bytes fold into checksum[0] and odd ones into [1] while bytes 10 and 11 are still
		// zero, so XOR over the finished package gives zero in each lane.
		byte[] checksum = new byte[2];
		for (int index = 0; index < data.length; index++)
		{
			checksum[index % 2] ^= data[index];
		}
		data[10] = checksum[0];
		data[11] = checksum[1];
		return data;
	}

	static byte[] png(int width, int height, int color) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** One track of four quarter notes on a piano. */
	static byte[] midi() throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : new int[]{60, 64, 67, 72})
		{
			// Each note is a note-on at delta 0 and velocity 100, then a note-off after 96 ticks,
			// one quarter at the header's 96 ticks per quarter; deltas below 128 fit in one byte.
			track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
		}
		track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeBytes("MThd");
		output.write(new byte[]{0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
		output.writeBytes("MTrk");
		output.writeInt(track.size());
		track.writeTo(output);
		return bytes.toByteArray();
	}
}
