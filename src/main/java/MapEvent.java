/*
 * Runs map trigger zones. Each frame, update() checks whether the player, or for some kinds the
 * mounted actor, stands inside the event's rectangle. When an armed event is entered, onTrigger()
 * either performs a one-off action chosen by kind or starts a per-frame routine that
 * onTimedState() drives until it sets state 2. State 0 is armed, 1 is running and 2 is inactive.
 * targetX, targetY, amount and mode mean different things per kind, and phase tracks the step of
 * the longer scripts. Linked actors are reached through packed links entries into
 * PlayCanvas.entities, onComplete() flips them when an action finishes, and the static
 * curtainOverride and sceneTime are shared by all events.
 */
import javax.microedition.lcdui.Image;

public final class MapEvent extends Actor2 implements GameConstants, LevelData {

	/** Event subtype. */
	public byte kind;
	/** Activation bounds relative to the event position. */
	public short left;
	public short top;
	public short right;
	public short bottom;
	/** Triggers only once. */
	public boolean oneShot;
	/**
	 * Set on every accepted trigger; with oneShot it blocks later triggers. Kinds 1 and 11 clear
	 * it again when a linked monster is not yet in state 17, so the trigger is retried on a later
	 * frame.
	 */
	public boolean fired;
	/**
	 * Per-kind counter: milliseconds for kinds 2, 11 and 13 and for the tap game's countdown, a
	 * step counter for kinds 9 and 15, and the current path point index for kind 19.
	 */
	public int timer;
	/**
	 * Per-kind parameter: a walk or teleport destination, a camera target used only when both
	 * coordinates are positive, a variant selector for kinds 4, 6 and 11, or the opponent
	 * animation for kind 18.
	 */
	public int targetX;
	public int targetY;
	/**
	 * For kinds 11, 13 and 15, amount and mode hold the world position where draw() places the
	 * sprite; for other kinds they carry text ids, durations, bounds or a difficulty level.
	 */
	public int amount;
	public int mode;
	/** State restored by {@link #reset()}. */
	public byte initialState;
	/**
	 * Actor taken from links[0] by kind 6 and moved vertically by both variants of that kind.
	 */
	public Actor entity;
	/**
	 * Sub-step of the scripted kinds: 100 to 109 and 210 to 212 for the duel scene, 210 to 212 for
	 * the plain duel, 200 to 204 for the catch game, 220 to 223 for the tap game, 301 and 302 for
	 * the pan, and 0 or 1 for the door.
	 */
	public int phase;
	/** Set by the events this one is linked to. */
	public boolean triggered = false;
	/** Curtain target forced on every tick while not -1. */
	public static int curtainOverride = -1;
	/**
	 * Sheet drawn by the catch game; it is taken from PlayCanvas.ingredSheet at setup and dropped
	 * at cleanup.
	 */
	public FontSheet sheet;
	/**
	 * Number of catch-game entries collected; draw() shows catchFrames from this index onward as
	 * still to collect.
	 */
	public int listCount;
	/**
	 * Horizontal offset of the remaining-items strip, eased 5 px per frame toward -listCount * 19
	 * in draw().
	 */
	public int listScroll;
	/**
	 * Index into catchFrames of the label currently falling after a collect.
	 */
	public int labelIndex;
	/**
	 * Y of the falling label; 149 or more means no label is falling.
	 */
	public int labelY;
	/**
	 * Catch-game countdown in milliseconds, starting at 30000.
	 */
	public int timeLeft = 0;
	/**
	 * Frame argument for animation 0 of the catch sheet; it is set to -1 when a label lands, and
	 * draw() puts it back to 0 once that animation is done.
	 */
	public int flashFrame = 0;
	/**
	 * Tap-game score, or a step counter for the kind-6 variant with targetX 1; both end the game
	 * at 6.
	 */
	public int progress;
	/** Elapsed time of the running duel. */
	public static int sceneTime;

	public MapEvent ( final int x, final int y, final byte kindValue )
	{
		super( x, y, kindValue, 2 );
	}


	public final void update ( final int elapsed )
	{
		// Reapplied every frame so a scene holding the curtain through closeCurtain() keeps
		// fadeTarget at 74 even if other code changes it in between.
		if ( curtainOverride != -1 ) PlayCanvas.fadeTarget = curtainOverride;

		// player overlap test
		final InputHandler player = PlayCanvas.player;
		int relX = player.posX - posX;
		int relY = player.posY - posY;
		boolean playerAlive = player.health > 0;
		// Kind 9, and kinds 1 and 11 while the player is mounted, test the mount's position
		// instead. For them, a dead mount or an unmounted player counts as absent, so the event
		// cannot fire.
		if ( kind == 9 || player.mounted && ( kind == 11 || kind == 1 ) )
		{
			if ( player.linked.health <= 0 || !player.mounted ) playerAlive = false;
			relX = player.linked.posX - posX;
			relY = player.linked.posY - posY;
		}
		// Bounds are inclusive offsets from posX/posY; e.g. left -12 and right 12 accept a player
		// from 12 px left to 12 px right of the event.
		final boolean inBounds = left <= relX && top <= relY && relX <= right && relY <= bottom;

		// Only an armed event reacts to the overlap. Leaving the rectangle while running ends the
		// event through leave(), except for kinds 13 and 16, which keep running after the player
		// leaves.
		if ( inBounds && playerAlive )
		{
			if ( state == 0 ) onTrigger();
		}
		else if ( state == 1 && kind != 13 && kind != 16 ) leave();

		// This runs on the same frame as the trigger, so an event started by onTrigger() takes its
		// first timed step at once; kind 4 has no timed routine.
		if ( ( state == 1 || state == 3 ) && kind != 4 ) onTimedState( elapsed );
	}


