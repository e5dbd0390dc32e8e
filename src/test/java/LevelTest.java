/*
 * Plays level 1 through key presses on Phone.level(), running 60 frames after each key so that
 * walks and animations finish. Checks the reach of a move, attacks and kills, counters by the
 * player and by chance, how long a stun lasts, a tower's lifetime, the enemy's turn and the
 * level's end. The keys are the phone's codes: negative for the arrows and fire, 35 for the pound
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Level 1 played through the keys: units at (0,0), (1,1), (0,2); the tile (2,2) is blocked. The
 * knight's actions are Move, Strike, Shot, Stun, Rally, Tower, Shield, Wait.
 */
public class LevelTest
{
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;

	/**
	 * Works because Node equality compares only the tile, ignoring cost and parent.
	 */
	private static boolean has(int tx, int ty)
	{
		return Unit.reachable.contains(new Node(tx, ty, 0, null));
	}

	@Test
	public void aUnitMovesAlongAPathButNotOntoABlockedOrFarTile() throws Exception
	{
		MenuScreen game = Phone.level();
		Unit archer = GameScreen.playerTeam.first.nextUnit;
		// Choosing the archer's Move fills reachable: (3,1) is in reach, the blocked (2,2) and the
		// far (5,1) are not.
		Phone.keys(game, DOWN, RIGHT, FIRE, FIRE);
		assertTrue(has(3, 1));
		assertFalse(has(2, 2));
		assertFalse(has(5, 1));
		// A confirm on a tile outside reachable leaves the archer at (1,1); a confirm on (3,1)
		// moves it there, with x equal to that tile's screen x, so the walk ends exactly on the
		// tile.
		Phone.keys(game, DOWN, RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE);
		assertEquals(1, archer.tileX);
		assertEquals(1, archer.tileY);
		Phone.keys(game, UP, UP, LEFT, FIRE);
		assertEquals(3, archer.tileX);
		assertEquals(1, archer.tileY);
		assertEquals(MapSprite.toScreenX((short) 3, (short) 1), archer.x);
	}

	@Test
	public void anAttackInRangeDrainsHealthAndKillsButNeedsATarget() throws Exception
	{
		MenuScreen game = Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		Unit raider = GameScreen.enemyTeam.first;
		Phone.place(raider, 1, 0);
		// With the enemy side frozen, only the knight's strike changes health, taking the raider
		// from 50 to 30.
		GameScreen.enemyTeam.frozen = true;
		Phone.keys(game, FIRE, DOWN, FIRE, DOWN);
		// Only 11 frames follow this press, so the hit is checked while flashTimer still runs.
		game.onKeyPressed(FIRE);
		Phone.frames(11);
		assertEquals(30, raider.health);
		assertTrue(raider.flashTimer > 0);
		assertFalse(knight.hasActionLeft());

		// At 10 health the next strike kills the raider, which leaves its side's list.
		raider.health = 10;
		Phone.keys(game, RIGHT, FIRE, DOWN, FIRE, LEFT, FIRE);
		assertFalse(raider.alive);
		assertNull(GameScreen.enemyTeam.first.nextUnit);

		Unit mage = GameScreen.playerTeam.first.nextUnit.nextUnit;
		// An attack with no one in reach finds no candidates, so the mage keeps its action and no
		// attack stays selected.
		Phone.keys(game, DOWN, RIGHT, RIGHT, FIRE, DOWN, FIRE);
		assertTrue(Side.candidates.isEmpty());
		assertTrue(mage.hasActionLeft());
		assertNull(mage.selectedAttack);
	}

