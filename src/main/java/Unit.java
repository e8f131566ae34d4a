/**
 * Holds one battle combatant's position, stats, equipment and animation state, and runs its turn
 * logic each frame. update moves the unit by its velocity, then dispatches on type: types 0 and 1
 * use updateIdle, type 2 updateMoving, types 3 to 11 updateCombat. Each is a state machine
 * switching on action, moving on when isAnimationDone reports the current animation finished.
 * Static fields carry turn state shared by all units: activeUnit is the one acting, actingIndex
 * counts finished actors, and startX and targetX mark the current approach. setType or initType
 * must run first, since they set sprite and stats.
 */
public final class Unit
{
	// State
	public int posX, posY, flags,
			frame, step, tick;
	/**
	 * Starts at -1 so the first setAction(0) differs from it and resets the frame counters.
	 */
	public int action = -1;

	// Combat
	public int velX, velY, savedVelX, savedVelY;
	/**
	 * Item ids per slot, 0 meaning empty; setType assigns the GameCanvas.unitEquipment row itself,
	 * so setItem writes into that shared row.
	 */
	public byte equipment[];
	public int type;
	public byte command;
	public short level;
	public int hp,
			mp,
			speed,
			attack,
			defense,
			agility;
	public short exp, expNext;
	public int maxHp, maxMp,
			lastCost, tier;
	/**
	 * hitsAll is read and cleared by takeDamage; leveledUp is cleared by setType.
	 */
	public boolean hitsAll, leveledUp;

	// Linked list
	public Sprite sprite;
	public Unit target,
			prevUnit, nextUnit, marker;
	public static Unit activeUnit,
			selectedUnit,
			allEnemies;
	/**
	 * Shared by every unit: launchTowardTarget overwrites the start and target points, and
	 * actingIndex counts units that finished acting in the current phase.
	 */
	public static int actingIndex,
			targetX, targetY, startX, startY,
			minEnemyLevel, maxEnemyLevel;
	
	// Constants
	public static final int typeTable[] =
	{
		0, 1, 3,
		9, 10, 11, 12, 13, 14, 15, 16, 17,
		19, 20,	21, 22, 23, 24, 25
	};

	// Loads the stats of the given unit type from the table
	public final void setType( int typeId )
	{
		type = typeId;
		// typeTable maps the type id to a battle sprite index; an entry of -1 leaves sprite unset.
		if( typeTable[ type ] != -1 )
			sprite = GameCanvas.getBattleSprite( typeTable[ type ] );

		// Structure
		level = GameCanvas.unitStats[ typeId ][ 2 ];
		hp = GameCanvas.unitStats[ typeId ][ 3 ];
		maxHp = GameCanvas.unitStats[ typeId ][ 13 ];

		// Combat
		mp = GameCanvas.unitStats[ typeId ][ 4 ];
		speed = GameCanvas.unitStats[ typeId ][ 5 ];
		attack = GameCanvas.unitStats[ typeId ][ 6 ];
		defense = GameCanvas.unitStats[ typeId ][ 8 ];
		agility = GameCanvas.unitStats[ typeId ][ 10 ];
		exp = GameCanvas.unitStats[ typeId ][ 11 ];
		expNext = GameCanvas.unitStats[ typeId ][ 12 ];

		// Etc
		maxMp = GameCanvas.unitStats[ typeId ][ 14 ];

		// Replaces the value just read from column 12 with one computed for the next level.
		expNext = GameCanvas.calcExpNext( level + 1, false, this );
		
		// Equipment
		equipment = GameCanvas.unitEquipment[ typeId ];
		
		// Reset
		leveledUp = false;
		setAction( 0 );
	}

	// Unit init with random stats scaled by level
	public final void initType( int typeId )
	{
		type = typeId;
		if( typeTable[ type ] != -1 )
			sprite = GameCanvas.getBattleSprite( typeTable[ type ] );
		// A random level within the shared enemy bounds, with a fallback roll of 1 to 3 when it
		// comes out zero.
		level = ( short )GameCanvas.randomRange( minEnemyLevel, maxEnemyLevel );
		if( level == 0 )
			level = ( short )GameCanvas.randomRange( 1, 3 );
		// Stats scale with level: at level 4, hp is 4 times a roll of 20 to 24, and attack is 7
		// plus a roll of 1 to 4.
		hp = level * GameCanvas.randomRange( 20, 20 + level );
		maxHp = hp;
		mp = 1;
		attack = 3 + level + GameCanvas.randomRange( 1, level );
		defense = level + GameCanvas.randomRange( 1, level );
		agility = level;
		setAction( 0 );
	}

