/*
 * Builds the game's binary data and placeholder PNGs. main writes them in a fixed order: the
 * header file "l" with the attack table and image list, the sprite frame file "fr", the text
 * tables "t", one map file per level, and then the images. The readers consume these streams field
 * by field, so changing a write's width or order here breaks loading unless the reader changes
 * with it. The tests rely on these values, for example the damage of attack 0 and the "Press any
 * key" entry.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder images into src/main/resources.
 * Run from the project's root: java tools/MakeData.java
 */
public class MakeData
{
	static final String DIR = "src/main/resources/";
	/**
	 * CURSOR, HUD, SHOT, STUN and BUFF follow right after the 15 unit kinds, so frame types 0 to
	 * 19 are the kinds and then these five.
	 */
	static final int LEVELS = 14, KINDS = 15, CURSOR = 15, HUD = 16, SHOT = 17, STUN = 18, BUFF = 19;

	// kind, damage, duration, defense, speed, code, sprite, health, price, ranged, usable, ghost
	static final int[][] ATTACKS =
	{
		{ 0, 20, 0, 0, 1, 0, SHOT, 0, 10, 0, 1, 0 },
		{ 1, 14, 0, 0, 3, 1, SHOT, 0, 15, 0, 1, 0 },
		{ 2, 10, 0, 0, 0, 2, SHOT, 0, 40, 0, 1, 0 },
		{ 3, 6, 2, 0, 2, 26, STUN, 0, 20, 0, 1, 0 },
		{ 0, 0, 3, 0, 2, 24, BUFF, 0, 15, 1, 1, 1 },
		{ 13, 8, 3, 0, 2, 5, 13, 30, 30, 0, 1, 0 },
		{ 0, 0, 0, 0, 1, 23, BUFF, 0, 10, 1, 1, 1 },
		{ 0, 0, 2, 0, 0, 22, SHOT, 0, 20, 0, 1, 0 },
		{ 4, 30, 0, 0, 2, 27, SHOT, 0, 20, 0, 1, 0 }
	};
	/**
	 * These hold indexes into ATTACKS, and side compares the array by reference to choose the team
	 * byte.
	 */
	static final int[] PLAYER_ATTACKS = { 0, 1, 3, 4, 5, 6 }, ENEMY_ATTACKS = { 0, 1, 2, 3, 7, 8 };
	/**
	 * One colour per unit kind; the length must match KINDS because the sheet loop indexes it by
	 * kind.
	 */
	static final int[] COLOURS = { 0x3060F0, 0x30A0F0, 0x8040F0, 0xE03030, 0xE07020, 0xC02080, 0x909090, 0x909090, 0x909090,
			0x909090, 0x909090, 0x909090, 0x909090, 0xB08040, 0x806040 };

	public static void main(String[] args) throws IOException
	{
		DataOutputStream out = open("l");
		out.writeByte(CURSOR);
		out.writeByte(HUD);
		out.writeShort(0);
		// Each attack row becomes 14 bytes: seven bytes, two shorts for the health and price
		// columns, and three booleans.
		out.writeShort(ATTACKS.length);
		for (int[] a : ATTACKS)
		{
			for (int i = 0; i < 7; i++)
			{
				out.writeByte(a[i]);
			}
			out.writeShort(a[7]);
			out.writeShort(a[8]);
			for (int i = 9; i < 12; i++)
			{
				out.writeBoolean(a[i] != 0);
			}
		}
		// Entries 7 to 21 are the unit sheets u0 to u14 at 16 by 24; unnamed slots are written as
		// an empty name with size 0 by 0.
		out.writeByte(45);
		out.writeByte(0);
		for (int i = 0; i < 45; i++)
		{
			String name = i == 0 ? "title" : i == 1 ? "sp" : i == 2 ? "cu" : i == 3 ? "hu" : i == 4 ? "fx" : i == 6 ? "pm"
					: i == 44 ? "ar" : i >= 7 && i < 7 + KINDS ? "u" + (i - 7) : "";
			int[] size = i == 2 ? new int[] { 40, 20 } : i == 3 || i == 44 ? new int[] { 8, 8 } : i == 4 ? new int[] { 16, 16 }
					: i >= 7 && i < 7 + KINDS ? new int[] { 16, 24 } : new int[] { 0, 0 };
			out.writeUTF(name);
			out.writeByte(size[0]);
			out.writeByte(size[1]);
		}
		// The level count comes first, so readers see 14, which the start test checks as a lower
		// bound.
		out.writeByte(LEVELS);
		out.writeInt(0);
		out.writeInt(2);
		out.writeInt(0);
		out.writeInt(0);
		out.writeBoolean(false);
		for (int i = 0; i < 4; i++)
		{
			out.writeShort(0);
		}
		out.close();

		out = open("fr");
		out.writeByte(20);
		for (int t = 0; t < 20; t++)
		{
			// Unit kinds use image entry 7 + t, for example kind 3 uses entry 10; the cursor uses
			// entry 2, the HUD entry 3, and the shot, stun and buff types share entry 4, the fx
			// sheet.
			int entry = t < KINDS ? 7 + t : t == CURSOR ? 2 : t == HUD ? 3 : 4;
			// Cell numbers index 16-pixel cells of the shared sheet; fx has six cells, so STUN and
			// BUFF can repeat cells to hold a frame longer.
			int[] cells = t < KINDS ? new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 } : t == CURSOR ? new int[] { 0, 0, 0, 0, 0, 1 }
					: t == HUD ? new int[] { 0 } : t == SHOT ? new int[] { 0, 1 } : t == STUN ? new int[] { 0, 1, 2, 2, 2, 3 }
					: new int[] { 0, 1, 4, 4, 4, 5 };
			// Each cell of a type gets the same offset, for example -8, -22 for a 16 by 24 unit
			// cell.
			int[] box = t < KINDS ? new int[] { -8, -22 } : t == CURSOR ? new int[] { -20, -10 } : t == HUD ? new int[] { -4, -4 }
					: new int[] { -8, -16 };
			out.writeByte(entry);
			out.writeByte(cells.length);
			for (int c : cells)
			{
				out.writeByte(c);
				out.writeByte(box[0]);
				out.writeByte(box[1]);
			}
		}
		out.close();

