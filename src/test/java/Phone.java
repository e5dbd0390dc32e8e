import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The emulator without a window, as the tests share it.
 */
public final class Phone
{
	public static GMIDlet midlet;

	public static synchronized GMIDlet midlet() throws Exception
	{
		// The emulator is built once per JVM and shared by all tests.
		if (DeviceFactory.getDevice() == null)
		{
			System.setProperty("java.awt.headless", "true");
			Headless h = new Headless();
			Field f = Headless.class.getDeclaredField("emulator");
			// Headless keeps its emulator private, so reflection reaches it. "--rms memory" keeps
			// the record stores in memory.
			f.setAccessible(true);
			((Common) f.get(h)).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			midlet = new GMIDlet();
			MIDletBridge.setCurrentMIDlet(midlet);
		}
		return midlet;
	}

	/**
	 * A game loaded as at a first start, on the title, with no progress saved.
	 */
	public static MenuScreen game() throws Exception
	{
		midlet();
		// listRecordStores returns null when there are none.
		for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
		{
			RecordStore.deleteRecordStore(store);
		}
		// These statics outlive a MenuScreen, so every test resets them.
		MenuScreen.initialData = MenuScreen.saveData = MenuScreen.tempData = null;
		MenuScreen.finished = false;
		GameScreen.storyMode = false;
		GameScreen.state = 2;
		GameCanvas.currentScreen = null;
		return restart();
	}

	/**
	 * The game started again, with what the phone has kept.
	 */
	public static MenuScreen restart() throws Exception
	{
		MenuScreen game = new MenuScreen(midlet);
		game.loadGame();
		return game;
	}

	public static void command(MenuScreen game, int id)
	{
		// A bare command carrying only the id.
		MenuCommand cmd = new MenuCommand(0, 0);
		cmd.id = (short) id;
		game.onCommand(cmd, game.activeMenu);
	}

	/**
	 * Ends the level: every unit of the side dies, and the level's last frames play.
	 */
	public static void defeat(Side side)
	{
		for (Unit u = side.first; u != null; u = u.nextUnit)
		{
			u.dying = true;
		}
		// 60 frames let the dying units finish and the level end.
		frames(60);
	}

	/**
	 * A game in level 1, opened from Select level, at the start of the player's turn.
	 */
	public static MenuScreen level() throws Exception
	{
		MenuScreen game = game();
		game.onKeyPressed(-5);
		game.onKeyPressed(-5);
		command(game, 105);
		game.onKeyPressed(-7);
		frames(1);
		return game;
	}

	/**
	 * Plays frames of the level, as the game's loop does.
	 */
	public static void frames(int count)
	{
		// Stops once the level has closed.
		for (int i = 0; i < count && GameCanvas.currentScreen != null; i++)
		{
			GameCanvas.currentScreen.update();
		}
	}

	public static void keys(MenuScreen game, int... keys)
	{
		for (int key : keys)
		{
			game.onKeyPressed(key);
			// 60 frames after each key let walks and hits finish before the next key.
			frames(60);
		}
	}

	/**
	 * Puts the unit on a tile, as a walk there would leave it.
	 */
	public static void place(Unit u, int tx, int ty)
	{
		u.x = MapSprite.toScreenX((short) tx, (short) ty);
		u.y = MapSprite.toScreenY((short) tx, (short) ty);
		// For a unit with a layer, update moves its hold on the map to the new tile.
		u.update();
	}
}
