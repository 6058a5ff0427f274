/*
 * Holds one puzzle piece's grid cell and its front and back bitmaps, showing the front one;
 * copyFrom lets one tile take over another's cell and images.
 */
package se.rx.imageine.jigsaw2;

import android.graphics.Bitmap;

import se.rx.render.Scene;
import se.rx.gl.input.BitmapView;

public class ImageTile extends BitmapView 
{	
	public int column;
	public int row;
	
	public Bitmap frontImage;
	public Bitmap backImage;
	
	public ImageTile(Scene scene)
	{
		super(scene);
	}
	
	/**
	 * Shares the template's bitmaps, so both tiles then point to the same images. It resets the
	 * shown bitmap to the front face, and it copies the bounds only when copyBounds is true.
	 */
	public void copyFrom(ImageTile template, boolean copyBounds)
	{
		this.column = template.column;
		this.row = template.row;
		this.frontImage = template.frontImage;
		this.backImage = template.backImage;
		this.bitmap = frontImage;
		if(copyBounds)
			this.bounds.set(template.getBounds());
	}
	
	public ImageTile(Scene scene, Bitmap frontImage, Bitmap backImage, int column, int row)
	{
		super(scene, frontImage);
		this.column = column;
		this.row = row;
		this.frontImage = frontImage;
		this.backImage = backImage;
	}
}
