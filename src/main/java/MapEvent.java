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
	public boolean fired;
	public int timer;
	public int targetX;
	public int targetY;
	public int amount;
	public int mode;
	/** State restored by {@link #reset()}. */
	public byte initialState;
	public Actor entity;
	public int phase;
	/** Set by the events this one is linked to. */
	public boolean active = false;
	/** Curtain target forced on every tick while not -1. */
	public static int curtainOverride = -1;
	public FontSheet sheet;
	public int listCount;
	public int listScroll;
	public int labelIndex;
	public int labelY;
	public int timeLeft = 0;
	public int flashFrame = 0;
	public int progress;
	/** Elapsed time of the running vehicle scene. */
	public static int sceneTime;

	public MapEvent ( final int x, final int y, final byte kindValue )
	{
		super( x, y, kindValue, 2 );
	}


	public final void tick ( final int elapsed )
	{
		if ( curtainOverride != -1 ) Game.curtainTarget = curtainOverride;

		// player overlap test
		final InputHandler player = Game.player;
		int relX = player.x - x;
		int relY = player.y - y;
		boolean playerAlive = player.health > 0;
		if ( kind == 9 || player.mounted && ( kind == 11 || kind == 1 ) )
		{
			if ( player.companion.health <= 0 || !player.mounted ) playerAlive = false;
			relX = player.companion.x - x;
			relY = player.companion.y - y;
		}
		final boolean inBounds = left <= relX && top <= relY && relX <= right && relY <= bottom;

		if ( inBounds && playerAlive )
		{
			if ( state == 0 ) onTrigger();
		}
		else if ( state == 1 && kind != 13 && kind != 16 ) leave();

		if ( ( state == 1 || state == 3 ) && kind != 4 ) onTimedState( elapsed );
	}


	private void onTrigger ()
	{
		if ( oneShot && fired ) return;
		fired = true;

		if ( kind != 1 && kind != 13 && kind != 15 && kind != 5 ) state = 2;

		final InputHandler player = Game.player;
		switch ( kind )
		{
			case 0:
				if ( amount > 0 ) Game.showText( amount );
				Game.player.walkTo( targetX, targetY );
				state = 1;
				onComplete();
				return;

			case 1:
				if ( amount == 0 && !player.mounted )
				{
					// link entries: entity slot in the high 16 bits, index in the low 16 bits;
					// blocked while a linked monster is not in state 17
					for ( int i = 0; links != null && i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int idx = entr & 0xFFFF;
						final int slot = entr >> 16;

						final Actor linked = Game.entities[ slot ][ idx ];

						if ( slot == 5 && linked.state != 17 ) return;
					}

					if ( mode != 2 ) Game.curtainTarget = 299;
					onComplete();
					player.teleport( ( short ) targetX, ( short ) targetY, ( byte ) facing );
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
					Game.curtainTarget = 299;
					player.teleportMounted( ( short ) targetX, ( short ) targetY, ( byte ) facing );
					state = 2;
					return;
				}
				break;

			case 2:
				if ( targetX > 0 && targetY > 0 ) // scroll
				{
					Game.scrollTo( targetX, targetY, false );
					Game.player.locked = true;
				}
				state = 1;
				timer = 0;
				return;

			case 3:
				Game.setGameState( 6 );
				return;

			case 4:
				onComplete();
				if ( targetX == 0 ) Game.runCommand( targetY, amount, ( int ) ( byte ) mode );
				else if ( targetX == 1 ) Game.showText( targetY );
				else if ( mode == 1 ) Game.startEffect( 0, 183, ( byte ) targetX );
				return;

			case 5: // stage exit
				if ( targetX == Game.player.stage + 1 )
				{
					Game.completeStage();
					Game.player.stage++;
					targetY = 1;
					state = 2;
				}
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 2 )
					{
						final MapEvent evt = ( ( MapEvent ) Game.entities[ slot ][ entr & 0xFFFF ] );
						if ( evt.kind == 14 )
						{
							evt.onTrigger();
							if ( Game.levelType == 4 ) evt.toggleLinks( false );
						}
					}
				}
				break;

			case 6:
			{
				final int entr = links[ 0 ];
				entity = Game.entities[ entr >> 16 ][ entr & 0xFFFF ];
				state = 1;
				phase = 0xDD;
				return;
			}

			case 8:
				player.halt();
				onComplete();
				Game.player.setDestination( true, targetX, targetY );
				return;

			case 9:
				if ( amount != -1 ) Game.showText( amount );
				Game.curtainTarget = 299;
				state = 1;
				timer = 0;
				return;

			case 10:
				player.lives += targetX;
				player.coins += targetY;
				if ( amount > 0 ) player.powered = true;
				if ( mode > 0 )
				{
					Game.playerStats[ 14 ]++;
					player.health += mode;
					if ( player.health > 100 ) player.health = 100;
				}
				if ( targetX > 0 )
				{
					player.lives--;
					final Actor2 life = new Actor2( x, y, 0, 68 );
					life.animData = Game.partAnims[ 1 ];
					life.health = 1;
					Game.addParticle( life, 68 );
					player.gainLife();
				}
				onComplete();
				return;

			case 11:
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int idx = entr & 0xFFFF;
					final int slot = entr >> 16;

					final Actor linked = Game.entities[ slot ][ idx ];

					if ( slot == 5 && linked.state != 17 )
					{
						state = 0;
						return;
					}
				}
				if ( targetX == 0 && !Game.player.mounted || targetX == 1 && Game.player.mounted )
				{
					timer = 0;
					state = 1;
				}
				else state = 0;
				onComplete();
				return;

			case 14:
				Game.setEffect( targetX, targetY, amount, mode );
				Game.applyEffect();
				onComplete();
				return;

			case 15:
				timer = 0;
				state = 1;
				Game.player.locked = true;
				sprites = new FontSheet[ 1 ];
				sprites[ 0 ] = new FontSheet();
				try
				{
					sprites[ 0 ].load( Game.readResource( "/door.mfa" ) );
					sprites[ 0 ].image = Image.createImage( "/door.png" );
				}
				catch ( Exception e ) {}

				System.gc();
				return;

			case 16:
				player.halt();
				if ( targetX > 0 && targetY > 0 ) Game.scrollTo( targetX, targetY, false );
				player.locked = true;
				state = 1;
				phase = 0x64;
				return;

			case 17:
				player.halt();
				state = 1;
				phase = 0xC9;
				return;

			case 18:
				player.halt();
				state = 1;
				phase = 0xD3;
				return;

			case 19:
				player.locked = true;
				state = 1;
				timer = 0;
				phase = 0x12D;
				break;

			default:
				break;
		}
	}


	/** Swaps the tiles under the event bounds with the tiles at the target position. */
	private void swapTiles ()
	{
		final int cols = ( right - left + 24 - 1 ) / 24;
		final int rows = ( bottom - top + 24 - 1 ) / 24;
		int sidx = ( targetY / 24 ) * Game.mapWidth + targetX / 24;
		int eidx = ( ( y + top ) / 24 ) * Game.mapWidth + ( x + left ) / 24;
		final byte cellsx[] = Game.mapCells;
		for ( int row = 0; row < rows; ++row )
		{
			for ( int col = 0; col < cols; ++col )
			{
				int temp = cellsx[ sidx + col ];
				cellsx[ sidx + col ] = cellsx[ eidx + col ];
				cellsx[ eidx + col ] = ( byte ) temp;
				temp = ( sidx + col ) & 3;
				// two attribute bits per cell, four cells per byte
				final int w1 = sidx + col, h1 = eidx + col,
					p1 = Game.attrOffset + ( w1 >> 2 ), p2 = Game.attrOffset + ( h1 >> 2 );
				final byte src = ( byte ) ( cellsx[ p1 ] >> ( temp << 1 ) & 3 );
				final int dest = ( cellsx[ p2 ] >> ( ( h1 & 3 ) << 1 ) & 3 );
				int mask1 = 0, mask2 = 0;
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
			sidx += Game.mapWidth;
			eidx += Game.mapWidth;
		}
		Game.redrawView( ( short ) Game.viewX, ( short ) Game.viewY );
	}


	/** Executed every frame while active (parameter semantics depend on kind). */
	public final void onTimedState ( final int timestep )
	{
		switch ( kind )
		{
			case 0:
				if ( !Game.isTextShowing() )
				{
					Game.player.walkTo( targetX, targetY );
					return;
				}
				break;

			case 2:
				if ( targetX > 0 && targetY > 0 )
				{
					Game.scrollTo( targetX, targetY, false );
					if ( targetX < Game.boundsLeft ) targetX = Game.boundsLeft;
					else if ( targetX + 240 > Game.boundsRight ) targetX = Game.boundsRight - 240;
					if ( targetY < Game.boundsTop ) targetY = Game.boundsTop;
					else if ( targetY + 299 > Game.boundsBottom ) targetY = Game.boundsBottom - 299;
					if ( Game.viewX == targetX && Game.viewY == targetY )
					{
						if ( timer == 0 && mode > 0 ) Game.showText( mode );
						timer += timestep;
						if ( timer >= amount )
						{
							if ( !Game.isTextShowing() )
							{
								onComplete();
								state = 2;
								Game.player.locked = false;
								Game.cameraLocked = false;
								Game.centerOn( Game.player, false );
								if ( oneShot ) Game.centerOn( Game.player, true );
							}
						}
					}
				}
				break;

			case 6:
				if ( targetX == 0 )
				{
					updateWalk( timestep );
				}
				else if ( targetX == 1 )
				{
					Game.player.locked = true;
					progress++;
					if ( progress < 6 )
					{
						( ( Animator ) entity ).params[ 1 ] += 10;
					}
					else
					{
						Game.player.locked = false;
						onComplete();
						state = 2;
					}
				}
				break;

			case 9:
				if ( timer > 0 )
				{
					Game.player.mounted = false;
					Game.player.dismount();
					onComplete();
					state = 2;
				}
				else state = 1;

				timer++;
				break;

			case 11:
				timer += timestep;
				if ( timer > targetY && timestep < targetY )
				{
					state = 0;
					tick( timestep );
				}
				break;

			case 13:
				if ( targetX == 0 && links != null )
				{
					for ( int i = 0; i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int idx = entr & 0xFFFF;
						final int slot = entr >> 16;

						if ( slot == 2 )
						{
							final MapEvent eve = ( MapEvent ) Game.entities[ slot ][ idx ];
							if ( eve.kind == 13 )
							{
								eve.onTimedState( timestep );
								return;
							}
						}
					}
				}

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
				Game.player.resetState();
				break;

			case 15:
				if ( ( timer & 1 ) == 0 )
				{
					if ( phase == 0 ) animate( 0, timestep );
					else animate( 1, timestep );
				}
				timer++;
				if ( animationFinished() )
				{
					if ( phase == 0 )
					{
						swapTiles();
						phase = 1;
						timer = 0;
						return;
					}
					Game.player.locked = false;
					sprites = null;
					System.gc();
					state = 2;
				}
				break;

			case 16:
				updateSequence( timestep );
				break;

			case 17:
				updateTimer( timestep );
				break;

			case 18:
				updateDelayed( ( long ) timestep );
				break;

			case 19:
				updateCase();
				break;

			default:
				break;
		}
	}


	private static boolean stepActor ( final Monster effect )
	{
		if ( effect.state == 1 )
		{
			effect.state = 2;
			effect.stateTimer = effect.stateDelay;
		}
		if ( effect.state == 0 ) return true;

		if ( effect.animation != null )
		{
			if ( effect.frame == effect.animation.frameCount - 1 )
				if ( effect.state == 4 ) effect.state = 0;
		}
		else return true;

		return false;
	}


	private static boolean moveActorTo ( final Monster effect, final int timestep )
	{
		effect.state = 0;
		effect.y = Game.player.y;
		effect.x = Game.player.x - 120;
		effect.facing = 0;
		Game.player.facing = 1;

		Game.player.move( timestep );

		Game.scrollTo( Game.player.x - 120 + effect.animData[ 2 ] - 1, Game.viewY, false );

		if ( Game.viewX == Game.targetViewX ) return true;

		return false;
	}


	private static boolean waitActor ( final Monster effect )
	{
		if ( effect.state == 0 )
		{
			effect.state = 2;
			effect.stateTimer = effect.stateDelay;
		}
		if ( effect.state == 1 ) return true;
		if ( effect.animation != null )
		{
			if ( effect.frame == 0 )
				if ( effect.state == 4 ) effect.state = 1;
		}
		else
		{
			effect.state = 1;
			return true;
		}
		return false;
	}


	private static boolean moveActorInto ( final Monster effect, final int timestep )
	{
		Game.cameraLocked = false;
		Game.centerOn( Game.player, false );

		Game.player.facing = 0;
		Game.player.move( timestep );

		if ( Game.viewX == Game.targetViewX )
		{
			effect.state = 1;
			return true;
		}
		return false;
	}


	/** Forces the curtain target to 74 and reports whether the curtain has reached it. */
	private static boolean atCheckpoint ()
	{
		return ( Game.curtainTarget = ( curtainOverride = 74 ) ) <= Game.curtainPos &&
			Game.curtainTarget + 10 >= Game.curtainPos;
	}


	/** Releases the curtain and reports whether it is fully open. */
	private static boolean clearOverride ()
	{
		Game.curtainTarget = 0;
		curtainOverride = -1;
		if ( Game.curtainPos > 0 ) return false;
		return true;
	}


	/** Scripted vehicle sequence. */
	private void updateSequence ( final int delta )
	{
		boolean blocked;
		if ( targetX > 0 && targetY > 0 ) Game.scrollTo( targetX, targetY, false );

		switch ( phase )
		{
			case 100: // wait for the curtain, then settle the monsters using the shared sprites
				if ( atCheckpoint() )
				{
					blocked = true;
					Game.player.locked = true;
					for ( int i = 0; links != null && i < links.length; ++i )
					{
						final int entr = links[ i ];
						final int slot = entr >> 16;
						if ( slot == 5 )
						{
							final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
							if ( effect.sprites == Game.sharedSprites && !stepActor( effect ) ) blocked = false;
						}
					}
					if ( blocked )
					{
						phase = 101;
						Game.showText( amount );
						return;
					}
				}
				return;

			case 101:
				Game.player.locked = true;
				if ( !Game.isTextShowing() ) phase = 102;
				return;

			case 102:
				Game.player.locked = true;
				if ( !Game.isTextShowing() ) phase = 103;
				return;

			case 103:
				blocked = true;
				Game.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 1 && !waitActor( effect ) ) blocked = false;
					}
				}
				if ( blocked )
				{
					phase = 104;
					clearOverride();
					Game.curtainTarget = 299;
					Game.player.halt();
					phase = 211;
					Game.curtainTarget = 299;
				}
				return;

			case 104:
				break;

			case 105:
				Game.player.locked = true;
				if ( targetX > 0 && targetY > 0 ) Game.scrollTo( targetX, targetY, true );
				if ( !Game.isTextShowing() ) phase = 106;
				return;

			case 106: // move to final position
				blocked = true;
				Game.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 8 && !moveActorTo( effect, delta ) ) blocked = false;
					}
				}
				if ( blocked )
				{
					phase = 107;
					Game.showText( amount + 2 );
				}
				return;

			case 107:
				Game.player.locked = true;
				if ( !Game.isTextShowing() ) phase = 108;
				return;

			case 108:
				blocked = true;
				Game.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 8 && !moveActorInto( effect, delta ) ) blocked = false;
					}
				}
				if ( blocked ) phase = 109;
				return;

			case 109: // release entities
				blocked = true;
				Game.player.locked = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 7 && !waitActor( effect ) ) blocked = false;
					}
				}
				if ( blocked && clearOverride() )
				{
					state = 2;
					Game.player.locked = false;
					Game.player.state = 0;
				}
				return;

			case 210:
				if ( Game.player.vehicle.health == 0 )
				{
					phase = 212;
					Game.curtainTarget = 299;
				}
				return;

			case 211:
			{
				Game.player.x -= 30;

				sceneTime = 0;
				Game.player.fixedX = Game.player.x << 6;
				startScene( 5, 7, 67108864, 300, 1, true );
				phase = 210;

				final int refs[] = links;
				for ( int i = 0; refs != null && i < refs.length; ++i )
				{
					final int entr = refs[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 7 )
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
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 7 )
						{
							effect.state = 0;
							break;
						}
					}
				}
				Game.entities[ 3 ] = new Actor[ 0 ];
				Game.sceneActive = false;
				Game.player.x += 30;
				Game.player.fixedX = Game.player.x << 6;

				Game.playerStats[ 2 ] += sceneTime;
				Game.playerStats[ 3 ] += ( 180 - sceneTime / 1000 ) * Game.player.health;
				sceneTime = 0;

				phase = 104;
				break;
			}

			default:
				return;
		}

		// phases 104 and 212 continue here once the curtain is in place
		if ( atCheckpoint() )
		{
			Game.sceneActive = false;
			if ( targetX > 0 && targetY > 0 ) Game.scrollTo( targetX, targetY, true );
			phase = 106;
			Game.showText( amount + 1 );
			return;
		}
	}


	/** Timed mini-game: collect every entry of {@link GameConstants#catchFrames} before the time runs out. */
	private void updateTimer ( final int delta )
	{
		switch ( phase )
		{
			case 201:
				Game.catchGameActive = true;
				InputHandler.setInputMode( 17 );
				phase = 203;
				if ( sheet == null ) sheet = Game.hudSheet;
				listScroll = 0;
				listCount = 0;
				labelIndex = 0;
				labelY = 149;
				timeLeft = 1000 * 30;
				Game.clearKeys();
				Game.setOverlay( 352321536, 127, ( byte ) -1, 65536 );
				Game.setSoftKeys( 118, 117 );
				break;


			case 203:
				Game.setOverlay( 352321536, 128, ( byte ) -1, 65536 );
				phase = 204;
				Game.setSoftKeys( 118, 117 );
				break;

			case 204:
				phase = 200;
				break;

			case 200:
			{
				Game.setSoftKeys( 118, -1 );

				timeLeft -= delta;
				if ( timeLeft < 0 ) Game.setGameState( 7 );

				InputHandler.pollInput( delta );

				final int tap = InputHandler.readTap();
				if ( tap == 1 )
				{
					listCount++;
					labelIndex = listCount - 1;
					labelY = 0;
				}
				if ( tap == -1 && --listCount < 0 ) listCount = 0;
				if ( labelY < 149 )
				{
					labelY += 15;
				}
				else
				{
					++labelIndex;
					if ( labelIndex > listCount )
						labelIndex = listCount;
					else flashFrame = -1;
				}

				// successful
				if ( listCount == GameConstants.catchFrames.length )
				{
					phase = 0xCA;
				}
				break;
			}

			case 0xCA: // cleanup
				Game.playerStats[ 4 ] = timeLeft;
				Game.playerStats[ 5 ] = timeLeft / 1000;
				Game.catchGameActive = false;
				sheet = null;
				System.gc();
				state = 2;
				onComplete();
				break;
		}

	}


	/** Timed tapping mini-game. */
	private void updateWalk ( final int delta )
	{
		switch ( phase )
		{
			default:
				break;
			case 0xDC:
				timer -= delta;
				if ( timer > 0 )
				{
					InputHandler.pollInput( delta );

					final int tap = InputHandler.readTap();

					if ( tap == -1 )
					{
						--progress;
						if ( progress < 0 )
						{
							progress = 0;
						}
						else
						{
							( ( Animator ) entity ).params[ 1 ] += 8;
						}
						Game.playFailSound();
					}
					if ( tap == 1 )
					{
						++progress;
						Game.playSound( 3 );
						( ( Animator ) entity ).params[ 1 ] -= 8;
					}
					if ( progress >= 6 )
					{
						phase = 222;
					}
				}
				else phase = 0xDF;
				break;

			case 223:
				Game.tapGameActive = false;
				Game.player.defeated = true;

				boolean animationsOver = true;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;
					if ( slot == 5 )
					{
						final Monster effect = ( Monster ) Game.entities[ slot ][ entr & 0xFFFF ];
						if ( effect.animData[ 1 ] == 1 && !stepActor( effect ) ) animationsOver = false;
					}
				}

				if ( animationsOver ) state = 2;
				break;

			case 0xDD:
				Game.tapGameActive = true;
				InputHandler.setInputMode( 2 );
				phase = 0xDC;
				timer = 1000 * 15;
				progress = 0;
				Game.clearKeys();
				break;

			case 222:
				Game.tapGameActive = false;
				System.gc();
				state = 2;
				break;
		}

	}


	private static void startScene ( final int scene, final int anim, final int resource, final int time, final int points, final boolean freeze )
	{
		Game.sceneActive = true;

		Game.setGameState( 2 );
		switch ( points )
		{
			case 1: Game.sceneMusic = Game.musicFirst; break;
			case 2: Game.sceneMusic = Game.musicSecond; break;
			case 3: Game.sceneMusic = Game.musicThird; break;
			case 4: Game.sceneMusic = Game.musicFourth; break;
			default: Game.sceneMusic = Game.musicFirst; break;
		}

		Game.player.facing = 0;
		Game.player.health = 100;
		// placed mirrored to the player within the view
		final Hazard scene2 = new Hazard( Game.viewX + ( Game.viewWidth - ( Game.player.x - Game.viewX ) ),
				Game.player.y,
				1 );

		scene2.homeX = ( short ) scene2.x;
		scene2.homeY = ( short ) scene2.y;
		scene2.animData = Game.loadAnimation( 3, anim );

		scene2.sprites = Game.loadSprites( scene, anim );
		scene2.links = null;

		Game.entities[ 3 ] = new Actor[ 1 ];
		Game.entities[ 3 ][ 0 ] = scene2;

		scene2.reset();
		scene2.health = 100;
		scene2.variant = resource;

		Game.player.vehicle = scene2;
		Game.player.locked = false;
		Game.actorsChanged = true;

		if ( freeze ) Game.scrollTo( Game.player.x + scene2.x - 240 >> 1, scene2.y - 149 - 24, true );
	}


	/** Vehicle scene started directly, without the intro sequence. */
	private void updateDelayed ( final long delta )
	{
		switch ( phase )
		{
			case 210:
				if ( Game.player.vehicle.health <= 0 ) phase = 212;
				else sceneTime += delta;
				break;

			case 211:
				int forms = 0;
				switch ( targetX )
				{
					case 5:
						forms = 1; break;
					case 6:
						forms = 3; break;
					case 15:
						forms = 2; break;
				}
				startScene( 5, targetX, forms << 24, amount, mode, false );
				sceneTime = 0;
				phase = 210;
				break;

			case 212:
				state = 2;
				Game.playerStats[ 2 ] += sceneTime;
				Game.playerStats[ 3 ] += ( 180 - sceneTime / 1000 ) * Game.player.health;
				sceneTime = 0;
				Game.entities[ 3 ] = new Actor[ 0 ];
				Game.sceneActive = false;
				onComplete();
				break;
		}
	}


	private void leave ()
	{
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
		if ( state == 1 ) state = 0;
		timer = 0;
	}


	/** Draws the event's overlay. */
	public final void paint ()
	{
		if ( state != 1 && ( state != 0 || kind != 10 && kind != 13 ) ) return;
		Game.graphics.setClip( 0, 0, 240, 299 );
		switch ( kind )
		{
			case 6:
				if ( targetX == 0 && phase != 223 )
				{
					InputHandler.timerDisplay = timer;
					return;
				}
				break;

			case 10:
				if ( state == 0 )
				{
					if ( targetX > 0 )
					{
						Game.objectSheet.drawSpriteTransformed( 8, Game.graphics, x - Game.drawOffsetX, y - Game.drawOffsetY, 0 );
						return;
					}
					if ( mode > 0 )
					{
						Game.itemSheet.drawFrame( 4, -1, Game.graphics, x - Game.drawOffsetX, y - Game.drawOffsetY );
					}
				}
				break;

			case 15:
				Game.graphics.setClip( 0, 0, 240, 299 );
				sprites[ 0 ].drawFrame( animIndex, frameIndex, Game.graphics, amount - Game.drawOffsetX, mode - Game.drawOffsetY );
				// falls through
			case 11:
				if ( timer < targetY )
				{
					Game.objectSheet.drawFrame( 1 + facing, -1, Game.graphics, amount - Game.drawOffsetX, mode - Game.drawOffsetY );
					return;
				}
				break;

			case 13:
			{
				final Actor player = Game.player;
				final int relX = player.x - x;
				final int relY = player.y - y;
				if ( left <= relX && top <= relY && relX <= right && relY <= bottom && targetX == 0 && links != null )
				{
					Game.objectSheet.drawFrame( 4, -1, Game.graphics, amount - Game.drawOffsetX, mode - Game.drawOffsetY );
					return;
				}
				break;
			}

			case 17:
			{
				Game.graphics.setColor( 0 );
				Game.graphics.fillRect( 0, 259, 240, 30 );
				if ( listScroll > -listCount * 19 ) listScroll -= 5;
				if ( listScroll < -listCount * 19 ) listScroll += 5;
				sheet.drawSprite( 11, Game.graphics, 120, 149 );
				sheet.drawFrame( 0, flashFrame, Game.graphics, 120, 149 );
				if ( sheet.isAnimationDone( 0 ) ) flashFrame = 0;
				if ( labelY < 149 )
				{
					sheet.drawSprite( GameConstants.catchFrames[ labelIndex ], Game.graphics, 120, labelY );
				}
				for ( int i = listCount; i < GameConstants.catchFrames.length; i++ )
				{
					sheet.drawSprite( GameConstants.catchFrames[ i ], Game.graphics, listScroll + i * 19 + 12, 274 );
				}
				Game.graphics.setColor( 13535793 );
				Game.graphics.drawRect( 0, 259, 239, 30 );
				final int seconds = timeLeft / 1000;
				final String text = new StringBuffer().append( Game.getText( 83 ) ).append( "00:" )
						.append( seconds < 10 ? "0" : "" ).append( seconds ).toString();
				Game.font.drawString( text, Game.graphics, 1, 1, 20 );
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

			if ( slot == 2 )
			{
				( ( MapEvent ) ( Game.entities[ slot ][ idx ] ) ).active = enable;
			}
			else if ( slot == 5 )
			{
				final Monster effect = ( Monster ) Game.entities[ slot ][ idx ];
				if ( effect.state != 17 )
				{
					if ( effect.state != 1 ) effect.state = 1;
					else
					{
						effect.state = 0;
						if ( effect.triggersCurtain ) Game.curtainTarget = 299;
					}
				}
			}
		}
	}


	/** Activate / deactivate this event. */
	public final void toggle ()
	{
		if ( state == 2 ) state = 0;
		else
		{
			state = 2;
			Game.player.locked = false;
		}
	}


	/** Restores the swapped tiles while a swap event is running. */
	public final void onHit ()
	{
		if ( kind == 13 && state == 1 ) swapTiles();
	}


	/** Pans the camera along the linked path, then back to the player. */
	private void updateCase ()
	{
		switch ( phase )
		{
			case 301:
				Path path = null;
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;

					if ( slot == 4 ) path = ( Path ) Game.entities[ 4 ][ entr & 0xFFFF ];
				}
				if ( path == null || timer == path.count ) // goal reached?
				{
					phase = 0x12E;
					break;
				}

				Game.scrollTo( path.points[ timer ].x - 120,
					 path.points[ timer ].y - 149, false );

				if ( Game.viewX != Game.targetViewX || Game.viewX != Game.targetViewX ) break;

				timer++;
				break;

			case 0x12E:
				Game.cameraLocked = false;
				Game.centerOn( Game.player, false );

				if ( Game.viewX != Game.targetViewX || Game.viewX != Game.targetViewX ) break;

				Game.player.locked = false;

				// release entities
				for ( int i = 0; links != null && i < links.length; ++i )
				{
					final int entr = links[ i ];
					final int slot = entr >> 16;

					if ( slot == 5 ) Game.entities[ 5 ][ entr & 0xFFFF ].state = 2;
				}

				state = 2;
				break;
		}

	}


}
