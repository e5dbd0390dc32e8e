/*
 * Runs the game's menu screen: it loads the startup resources while filling a progress bar, builds
 * menus by numeric id, turns command ids into menu changes or level starts, and saves and restores
 * play progress. loadGame reads the "/l" and "/fr" resources in a fixed order and ends by setting
 * phase 2 and calling onStart. The player picks commands in menus built by buildMenu, and
 * onCommand routes them to openLevel. openLevel replaces the current GameScreen and shows menu 8
 * with the progress bar. When a level ends, returnToMenu decides whether to chain the next level,
 * offer a retry or go back to the main menu. writeState and readState use one shared field order,
 * so a change to one must be made in the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends GameCanvas
{
	/**
	 * Number of levels read from "/l"; returnToMenu treats a levelIndex at or past this value as
	 * the end of the game.
	 */
	public static int levelCount;
	/**
	 * Filled by readData with seven string arrays; getText indexes it as [table][entry].
	 */
	public static String[][] textTable;

	/**
	 * True when a level was started from a new game or a continue, and false for level select or a
	 * random level; returnToMenu only chains levels when it is true.
	 */
	public static boolean inLevel;

	/**
	 * initialData, saveData and tempData are stored by writeState; commands 132 and 139 copy
	 * initialData into saveData and drop tempData before replaying, and a non-null saveData adds
	 * the continue entry to menu 21.
	 */
	public static byte[] initialData = null;
	public static byte[] saveData = null;
	public static byte[] extraData = null;

	public static byte[] tempData = null;
	
	/**
	 * GameScreen.state recorded by openLevel for continuous play, and restored by command 103.
	 */
	public int savedLevel;
	public static int extraValue;
	/**
	 * When set, returnToMenu opens the next level at once instead of showing menu 26;
	 * resetGameData clears it.
	 */
	public static boolean hasPending;
	/**
	 * Set once the last level is passed; getLevelCount then offers every level.
	 */
	public static boolean finished;
	/**
	 * Counted down on each splash paint: the values 9 to 5 show the message, 4 to 0 hide it, and
	 * -1 reloads 10, so the text is shown for 5 frames and hidden for 6.
	 */
	private int blinkTimer = 5;
	/**
	 * Load percentage from 0 to 100, drawn by paintProgressBar.
	 */
	public static int progress = 0;
	/**
	 * Lets advanceProgress run outside screenMode 4 and makes paintTopOverlay draw the bar.
	 */
	public static boolean progressActive = false;
	/**
	 * Level indexes left out of the level list while story mode is on.
	 */
	private static byte[] lockedSlots =
	{
		0x04,
		0x0C,
		0x0D
	};
	
	public MenuScreen(GMIDlet midlet)
	{
		super(midlet);
		// Seeds the shared random generator with the current time, so random level picks differ
		// between runs.
		GameScreen.random = new Random(System.currentTimeMillis());

	}

	/**
	 * The reads must follow the byte layout of "/l": two team bytes, a skipped short, the attack
	 * count and attacks, the entry count and a skipped byte, the entries, the level count, then
	 * the save block. Any exception is swallowed, and phase then stays at -3.
	 */
	public final void loadGame()
	{
		long startTime = System.currentTimeMillis();

		System.out.println("loading....");
		phase = -3;
		background = imageLoader.load("br0");
		refresh();

		try
		{
			DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/l"));
			byte playerTeam = inputStream.readByte();
			byte botTeam = inputStream.readByte();

			inputStream.readShort();

			Attack.attacks = new Attack[inputStream.readShort()];
			for (int i = 0; i < Attack.attacks.length; ++i)
			{
				Attack.attacks[i] = new Attack(inputStream);
			}

			tick(startTime);

			Attack.initAll();

			byte count = inputStream.readByte();
			inputStream.readByte();

			int loadedCount = 0;
			// Storage for count entries is allocated before the first loadEntry call.
			GMIDlet.allocate(count);

			GMIDlet.loadEntry(inputStream, loadedCount++);
			GMIDlet.loadEntry(inputStream, loadedCount++);

			while (loadedCount < count)
			{
				GMIDlet.loadEntry(inputStream, loadedCount++);
				tick(startTime);
			}

			resetProgress();

			// There are nine steps of 12: after eight the bar is at 96, and the ninth (96+12=108)
			// is capped at 100, which also clears progressActive.
			advanceProgress(12);
			GMIDlet.images[0] = imageLoader.load("title");

			levelCount = inputStream.readByte();
			tick(startTime);

			advanceProgress(12);

			SaveManager.loadFrom(inputStream);

			inputStream.close();

			tick(startTime);
			advanceProgress(12);

			boolean demo = isDemo();

			advanceProgress(12);

			// Record 3 is read into record and then overwritten with 0.
			record = loadRecord(3);
			saveRecord(3, 0);

			boolean ready = checkReady();

			advanceProgress(12);

			// Leer mapa
			InputStream is = getClass().getResourceAsStream("/fr");
			try
			{
				DataInputStream dis = new DataInputStream(is);
				// Masking with 255 reads the count as unsigned, from 0 to 255.
				MapSprite.setCount(255 & dis.readByte());
				MapSprite.readMap(dis);
				dis.close();

				is = new FillerStream(0xFFFFFFFF);
				dis = new DataInputStream(is);
				MapSprite.setSize(dis.readShort());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (Exception ee)
				{
				}
			}

			advanceProgress(12);

			// Set nuevos equipos
			MapSprite.setSide(playerTeam);
			MapSprite.createUnits();
			GameScreen.cursor = MapSprite.units[playerTeam];
			GameScreen.cursor.selectable = true;
			GameScreen.cursor.visible = true;
			GameScreen.cursor.setFrame(0);

			GameScreen.overlay = new MapSprite(MapSprite.units[playerTeam]);
			GameScreen.overlay.selectable = true;
			GameScreen.overlay.setFrame(5);

			GameScreen.overlay.visible = true;

			MapSprite.setSide(botTeam);
			MapSprite.createUnits();
			GameScreen.hud = MapSprite.units[botTeam];
			GameScreen.hud.selectable = true;
			GameScreen.hud.visible = true;
			GameScreen.hud.setFrame(0);

			advanceProgress(12);

			initScreens();

			advanceProgress(12);

			buildMenu(4, null);

			// When checkReady fails, the menu selection is reset to its first entry.
			if (!ready)
			{
				selectedIndex = 0;
			}

			advanceProgress(12);

			phase = 2;
			onStart(demo, ready);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads seven string tables before handing the stream to super; a failure is swallowed, so
	 * super reads on from wherever the stream stopped.
	 */
	public final void readData(DataInputStream dis)
	{
		try
		{
			textTable = new String[7][];
			for (int i = 0; i < textTable.length; ++i)
			{
				textTable[i] = GMIDlet.readStrings(dis);
			}
		}
		catch (Exception ex)
		{
		}
		super.readData(dis);
	}

	/**
	 * An index or id out of range gives a marker instead of an exception, for example getText(9,
	 * 2) with seven tables gives "!TXT(9/7 :2) ".
	 */
	public static final String getText(int index, int id)
	{
		if ((index < 0) || (index >= textTable.length))
		{
			return "!TXT(" + index + "/" + textTable.length + " :" + id + ") ";
		}

		String[] line = textTable[index];
		if ((id < 0) || (id >= line.length))
		{
			return "!TXT(" + index + "/" + textTable.length + " :" + id + ") ";
		}

		return line[id];
	}

	public final void handleBack()
	{
		// In input mode 2 the back key does nothing.
		if (inputMode == 2)
		{
			return;
		}
		super.handleBack();
	}

	/**
	 * Draws only while the splash image in images[1] is loaded; anchor 3 is HCENTER|VCENTER, so
	 * the image is centred on the screen.
	 */
	public final void paintSplash()
	{
		Image splash = GMIDlet.images[1];
		if (splash != null)
		{

			int w = GameCanvas.screenWidth;
			int h = GameCanvas.screenHeight;

			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, w, h);
			canvasGraphics.drawImage(splash, w >> 1, h >> 1, 3);

			if (showingMessage)
			{
				String message = getText(4, 13);
				int y = Text.fontHeight(2);

				int width = Text.getWidth(2, message);

				// The box starts 2 font heights plus 3 pixels above the bottom and is one font
				// height plus 6 pixels tall, framing text whose bottom sits one font height above
				// the screen edge (anchor 33 is HCENTER|BOTTOM).
				GameScreen.drawBox((GameCanvas.screenWidth - width) / 2 - 3, GameCanvas.screenHeight - y * 2 - 3, width + 6, y + 6);

				if (--blinkTimer >= 5)
				{
					Text.drawString(2, message, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - y, 33);
					return;
				}
				if (blinkTimer < 0)
				{
					blinkTimer = 10;
				}
			}
			else
			{
				// Menu 3 has no progress bar behind it.
				if (activeMenu == null || activeMenu.id != 3)
				{
					paintProgressBar();
				}
			}
		}
	}

	/**
	 * Draws frame 44 on both sides of the selected command, flipped for the right side, and bit 1
	 * of flags shifts both arrows left by half the screen. Outside menu 3, a command with an icon
	 * moves the arrows down; for example, with y=100, height 20 and arrow height 10 the arrows
	 * start at 105, plus half a font height and 5 more.
	 */
	public final void paintSelectionArrows(Graphics g, int flags, MenuState m, MenuCommand cmd, boolean selected)
	{
		int x;
		if (m.id == 3)
		{
			if (selected)
			{
				int y;
				x = m.centerX - cmd.getWidth() / 2;
				y = cmd.y + cmd.getHeight() / 2;

				if ((flags & 1) != 0)
				{
					x -= GameCanvas.screenWidth >> 1;
				}

				y -= GMIDlet.frameHeight(44) / 2;
				int arrowWidth = GMIDlet.frameWidth(44);

				GMIDlet.drawFrame(44, x - arrowWidth, y, 2, 1, 0, 0);
				GMIDlet.drawFrame(44, x + cmd.getWidth() + arrowWidth / 2, y, 2, 1, 1, 0);
			}
		}
		else if (selected)
		{
			x = m.centerX - cmd.getWidth() / 2;
			int y2 = cmd.y + cmd.getHeight() / 2 - GMIDlet.frameHeight(44) / 2;

			if (cmd.icon != -1)
			{
				y2 += Text.fontHeight(0) / 2 + GMIDlet.frameHeight(44) / 2;
			}

			if ((flags & 1) != 0)
			{
				x -= GameCanvas.screenWidth >> 1;
			}

			int arrowWidth = GMIDlet.frameWidth(44);
			GMIDlet.drawFrame(44, x - arrowWidth, y2, 2, 1, 0, 0);
			GMIDlet.drawFrame(44, x + cmd.getWidth() + arrowWidth / 2, y2, 2, 1, 1, 0);
		}
	}

	/**
	 * The parent builds the menu first, and this class only handles ids the parent returns null
	 * for. Each case starts from the base menu with id 0. Ids with no case here return null;
	 * otherwise the id is stamped and layout runs.
	 */
	public final MenuState buildMenu(int id, MenuState menu)
	{
		MenuState result = super.buildMenu(id, menu);

		if (result != null)
		{
			return result;
		}

		switch (id)
		{
			case 8:
				result = buildMenu(0, menu);
				result.flags |= 1;
				result.addEntry(2, 31, null);
				break;
			case 21:
				result = buildMenu(0, menu);
				
				if (saveData != null)
				{
					result.addCommand(new MenuCommand(0, 6), 103);
				}
				
				result.addCommand(new MenuCommand(0, -1, getText(4, 9)), 102);
				result.addCommand(new MenuCommand(0, 67), 135);
				result.addCommand(new MenuCommand(0, 20), 104);
				result.addCommand(new MenuCommand(0, 68), 138);
				result.backCommand = new MenuCommand(10, 14, mainMenu);
				break;
			case 22:
				result = buildMenu(0, menu);
				int lastLevel = getLevelCount();
				// The bound is inclusive, so getLevelCount() of 3 lists levels 1 to 4 with command
				// ids 105 to 108; in story mode slots 4, 12 and 13 are left out.
				for (int cLev = 0; cLev <= lastLevel; cLev++)
				{
					if (GameScreen.storyMode && isLockedSlot(cLev))
						continue;
					
					result.addCommand(new MenuCommand(0, -1, GameCanvas.labels[9] + " " + (cLev + 1)), 105 + cLev);
				}
				result.backCommand = new MenuCommand(10, 14, menu);
				break;
			case 23:
				result = buildMenu(0, menu);
				result.addLabel(3, getText(4, 0), true);
				result.confirmCommand = new MenuCommand(0, 23);
				result.confirmCommand.id = 126;
				result.backCommand = new MenuCommand(10, 24, menu);
				break;
			case 25:
				result = buildMenu(0, menu);
				result.addCommand(new MenuCommand(0, -1, getText(3, 10)), 129);
				result.addCommand(new MenuCommand(0, -1, getText(3, 11)), 130);
				result.addCommand(new MenuCommand(0, -1, getText(3, 12)), 131);
				result.backCommand = new MenuCommand(10, 14, menu);
				break;
			case 26:
				result = buildMenu(0, menu);
				result.addLabel(3, getText(4, 5), true);
				result.confirmCommand = new MenuCommand(0, 23);
				result.confirmCommand.id = 132;
				result.backCommand = new MenuCommand(0, 24);
				result.backCommand.id = 133;
				break;
			case 27:
				result = buildMenu(0, menu);
				result.addLabel(3, GameCanvas.labels[70], true);
				result.confirmCommand = new MenuCommand(0, 23);
				result.confirmCommand.id = 139;
				result.backCommand = new MenuCommand(10, 24, menu);
				break;
		}

		if (result != null)
		{
			result.id = id;
			result.layout();
		}
		return result;
	}

	/**
	 * The parent handles the command first, and a null command stops here.
	 */
	public final void onCommand(MenuCommand cmd, MenuState menu)
	{
		super.onCommand(cmd, menu);

		if (cmd == null)
		{
			return;
		}

		switch (cmd.id)
		{
			case 129:
				openMenuScreen(8, activeMenu);
				break;
			case 130:
				openMenuScreen(9, activeMenu);
				break;
			case 131:
				openMenuScreen(10, activeMenu);
				break;
			case 126:
				resetGameData();
				inLevel = true;
				GameScreen.state = 2;
				openLevel();
				break;
			case 103:
				GameCanvas.levelIndex = GameCanvas.unlockedLevel;
				inLevel = true;
				GameScreen.state = savedLevel;
				openLevel();
				break;
			case 132:
				GameScreen.state = 2;
				saveData = initialData;
				tempData = null;
				openLevel();
				break;
			case 17:
				setActiveMenu(buildMenu(27, activeMenu));
				break;
			case 138:
				// In demo mode the story entry returns to the title; otherwise it turns on story
				// mode and falls through to the level list of 104.
				if (demoMode)
				{
					showTitle();
					break;
				}
				
				GameScreen.storyMode = true;
				
			case 104:
				setActiveMenu(buildMenu(22, menu));
				break;
			case 135:
				GameScreen.state = 2;
				// A random level is played outside continuous play, so returnToMenu later goes
				// back to the menu.
				GameCanvas.levelIndex = GameScreen.randomInt(getLevelCount());
				inLevel = false;
				openLevel();
				break;
			case 12:
				setActiveMenu(buildMenu(21, menu));
				break;
			case 13:
				setActiveMenu(buildMenu(25, activeMenu));
				break;
			case 102:
				// When saved progress exists, menu 23 asks for confirmation, and its confirm
				// command 126 does the same reset and start.
				if (saveData != null)
				{
					setActiveMenu(buildMenu(23, menu));
				}
				else
				{
					resetGameData();
					inLevel = true;
					GameScreen.state = 2;
					openLevel();
				}
				break;
			case 101:
				if (demoMode)
				{
					screenMode = 3;
					phase = 2;
					SaveManager.saveProgress();
					if (GameCanvas.currentScreen != null)
					{
						GameCanvas.currentScreen.exit();
						GameCanvas.currentScreen = null;
					}
					showTitle();
				}
				break;
			case 133:
				setActiveMenu(mainMenu);
				break;
			case 139:
				GameScreen.state = 2;
				GameCanvas.currentScreen.exitFlag = true;
				saveData = initialData;
				tempData = null;
				openLevel();
				break;
			default:
				// Level selection entries
				if (cmd.id >= 105 && cmd.id < 105 + 22)
				{
					inLevel = false;
					GameCanvas.levelIndex = cmd.id - 105;
					GameScreen.state = 2;
					openLevel();
				}
				break;
		}
	}

	public final void onKeyPressed(int key)
	{
		// At phase -1, while the splash message is shown, any key opens menu 12 and frees the
		// splash image.
		if (phase == -1 && showingMessage)
		{
			mainMenu.layout();
			phase = 2;
			setActiveMenu(buildMenu(12, mainMenu));
			GMIDlet.images[1] = null;
		}
		else
		{
			super.onKeyPressed(key);
		}
	}

	public final void paintScreen()
	{
		if (activeMenu.id == 3)
		{
			paintSplash();
			GameScreen.drawBox(activeMenu.centerX - activeMenu.width / 2, activeMenu.y, activeMenu.width, activeMenu.height);
		}
		else
		{
			canvasGraphics.setColor(0xAFD6FE);
			canvasGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			if (demoMode)
			{
				// Clears any translation so the label is placed in screen coordinates; anchor 24
				// is RIGHT|TOP, which lines "Demo" up with the right edge over its black box.
				canvasGraphics.translate(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY());
				int y = Text.fontHeight(2);
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(GameCanvas.screenWidth - 30, 18, 30, y + 2);

				Text.drawString(2, "Demo", GameCanvas.screenWidth, 18, 24);
			}
		}
	}

	public final void paintTopOverlay()
	{
		Graphics g = GMIDlet.graphics;
		if (activeMenu.id == 8 || progressActive)
		{
			// Clearing the translation keeps the bar, drawn at screenHeight - 8 in
			// paintProgressBar, at the bottom edge.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		else
		{
			return;
		}
		paintProgressBar();
	}

	/**
	 * Chains the next level when inLevel is set and more levels remain: with hasPending set it
	 * opens the level at once, and otherwise menu 26 offers a retry (132) or the main menu (133).
	 * Past the last level it marks the game finished and resets the run.
	 */
	public final void returnToMenu()
	{
		screenMode = 3;
		phase = 2;
		GameCanvas.currentScreen = null;

		if (inLevel)
		{
			if (GameCanvas.levelIndex < levelCount)
			{
				if (!hasPending)
				{
					setActiveMenu(buildMenu(26, activeMenu));
				}
				else
				{
					openLevel();
				}
			}
			else
			{
				finished = true;
				resetGameData();
				finishLevel();
				setActiveMenu(mainMenu);
			}
		}
		else
		{
			if (demoMode)
			{
				showTitle();
			}
			else
			{
				setActiveMenu(mainMenu);
			}
		}
	}

	private final void openLevel()
	{
		// Demo mode only allows level indexes 0 to 2.
		if (demoMode && GameCanvas.levelIndex > 2)
		{
			showTitle();
			return;
		}

		resetProgress();

		// Frees the title image before the new GameScreen is built.
		GMIDlet.images[0] = null;
		System.gc();
		if (inLevel)
		{
			savedLevel = GameScreen.state;
			GameCanvas.unlockedLevel = GameCanvas.levelIndex;
		}
		
		if (GameCanvas.currentScreen != null)
		{
			GameCanvas.currentScreen.quitRequested = true;
			GameCanvas.currentScreen.exit();
		}
		GameCanvas.currentScreen = new GameScreen(this);
		// Menu 8 shows the progress bar, and screenMode 4 lets advanceProgress refresh while the
		// level loads.
		setActiveMenu(buildMenu(8, null));
		screenMode = 4;
	}

	public static final int getLevelCount()
	{
		// When finished is set it returns the highest level index; otherwise it returns at least
		// 1, so a new game lists two levels.
		if (finished)
		{
			return levelCount - 1;
		}
		else
		{
			return Math.max(1, GameCanvas.unlockedLevel);
		}
	}

	public final void saveState(DataOutputStream stream) throws Exception
	{
		writeState(stream);
	}

	public final void loadState(DataInputStream stream) throws Exception
	{
		readState(stream);
	}

	/**
	 * Writes the unlocked level, saved level, coins, score and finished flag, then length-prefixed
	 * extraData followed by extraValue only when extraData is present, then three length-prefixed
	 * blocks.
	 */
	private void writeState(DataOutputStream stream) throws Exception
	{
		stream.writeInt(GameCanvas.unlockedLevel);
		stream.writeInt(savedLevel);
		stream.writeInt(GameCanvas.coins);
		stream.writeInt(GameCanvas.score);
		stream.writeBoolean(finished);

		if (extraData != null)
		{
			stream.writeShort(extraData.length);
			stream.write(extraData);

			stream.writeInt(extraValue);
		}
		else
		{
			stream.writeShort(0);
		}

		// When saveData is null, three empty blocks are written, as readState reads three.
		if (saveData != null)
		{
			if (initialData != null)
			{
				stream.writeShort(initialData.length);
				stream.write(initialData);
			}
			else
			{
				stream.writeShort(0);
			}

			if (saveData != null)
			{
				stream.writeShort(saveData.length);
				stream.write(saveData);
			}
			else
			{
				stream.writeShort(0);
			}

			if (tempData != null)
			{
				stream.writeShort(tempData.length);
				stream.write(tempData);
			}
			else
			{
				stream.writeShort(0);
			}
		}
		else
		{
			stream.writeShort(0);
			stream.writeShort(0);
			stream.writeShort(0);
		}
	}

	/**
	 * A length of zero or below reads no bytes and leaves the existing static array as it is,
	 * without clearing it.
	 */
	private void readState(DataInputStream stream) throws Exception
	{
		GameCanvas.unlockedLevel = stream.readInt();

		savedLevel = stream.readInt();
		GameCanvas.coins = stream.readInt();

		GameCanvas.score = stream.readInt();

		finished = stream.readBoolean();
		short length;
		if ((length = stream.readShort()) > 0)
		{
			extraData = new byte[length];
			stream.readFully(extraData);

			extraValue = stream.readInt();
		}

		if ((length = stream.readShort()) > 0)
		{
			initialData = new byte[length];
			stream.readFully(initialData);
		}

		if ((length = stream.readShort()) > 0)
		{
			saveData = new byte[length];
			stream.readFully(saveData);
		}

		if ((length = stream.readShort()) > 0)
		{
			tempData = new byte[length];
			stream.readFully(tempData);
		}
	}

	public static final void resetProgress()
	{
		progress = 0;
		progressActive = true;
	}

	/**
	 * Only runs while a level is loading or the progress bar is active; reaching 100 ends it and
	 * clears progressActive.
	 */
	public final void advanceProgress(int value)
	{
		if (screenMode == 4 || progressActive)
		{
			if (progress + value >= 100)
			{
				progress = 100;
				progressActive = false;
			}
			else
			{
				progress = progress + value;
			}
			refresh();
		}
	}

	private void paintProgressBar()
	{
		// A 40x4 bar centred horizontally, 8 pixels above the bottom, filled to progress out of
		// 100.
		Unit.drawBar((GameCanvas.screenWidth - 40) / 2, GameCanvas.screenHeight - 8, 40, 4, 255, progress, 100);
	}
	
	/**
	 * Starts a fresh run: clears level, coins and score, drops every stored block except
	 * extraData, and clears the pending flag.
	 */
	private void resetGameData()
	{
		GameCanvas.unlockedLevel = 0;
		GameCanvas.coins = 0;
		GameCanvas.levelIndex = 0;
		GameCanvas.score = 0;
		
		initialData = null;
		saveData = null;
		tempData = null;
		
		hasPending = false;
	}
	
	private boolean isLockedSlot(int slot)
	{
		for (int i = 0; i < lockedSlots.length; i++)
		{
			if (lockedSlots[i] == slot)
			{
				return true;
			}
		}

		return false;
	}
}
