/*
 * Runs a memory-game card: a back sprite, a two-stage flip that swaps the face at the halfway
 * point, and bomb cards with a looping sprite animation and an explosion. flip() queues two 300 ms
 * rotations, and the second one's start action swaps the bitmap at the moment the card is edge-on.
 * The showFaceAction and showBackAction runnables share the bombAnimation field, so a looping bomb
 * animation is started on reveal and removed on flip back or when the explosion ends. The flipped
 * flag toggles on each flip() call and decides which half-turn pair and swap action are used.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.animation.FrameAnimation;
import se.rx.gl.animation.RotateAnimation;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.premium.R;

public class MemoryTile extends SceneNode
{
	public final int value;
	
	public Bitmap	image;
	
	public BitmapView 	backSprite;
	public boolean		isBomb;
	/**
	 * Counts how many times a bomb card has been revealed; 0 means it has never been turned face
	 * up.
	 */
	public int			bombLevel = 0;
	/**
	 * Toggled by every flip() call, so it tracks the state the current animation is heading to.
	 */
	public boolean     	flipped;
	/**
	 * Locked tiles ignore nudge().
	 */
	public boolean 		locked;
	
	private BitmapCache atlas;
	
	private FrameAnimation bombAnimation;
	
	// Called at mid rotation point (end of first rotation, start of second rotation)
	private Runnable showFaceAction = new Runnable()
	{
		@Override
		public void run()
		{
			if(isBomb) // Set alternating sprite
			{
				// On the first reveal bombLevel is 1, so the plain bomb frames are used; from the
				// second reveal on (2 or more), the exploding frames are used.
				if(bombLevel > 1)
				{
					// Over 400 ms the frame changes at 20%, 40%, 60% and 80%, giving the order 1,
					// 2, 3, 2, 4 before it loops.
					bombAnimation = new FrameAnimation(backSprite, atlas.get(R.id.MEMORY_BOMB_EXPLODING_1), 
							400, Interpolators.getLinear());
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_EXPLODING_2), 0.2f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_EXPLODING_3), 0.4f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_EXPLODING_2), 0.6f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_EXPLODING_4), 0.8f);
				}
				else
				{
					bombAnimation = new FrameAnimation(backSprite, atlas.get(R.id.MEMORY_BOMB_1), 
							400, Interpolators.getLinear());
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_2), 0.2f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_3), 0.4f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_2), 0.6f);
					bombAnimation.addFrame(atlas.get(R.id.MEMORY_BOMB_4), 0.8f);
				}
				
				bombAnimation.setStartTime(renderer.getTicker().getTime());
				// A repeat count of -1 loops until showBackAction or explode removes it.
				bombAnimation.setRepeatCount(-1);
				renderer.addAnimation(bombAnimation);
			}
			else
			{
				backSprite.setBitmap(image);
			}
			
			// Re-centred after each bitmap change, because the new sprite may have a different
			// size than the old one.
			backSprite.alignTo(0.5f, 0.5f, MemoryTile.this, 0.5f, 0.5f);
		}
	};
	
	// Called at mid rotation point when flipping back
	private Runnable showBackAction = new Runnable()
	{
		@Override
		public void run() 
		{
			// The null check covers flipping back a bomb before showFaceAction has run.
			if(isBomb && bombAnimation != null) // Remove alternating sprites
			{
				renderer.removeAnimation(bombAnimation);
				bombAnimation = null;
			}
			
			backSprite.setBitmap(atlas.get(R.id.MEMORY_TILE_BACK));
			backSprite.alignTo(0.5f, 0.5f, MemoryTile.this, 0.5f, 0.5f);
		}
	};
	
	public MemoryTile(Scene scene, BitmapCache atlas, Bitmap image, int value, int size)
	{
		super(scene, size, size);
		
		this.atlas = atlas;
		
		backSprite = new BitmapView(renderer, atlas.get(R.id.MEMORY_TILE_BACK));
		backSprite.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
		addChild(backSprite);
		
		this.value = value;
		this.image = image;
		// Values of 1000 or more mark bomb cards; for example, 1000 is a bomb and 999 is not.
		this.isBomb = (value >= 1000);
	}
	
	public Bitmap getImage()
	{
		return image;
	}

	public boolean hasBombLevel()
	{
		return (bombLevel > 0);
	}
	
	/**
	 * Each half turns by 90 degrees: the first half takes the card edge-on, and the second starts
	 * from the mirrored edge back to 0, so the face swap at the start of the second half stays
	 * hidden. The second half starts at the first half's end time. The return value is the time
	 * the whole flip ends, which callers can use to schedule follow-up effects.
	 */
	public long flip()
	{
		AnimationPool pool = AnimationPool.getInstance();
		
		RotateAnimation anim1 = pool.obtainRotate(this, 0.5f, 0.5f, 300, Interpolators.getAccelerate());
		anim1.setStartTime(renderer.getTicker().getTime());
		
		RotateAnimation anim2 = pool.obtainRotate(this, 0.5f, 0.5f, 300, Interpolators.getDecelerate());
		anim2.setStartTime(anim1.getEndTime());
		
		if(flipped)
		{
			// Flipping back turns the other way from the reveal, with the opposite sign and
			// direction.
			anim1.setRotationY(0f, 90f, 1);
			anim2.setRotationY(-90f, 0f, 1);
			anim2.setStartAction(showBackAction);
		}
		else
		{	
			// Incremented before the animation, so the first reveal already sees bombLevel 1 in
			// showFaceAction.
			if(isBomb)
				bombLevel++;
						
			anim1.setRotationY(0f, -90f, -1);
			anim2.setRotationY(90f, 0f, -1);
			anim2.setStartAction(showFaceAction);
		}
		
		renderer.addAnimation(anim1);
		renderer.addAnimation(anim2);
		flipped = !flipped;
		
		return anim2.getEndTime();
	}
		
	public void fadeOut(long startTime)
	{
		Animation anim = AnimationPool.getInstance().obtainAlpha(this, 255, 0, 500, Interpolators.getAccelerate());
		// Starts 500 ms after startTime and then fades from fully opaque to transparent over 500
		// ms.
		anim.setStartTime(startTime + 500);
		renderer.addAnimation(anim);
	}
	
	public void explode(long startTime)
	{
		AnimationPool pool = AnimationPool.getInstance();
		
		// This 225 ms animation is only a timer: its end action stops the looping bomb frames and
		// shows the exploded sprite.
		Animation anim =  new Animation(backSprite, 225, Interpolators.getLinear());
		anim.setStartTime(startTime);
		anim.setEndAction(new Runnable()
		{	
			@Override
			public void run()
			{
				renderer.removeAnimation(bombAnimation);
				backSprite.setBitmap(atlas.get(R.id.MEMORY_BOMB_EXPLODED));	
			}
		});
		renderer.addAnimation(anim);
		
		// The four sparks start 20 ms apart. Each later spark grows for longer, begins fading
		// later and for longer, and reaches a smaller final scale, from 4 down to 2.5.
		addSpark(startTime, 400, 250, 150, pool, R.id.MEMORY_EXPLOSION_1, 4f);
		addSpark(startTime + 20, 445, 260, 185, pool, R.id.MEMORY_EXPLOSION_2, 3.5f);
		addSpark(startTime + 40, 490, 270, 220, pool, R.id.MEMORY_EXPLOSION_1, 3f);
		addSpark(startTime + 60, 535, 280, 255, pool, R.id.MEMORY_EXPLOSION_2, 2.5f);
	}
	
	private void addSpark(long startTime, long scaleDuration, long fadeDelay, long fadeDuration, AnimationPool pool, int resId, float maxScale)
	{
		// Sparks are added to the renderer instead of as children of the tile, so they are not
		// clipped to or moved with the tile. They are aligned to a point slightly left of and
		// below the tile's centre.
		SceneNode spark = new BitmapView(renderer, atlas.get(resId));
		spark.alignTo(0.5f, 0.5f, this, 0.455f, 0.57f);
		spark.setVisible(false);
		renderer.addElement(spark);
		
		Animation sparkAnim = pool.obtainFloat(spark, 0f, maxScale, scaleDuration, Interpolators.getLinear());
		// The spark is hidden once its scale-up ends, even if the fade is still running.
		sparkAnim.setHideOnEnd(true);
		sparkAnim.setStartTime(startTime);
		renderer.addAnimation(sparkAnim);
		
		Animation fadeAnim = pool.obtainAlpha(spark, 255, 0, fadeDuration, Interpolators.getLinear());
		// Fade begins fadeDelay ms after the spark starts, so the spark is fully visible while it
		// grows.
		fadeAnim.setStartTime(startTime + fadeDelay);
		renderer.addAnimation(fadeAnim);
	}
	
	/**
	 * Moves the tile a fraction of its size in the given direction. For a 100-pixel tile, (1,0)
	 * gives an offset of (55,0) and a diagonal (1,1) gives (35,35), so diagonal neighbours shift
	 * less.
	 */
	public void nudge(int dirX, int dirY, long delay)
	{
		float nudgeX;
		float nudgeY;
		float s;
		
		// Nudging corner tiles, use closer nudge
		if(dirX != 0 && dirY != 0)	s = 0.35f; 
		else						s = 0.55f;
		
		nudgeX = getWidth() * s * dirX;
		nudgeY = getHeight() * s * dirY;
		
		if(!locked)
		{
			Animation nudge = AnimationPool.getInstance().obtainTranslate(this, nudgeX, nudgeY, 150, Interpolators.getAccelerateDecelerate());
			// delay is used as an absolute time on the renderer's clock, and the nudge begins 100
			// ms after it.
			nudge.setStartTime(delay + 100);
			renderer.addAnimation(nudge);
		}
	}
	
}
