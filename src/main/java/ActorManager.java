/**
 * Keeps a level's actors in step with the camera. load copies a buffer of 19-byte records, builds
 * an activation box of ±150 pixels around each record's position, and creates sprites up front for
 * some records. Each update walks the records from last to first: it spawns a sprite from a fixed
 * 100-entry pool when a record's box meets the 240x320 view, and saves and recycles the sprite
 * when the box leaves. It then moves the camera toward the camera slot's sprite. saveState and
 * reset copy between the work, backup and initial buffers, so load must run before any other call.
 * The camera code also clamps the view to the map and changes selectedLevel and screenState at
 * level exits and on eventFlag.
 */
public final class ActorManager 
{

	/**
	 * Indexed by record number; a null entry has no live sprite. Entry 0 and the sprites load
	 * creates with ownerIndex 1 are never nulled by clear or saveState(false).
	 */
	static Sprite[] actors;
	/**
	 * Fixed set of 100 reusable sprites. pool[i] is free while inUse[i] is false, and ids[i] holds
	 * the record index it was last given, or -1 after clear.
	 */
	static Sprite[] pool = new Sprite[100];
	/**
	 * update never recycles this sprite, and saveState clears its flags[3].
	 */
	static Sprite player = new Sprite();
	/**
	 * Animation sets whose image reset reselects and clear drops.
	 */
	static SpriteAnimation[] slots;
	static short[] ids = new short[100];
	static int lastCamX;
	static int lastCamY;
	/**
	 * work is the live record buffer that sprites load from and save into. initial keeps the bytes
	 * as loaded, for reset, and backup holds the snapshot that saveState(true) writes and
	 * saveState(false) restores.
	 */
	static byte[] work;
	static byte[] initial;
	/**
	 * Top-left of the view in pixels; moveCamera clamps it inside the map.
	 */
	static int camX=0;
	static int camY=0;
	static int count;
	/**
	 * Byte offset of each record in work, which is i * 19.
	 */
	static int[] offsets;
	/**
	 * Per record {minX, minY, maxX, maxY}: the record's position ±150, read as big-endian shorts
	 * at bytes 7 and 9.
	 */
	static int[][] bounds;
	/**
	 * Countdowns: each nonzero frame jolts the camera 8 pixels on that axis, and the direction
	 * alternates with the counter's parity.
	 */
	static int shakeX;
	static int shakeY;
	static boolean[] inUse = new boolean[100];
	static byte[] backup;

	/**
	 * Compared with IntegrityCheck.checks[18] and [19] at the top of each method; on a mismatch
	 * the method returns early with null, 0, false or no action.
	 */
	public static int guardUpdate18=62517,
					guardLoad19=13856;

	/**
	 * The pool fields are static, so each construction replaces every pooled sprite and marks
	 * every slot free.
	 */
	public ActorManager()
	{
		for ( int a = 0; a < 100; a++ )
		{
			pool[a] = new Sprite();
			ids[a] = -1;
			inUse[a] = false;
		}
	}

