import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite on the isometric map. Its x and y are map pixels at its foot; its frames come from a
 * template read from "/fr": an image entry and, per frame, the cell, the left edge and the top
 * relative to the foot.
 */
public class MapSprite
{
	public static MapSprite[] units;

	private static int side;
	/** The layers that are drawn. */
	private static short size;

	public int x, y;
	public short tileX, tileY;
	public byte tileSlot = -1;
	public byte layer;
	public byte direction = -1;
	public int stepX, stepY;
	public boolean initialized, alive, selectable, visible;
	public byte[][] frames;

	private byte image;
	private int frame;
	private int offsetX, offsetY;

	public MapSprite()
	{
	}

	public MapSprite(MapSprite src)
	{
		copyFrom(src);
	}

	public static final void setCount(int count)
	{
		units = new MapSprite[count];
	}

	public static final void readMap(DataInputStream in) throws IOException
	{
		for (int i = 0; i < units.length; i++)
		{
			MapSprite t = units[i] = new MapSprite();
			t.image = in.readByte();
			t.frames = new byte[in.readByte()][3];
			for (int f = 0; f < t.frames.length; f++)
			{
				in.readFully(t.frames[f]);
			}
		}
	}

	public static final void setSize(short layers)
	{
		size = layers;
	}

	public static final void setSide(byte index)
	{
		side = index;
	}

	/**
	 * Puts a live sprite made from the chosen template in its place.
	 */
	public static final void createUnits()
	{
		// The template at index side is replaced by a live copy, which shares the template's
		// frames array.
		MapSprite s = units[side] = new MapSprite(units[side]);
		s.initialized = true;
		s.alive = true;
	}

	public static final boolean isOccupied(short tx, short ty, int layers)
	{
		int s = GameScreen.map.slot(tx, ty);
		return s < 0 || (GameScreen.map.flags[s] & 1) != 0 || findSprite(tx, ty, layers) != null;
	}

	public static final MapSprite findSprite(short tx, short ty, int layers)
	{
		int s = GameScreen.map.slot(tx, ty);
		MapSprite o = (s < 0) ? null : GameScreen.map.occupants[s];
		return (o != null && o.alive && (o.layer & layers) != 0) ? o : null;
	}

	public static final void releaseTile(byte slot)
	{
		// tileSlot is a byte. Masking reads slots 128 to 255 back as positive, and -1 (no tile)
		// becomes 255, which the check below skips on maps of fewer tiles.
		int s = slot & 0xFF;
		if (s < GameScreen.map.occupants.length)
		{
			GameScreen.map.occupants[s] = null;
		}
	}

	public static final short toTileX(int x, int y)
	{
		// Inverse of toScreenX and toScreenY; the +20 rounds to the nearest tile. Tile (3,1) draws
		// at originX - 40, originY + 50, and here 2*40 + 40 + 20 = 140, so floorDiv(140, 40) gives
		// 3.
		return (short) floorDiv(2 * (y - GameScreen.originY - 10) - (x - GameScreen.originX) + 20, 40);
	}

	public static final short toTileY(int x, int y)
	{
		// Same as toTileX with the sign of x flipped: for tile (3,1), 80 - 40 + 20 = 60 gives 1.
		return (short) floorDiv(2 * (y - GameScreen.originY - 10) + (x - GameScreen.originX) + 20, 40);
	}

	private static int floorDiv(int a, int b)
	{
		// Rounds down for a positive b, so points above or left of the map give -1, not 0. For
		// example, floorDiv(-1, 40) is -1.
		return (a >= 0) ? a / b : (a - b + 1) / b;
	}

	public static final int toScreenX(short tx, short ty)
	{
		return GameScreen.originX + 20 * (ty - tx);
	}

	public static final int toScreenY(short tx, short ty)
	{
		return GameScreen.originY + 10 * (ty + tx) + 10;
	}

	public final void copyFrom(MapSprite src)
	{
		image = src.image;
		// The frames array is shared, not copied. tileSlot, direction, the step and the sheet
		// offset are not copied and keep the copy's own values.
		frames = src.frames;
		frame = src.frame;
		layer = src.layer;
		x = src.x;
		y = src.y;
		tileX = src.tileX;
		tileY = src.tileY;
		initialized = src.initialized;
		alive = src.alive;
		selectable = src.selectable;
		visible = src.visible;
	}

