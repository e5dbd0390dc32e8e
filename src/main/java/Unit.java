/*
 * Models one battle-map unit or timed structure: it is built from a map or save stream (or from an
 * attack template through spawnChild), keeps its per-turn state in flags reset by endTurn, and is
 * written back by save in the same layout the stream constructor reads. Attacks start in engage or
 * attackAt, finish in update when the attack animation is done, and land on the target through
 * applyAttack, applyDamage or a Side call. Counters are arranged through tryAttack, rollAttack and
 * assist. Movement depends on the static vectors reachable and path, which all units share:
 * findReachable fills reachable, findPath prunes it or builds path from it, and moveTo or planPath
 * then start the walk that advancePath drives. findReachable must run before findPath, because
 * makeNode accepts only tiles already in reachable.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// describes game objects that move and attack
public final class Unit extends MapSprite {

   // additional properties

   public Side    side;           // team owner
   /**
    * Besides ownership, team 0 selects draw layer 4 and any other value layer 8. The same layers
    * are used by the occupancy checks and by attackLayer.
    */
   public byte    team;           // team index (0 = player)
   public byte    kind;           // unit type
   /**
    * Base value for getDefense. Through getDefense it is also the depth limit that moveTo and
    * planPath pass to findPath.
    */
   private byte   defense;
   /**
    * Reduced by the cost of each attack. A maxEnergy of 0 marks a building, so energy stays 0 for
    * buildings.
    */
   public short   energy;
   public short   maxEnergy;
   public short   health;
   public short   maxHealth;
   public byte    status;         // 3 = cannot act
   public byte    rank;
   /**
    * Only read from the stream and written back by save.
    */
   private int    stamina;

   /**
    * applyDamage sets bit 0, and endTurn shifts the bits left, so bit n records a hit n turns ago.
    */
   public byte    flags;          // hit history, shifted left every turn

   /**
    * Set when a walk ends in advancePath or when a stun lands. It is cleared once stunTurns is
    * back at -1, and isReady looks at it.
    */
   private boolean charging;
   private boolean moved;          // already moved this turn
   private boolean acted;          // already acted this turn
   private boolean attacking;      // in attack animation
   /**
    * While true, render draws pendingActor and targetActor around the unit.
    */
   private boolean channeling;

   /**
    * Holds the target's answer from engage. When it is true, update runs the assist branch instead
    * of applying the attack directly.
    */
   public boolean waiting;
   public boolean dying;          // death marked

   private short   stunTurns = -1; // effect duration (-1 = inactive)
   private byte    effectType;     // active status effect code
   /**
    * applyDamage sets it to 20 and update lowers it by one per frame, so the damage text shows for
    * 20 frames.
    */
   public short   flashTimer;     // >0 = damage text countdown
   /**
    * The last amount of damage taken, shown by render. spawnChild seeds it with the attack's power
    * at index 0.
    */
   private short   lastDamage;

   public byte     reserve;
   public byte     speed = 3;
   /**
    * setState stores the facing here, and endTurn and update restore it as the resting frame.
    */
   private int     idleState = 1;  // saved idle animation
   /**
    * Set per kind in the stream constructor. It is the index into getPower when this unit's
    * attacks are rated or applied.
    */
   public byte     weaponKind;
   /**
    * Index passed to Attack.cost when this unit pays for an attack.
    */
   public byte     attackSlot;
   public boolean  readyToAct;

   private boolean shielded;
   private byte    buffTurns;      // buff remaining
   /**
    * Set in resolveTarget. applyAttack adds full power again to the damage when it is set on the
    * unit being hit.
    */
   private boolean wasSupported;
   public boolean  isBuilding;     // structure vs mobile unit
   private boolean canMove = true;
   /**
    * Range used by countReachable. Buildings get 1 from the stream or the attack speed from
    * spawnChild.
    */
   public byte     movePoints;
   /**
    * Amount dealt by attackUnit.
    */
   private byte    damage;
   /**
    * Turns left for a structure. endTurn lowers it, and at 0 the structure dies.
    */
   private byte    countdown;
   private byte    maxCountdown;   // initial countdown value

   /**
    * Chosen by selectAttack, chooseAttackTarget, chooseMove or rollAttack. endTurn nulls it, so
    * one must be chosen again before engage or attackAt.
    */
   public Attack   selectedAttack;
   /**
    * Sprites taken from the attack's findPath and getPath results and drawn while channeling.
    */
   private MapSprite targetActor;
   private MapSprite pendingActor;

   // effect images shown while a status effect is active
   private MapSprite ghost;
   /**
    * Created only when the effect has a ghost image. render draws it under the unit.
    */
   private MapSprite ghostClone;

   // unit or side hit by the current attack
   private Object target;

   public Unit  nextUnit;
   public Gadget spellHaunched;

   /**
    * Reused for every unit. findPath swaps it for a new vector when called with (-1,-1).
    */
   public static Vector reachable  = new Vector();
   /**
    * Holds the nodes from the unit's start tile to the destination, with index 0 as the start.
    */
   public static Vector path       = new Vector();

   /**
    * Static, so one walk is tracked for all units.
    */
   private static byte pathIndex;  // current cell in path list
   /**
    * Screen position of the current waypoint. advancePath compares x and y against it.
    */
   private static int targetX, targetY;

   // ---------------------------------------------------------------------------
   // constructors
   // ---------------------------------------------------------------------------

   public Unit( MapSprite src )
   {
      // spawnChild fills in the unit fields after this call.
      copyFrom( src );
   }

   // create a unit from map data stream
   public Unit( DataInputStream in ) throws IOException
   {
      // The header order is team, kind, defense, maxEnergy, maxHealth, which matches the first
      // writes in save.
      team = in.readByte();
      kind = in.readByte();
      defense    = in.readByte();
      // Current and maximum start equal. A block with tag 3 may later overwrite the current
      // values.
      maxEnergy = energy = in.readShort();
      maxHealth = health = in.readShort();

      // Number of tagged property blocks. Each block starts with a one-byte tag.
      short size = in.readShort();

      int savedX   = 0;
      int savedY = 0;

      // The pre-decrement runs the body exactly size times: size 4 visits 3, 2, 1 and 0. A size of
      // zero or below reads no block.
      while ( --size >= 0 )  {
        // An unknown tag reads only its own byte and no payload.
        switch ( in.readByte() )  {

               case 0:
                  damage = in.readByte();
                  break;

               case 1:
                  status = in.readByte();
                  break;

               case 2:
                  rank = in.readByte();
                  break;

               case 3: // saved game state block
                  // The field order of this block must stay identical to the block 3 writes in
                  // save.
                  energy = in.readShort();
                  health = in.readShort();
                  canMove    = in.readBoolean();
                  moved     = in.readBoolean();
                  charging   = in.readBoolean();
                  acted     = in.readBoolean();
                  stunTurns  = in.readShort();
                  effectType     = in.readByte();
                  status       = in.readByte();
                  countdown       = in.readByte();
                  damage         = in.readByte();
                  lastDamage     = in.readShort();
                  stamina        = in.readInt();
                  shielded        = in.readBoolean();
                  readyToAct      = in.readBoolean();
                  buffTurns    = in.readByte();
                  // Kept in locals and applied after readBase, so these values win over any
                  // position that readBase sets.
                  savedX         = in.readInt();
                  savedY         = in.readInt();
                  break;

               default:
                  break;
            }
        }

      // The base sprite data follows the property blocks in the stream.
      readBase( in );

      // saved position and effect
      if ( savedX != 0 | savedY != 0 )  {
            x = savedX;
            y = savedY;

            // The status images are rebuilt only while a stun or buff is still running. The effect
            // is preloaded before setEffect builds the ghost from its template.
            if ( stunTurns > -1 | buffTurns > 0 )  {
               Attack.getEffect( effectType ).preload();
               setEffect( effectType );
            }
        }

      initialized = true;
      alive      = true;

      setupSprite();

      // Units of team 0 draw on layer 4 and all others on layer 8.
      layer = ( team == 0 )
            ? (byte) 4
            : (byte) 8;

      // A unit with maxEnergy 0 is a building that cannot move and has one move point.
      isBuilding = ( maxEnergy == 0 );
      if ( isBuilding )  {
            canMove  = false;
            movePoints = 1;
        }

      // Each kind sets either weaponKind or attackSlot. Kinds 6, 13 and 14 share slot 20, and
      // kinds not listed keep 0 in both. return and break both end the constructor here.
      switch ( kind )  { case 0:  weaponKind =  5; return;
                    case 1:  attackSlot = 10;    return;
                    case 2:  weaponKind = 16;    return;
                    case 3:  attackSlot =  2;    return;
                    case 4:  weaponKind =  8;    return;
                    case 5:  attackSlot = 16;    return;
                    case 6:
                    case 13:
                    case 14: attackSlot = 20; break;

                    case 8:  weaponKind =  4;    return;

                    default: break;
               }
   }

   // attack from a square (x,y)
   public final void attackAt( int x, int y )
   {
      // A second action in the same turn clears readyToAct and the side's moveReady, and
      // canControl needs at least one of them.
      if ( moved )  {
         readyToAct = false;
            side.moveReady    = false;
        }

      moved     = true;
      attacking    = false;
      // The cost is paid at once here. In the engage path, update charges it when the animation
      // ends.
      energy -= selectedAttack.cost( attackSlot );

      // The structure is placed at the given screen coordinates and belongs to this unit's side.
      spawnChild( side, x, y, selectedAttack );

      // Once a passive attack is used, passiveUsed stays true for the side, and canReach then
      // refuses further passives.
      side.passiveUsed |= selectedAttack.isPassive();
   }

   // generate a structure unit from an attack template
   public static final void spawnChild( Side   side,
                                        int x, int y,
                                        Attack attack )  {
      // Starts from the template sprite, then every stat below is taken from the attack.
      Unit structure = new Unit( attack.template );
      structure.side = side;
      structure.team = side.teamId;
      // A maxEnergy of 0 marks the unit as a building, and bars and panels check for it.
      structure.maxEnergy = 0;
      structure.energy    = 0;

      structure.layer = side.teamId == 0
              ? (byte) 4
              : (byte) 8;

      structure.kind   = attack.kind;
      structure.health = structure.maxHealth
                   = attack.health;

      structure.damage = attack.damage;
      // One turn is added to the duration, so a duration of 3 gives a countdown of 4, and the
      // structure dies on the fourth endTurn that finds it alive.
      structure.countdown = structure.maxCountdown
                      = (byte) ( attack.duration + 1 );

      structure.defense    = attack.defense;
      structure.lastDamage = attack.getPower((byte)0);
      structure.movePoints     = attack.speed;
      structure.isBuilding    = true;

      structure.x = x;
      structure.y = y;

      structure.initialized = true;
      structure.alive      = true;
      structure.setFrame( 0 );

      // Marked as acted, so hasActionLeft is false in the turn it appears.
      structure.acted     = true;

      side.addUnit( structure );
      GameScreen.current.moveCamera( 40, 40 );
   }

   // increase maxEnergy, and energy too when it is full
   public final void raiseMaxEnergy( short val )
   {
      // Buildings are skipped so that maxEnergy stays 0 and still marks them. For example, 50/50
      // plus 10 becomes 60/60, while 40/50 plus 10 becomes 40/60.
      if ( !isBuilding )  {
            if ( energy  == maxEnergy )
                 energy  += val;
            maxEnergy  += val;
        }
   }

   // level up
   public final void levelUp()
   {
      // Capacity grows by a fifth of maxHealth, rounded down. At 100 maxHealth that adds 20.
      addCapacity( maxHealth / 5 );
   }

   // increase maxHealth, and health too when it is full
   public final void addCapacity( int amount )
   {
      // Only a full bar grows with the cap: 80/100 plus 20 becomes 80/120, and 100/100 plus 20
      // becomes 120/120. Buildings are not excluded here.
      if ( health  == maxHealth )
            health += amount;
      maxHealth    += amount;
   }

   // per-unit end of turn
   public final void endTurn()
   {
      // Buildings get canMove set back to false further down.
      canMove = true;

      // A running damage text is cut short and the resting frame is restored.
      if ( flashTimer > 0 )  {
            flashTimer = 0;
            setFrame( idleState );
        }

      // A stun of 2 reads 1, then 0, then -1 on the third endTurn. It is still active at 0, since
      // the test is > -1.
      if ( stunTurns > -1 ) stunTurns--;

      if ( stunTurns == -1 )  {
            charging  = false;
            // The effect images stay while a buff is running and are dropped only when stun and
            // buff are both over.
            if ( buffTurns == 0 )  {
                        ghost = null;
                        ghostClone = null;
                    }
        }

      moved = false;

      // structures expire when their countdown runs out
      if ( isBuilding )  {
         if ( countdown > 0 )  {
                countdown--;

                if ( countdown  == 0
                  && alive )  {
                        dying     = true;

                        // On a free tile the structure is removed now. Otherwise it shows frame 8
                        // and stays marked dying, so update removes it later.
                        if ( !MapSprite.isOccupied( tileX, tileY, layer ) )
                            die();
                        else
                            setFrame( 8 );
                    }
            }

         canMove  = false;
         }

      if ( buffTurns > 0 ) buffTurns--;

      // After three shifts a hit has left the low three bits that hasAllFlags reads.
      flags <<= 1;

      // All per-action state is cleared, so no attack, target or channel sprite carries into the
      // next turn.
      acted     = false;
      attacking    = false;
      channeling = false;
      shielded  = false;
      readyToAct   = false;
      wasSupported    = false;

      selectedAttack = null;
      target = null;
      targetActor = null;
      pendingActor = null;
   }

   // ---------------------------------------------------------------------------
   // rendering
   // ---------------------------------------------------------------------------

   public final boolean render( int scrollX, int scrollY )
   {
      // A dead unit draws nothing and returns false. Layers are drawn bottom to top: ghostClone,
      // the pending channel sprite, the unit, bars or damage text, ghost, attack, done-marker,
      // channel target.
      if ( alive )  {

         if ( ( stunTurns > -1
                    | buffTurns > 0 )
                  && ghostClone != null )
            ghostClone.render( scrollX, scrollY );

         if ( channeling
               && pendingActor != null )
                  pendingActor.render( scrollX, scrollY );
         super.render( scrollX, scrollY );

         // While exitRequested is set, the bars replace the damage text.
         if ( GameScreen.exitRequested )  {
               drawBars( scrollX, scrollY );
            }
                     else  if ( flashTimer > 0 )  {
                        // The text rises as flashTimer falls. At 20 the offset is 0, and at 1 it
                        // sits 19 pixels above frames[0][2].
                        Text.drawText( 2, "-" + lastDamage, x + scrollX,
                                            y + scrollY + frames[0][2]
                                                  - ( 20 - flashTimer ),
                           33 );
                   }

         // status effect visual
         if ( stunTurns > -1
                    | buffTurns > 0 )
            ghost.render( scrollX, scrollY );

         if ( attacking )
            selectedAttack.render( scrollX, scrollY );

         // Living units with nothing left to do get a marker. Offset 0 is used for the player team
         // and 1 for others.
         if ( !hasActionLeft()
              && health  > 0 )  {
            GameScreen.hud.setOffset( team == 0 ? 0 : 1, 0 );
            GameScreen.hud.drawAt( scrollX + x,
                                    scrollY + y + ( frames[0][2] / 2 ) );
        }

         if ( channeling )  targetActor.render( scrollX, scrollY );
        }

      return alive;
   }

   private void drawBars( int scrollX, int scrollY )
   {
      // px is 10 left of x, which centres the 20-wide bars on the unit.
      int px = x + scrollX - 10,
          py = y + scrollY + frames[0][2] - 4;

      drawBar( px, py, 20, 4, 0x00ff0000, health, maxHealth );

      // The energy and countdown bars share one row. Buildings have maxEnergy 0 and draw no energy
      // bar, so only one of the two appears there.
      drawBar( px, py - 8, 20, 4, 0x000000ff, energy,
               maxEnergy );
      drawBar( px, py - 8, 20, 4, 0x0000ff00, countdown,
               maxCountdown );
   }

   // draw name and bars in a screen corner
   public final void drawInfo( boolean left )
   {
      // The left panel sits in the top-left corner. The right panel is anchored 50 pixels from the
      // right edge near the bottom, with its name right-aligned by anchor 24.
      int px = 5, py = 2;

      if ( !left )  {
            px =   GameCanvas.screenWidth
                       - 10 - 40;

            // Space is reserved below py for the name, two bar rows and the gaps between them.
            py =   GameCanvas.screenHeight
                       - 4 - 4 - 3
                       - Text.fontHeight( 2 )
                       - 8 - 6;
            Text.drawText( 2, getName(), GameCanvas.screenWidth - 5, py, 24  );
         } else  {
            Text.drawText( 2, getName(), 5, 2, 20  );
        }

      py += Text.fontHeight( 2 ) + 2;

      drawBar( px, py, 40, 4, 0x00ff0000, health, maxHealth );
      py += 7;
      drawBar( px, py, 40, 4, 0x000000FF, energy, maxEnergy );
      // Drawn on the same row as energy. drawBar skips whichever of the two has a maximum of 0.
      drawBar( px, py, 40, 4, 0x0000FF00, countdown, maxCountdown );

   }

   // generic horizontal bar
   public static final void drawBar( int  x, int y,
                                     int w, int h,
                                     int col,
                                     int value, int max )
   {
      // A maximum of 0 draws nothing, which is how buildings skip the energy bar and units without
      // a countdown skip the countdown bar.
      if ( max == 0 ) return;

      // Multiplying before dividing keeps precision: value 30, w 20, max 100 gives 6 pixels.
      int width = value * w / max;

      GMIDlet.graphics.setColor( col );

      // The outline is w+3 wide and the fill starts 2 pixels inside it.
      GMIDlet.graphics.drawRect( x, y, w + 3, h );

      GMIDlet.graphics.fillRect( x + 2, y + 2,
                            width, h - 3 );
   }

   // multi-line detail panel for selected unit, returns the next y
   public final int drawDetails( int cx, int py )
   {
      // The unit name is wrapped to half the screen width minus margins, and at most the first two
      // lines are drawn.
      int innerW = ( GameCanvas.screenWidth - 8 ) / 2;
      String[] lines = MenuState.wrapText(
                             MenuScreen.getText( 1, kind ),
                                               innerW, 2 );
      int lineY;

      // A single line is drawn one font line down and vertically centred (anchor 3), so the rows
      // below start at the same y as in the two-line case.
      if ( lines.length == 1 )  {
            lineY = py + Text.fontHeight( 2 );
            Text.drawText( 2, lines[0], cx, lineY, 3 );
         } else  {
            Text.drawText( 2, lines[0], cx, py, 17 );
            lineY = py + Text.fontHeight( 2 );
            Text.drawText( 2, lines[1], cx, lineY, 17 );
        }

      lineY += Text.fontHeight( 2 ) + 3;

      Text.drawText( 0, "" + health, cx, lineY, 17 );
      lineY += Text.fontHeight( 0 );
      drawBar( cx - 20, lineY, 40, 4, 0x00FF0000, health, maxHealth );
      lineY += 7;

      // Mobile units show energy and structures show their countdown. Otherwise a 7-pixel gap
      // keeps the panel height the same.
      if ( maxEnergy > 0 )  {
         drawBar( cx - 20, lineY, 40, 4, 0x000000FF, energy, maxEnergy );
            lineY += 7;
            Text.drawText( 0, "" + energy, cx, lineY, 17 );
         } else if ( countdown > 0 )  {
         drawBar( cx - 20, lineY, 40, 4, 0x0000ff00, countdown, maxCountdown );
            lineY += 7;
            Text.drawText( 0, MenuScreen.getText( 2, 5 ) + ": " + countdown, cx, lineY, 17 );
        }
         else  lineY += 7;

      // Returns the y just below the last text, plus spacing.
      return lineY + ( Text.fontHeight( 0 ) + 5 );
   }

   public static final int panelHeight()
   {
      // Does not depend on the unit, so a panel can be sized before any unit is drawn.
      return Text.fontHeight( 2 ) * 2 + 3
              + Text.fontHeight( 0 ) * 2 + 8 + 6 + 5;
   }

   // draw a marker on every reachable tile
   public final void drawPath( int  xOff,
                               int offset )
   {
      // Isometric projection: tile (tx,ty) maps to x = originX + 20(ty−tx) and y = originY +
      // 10(ty+tx) + 10. Tile (2,3) lands 20 right and 60 down from the origin.
      for ( int i = 0; i < reachable.size(); i++ )  {
         Node node = (Node) reachable.elementAt(  i );
         short tx     = node.x,
               ty     = node.y;
         GMIDlet.drawImage( 6,
                      GameScreen.originX + 20 * ( ty - tx ) + xOff,
                      GameScreen.originY + 10 * ( ty + tx ) + 10 + offset, 3 );
      }
   }

   // ---------------------------------------------------------------------------
   // AI / behaviour / status
   // ---------------------------------------------------------------------------

   // update unit state each frame
   public final void update()
   {
      // The base update runs first, so animation state is current before the checks below.
      super.update();

      // When the attack animation ends, the cost is charged and the hit is resolved once, since
      // attacking is cleared straight away.
      if ( attacking && selectedAttack.isDone() )  {
            energy -= selectedAttack.cost( attackSlot );
            attacking     = false;

            // A second action in one turn clears readyToAct and moveReady, the same rule as in
            // attackAt.
            if ( moved )  {
                  readyToAct = false;
                  side.moveReady    = false;
              }

            moved      = true;

            // Without a pending answer, the hit lands directly on a Unit through applyAttack or on
            // a whole Side through attackUnit.
            if ( !waiting )  {
               if ( target instanceof Unit )
                  ((Unit) target).applyAttack( selectedAttack, this );
               else
                  ((Side ) target).attackUnit( selectedAttack,
                                                    this );
            } else  { // ally assist

               // The defender answers through assist at half this unit's power: a power of 30
               // passes 15.
               channeling = true;
               targetActor   = selectedAttack.shot;

               Unit defender;

               if ( target instanceof Unit )
                  defender = ( (Unit) target );
               else
                  defender = ((Side) target ).resolveTarget(
                                                           selectedAttack );

               defender.assist( this, targetActor,
                                           selectedAttack.getPower( kind ) / 2 );
            }

            // Any attack with positive power releases the side's lockedMove and frozen.
            if ( selectedAttack.getPower( kind ) > 0 )  {
                  side.lockedMove = false;
                  side.frozen = false;
              }
         }

      // The effect images animate while a stun or buff runs. Only buff images are moved to the
      // unit; stun images stay where setEffect put them.
      if ( stunTurns > -1
                  | buffTurns > 0 )  {
         ghost.update();
         if ( ghostClone != null ) ghostClone.update();

         // buff images follow the unit
         if ( buffTurns > 0 )  {
            ghost.x = x;
                ghost.y = y;
            if ( ghostClone != null )  {
               ghostClone.x = x;
               ghostClone.y = y;
               }
            }
         }

      if ( flashTimer > 0 ) flashTimer--;

      // A unit marked dying is removed here, and nothing more is done this frame.
      if ( dying )  {
         die();
         return;
         }

      // A direction of -1 shows the resting frame saved by setState.
      if ( direction == -1 )
        setFrame( idleState );

   }

   // update only when the tile is not occupied
   public final void tickIfVisible()
   {
      // While another sprite holds this tile on the unit's layer, the whole update is skipped,
      // including the dying removal.
      if ( !MapSprite.isOccupied( tileX, tileY, layer ) )
            update();
   }

   // remove this unit from its side
   public final void die()
   {
      // removeUnit is told whether the unit died from damage before dying is cleared. endTurn then
      // resets the turn state, and notifyDone may free the tile.
      alive = false;
      side.removeUnit( this, dying );
      dying = false;
      endTurn();
      notifyDone();
   }

   // free tile once the countdown has run out
   public final void notifyDone()
   {
      // Frees the tile whenever countdown is 0, which covers expired structures and units that
      // never had a countdown.
      if (countdown == 0)
         MapSprite.releaseTile( tileSlot );
   }

   // hit another unit with this unit's damage
   public final void attackUnit( Unit target )
   {
      // A hit made while canMove is true clears readyToAct. canMove is set to true afterwards in
      // either case.
      if ( canMove ) readyToAct = false;
      canMove = true;

      target.applyDamage( damage );

      // Turns toward the target using the x minus target offset, then plays attack state 6.
      step( x - target.x, y - target.y, 0 );
      setState( 6 );

   }

   // start the selected attack against the given sprite (or the whole side)
   public final void engage( MapSprite actor )
   {
      // The result is this unit itself for a damaging attack when the side is frozen or has a
      // ready unit, otherwise a sprite on the target side, or the whole Side when there is no
      // actor.
      target = resolveTarget( actor );
      if ( actor != null )
            step( x  - actor.x,
                   y - actor.y, 0 );

      Side.activeUnit = this;
      side.passiveUsed |= selectedAttack.isPassive();
      attacking    = true;

      // Codes 16 to 25 set side or unit effects when the attack starts. Each case casts target to
      // the type that code is aimed at.
      switch ( selectedAttack.code )  {

               case 16:  ((Side ) target).hasGuard = true; break;

               case 17: side.lockedMove = true; break;

               case 20: ((Side ) target).frozen = true; break;

               case 21: ((Side )target).clearAll();   break;

               case 22: side.powerTurns = selectedAttack.duration; break;

               // getDefense adds the base defense once more while shielded is set.
               case 23: ((Unit ) target).shielded      = true; break;

               // getDefense subtracts half the defense while buffTurns is above 0.
               case 24:
                  ((Unit ) target).buffTurns
                           = selectedAttack.duration;
                  ((Unit ) target).setEffect(
                            selectedAttack.code );
                  break;

               case 25: side.sealed     = true; break;

               default: break;
           }

      setState( 6 );

      // A unit target receives its channel sprites from the attack, and its tryAttack result
      // decides whether this unit waits for an answer.
      if ( target instanceof Unit )  {

         ((Unit ) target).channeling = true;
            ((Unit ) target).targetActor =
                              selectedAttack.findPath( x, y,
                                                             ((Unit ) target).x,
                                                             ((Unit ) target).y );
            ((Unit ) target).pendingActor  = selectedAttack.getPath();

           waiting =  ((Unit ) target).tryAttack( selectedAttack );
           return;
        }

      // A side target gets the attack starting from this unit's position, and the side's engage
      // result sets waiting.
      selectedAttack.setOrigin( x, y );
      waiting = ((Side ) target).engage( selectedAttack );
   }

   // assist another unit (by attacking together)
   public final void assist( Unit  ally,
                                       MapSprite actor,
                             int damage             )
   {
      // Called on the defender with ally set to the original attacker. The defender plays its own
      // selectedAttack toward the attacker, and its next update resolves that attack against the
      // attacker.
      attacking    = true;
      channeling = false;
      targetActor      = null;
      target      = ally;
      setState( 6 );
      selectedAttack.assistFrom( x, y, ally.x,
                                                 ally.y,  actor, damage );

   }

   // attempt a counter attack against the given attack
   public final boolean tryAttack( Attack  attack )
   {
      // No answer is possible when the unit cannot be controlled, its side is frozen, the attack
      // is ranged, or the unit is aiming at itself.
      if ( !canControl()
               || side.frozen
               || attack.isRanged
               || target == this )  return false;

      Attack[] answers;

      // findAttack returns the answers this unit can afford with its energy and slot, or null.
      if ( ( answers = side.findAttack( attack, energy,
                                            attackSlot ) ) != null )  {

         // Computer units decide by chance. For the player, the screen switches to COUNTER mode
         // and true is returned, so the attacker waits for the choice.
         if ( team  != 0 )
            return rollAttack( answers, attack.isStun() );

         // player chooses
         Side.lastActor = this;
         GameScreen.current.setMode( GameScreen.COUNTER );
         return true;
        }

      return false;
   }

   // attack selection for ai behaviour
   public final void selectAttack( byte index )
   {
      // Clears the channel sprites and takes the attack from the global table by index.
      targetActor = null;
      channeling = false;
      selectedAttack = Attack.attacks[ index ];

   }

   // random choice whether the computer counters
   private boolean rollAttack( Attack[]  answers,
                               boolean stun )
   {
      final int threshold;

      // less energy left, lower chance
      threshold = 50 - ( ( maxEnergy - energy ) / 10 ) * 10;

      if ( stun )  {
            // A stun attack is countered 70% of the time whatever the energy loss.
            if ( GameScreen.randomInt( 100 ) < 70 )  {

                // The first answer returned by findAttack is used.
                selectedAttack = answers[0];

                if (targetActor != null)
                     targetActor.direction = -1;

                Side.lastActor = this;
                return true;
            }
        } else  if ( GameScreen.randomInt( 100 ) < threshold )  {

         selectedAttack = answers[0];

         if (targetActor != null)
              targetActor.direction = -1;

         Side.lastActor = this;
               return true;
        }

      return false;
   }

   // choose an attack for the computer player
   public final void chooseAttackTarget()
   {
      // 70% of the time the strongest attack by getPower(weaponKind) is taken, which must pass
      // isValidTarget and be usable. If none rates above 0, selectedAttack becomes null.
      if ( GameScreen.randomInt( 100 ) < 70 )  {

         // strongest usable attack
         Attack best = null;
         byte val = 0;

         for ( int i = 0; i < side.attackCount; i++ )  {

            Attack attack;
            if ( ( attack = side.attackList[ i ] ).usable
                       && isValidTarget( attack )
                        && attack.getPower( weaponKind ) > val )  {
                  best = attack;
                  val    = attack.getPower(  weaponKind );
               }
         }

         selectedAttack = best;
         return;
      }

      // random selection
      byte slot = (byte) GameScreen.randomInt( side.attackCount );

      Attack attack;

      if ( ( attack = side.attackList[ slot ] ).usable
                    && canReach( attack ) )  {
         selectedAttack = side.attackList[ slot ];
         return;
      }

      // otherwise take the next valid one
      int cnt = side.attackCount;
      // The fallback tries each of the other attackCount-1 slots once, wrapping at the end. If none
      // is valid, selectedAttack stays as it was.
      while ( --cnt  > 0)
            {

         // The slot wraps to 0 after the last attack.
         if ( ++slot >= side.attackCount ) slot = 0;

         if ( side.attackList[ slot ].usable
                      && isValidTarget(
                   side.attackList[ slot ] ) )  {
                  selectedAttack = side.attackList[ slot ];
                  break;
        }
      }
   }

   // choose the strongest attack with at least the given speed
   public final void chooseMove( int minSpeed )
   {
      int val = 0, bestIndex = -1;

      for ( int i = 0; i < side.attackCount; i++ )  {
         Attack attack = side.attackList[ i ];
         // The best candidate is picked by getPower(kind) and must have speed at least minSpeed.
         // The usable flag is not checked here.
         if ( isValidTarget( attack )
               && attack.getPower( kind ) > val
                  && attack.speed >= minSpeed )  {

                  val = side.attackList[ i ].getPower( kind );
             bestIndex = i;
            }
        }

      // Reached when an attack qualified. The random pick below only runs when none did.
      if ( bestIndex != -1 )  {
            selectedAttack = side.attackList[ bestIndex ];
            return;
        }

      // 80% of the time an attack is drawn at random. In the other 20%, selectedAttack is left as
      // it was.
      if ( GameScreen.randomInt( 100 ) < 80 )  {

         byte slot = (byte) GameScreen.randomInt( side.attackCount );

         Attack attack;
         if ( ( attack = side.attackList[ slot ] ).usable
                       || !canReach( attack ) )  {

            // take the next valid one
            int cnt = side.attackCount;
            while ( --cnt  > 0)
                  {

               if ( ++slot >= side.attackCount ) slot = 0;

               if ( !side.attackList[ slot ].usable
                            && isValidTarget( side.attackList[ slot ] ) )  {
                        selectedAttack = side.attackList[ slot ];
                         break;
               }
            }
            return;
         }

         selectedAttack = side.attackList[ slot ];
      }

   }

   // check if an attack may be used now
   private boolean isValidTarget( Attack attack  )
   {
      // Besides range and cost, each of codes 16, 17, 20 and 22 is refused while its effect is
      // already in force. Codes 16 and 20 are checked against the player team and codes 17 and 22
      // against the unit's own side.
      if ( !canReach( attack ) ) return false;

      if ( GameScreen.playerTeam.hasGuard
              && attack.code == 16 )  return false;
      if ( side.lockedMove
              && attack.code == 17 )  return false;
      if ( GameScreen.playerTeam.frozen
              && attack.code == 20 )  return false;
      if ( side.powerTurns > 0
              && attack.code == 22 )  return false;

      return true;
   }

   public final boolean canAct()
   {
      // False during the attack animation or while waiting for an answer.
      return !( attacking | waiting );
   }

   // move along the path, true once the end is reached
   public final boolean advancePath()
   {
      // Closer than 3 pixels on both axes counts as reaching the waypoint.
      if ( x  > targetX - 3
                     && x < targetX + 3
                  && y > targetY - 3
                     && y < targetY + 3 )  {

         // Moves on to the next waypoint, or ends the walk when the path is used up.
         pathIndex++;

         if ( pathIndex  < path.size() )  {

                  targetX = toScreenX( ((Node) path.elementAt(
                                        pathIndex ) ).x,
                                       ((Node) path.elementAt(
                                        pathIndex ) ).y );

                  targetY = toScreenY( ((Node) path.elementAt(
                                        pathIndex ) ).x,
                                       ((Node) path.elementAt(
                                        pathIndex ) ).y );

                  updateDirection();
                  return false;

             } else  {
               // Stops the unit and shows its resting frame facing 0 or 1.
               setVelocity( 0, 0 );

               setFrame( direction % 2 );

            // A second walk in the same turn clears readyToAct. charging records that the unit has
            // walked.
            if ( charging )
                  readyToAct = false;
            charging = true;
            return true;
         }

       } else  {
         updateDirection();
      }

      return false;
   }

   // update step toward waypoint
   private void updateDirection()
   {
      int dx  = targetX - x,
          dy = targetY - y;

      // About 3 pixels per step. For dx 30 and dy −40 the distance is 50, steps is 16, and the
      // integer divisions give stepX 1 and stepY −2.
      final int steps = isqrt( dx * dx + dy * dy ) / 3;

      if ( steps == 0 )  {
          stepY = 0;
          stepX = 0;
        } else  {
            stepX = dx / steps;
            stepY = dy / steps;
        }

      // step receives the negated deltas, the same x minus target sign that attackUnit and engage
      // use.
      step( -stepX, -stepY, 2 );
   }

   // integer square root, found bit by bit
   public static final int isqrt( int val )
   {
      int shift;

      // Negative input returns −1 and zero returns 0.
      if ( val  < 0 ) return -1;

      if ( val  == 0 ) return 0;

      // Inputs 1 and 2 start from a shift of 2: 4 is too big, then 1 fits, so the result is 1.
      if ( val  <= 2 )  {
         shift = 2;
        } else  {
         // Builds the root one bit at a time from 2^15 down, keeping each bit whose square still
         // fits. For 50 this gives 7, because 49 ≤ 50 < 64.
         shift = 1 << ( 15 );
      }

      int px = 0, py;

      while ( shift  != 0 )  {
         if (( py = ( px + shift ) * ( px + shift ) ) <= val ) px += shift;
            // An exact square returns early, so 49 returns 7 as soon as 7·7 is tried.
            if ( py  == val ) return px;
         shift >>= 1;
      }

      return px;
   }

   // defense value with buffs applied, also used as path length
   public final int getDefense()
   {
            // For defense 6 with a shield, a running buff and the side's move bonus, the result is
            // 6 + 6 − 3 + 1 = 10.
            return defense
                       + ( shielded   ? defense : 0 )
                       - ( buffTurns > 0? defense / 2 : 0 )
                       + ( side.hasMoveBonus    ? 1 : 0 );

   }

   // get name of this unit
   public final String getName()
   {
      // Text table 1 is indexed by kind.
      return MenuScreen.getText( 1, kind );
   }

   // name of the selected attack
   public final String getAttackName()
   {
      // Text table 0 is read at twice the attack code. With no attack selected, an empty string is
      // returned.
      return selectedAttack != null ? MenuScreen.getText( 0, selectedAttack.code * 2 ) : "";
   }

   // layer of the side the selected attack is aimed at
   private byte attackLayer()
   {
      // Ranged attacks aim at the unit's own side's layer, and all others at the opposing layer.
      if ( selectedAttack.isRanged ) return team == 0 ? (byte) 4 : 8;
         return team != 0 ? (byte) 4 : 8;
   }

   // get target for current attack
   private Object resolveTarget( MapSprite occupant )
   {
      Side targetSide;

      // Ranged attacks pick the own side, and others pick the opposing team.
      if ( selectedAttack.isRanged )
                  targetSide = side;
      else if ( team == 0 )
               targetSide = GameScreen.enemyTeam;
            else
               targetSide = GameScreen.playerTeam;

      final boolean hasSupport = side.isAnyReady();
      // Set when the side has a guard but no ready unit. applyAttack reads it when this unit is
      // hit.
      wasSupported = side.hasGuard
                    && !hasSupport;

      // A damaging attack turns back on this unit while its side is frozen or has a ready unit.
      if (selectedAttack.damage > 0 && ( side.frozen || hasSupport ) )  {
         return this;
        }
      else
                  if ( occupant != null ) {
          return targetSide.findSprite( occupant );
      }
      else {
          return targetSide; }
   }

   public final boolean isReady()
   {
      // False at status 3, and while charging unless readyToAct is set and no stun is running. For
      // example, charging with readyToAct true and stunTurns −1 is ready.
      return !( charging && ( !readyToAct || stunTurns != -1 ) || status == 3 );
   }

   // check if at least one attack is affordable
   public final boolean canAffordAttack()
   {
      // The usable flag is not checked, only whether some attack's cost fits the current energy.
      for ( int i = 0; i < side.attackCount; i++ )  {
         if ( side.attackList[ i ].cost( attackSlot ) <= energy )
            return true;
        }

      return false;
   }

   public final boolean isFinished()
   {
      // True when the unit cannot move, or when it is a building with readyToAct set.
      return !( canMove && ( !readyToAct || !isBuilding ) );
   }

   private boolean canControl()
   {
      // False only after the unit has moved while both its own readyToAct and the side's moveReady
      // are false.
      return !( moved && !readyToAct && !side.moveReady );
   }

   public final boolean canUseAttack()
   {
      return canControl() && side.attackCount > 0
                && canAffordAttack();
   }

   public final boolean canReach( Attack attack )
   {
      // This repeats the canControl test. It also requires the attack cost to fit within energy, and a
      // passive attack is refused once the side has used its passive.
      return !( moved && !readyToAct && !side.moveReady )
               && attack.cost( attackSlot ) <= energy
                 && !( attack.isPassive() && side.passiveUsed );
   }

   public final boolean hasActionLeft()
   {
      // An action needs health left and none taken this turn. In battle mode an enemy unit also
      // needs the player team to have space for it, with argument 4.
      return ( isReady()
                 || canUseAttack()
                 || isFinished() )
               && !acted
                  && health > 0
                     && ( !GameScreen.battleMode
                         || team == 0
                        || GameScreen.playerTeam.hasSpace( this, 4 ) );
   }

   // check if the side has an answer to the given attack
   public final boolean hasTargetFor( Attack  attack )
   {
      // The same findAttack test as tryAttack, without the random roll or the mode change.
      return canControl()
                  && side.findAttack( attack, energy,
                                                attackSlot ) != null;
   }

   // true when hit in each of the last three turns
   public final boolean hasAllFlags()
   {
      return ( flags & 7 ) == 7;
   }

   public final void clearWaiting()
   {
      waiting = false;
   }

   // check if a sprite stands on a reachable tile
   public static final boolean isUnderFire( MapSprite target )
   {
      // Depends on the last fill of reachable, from findReachable or countAttackTargets.
      for ( int i = 0; i < reachable.size(); i++ )  {
         if ( ((Node )reachable.elementAt(i))
                      .contains( target.tileX, target.tileY ) )
            return true;
        }

      return false;
   }


   // set animation sequence
   private void setState( int stateId )
   {
      // Facing values above 1 are folded into 0 or 1, so 3 becomes 1. The frame is facing plus
      // state: attack state 6 facing 1 gives frame 7.
      if ( direction  != -1 )  {
          if ( direction  > 1 ) direction  %= 2;
            idleState = direction;
            setFrame( direction + stateId );
            return;
        }

      // Without a facing, the resting frame becomes 1 and the state number is used as the frame
      // directly.
      idleState = 1;
      setFrame( stateId );

   }

   private void applyDamage( short damage )
   {
      // Clears the shared candidate list left by countReachable or countAttackTargets.
      Side.candidates.removeAllElements();

      lastDamage    = damage;
      // Health can drop below zero before the clamp below. The damage text shows the full amount
      // taken.
      health -= damage;
      // Counts as a hit this turn even when the damage is 0.
      flags |= 1;

      if ( damage > 0 )  {
        flashTimer     = 20;
         }

      // Health is what lethal damage drains. Reaching zero clamps it and marks the
      // unit dying, and the removal happens in the next update.
      if ( health <= 0 )  {
              health  = 0;
         dying = true;
            setState( 0 );
            return;
        }

      // A unit that survives plays hit state 4.
      setState( 4 );
   }

   // apply attack from attacker to this unit
   public final void applyAttack( Attack attack, Unit attacker )
   {
      // Code 30 against a sealed side deals no damage and calls startTurn(true) instead.
      if ( attack.code == 30
               && side.sealed )  {
         GameScreen.current.startTurn( true );
         return;
        }

      // Power is rated by the attacker's weaponKind, and each bonus adds to it. Power 20 with a
      // boost, lockedMove and power turns gives 20 + 10 + 20 + 10 = 60.
      short power = attack.getPower( attacker.weaponKind );

      lastDamage = power;

      if ( attacker.side.isBoosted )
            lastDamage += power / 2;

      if ( attacker.side.lockedMove
                || wasSupported )  {
         lastDamage += power;
      }

      if ( attacker.side.powerTurns > 0 )
            lastDamage += power / 2;

      // The hit ends any wait for a counter, and the channel display is cleared.
      waiting    = false;
      channeling = false;

      // A stun starts its duration and charging, and takes its images from the attacker's selected
      // attack code. Otherwise a spent attack is marked through spend.
      if ( attack.isStun() )  {
         stunTurns    = attack.duration;
         charging   = true;
         setEffect( attacker.selectedAttack.code );
     } else  if ( attack.isSpent() )  {
         attack.spend();
     }

      targetActor  = null;

      applyDamage( lastDamage );
   }

   // start a status effect and create its images
   private void setEffect( byte code )
   {
      effectType = code;

      // The ghost uses frame 2 of the effect template and sits on the unit. The clone uses frame 5
      // and is made only for effects with hasGhost.
      ghost = new MapSprite( Attack.effects[ code ].template );
      ghost.setFrame( 2 );

      ghost.x = x;
      ghost.y = y;
      ghost.alive = true;

      if ( Attack.effects[ code ].hasGhost )  {

         ghostClone = new MapSprite( ghost );
         ghostClone.setFrame( 5 );
      }

   }

   public final boolean isAffected()
   {
      // The same test that render and update use to decide whether effect images are active.
      return stunTurns > -1
               | buffTurns > 0;
   }

   // restore some energy when the unit has not moved
   public final void regenerate()
   {
      if ( !moved )  {
            // Energy is restored by 14% of maxEnergy in 8.8 fixed point. For maxEnergy 100 this gives
            // (25600/100)*14 >> 8 = 14. The result is capped at maxEnergy.
            energy += ( ( ( maxEnergy << 8 ) / 100 ) * 14 ) >> 8;
            if ( energy  > maxEnergy ) energy = maxEnergy;
        }

      // Acted is set even when no energy is restored.
      acted = true;
   }

   // return number of sprites reachable by moving
   public final int countReachable( int team )
   {
      // Fills reachable for movePoints steps with filter 2, then collects the sprites of the given
      // team on those tiles. Side.candidates holds them after the call.
      Side.candidates.removeAllElements();

      findReachable( movePoints, 2 );

      collectTargets(  team );

      return Side.candidates.size();
   }

   // return number of valid targets for the selected attack
   public final int countAttackTargets()
   {
      // The radius is the attack speed, and targets are searched on the layer from attackLayer.
      final byte targetLayer = attackLayer(),
          radius = selectedAttack.speed;

      Side.candidates.removeAllElements();

      findReachable( radius, 2);

      // keep only tiles with a clear line
      int cnt = reachable.size() - 1;

      // Walks backwards so that removing an element does not skip the next one.
      for ( ; cnt  >= 0; cnt-- )  {
         if ( !isPathClear(  this, (Node) reachable.elementAt( cnt ) ) )
            reachable.removeElementAt( cnt );
        }

      collectTargets( targetLayer );

      return Side.candidates.size();
   }

   // walk a line from the sprite to the tile, checking every ninth step
   private static boolean isPathClear( MapSprite target,
                                              Node dest )
   {
      // Traces a Bresenham line from the sprite's screen position to the tile's screen position.
      int x1 = target.x,
          y1 = target.y;
      int x2         = toScreenX( dest.x, dest.y );
      int y2         = toScreenY( dest.x, dest.y );

      // Steep lines swap the axes, so the loop always runs along the longer axis.
      final boolean steep = Math.abs( y2 - y1 )
                                     > Math.abs( x2 - x1 );

      if ( steep )  {

         int t = x1;
         x1 = y1;
         y1 = t;
         t = x2;
            x2 = y2;
        y2 = t;
        }

      // Swaps the endpoints so the loop always runs from left to right.
      if ( x1 > x2 )  {

         int t = x1;
         x1 = x2;
         x2 = t;

         t = y1;
            y1 = y2;
        y2 = t;
        }

      final int  dx           = x2 - x1,
                 dy          = Math.abs( y2 - y1 );

      // The error term starts at −(dx+1)/2, which keeps the line centred on the ideal path.
      int  e             = -( dx + 1 ) / 2;
      int  y             = y1;
      final int  ystep        = ( y1 < y2 ) ? 1 : -1;

      for ( int x = x1; x <= x2; x++ )  {

         // Samples the first pixel and every ninth after it, so dx 20 samples 0, 9 and 18. The far
         // endpoint is sampled only when dx is a multiple of 9.
         if ( ( x - x1 ) % 9 == 0 )  {
            // Steep lines swap the coordinates back before the tile lookup.
            if ( steep ) { if ( !isReachablePoint( y, x ) ) return false; }
               else if ( !isReachablePoint( x, y ) ) return false;
            }

         e += dy;
         if ( e >= 0 )  {
               y += ystep;
               e -= dx;
           }
        }

      return true;
   }

   // check whether a screen point lies on a reachable tile
   private static final boolean isReachablePoint( int x, int y )
   {
      // Converts the screen point to a tile and tests it against reachable.
      final short tx = toTileX( x, y );
      final short ty = toTileY( x, y );

         for ( int i = 0; i < reachable.size(); i++ )  {
            if ( ((Node)reachable.elementAt(i))
                     .contains( tx, ty ) )
               return true;
        }

      return false;
   }

   public final void findReachable( int moves, int teamFilter )
   {
      reachable.removeAllElements();

      // Filter 14 also skips tiles with bit 0 set in the map's tile flags and focuses the camera
      // differently.
      final boolean checkTileFlags = ( teamFilter == 14 );

      // focus camera
      if ( checkTileFlags )  {
            GameScreen.current.updateCameraView( x, y,
                                    Math.abs( GameScreen.halfWidth - ( moves * 20 ) ) + 40,
                                    Math.abs( GameScreen.halfHeight - ( moves * 10 ) ) + 20 );
        } else  {
            GameScreen.current.moveCamera(
                                Math.abs( GameScreen.halfWidth - ( moves * 20 ) ) + 20,
                                    Math.abs( GameScreen.halfHeight - ( moves * 10 ) ) + 10 );
        }

      // Scans a grid of cells starting span·20 pixels left of the unit. Each column step moves 20
      // right and 10 up, and each new row starts from the row-based offsets set at the end of the
      // loop.
      final int span = moves * 2;
      final int startX       = x - span * 20;
      final int startY       = y;

      int cellX       = startX;
      int cellY       = startY;

      for ( int row = 0; row <= span + 1; row++ )  {

         for ( int col = 0; col <= span; col++ )  {

            // Keeps cells within manhattan distance moves of grid cell (moves, moves+1) and inside
            // the map, with y above 60. For moves 2 this diamond has 13 cells.
            if ( manhattan( moves, moves + 1, col,
                                      row ) <= moves
                     && cellX > 0 && cellX < GameScreen.map.width
                     && cellY > 60 && cellY < GameScreen.map.height )  {

                  final short tx = toTileX( cellX, cellY );
                  final short ty = toTileY( cellX, cellY );

                  boolean acceptTile = true;

                  if ( checkTileFlags )  {
                        final int tileFlags = GameScreen.map.tileFlags( cellX, cellY );

                        acceptTile = ( tileFlags & 1 ) == 0;
                     }

                  if ( acceptTile )  {
                     // Tiles occupied on the filter layer are left out.
                     if ( !MapSprite.isOccupied( tx, ty, teamFilter ) )
                        reachable.addElement( new Node( tx, ty, 0, null ) );
                   }
            }
            cellX += 20;
            cellY -= 10;
         }

         cellX = startX + ( Math.abs( row ) ) * 20;
         cellY = startY + ( Math.abs( row ) ) * 10;
        }

      if ( checkTileFlags )  {
            GameScreen.current.moveCamera( 40, 40 );
        }

      // keep only the tiles connected within the range
      findPath( (short) -1, (short) -1,
                        moves );
   }

   // collect all sprites on reachable tiles into Side.candidates
   public static final void collectTargets( int team )
   {
      // Walks backwards, so candidates come out in reverse order of reachable.
      for ( int i = reachable.size() - 1;
            i >= 0; i-- )  {

         Node dest = (Node)reachable.elementAt( i );

         MapSprite obj;

         if (( obj = MapSprite.findSprite( dest.x, dest.y, team ) ) != null )  {
            Side.candidates.addElement( obj );
           }
      }
   }

   public static final int manhattan( int x1, int y1, int x2, int y2 )
   {
      return Math.abs( x1 - x2 ) + Math.abs( y1 - y2 );
   }

   // plan a path to the screen point (x,y) and start walking
   public final void moveTo( int x, int y )
   {
      // The screen point is converted to a tile, and the path depth is limited by getDefense.
      findPath( toTileX( x, y ), toTileY( x, y ),
                        getDefense() );

         // A path of one node means the unit is already there, and an empty path means no route.
         // In both cases no walk starts. Index 1 skips the start tile.
         if ( path.size() > 1 )  {
         pathIndex = 1;

            targetX = toScreenX( ((Node) path.elementAt(
                                  pathIndex ) ).x,
                                 ((Node) path.elementAt(
                                  pathIndex ) ).y );

            targetY = toScreenY( ((Node) path.elementAt(
                                  pathIndex ) ).x,
                                 ((Node) path.elementAt(
                                  pathIndex ) ).y );

         updateDirection();
        }
   }

   // plan a path to tile (x,y) and start walking
   public final int planPath( short x, short y )
   {
      findPath( x, y,
                        getDefense() );

         if ( path.size() > 1 )  {
         pathIndex = 1;

            targetX = toScreenX( ((Node) path.elementAt(
                                  pathIndex ) ).x,
                                 ((Node) path.elementAt(
                                  pathIndex ) ).y );

            targetY = toScreenY( ((Node) path.elementAt(
                                  pathIndex ) ).x,
                                 ((Node) path.elementAt(
                                  pathIndex ) ).y );

         updateDirection();
        }

      // Returns 0 when the tile cannot be reached.
      return path.size();
   }

   // search over reachable tiles; a destination of (-1,-1) keeps every visited tile
   public final int findPath( short  destX,
                                     short  destY,
                              int maxDepth )
   {
      // The search starts at the unit's current tile.
      final short srcX   = toTileX( x, y ),
                  srcY    = toTileY( x, y );

      // open is kept ordered by cost through insertSorted, and closed holds the expanded nodes.
      Vector open           = new Vector();
      Vector closed      = new Vector();

      path.removeAllElements();

      final Node dest = new Node( destX, destY, 0, null );

      open.addElement( new Node( srcX, srcY, 0, null ) );

      while ( open.size() > 0 )  {

         Node nd = (Node) open.firstElement();
         open.removeElementAt( 0 );

         if ( !nd.equals(
                        dest ) )  {

                        // Only the four orthogonal neighbours pass, because diagonals have |j|
                        // equal to |k|.
                        for ( int j = -1; j < 2; j++ )
                  for ( int k = -1; k < 2; k++ )  {
                     if ( ( j == 0 && k == 0 )
                                 || Math.abs( j ) == Math.abs( k ) )  continue;

                     Node neighbour;

                     // makeNode gives null for tiles outside reachable or beyond maxDepth.
                     if ( ( neighbour = makeNode( nd.x + j, nd.y + k, nd, maxDepth ) ) != null )  {

                        int i;

                        Node src = null;
                        // A neighbour already in open or closed, as found by indexOf, is left
                        // alone, and only new ones are inserted.
                        if ( ( i = open.indexOf( neighbour ) ) >= 0 )
                                    src = (Node) open.elementAt( i );
                              else if ( ( i = closed.indexOf( neighbour ) ) >= 0 )
                                 src = (Node)
                                        closed.elementAt( i );
                              else  {
                                 open.removeElement( src );
                                 closed.removeElement( src );

                                 insertSorted( open, neighbour );
                              }
                     }
                  }

               closed.addElement( nd );

           } else  {

            // extract full path
            while ( nd != null )  {
                  // Follows the parent links back to the start, inserting at the front so that
                  // path begins at the start tile.
                  path.insertElementAt( nd, 0 );
                  nd = nd.parent;
              }

            break;
         }
      }

      // reachable is replaced by the closed vector object itself, not refilled.
      if ( destX == -1 && destY == -1 ) reachable = closed;

      return path.size();
   }

   // insert a node keeping the list ordered by cost
   private static final void insertSorted( Vector open, Node node )
   {
      for ( int i = 0; i < open.size(); i++ )  {
         final Node nd = (Node) open.elementAt( i );

         // Uses a strict >, so a node goes after existing nodes of equal cost and those are
         // expanded in arrival order.
         if ( nd.cost > node.cost )  {

            open.insertElementAt( node, i );
                   return;
        }

        }

      open.addElement( node );

   }

   // create a neighbour node at (x,y) if it lies on a reachable tile
   private static Node makeNode( int x, int y, Node parent, int maxDepth )
   {
      for ( int i = 0; i < reachable.size(); i++ )  {

         Node existing = (Node)reachable.elementAt( i );

         if ( existing.contains(  x, y ) )  {
            // A node is refused when parent.depth + 1 exceeds maxDepth.
            if (  parent.depth + 1 > maxDepth ) {  return null; }

            return new Node( x, y, 1,
                                  parent );
        }
      }

      return null;
   }

   // draw info panel for a unit in battle menu
   public final void drawPanel( int panelH )
   {
      // Draws a box with a title from text table 2, the unit name, the unit sprite and a defense
      // line.
      GameScreen.drawBox( 2, 3, GameCanvas.screenWidth - 4, panelH );

      int py = 0;

      Text.drawText( 2, MenuScreen.getText( 2, 20 ), GameScreen.halfWidth, py + 8, 17 );
      py += 8 + Text.fontHeight( 2  ) + 8;

      Text.drawText( 0,   getName(), GameScreen.halfWidth, py, 3 );

      final int fheight      = Text.fontHeight( 0 );
      py      = 3 + panelH - 2 * fheight;

      // render adds the scroll values to x and y, so this places the sprite at the screen's centre
      // column just above the defense line.
      render( GameCanvas.screenWidth / 2 - x,   py - fheight - y );

      Text.drawText( 0, MenuScreen.getText( 2, 18 )
                                         + ": " + getDefense() + " "
                                         + MenuScreen.getText( 2, 27 ), GameCanvas.screenWidth / 2, py, 17 );
   }

   // ---------------------------------------------------------------------------
   // save / load
   // ---------------------------------------------------------------------------

   // save the current state to the output stream
   public final void save( DataOutputStream out ) throws IOException
   {
      // The header mirrors the stream constructor: team, kind, defense, maxEnergy, maxHealth.
      out.writeByte( team );
      out.writeByte( kind );
      // write(int) writes only the low byte, the same size as writeByte.
      out.write( defense );
      out.writeShort( maxEnergy );
      out.writeShort( maxHealth );

      // Tags 0 to 3 follow, each with its payload.
      out.writeShort( 4 ); // number of property blocks

      out.writeByte( 0 );
      out.writeByte( damage );

      out.writeByte( 1 );
      out.writeByte( status );

      out.writeByte( 2 );
      out.writeByte( rank );

      out.writeByte( 3 ); // saved game state block

      // Block 3 fields are written in the exact order the stream constructor reads them.
      out.writeShort( energy );
      out.writeShort( health );

      out.writeBoolean( canMove );
      out.writeBoolean( moved );
      out.writeBoolean( charging );
      out.writeBoolean( acted );

      out.writeShort( stunTurns );
      out.writeByte( effectType );
      out.writeByte( status );
      out.writeByte( countdown );
      out.writeByte( damage );
      out.writeShort( lastDamage );
      out.writeInt( stamina  );
      out.writeBoolean( shielded    );
      out.writeBoolean( readyToAct );

      out.writeByte( buffTurns );
      // Position is saved as ints so the loader can restore it through savedX and savedY.
      out.writeInt( x );
      out.writeInt( y );
      // Written after the property blocks, where the stream constructor hands over to readBase.
      out.writeByte( tileSlot );
      out.writeShort( 0 );
   }
}