	/**
	 * Takes the first free pool entry and tags it with the actor index. Returns null when all 100
	 * are taken.
	 */
	private static Sprite acquire( int index )
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return null;
		for ( int i = 0; i < 100; i++ )
		{
			if ( !inUse[i] )
			{
				// The short cast keeps record indices up to 32767 distinct; release finds the slot
				// again by this id.
				ids[i] = (short)index;
				inUse[i] = true;
				pool[i].reset();
				return pool[i];
			}
		}
		return null;
	}

	/**
	 * A record in view with no sprite gets one. A record out of view loses its sprite unless it is
	 * index 0, has flags[2] set or equals the player. A recycled record skips update this frame,
	 * and every other record with a sprite is updated. The camera then follows actors[cameraSlot].
	 */
	public final void update()
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return;
		for ( int i = count - 1; i >= 0; i-- )
		{
			Sprite actor = actors[i];
			if ( inBounds( camX, camY, i ) )
			{
				if ( actor == null )
					actor = spawnActor( i );
			}
			else if ( (actor != null) && (i >= 1) && !actor.flags[ 2 ] && !actor.equals( player ) )
			{
				recycle( i );
				continue;
			}
			if ( actor != null )
				actor.update();
		}
		moveCamera( false, actors[GameCanvas.cameraSlot] );
	}

	/**
	 * Frees the first pool slot whose id equals index and resets its sprite; nothing happens when
	 * no slot matches.
	 */
	private static void release(int index )
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return;
		for ( int slot = 0; slot < 100; slot++ )
			if ( ids[slot] == index )
			{
				inUse[slot] = false;
				pool[slot].reset();
				return;
			}
	}

	private static void moveCamera(boolean snap, Sprite target)
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return;
		int targetX = 0;
		int targetY = 0;
		// Positions are 24.8 fixed point, so >>8 gives pixels, and subtracting 120 and 160 (half
		// of 240x320) centres the target. Example: posX=25600 is 100 pixels, giving a scroll of
		// -20.
		int scrollX = (target.posX>>8) - 120;
		int scrollY = (target.posY>>8) - 160;
		// For spriteType below 1, forwardReach and backwardReach are added as extra x and y
		// offsets; both branches yield a move relative to the current camera.
		if ( target.spriteType < 1 ) 
		{
			targetX = scrollX + (target.forwardReach - camX);
			targetY = scrollY + (target.backwardReach - camY);
		} 
		else 
		{
			targetX = scrollX - camX;
			targetY = scrollY - camY;
		}
		// snap moves the camera straight to the target and forces a full redraw. Otherwise the move
		// is damped and shake is added.
		if ( snap ) 
		{
			GameCanvas.redrawAll = true;
			camX += targetX;
			camY += targetY;
		}
		else if ( !target.paused ) 
		{
			// The target's velocity is converted to whole pixels before damping.
			int dx = dampCamera( targetX, target.velX>>8 );
			int dy = dampCamera( targetY, target.velY>>8 );
			camX += dx;
			camY += dy;
			if ( shakeY > 0 ) 
			{
				// Even counter values move -8 and odd values move +8. A counter of 4 gives -8, +8,
				// -8, +8 over four frames and ends where it started.
				camY += shakeY % 2 != 1 ? -8 : 8;
				shakeY--;
			}
			if ( shakeX > 0 ) 
			{
				camX += shakeX % 2 != 1 ? -8 : 8;
				shakeX--;
			}
		}
		if ( camX < 0 ) camX = 0;
		// Keeps the controlled actor at least 16 pixels in; 1<<12 is 16 pixels in 24.8 fixed
		// point.
		if(actors[GameCanvas.controlledSlot].posX>>8<16){
			actors[GameCanvas.controlledSlot].posX=1<<12;
		}
		// The map is mapWidths[0]*tileWidth pixels wide and the view is 240, so camX stops at
		// width-240. Example: 100 tiles of 16 give 1360.
		if ( camX > (GameCanvas.mapWidths[0] * GameCanvas.tileWidth) - 240 ) {
			camX = ( GameCanvas.mapWidths[0] * GameCanvas.tileWidth ) - 240;
			// At the right edge, level 6 ends once the controlled actor passes 96 pixels from the
			// view's right side. Levels 0, 1, 3 and 9 to 12 end at 24 pixels, with level 3 going
			// to screenState 12 and the others to 2. Other levels only have the actor held at the
			// 24-pixel line.
			if(GameCanvas.selectedLevel==6){
				if(actors[GameCanvas.controlledSlot].posX>>8>camX+240-96){
					// + and - bind tighter than <<, so the whole pixel sum is shifted into fixed
					// point.
					actors[GameCanvas.controlledSlot].posX=camX+240-96<<8;
					GameCanvas.selectedLevel++;
					GameCanvas.frameCounter=0;
					GameCanvas.screenState=2;
					GameCanvas.skipRender=true;
				}
			}
			else if(actors[GameCanvas.controlledSlot].posX>>8>camX+240-24){
				actors[GameCanvas.controlledSlot].posX=camX+240-24<<8;
				if(GameCanvas.selectedLevel==0||GameCanvas.selectedLevel==1||GameCanvas.selectedLevel==9||GameCanvas.selectedLevel==10||GameCanvas.selectedLevel==11||GameCanvas.selectedLevel==12){
					GameCanvas.selectedLevel++;
					GameCanvas.frameCounter=0;
					GameCanvas.screenState=2;
					GameCanvas.skipRender=true;
				}
				else if(GameCanvas.selectedLevel==3){
					GameCanvas.selectedLevel++;
					GameCanvas.frameCounter=0;
					GameCanvas.screenState=12;
					GameCanvas.skipRender=true;
				}
			}
		}
		if ( camY < 0 ) 
			camY = 0;
		if ( camY > (GameCanvas.mapHeights[0] * GameCanvas.tileHeight) - 320 ) 
		{
			camY = ( GameCanvas.mapHeights[0] * GameCanvas.tileHeight ) - 320;
			// Shows the death screen when the controlled actor's pixel y, minus 64, is past the
			// map's pixel height.
			if(((actors[GameCanvas.controlledSlot].posY>>8)-64)>(GameCanvas.mapHeights[0] * GameCanvas.tileHeight)){
				GameCanvas.showDeathScreen();
			}
		}
		// cameraMoved is true only on frames where the camera actually moved.
		if ( (lastCamX == camX) && (lastCamY == camY) )
		{
			GameCanvas.cameraMoved = false;
		} 
		else
		{ 
			lastCamX = camX;
			lastCamY = camY;
			GameCanvas.cameraMoved = true;
		}
		// On eventFlag, levels 2, 4, 5 and 8 advance, and level 5 goes to screenState 13 while the
		// others go to 2. Level 7 advances only while the controlled actor is left of x=96, and it
		// is placed at 96 (24576 = 96<<8). Level 13 sets gameOver instead.
		if(GameCanvas.selectedLevel==2){
			if(GameCanvas.eventFlag){
				GameCanvas.selectedLevel++;
				GameCanvas.frameCounter=0;
				GameCanvas.eventFlag=false;
				GameCanvas.skipRender=true;
				GameCanvas.screenState=2;
			}
		}
		else if(GameCanvas.selectedLevel==4||GameCanvas.selectedLevel==8){
			if(GameCanvas.eventFlag){
				GameCanvas.selectedLevel++;
				GameCanvas.frameCounter=0;
				GameCanvas.eventFlag=false;
				GameCanvas.skipRender=true;
				GameCanvas.screenState=2;
			}
		}
		else if(GameCanvas.selectedLevel==5){
			if(GameCanvas.eventFlag){
				GameCanvas.selectedLevel++;
				GameCanvas.frameCounter=0;
				GameCanvas.eventFlag=false;
				GameCanvas.skipRender=true;
				GameCanvas.screenState=13;
			}
		}
		else if(GameCanvas.selectedLevel==7){
			if(GameCanvas.eventFlag&&actors[GameCanvas.controlledSlot].posX>>8<96){
				actors[GameCanvas.controlledSlot].posX=24576;
				GameCanvas.selectedLevel++;
				GameCanvas.frameCounter=0;
				GameCanvas.screenState=2;
				GameCanvas.skipRender=true;
			}
		}
		else if(GameCanvas.selectedLevel==13){
			if(GameCanvas.eventFlag){
				GameCanvas.frameCounter=0;
				GameCanvas.eventFlag=false;
				GameCanvas.skipRender=true;
				GameCanvas.gameOver=true;
			}
		}
	}

	/**
	 * Damps the camera step against the target's speed. If step is no larger than speed, it is
	 * returned unchanged. Example: step=20, speed=3 gives 17, which becomes 8, plus 3 = 11.
	 */
	private static int dampCamera( int step, int speed ) 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return 0;
		int damped = step;
		if ( Math.abs( damped ) > Math.abs( speed ) ) 
		{
			// Since |step| already exceeds |speed|, the quotient is positive only when both share
			// a sign; only then is the target's own speed taken out before the step is sized.
			if ( (speed != 0) && (damped / speed > 0) )
				damped -= speed;
			if ( damped > 0 ) 
			{
				if ( damped < 8 )
					damped = 1;
				else if ( damped < 16 )
					damped = 2;
				else 
					damped = 8;

				if ( speed > 0 )
					damped += speed;
			}
			else 
			{
				// Example: step=-5, speed=0 skips the subtraction and gives -1.
				if ( damped > -8 )
					damped = -1;
				else if ( damped > -16 )
					damped = -2;
				else 
					damped = -8;

				if ( speed < 0 )
					damped += speed;
			}
		}
		return damped;
	}

	/**
	 * Binds a pool sprite to the record and loads it from the record's bytes in work, so a
	 * recycled actor resumes from what recycle saved.
	 */
	private static Sprite spawnActor( int index )
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return null;
		Sprite actor = acquire( index );
		actors[ index ] = actor;
		actor.loadState( work, offsets[index] );
		return actor;
	}

	/**
	 * Returns the highest-indexed actor other than other that has flags[3] set, has spriteType
	 * below 1 and overlaps other; returns null if none does.
	 */
	static Sprite findOverlap( Sprite other ) 
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return null;
		Sprite candidate=null;
		for ( int i = count - 1; i >= 0; i-- )
			if ( ((candidate = actors[i]) != null) && candidate.flags[3] && (candidate != other) && (candidate.spriteType < 1) && other.overlapsSprite( candidate ) )
				return candidate;
		return null;
	}

	/**
	 * count = length/19 drops any remainder: length 100 gives 5 records and 5 unused bytes.
	 * Returns 0.
	 */
	public static int load( byte[] data, int length ) 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return 0;
		initial = new byte[ length ];
		backup = new byte[ length ];
		work = new byte[ length ];
		System.arraycopy( data, 0, work, 0, length );
		System.arraycopy( work, 0, initial, 0, length );
		count = length / 19;
		offsets = new int[ count ];
		bounds = new int[ count ][];
		actors = new Sprite[ count ];
		for ( int offset = 0, i = 0; i < count; i++ ) 
		{
			offsets[i] = offset;
			// Record 0, and records whose type byte is 1, 3, 4, 9, 10, 12 or 13, get a sprite now.
			// ownerIndex 1 keeps clear and saveState(false) from nulling the latter.
			if ( i < 1 )
				actors[i] = new Sprite();
			else if ( (work[i * 19] == 1) || (work[i * 19] == 3) || (work[i * 19] == 4) || (work[i * 19] == 9) || (work[i * 19] == 10) || (work[i * 19] == 12) || (work[i * 19] == 13) ) 
			{
				actors[i] = new Sprite();
				actors[i].ownerIndex = 1;
			}
			bounds[i] = new int[4];
			bounds[i][0] = GameCanvas.readShortBE( work, offset + 7 ) - 150;
			bounds[i][1] = GameCanvas.readShortBE( work, offset + 9 ) - 150;
			bounds[i][2] = GameCanvas.readShortBE( work, offset + 7 ) + 150;
			bounds[i][3] = GameCanvas.readShortBE( work, offset + 9 ) + 150;
			offset += 19;
		}
		return 0;
	}

	/**
	 * Restores the level. It reselects images, resets work and backup to initial, reloads existing
	 * sprites, spawns records in view, and snaps the camera onto cameraSlot with a full redraw.
	 */
	public final void reset()
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return;
		for ( int i = 0; i < slots.length; i++ )
			slots[i].selectImage();
		System.arraycopy( initial, 0, work, 0, initial.length );
		System.arraycopy( initial, 0, backup, 0, initial.length );
		player.reset();
		actors[0].reset();
		for ( int i = 0; i < count; i++ )
		{
			Sprite actor;
			if ( (actor = actors[i]) != null )
				actor.loadState( work, offsets[i] );
		}
		// inBounds sees the camera from before the reset, since moveCamera(true) runs only after
		// this loop.
		for ( int i = 0; i < count; i++ )
			if ( inBounds( camX, camY, i ) && (actors[i] == null) )
				spawnActor( i );
		moveCamera( true, actors[GameCanvas.cameraSlot] );
	}

	private static boolean inBounds( int viewX, int viewY, int index )
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return false;
		// True when the 240x320 view at viewX,viewY overlaps the activation box of actor index.
		if ( (viewX <= bounds[index][2]) && (viewY <= bounds[index][3]) && ((viewX + 240) >= bounds[index][0]) && ((viewY + 320) >= bounds[index][1]) )
			return true;
		return false;
	}

	/**
	 * Drops all images and every pooled actor, but keeps record 0 and sprites with nonzero
	 * ownerIndex. The pooled sprites themselves are not reset here.
	 */
	public static void clear() 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return;
		if ( slots != null )
			for ( int i = 0; i < slots.length; i++ )
				slots[i].image = null;
		if ( actors != null )
			for ( int i = 0; i < count; i++ )
				if ( (actors[i] != null) && (i >= 1) && (actors[i].ownerIndex == 0) )
					actors[i] = null;
		for ( int i = 0; i < 100; i++ )
		{
			ids[i] = -1;
			inUse[i] = false;
		}
	}

	/**
	 * save=true writes every live sprite back into work and copies work to backup. save=false
	 * copies backup to work and drops pooled actors (index ≥1, ownerIndex 0), freeing their slots,
	 * so update respawns them from the restored bytes.
	 */
	static void saveState( boolean save ) 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return;
		if ( save ) 
		{
			if ( player != null )
				player.flags[3] = false;
			for ( int i = 0; i < count; i++ )
				if ( actors[i] != null )
					actors[i].saveState( work, offsets[i] );
			System.arraycopy( work, 0, backup, 0, work.length );
		}
		else 
		{
			System.arraycopy( backup, 0, work, 0, work.length );
			for ( int i = 0; i < count; i++ )
				if ( (actors[i] != null) && !actors[i].equals( actors ) && (i >= 1) && (actors[i].ownerIndex == 0) )
				{
					actors[i] = null;
					release( i );
				}
			if ( player != null )
				player.flags[3] = false;
		}
	}

	/**
	 * Example: shake(3) sets both counters to 6, giving six frames of jolts on each axis.
	 */
	static void shake( int cycles ) 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return;
		// Sets both counters to 2·cycles, which gives that many full back-and-forth cycles. cycles = 0
		// stops the shake.
		if ( cycles != 0 )
			cycles <<= 1;
		else 
		{
			shakeX = 0;
			shakeY = 0;
		}
		shakeX = cycles;
		shakeY =cycles;
	}

	/**
	 * When skipRender is set, fillScreen(0) replaces the scene. Otherwise actors with flags[3] are
	 * drawn from the last record to the first, so lower indices land on top, and the clip is then
	 * reset to the full 240x320 screen.
	 */
	public static void draw() 
	{
		if(guardUpdate18!=IntegrityCheck.checks[18])return;
		if ( GameCanvas.skipRender ) 
		{
			GameCanvas.fillScreen(0);
			return;
		}
		for ( int i = count - 1; i >= 0; i-- ) 
		{
			Sprite actor;
			if ( (( actor = actors[i]) != null) && actor.flags[3] )
				actor.drawSprite( camX, camY);
		}
		GameCanvas.screen.setClip( 0, 0, 240, 320 );
	}

	/**
	 * Saves the sprite into its record before freeing the slot, so spawnActor can restore it
	 * later.
	 */
	private static void recycle( int index ) 
	{
		if(guardLoad19!=IntegrityCheck.checks[19])return;
		actors[ index ].saveState( work, offsets[index] );
		actors[ index ] = null;
		release( index );
	}
}