	// Clears unit references
	public static final void resetStatics()
	{
		// Leaves allEnemies, the approach coordinates and the level bounds unchanged.
		activeUnit = null;
		selectedUnit = null;
		actingIndex = 0;
	}

	// Sets unit coordinate
	final void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	// Draws the unit, plus its HP bar when selected
	public final void draw( int offX, int offY )
	{
		if( sprite == null )
			return;
		// Every unit except GameCanvas.commandMarker gets frame 20 of battle sprite 8 drawn at its
		// position before its own sprite.
		if( GameCanvas.commandMarker != this )
			GameCanvas.battleSprites[ 8 ].drawFrame( GameCanvas.graphics, 20,
					posX, posY, 0, 0, 0 );
		if( selectedUnit != null &&
				selectedUnit == this )
		{
			GameCanvas.cursorMarker.tick();
			if( type > 2 )
			{
				// The bar is 25 pixels at full hp: hp 30 of 120 gives 30*25/120 = 6. It never
				// drops below 1 pixel, the outline is one pixel larger on each side, and only
				// types above 2 show it.
				int hpLength = hp * 25 / maxHp;
				if( hpLength <= 0 )
					hpLength = 1;
				GameCanvas.graphics.setColor( 0xFF0000 );
				GameCanvas.graphics.fillRect( posX - 10, posY - 60, hpLength, 4 );
				GameCanvas.graphics.setColor( 0xFFFFFF );
				GameCanvas.graphics.drawRect( posX - 10 - 1, posY - 60 - 1, 26, 5 );
			}
		}
		// A non-negative step draws the current frame of the action; otherwise a non-negative
		// action plays the sprite's own animation, and failing that a single frame is drawn.
		if( step >= 0 )
			sprite.drawAnimationFrame( GameCanvas.graphics, action, frame,
					posX, posY, flags, offX, offY );
		else if( action >= 0 )
			sprite.drawAnim( GameCanvas.graphics, action,
					posX, posY, flags );
		else if( frame >= 0 )
			sprite.drawFrame( GameCanvas.graphics, frame,
					posX, posY, flags, offX, offY );
	}

	// Changes unit action
	public final void setAction( int newAction )
	{
		// Repeating the current action keeps its progress, so per-frame calls with the same value
		// do not restart the animation; a change also clears the 0x40 pause flag.
		if( newAction != action )
		{
			action = newAction;
			frame = 0;
			step = 0;
			tick = 0;
			flags &= ~0x40;
		}
	}

	// Returns action complete
	public final boolean isAnimationDone()
	{
		// Done on the last frame once step reaches its final tick, or at once for a zero-duration
		// frame; with 4 frames of duration 3 that is frame 3 at step 2.
		if( frame != sprite.getFrameCount( action ) - 1 )
			return false;
		int frameLength = sprite.getFrameDuration( action, frame );
		return frameLength == 0 ||
				step == frameLength - 1;
	}

	// Advances unit frame
	public final void advanceFrame()
	{
		// Flag 0x40, a missing sprite or a negative step freezes the animation.
		if( ( flags & 0x40 ) != 0 ||
				sprite == null ||
				step < 0 )
			return;
		int frameLength = sprite.getFrameDuration( action, frame );
		// A zero-duration frame is held and never advances.
		if( frameLength == 0 )
			return;
		step++;
		tick++;
		// With duration 3, steps 1 and 2 return here; the third call resets step to 0 and moves on
		// a frame, wrapping to 0 after the last, while tick keeps counting.
		if( frameLength > step )
			return;
		step = 0;
		frame++;
		if( frame >= sprite.getFrameCount( action ) )
			frame = 0;
	}

	// Draws the unit and animates it unless paused
	public final boolean tick()
	{
		draw( 0, 0 );
		if( !GameCanvas.paused )
			advanceFrame();
		return true;
	}