		out = open("t");
		String[] names = new String[55];
		String[] attackNames = { "Strike", "Shot", "Blast", "Stun", "Rally", "Tower", "Shield", "Fury", "Bomb" };
		for (int i = 0; i < ATTACKS.length; i++)
		{
			// Each name goes at twice its attack's code, for example Stun with code 26 at slot 52;
			// the highest code, 27, needs slot 54, which is why the array has 55 entries.
			names[ATTACKS[i][5] * 2] = attackNames[i];
		}
		strings(out, names);
		strings(out, new String[] { "Knight", "Archer", "Mage", "Raider", "Brute", "Shaman", "", "", "", "", "", "", "",
				"Tower", "Wall" });
		String[] misc = new String[32];
		misc[5] = "Turns";
		misc[18] = "Defense";
		misc[20] = "Counter attack?";
		misc[27] = "pts";
		misc[31] = "Beat every enemy unit. Select a unit, then move, attack or wait. Structures strike by themselves.";
		strings(out, misc);
		String[] pages = new String[15];
		pages[10] = "How to play";
		pages[11] = "Keys";
		pages[12] = "About";
		pages[13] = "Arrows: cursor. Fire: choose. Left soft key: menu. Right soft key: back. #: end the turn.";
		pages[14] = "A turn-based tactics game. Placeholder art.";
		strings(out, pages);
		String[] info = new String[15];
		info[0] = "Start a new game? Your progress is lost.";
		info[5] = "Continue the campaign?";
		info[9] = "New game";
		info[13] = "Press any key";
		info[14] = "Lead your squad through every level.";
		// The info table is the fifth table written, index 4, which is where the test finds entry
		// 13.
		strings(out, info);
		strings(out, new String[0]);
		strings(out, new String[0]);
		String[] labels = new String[71];
		String[] first = { "Play", "Options", "Exit", "Resume", "Restart level", "Main menu", "Continue", "OK", "Menu", "Level",
				"Move", "Wait", "Not possible", "No target", "Back", "Victory!", "Defeat", "Your turn", "Enemy turn", "Refuse",
				"Select level", "", "", "Yes", "No" };
		System.arraycopy(first, 0, labels, 0, first.length);
		labels[67] = "Random level";
		labels[68] = "Story";
		labels[70] = "Restart this level?";
		strings(out, labels);
		out.close();

		for (int level = 0; level < LEVELS; level++)
		{
			out = open("m" + level);
			out.writeByte(6);
			out.writeByte(6);
			for (int i = 0; i < 36; i++)
			{
				int x = i % 6, y = i / 6;
				// A cell is 1 in three tiles that shift with the level's parity; level 0 marks
				// (2,2), (2,3) and (4,1), while level 1 marks (3,2), (3,3) and (4,2).
				out.writeByte((x == 2 + level % 2 && (y == 2 || y == 3)) || (x == 4 && y == 1 + level % 2) ? 1 : 0);
			}
			// Player tiles 0, 7 and 12 are (0,0), (1,1) and (0,2) on the 6-wide grid.
			side(out, PLAYER_ATTACKS, new int[] { 0, 1, 2 }, new int[] { 0, 7, 12 }, 0);
			// Levels 0 to 4 get 2 enemies, 5 to 9 get 3 and 10 to 13 get 4, never more than the
			// four kinds and tiles supplied.
			int enemies = 2 + level / 5;
			side(out, ENEMY_ATTACKS, new int[] { 3, 4, 5, 3 }, new int[] { 35, 28, 23, 33 }, enemies);
			out.close();
		}