	public final void readBase(DataInputStream in) throws IOException
	{
		// One slot byte, then a short that is skipped.
		tileSlot = in.readByte();
		in.readShort();
	}

	/**
	 * Takes the frames of the unit's kind and, when no position was saved, stands on tileSlot.
	 */
	public final void setupSprite()
	{
		// Only for a Unit: the frames come from the template at its kind.
		image = units[((Unit) this).kind].image;
		frames = units[((Unit) this).kind].frames;
		// (0,0) means no saved position. The slot is row-major, slot = ty * columns + tx.
		if (x == 0 && y == 0)
		{
			int s = tileSlot & 0xFF;
			short tx = (short) (s % GameScreen.map.columns), ty = (short) (s / GameScreen.map.columns);
			x = toScreenX(tx, ty);
			y = toScreenY(tx, ty);
		}
		visible = true;
		occupy();
	}

	/**
	 * Holds the tile under the sprite, unless another live sprite holds it.
	 */
	private void occupy()
	{
		tileX = toTileX(x, y);
		tileY = toTileY(x, y);
		int s = GameScreen.map.slot(tileX, tileY);
		int old = tileSlot & 0xFF;
		// The old tile is freed only while this sprite still holds it.
		if (s != old && old < GameScreen.map.occupants.length && GameScreen.map.occupants[old] == this)
		{
			releaseTile(tileSlot);
		}
		// tileSlot follows the sprite even when another live sprite keeps the tile, and is -1 off
		// the map.
		tileSlot = (byte) s;
		MapSprite o = (s < 0) ? null : GameScreen.map.occupants[s];
		if (s >= 0 && (o == null || !o.alive))
		{
			GameScreen.map.occupants[s] = this;
		}
	}

	public final void setFrame(int f)
	{
		// Any index is folded into the frame range; with no frames it is 0.
		frame = (frames == null) ? 0 : Math.abs(f) % frames.length;
	}

	public boolean render(int scrollX, int scrollY)
	{
		// Layer 0 is always drawn; other layers only when they share a bit with size.
		if (alive && (layer == 0 || (layer & size) != 0))
		{
			drawAt(x + scrollX, y + scrollY);
		}
		return alive;
	}

	public void update()
	{
		// A zero step ends the walk, so nothing moves below.
		if (stepX == 0 && stepY == 0)
		{
			direction = -1;
		}
		if (direction != -1)
		{
			x += stepX;
			y += stepY;
		}
		// Layered sprites move their hold on the map every frame.
		if (layer != 0)
		{
			occupy();
		}
	}

	/**
	 * Faces the point (x - dx, y - dy), shows frame (facing + mode) and, for a mode other than 0,
	 * walks one such step each frame.
	 */
	public final void step(int dx, int dy, int mode)
	{
		// Bit 0 is set for dx >= 0 and bit 1 for dy >= 0; only bit 0 picks the frame. For example,
		// dx = -2, dy = 3 gives direction 2 and frame mode.
		direction = (byte) ((dx < 0 ? 0 : 1) + (dy < 0 ? 0 : 2));
		setFrame(direction % 2 + mode);
		if (mode != 0)
		{
			setVelocity(-dx, -dy);
		}
	}

	public final void setVelocity(int vx, int vy)
	{
		stepX = vx;
		stepY = vy;
	}

	/**
	 * Shifts the cell drawn by columns and rows of the sheet.
	 */
	public final void setOffset(int columns, int rows)
	{
		offsetX = columns;
		offsetY = rows;
	}

	public final void drawAt(int px, int py)
	{
		if (frames != null && GMIDlet.images[image] != null)
		{
			byte[] f = frames[frame];
			// The sheet's columns and rows are image size over frame size; f[1] and f[2] place the
			// cell relative to the foot.
			GMIDlet.drawFrame(image, px + f[1], py + f[2], GMIDlet.images[image].getWidth() / GMIDlet.frameWidth(image),
					GMIDlet.images[image].getHeight() / GMIDlet.frameHeight(image), f[0] + offsetX, offsetY);
		}
	}
}