	// Unit turn update (based on unit type)
	public final void update()
	{
		// Velocity is applied before the switch, so the arrival checks below see this frame's
		// position.
		posX += velX;
		posY += velY;

		// Behaviour depends on unit type
		switch( type )
		{
			case 0:
			case 1:
				// A unit that is not acting only finishes its non-fatal hit reaction, action 10,
				// and goes back to idle.
				if( activeUnit == this )
					updateIdle();
				else if( action == 10 &&
						isAnimationDone() )
					setAction( 0 );
				break;

			case 2:
				// For type 2 the non-fatal hit reaction is action 7.
				if( activeUnit == this )
					updateMoving();
				else if( action == 7 &&
						isAnimationDone() )
					setAction( 0 );
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// An inactive enemy finishes a non-fatal hit reaction (action 2), or after its
				// death animation (action 3) adds its reward and is removed.
				if( activeUnit == this )
					updateCombat();
				else if( action == 2 )
				{
					if( isAnimationDone() )
						setAction( 0 );
				}
				else if( action == 3 &&
						isAnimationDone() )
				// Unit was killed
				{
					// The reward is added before removal, whether or not enemies remain;
					// retarget is only called while enemies are still left.
					GameCanvas.xpReward += GameCanvas.calcXpReward( null, this );
					if( !GameCanvas.onEnemyDefeated() )
					{
						GameCanvas.retarget( this,
								GameCanvas.partySize, GameCanvas.party );
						GameCanvas.removeEnemy( this );
					}
					else
						GameCanvas.removeEnemy( this );
				}
				break;
		}
	}

	// Start unit moving towards target
	public final void launchTowardTarget( boolean toLeft )
	{
		startX = posX;
		startY = posY;
		// Stops 30 pixels short of the target on the approach side. toLeft spreads the move over 8
		// frames, otherwise it takes one frame: from x 200 toward a target at 50 with toLeft,
		// targetX is 80 and velX is (80-200)/8 = -15. The saved velocities are the reverse, used
		// for the return.
		targetX = target.posX + ( toLeft ? 30 : -30 );
		targetY = target.posY;
		if( toLeft )
		{
			velX = ( targetX - startX ) / 8;
			velY = ( targetY - startY ) / 8;
		}
		else
		{
			velX = targetX - startX;
			velY = targetY - startY;
		}
		savedVelX = -velX;
		savedVelY = -velY;
	}

	// Sets velocity to zero
	public final void stopMoving()
	{
		velX = 0;
		velY = 0;
	}

	// Sets unit velocity
	public final void setVelocity( int vx, int vy )
	{
		velX = vx;
		velY = vy;
	}

	// Deals damage to the target, or to every enemy when hitsAll is set
	public final void takeDamage( int dmg )
	{
		// Each victim gets action 3 when hp reaches 0 and action 2 otherwise; with hitsAll every
		// non-null enemy slot below enemyCount takes the same amount.
		if( !hitsAll )
		{
			target.hp -= dmg;
			if( target.hp <= 0 )
				target.setAction( 3 );
			else
				target.setAction( 2 );
		}
		else
		{
			for( int i = 0; i < GameCanvas.enemyCount; i++ )
			{
				if( GameCanvas.enemies[ i ] != null )
				{
					GameCanvas.enemies[ i ].hp -= dmg;
					if( GameCanvas.enemies[ i ].hp <= 0 )
						GameCanvas.enemies[ i ].setAction( 3 );
					else
						GameCanvas.enemies[ i ].setAction( 2 );
				}
			}
		}
		// Clearing target is what sends the attacker's move state into its return branch.
		target = null;
		hitsAll = false;
	}

	// Kills unit
	public final void die()
	{
		// retarget runs only while party members remain; the member is removed in both cases.
		if( !GameCanvas.onHeroDefeated() )
		{
			GameCanvas.retarget( this,
					GameCanvas.enemyCount, GameCanvas.enemies );
			GameCanvas.relinkHeroes( this );
		}
		else
			GameCanvas.relinkHeroes( this );
	}