	private void onTrigger ()
	{
		// A oneShot event that has already fired does nothing; otherwise fired is set before the
		// kind-specific action runs.
		if ( oneShot && fired ) return;
		fired = true;

		// The default outcome is state 2. Kinds 1, 13, 15 and 5 keep their current state unless
		// their case sets one, and cases that start a timed routine override it to 1.
		if ( kind != 1 && kind != 13 && kind != 15 && kind != 5 ) state = 2;

		final InputHandler player = PlayCanvas.player;
		switch ( kind )
		{
			case 0:
				// Kind 0 starts the walk here, and onTimedState keeps reissuing it whenever no
				// text is showing.
				if ( amount > 0 ) PlayCanvas.showText( amount );
				PlayCanvas.player.walkTo( targetX, targetY );
				state = 1;
				onComplete();
				return;

			case 1:
				// Teleport on foot with amount 0, or while mounted with amount 1. Any other
				// combination leaves the state at 0 with fired set, so a oneShot teleport will not
				// fire again.
				if ( amount == 0 && !player.mounted )
				{
					// link entries: entity slot in the high 16 bits, index in the low 16 bits;
					// blocked while a linked monster is not in state 17
					for ( int i = 0; links != null && i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int idx = entr & 0xFFFF;
						// The shift is arithmetic, so slot is the high 16 bits; e.g. 0x00050003
						// gives slot 5 and index 3.
						final int slot = entr >> 16;

						final Actor linked = PlayCanvas.entities[ slot ][ idx ];

						if ( slot == 5 && linked.state != 17 )
						{
							// Clearing fired lets the overlap test retry the teleport on a later
							// frame; the state is still 0 because kind 1 skipped the default state
							// 2.
							fired = false;
							return;
						}
					}

					// Mode 2 teleports without starting the fade to 299.
					if ( mode != 2 ) PlayCanvas.fadeTarget = 299;
					onComplete();
					player.teleport( ( short ) targetX, ( short ) targetY, ( byte ) direction );
					// Mode 1 marks the player as warped; mode 3 clears climbing and powered
					// instead.
					if ( mode == 1 ) player.warped = true;
					else if ( mode == 3 )
					{
						player.climbing = false;
						player.powered = false;
					}
					state = 2;
					return;
				}
				if ( amount == 1 && player.mounted )
				{
					PlayCanvas.fadeTarget = 299;
					player.teleportMounted( ( short ) targetX, ( short ) targetY, ( byte ) direction );
					state = 2;
					return;
				}
				break;

			case 2:
				if ( targetX > 0 && targetY > 0 ) // scroll
				{
					PlayCanvas.moveCameraTo( targetX, targetY, false );
					PlayCanvas.player.locked = true;
				}
				// State 1 hands control to onTimedState, which waits for the camera to arrive and
				// then counts timer up to amount.
				state = 1;
				timer = 0;
				return;

			case 3:
				PlayCanvas.setState( 6 );
				return;

			case 4:
				onComplete();
				// targetX selects the action: 0 shows a line built from targetY, amount and mode,
				// and 1 shows text targetY. Any other value starts a timed sequence only when mode
				// is 1. The event stays in the default state 2.
				if ( targetX == 0 ) PlayCanvas.showLine( targetY, amount, ( byte ) mode );
				else if ( targetX == 1 ) PlayCanvas.showText( targetY );
				else if ( mode == 1 ) PlayCanvas.startTimedSequence( 0, 183, ( byte ) targetX );
				return;

			case 5: // stage exit
				// The exit acts only when targetX names the next stage; the level is saved before
				// the stage number is advanced.
				if ( targetX == PlayCanvas.player.stage + 1 )
				{
					PlayCanvas.saveLevel();
					PlayCanvas.player.stage++;
					targetY = 1;
					state = 2;
				}
				// Every linked kind-14 event is fired directly, so the new area's camera bounds
				// are set in the same frame. On level type 4, that event's links are also toggled
				// with enable false, which clears its linked events' triggered flags and flips its
				// linked monsters.
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 2 )
					{
						final MapEvent evt = ( ( MapEvent ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ] );
						if ( evt.kind == 14 )
						{
							evt.onTrigger();
							if ( PlayCanvas.levelType == 4 ) evt.toggleLinks( false );
						}
					}
				}
				break;

			case 6:
			{
				// This needs at least one link; the first one names the actor that the mini-game
				// moves.
				final int entr = links[ 0 ];
				entity = PlayCanvas.entities[ entr >> 16 ][ entr & 0xFFFF ];
				if ( targetX == 1 ) InputHandler.startTutorial( 54 );
				state = 1;
				// Phase 221 is the tap game's setup step; the targetX 1 variant does not read
				// phase.
				phase = 221;
				return;
			}

			case 8:
				player.halt();
				onComplete();
				PlayCanvas.player.setDestination( true, targetX, targetY );
				return;

			case 9:
				// An amount of -1 means no text. The fade to 299 starts here, before the dismount
				// that onTimedState performs on its second timed step.
				if ( amount != -1 ) PlayCanvas.showText( amount );
				PlayCanvas.fadeTarget = 299;
				state = 1;
				timer = 0;
				return;

			case 10:
				// Example: targetX 1 adds one item here, and itemCount-- below removes it again,
				// so the count is unchanged and the pickup becomes an extra life plus a spawned
				// Actor2 in group 68.
				player.itemCount += targetX;
				player.coins += targetY;
				if ( amount > 0 ) player.powered = true;
				if ( mode > 0 )
				{
					PlayCanvas.playerStats[ 14 ]++;
					// Healing by mode is capped at 100; e.g. health 90 plus mode 25 gives 100.
					player.health += mode;
					if ( player.health > 100 ) player.health = 100;
				}
				if ( targetX > 0 )
				{
					player.itemCount--;
					final Actor2 life = new Actor2( posX, posY, 0, 68 );
					life.stats = PlayCanvas.shapeSpecs[ 1 ];
					life.health = 1;
					PlayCanvas.addToGroup( life, 68 );
					player.gainLife();
				}
				onComplete();
				return;

			case 11:
				// As with kind 1, a linked monster not yet in state 17 blocks the event and
				// re-arms it.
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int idx = entr & 0xFFFF;
					final int slot = entr >> 16;

					final Actor linked = PlayCanvas.entities[ slot ][ idx ];

