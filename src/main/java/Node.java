/**
 * A search node for one tile, with its cost and parent; depth counts the steps back to the root.
 * Equality and hash use only the tile, so sets treat nodes on one tile as equal.
 */
public final class Node
{
	public short x, y;
	public int cost;
	public int depth;
	public Node parent;

	public Node(int x, int y, int cost, Node parent)
	{
		this.x = (short) x;
		this.y = (short) y;
		this.cost = cost;
		this.parent = parent;
		depth = (parent == null) ? 0 : parent.depth + 1;
	}

	public final boolean contains(int tx, int ty)
	{
		return x == tx && y == ty;
	}

	public final boolean equals(Object o)
	{
		return (o instanceof Node) && contains(((Node) o).x, ((Node) o).y);
	}

	public final int hashCode()
	{
		return (x << 16) ^ y;
	}
}