	// Calculates attack damage including equipment bonus
	public final int calcAttackPower()
	{
		// def starts at 1 and, only for command 3, becomes attack raised to tier + 1, so attack 5
		// at tier 1 gives 25. The result adds attack, column 5 of each equipped item's info, def
		// and a roll from 1 to agility.
		int attackBoost = attack,
				bonus = 0,
				def = 1;

		for( int i = 0; i < equipment.length; i++ )
		{
			if( equipment[ i ] != 0 )
				bonus += GameCanvas.getItemInfo( equipment[ i ] )[ 5 ];
		}

		if( command == 3 )
		{
			for( int i = 0; i < tier + 1; i++ )
				def *= attackBoost;
		}

		return attackBoost + bonus + def +
				GameCanvas.randomRange( 1, agility );
	}

	// Calculates unit defense
	public final int calcDefense()
	{
		// Defense plus column 6 of the item info for each non-empty equipment slot.
		int defBoost = defense,
				bonus = 0;

		for( int i = 0; i < equipment.length; i++ )
		{
			if( equipment[ i ] != 0 )
				bonus += GameCanvas.getItemInfo( equipment[ i ] )[ 6 ];
		}

		return defBoost + bonus;
	}

	// Turn logic for unit types 0 and 1
	public final void updateIdle()
	{
		switch( action )
		{
			// Idle
			case 0:
				if( target != null )
				// Has a target
				{
					if( command == 2 )
					{
						// An item command with none of the selected item left switches to command
						// 0 on the first non-null enemy slot; if there is none, the turn is
						// passed.
						if( GameCanvas.itemCounts[ GameCanvas.selectedItem ] <= 0 )
						{
							target = null;
							for( int i = 0; i < GameCanvas.enemyCount; i++ )
							{
								if( GameCanvas.enemies[ i ] != null )
								{
									target = GameCanvas.enemies[ i ];
									command = 0;
									break;
								}
							}
							if( target == null )
								actingIndex++;
						}
						else
						{
							GameCanvas.useItem(
									GameCanvas.party[ GameCanvas.selectedPartyMember ], GameCanvas.selectedItem );
							actingIndex++;
							target = null;
						}
					}
					else
					{
						// Command 3 at tier 3 spends mp and plays the heal in place without
						// moving.
						if( command == 3 &&
								tier == 3 )
						{
							mp -= lastCost;
							setAction( 8 );
						}
						else
						{
							launchTowardTarget( true );
							setAction( 1 );
						}
					}
				}
				break;

			// Move to target
			case 1:
				if( target != null )
				{
					// Arrival is tested with <= because the integer step can pass targetX, and the
					// position is then snapped. Command 3 picks action tier + 5, otherwise action
					// 4.
					if( posX <= targetX )
					{
						posX = targetX;
						posY = targetY;
						stopMoving();
						setAction(
							command == 3 ?
							tier + 5 : 4 );
						if( command == 3 )
							mp -= lastCost;
					}
				}
				// Return to position
				else if( posX >= startX )
				{
					// Reached once the strike has cleared target: the unit snaps to its start,
					// passes the turn and clears the flags set to 1 for the way back.
					setPosition( startX, startY );
					stopMoving();
					setAction( 0 );
					actingIndex++;
					flags = 0;
				}
				break;

			// Apply damage
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
				if( action == 10 )
				{
					if( isAnimationDone() )
						setAction( 0 );
				}
				// Apply damage
				if( isAnimationDone() )
				{
					// After the strike animation, damage is dealt, the saved reverse velocity
					// starts the return, and action 1 with target now null walks back.
					takeDamage( calcAttackPower() );
					setVelocity(
							savedVelX, savedVelY );
					flags = 1;
					setAction( 1 );
				}
				break;

			// Heal
			case 8:
				if( isAnimationDone() )
				{
					// A self heal restores full hp and passes the turn.
					hp = maxHp;
					actingIndex++;
					target = null;
					setAction( 0 );
				}
				break;
		}
	}

