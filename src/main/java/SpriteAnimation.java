/*
 * Holds one animation set loaded by readFrames: a table of image cells, frames built from placed
 * cells, and animations made of (frame, duration) steps, each with a flag byte and up to four
 * motion shorts. selectImage binds the shared image for the set's type. drawFrame needs that
 * image, since it reads the image size and draws clipped parts of it within the 320-pixel screen
 * height. start and animate play a separate attack effect: start records an origin, and animate
 * draws one step per call, offset by ActorManager's camera. The effect has three steps when
 * weaponType is 0 and five otherwise.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{ 
	/**
	 * step counts the effect steps drawn since start. playing blocks a new start until animate
	 * finishes the sequence.
	 */
	int step=0;
	/**
	 * type starts at -1 and is set from the stream by readFrames; selectImage picks the image from
	 * it.
	 */
	int originX = 0, originY = 0, type;
	/**
	 * Four bytes per cell: x, y, width and height in the image, read unsigned.
	 */
	byte[] cells;
	/**
	 * Each frame is a run of 4-byte pieces: cell index, flag, signed x offset and signed y offset.
	 */
	byte[][] frames;
	byte[] animFlags;
	/**
	 * Eight bytes per frame, stored at frame*8.
	 */
	byte[] frameData;
	boolean mirrored;
	byte[][] animSteps;
	byte[] animStepCounts;
	boolean playing=false;
	Image image;
	/**
	 * Four shorts per animation, starting at anim*4; slots the record does not fill stay 0.
	 */
	short[] animMotion;
	public SpriteAnimation()
	{
		mirrored = false;
		type = -1;
	}
	/**
	 * Returns how many ticks step step of animation anim is held, or -1 when either index is out
	 * of range. Steps are stored as (frame, duration) byte pairs, so step 2 reads index 5.
	 */
	public final int getStepDuration( int anim, int step )
	{
		if(guardRead15!=IntegrityCheck.checks[15])return 0;
		if ( (anim < 0) || (anim >= animStepCounts.length) )
			return -1;
		if ( (step >= 0) && (step < animStepCounts[anim]) )
			return animSteps[anim][(step * 2) + 1];
		return -1;
	}
	
	/**
	 * Same bounds checks as getStepDuration, but returns the frame byte, the even element of the
	 * pair; step 2 reads index 4.
	 */
	public final int getStepFrame( int anim, int step )
	{
		if(guardAnimate16!=IntegrityCheck.checks[16])return 0;
		if ( (anim < 0) || (anim >= animStepCounts.length) )
			return -1;
		if ( (step >= 0) && (step < animStepCounts[anim]) )
			return animSteps[anim][step * 2];
		return -1;
	}
	
	/**
	 * Types without a case, including 0 and the initial -1, leave image unchanged. Returns true
	 * unless the guard fails.
	 */
	final boolean selectImage()
	{
		if(guardSelect17!=IntegrityCheck.checks[17])return false;
		switch ( type )
		{
			case 0:
			default:
				break;
			case 5:
				image = GameCanvas.shitouImage;
				break;

			case 8:
				image = GameCanvas.boss2Image;
				break;

			case 3:
				image = GameCanvas.eatImage;
				break;

			case 6:
				image = GameCanvas.greatImage;
				break;

			case 10:
				image = GameCanvas.bossImage;
				break;

			case 18:
				image = GameCanvas.tileImage;
				break;

			case 19:
				image = GameCanvas.tileImage;
				break;

			case 20:
				image = GameCanvas.panjilianImage;
				break;

			case 27:
				image = GameCanvas.floorImage;
				break;

			case 4:
				image = GameCanvas.enemy2Image;
				break;
			case 23:
				image = GameCanvas.enemy4Image;
				break;
			case 24:
				image = GameCanvas.enemy1Image;
				break;
			case 21:
				image = GameCanvas.ceoImage;
				break;

			case 32:
				image = GameCanvas.heroImage;
				break;
			case 30:
				image = GameCanvas.jiguanImage;
				break;
			case 29:
				image = GameCanvas.diciImage;
				break;
			case 22:
				image = GameCanvas.keyHelpImage;
				break;
			case 25:
				image = GameCanvas.cikeImage;
				break;
		}
		return true;
	}
	public static int guardDraw14 = 54431,
				  guardRead15 = 33327,
				  guardAnimate16=24445,
				  guardSelect17=40147;
	/**
	 * Stream order: type, cell count, cells, frame count, frames, animation count, animations.
	 * Returns the number of bytes it counted as read.
	 */
	public final int readFrames( InputStream stream )
		throws Exception
	{
		if(guardRead15!=IntegrityCheck.checks[15])return 0;
		int total=0;
		type = GameCanvas.readUnsignedShort( stream );
		int count = GameCanvas.readUnsignedShort( stream );
		cells = new byte[count * 4];
		// 4 bytes for the two header shorts read above
		total += 4 + GameCanvas.readFully( stream, cells, 0, cells.length );
		int frameCount = GameCanvas.readUnsignedShort( stream );
		total += 2;
		frameData = new byte[frameCount * 8];
		frames = new byte[frameCount][];
		for ( int frame = 0; frame < frameCount; frame++ )
		{
			// This byte is consumed but not kept. It is still counted in the total += 2 below.
			GameCanvas.readByteSafe( stream );
			// Each piece takes 4 bytes, so pieceCount pieces fill pieceCount*4 bytes.
			int pieceCount = GameCanvas.readByteSafe( stream );
			total += 2;
			frames[frame] = new byte[pieceCount * 4];
			total += GameCanvas.readFully( stream, frames[frame], 0, frames[frame].length );
			total += GameCanvas.readFully( stream, frameData, frame * 8, 8 );
		}
        count = GameCanvas.readUnsignedShort( stream );
		total += 2;
		animStepCounts = new byte[count];
		animSteps = new byte[count][];
		animFlags = new byte[count];
		animMotion = new short[count * 4];
		for ( int anim = 0; anim < count; anim++ )
		{
			// length is the length of the rest of this record. The trailing motion shorts are
			// derived from it.
			int length = GameCanvas.readByteSafe( stream );
			int items = GameCanvas.readByteSafe( stream );
			total += 2;
			animStepCounts[anim] = (byte)items;
			animSteps[anim] = new byte[items * 2];
			total += GameCanvas.readFully( stream, animSteps[anim], 0, animSteps[anim].length );
			animFlags[anim] = (byte)GameCanvas.readByteSafe( stream );
			total++;
			// Whatever remains after the count byte, the step pairs and the flag byte is read as
			// shorts. For example, length=12 and items=3 give (12-1-6-1)/2 = 2 shorts.
			items = (length - 1 - animSteps[anim].length - 1) / 2;
			for ( int value = 0; value < items; value++ )
			{
				animMotion[(anim * 4) + value] = (short)GameCanvas.readUnsignedShort( stream );
				total += 2;
			}

		}

		return total;
	}

	/**
	 * Draws frame frameIndex with its top-left at x,y. mirrorX mirrors it horizontally and mirrorY
	 * vertically. Flag bit 1 flips x, bit 2 flips y, and bit 4 swaps the axes.
	 */
	public final void drawFrame(int x, int y, boolean mirrorX, boolean mirrorY, int frameIndex)
	{
		if(guardDraw14!=IntegrityCheck.checks[14])return;
		byte[] frame = frames[frameIndex];
		int imageWidth = this.image.getWidth();
		int imageHeight = this.image.getHeight();
		for (int i = 0; i < frame.length; i += 4) 
		{
			// The cell index is read unsigned and multiplied by 4 to find the cell's four bytes in
			// cells.
			int cellIndex = (frame[i] & 0xFF) * 4;
			int flag = ((frame[i+1] & 0xFF));
			int cellX = (cells[cellIndex] & 0xFF);
			int cellY = (cells[(cellIndex + 1)] & 0xFF);
			int cellW = (cells[(cellIndex + 2)] & 0xFF);
			int cellH = (cells[(cellIndex + 3)] & 0xFF);
			// Cells are trimmed to the image edges, and a cell that lies wholly outside is
			// skipped.
			if (cellX + cellW > imageWidth)
			{
				cellW = imageWidth - cellX;
			}
			if (cellY + cellH > imageHeight)
			{
				cellH = imageHeight - cellY;
			}
			if ((cellW <= 0) || (cellH <= 0)) continue;
			int drawX = x;
			int drawY = y;
			int rotate = 0;
			// Mirroring negates the piece offset and toggles the matching flag bit, so a piece
			// already flipped in the data is drawn unflipped.
			if (mirrorX)
			{
				drawX -= frame[(i+2)];
				flag ^= 1;
			}
			else
			{
				drawX += frame[(i+2)];
			}
			if (mirrorY)
			{
				drawY -= frame[(i+3)];
				flag ^= 2;
			}
			else
			{
				drawY += frame[(i+3)];
			}
			int clipW, clipH;
			// With bit 4, the on-screen box is cellH wide and cellW tall, so the anchor shifts and
			// the clip use the swapped sizes.
			if ((flag & 4) != 0)
			{
				if ((flag & 1) == 0)
				{
					drawX -= cellH;
				}
				if ((flag & 2) != 0)
				{
					drawY -= cellW;
				}
				clipW = cellH;
				clipH = cellW;
			}
			else
			{
				// A flipped axis moves the box back by its size. Example: offset 10, width 16 and
				// flag 1 put the left edge at x+10-16 = x-6.
				if ((flag & 1) != 0)
				{
					drawX -= cellW;
				}
				if ((flag & 2) != 0)
				{
					drawY -= cellH;
				}
				clipW = cellW;
				clipH = cellH;
			}
			// Moves the source rectangle to where the cell lands in the flipped image. Only flags
			// 1 to 3 pass a nonzero value to directGraphics.
			switch ( flag )
			{
				case 1:
				{
					rotate = DirectGraphics.FLIP_HORIZONTAL;
					cellX = imageWidth - cellX - cellW;
					break;
				}
				case 2:
				{
					rotate = DirectGraphics.FLIP_VERTICAL;
					cellY = imageHeight - cellY - cellH;
					break;
				}
				case 3:
				{
					rotate = DirectGraphics.ROTATE_180;
					cellX = imageWidth - cellX - cellW;
					cellY = imageHeight - cellY - cellH;
					break;
				}
				case 4:
				{
					rotate = 0;
					int tmp = cellX;
					cellX = imageHeight - cellY - cellH;
					cellY = tmp;
					break;
				}
				case 5:
				{
					rotate = 0;
					int tmp = cellX;
					cellX = cellY;
					cellY = tmp;
					break;
				}
				case 6:
				{
					rotate = 0;
					int tmp = cellX;
					cellX = imageHeight - cellY - cellH;
					cellY = imageWidth - tmp - cellW;
					break;
				}
				case 7:
				{
					rotate = 0;
					int tmp = cellX;
					cellX = cellY;
					cellY = imageWidth - tmp - cellW;
					break;
				}
			}
			// Pieces wholly above or below the 320-pixel screen are skipped, and partly visible
			// ones have the clip cut at y=0 or y=320. Example: drawY=-5 and clipH=20 give a 15-row
			// clip from y 0.
			if ((drawY + clipH < 0) || (drawY >= 320)) continue;
			if (drawY<0) 
			{
				// setClip followed by clipRect on the same box leaves exactly that box as the
				// clip.
				GameCanvas.screen.setClip( drawX, 0, clipW, clipH + drawY );
				GameCanvas.screen.clipRect( drawX, 0, clipW, clipH + drawY );
			}
			else if (drawY + clipH > 320)
			{
				GameCanvas.screen.setClip( drawX, drawY, clipW, 320 - drawY );
				GameCanvas.screen.clipRect( drawX, drawY, clipW, 320 - drawY );
			}
			else
			{
				GameCanvas.screen.setClip( drawX, drawY, clipW, clipH );
				GameCanvas.screen.clipRect( drawX, drawY, clipW, clipH );
			}
			if (rotate==0)
			{
				// Drawing the whole image at drawX-cellX, drawY-cellY puts the cell's top-left on
				// drawX,drawY, and the clip hides the rest of the image.
				GameCanvas.screen.drawImage( image, drawX - cellX, drawY - cellY, Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				GameCanvas.directGraphics.drawImage( image, drawX - cellX, drawY - cellY, Graphics.LEFT | Graphics.TOP,rotate );
			}
		}
	}
	/**
	 * Ignored while an effect is still playing. The 17 is half of the 34-pixel effect frame, so
	 * the effect is centred on x,y.
	 */
	public final void start( int x, int y, boolean mirror )
	{
		if(guardSelect17!=IntegrityCheck.checks[17])return;
		if (playing)
		{
			return;
		}
		playing = true;
		step = 0;
		originX = x - 17;
		originY = y - 17;
		mirrored = mirror;
	}

	/**
	 * Call once per frame while drawing. Each call draws the current step and advances it, and
	 * playing clears after step 2 when weaponType is 0, or after step 4 otherwise.
	 */
	public final void animate()
	{
		if(guardAnimate16!=IntegrityCheck.checks[16])return;
		if(GameCanvas.weaponType==0)
		{
			if(playing)
			{
				switch(step)
				{
					// Each step shows the next 34-pixel column of attackImage in the same 34x34
					// box: step 1 draws the image 34 pixels to the left, and step 2 draws it 68
					// pixels to the left.
					case 0:
						GameCanvas.screen.setClip(originX-ActorManager.camX,originY-ActorManager.camY,34,34);
						GameCanvas.screen.drawImage(GameCanvas.attackImage,originX-ActorManager.camX,originY-ActorManager.camY,Graphics.LEFT | Graphics.TOP);
						break;
					case 1:
						GameCanvas.screen.setClip(originX-ActorManager.camX,originY-ActorManager.camY,34,34);
						GameCanvas.screen.drawImage(GameCanvas.attackImage,originX-ActorManager.camX-34,originY-ActorManager.camY,Graphics.LEFT | Graphics.TOP); 
						break;
					case 2:
						GameCanvas.screen.setClip(originX-ActorManager.camX,originY-ActorManager.camY,34,34);
						GameCanvas.screen.drawImage(GameCanvas.attackImage,originX-ActorManager.camX-68,originY-ActorManager.camY,Graphics.LEFT | Graphics.TOP);
						break;	
				}
				step++;
				if(step>2)
				{
					playing=false;

				}

			}
		}
		else
		{
			if(playing)
			{
				if(!mirrored)
				{
					// Each step has its own clip box relative to the origin, and the image is
					// shifted so a different region of attackImage2 shows through it.
					switch(step)
					{
						case 0:
							GameCanvas.screen.setClip(originX-ActorManager.camX,originY-ActorManager.camY,18,11);
							GameCanvas.screen.drawImage(GameCanvas.attackImage2,originX-ActorManager.camX,originY-ActorManager.camY,Graphics.LEFT | Graphics.TOP);
							break;
						case 1:
							GameCanvas.screen.setClip(originX-ActorManager.camX-5,originY-ActorManager.camY-8,18,23);
							GameCanvas.screen.drawImage(GameCanvas.attackImage2,originX-ActorManager.camX-5,originY-ActorManager.camY-11-8,Graphics.LEFT | Graphics.TOP); 
							break;
						case 2:
							GameCanvas.screen.setClip(originX-ActorManager.camX-16,originY-ActorManager.camY+3,14,12);
							GameCanvas.screen.drawImage(GameCanvas.attackImage2,originX-ActorManager.camX-18-16,originY-ActorManager.camY-17+3,Graphics.LEFT | Graphics.TOP);
							break;
						case 3:
							GameCanvas.screen.setClip(originX-ActorManager.camX-19,originY-ActorManager.camY+14,14,17);
							GameCanvas.screen.drawImage(GameCanvas.attackImage2,originX-ActorManager.camX-18-19,originY-ActorManager.camY+14,Graphics.LEFT | Graphics.TOP);
							break;
						case 4:
							GameCanvas.screen.setClip(originX-ActorManager.camX-28,originY-ActorManager.camY+40,29,7);
							GameCanvas.screen.drawImage(GameCanvas.attackImage2,originX-ActorManager.camX-28,originY-ActorManager.camY-34+40,Graphics.LEFT | Graphics.TOP);
							break;
					}
				}
				else
				{
					switch(step)
					{
						// Mirrored steps start 12 pixels further right, and their boxes move right
						// where the unmirrored ones move left.
						case 0:
							GameCanvas.screen.setClip(originX+12-ActorManager.camX,originY-ActorManager.camY,18,11);
							// The mirrored steps draw through directGraphics with FLIP_HORIZONTAL,
							// the same value drawFrame uses for flag 1.
							GameCanvas.directGraphics.drawImage(GameCanvas.attackImage2,originX+12-ActorManager.camX-14,originY-ActorManager.camY,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
							break;
						case 1:
							GameCanvas.screen.setClip(originX+12-ActorManager.camX+5,originY-ActorManager.camY-8,18,23);
							GameCanvas.directGraphics.drawImage(GameCanvas.attackImage2,originX+12-ActorManager.camX+5-14,originY-ActorManager.camY-11-8,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL); 
							break;
						case 2:
							GameCanvas.screen.setClip(originX+12-ActorManager.camX+20,originY-ActorManager.camY+3,14,12);
							GameCanvas.directGraphics.drawImage(GameCanvas.attackImage2,originX+12-ActorManager.camX+20,originY-ActorManager.camY-17+3,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
							break;
						case 3:
							GameCanvas.screen.setClip(originX+12-ActorManager.camX+23,originY-ActorManager.camY+14,14,17);
							GameCanvas.directGraphics.drawImage(GameCanvas.attackImage2,originX+12-ActorManager.camX+23,originY-ActorManager.camY+14,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
							break;
						case 4:
							GameCanvas.screen.setClip(originX+12-ActorManager.camX+17,originY-ActorManager.camY+40,29,7);
							GameCanvas.directGraphics.drawImage(GameCanvas.attackImage2,originX+12-ActorManager.camX-3+17,originY-ActorManager.camY-34+40,Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
							break;
					}
				}
				step++;
				if(step>4)
				{
					playing=false;

				}

			}
		}
	}

}