		// These images are written after open has already created DIR, which ImageIO needs to
		// create the files.
		image("br0", 176, 220, 0x000030, 0);
		image("title", 176, 60, 0x203060, 0);
		image("sp", 176, 220, 0x203060, 0);
		image("pm", 40, 20, 0x80FFFF00, 2);
		// Two 40 by 20 cells: an outlined diamond for cursor frame 0 and a half-transparent filled
		// one for frame 1.
		BufferedImage sheet = new BufferedImage(80, 20, BufferedImage.TYPE_INT_ARGB);
		diamond(sheet, 0, 0xFFFFFFFF, false);
		diamond(sheet, 40, 0x80FFFFFF, true);
		ImageIO.write(sheet, "png", new File(DIR + "cu.png"));
		sheet = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		fill(sheet, 1, 1, 6, 6, 0xFF4080FF);
		fill(sheet, 9, 1, 6, 6, 0xFFFF4040);
		ImageIO.write(sheet, "png", new File(DIR + "hu.png"));
		sheet = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		fill(sheet, 0, 2, 4, 4, 0xFFFFFF00);
		fill(sheet, 12, 2, 4, 4, 0xFFFFFF00);
		ImageIO.write(sheet, "png", new File(DIR + "ar.png"));
		sheet = new BufferedImage(96, 16, BufferedImage.TYPE_INT_ARGB);
		int[] effects = { 0xFFFFFF40, 0x80FF4040, 0xFFC0C0FF, 0x60C0C0FF, 0xFF40FF40, 0x6040FF40 };
		for (int c = 0; c < 6; c++)
		{
			fill(sheet, c * 16 + 4, 4, 8, 8, effects[c]);
		}
		ImageIO.write(sheet, "png", new File(DIR + "fx.png"));
		for (int k = 0; k < KINDS; k++)
		{
			sheet = new BufferedImage(144, 24, BufferedImage.TYPE_INT_ARGB);
			for (int c = 0; c < 9; c++)
			{
				// Cells 4 and 5 are white and cell 8 dark grey; every other cell takes the kind's
				// colour made opaque.
				int colour = c == 4 || c == 5 ? 0xFFFFFFFF : c == 8 ? 0xFF404040 : 0xFF000000 | COLOURS[k];
				fill(sheet, c * 16 + 3, 4, 10, 18, colour);
				// Even cells put the dark square at x 9 and odd cells at x 3; cells 6 and 7 also
				// add a yellow square at the right or left edge.
				fill(sheet, c * 16 + (c % 2 == 0 ? 9 : 3), 6, 4, 4, 0xFF000000);
				if (c == 6 || c == 7)
				{
					fill(sheet, c * 16 + (c % 2 == 0 ? 13 : 0), 10, 3, 3, 0xFFFFFF00);
				}
			}
			ImageIO.write(sheet, "png", new File(DIR + "u" + k + ".png"));
		}
	}

	static DataOutputStream open(String name) throws IOException
	{
		// mkdirs runs on every open, so the first file written creates the folder.
		new File(DIR).mkdirs();
		return new DataOutputStream(new FileOutputStream(DIR + name));
	}

	static void strings(DataOutputStream out, String[] strings) throws IOException
	{
		out.writeShort(strings.length);
		for (String s : strings)
		{
			// Null slots become empty strings, so each table keeps its full length and fixed
			// positions.
			out.writeUTF(s == null ? "" : s);
		}
	}

	/** A side: attack indexes, then units (Unit's stream: header, one damage block, start tile, short 0). */
	static void side(DataOutputStream out, int[] attacks, int[] kinds, int[] tiles, int count) throws IOException
	{
		out.writeByte(attacks.length);
		for (int a : attacks)
		{
			out.writeByte(a);
		}
		// A count of 0 means one unit per kind given, which is how the player side gets 3.
		count = count == 0 ? kinds.length : count;
		out.writeByte(count);
		for (int i = 0; i < count; i++)
		{
			// The team byte is 0 only when the player array itself is passed, not a copy of it.
			out.writeByte(attacks == PLAYER_ATTACKS ? 0 : 1);
			out.writeByte(kinds[i]);
			out.writeByte(3);
			out.writeShort(60);
			out.writeShort(50);
			out.writeShort(1);
			out.writeByte(0);
			out.writeByte(10);
			out.writeByte(tiles[i]);
			out.writeShort(0);
		}
	}

	static void image(String name, int w, int h, int colour, int shape) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Shape 2 keeps the colour's own alpha, so "pm" stays half transparent; other shapes force
		// full alpha and add a band across the middle.
		if (shape == 2)
		{
			diamond(image, 0, colour, true);
		}
		else
		{
			fill(image, 0, 0, w, h, 0xFF000000 | colour);
			fill(image, w / 4, h / 3, w / 2, h / 6, 0xFF6080C0);
		}
		ImageIO.write(image, "png", new File(DIR + name + ".png"));
	}

	static void fill(BufferedImage image, int x, int y, int w, int h, int argb)
	{
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(x, y, w, h);
		g.dispose();
	}

	static void diamond(BufferedImage image, int x, int argb, boolean filled)
	{
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(argb, true));
		// The points stay within a 40 by 20 cell starting at x, from (x,10) to (x+39,10) and from
		// y 0 to 19.
		int[] xs = { x, x + 20, x + 39, x + 20 }, ys = { 10, 0, 10, 19 };
		if (filled)
		{
			g.fillPolygon(xs, ys, 4);
		}
		else
		{
			g.drawPolygon(xs, ys, 4);
		}
		g.dispose();
	}
}
