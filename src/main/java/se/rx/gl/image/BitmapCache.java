/*
 * Keeps bitmaps under integer ids and owns them: replacing an id, removing it or evicting it
 * recycles the stored bitmap. Each entry carries a keep flag, and evictUnused drops every entry
 * whose flag is false while kept entries survive. The put methods either store the caller's bitmap
 * as given, draw a resized or color-filtered copy with a shared paint, or decode a resource
 * through the BitmapLoader singleton. get throws for an id that is not stored.
 */
package se.rx.gl.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

	/**
	 * Pairs a bitmap with its keep flag; recycle nulls the reference, so a second call does
	 * nothing.
	 */
	private class Entry
	{
		private Bitmap bitmap;
		private boolean keep;
		
		public Entry(Bitmap bitmap, boolean keep)
		{
			this.bitmap = bitmap;
			this.keep = keep;
		}
		
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		
		public boolean isKeep()
		{
			return keep;
		}
		
		public void recycle()
		{
			if (null != bitmap)
			{
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	private LinkedHashMap< Integer, Entry > entries = new LinkedHashMap< Integer, Entry >( 32 );
	private final BitmapLoader loader;
	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
	
	public BitmapCache( Resources resources )
	{
		loader = BitmapLoader.getInstance( resources );
	}

	public void evictUnused()
	{
		// Removal goes through the iterator so the map can shrink during the walk without a
		// ConcurrentModificationException.
		for ( Iterator< Map.Entry< Integer, Entry > > iterator = entries.entrySet().iterator(); iterator.hasNext(); )
		{
			Map.Entry< Integer, Entry > entry = iterator.next();
			Entry bitmapEntry = entry.getValue();
			if ( !bitmapEntry.isKeep() )
			{
				bitmapEntry.recycle();
				iterator.remove();
			}
		}
	}

	public void remove( int key )
	{
		Entry entry = entries.get( key );
		if ( null != entry )
		{
			entry.recycle();
			entries.remove( key );
		}
	}
	
	public final boolean contains( int id )
	{
		return entries.containsKey( id );
	}
		
	public boolean putScaled( int id, Bitmap bitmap, Rect src, int width, int height )
	{
		return putScaled( id, bitmap, src, width, height, false, null );
	}
	
	/**
	 * Returns true only when a new bitmap was drawn, in which case the passed bitmap stays with
	 * the caller. When false, the caller's bitmap itself is stored and this cache will recycle it
	 * later. Example: a 200x100 bitmap with width 200, height 100 and no filter is stored as is.
	 */
	public boolean putScaled( int id, Bitmap bitmap, Rect src, int width, int height, boolean keep, ColorFilter colorFilter )
	{
		Entry entry = entries.get( id );
		if ( null != entry )
		{
			entry.recycle();
			entries.remove( id );
		}

		boolean createdNew;
		if ( null != colorFilter || bitmap.getWidth() != width || bitmap.getHeight() != height )
		{
			Bitmap result = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( result );
			if ( null != colorFilter )
			{
				paint.setColorFilter( colorFilter );
			}
			// src picks the region of the source, null meaning the whole bitmap, and it is
			// stretched to fill width by height.
			canvas.drawBitmap( bitmap, src, new Rect( 0, 0, width, height ), paint );
			if ( null != colorFilter )
			{
				// The paint is shared across calls, so the filter is cleared to keep later draws
				// unfiltered.
				paint.setColorFilter( null );
			}
			bitmap = result;
			createdNew = true;
		}
		else
			createdNew = false;

		entries.put( id, new Entry( bitmap, keep ) );
		return createdNew;
	}
	
	public void putNinePatch( int id, int resourceId, int width, int height )
	{
		putNinePatch( id, resourceId, width, height, false, null );
	}
	
	public void putNinePatch( int id, int resourceId, int width, int height, ColorFilter colorFilter )
	{
		putNinePatch( id, resourceId, width, height, false, colorFilter );
	}
	
	public void putNinePatch( int id, int resourceId, int width, int height, boolean keep, ColorFilter colorFilter )
	{
		Entry entry = entries.get( id );
		if ( null != entry )
		{
			entry.recycle();
			entries.remove( id );
		}
		
		Bitmap bitmap = loader.decodeResource( resourceId, width, height, colorFilter );
		entries.put( id, new Entry( bitmap, keep ) );
	}
		
	public void put( int id, Bitmap bitmap )
	{
		put( id, bitmap, false );
	}
	
	public void put( int id, Bitmap bitmap, boolean keep )
	{
		Entry entry = entries.get( id );
		if ( null != entry )
		{
			entry.recycle();
			entries.remove( id );
		}

		entries.put( id, new Entry( bitmap, keep ) );
	}
	
	/**
	 * Throws IllegalArgumentException for an unknown id; an id stored with a null bitmap returns
	 * null.
	 */
	public final Bitmap get( int id )
	{
		Entry entry = entries.get( id );
		if ( null == entry )
		{
			throw new IllegalArgumentException();
		}
		
		return entry.getBitmap();
	}
	
}
