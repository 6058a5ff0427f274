/*
 * Runs a swap-puzzle tile that knows its home cell and its current cell, plus a checkerboard phase
 * that decides whether its highlight points up or down. moveTo shifts the tile by whole cells and
 * recomputes the phase. When the phase differs from the one at construction, the body sprite is
 * turned 180 degrees. lift and release take the tile out of its parent, and lift does so only
 * after the drop-highlight animation ends.
 */
package se.rx.imageine.jigsaw2;

import se.rx.render.Interpolators;
import se.rx.render.Scene;
import se.rx.gl.animation.AlphaAnimation;
import se.rx.gl.animation.Animation;
import se.rx.gl.animation.AnimationPool;
import se.rx.gl.image.BitmapCache;
import se.rx.gl.input.BitmapView;
import se.rx.gl.input.SceneNode;
import se.rx.imageine.premium.R;

public class SwapTile extends SceneNode
{
	public int gridX;
	public int gridY;
	
	public int homeX;
	public int homeY;
	
	/**
	 * Phase is either DIR_UP or DIR_DOWN and follows the parity of the current cell.
	 */
	public int phase;
	private boolean selected = false;
	
	public static int DIR_UP = 1;
	public static int DIR_DOWN = 2;
	
	public int initialPhase;
	
	public BitmapView highlight;
	public BitmapView bodySprite;
	private BitmapView dropHighlight;
	
	private BitmapCache atlas;
	
	private Runnable finishRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			getParent().removeChild(SwapTile.this);
		}
	};
	
	public SwapTile(Scene scene, BitmapCache atlas, int gridX, int gridY)
	{
		super(scene);
		
		this.atlas = atlas;
		this.homeX = gridX;
		this.homeY = gridY;
		this.gridX = gridX;
		this.gridY = gridY;
		
		// initialPhase comes from the home cell and stays fixed, as the reference for whether the
		// body must appear turned.
		this.initialPhase = computePhase();
		this.phase = initialPhase;
		
		bodySprite = new BitmapView(renderer);
		dropHighlight = new BitmapView(renderer, atlas.get(
				(phase == SwapTile.DIR_UP ? R.id.SWAP_HIGHLIGHT_UP_DROP : R.id.SWAP_HIGHLIGHT_DOWN_DROP)));
		dropHighlight.setVisible(false);
		addChild(dropHighlight);
		expandBounds(bodySprite);
		
		highlight = new BitmapView(scene, 
				atlas.get(phase == DIR_UP ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN));
		expandBounds(highlight);
		
		dropHighlight.alignTo(0.5f, 0.5f, this, 0.5f, 0.5f);
	}
	
	/**
	 * DIR_UP when gridX and gridY have the same parity, otherwise DIR_DOWN; for example, (0,0) and
	 * (1,1) give up, while (1,0) gives down.
	 */
	private int computePhase()
	{
		if(gridY % 2 == 0)
		{
			return (gridX % 2 == 0) ? DIR_UP : DIR_DOWN;
		}
		else
		{
			return (gridX % 2 == 0) ? DIR_DOWN : DIR_UP;
		}
	}
	
	private void updatePhase()
	{
		int newPhase = computePhase();
		if(newPhase != phase)
		{
			phase = newPhase;
			highlight.setBitmap(atlas.get(
					(phase == SwapTile.DIR_UP) ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN) );
			
			if(phase == initialPhase)
			{
				bodySprite.setRotation(0f);
			}
			else
			{
				bodySprite.setRotation(180f);
			}
		}
	}
	
	public void lift()
	{
		SceneNode parent = getParent();
		// Removing and re-adding the tile puts it last among its parent's children.
		parent.removeChild(this);
		parent.addChild(this);
		
		selected = true;
		highlight.setVisible(false);
		
		AnimationPool pool = AnimationPool.getInstance();
		// The drop highlight grows from 0.5 to 0.9 while fading from 255 to 80. When it ends,
		// finishRunnable removes the tile from its parent.
		Animation anim = pool.obtainFloat(dropHighlight, 0.5f, 0.9f, 400, Interpolators.getDecelerate());
		anim.setSpeed(0.3f, true);
		anim.setHideOnEnd(true);
		anim.setFillAfter(false);
		anim.setEndAction(finishRunnable);
		renderer.addAnimation(anim);
		
		AlphaAnimation fadeAnim = pool.obtainAlpha(dropHighlight, 255, 80, 400, Interpolators.getLinear());
		renderer.addAnimation(fadeAnim);
	}
	
	public void release()
	{
		getParent().removeChild(this);
		
		selected = true;
		highlight.setVisible(false);
	}
	
	public void swapWith(SwapTile tile)
	{
		if(this == tile)
			return;
		
		// The target cell is read before tile.moveTo, because that call overwrites the other
		// tile's grid coordinates.
		int targetY = tile.gridY;
		int targetX = tile.gridX;
		tile.moveTo(gridX, gridY);
		moveTo(targetX, targetY);
	}
	
	public void setHighlighted(boolean highlighted)
	{
		if(highlighted)
		{
			highlight.setBitmap(atlas.get(
					(phase == DIR_UP) ? R.id.SWAP_HIGHLIGHT_UP_CLICK : R.id.SWAP_HIGHLIGHT_DOWN_CLICK));
		}
		else
			highlight.setBitmap(atlas.get(
					(phase == DIR_UP) ? R.id.SWAP_HIGHLIGHT_UP : R.id.SWAP_HIGHLIGHT_DOWN));
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void moveTo(int gridX, int gridY)
	{
		// Both axes use getHeight() as the cell size, so cells are assumed square; for example,
		// moving from (2,3) to (4,3) with height 50 moves by (100,0).
		move((gridX - this.gridX) * getHeight(), (gridY - this.gridY) * getHeight());
				
		this.gridX = gridX;
		this.gridY = gridY;
		
		// This must run after gridX and gridY are updated, because the phase is computed from
		// them.
		updatePhase();
	}

}
