import java.io.DataInputStream;
import java.io.IOException;

/**
 * An attack or spell of a side, read from "/l". Its template is the sprite of its shot and effect;
 * an attack with health places a structure with that health, which lasts duration turns.
 */
public final class Attack
{
	/**
	 * attacks must be filled from "/l" before initAll and before any GameScreen is built, since
	 * both walk it.
	 */
	public static Attack[] attacks;
	/** The attack of each code, for the effect sprites of status effects. */
	public static Attack[] effects;

	public MapSprite template;
	public MapSprite shot;
	public byte kind, damage, duration, defense, speed, code;
	public short health;
	public boolean isRanged, usable, hasGhost;

	private byte sprite;
	private short price;
	private int bonus;
	private int timer;
	private MapSprite path;

	/**
	 * Fields are read in the record's order: seven bytes, two shorts, then three booleans, 14
	 * bytes per attack.
	 */
	public Attack(DataInputStream in) throws IOException
	{
		kind = in.readByte();
		damage = in.readByte();
		duration = in.readByte();
		defense = in.readByte();
		speed = in.readByte();
		code = in.readByte();
		sprite = in.readByte();
		health = in.readShort();
		price = in.readShort();
		isRanged = in.readBoolean();
		usable = in.readBoolean();
		hasGhost = in.readBoolean();
	}

	public static final void initAll()
	{
		effects = new Attack[32];
		for (int i = 0; i < attacks.length; i++)
		{
			// effects has 32 slots, so a code outside 0..31 throws. When two attacks share a code,
			// the later one in attacks wins.
			effects[attacks[i].code] = attacks[i];
		}
	}

	public static final Attack getEffect(byte code)
	{
		return effects[code];
	}

	/**
	 * Takes the attack's sprite template from the templates of "/fr".
	 */
	public final void preload()
	{
		template = MapSprite.units[sprite];
	}

	/**
	 * The price in energy, less attackSlot percent.
	 */
	public final int cost(byte slot)
	{
		// Integer division rounds down: price 50 with slot 20 costs 50 * 80 / 100 = 40.
		return price * (100 - slot) / 100;
	}

	public final boolean isPassive()
	{
		return damage == 0;
	}

	/**
	 * The damage, half as much again against the attack's own kind, plus what an assisting ally
	 * added.
	 */
	public final byte getPower(byte weaponKind)
	{
		// Damage 9 against its own kind gives 9 + 4 + bonus. The byte cast wraps a sum above 127
		// to a negative value.
		return (byte) (damage + (weaponKind == kind ? damage / 2 : 0) + bonus);
	}

	public final boolean isStun()
	{
		return code == 26;
	}

	/**
	 * True for an attack that can hit only once.
	 */
	public final boolean isSpent()
	{
		return code == 27;
	}

	public final void spend()
	{
		usable = false;
	}

	public final void render(int scrollX, int scrollY)
	{
		if (shot != null)
		{
			shot.render(scrollX, scrollY);
		}
	}

	/**
	 * Moves the shot on; true once it has arrived.
	 */
	public final boolean isDone()
	{
		// A shot that was never launched has timer 0, so it counts as arrived at once.
		if (timer > 0)
		{
			timer--;
			shot.update();
		}
		return timer == 0;
	}

	public final MapSprite findPath(int x1, int y1, int x2, int y2)
	{
		// A shot of its own carries no assist bonus; only assistFrom sets one.
		bonus = 0;
		path = new MapSprite(template);
		// path is a second copy of the template, showing frame 1 at the target while the shot
		// starts at the origin.
		path.alive = true;
		path.x = x2;
		path.y = y2;
		path.setFrame(1);
		return launch(new MapSprite(template), x1, y1, x2, y2);
	}

	public final MapSprite getPath()
	{
		return path;
	}

	public final void setOrigin(int x, int y)
	{
		bonus = 0;
		path = null;
		launch(new MapSprite(template), x, y, x, y);
	}

	public final void assistFrom(int x1, int y1, int x2, int y2, MapSprite actor, int extra)
	{
		launch((actor != null) ? actor : new MapSprite(template), x1, y1, x2, y2);
		bonus = extra;
	}

	private MapSprite launch(MapSprite shot, int x1, int y1, int x2, int y2)
	{
		shot.alive = true;
		shot.x = x1;
		shot.y = y1;
		shot.setFrame(0);
		shot.direction = 0;
		// Each step's velocity is a tenth of the distance, rounded toward zero, for the 10 steps
		// isDone counts down.
		shot.setVelocity((x2 - x1) / 10, (y2 - y1) / 10);
		timer = 10;
		return this.shot = shot;
	}
}