	@Test
	public void thePlayerPicksACounterAndTheEnemyCountersByChance() throws Exception
	{
		MenuScreen game = Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		Unit raider = GameScreen.enemyTeam.first;
		Phone.place(raider, 1, 0);
		// When the raider engages, lastActor becomes the knight and the player's counter waits for
		// a key: 30 frames change nothing, then FIRE takes the raider from 50 to 20.
		raider.selectedAttack = Attack.attacks[0];
		raider.engage(knight);
		assertSame(knight, Side.lastActor);
		Phone.frames(30);
		assertEquals(50, raider.health);
		Phone.keys(game, FIRE);
		assertEquals(20, raider.health);
		assertEquals(50, knight.health);

		game = Phone.level();
		knight = GameScreen.playerTeam.first;
		raider = GameScreen.enemyTeam.first;
		Phone.place(raider, 1, 0);
		// A Random whose next always returns 0 makes every roll its lowest value, which here makes
		// the enemy counter: the knight loses health and the raider none.
		GameScreen.random = new Random()
		{
			protected int next(int bits)
			{
				return 0;
			}
		};
		Phone.keys(game, FIRE, DOWN, FIRE, DOWN, FIRE);
		assertEquals(50, raider.health);
		assertTrue(knight.health < 50);
	}

	@Test
	public void aStunEndsAfterItsTurnsAndAStructureExpires() throws Exception
	{
		MenuScreen game = Phone.level();
		Unit raider = GameScreen.enemyTeam.first;
		Phone.place(raider, 2, 0);
		GameScreen.enemyTeam.frozen = true;
		// The stun still holds after two endTurn calls and is gone after the third.
		Phone.keys(game, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
		assertTrue(raider.isAffected());
		raider.endTurn();
		raider.endTurn();
		assertTrue(raider.isAffected());
		raider.endTurn();
		assertFalse(raider.isAffected());

		// passiveUsed, set beforehand, is still true after the tower is built at (1,2) as the
		// fourth player unit; it lives through three turns, dies on the fourth and frees its tile
		// for findSprite with layers 12.
		GameScreen.playerTeam.passiveUsed = true;
		Phone.keys(game, UP, RIGHT, FIRE, UP, UP, UP, FIRE, RIGHT, FIRE);
		assertTrue(GameScreen.playerTeam.passiveUsed);
		Unit tower = GameScreen.playerTeam.first.nextUnit.nextUnit.nextUnit;
		assertTrue(tower.isBuilding);
		assertEquals(1, tower.tileX);
		assertEquals(2, tower.tileY);
		for (int turn = 0; turn < 3; turn++)
		{
			tower.endTurn();
			Phone.frames(1);
		}
		assertTrue(tower.alive);
		tower.endTurn();
		Phone.frames(1);
		assertFalse(tower.alive);
		assertNull(MapSprite.findSprite((short) 1, (short) 2, 12));
	}

	@Test
	public void waitingAndEndingTheTurnLetTheEnemyMoveAndGiveTheTurnBack() throws Exception
	{
		MenuScreen game = Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		Unit raider = GameScreen.enemyTeam.first;
		GameScreen.playerTeam.frozen = true;
		// Wait spends the knight's action; the pound key then ends the turn, state 3 runs the
		// enemy for up to 1000 frames, and state 2 gives actions back.
		Phone.keys(game, FIRE, UP, FIRE);
		assertFalse(knight.hasActionLeft());
		Phone.keys(game, POUND);
		assertEquals(3, GameScreen.state);
		for (int i = 0; i < 100 && GameScreen.state == 3; i++)
		{
			Phone.frames(10);
		}
		assertEquals(2, GameScreen.state);
		assertTrue(raider.tileX + raider.tileY < 10);
		assertTrue(knight.hasActionLeft());
	}

	@Test
	public void theLevelEndsWonOrLostAndGoesBackToTheMenu() throws Exception
	{
		// A win and a loss end alike: no screen and the main menu shown.
		for (int won = 0; won < 2; won++)
		{
			MenuScreen game = Phone.level();
			Phone.defeat(won == 1 ? GameScreen.enemyTeam : GameScreen.playerTeam);
			assertNull(GameCanvas.currentScreen);
			assertSame(game.mainMenu, game.activeMenu);
		}
	}
}
