/*
 * Walks the menus with the fire, down and back keys from the title: fire opens menu 12 and then
 * the main menu, the play menu 21 has four commands, its third opens menu 22 with two levels, and
 * back returns one menu at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest
{
	private static final int FIRE = -5, DOWN = -2, BACK = -7;

	@Test
	public void keysWalkTheMenusAndBackGoesToTheMenuBefore() throws Exception
	{
		MenuScreen game = Phone.game();
		game.onKeyPressed(FIRE);
		assertEquals(12, game.activeMenu.id);
		game.onKeyPressed(FIRE);
		assertSame(game.mainMenu, game.activeMenu);

		game.onKeyPressed(FIRE);
		MenuState play = game.activeMenu;
		assertEquals(21, play.id);
		assertEquals(4, play.commands.size());
		game.onKeyPressed(DOWN);
		game.onKeyPressed(DOWN);
		game.onKeyPressed(FIRE);
		assertEquals(22, game.activeMenu.id);
		assertEquals("Level 2", ((MenuCommand) game.activeMenu.commands.elementAt(1)).text);
		assertEquals(2, game.activeMenu.commands.size());
		game.onKeyPressed(BACK);
		assertSame(play, game.activeMenu);
		game.onKeyPressed(BACK);
		assertSame(game.mainMenu, game.activeMenu);

		game.onKeyPressed(DOWN);
		game.onKeyPressed(FIRE);
		MenuState options = game.activeMenu;
		assertEquals(25, options.id);
		for (int i = 0; i < 3; i++)
		{
			// The first three commands of options menu 25 open menus 8, 9 and 10, each closed by
			// back.
			game.onCommand((MenuCommand) options.commands.elementAt(i), options);
			assertEquals(8 + i, game.activeMenu.id);
			game.onKeyPressed(BACK);
			assertSame(options, game.activeMenu);
		}
	}
}
