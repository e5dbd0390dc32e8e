/*
 * Plays one level on a diamond tile map, loaded from "/m" plus GameCanvas.levelIndex: the column
 * and row counts, tile flags, the player side, an optional saved army replacing the player's
 * units, then the enemy side. GameCanvas.run calls update each frame. It animates units, finishes
 * walks and waits while anything is busy. It then ends the level when a side is empty, starts a
 * pending turn, or runs the enemy's next step. keyPressed moves the player's orders through the
 * modes CURSOR, ACTIONS, MOVE or AIM, then BUSY, and COUNTER picks a counter attack. Units, sides
 * and the cursor are shared through statics, together with the lists Side.candidates and
 * Unit.reachable that units fill.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The level being played: the map, both sides, the turns, the player's orders and the enemy's.
 */
public final class GameScreen
{
	public static Random random;
	public static MapSprite cursor, overlay, hud;
	/** 2 in the player's turn, 3 in the enemy's. */
	public static int state;
	public static boolean storyMode;
	public static GameScreen current;
	/** Set while the level ends: every unit shows its bars. */
	public static boolean exitRequested;
	public static boolean battleMode;
	/**
	 * Half the screen size: this caps the camera margins and centres messages.
	 */
	public static int halfWidth, halfHeight;
	/** The map's drawing origin in map pixels. */
	public static int originX, originY = 60;
	public static TileMap map;
	public static Side playerTeam, enemyTeam;

	/** The level is over and updates no more. */
	public boolean exitFlag;
	public boolean quitRequested;

	/**
	 * BUSY ignores keys until update returns to CURSOR. COUNTER stops update entirely and sends
	 * keys to the choice list.
	 */
	static final int CURSOR = 0, ACTIONS = 1, MOVE = 2, AIM = 3, BUSY = 4, COUNTER = 16;

	private MenuScreen game;
	private int camX, camY;
	private short curX, curY;
	private int mode, previousMode;
	/** The unit being given its orders, in either turn. */
	private Unit selected;
	/**
	 * While set, busy() is true and the unit walks its path one update at a time.
	 */
	private Unit walker;
	/** The unit that is done once the current attack has played. */
	private Unit acting;
	/**
	 * Units that have moved this turn; their action list drops the move choice. Cleared when a
	 * turn begins.
	 */
	private Vector walked = new Vector();
	/**
	 * Holds Attack objects and label strings for the ACTIONS and COUNTER lists; choice indexes
	 * into it.
	 */
	private Vector choices = new Vector();
	private int choice;
	/**
	 * 0 when no turn is pending, else 2 or 3. The turn starts in update only once nothing is busy.
	 */
	private int nextTurn;
	private int enemyStep;
	/**
	 * Frames left before the enemy's next step.
	 */
	private int delay;
	private String message;
	private int messageTimer;
	private int endTimer;
	private boolean won;

	public GameScreen(MenuScreen game)
	{
		this.game = game;
		current = this;
		exitRequested = false;
		halfWidth = GameCanvas.screenWidth / 2;
		halfHeight = GameCanvas.screenHeight / 2;
		for (int i = 0; i < Attack.attacks.length; i++)
		{
			// Each attack takes its sprite template from MapSprite.units before any unit is read.
			Attack.attacks[i].preload();
		}
		playerTeam = new Side(0);
		enemyTeam = new Side(1);
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m" + GameCanvas.levelIndex));
			int columns = in.readByte();
			// 20 map pixels per column: 8 columns give 160.
			originX = 20 * columns;
			map = new TileMap(columns, in.readByte());
			// readFully fills the whole flags array, so the resource must hold one byte per entry
			// of it.
			in.readFully(map.flags);
			game.advanceProgress(30);
			readSide(in, playerTeam);
			// The level's player units are read first even when replaced, which keeps the stream
			// at the enemy side.
			if (MenuScreen.saveData != null)
			{
				loadArmy();
			}
			readSide(in, enemyTeam);
			in.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		game.advanceProgress(100);
		curX = playerTeam.first.tileX;
		curY = playerTeam.first.tileY;
		followCursor();
		// state is static and kept from earlier play, so a level started while it is 3 opens with
		// the enemy's turn.
		startTurn(state != 3);
	}

