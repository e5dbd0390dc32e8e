/*
 * Loads a level and checks three unit rules: the depth bound of the path search, attack damage
 * with side bonuses, and a save-and-load round trip through a byte stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class UnitRulesTest
{
	@Test
	public void thePathSearchStopsAtItsDepth() throws Exception
	{
		Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		knight.findReachable(2, 2);
		for (int i = 0; i < Unit.reachable.size(); i++)
		{
			assertTrue(((Node) Unit.reachable.elementAt(i)).depth <= 2);
		}
		knight.findReachable(3, 2);
		// The same target (3,0) gives 0 when the limit is 2 and 4 when it is 3, so the result
		// depends on the depth passed in.
		assertEquals(0, knight.findPath((short) 3, (short) 0, 2));
		assertEquals(4, knight.findPath((short) 3, (short) 0, 3));
	}

	@Test
	public void attackBonusesAddToTheBasePower() throws Exception
	{
		Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		Unit raider = GameScreen.enemyTeam.first;
		raider.health = 100;
		raider.applyAttack(Attack.attacks[0], knight);
		// A drop of 20 matches the damage MakeData writes for attack 0.
		assertEquals(80, raider.health);
		knight.side.isBoosted = true;
		knight.side.lockedMove = true;
		knight.side.powerTurns = 1;
		raider.applyAttack(Attack.attacks[0], knight);
		// With the three side flags set, the same attack takes 60, from 80 down to 20.
		assertEquals(20, raider.health);
	}

	@Test
	public void aSavedUnitLoadsBackTheSame() throws Exception
	{
		Phone.level();
		Unit knight = GameScreen.playerTeam.first;
		Unit raider = GameScreen.enemyTeam.first;
		raider.selectedAttack = Attack.attacks[3];
		// The knight receives the attack here, and attack 3 has a duration of 2 in MakeData, so
		// the reloaded copy is expected to still report isAffected.
		knight.applyAttack(Attack.attacks[3], raider);
		knight.energy = 33;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		knight.save(new DataOutputStream(bytes));
		Unit copy = new Unit(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(33, copy.energy);
		assertEquals(knight.health, copy.health);
		assertEquals(knight.maxEnergy, copy.maxEnergy);
		assertEquals(knight.x, copy.x);
		assertEquals(knight.y, copy.y);
		assertTrue(copy.isAffected());
	}
}
