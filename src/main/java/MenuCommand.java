/**
 * One row or soft key of a menu. Type 10 with a target menu goes to that menu.
 */
public final class MenuCommand
{
	public int type;
	public short id;
	public int y;
	public byte icon = -1;
	public String text;
	public MenuState target;

	public MenuCommand(int type, int label)
	{
		this.type = type;
		text = GameCanvas.labels[label];
	}

	public MenuCommand(int type, int label, String text)
	{
		this.type = type;
		// A null text falls back to the label; the two-argument constructor always takes the
		// label.
		this.text = (text != null) ? text : GameCanvas.labels[label];
	}

	public MenuCommand(int type, int label, MenuState target)
	{
		this(type, label);
		this.target = target;
	}

	public final int getWidth()
	{
		return Text.getWidth(2, text);
	}

	public final int getHeight()
	{
		return Text.fontHeight(2);
	}
}
