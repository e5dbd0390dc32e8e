/**
 * The map of a level: a flag byte per tile (bit 0: blocked) and the sprite that stands on each
 * tile. width and height are the map's size in pixels.
 */
public final class TileMap
{
	public int width, height;
	public int columns, rows;
	public byte[] flags;
	public MapSprite[] occupants;

	public TileMap(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
		flags = new byte[columns * rows];
		occupants = new MapSprite[columns * rows];
		// Tiles are diamonds 40 pixels wide and 20 high, so a 10 by 8 map is 360 pixels wide.
		width = 20 * (columns + rows);
		height = GameScreen.originY + 10 * (columns + rows) + 20;
	}

	/**
	 * The index of a tile, or -1 outside the map.
	 */
	public final int slot(int tx, int ty)
	{
		// Row-major; setupSprite reads a slot back with % and /.
		return (tx < 0 || ty < 0 || tx >= columns || ty >= rows) ? -1 : ty * columns + tx;
	}

	/**
	 * The flags of the tile at a map point; a point outside the map counts as blocked.
	 */
	public final int tileFlags(int x, int y)
	{
		int s = slot(MapSprite.toTileX(x, y), MapSprite.toTileY(x, y));
		// 1 is the blocked bit.
		return (s < 0) ? 1 : flags[s];
	}
}
