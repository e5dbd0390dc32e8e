/*
 * Runs the game's frame loop and owns the canvas state that the menus and the level screen share.
 * keyPressed only queues key codes. run drains that queue on its own thread, updates
 * currentScreen, then repaints synchronously, so key handling, updates and painting never overlap.
 * paint picks what to draw from phase and screenMode. Menus are built by id in buildMenu,
 * navigated in onKeyPressed and carried out in onCommand. A record store keeps eight int slots,
 * each in a four-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas of the game: the frame loop, painting, keys, menus and the ints kept on the phone.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Set once in the constructor, after full-screen mode is on, so they hold the full-screen
	 * size.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Filled from "/t" by readData; both menus and the level screen index into it.
	 */
	public static String[] labels;
	public static int levelIndex, unlockedLevel, coins, score;
	public static GameScreen currentScreen;

	/**
	 * paint draws something only for -3, -1 and 2, and onKeyPressed ignores every key unless this
	 * is 2.
	 */
	public byte phase;
	public Image background;
	public GMIDlet imageLoader;
	public int record;
	public byte selectedIndex;
	public byte inputMode;
	public Graphics canvasGraphics;
	public boolean showingMessage;
	public MenuState activeMenu, mainMenu;
	public boolean demoMode;
	/**
	 * 3 paints paintScreen under a menu; 4 paints and updates currentScreen.
	 */
	public byte screenMode = 3;

	/**
	 * Keys arrive on the UI thread and are handled later on the run thread, in order of arrival.
	 */
	private Vector keys = new Vector();

	public GameCanvas(GMIDlet midlet)
	{
		imageLoader = midlet;
		SaveManager.game = this;
		// Full-screen mode is switched on before the size is read, so the size covers the whole
		// display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public abstract void loadGame();

	public abstract void paintSplash();

	public abstract void paintScreen();

	public abstract void paintTopOverlay();

	public abstract void paintSelectionArrows(Graphics g, int flags, MenuState m, MenuCommand cmd, boolean selected);

	public abstract void returnToMenu();

	public abstract void saveState(DataOutputStream stream) throws Exception;

	public abstract void loadState(DataInputStream stream) throws Exception;

	public abstract void advanceProgress(int value);

	public void run()
	{
		// Loading runs on the loop's thread before the first frame.
		loadGame();
		while (true)
		{
			long start = System.currentTimeMillis();
			// Every queued key is handled before this frame's update, oldest first.
			while (!keys.isEmpty())
			{
				int key = ((Integer) keys.firstElement()).intValue();
				keys.removeElementAt(0);
				onKeyPressed(key);
			}
			// An open menu pauses the level, because update is skipped while activeMenu is set.
			if (screenMode == 4 && activeMenu == null && currentScreen != null)
			{
				currentScreen.update();
			}
			refresh();
			try
			{
				// The frame is padded to about 60 ms but sleeps at least 10 ms: work of 25 ms
				// gives a 35 ms sleep, and work of 70 ms gives 10.
				Thread.sleep(Math.max(10, 60 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	protected void keyPressed(int key)
	{
		keys.addElement(new Integer(key));
	}

	public void paint(Graphics g)
	{
		// The static drawing helpers draw through GMIDlet.graphics, so it must point at this
		// frame's Graphics before anything is drawn.
		GMIDlet.graphics = canvasGraphics = g;
		// A local copy keeps one menu for the whole paint, even if activeMenu changes meanwhile.
		MenuState menu = activeMenu;
		if (phase == -3)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (background != null)
			{
				g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (GMIDlet.images != null)
			{
				paintSplash();
			}
		}
		else if (phase == -1)
		{
			paintSplash();
		}
		else if (phase == 2)
		{
			if (screenMode == 3 && menu != null)
			{
				paintScreen();
				drawMenu(g, menu);
			}
			else if (screenMode == 4)
			{
				if (currentScreen != null)
				{
					currentScreen.paint(g);
				}
				if (menu != null)
				{
					drawMenu(g, menu);
				}
			}
		}
		if (menu != null)
		{
			paintTopOverlay();
		}
	}

	private void drawMenu(Graphics g, MenuState m)
	{
		MenuCommand selected = m.getSelected();
		// a menu taller than the screen moves up to keep the selected row in view
		g.translate(-g.getTranslateX(), -g.getTranslateY() - (selected == null ? 0 : Math.max(0, selected.y + 40 - screenHeight)));
		GameScreen.drawBox(m.centerX - m.width / 2, m.y, m.width, m.height);
		for (int i = 0; i < m.items.size(); i++)
		{
			Object item = m.items.elementAt(i);
			if (item instanceof MenuCommand)
			{
				MenuCommand cmd = (MenuCommand) item;
				Text.drawString(2, cmd.text, m.centerX, cmd.y, Graphics.TOP | Graphics.HCENTER);
				paintSelectionArrows(g, m.flags, m, cmd, cmd == selected);
			}
			else
			{
				// A label item is an Object[] holding the Integer font, the String[] lines and the
				// Integer top y.
				Object[] label = (Object[]) item;
				int font = ((Integer) label[0]).intValue();
				String[] lines = (String[]) label[1];
				for (int j = 0; j < lines.length; j++)
				{
					Text.drawString(font, lines[j], m.centerX, ((Integer) label[2]).intValue() + j * Text.fontHeight(font),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		// Translation is reset so the soft-key texts stay at the screen's bottom corners.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (m.confirmCommand != null)
		{
			Text.drawText(2, m.confirmCommand.text, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (m.backCommand != null)
		{
			Text.drawText(2, m.backCommand.text, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void refresh()
	{
		repaint();
		// serviceRepaints blocks until paint has run, so each frame is drawn before the loop
		// sleeps.
		serviceRepaints();
	}

	/**
	 * Paints the loading screen again while loadGame works.
	 */
	public final void tick(long start)
	{
		refresh();
	}

	/**
	 * True when the MIDlet was started with the application property Demo set to true.
	 */
	public final boolean isDemo()
	{
		return "true".equals(imageLoader.getAppProperty("Demo"));
	}

	private static RecordStore openSlots() throws Exception
	{
		// The store is padded to eight zeroed 4-byte records, so record ids 1 to 8 always exist.
		// Slot n is record n+1, because record ids start at 1.
		RecordStore rs = RecordStore.openRecordStore("s", true);
		while (rs.getNumRecords() < 8)
		{
			rs.addRecord(new byte[4], 0, 4);
		}
		return rs;
	}

	public final int loadRecord(int slot)
	{
		try
		{
			RecordStore rs = openSlots();
			byte[] data = rs.getRecord(slot + 1);
			rs.closeRecordStore();
			// Any failure, such as a slot outside 0 to 7, reads as 0.
			return new DataInputStream(new ByteArrayInputStream(data)).readInt();
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public final void saveRecord(int slot, int value)
	{
		try
		{
			RecordStore rs = openSlots();
			// The bytes are written high byte first, the order readInt expects.
			byte[] data = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
			rs.setRecord(slot + 1, data, 0, 4);
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public final boolean checkReady()
	{
		return record != 0;
	}

	/**
	 * Reads the text resource and builds the main menu.
	 */
	public final void initScreens()
	{
		readData(new DataInputStream(getClass().getResourceAsStream("/t")));
		// The main menu is built after the labels are read.
		mainMenu = buildMenu(3, null);
	}

	public void readData(DataInputStream dis)
	{
		try
		{
			labels = GMIDlet.readStrings(dis);
			dis.close();
		}
		catch (Exception ex)
		{
		}
	}

	public final void onStart(boolean demo, boolean ready)
	{
		demoMode = demo;
		showTitle();
	}

	public final void showTitle()
	{
		screenMode = 3;
		activeMenu = null;
		// Image entry 1 is loaded again if it was dropped.
		GMIDlet.reload(1);
		showingMessage = true;
		phase = -1;
	}

	public final void openMenuScreen(int id, MenuState parent)
	{
		setActiveMenu(buildMenu(id, parent));
	}

	public final void setActiveMenu(MenuState menu)
	{
		if (menu != null && menu.id == 3)
		{
			GMIDlet.reload(1);
		}
		showingMessage = false;
		activeMenu = menu;
	}

	/**
	 * The campaign is over: its end is saved.
	 */
	public final void finishLevel()
	{
		SaveManager.saveProgress();
	}

	/**
	 * Back first runs the menu's back command, else returns to the parent menu, else closes the
	 * menu over a level. A root menu on the menu screen stays open.
	 */
	public void handleBack()
	{
		if (activeMenu == null)
		{
			return;
		}
		if (activeMenu.backCommand != null)
		{
			onCommand(activeMenu.backCommand, activeMenu);
		}
		else if (activeMenu.parent != null)
		{
			setActiveMenu(activeMenu.parent);
		}
		else if (screenMode == 4)
		{
			setActiveMenu(null);
		}
	}

	public MenuState buildMenu(int id, MenuState parent)
	{
		MenuState menu = new MenuState(parent);
		switch (id)
		{
			case 0:
				break;
			case 3:
				menu.addCommand(new MenuCommand(0, 0), 12);
				menu.addCommand(new MenuCommand(0, 1), 13);
				menu.addCommand(new MenuCommand(0, 2), 11);
				break;
			case 4:
				menu.addCommand(new MenuCommand(0, 3), 16);
				menu.addCommand(new MenuCommand(0, 4), 17);
				menu.addCommand(new MenuCommand(0, 5), 101);
				break;
			case 9:
			case 10:
				menu.flags |= 1;
				menu.addEntry(3, id + 4, null);
				break;
			case 12:
				menu.addEntry(4, 14, null);
				menu.addCommand(new MenuCommand(10, 7, parent), 0);
				break;
			// Any id not listed yields null. Cases 9 and 10 add entry id+4, that is 13 or 14.
			default:
				return null;
		}
		// The id is set and layout runs only after every item is added, so positions cover all of
		// them.
		menu.id = id;
		menu.layout();
		return menu;
	}

	public void onCommand(MenuCommand cmd, MenuState menu)
	{
		if (cmd == null)
		{
			return;
		}
		// A type-10 command with a target opens that menu first, then its id is still dispatched
		// below.
		if (cmd.type == 10 && cmd.target != null)
		{
			setActiveMenu(cmd.target);
		}
		switch (cmd.id)
		{
			case 11:
				imageLoader.exit();
				break;
			case 16:
				setActiveMenu(null);
				break;
			// Saves, tells the level screen to quit, drops it, and shows the main menu.
			case 101:
				SaveManager.saveProgress();
				if (currentScreen != null)
				{
					currentScreen.exit();
					currentScreen = null;
				}
				screenMode = 3;
				setActiveMenu(mainMenu);
				break;
		}
	}

	public void onKeyPressed(int key)
	{
		if (phase != 2)
		{
			return;
		}
		MenuState menu = activeMenu;
		if (menu == null)
		{
			if (screenMode == 4 && currentScreen != null)
			{
				// With no menu open in a level, key -6 opens menu 4 and every other key goes to
				// the level.
				if (key == -6)
				{
					openMenuScreen(4, null);
				}
				else
				{
					currentScreen.keyPressed(key, gameAction(key));
				}
			}
			return;
		}
		int action = gameAction(key);
		MenuCommand selected = menu.getSelected();
		int count = menu.commands.size();
		if (key == -7 || key == -8)
		{
			handleBack();
		}
		else if (key == -6)
		{
			onCommand(menu.confirmCommand != null ? menu.confirmCommand : selected, menu);
		}
		else if (action == UP && count > 0)
		{
			// Selection wraps: with 3 commands, UP from 0 gives (0+3-1)%3 = 2.
			menu.selected = (menu.selected + count - 1) % count;
		}
		else if (action == DOWN && count > 0)
		{
			menu.selected = (menu.selected + 1) % count;
		}
		else if (action == FIRE)
		{
			// FIRE with no selected command and no confirm command acts as back.
			if (selected == null && menu.confirmCommand == null)
			{
				handleBack();
			}
			else
			{
				onCommand(selected != null ? selected : menu.confirmCommand, menu);
			}
		}
	}

	public final int gameAction(int key)
	{
		try
		{
			// getGameAction throws for a key code that is not valid; that case yields 0, so the
			// key matches no action.
			return getGameAction(key);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
}
