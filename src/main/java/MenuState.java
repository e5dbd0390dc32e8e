/*
 * Builds a menu as a list of rows, measures it and centers it on the screen. addLabel and addEntry
 * append text rows wrapped to the screen width less 24, while addCommand appends a command both to
 * items, which layout walks, and to commands, which selected indexes. layout must run after the
 * rows are added and before any command's y or label top is read: its first pass sums the sizes
 * and its second writes each row's top.
 */
import java.util.Vector;

/**
 * A menu: labels, text entries and commands in rows, and the commands of the two soft keys.
 */
public final class MenuState
{
	public int id, centerX, y, width, height;
	public byte flags;
	public MenuCommand backCommand, confirmCommand;
	public MenuState parent;
	/**
	 * An index into commands, not items, so label rows are never counted by it.
	 */
	public int selected;

	/** Rows: a MenuCommand, or an Object[] of the font (Integer), the lines and, after layout, the top (Integer). */
	public Vector items = new Vector();
	public Vector commands = new Vector();

	public MenuState(MenuState parent)
	{
		this.parent = parent;
	}

	/**
	 * The text comes from MenuScreen.getText and is wrapped in font 0; arg is not read here.
	 */
	public final void addEntry(int table, int index, Object arg)
	{
		addLabel(0, MenuScreen.getText(table, index), true);
	}

	public final void addLabel(int font, String text, boolean wrap)
	{
		String[] lines = wrap ? wrapText(text, GameCanvas.screenWidth - 24, font) : new String[] { text };
		items.addElement(new Object[] { new Integer(font), lines, null });
	}

	public final void addCommand(MenuCommand cmd, int id)
	{
		cmd.id = (short) id;
		items.addElement(cmd);
		commands.addElement(cmd);
	}

	public final MenuCommand getSelected()
	{
		// Null when there are no commands; otherwise selected must be within the commands' range
		// or elementAt throws.
		return commands.isEmpty() ? null : (MenuCommand) commands.elementAt(selected);
	}

	public final void layout()
	{
		centerX = GameCanvas.screenWidth / 2;
		width = 0;
		// Rows start at y + 4, so the starting 8 is 4 pixels above and 4 below; every row then
		// adds its own 2 pixels of spacing.
		height = 8;
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.elementAt(i);
			if (item instanceof MenuCommand)
			{
				width = Math.max(width, ((MenuCommand) item).getWidth());
				height += ((MenuCommand) item).getHeight() + 2;
			}
			else
			{
				Object[] label = (Object[]) item;
				int font = ((Integer) label[0]).intValue();
				String[] lines = (String[]) label[1];
				for (int j = 0; j < lines.length; j++)
				{
					width = Math.max(width, Text.getWidth(font, lines[j]));
				}
				height += lines.length * Text.fontHeight(font) + 2;
			}
		}
		// Adds 40 pixels of margin but never wider than the screen less 4: a widest row of 100 on
		// a 176-pixel screen gives 140, one of 150 gives 172.
		width = Math.min(GameCanvas.screenWidth - 4, width + 40);
		// A menu taller than the screen is put at the top, 0, rather than at a negative y.
		y = Math.max(0, (GameCanvas.screenHeight - height) / 2);
		int rowY = y + 4;
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.elementAt(i);
			if (item instanceof MenuCommand)
			{
				((MenuCommand) item).y = rowY;
				rowY += ((MenuCommand) item).getHeight() + 2;
			}
			else
			{
				Object[] label = (Object[]) item;
				// Slot 2 holds the label's top; it stays null until layout has run.
				label[2] = new Integer(rowY);
				rowY += ((String[]) label[1]).length * Text.fontHeight(((Integer) label[0]).intValue()) + 2;
			}
		}
	}

	/**
	 * Breaks the text at spaces and newlines into lines no wider than width in the given font.
	 */
	public static final String[] wrapText(String text, int width, int font)
	{
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		// The <= lets a text that ends in a space or newline make one last pass: "a\n" gives "a"
		// and then "", and an empty text gives one empty line.
		while (start <= text.length())
		{
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
			{
				end++;
			}
			String word = text.substring(start, end);
			String joined = (line.length() == 0) ? word : line + " " + word;
			// A word moves to a new line only when the line already holds something, so a single
			// word wider than width stays alone on an overlong line.
			if (line.length() > 0 && Text.getWidth(font, joined) > width)
			{
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			// A newline closes the line at once, whatever its width.
			if (end < text.length() && text.charAt(end) == '\n')
			{
				lines.addElement(line);
				line = "";
			}
			start = end + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
