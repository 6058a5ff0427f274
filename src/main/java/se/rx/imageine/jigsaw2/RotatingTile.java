/*
 * Manages a rotating puzzle tile that keeps its own X, Y and Z angles and picks one of several
 * pre-rendered frames from its rotation state. The frames follow the labels in buildFrames: 0
 * rest, 1 moving, 2 flip, 3 reversed and 4 reversed flip, while 5 and 6 are only read there. The
 * spin methods update the stored angles, toggle reversed for X and Y half-turns, and return an
 * optional RotateAnimation for the caller to run. refresh and setState reapply the stored angles
 * and recompute atRest from them.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.input.BitmapView;

public class RotatingTile extends BitmapView
{
	private final int ring;
	
	private boolean	atRest = true;
	private boolean reversed = false;
	
	private int 		frameIndex = 0;
	private Bitmap[] 	frames;
	private final AnimationPool animator;
	
	private float angleX = 0;
	private float angleY = 0;
	private float angleZ = 0;
	private float centerX;
	private float centerY;
	
	public RotatingTile(Scene scene, Bitmap[] frames, int ring, float centerX, float centerY)
	{
		// Frame 5 is shown only until buildFrames sets frame 0. The array must have at least seven
		// entries, because buildFrames reads index 6.
		super(scene, frames[5]);
		
		this.frames = frames;
		this.ring = ring;
		this.animator = AnimationPool.getInstance();
		this.centerX = centerX;
		this.centerY = centerY;
	}
	
	public int getFrameIndex()
	{
		return frameIndex;
	}
	
	public int getRing()
	{
		return ring;
	}
	
	public float getAngleX()
	{
		return angleX;
	}
	
	public float getAngleY()
	{
		return angleY;
	}
	
	public float getAngleZ()
	{
		return angleZ;
	}
	
	public boolean isAtRest()
	{
		return atRest;
	}
	
	/**
	 * atRest holds only when the tile is not reversed and all three angles are 0, or all three
	 * have magnitude 180; for example, (180,-180,180) counts as at rest, but (180,0,0) does not.
	 */
	public void refresh()
	{
		setRotation3DPivot(angleX, angleY, angleZ, centerX, centerY);
		
		atRest = (!reversed &&
				((Math.abs(angleX) == 0 && Math.abs(angleY) == 0 && Math.abs(angleZ) == 0) || 
						(Math.abs(angleX) == 180 && Math.abs(angleY) == 180 && Math.abs(angleZ) == 180)));
	
		// Don't override flipped frames - they've been assigned in spin animation operations
		if(!reversed && frameIndex != 2)
		{
			if(atRest)	frameIndex = 0;
			else		frameIndex = 1;
			
			setBitmap(frames[frameIndex]);
		}
	}
	
	/**
	 * Changes only frameIndex and does not redraw. Going to reversed maps rest and moving to 3 and
	 * flip to 4. Going back maps 4 to 2 and any other value to 1. Callers need redrawFrame or
	 * another setBitmap call afterwards.
	 */
	public void toggleReversed()
	{
		reversed = !reversed;
		
		if(reversed)
		{
			switch(frameIndex)
			{
				case 0: 
				case 1: frameIndex = 3; break;
				case 2: frameIndex = 4; break;
			}
		}
		else
		{
			if(frameIndex == 4)
				frameIndex = 2;
			else
				frameIndex = 1;
		}
	}
	public void applyFlipFrame()
	{
		if(reversed)	frameIndex = 4;
		else			frameIndex = 2;
	
		setBitmap(frames[frameIndex]);
	}
	
	public boolean isReversed()
	{
		return reversed;
	}
	
	public void applyIdleFrame()
	{
		if(reversed)	frameIndex = 3;
		else
		{
			if(atRest)	frameIndex = 0;
			else		frameIndex = 1;
		}
		
		setBitmap(frames[frameIndex]);
	}
	
	public void redrawFrame()
	{
		setBitmap(frames[frameIndex]);
	}
	
	/**
	 * Restores a saved state directly, without running toggleReversed, and recomputes atRest with
	 * the same rule as refresh.
	 */
	public void setState(int frameIndex, boolean isReversed, float angleX,
			float angleY, float angleZ)
	{
		this.frameIndex = frameIndex;
		this.reversed = isReversed;
		setBitmap(frames[this.frameIndex]);
		
		this.angleX = angleX;
		this.angleY = angleY;
		this.angleZ = angleZ;
		
		setRotation3DPivot(this.angleX, this.angleY, this.angleZ, centerX, centerY);
		
		this.atRest = (!reversed) && 
				((Math.abs(this.angleX) == 0 && Math.abs(this.angleY) == 0 && Math.abs(this.angleZ) == 0) || 
					(Math.abs(this.angleX) == 180 && Math.abs(this.angleY) == 180 && Math.abs(this.angleZ) == 180));
	}
	
	public RotateAnimation spinY(float degreesY, boolean animate)
	{
		RotateAnimation anim = null;
		
		atRest = false;
		
		// If flip facing, override current frame (which is based on atRest / reversed in refresh())
		if(!reversed && frameIndex != 2)
		{
			frameIndex = 1;
			setBitmap(frames[frameIndex]);
		}
		
		// The angle is first wrapped into the open range (-360, 360) and then truncated toward
		// zero to a multiple of 180. For example, 0 minus 180 gives -180, and -180 minus 180 gives
		// -360, which wraps to 0.
		angleY = angleY - degreesY;
		if(angleY >= 360)
			angleY -= 360;
		else if(angleY <= -360)
			angleY += 360;
		
		angleY = 180 * ((int)angleY / 180);
		
		toggleReversed();
		
		if(animate)
		{
			anim = animator.obtainRotate(this, centerX, centerY, 460, Interpolators.getAccelerateDecelerate());			
			// When the X angle is inverted, the Y animation runs with the opposite sign and
			// direction, so it still turns the same way on screen.
			if(angleX <= -180)	// Trick to reverse direction of rotation - if inverted
				anim.setRotationY(getNegRotationY(), getNegRotationY() + degreesY, 1);
			else
				anim.setRotationY(getNegRotationY(), getNegRotationY() - degreesY, -1);
		}
		
		return anim;
	}
	
	/**
	 * Builds the final frames in place from a tileSize square of source at (xOffs,yOffs), using
	 * frames[6] as a shape mask and frames[5] as an underlay. Each frame is read as an ingredient
	 * before it is overwritten: 3 before 611, 1 before 621 and 2 before 631. Reordering these
	 * blocks would mix already-finished frames into the others.
	 */
	public void buildFrames(Bitmap source, int xOffs, int yOffs)
	{		
		Paint maskPaint = new Paint();
		Paint erasePaint = new Paint();
		erasePaint.setAlpha(160);

		int tileSize = frames[0].getWidth();
		
		Bitmap editFrame1 = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		Bitmap editFrame2 = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		
		Bitmap tempFrame = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempFrame);
	
		// Erase with tile mask
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(source, new Rect(xOffs, yOffs, xOffs + tileSize, yOffs + tileSize), 
				new Rect(0, 0, tileSize, tileSize), null);
		canvas.drawBitmap(frames[6], 0, 0, maskPaint);
		canvas.setBitmap(frames[4]);
		canvas.drawBitmap(frames[6], 0, 0, maskPaint);
		canvas.setBitmap(frames[3]);
		canvas.drawBitmap(frames[6], 0, 0, maskPaint);	
				
		canvas.setBitmap(editFrame1);
		canvas.drawBitmap(frames[5], 0, 0, erasePaint); // Erase
		
		canvas.drawBitmap(tempFrame, 0, 0, null); // Blit masked image
		
		canvas.setBitmap(editFrame2);
		canvas.drawBitmap(editFrame1, 0, 0, null);
		
		canvas.drawBitmap(frames[0], 0, 0, null); // Paint base tile image
		
		// -- Rest frame
		canvas.setBitmap(frames[0]);
		canvas.drawBitmap(editFrame2, 0, 0, null); 
		// editFrame2 is cleared after each copy, so it can be reused as a scratch frame.
		editFrame2.eraseColor(Color.TRANSPARENT);
		
		canvas.setBitmap(editFrame2);
		erasePaint.setAlpha(85);
		canvas.drawBitmap(editFrame1, 0, 0, null);
		canvas.drawBitmap(frames[3], 0, 0, erasePaint); // Remove image marked by overlay
		
		canvas.drawBitmap(frames[2], 0, 0, null); // Paint overlay
		
		// -- Reversed flip frame
		canvas.setBitmap(frames[4]);
		canvas.drawBitmap(editFrame2, 0, 0, null);
		editFrame2.eraseColor(Color.TRANSPARENT);
		
		canvas.setBitmap(editFrame2);
		erasePaint.setAlpha(85);
		canvas.drawBitmap(editFrame1, 0, 0, null);
		canvas.drawBitmap(frames[3], 0, 0, erasePaint); // Remove image marked by overlay
		
		canvas.drawBitmap(frames[1], 0, 0, null); // Paint bevels
		
		// -- Reversed frame
		canvas.setBitmap(frames[3]);
		canvas.drawBitmap(editFrame2, 0, 0, null);
		editFrame2.eraseColor(Color.TRANSPARENT);
		
		canvas.setBitmap(editFrame2);
		
		canvas.drawBitmap(editFrame1, 0, 0, null);
		canvas.drawBitmap(frames[1], 0, 0, null); // Paint bevels
		
		// -- Moving frame
		canvas.setBitmap(frames[1]);
		canvas.drawBitmap(editFrame2, 0, 0, null);
		editFrame2.eraseColor(Color.TRANSPARENT);
		
		canvas.setBitmap(editFrame2);
		
		canvas.drawBitmap(editFrame1, 0, 0, null);
		canvas.drawBitmap(frames[2], 0, 0, null); // Paint all bevels and shadow
		
		// -- Flip frame
		canvas.setBitmap(frames[2]);
		canvas.drawBitmap(editFrame2, 0, 0, null);
		
		setBitmap(frames[0]);
	}
	
	/**
	 * When the tile is reversed, the Z turn is mirrored: for example, angleDiff 90 with direction
	 * 1 becomes -90 with direction -1. Unlike X and Y, the Z angle is only wrapped and not
	 * snapped, and reversed is left unchanged.
	 */
	public RotateAnimation spinZ(float angleDiff, int direction, boolean animate)
	{
		RotateAnimation anim = null;
		
		if(reversed)
		{
			angleDiff *= -1;	
			if(direction == -1) direction = 1;
			else				direction = -1;
		}
	
		atRest = false;
		
		// If flip facing, override current frame (which is based on atRest / reversed in refresh())
		if(!reversed && frameIndex != 2)
		{
			frameIndex = 1;
			setBitmap(frames[frameIndex]);
		}
		
		angleZ = angleZ + angleDiff;
		if(angleZ >= 360)
			angleZ -= 360;
		else if(angleZ <= -360)
			angleZ += 360;
		
		
		if(animate)
		{
			anim = animator.obtainRotate(this, centerX, centerY, 232, Interpolators.getAccelerateDecelerate());			
			anim.setRotationZ(getNegRotationZ(), angleZ, direction);	
		}
		
		return anim;
	}
	
	public RotateAnimation spinX(float degreesX, boolean animate)
	{
		RotateAnimation anim = null;
		
		atRest = false;
		
		// If flip facing, override current frame (which is based on atRest / reversed in refresh())
		if(!reversed && frameIndex != 2)
		{
			frameIndex = 1;
			setBitmap(frames[frameIndex]);
		}
		
		angleX = angleX - degreesX;
		if(angleX >= 360)
			angleX -= 360;
		else if(angleX <= -360)
			angleX += 360;
		
		// This uses the same wrap-and-truncate step as spinY, and the same toggle of reversed.
		angleX = 180 * ((int)angleX / 180);
		
		toggleReversed();
	
		if(animate)
		{
			anim = animator.obtainRotate(this, centerX, centerY, 460, Interpolators.getAccelerateDecelerate());			
			anim.setRotationX(getNegRotationX(), getNegRotationX() - degreesX, -1);
		}
			
		return anim;
	}
}
