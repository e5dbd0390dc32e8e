import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It also holds the image entries: an image and its frame size each.
 */
public class GMIDlet extends MIDlet
{
	public static Image[] images;
	public static Graphics graphics;

	private static String[] names;
	private static int[] frameWidths;
	private static int[] frameHeights;

	private MenuScreen canvas;

	protected void startApp()
	{
		// startApp runs again on every resume, so this check keeps a single canvas and a single
		// loop thread.
		if (canvas == null)
		{
			canvas = new MenuScreen(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Every destroy, including the one exit() makes, saves the progress.
		SaveManager.saveProgress();
	}

	/**
	 * The exit command: saves the progress and ends the MIDlet.
	 */
	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Loads "/name.png", or gives null when there is none.
	 */
	public static final Image load(String name)
	{
		try
		{
			// An image that is missing or cannot be read gives null, and the draw methods then
			// skip it.
			return Image.createImage("/" + name + ".png");
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	public static final void allocate(byte count)
	{
		images = new Image[count];
		names = new String[count];
		frameWidths = new int[count];
		frameHeights = new int[count];
	}

	/**
	 * An entry: the image name (empty for none), then the frame width and height.
	 */
	public static final void loadEntry(DataInputStream in, int index) throws IOException
	{
		names[index] = in.readUTF();
		// The frame sizes are read unsigned, in 0..255.
		frameWidths[index] = in.readUnsignedByte();
		frameHeights[index] = in.readUnsignedByte();
		// An entry with an empty name keeps a null image, which drawFrame and drawImage pass over.
		if (names[index].length() > 0)
		{
			images[index] = load(names[index]);
		}
	}

	/**
	 * Loads the image of an entry again after it was dropped.
	 */
	public static final void reload(int index)
	{
		if (images[index] == null)
		{
			images[index] = load(names[index]);
		}
	}

	public static final String[] readStrings(DataInputStream in) throws IOException
	{
		// The count is a signed short, so a negative count throws.
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++)
		{
			strings[i] = in.readUTF();
		}
		return strings;
	}

	public static final int frameWidth(int index)
	{
		return frameWidths[index];
	}

	public static final int frameHeight(int index)
	{
		return frameHeights[index];
	}

	/**
	 * Draws cell (column, row) of an entry's image, cut into columns x rows cells, with its top
	 * left corner at (x, y).
	 */
	public static final void drawFrame(int index, int x, int y, int columns, int rows, int column, int row)
	{
		Image image = images[index];
		if (image != null)
		{
			// For example, a 96x64 image cut into 4 columns and 2 rows gives 24x32 cells, and cell
			// (2, 1) starts at (48, 32).
			int w = image.getWidth() / columns;
			int h = image.getHeight() / rows;
			graphics.drawRegion(image, column * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void drawImage(int index, int x, int y, int anchor)
	{
		if (images[index] != null)
		{
			graphics.drawImage(images[index], x, y, anchor);
		}
	}
}
