/*
 * Tests the campaign through MenuScreen's commands and keys on the headless emulator that Phone
 * shares: starting, winning and losing levels, continuing from the record kept on the phone, the
 * level lists, the demo's limits and the saved format. Each test begins from Phone.game(), which
 * deletes the record stores and resets the shared static state, so no test depends on another
 * having run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class CampaignTest
{
	/** A new game whose first level is won with the knight at 17 health. */
	private static MenuScreen winFirstLevel() throws Exception
	{
		MenuScreen game = Phone.game();
		Phone.command(game, 102);
		game.onKeyPressed(-7);
		Phone.frames(1);
		GameScreen.playerTeam.first.health = 17;
		Phone.defeat(GameScreen.enemyTeam);
		return game;
	}

	private static int[] levels(MenuState menu)
	{
		int[] ids = new int[menu.commands.size()];
		for (int i = 0; i < ids.length; i++)
		{
			// Level commands have the id 105 plus the level index, so subtracting 105 gives the
			// index.
			ids[i] = ((MenuCommand) menu.commands.elementAt(i)).id - 105;
		}
		return ids;
	}

	@Test
	public void aNewGameStartsLevelOneAndAsksFirstWhenThereIsProgress() throws Exception
	{
		MenuScreen game = Phone.game();
		Phone.command(game, 102);
		assertNotNull(GameCanvas.currentScreen);
		assertEquals(0, GameCanvas.levelIndex);
		assertTrue(MenuScreen.inLevel);

		game = winFirstLevel();
		Phone.command(game, 133);
		Phone.command(game, 12);
		Phone.command(game, 102);
		// With progress kept, command 102 first opens menu 23; confirming it starts over at level
		// 0, drops saveData and gives the knight back its full 50 health.
		assertEquals(23, game.activeMenu.id);
		game.onCommand(game.activeMenu.confirmCommand, game.activeMenu);
		assertEquals(0, GameCanvas.levelIndex);
		assertNull(MenuScreen.saveData);
		assertEquals(50, GameScreen.playerTeam.first.health);
	}

	@Test
	public void aWonLevelOffersTheNextWithTheArmyAndALostOneTheSameAgain() throws Exception
	{
		MenuScreen game = winFirstLevel();
		// After a win menu 26 shows and levelIndex already points at the next level; command 132
		// plays it with the army kept, at 17 health and on tile column 0.
		assertEquals(26, game.activeMenu.id);
		assertEquals(1, GameCanvas.levelIndex);
		Phone.command(game, 132);
		assertEquals(1, GameCanvas.levelIndex);
		assertEquals(17, GameScreen.playerTeam.first.health);
		assertEquals(0, GameScreen.playerTeam.first.tileX);

		game.onKeyPressed(-7);
		Phone.frames(1);
		// A loss keeps levelIndex at 1 and shows the same menu 26; key -7 from it goes to the main
		// menu.
		Phone.defeat(GameScreen.playerTeam);
		assertEquals(26, game.activeMenu.id);
		assertEquals(1, GameCanvas.levelIndex);
		game.onKeyPressed(-7);
		assertSame(game.mainMenu, game.activeMenu);
	}

	@Test
	public void progressKeptOnThePhoneOffersContinueWithTheSavedArmy() throws Exception
	{
		winFirstLevel();
		// restart builds a new MenuScreen over the same record store, so only what was written to
		// the phone carries over.
		MenuScreen game = Phone.restart();
		Phone.command(game, 104);
		assertEquals(2, game.activeMenu.commands.size());
		Phone.command(game, 12);
		MenuCommand first = (MenuCommand) game.activeMenu.commands.elementAt(0);
		assertEquals(103, first.id);
		game.onCommand(first, game.activeMenu);
		assertEquals(1, GameCanvas.levelIndex);
		assertEquals(17, GameScreen.playerTeam.first.health);
	}

	@Test
	public void storyHidesItsSlotsAndARandomLevelIsAnUnlockedOne() throws Exception
	{
		MenuScreen game = Phone.game();
		GameCanvas.unlockedLevel = 13;
		Phone.command(game, 138);
		// With 13 levels unlocked, index 4 and the indices from 12 up are absent from the list.
		assertEquals("[0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11]", java.util.Arrays.toString(levels(game.activeMenu)));
		for (int i = 0; i < 20; i++)
		{
			// Twenty tries cover the random pick: each level chosen is below unlockedLevel and is
			// not entered directly, as inLevel stays false.
			Phone.command(game, 135);
			assertTrue(GameCanvas.levelIndex < 13);
			assertFalse(MenuScreen.inLevel);
		}
	}

	@Test
	public void theLevelMenuRestartsTheLevelOrLeavesIt() throws Exception
	{
		MenuScreen game = Phone.level();
		GameScreen first = GameCanvas.currentScreen;
		// Key -6 opens menu 4 inside the level; -2 and -5 pick its next row, menu 27, and -6 there
		// replaces the screen with a new one of level 0 while the old one is asked to quit.
		game.onKeyPressed(-6);
		assertEquals(4, game.activeMenu.id);
		game.onKeyPressed(-2);
		game.onKeyPressed(-5);
		assertEquals(27, game.activeMenu.id);
		game.onKeyPressed(-6);
		assertNotSame(first, GameCanvas.currentScreen);
		assertTrue(first.quitRequested);
		assertEquals(0, GameCanvas.levelIndex);

		Phone.command(game, 101);
		assertNull(GameCanvas.currentScreen);
		assertSame(game.mainMenu, game.activeMenu);
	}

	@Test
	public void winningTheLastLevelFinishesTheCampaignAndOpensEveryLevel() throws Exception
	{
		MenuScreen game = winFirstLevel();
		GameCanvas.unlockedLevel = 13;
		// Winning this level sets finished and clears saveData; the level list then holds 14
		// commands, and a restart reads finished back from the phone.
		Phone.command(game, 103);
		game.onKeyPressed(-7);
		Phone.frames(1);
		Phone.defeat(GameScreen.enemyTeam);
		assertTrue(MenuScreen.finished);
		assertNull(MenuScreen.saveData);
		assertSame(game.mainMenu, game.activeMenu);
		Phone.command(game, 104);
		assertEquals(14, game.activeMenu.commands.size());
		assertTrue(Phone.restart().finished);
	}

	@Test
	public void theDemoGoesBackToTheTitleForFarLevelsStoryAndTheMainMenu() throws Exception
	{
		MenuScreen game = Phone.game();
		// In the demo, level 105 + 3, command 138 and command 101 each set phase to -1 and leave
		// no screen, while level 105 + 1 still opens.
		game.onStart(true, false);
		game.onKeyPressed(-5);
		game.onKeyPressed(-5);
		Phone.command(game, 105 + 3);
		assertEquals(-1, game.phase);
		assertNull(GameCanvas.currentScreen);
		game.onKeyPressed(-5);
		Phone.command(game, 138);
		assertEquals(-1, game.phase);
		game.onKeyPressed(-5);
		Phone.command(game, 105 + 1);
		assertNotNull(GameCanvas.currentScreen);
		Phone.command(game, 101);
		assertEquals(-1, game.phase);
		assertNull(GameCanvas.currentScreen);
	}

	@Test
	public void progressSurvivesSavingAndLoadingWithAndWithoutAnArmy() throws Exception
	{
		MenuScreen game = Phone.game();
		for (int army = 0; army < 2; army++)
		{
			// One round trip without an army and one with a three-byte one; available() of 0 shows
			// loadState reads exactly what saveState wrote.
			MenuScreen.saveData = MenuScreen.initialData = (army == 1) ? new byte[] { 1, 2, 3 } : null;
			GameCanvas.unlockedLevel = 5;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			game.saveState(new DataOutputStream(bytes));
			GameCanvas.unlockedLevel = 0;
			MenuScreen.saveData = null;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			game.loadState(in);
			assertEquals(0, in.available());
			assertEquals(5, GameCanvas.unlockedLevel);
			assertEquals(army == 1 ? 3 : -1, MenuScreen.saveData == null ? -1 : MenuScreen.saveData.length);
		}
	}
}
