/*
 * A map character: a sprite sheet of four direction rows, each with a standing and a walking
 * frame, a pixel position in the scene, a feet box for collision with tiles and other characters,
 * and the script it runs when talked to. GameApp builds one template per sheet and gives each
 * placed character its own copy that shares the template's frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A character on the map. Its image holds one row per direction, each with a standing and a walking frame.
 */
public final class Actor
{
	byte id;
	private Image[] frames;
	private int width;
	private int height;
	int x;
	int y;
	public byte direction;
	public int speed = 2;
	public byte moveMode;
	/**
	 * 0 is the standing frame and 1 the walking frame, the column drawn from the direction's row.
	 */
	private int frame;
	/**
	 * Collision box relative to x and y, used by touches and blocked.
	 */
	private int boundsX;
	private int boundsY;
	private int boundsWidth;
	private int boundsHeight;
	Object[][] script;

	Actor(Image image, int width, int height, boolean[] actions)
	{
		this.width = width;
		this.height = height;
		this.frames = new Image[4];
		for (int row = 0; row < 4; row++)
		{
			// A null actions keeps all four rows; a false entry leaves that direction without
			// frames, and draw skips it.
			if (actions == null || actions[row])
			{
				this.frames[row] = Image.createImage(image, 0, row * height, image.getWidth(), height, Sprite.TRANS_NONE);
			}
		}
	}

	public Actor(byte id, Actor template)
	{
		this.id = id;
		// Frames are shared with the template, not copied, while position, bounds and script start
		// fresh.
		this.frames = template.frames;
		this.width = template.width;
		this.height = template.height;
	}

	public void setDirection(byte direction, boolean standStill)
	{
		this.direction = direction;
		if (standStill)
		{
			this.frame = 0;
		}
	}

	public void step()
	{
		// Each step toggles between the standing and walking frames.
		this.frame ^= 1;
		// Horizontal moves are twice the vertical ones. Directions 0 and 1 go right and 2 and 3 go
		// left; 1 and 2 go down and 0 and 3 go up.
		moveBy(this.direction < 2 ? 2 * this.speed : -2 * this.speed, this.direction == 1 || this.direction == 2 ? this.speed : -this.speed);
	}

	public void moveBy(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public void setBounds(int x, int y, int width, int height)
	{
		this.boundsX = x;
		this.boundsY = y;
		this.boundsWidth = width;
		this.boundsHeight = height;
	}

	/**
	 * Takes the direction kept in the low bits of a saved state.
	 */
	public void applyState(int state)
	{
		this.direction = (byte) (state & 3);
	}

	boolean touches(Actor other)
	{
		// The comparisons are strict, so boxes that only share an edge do not touch.
		return other != this && other != null && this.x + this.boundsX < other.x + other.boundsX + other.boundsWidth && other.x + other.boundsX < this.x + this.boundsX + this.boundsWidth
				&& this.y + this.boundsY < other.y + other.boundsY + other.boundsHeight && other.y + other.boundsY < this.y + this.boundsY + this.boundsHeight;
	}

	/**
	 * Whether a tile under the feet box is blocked (negative) or off the scene.
	 */
	boolean blocked(byte[] tiles, int columns, int tileWidth, int tileHeight)
	{
		int left = this.x + this.boundsX;
		int top = this.y + this.boundsY;
		// The box is off-scene if any edge leaves the grid; for example, a box at left 30 with
		// width 16 and tileWidth 16 spans columns 1 to 2.
		if (left < 0 || top < 0 || (left + this.boundsWidth - 1) / tileWidth >= columns || (top + this.boundsHeight - 1) / tileHeight >= tiles.length / columns)
		{
			return true;
		}
		for (int row = top / tileHeight; row <= (top + this.boundsHeight - 1) / tileHeight; row++)
		{
			for (int column = left / tileWidth; column <= (left + this.boundsWidth - 1) / tileWidth; column++)
			{
				if (tiles[row * columns + column] < 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	void draw(Graphics graphics, int cameraX, int cameraY)
	{
		if (this.frames[this.direction] != null)
		{
			// The frame picks a column, at x offset frame * width within the row image.
			graphics.drawRegion(this.frames[this.direction], this.frame * this.width, 0, this.width, this.height, Sprite.TRANS_NONE, this.x - cameraX, this.y - cameraY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
