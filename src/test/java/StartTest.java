/*
 * Starts the game through the emulator bridge and checks the loaded text, attack and level data,
 * then checks the marker getText returns for out-of-range indexes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startEndsOnTheTitleWithTextAndAttacksLoaded() throws Exception
	{
		GMIDlet midlet = Phone.midlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		MenuScreen game = null;
		// Polls up to 200 times at 50 ms, about ten seconds, until the current screen reports
		// phase -1; a null screen or any other phase keeps the loop going.
		for (int i = 0; i < 200 && (game == null || game.phase != -1); i++)
		{
			Thread.sleep(50);
			game = (MenuScreen) Display.getDisplay(midlet).getCurrent();
		}
		assertEquals(-1, game.phase);
		assertTrue(game.showingMessage);
		assertEquals(7, MenuScreen.textTable.length);
		assertEquals("Press any key", MenuScreen.getText(4, 13));
		assertTrue(Attack.attacks.length > 0);
		assertTrue(MenuScreen.levelCount >= 14);
		assertEquals(100, MenuScreen.progress);
	}

	@Test
	public void getTextMarksIndexesOutOfRange() throws Exception
	{
		Phone.game();
		// Each marker holds the requested table, the table count 7 and the entry, so tables 9 and
		// -1 and entry 999 all fall outside.
		assertEquals("!TXT(9/7 :0) ", MenuScreen.getText(9, 0));
		assertEquals("!TXT(4/7 :999) ", MenuScreen.getText(4, 999));
		assertEquals("!TXT(-1/7 :2) ", MenuScreen.getText(-1, 2));
	}
}
