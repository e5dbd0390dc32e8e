import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing with the phone's fonts: 0 small, 1 medium, 2 medium bold, 3 small bold.
 */
public final class Text
{
	/**
	 * Indices 0 to 3 are the font numbers every caller passes.
	 */
	private static final Font[] fonts =
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
	};

	public static final int fontHeight(int font)
	{
		return fonts[font].getHeight();
	}

	public static final int getWidth(int font, String text)
	{
		return fonts[font].stringWidth(text);
	}

	public static final void drawString(int font, String text, int x, int y, int anchor)
	{
		Graphics g = GMIDlet.graphics;
		g.setFont(fonts[font]);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the text in white over a black shadow, so that it reads on the map too.
	 */
	public static final void drawText(int font, String text, int x, int y, int anchor)
	{
		Graphics g = GMIDlet.graphics;
		g.setFont(fonts[font]);
		// The shadow goes first, one pixel right and down, so the white text lies over it.
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		drawString(font, text, x, y, anchor);
	}
}