					if ( slot == 5 && linked.state != 17 )
					{
						fired = false;
						state = 0;
						return;
					}
				}
				// targetX 0 needs the player on foot and targetX 1 needs him mounted; only then
				// does the repeat timer start, but the links are flipped either way.
				if ( targetX == 0 && !PlayCanvas.player.mounted || targetX == 1 && PlayCanvas.player.mounted )
				{
					timer = 0;
					state = 1;
				}
				else state = 0;
				onComplete();
				return;

			case 14:
				// Besides the overlap test, linked kind-5 exits call this case directly.
				PlayCanvas.setBounds( targetX, targetY, amount, mode );
				PlayCanvas.snapCamera();
				onComplete();
				return;

			case 15:
				timer = 0;
				state = 1;
				PlayCanvas.player.locked = true;
				// Door sprites are loaded on each trigger and released when the door finishes; any
				// exception from loading is swallowed.
				sheets = new FontSheet[ 1 ];
				sheets[ 0 ] = new FontSheet();
				try
				{
					sheets[ 0 ].load( PlayCanvas.readResource( "/door.mfa" ) );
					sheets[ 0 ].image = Image.createImage( "/door.png" );
				}
				catch ( Exception e ) {}

				System.gc();
				return;

			case 16:
				player.halt();
				if ( targetX > 0 && targetY > 0 ) PlayCanvas.moveCameraTo( targetX, targetY, false );
				player.locked = true;
				state = 1;
				// Phase 100 starts the scripted scene run by updateDuelScene.
				phase = 100;
				return;

			case 17:
				// Phase 201 is the catch game's setup step; kind 18 below starts at the duel setup
				// 211, and kind 19 at the first pan step 301.
				player.halt();
				state = 1;
				phase = 201;
				return;

			case 18:
				player.halt();
				state = 1;
				phase = 211;
				return;

			case 19:
				player.locked = true;
				state = 1;
				timer = 0;
				phase = 301;
				break;

			default:
				break;
		}
	}


	/** Swaps the tiles under the event bounds with the tiles at the target position. */
	private void swapTiles ()
	{
		// Cell counts round up; e.g. a 50 px wide rectangle covers (50 + 23) / 24 = 3 columns.
		final int cols = ( right - left + 24 - 1 ) / 24;
		final int rows = ( bottom - top + 24 - 1 ) / 24;
		// sidx is the cell at the target point and eidx the cell under the rectangle's top-left
		// corner; both advance one map row per pass of the outer loop.
		int sidx = ( targetY / 24 ) * PlayCanvas.mapWidth + targetX / 24;
		int eidx = ( ( posY + top ) / 24 ) * PlayCanvas.mapWidth + ( posX + left ) / 24;
		final byte cellsx[] = PlayCanvas.mapTiles;
		for ( int row = 0; row < rows; ++row )
		{
			for ( int col = 0; col < cols; ++col )
			{
				// Swapping twice restores the map, which restoreTiles() and the kind-13 timer rely
				// on.
				int temp = cellsx[ sidx + col ];
				cellsx[ sidx + col ] = cellsx[ eidx + col ];
				cellsx[ eidx + col ] = ( byte ) temp;
				temp = ( sidx + col ) & 3;
				// two attribute bits per cell, four cells per byte
				final int w1 = sidx + col, h1 = eidx + col,
					p1 = PlayCanvas.attrOffset + ( w1 >> 2 ), p2 = PlayCanvas.attrOffset + ( h1 >> 2 );
				// temp is the cell's slot within its attribute byte. For example, cell 13 lives in
				// byte attrOffset + 3 at bits 2-3, so its shift is 2 and its mask 0xF3.
				final byte src = ( byte ) ( cellsx[ p1 ] >> ( temp << 1 ) & 3 );
				final int dest = ( cellsx[ p2 ] >> ( ( h1 & 3 ) << 1 ) & 3 );
				int mask1 = 0, mask2 = 0;
				// Each mask keeps the other three 2-bit fields of the byte and clears the one
				// being replaced.
				switch ( w1 & 3 )
				{
					case 0:
						mask1 = 0xFC;
						break;
					case 1:
						mask1 = 0xF3;
						break;
					case 2:
						mask1 = 0xCF;
						break;
					case 3:
						mask1 = 0x3F;
						break;
				}
				switch ( h1 & 3 )
				{
					case 0:
						mask2 = 0xFC;
						break;
					case 1:
						mask2 = 0xF3;
						break;
					case 2:
						mask2 = 0xCF;
						break;
					case 3:
						mask2 = 0x3F;
						break;
				}
				cellsx[ p1 ] = ( byte ) ( cellsx[ p1 ] & mask1 | dest << ( ( temp ) << 1 ) );
				cellsx[ p2 ] = ( byte ) ( cellsx[ p2 ] & mask2 | src << ( ( h1 & 3 ) << 1 ) );
			}
			sidx += PlayCanvas.mapWidth;
			eidx += PlayCanvas.mapWidth;
		}
		PlayCanvas.setViewOrigin( ( short ) PlayCanvas.camDrawX, ( short ) PlayCanvas.camDrawY );
	}


	/** Executed every frame while active (parameter semantics depend on kind). */
	public final void onTimedState ( final int timestep )
	{
		switch ( kind )
		{
			case 0:
				// While text is showing, kind 0 only waits; once the text closes it reissues the
				// walk every step.
				if ( !PlayCanvas.isTextShowing() )
				{
					PlayCanvas.player.walkTo( targetX, targetY );
					return;
				}
				break;

			case 2:
				if ( targetX > 0 && targetY > 0 )
				{
					PlayCanvas.moveCameraTo( targetX, targetY, false );
					// The target is clamped to the camera bounds for a 240 x 299 view before it is
					// compared with the camera position. For example, boundsRight 600 and targetX
					// 400 give 400 + 240 > 600, so targetX becomes 360.
					if ( targetX < PlayCanvas.boundsLeft ) targetX = PlayCanvas.boundsLeft;
					else if ( targetX + 240 > PlayCanvas.boundsRight ) targetX = PlayCanvas.boundsRight - 240;
					if ( targetY < PlayCanvas.boundsTop ) targetY = PlayCanvas.boundsTop;
					else if ( targetY + 299 > PlayCanvas.boundsBottom ) targetY = PlayCanvas.boundsBottom - 299;
					if ( PlayCanvas.camDrawX == targetX && PlayCanvas.camDrawY == targetY )
					{
						// Text mode is shown once, on the first step at the target. The event ends
						// only after amount ms there and once the text has closed.
						if ( timer == 0 && mode > 0 ) PlayCanvas.showText( mode );
						timer += timestep;
						if ( timer >= amount )
						{
							if ( !PlayCanvas.isTextShowing() )
							{
								onComplete();
								state = 2;
								PlayCanvas.player.locked = false;
								PlayCanvas.cameraMoved = false;
								PlayCanvas.centerCameraOn( PlayCanvas.player, false );
								if ( oneShot ) PlayCanvas.centerCameraOn( PlayCanvas.player, true );
							}
						}
					}
				}
				break;

			case 6:
				if ( targetX == 0 )
				{
					updateTapGame( timestep );
				}
				else if ( targetX == 1 )
				{
					// In the targetX 1 variant, progress counts steps: the entity moves 10 px down
					// on steps 1 to 5, and the event completes on step 6.
					PlayCanvas.player.locked = true;
					progress++;
					if ( progress < 6 )
					{
						( ( Animator ) entity ).position[ 1 ] += 10;
					}
					else
					{
						PlayCanvas.player.locked = false;
						onComplete();
						state = 2;
					}
				}
				break;

			case 9:
				// Kind 9 waits one timed step. The trigger frame moves timer from 0 to 1, and the
				// next timed step dismounts the player and ends the event.
				if ( timer > 0 )
				{
					PlayCanvas.player.mounted = false;
					PlayCanvas.player.dismount();
					onComplete();
					state = 2;
				}
				else state = 1;

				timer++;
				break;

			case 11:
				timer += timestep;
				// After targetY ms the event re-arms and reruns update() at once, so a player
				// still inside retriggers in the same frame. No re-arm happens when timestep is
				// not below targetY.
				if ( timer > targetY && timestep < targetY )
				{
					state = 0;
					update( timestep );
				}
				break;

			case 13:
				// With targetX 0, the first linked kind-13 event runs its timer instead of this
				// one.
				if ( targetX == 0 && links != null )
				{
					for ( int i = 0; i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int idx = entr & 0xFFFF;
						final int slot = entr >> 16;

						if ( slot == 2 )
						{
							final MapEvent eve = ( MapEvent ) PlayCanvas.entities[ slot ][ idx ];
							if ( eve.kind == 13 )
							{
								eve.onTimedState( timestep );
								return;
							}
						}
					}
				}

				// A timer of 0 means the swap has not happened yet. The cells stay swapped for
				// 5000 ms, then they are swapped back, the event re-arms and the player's state is
				// reset.
				if ( timer == 0 )
				{
					swapTiles();
					state = 1;
				}

				timer += timestep;
				if ( timer >= 5000 ) timer = 0;
				else break;
				swapTiles();
				state = 0;
				PlayCanvas.player.resetState();
				break;

			case 15:
				// The door animation advances only on every second step, which halves its speed.
				if ( ( timer & 1 ) == 0 )
				{
					if ( phase == 0 ) animate( 0, timestep );
					else animate( 1, timestep );
				}
				timer++;
				if ( animationFinished() )
				{
					// Phase 0 plays animation 0 and then swaps the tiles; phase 1 plays animation
					// 1, after which the player is released and the sheets are freed.
					if ( phase == 0 )
					{
						swapTiles();
						phase = 1;
						timer = 0;
						return;
					}
					PlayCanvas.player.locked = false;
					sheets = null;
					System.gc();
					state = 2;
				}
				break;

			case 16:
				updateDuelScene( timestep );
				break;

			case 17:
				updateCatchGame( timestep );
				break;

			case 18:
				updateDuel( timestep );
				break;

			case 19:
				updatePan();
				break;

			default:
				break;
		}
	}


	/**
	 * Advances a linked monster one step of its cycle: state 1 becomes 2 with stateTimer reloaded,
	 * and state 4 returns to 0 once its animation ends. It returns true when the monster is in
	 * state 0 or has no animation; the call that resets 4 to 0 still returns false, so callers see
	 * true one step later.
	 */
	private static boolean stepActor ( final Monster effect )
	{
		if ( effect.state == 1 )
		{
			effect.state = 2;
			effect.stateTimer = effect.stateDelay;
		}
		if ( effect.state == 0 ) return true;

		if ( effect.animIndex != -1 )
		{
			if ( effect.animationFinished() )
				if ( effect.state == 4 ) effect.state = 0;
		}
		else return true;

		return false;
	}


	/**
	 * Parks the monster 120 px left of the player, facing 0, turns the player to direction 1 and
	 * moves him. The camera follows to posX - 120 + stats[2] - 1, and the method returns true once
	 * the camera has arrived.
	 */
	private static boolean moveActorTo ( final Monster effect, final int timestep )
	{
		effect.state = 0;
		effect.posY = PlayCanvas.player.posY;
		effect.posX = PlayCanvas.player.posX - 120;
		effect.direction = 0;
		PlayCanvas.player.direction = 1;

		PlayCanvas.player.move( timestep );

		PlayCanvas.moveCameraTo( PlayCanvas.player.posX - 120 + effect.stats[ 2 ] - 1, PlayCanvas.camDrawY, false );

		if ( PlayCanvas.camDrawX == PlayCanvas.camMoveToX ) return true;

		return false;
	}


	/**
	 * Mirror of stepActor: state 0 starts the cycle, and the monster finishes in state 1. That
	 * happens at frame 0 of state 4, or at once when it has no animation, in which case true is
	 * returned in the same call.
	 */
	private static boolean waitActor ( final Monster effect )
	{
		if ( effect.state == 0 )
		{
			effect.state = 2;
			effect.stateTimer = effect.stateDelay;
		}
		if ( effect.state == 1 ) return true;
		if ( effect.animIndex != -1 )
		{
			if ( effect.frameIndex == 0 )
				if ( effect.state == 4 ) effect.state = 1;
		}
		else
		{
			effect.state = 1;
			return true;
		}
		return false;
	}


	/**
	 * Recentres the camera on the player while he moves with direction 0; once the camera has
	 * arrived, the monster is set to state 1 and true is returned.
	 */
	private static boolean moveActorInto ( final Monster effect, final int timestep )
	{
		PlayCanvas.cameraMoved = false;
		PlayCanvas.centerCameraOn( PlayCanvas.player, false );

		PlayCanvas.player.direction = 0;
		PlayCanvas.player.move( timestep );

		if ( PlayCanvas.camDrawX == PlayCanvas.camMoveToX )
		{
			effect.state = 1;
			return true;
		}
		return false;
	}


	/** Forces the curtain target to 74 and reports whether the curtain has reached it. */
	private static boolean closeCurtain ()
	{
		// Returns true while fadeLevel lies within 74 to 84; e.g. 80 passes and 90 does not.
		// Setting curtainOverride makes update() reimpose the target every frame.
		return ( PlayCanvas.fadeTarget = ( curtainOverride = 74 ) ) <= PlayCanvas.fadeLevel &&
			PlayCanvas.fadeTarget + 10 >= PlayCanvas.fadeLevel;
	}


	/** Releases the curtain and reports whether it is fully open. */
	private static boolean clearOverride ()
	{
		// Returns false while the curtain is still above 0, so callers poll it every frame until
		// it is fully open.
		PlayCanvas.fadeTarget = 0;
		curtainOverride = -1;
		if ( PlayCanvas.fadeLevel > 0 ) return false;
		return true;
	}


	/** The scripted duel scene: lines, the duel, then the monsters move in. */
	private void updateDuelScene ( final int delta )
	{
		boolean blocked;
		// Keeps the camera on the scene target on every step when both coordinates are positive.
		if ( targetX > 0 && targetY > 0 ) PlayCanvas.moveCameraTo( targetX, targetY, false );

		switch ( phase )
		{
			case 100: // wait for the curtain, then settle the monsters using the shared sprites
				// Phase 100 advances only once the curtain is closed and every linked monster
				// using the small sheets has finished stepActor; any monster still busy holds the
				// phase.
				if ( closeCurtain() )
				{
					blocked = true;
					PlayCanvas.player.locked = true;
					for ( int i = 0; links != null && i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int slot = entr >> 16;
						if ( slot == 5 )
						{
							final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
							if ( effect.sheets == PlayCanvas.smallSheets && !stepActor( effect ) ) blocked = false;
						}
					}
					if ( blocked )
					{
						phase = 101;
						// The scene's texts are amount, amount + 1 and amount + 2, shown before
						// the duel, after it, and after the monsters move in.
						PlayCanvas.showText( amount );
						return;
					}
				}
				return;

			case 101:
				PlayCanvas.player.locked = true;
				// Phases 101 and 102 each wait for the current text to close.
				if ( !PlayCanvas.isTextShowing() ) phase = 102;
				return;

			case 102:
				PlayCanvas.player.locked = true;
				if ( !PlayCanvas.isTextShowing() ) phase = 103;
				return;

			case 103:
				blocked = true;
				PlayCanvas.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.stats[ 1 ] == 1 && !waitActor( effect ) ) blocked = false;
					}
				}
				// Once the monsters with stats[1] == 1 have finished, the curtain is released, the
				// player halts, and the scene continues with the duel setup in phase 211.
				if ( blocked )
				{
					phase = 104;
					clearOverride();
					PlayCanvas.fadeTarget = 299;
					PlayCanvas.player.halt();
					phase = 211;
					PlayCanvas.fadeTarget = 299;
				}
				return;

			case 104:
				break;

			case 105:
				PlayCanvas.player.locked = true;
				if ( targetX > 0 && targetY > 0 ) PlayCanvas.moveCameraTo( targetX, targetY, true );
				if ( !PlayCanvas.isTextShowing() ) phase = 106;
				return;

			case 106: // move to final position
				blocked = true;
				PlayCanvas.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						// Only monsters with stats[1] == 8 are walked into place; the next text
						// follows once all of them report arrival.
						if ( effect.stats[ 1 ] == 8 && !moveActorTo( effect, delta ) ) blocked = false;
					}
				}
				if ( blocked )
				{
					phase = 107;
					PlayCanvas.showText( amount + 2 );
				}
				return;

			case 107:
				PlayCanvas.player.locked = true;
				if ( !PlayCanvas.isTextShowing() ) phase = 108;
				return;

			case 108:
				blocked = true;
				PlayCanvas.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.stats[ 1 ] == 8 && !moveActorInto( effect, delta ) ) blocked = false;
					}
				}
				if ( blocked ) phase = 109;
				return;

			case 109: // release entities
				blocked = true;
				PlayCanvas.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						// The scene ends only when the monsters with stats[1] == 7 are back in
						// state 1 and the curtain is fully open; the player is then released and
						// his state reset to 0.
						if ( effect.stats[ 1 ] == 7 && !waitActor( effect ) ) blocked = false;
					}
				}
				if ( blocked && clearOverride() )
				{
					state = 2;
					PlayCanvas.player.locked = false;
					PlayCanvas.player.state = 0;
				}
				return;

			case 210:
				// Phase 210 only watches the opponent; the opponent's health reaching exactly 0
				// ends the duel.
				if ( PlayCanvas.player.opponent.health == 0 )
				{
					phase = 212;
					PlayCanvas.fadeTarget = 299;
				}
				return;

			case 211:
			{
				// The player steps 30 px back for the duel, and fixedX is resynced as posX << 6
				// (e.g. 100 becomes 6400); phase 212 restores both.
				PlayCanvas.player.posX -= 30;

				sceneTime = 0;
				PlayCanvas.player.fixedX = PlayCanvas.player.posX << 6;
				// 67108864 is 4 << 24, the same faceFlags layout that updateDuel builds from its
				// forms value.
				startDuel( 5, 7, 67108864, 300, 1, true );
				phase = 210;

				final int refs[] = links;
				for ( int i = 0; refs != null && i < refs.length; ++i )
				{
					final int entr = refs[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						// Only the first monster with stats[1] == 7 is put in state 1 for the
						// duel; phase 212 puts it back to 0.
						if ( effect.stats[ 1 ] == 7 )
						{
							effect.state = 1;
							return;
						}
					}
				}
				return;
			}

			case 212:
			{
				final int refs[] = links;
				for ( int i = 0; refs != null && i < refs.length; ++i )
				{
					final int entr = refs[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.stats[ 1 ] == 7 )
						{
							effect.state = 0;
							break;
						}
					}
				}
				// Emptying group 3 removes the opponent that startDuel created.
				PlayCanvas.entities[ 3 ] = new Actor[ 0 ];
				PlayCanvas.timedMode = false;
				PlayCanvas.player.posX += 30;
				PlayCanvas.player.fixedX = PlayCanvas.player.posX << 6;

				PlayCanvas.playerStats[ 2 ] += sceneTime;
				// The score is 180 minus whole seconds elapsed, times remaining health; e.g. 45000
				// ms with health 60 adds 135 * 60 = 8100.
				PlayCanvas.playerStats[ 3 ] += ( 180 - sceneTime / 1000 ) * PlayCanvas.player.health;
				sceneTime = 0;

				phase = 104;
				break;
			}

			default:
				return;
		}

		// phases 104 and 212 continue here once the curtain is in place
		if ( closeCurtain() )
		{
			// After the duel, the curtain closes again, the camera snaps to the target, and the
			// after-duel text leads into phase 106.
			PlayCanvas.timedMode = false;
			if ( targetX > 0 && targetY > 0 ) PlayCanvas.moveCameraTo( targetX, targetY, true );
			phase = 106;
			PlayCanvas.showText( amount + 1 );
			return;
		}
	}


	/** Timed mini-game: collect every entry of {@link GameConstants#catchFrames} before the time runs out. */
	private void updateCatchGame ( final int delta )
	{
		switch ( phase )
		{
			case 201:
				// Setup and the two sequence steps 203 and 204 each take one step before play
				// begins in phase 200.
				PlayCanvas.catchGameActive = true;
				InputHandler.setInputMode( 17 );
				phase = 203;
				if ( sheet == null ) sheet = PlayCanvas.ingredSheet;
				listScroll = 0;
				listCount = 0;
				labelIndex = 0;
				labelY = 149;
				// The player has 30 seconds.
				timeLeft = 1000 * 30;
				PlayCanvas.clearAllKeys();
				PlayCanvas.startSequence( 21, 127, ( byte ) -1, 65536 );
				PlayCanvas.setHints( 118, 117 );
				break;


			case 203:
				PlayCanvas.startSequence( 21, 128, ( byte ) -1, 65536 );
				phase = 204;
				PlayCanvas.setHints( 118, 117 );
				break;

			case 204:
				phase = 200;
				break;

			case 200:
			{
				PlayCanvas.setHints( 118, -1 );

				timeLeft -= delta;
				// Running out of time switches the game state to 7 without leaving phase 200.
				if ( timeLeft < 0 ) PlayCanvas.setState( 7 );

				InputHandler.pollInput( delta );

				final int tap = InputHandler.readTap();
				// A tap of 1 collects the next entry and starts its label falling from y 0. At 15
				// px per step, it passes 149 after 10 steps (0, 15 ... 135, 150).
				if ( tap == 1 )
				{
					listCount++;
					labelIndex = listCount - 1;
					labelY = 0;
				}
				// A tap of -1 drops the last entry, never going below 0.
				if ( tap == -1 && --listCount < 0 ) listCount = 0;
				if ( labelY < 149 )
				{
					labelY += 15;
				}
				else
				{
					// Once no label is falling, labelIndex steps up to listCount, and each step
					// below that limit restarts the flash.
					++labelIndex;
					if ( labelIndex > listCount )
						labelIndex = listCount;
					else flashFrame = -1;
				}

				// successful
				if ( listCount == GameConstants.catchFrames.length )
				{
					phase = 202;
				}
				break;
			}

			case 202: // cleanup
				// Time left is stored both in milliseconds and in whole seconds; e.g. 12500 ms
				// gives 12.
				PlayCanvas.playerStats[ 4 ] = timeLeft;
				PlayCanvas.playerStats[ 5 ] = timeLeft / 1000;
				PlayCanvas.catchGameActive = false;
				sheet = null;
				System.gc();
				state = 2;
				onComplete();
				break;
		}

	}


	/** Timed tapping mini-game. */
	private void updateTapGame ( final int delta )
	{
		switch ( phase )
		{
			default:
				break;
			case 220:
				// A 15-second countdown: reaching progress 6 before zero wins (phase 222), and
				// timing out loses (phase 223).
				timer -= delta;
				if ( timer > 0 )
				{
					InputHandler.pollInput( delta );

					final int tap = InputHandler.readTap();

					if ( tap == -1 )
					{
						// A wrong tap costs a point and moves the entity 8 px down, unless
						// progress was already 0; the device vibrates either way.
						--progress;
						if ( progress < 0 )
						{
							progress = 0;
						}
						else
						{
							( ( Animator ) entity ).position[ 1 ] += 8;
						}
						PlayCanvas.vibrate();
					}
					if ( tap == 1 )
					{
						++progress;
						PlayCanvas.playTrack( 3 );
						( ( Animator ) entity ).position[ 1 ] -= 8;
					}
					if ( progress >= 6 )
					{
						phase = 222;
					}
				}
				else phase = 223;
				break;

			case 223:
				PlayCanvas.tapGameActive = false;
				PlayCanvas.player.defeated = true;

				boolean animationsOver = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ entr & 0xFFFF ];
						// On failure, the event waits until the linked monsters with stats[1] == 1
						// finish stepActor; success in phase 222 ends at once, and neither path
						// calls onComplete.
						if ( effect.stats[ 1 ] == 1 && !stepActor( effect ) ) animationsOver = false;
					}
				}

				if ( animationsOver ) state = 2;
				break;

			case 221:
				PlayCanvas.tapGameActive = true;
				InputHandler.setInputMode( 2 );
				phase = 220;
				timer = 1000 * 15;
				progress = 0;
				PlayCanvas.clearAllKeys();
				break;

			case 222:
				PlayCanvas.tapGameActive = false;
				System.gc();
				state = 2;
				break;
		}

	}


	/**
	 * Replaces group 3 with a single new opponent and turns on timed mode and game state 2. It
	 * picks the difficulty table (levels 1 to 4, anything else easy) and sets both fighters to 100
	 * health.
	 */
	private static void startDuel ( final int scene, final int anim, final int faceFlags, final int time, final int difficultyLevel, final boolean freeze )
	{
		PlayCanvas.timedMode = true;

		PlayCanvas.setState( 2 );
		switch ( difficultyLevel )
		{
			case 1: PlayCanvas.difficulty = PlayCanvas.difficultyEasy; break;
			case 2: PlayCanvas.difficulty = PlayCanvas.difficultyNormal; break;
			case 3: PlayCanvas.difficulty = PlayCanvas.difficultyHard; break;
			case 4: PlayCanvas.difficulty = PlayCanvas.difficultyExpert; break;
			default: PlayCanvas.difficulty = PlayCanvas.difficultyEasy; break;
		}

		PlayCanvas.player.direction = 0;
		PlayCanvas.player.health = 100;
		// placed mirrored to the player within the view
		final Hazard opponent = new Hazard( PlayCanvas.camDrawX + ( PlayCanvas.viewWidth - ( PlayCanvas.player.posX - PlayCanvas.camDrawX ) ),
				PlayCanvas.player.posY,
				1 );

		// Example: with camDrawX 100, viewWidth 240 and the player at 160 (60 px into the view),
		// the opponent is placed at 280, 60 px from the right edge.
		opponent.homeX = ( short ) opponent.posX;
		opponent.homeY = ( short ) opponent.posY;
		opponent.stats = PlayCanvas.paramsFor( 3, anim );

		opponent.sheets = PlayCanvas.sheetsFor( scene, anim );
		opponent.links = null;

		PlayCanvas.entities[ 3 ] = new Actor[ 1 ];
		PlayCanvas.entities[ 3 ][ 0 ] = opponent;

		// reset() runs before health and faceFlags are assigned, so those two values are the ones
		// the duel starts with.
		opponent.reset();
		opponent.health = 100;
		opponent.faceFlags = faceFlags;

		PlayCanvas.player.opponent = opponent;
		PlayCanvas.player.locked = false;
		PlayCanvas.spellMenuPending = true;

		// Shift binds more loosely than + and -, so x is (player + opponent - 240) / 2, which
		// centres the view on their midpoint; e.g. 160 and 280 give 100.
		if ( freeze ) PlayCanvas.moveCameraTo( PlayCanvas.player.posX + opponent.posX - 240 >> 1, opponent.posY - 149 - 24, true );
	}


	/** A duel started directly, without the scripted scene. */
	private void updateDuel ( final long delta )
	{
		switch ( phase )
		{
			case 210:
				// Elapsed milliseconds accumulate in sceneTime while the opponent is alive.
				if ( PlayCanvas.player.opponent.health <= 0 ) phase = 212;
				else sceneTime += delta;
				break;

			case 211:
				int forms = 0;
				// targetX is the opponent animation. Values 5, 6 and 15 map to forms 1, 3 and 2 in
				// the top byte of faceFlags, and any other value maps to 0. amount and mode are
				// passed as the time and the difficulty level.
				switch ( targetX )
				{
					case 5:
						forms = 1; break;
					case 6:
						forms = 3; break;
					case 15:
						forms = 2; break;
				}
				startDuel( 5, targetX, forms << 24, amount, mode, false );
				sceneTime = 0;
				phase = 210;
				break;

			case 212:
				state = 2;
				PlayCanvas.playerStats[ 2 ] += sceneTime;
				// This uses the same score formula as the duel scene's phase 212.
				PlayCanvas.playerStats[ 3 ] += ( 180 - sceneTime / 1000 ) * PlayCanvas.player.health;
				sceneTime = 0;
				PlayCanvas.entities[ 3 ] = new Actor[ 0 ];
				PlayCanvas.timedMode = false;
				onComplete();
				break;
		}
	}


	private void leave ()
	{
		// A oneShot event becomes inactive for good when the player leaves; any other event
		// re-arms.
		if ( oneShot )
		{
			state = 2;
			return;
		}
		state = 0;
	}


	public final void reset ()
	{
		state = initialState;
		// A running event is rewound to armed rather than left in the middle of its routine.
		if ( state == 1 ) state = 0;
		timer = 0;
	}


	/** Draws the event's overlay. */
	public final void draw ()
	{
		// Only running events draw, plus armed kinds 10 and 13; e.g. an armed kind 5 returns at
		// once.
		if ( state != 1 && ( state != 0 || kind != 10 && kind != 13 ) ) return;
		PlayCanvas.graphics.setClip( 0, 0, 240, 299 );
		switch ( kind )
		{
			case 6:
				if ( targetX == 0 && phase != 223 )
				{
					// The tap-game timer is passed to InputHandler for display rather than drawn
					// here, except in the failure phase.
					InputHandler.timerDisplay = timer;
					return;
				}
				break;

			case 10:
				if ( state == 0 )
				{
					// Item pickups (targetX > 0) show frame 8 and heal pickups (mode > 0) show
					// frame 4, at the event's screen position.
					if ( targetX > 0 )
					{
						PlayCanvas.spriteSheet.drawFrameTransformed( 8, PlayCanvas.graphics, posX - PlayCanvas.camDrawX, posY - PlayCanvas.camDrawY, 0 );
						return;
					}
					if ( mode > 0 )
					{
						PlayCanvas.spriteSheet.drawFrame( 4, -1, PlayCanvas.graphics, posX - PlayCanvas.camDrawX, posY - PlayCanvas.camDrawY );
					}
				}
				break;

			case 15:
				PlayCanvas.graphics.setClip( 0, 0, 240, 299 );
				// The door is drawn at (amount, mode), and drawing then falls through so the
				// kind-11 marker also appears while timer < targetY.
				sheets[ 0 ].drawFrame( animIndex, frameIndex, PlayCanvas.graphics, amount - PlayCanvas.camDrawX, mode - PlayCanvas.camDrawY );
				// falls through
			case 11:
				// Kind 11 shows its marker, with the frame chosen by direction, only until the
				// repeat time has passed.
				if ( timer < targetY )
				{
					PlayCanvas.spriteSheet.drawFrame( 1 + direction, -1, PlayCanvas.graphics, amount - PlayCanvas.camDrawX, mode - PlayCanvas.camDrawY );
					return;
				}
				break;

			case 13:
			{
				final Actor player = PlayCanvas.player;
				final int relX = player.posX - posX;
				final int relY = player.posY - posY;
				// This overlap test uses the player's own position even when he is mounted.
				if ( left <= relX && top <= relY && relX <= right && relY <= bottom && targetX == 0 && links != null )
				{
					PlayCanvas.spriteSheet.drawFrame( 4, -1, PlayCanvas.graphics, amount - PlayCanvas.camDrawX, mode - PlayCanvas.camDrawY );
					return;
				}
				break;
			}

			case 17:
			{
				PlayCanvas.graphics.setColor( 0 );
				PlayCanvas.graphics.fillRect( 0, 259, 240, 30 );
				// Example: with listCount 2, the offset eases toward -38, so item 2 is drawn at
				// -38 + 38 + 12 = 12, the left end of the strip.
				if ( listScroll > -listCount * 19 ) listScroll -= 5;
				if ( listScroll < -listCount * 19 ) listScroll += 5;
				sheet.drawFrame( 11, PlayCanvas.graphics, 120, 149 );
				sheet.drawFrame( 0, flashFrame, PlayCanvas.graphics, 120, 149 );
				if ( sheet.isAnimationDone( 0 ) ) flashFrame = 0;
				if ( labelY < 149 )
				{
					sheet.drawFrame( GameConstants.catchFrames[ labelIndex ], PlayCanvas.graphics, 120, labelY );
				}
				for ( int i = listCount; i < GameConstants.catchFrames.length; i++ )
				{
					sheet.drawFrame( GameConstants.catchFrames[ i ], PlayCanvas.graphics, listScroll + i * 19 + 12, 274 );
				}
				PlayCanvas.graphics.setColor( 13535793 );
				PlayCanvas.graphics.drawRect( 0, 259, 239, 30 );
				final int seconds = timeLeft / 1000;
				// Seconds below 10 are zero-padded; e.g. 7 shows as "00:07" after string 83.
				final String text = new StringBuffer().append( PlayCanvas.getString( 83 ) ).append( "00:" )
						.append( seconds < 10 ? "0" : "" ).append( seconds ).toString();
				PlayCanvas.fontSheetSmall.drawString( text, PlayCanvas.graphics, 1, 1, 20 );
				return;
			}

			default:
				break;
		}
	}


	private void onComplete ()
	{
		toggleLinks( true );
	}


	/** Toggles the actors linked to this event. */
	private void toggleLinks ( final boolean enable )
	{
		final int refs[] = this.links;
		for ( int i = 0; refs != null && i < refs.length; ++i )
		{
			final int entr = refs[ i ];
			final int idx = entr & 0xFFFF;
			final int slot = entr >> 16;

			// enable only affects the triggered flags of linked events. Linked monsters not in
			// state 17 are flipped: state 1 goes to 0, starting the fade to 299 when
			// triggersCurtain is set, and any other state goes to 1.
			if ( slot == 2 )
			{
				( ( MapEvent ) ( PlayCanvas.entities[ slot ][ idx ] ) ).triggered = enable;
			}
			else if ( slot == 5 )
			{
				final Monster effect = ( Monster ) PlayCanvas.entities[ slot ][ idx ];
				if ( effect.state != 17 )
				{
					if ( effect.state != 1 ) effect.state = 1;
					else
					{
						effect.state = 0;
						if ( effect.triggersCurtain ) PlayCanvas.fadeTarget = 299;
					}
				}
			}
		}
	}


	/** Activate / deactivate this event. */
	public final void toggle ()
	{
		// An inactive event re-arms; any other state becomes inactive and releases the player
		// lock.
		if ( state == 2 ) state = 0;
		else
		{
			state = 2;
			PlayCanvas.player.locked = false;
		}
	}


	/** Restores the swapped tiles while a swap event is running. */
	public final void restoreTiles ()
	{
		// While kind 13 is running its cells are swapped, so one more swap puts them back.
		if ( kind == 13 && state == 1 ) swapTiles();
	}


	/** Pans the camera along the linked path, then back to the player. */
	private void updatePan ()
	{
		switch ( phase )
		{
			case 301:
				Path path = null;
				// The last slot-4 link is used as the path; without one, the pan goes straight to
				// returning to the player.
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;

					if ( slot == 4 ) path = ( Path ) PlayCanvas.entities[ 4 ][ entr & 0xFFFF ];
				}
				if ( path == null || timer == path.pointCount ) // goal reached?
				{
					phase = 302;
					break;
				}

				// timer indexes the path point; the camera target centres that point in the 240 x
				// 299 view (offsets 120 and 149). timer advances only once the camera has arrived.
				PlayCanvas.moveCameraTo( path.points[ timer ].x - 120,
					 path.points[ timer ].y - 149, false );

				if ( PlayCanvas.camDrawX != PlayCanvas.camMoveToX || PlayCanvas.camDrawY != PlayCanvas.camMoveToY ) break;

				timer++;
				break;

			case 302:
				PlayCanvas.cameraMoved = false;
				PlayCanvas.centerCameraOn( PlayCanvas.player, false );

				if ( PlayCanvas.camDrawX != PlayCanvas.camMoveToX || PlayCanvas.camDrawY != PlayCanvas.camMoveToY ) break;

				// Once the camera is back on the player, the player is unlocked and every linked
				// monster is set to state 2.
				PlayCanvas.player.locked = false;

				// release entities
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;

					if ( slot == 5 ) PlayCanvas.entities[ 5 ][ entr & 0xFFFF ].state = 2;
				}

				state = 2;
				break;
		}

	}


}
