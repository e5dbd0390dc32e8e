import java.util.Vector;

/**
 * One team: its units, linked through Unit.nextUnit, its attacks (attackList, attackCount) and the
 * flags that its attacks set.
 */
public final class Side
{
	/** The sprites that the current search found. */
	public static Vector candidates = new Vector();
	public static Unit activeUnit;
	public static Unit lastActor;

	public byte teamId;
	public boolean moveReady, passiveUsed, lockedMove, frozen, hasGuard, sealed, isBoosted, hasMoveBonus;
	public short powerTurns;
	public byte attackCount;
	public Attack[] attackList;
	public Unit first;

	public Side(int teamId)
	{
		this.teamId = (byte) teamId;
	}

	public final void addUnit(Unit u)
	{
		u.side = this;
		// Cleared so the unit doesn't bring a chain of its own.
		u.nextUnit = null;
		if (first == null)
		{
			first = u;
			return;
		}
		Unit last = first;
		while (last.nextUnit != null)
		{
			last = last.nextUnit;
		}
		last.nextUnit = u;
	}

	/**
	 * Takes the unit off the list; a unit that was killed scores for the player.
	 */
	public final void removeUnit(Unit u, boolean killed)
	{
		if (first == u)
		{
			first = u.nextUnit;
		}
		// u.nextUnit is left as it is, so a walk standing on u can still go on.
		for (Unit p = first; p != null; p = p.nextUnit)
		{
			if (p.nextUnit == u)
			{
				p.nextUnit = u.nextUnit;
			}
		}
		// Only units of sides other than team 0 score, 10 each.
		if (killed && teamId != 0)
		{
			GameCanvas.score += 10;
		}
	}

	/**
	 * A side-wide attack hits each unit.
	 */
	public final void attackUnit(Attack attack, Unit attacker)
	{
		Unit u = first;
		while (u != null)
		{
			// Taken before the hit, since the hit may take u off the list.
			Unit next = u.nextUnit;
			u.applyAttack(attack, attacker);
			u = next;
		}
	}

	/**
	 * The unit that answers a side-wide attack.
	 */
	public final Unit resolveTarget(Attack attack)
	{
		// The last actor answers when it is on this side; otherwise the first unit, which is null
		// for an empty side.
		return (lastActor != null && lastActor.side == this) ? lastActor : first;
	}

	public final void clearAll()
	{
		moveReady = passiveUsed = lockedMove = frozen = hasGuard = sealed = isBoosted = hasMoveBonus = false;
		powerTurns = 0;
	}

	/**
	 * A side-wide attack reaches this side: codes 18, 19 and 28 raise its flags. True when one of
	 * its units answers it.
	 */
	public final boolean engage(Attack attack)
	{
		// The flags are raised even when no unit answers.
		switch (attack.code)
		{
			case 18:
				isBoosted = true;
				break;
			case 19:
				hasMoveBonus = true;
				break;
			case 28:
				moveReady = true;
				break;
		}
		for (Unit u = first; u != null; u = u.nextUnit)
		{
			// Only the first unit that takes the attack answers it.
			if (u.tryAttack(attack))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The attacks this side can answer attack with, for a unit with energy and attackSlot, or null.
	 */
	public final Attack[] findAttack(Attack attack, short energy, byte slot)
	{
		Vector found = new Vector();
		for (int i = 0; i < attackCount; i++)
		{
			Attack a = attackList[i];
			// Only usable, non-ranged attacks with damage, a zero health field and a cost at slot
			// within energy.
			if (a.damage > 0 && a.usable && !a.isRanged && a.health == 0 && a.cost(slot) <= energy)
			{
				found.addElement(a);
			}
		}
		if (found.isEmpty())
		{
			// null, not an empty array, when nothing fits.
			return null;
		}
		Attack[] result = new Attack[found.size()];
		found.copyInto(result);
		return result;
	}

	public final boolean isAnyReady()
	{
		for (Unit u = first; u != null; u = u.nextUnit)
		{
			if (u.readyToAct)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The unit of this side that the sprite is, else the whole side.
	 */
	public final Object findSprite(MapSprite sprite)
	{
		for (Unit u = first; u != null; u = u.nextUnit)
		{
			if (u == sprite)
			{
				return u;
			}
		}
		return this;
	}

	/**
	 * True while the side has fewer than count units.
	 */
	public final boolean hasSpace(Unit u, int count)
	{
		int n = 0;
		for (Unit p = first; p != null; p = p.nextUnit)
		{
			n++;
		}
		return n < count;
	}
}