	// Turn logic for unit type 2
	public final void updateMoving()
	{
		switch( action )
		{
			// Unlike updateIdle this unit acts in place: command 3 at tier 2 heals itself (action
			// 6), at tier 3 heals the party (action 7), other command 3 choices play action 2 and
			// other commands action 1.
			case 0:
				if( target != null )
				{
					if( command == 2 )
					{
						if( GameCanvas.itemCounts[ GameCanvas.selectedItem ] <= 0 )
						{
							target = null;
							for( int i = 0; i < GameCanvas.enemyCount; i++ )
							{
								if( GameCanvas.enemies[ i ] != null )
								{
									target = GameCanvas.enemies[ i ];
									command = 0;
									break;
								}
							}
							if( target == null )
								actingIndex++;
						}
						else
						{
							GameCanvas.useItem(
									GameCanvas.party[ GameCanvas.selectedPartyMember ], GameCanvas.selectedItem );
							actingIndex++;
							target = null;
						}
					}
					else if( command == 3 && tier == 2 )
					{
						mp -= lastCost;
						setAction( 6 );
					}
					else if( command == 3 && tier == 3 )
					{
						mp -= lastCost;
						setAction( 7 );
					}
					else
						setAction(
							command == 3 ? 2 : 1 );
				}
				break;

			// Apply damage
			case 1:
			case 2:
			case 3:
			case 4:
				// Any of these attack actions deals damage once its animation ends, then returns
				// to idle and passes the turn.
				if( isAnimationDone() )
				{
					takeDamage( calcAttackPower() );
					setAction( 0 );
					actingIndex++;
				}
				break;

			// Heal
			case 6:
				// Mass heal
			case 7:
				if( isAnimationDone() )
				{
					if( action == 6 )
						hp = maxHp;
					else
					{
						// Action 7 restores every party member's hp to its maximum.
						for( int i = 0; i < GameCanvas.partySize; i++ )
							GameCanvas.party[ i ].hp = GameCanvas.party[ i ].maxHp;
					}
					actingIndex++;
					target = null;
					setAction( 0 );
				}
				break;

			case 8:
				if( isAnimationDone() )
					setAction( 0 );
				break;
		}
	}

	// Battle update
	public final void updateCombat()
	{
		switch( action )
		{
			// Moving
			case 0:
				if( target != null )
				{
					// velX is 0 only before the approach starts, so the launch runs once, and this
					// launch covers the whole distance in one frame.
					if( velX == 0 )
						launchTowardTarget( false );
					if( posX >= targetX )
					{
						posX = targetX;
						posY = targetY;
						stopMoving();
						setAction( 1 );
					}
				}
				else
				{
					// Returning with the reversed velocity, the unit snaps to its start once it
					// reaches or passes it.
					if( posX <= startX )
					{
						setPosition( startX, startY );
						stopMoving();
					}
					// The handover waits until the current idle animation reaches its final tick.
					if( isAnimationDone() )
					{
						// Set to default
						setAction( 0 );

						// Hand over to the next unit, or end the turn after the last one
						actingIndex++;
						// The turn ends once actingIndex reaches the number of living enemies; with
						// 5 enemies and 2 defeated, the third finished unit calls beginCommandPhase
						// instead of handing over to nextUnit.
						if( actingIndex >= GameCanvas.enemyCount - GameCanvas.defeatedEnemies )
							GameCanvas.beginCommandPhase();
						else
							activeUnit = nextUnit;
					}
				}
				break;

			// Attacking
			case 1:
				if( isAnimationDone() )
				{
					// Damage is attack minus the target's calcDefense; a result of 0 or less, as
					// with attack 8 against defense 10, is replaced by a roll from 1 to 5.
					int dmg = attack - target.calcDefense();
					if( dmg <= 0 )
						dmg = GameCanvas.randomRange( 1, 5 );
					target.hp -= dmg;
					// Type 2 targets react with action 7 or 8 and the others with 10 or 11, the
					// second of each pair when hp has reached 0.
					if( target.type == 2 )
						target.setAction(
								target.hp > 0 ? 7 : 8 );
					else
						target.setAction(
								target.hp > 0 ? 10 : 11 );
					if( target.hp <= 0 )
					{
						// hp is clamped to 0 before die hands the hero to removal.
						target.hp = 0;
						target.die();
					}
					target = null;
					// Reversing the velocity with target cleared starts the return in case 0.
					setVelocity( savedVelX, savedVelY );
					setAction( 0 );
				}
				break;
			case 2:
				if( isAnimationDone() )
					setAction( 0 );
				break;
		}
	}

	// Sets an equipment slot
	public final void setItem(
		int slot, int item )
	{
		// Stores the item id truncated to a byte; slot indexes equipment directly.
		equipment[ slot ] = ( byte )item;
	}
}