	private void readSide(DataInputStream in, Side side) throws IOException
	{
		// The layout is: attack count, that many indexes into Attack.attacks, unit count, then the
		// units.
		side.attackList = new Attack[side.attackCount = in.readByte()];
		for (int i = 0; i < side.attackCount; i++)
		{
			side.attackList[i] = Attack.attacks[in.readByte()];
		}
		for (int n = in.readByte(); n > 0; n--)
		{
			side.addUnit(new Unit(in));
		}
	}

	/**
	 * The army of MenuScreen.saveData takes the places of the level's own player units.
	 */
	private void loadArmy() throws IOException
	{
		Unit own = playerTeam.first;
		playerTeam.first = null;
		// The occupant table is emptied so the level's own player units no longer fill tiles.
		map.occupants = new MapSprite[map.occupants.length];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(MenuScreen.saveData));
		for (int n = in.readByte(); n > 0; n--)
		{
			Unit u = new Unit(in);
			// The saved units take the level units' places in order. With 3 level units and 5
			// saved, the last 2 keep the position the Unit constructor gave them; extra level
			// units are dropped.
			if (own != null)
			{
				u.x = own.x;
				u.y = own.y;
				u.setupSprite();
				own = own.nextUnit;
			}
			playerTeam.addUnit(u);
		}
	}

	/**
	 * Writes the player's surviving units for the next level.
	 */
	private void keepArmy() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Vector army = new Vector();
		for (Unit u = playerTeam.first; u != null; u = u.nextUnit)
		{
			// Structures are not carried into the next level.
			if (!u.isBuilding)
			{
				army.addElement(u);
			}
		}
		out.writeByte(army.size());
		for (int i = 0; i < army.size(); i++)
		{
			((Unit) army.elementAt(i)).save(out);
		}
		MenuScreen.initialData = MenuScreen.saveData = bytes.toByteArray();
	}

	public static final void drawBox(int x, int y, int w, int h)
	{
		Graphics g = GMIDlet.graphics;
		g.setColor(0x102850);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static final int randomInt(int n)
	{
		// A bound of zero or less gives 0, since nextInt rejects non-positive bounds.
		return (n > 0) ? random.nextInt(n) : 0;
	}

	public final void exit()
	{
		quitRequested = true;
	}

	/**
	 * The side's turn begins once the current frame is over.
	 */
	public final void startTurn(boolean player)
	{
		nextTurn = player ? 2 : 3;
	}

	private void beginTurn()
	{
		boolean player = nextTurn == 2;
		Side side = player ? playerTeam : enemyTeam;
		Side other = player ? enemyTeam : playerTeam;
		nextTurn = 0;
		// The side whose turn just ended runs endTurn on each unit; next is read before the call,
		// so the walk goes on even if the call changes u's link.
		for (Unit u = other.first; u != null;)
		{
			Unit next = u.nextUnit;
			u.endTurn();
			u = next;
		}
		other.passiveUsed = false;
		if (other.powerTurns > 0)
		{
			other.powerTurns--;
		}
		state = player ? 2 : 3;
		if (player)
		{
			followCursor();
		}
		walked.removeAllElements();
		selected = null;
		mode = CURSOR;
		enemyStep = 0;
		// The enemy's first step waits 15 frames, the time the turn message is shown.
		delay = 15;
		show(GameCanvas.labels[player ? 17 : 18]);
		// structures strike the first enemy in their reach
		for (Unit u = side.first; u != null; u = u.nextUnit)
		{
			// countReachable fills Side.candidates, and each structure with one or more in reach
			// strikes the first of them.
			if (u.isBuilding && u.countReachable(other.teamId == 0 ? 4 : 8) > 0)
			{
				u.attackUnit((Unit) Side.candidates.elementAt(0));
			}
		}
	}

	public final void setMode(int m)
	{
		if (m == COUNTER)
		{
			// The list holds the acting unit's side's answers to the active unit's attack, then a
			// label to decline; the mode before COUNTER comes back after a pick.
			previousMode = mode;
			Unit u = Side.lastActor;
			Attack[] answers = u.side.findAttack(Side.activeUnit.selectedAttack, u.energy, u.attackSlot);
			choices.removeAllElements();
			for (int i = 0; i < answers.length; i++)
			{
				choices.addElement(answers[i]);
			}
			choices.addElement(GameCanvas.labels[19]);
			choice = 0;
		}
		mode = m;
	}

	private void show(String text)
	{
		message = text;
		messageTimer = 25;
	}

	private boolean busy()
	{
		if (walker != null)
		{
			return true;
		}
		for (int s = 0; s < 2; s++)
		{
			for (Unit u = (s == 0 ? playerTeam : enemyTeam).first; u != null; u = u.nextUnit)
			{
				// Any unit that cannot act, such as one still animating, keeps the whole level
				// waiting.
				if (!u.canAct())
				{
					return true;
				}
			}
		}
		return false;
	}

	public final void update()
	{
		if (exitFlag || quitRequested || mode == COUNTER)
		{
			return;
		}
		if (messageTimer > 0)
		{
			messageTimer--;
		}
		// next is read before update, so the walk survives a unit leaving the list.
		for (int s = 0; s < 2; s++)
		{
			Unit u = (s == 0 ? playerTeam : enemyTeam).first;
			while (u != null)
			{
				Unit next = u.nextUnit;
				u.update();
				u = next;
			}
		}
		if (walker != null && walker.advancePath())
		{
			// The finished walker snaps to its tile's centre and counts as moved.
			walker.x = MapSprite.toScreenX(walker.tileX, walker.tileY);
			walker.y = MapSprite.toScreenY(walker.tileX, walker.tileY);
			walked.addElement(walker);
			walker = null;
		}
		if (endTimer > 0)
		{
			// After 40 frames of the end message the level ends; nothing else runs meanwhile.
			if (--endTimer == 0)
			{
				endLevel();
			}
			return;
		}
		if (busy())
		{
			return;
		}
		if (playerTeam.first == null || enemyTeam.first == null)
		{
			// The player wins only if units remain: both sides empty is a loss.
			won = playerTeam.first != null;
			exitRequested = true;
			endTimer = 40;
			show(GameCanvas.labels[won ? 15 : 16]);
			return;
		}
		if (acting != null)
		{
			// The unit whose attack has just played finishes its action here.
			acting.regenerate();
			acting = null;
		}
		if (mode == BUSY)
		{
			mode = CURSOR;
		}
		// A pending turn starts first. Otherwise the enemy steps every delay frames, or the
		// player's turn ends by itself once CURSOR is on and no unit can act.
		if (nextTurn != 0)
		{
			beginTurn();
		}
		else if (state == 3 && --delay <= 0)
		{
			enemyMove();
		}
		else if (state == 2 && mode == CURSOR && !canAnyAct(playerTeam))
		{
			startTurn(false);
		}
	}

	private void endLevel()
	{
		exitFlag = true;
		if (MenuScreen.inLevel)
		{
			if (won)
			{
				try
				{
					keepArmy();
				}
				catch (IOException ex)
				{
				}
				// A win unlocks the next level and moves to it.
				GameCanvas.unlockedLevel = ++GameCanvas.levelIndex;
			}
			SaveManager.saveProgress();
		}
		game.returnToMenu();
	}

	private static boolean canAnyAct(Side side)
	{
		for (Unit u = side.first; u != null; u = u.nextUnit)
		{
			if (!u.isBuilding && u.hasActionLeft())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * One step of the enemy's turn, through the unit's own AI: move towards the nearest player
	 * unit, attack, then wait.
	 */
	private void enemyMove()
	{
		// Enemy steps come 8 frames apart.
		delay = 8;
		Unit u = selected;
		if (u == null)
		{
			// The first non-structure unit with an action left is taken; if there is none, the
			// player's turn is started.
			for (Unit p = enemyTeam.first; p != null && u == null; p = p.nextUnit)
			{
				if (!p.isBuilding && p.hasActionLeft())
				{
					u = p;
				}
			}
			if (u == null)
			{
				startTurn(true);
				return;
			}
			selected = u;
			enemyStep = 0;
		}
		Unit target = nearest(u);
		// Step 0 walks towards the nearest player unit unless next to it, step 1 attacks or else
		// moves, and later steps finish the unit so the next call picks another.
		switch (enemyStep++)
		{
			case 0:
				if (Unit.manhattan(u.tileX, u.tileY, target.tileX, target.tileY) > 1)
				{
					u.findReachable(u.getDefense(), 2);
					Node best = closest(target);
					// Only a planPath result above 1 starts a walk.
					if (best != null && u.planPath(best.x, best.y) > 1)
					{
						walker = u;
					}
				}
				break;
			case 1:
				u.chooseAttackTarget();
				if (!carryOut(u))
				{
					u.chooseMove(Unit.manhattan(u.tileX, u.tileY, target.tileX, target.tileY));
					carryOut(u);
				}
				break;
			default:
				u.regenerate();
				selected = null;
		}
	}

	private Unit nearest(Unit u)
	{
		Unit best = playerTeam.first;
		for (Unit p = best; p != null; p = p.nextUnit)
		{
			// Strict comparison keeps the earliest unit on a tie.
			if (Unit.manhattan(u.tileX, u.tileY, p.tileX, p.tileY) < Unit.manhattan(u.tileX, u.tileY, best.tileX, best.tileY))
			{
				best = p;
			}
		}
		return best;
	}

	/**
	 * The free reachable tile nearest to the target.
	 */
	private static Node closest(Unit target)
	{
		Node best = null;
		for (int i = 0; i < Unit.reachable.size(); i++)
		{
			Node n = (Node) Unit.reachable.elementAt(i);
			// A tile counts as free when findSprite finds nothing on layer mask 12; ties keep the
			// earliest node.
			if (MapSprite.findSprite(n.x, n.y, 12) == null
					&& (best == null || Unit.manhattan(n.x, n.y, target.tileX, target.tileY) < Unit.manhattan(best.x, best.y, target.tileX, target.tileY)))
			{
				best = n;
			}
		}
		return best;
	}

	/**
	 * The enemy unit uses its selected attack: placed, on the whole side, or on the weakest
	 * target in reach. False when it cannot.
	 */
	private boolean carryOut(Unit u)
	{
		Attack attack = u.selectedAttack;
		if (attack == null || !u.canReach(attack))
		{
			return false;
		}
		// A structure attack is placed on the free tile within attack.speed that lies nearest the
		// nearest player unit.
		if (attack.health > 0)
		{
			u.findReachable(attack.speed, 2);
			Node n = closest(nearest(u));
			if (n == null)
			{
				return false;
			}
			u.attackAt(MapSprite.toScreenX(n.x, n.y), MapSprite.toScreenY(n.x, n.y));
			return true;
		}
		if (attack.speed == 0)
		{
			u.engage(null);
			return true;
		}
		if (u.countAttackTargets() == 0)
		{
			return false;
		}
		MapSprite best = (MapSprite) Side.candidates.elementAt(0);
		for (int i = 1; i < Side.candidates.size(); i++)
		{
			MapSprite c = (MapSprite) Side.candidates.elementAt(i);
			// The target with the least health is struck; ties keep the first candidate.
			if (((Unit) c).health < ((Unit) best).health)
			{
				best = c;
			}
		}
		u.engage(best);
		return true;
	}

	public final void moveCamera(int marginX, int marginY)
	{
		MapSprite focus = (selected != null) ? selected : cursor;
		updateCameraView(focus.x, focus.y, marginX, marginY);
	}

	private void followCursor()
	{
		updateCameraView(MapSprite.toScreenX(curX, curY), MapSprite.toScreenY(curX, curY), 40, 40);
	}

	/**
	 * Scrolls so that the point is at least the margins away from the screen's edges.
	 */
	public final void updateCameraView(int x, int y, int marginX, int marginY)
	{
		// Capping the margins at half the screen keeps the two bounds from crossing. Example: x
		// 10, camX 0 and margin 40 give camX 30, so the point is drawn at 40.
		marginX = Math.min(marginX, halfWidth);
		marginY = Math.min(marginY, halfHeight);
		if (x + camX < marginX)
		{
			camX = marginX - x;
		}
		else if (x + camX > GameCanvas.screenWidth - marginX)
		{
			camX = GameCanvas.screenWidth - marginX - x;
		}
		if (y + camY < marginY)
		{
			camY = marginY - y;
		}
		else if (y + camY > GameCanvas.screenHeight - marginY)
		{
			camY = GameCanvas.screenHeight - marginY - y;
		}
	}

	public final void keyPressed(int key, int action)
	{
		if (mode == COUNTER)
		{
			if (pick(action, key))
			{
				Object c = choices.elementAt(choice);
				if (c instanceof Attack)
				{
					// Picking an attack makes it the counter; picking the closing label clears the
					// active unit's waiting instead.
					Side.lastActor.selectedAttack = (Attack) c;
				}
				else
				{
					Side.activeUnit.clearWaiting();
				}
				mode = previousMode;
			}
			return;
		}
		// Orders are taken only in the player's turn, outside BUSY and while the level is not
		// ending.
		if (state != 2 || mode == BUSY || exitFlag || endTimer > 0)
		{
			return;
		}
		if (key == Canvas.KEY_POUND)
		{
			startTurn(false);
			mode = BUSY;
		}
		else if (mode == ACTIONS)
		{
			if (key == -7 || key == -8)
			{
				mode = CURSOR;
			}
			else if (pick(action, key))
			{
				act(choices.elementAt(choice));
			}
		}
		else if (key == -7 || key == -8)
		{
			if (mode != CURSOR)
			{
				actions(selected);
			}
		}
		else if (action == Canvas.FIRE)
		{
			fire();
		}
		else
		{
			// Triples of action, dx and dy; UP from tile (3,2) moves to (2,2). A slot below 0 lies
			// outside the map and is refused.
			int[] steps = { Canvas.UP, -1, 0, Canvas.DOWN, 1, 0, Canvas.LEFT, 0, -1, Canvas.RIGHT, 0, 1 };
			for (int i = 0; i < steps.length; i += 3)
			{
				if (action == steps[i] && map.slot(curX + steps[i + 1], curY + steps[i + 2]) >= 0)
				{
					curX += steps[i + 1];
					curY += steps[i + 2];
				}
			}
			followCursor();
		}
	}

	/**
	 * Moves through the choices; true when one is taken.
	 */
	private boolean pick(int action, int key)
	{
		if (action == Canvas.UP || action == Canvas.DOWN)
		{
			// The list wraps: with 4 choices, UP from 0 gives (0+4-1)%4 = 3.
			choice = (choice + choices.size() + (action == Canvas.UP ? -1 : 1)) % choices.size();
		}
		return action == Canvas.FIRE || key == -6;
	}

	private void actions(Unit u)
	{
		selected = u;
		choices.removeAllElements();
		if (!walked.contains(u))
		{
			choices.addElement(GameCanvas.labels[10]);
		}
		for (int i = 0; i < u.side.attackCount; i++)
		{
			if (u.side.attackList[i].usable)
			{
				choices.addElement(u.side.attackList[i]);
			}
		}
		// The last choice always ends the unit's action and returns to CURSOR.
		choices.addElement(GameCanvas.labels[11]);
		choice = 0;
		mode = ACTIONS;
	}

	private void act(Object c)
	{
		Unit u = selected;
		// The labels are compared by reference, so choices must hold the very strings from
		// GameCanvas.labels.
		if (c == GameCanvas.labels[10])
		{
			u.findReachable(u.getDefense(), 2);
			mode = MOVE;
		}
		else if (c == GameCanvas.labels[11])
		{
			u.regenerate();
			mode = CURSOR;
		}
		else
		{
			Attack attack = (Attack) c;
			if (!u.canReach(attack))
			{
				show(GameCanvas.labels[12]);
				return;
			}
			u.selectedAttack = attack;
			if (attack.health > 0)
			{
				// A structure attack lists reachable tiles within its speed for AIM, much as a
				// move uses the unit's defense.
				u.findReachable(attack.speed, 2);
				mode = AIM;
			}
			else if (attack.speed == 0)
			{
				u.engage(null);
				acting = u;
				mode = BUSY;
			}
			else if (u.countAttackTargets() == 0)
			{
				show(GameCanvas.labels[13]);
			}
			else
			{
				mode = AIM;
			}
		}
	}

	private void fire()
	{
		MapSprite here = MapSprite.findSprite(curX, curY, 12);
		int x = MapSprite.toScreenX(curX, curY);
		int y = MapSprite.toScreenY(curX, curY);
		if (mode == CURSOR)
		{
			if (here != null && here.layer == 4 && !((Unit) here).isBuilding && ((Unit) here).hasActionLeft())
			{
				actions((Unit) here);
			}
			return;
		}
		// The cursor sprite is moved to the tile and tested against the tiles the selected unit
		// can reach.
		boolean inReach = Unit.isUnderFire(cursorAt(x, y));
		if (mode == MOVE && inReach && here == null)
		{
			selected.moveTo(x, y);
			walker = selected;
			mode = BUSY;
		}
		else if (mode == AIM && selected.selectedAttack.health > 0 && inReach && here == null)
		{
			// Placing a structure ends the action at once, without BUSY.
			selected.attackAt(x, y);
			selected.regenerate();
			mode = CURSOR;
		}
		else if (mode == AIM && here != null && Side.candidates.contains(here))
		{
			selected.engage(here);
			acting = selected;
			mode = BUSY;
		}
		else
		{
			show(GameCanvas.labels[12]);
		}
	}

	private MapSprite cursorAt(int x, int y)
	{
		cursor.x = x;
		cursor.y = y;
		cursor.tileX = curX;
		cursor.tileY = curY;
		return cursor;
	}

	public final void paint(Graphics g)
	{
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setColor(0x203040);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (short ty = 0; ty < map.rows; ty++)
		{
			for (short tx = 0; tx < map.columns; tx++)
			{
				int cx = MapSprite.toScreenX(tx, ty) + camX;
				int cy = MapSprite.toScreenY(tx, ty) + camY;
				// Tiles with flag bit 1 are grey; the rest alternate two greens in a checkerboard.
				g.setColor((map.flags[map.slot(tx, ty)] & 1) != 0 ? 0x707070 : ((tx + ty) % 2 == 0 ? 0x58A858 : 0x4C984C));
				g.fillTriangle(cx - 20, cy, cx, cy - 10, cx + 20, cy);
				g.fillTriangle(cx - 20, cy, cx, cy + 10, cx + 20, cy);
			}
		}
		if (mode == MOVE || mode == AIM)
		{
			selected.drawPath(camX, camY);
		}
		cursorAt(MapSprite.toScreenX(curX, curY), MapSprite.toScreenY(curX, curY));
		if (state == 2)
		{
			cursor.render(camX, camY);
		}
		// Units are drawn by ascending tileX+tileY, so those with a larger sum are drawn over
		// those behind them.
		for (int d = 0; d <= map.columns + map.rows; d++)
		{
			for (int s = 0; s < 2; s++)
			{
				for (Unit u = (s == 0 ? playerTeam : enemyTeam).first; u != null; u = u.nextUnit)
				{
					if (u.tileX + u.tileY == d)
					{
						u.render(camX, camY);
					}
				}
			}
		}
		if (state == 2)
		{
			overlay.x = cursor.x;
			overlay.y = cursor.y;
			overlay.render(camX, camY);
		}
		MapSprite here = MapSprite.findSprite(curX, curY, 12);
		if (here != null && here != selected)
		{
			((Unit) here).drawInfo(false);
		}
		if (selected != null)
		{
			selected.drawInfo(true);
		}
		if (game.activeMenu == null)
		{
			Text.drawText(2, GameCanvas.labels[8], 2, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (mode == ACTIONS)
		{
			// The box is as tall as the larger of the unit panel and the choice list.
			drawBox(2, 3, GameCanvas.screenWidth - 4, Math.max(Unit.panelHeight(), choices.size() * Text.fontHeight(0) + 10));
			selected.drawDetails(GameCanvas.screenWidth / 4, 6);
			drawChoices(GameCanvas.screenWidth * 3 / 4, 8);
		}
		else if (mode == COUNTER)
		{
			// the counter panel leaves room for the unit's sprite under its name
			int panel = Unit.panelHeight() + 24;
			Side.lastActor.drawPanel(panel);
			drawChoices(halfWidth, panel + 12);
		}
		if (messageTimer > 0 || endTimer > 0)
		{
			Text.drawText(2, message, halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawChoices(int x, int y)
	{
		for (int i = 0; i < choices.size(); i++)
		{
			Object c = choices.elementAt(i);
			// An attack's name is text 2 times its code in table 0.
			String text = (c instanceof Attack) ? MenuScreen.getText(0, ((Attack) c).code * 2) : (String) c;
			Text.drawText(0, (i == choice ? "> " : "") + text, x, y, Graphics.TOP | Graphics.HCENTER);
			y += Text.fontHeight(0);
		}
	}
}
