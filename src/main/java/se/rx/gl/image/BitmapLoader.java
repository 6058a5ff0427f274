/*
 * Decodes, scales, color-filters, rotates and saves bitmaps, reading from resources, app-private
 * files and content URIs. Scaled decodes read the image bounds first, pick a subsampling factor
 * from them, decode a second time and then draw into an exact-size ARGB_8888 bitmap with one
 * shared paint whose color filter is set and cleared around each draw. Instances come from
 * getInstance, which keeps one loader holding the Resources of its first call. URI decoding also
 * reads the EXIF orientation through a file path found by getFilePath and turns the bitmap
 * upright, and saveJpeg compresses into app-private storage.
 */
package se.rx.gl.image;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	/**
	 * Created on the first getInstance call and reused; later calls ignore their Resources
	 * argument.
	 */
	private static BitmapLoader instance;
	private Resources resources;
    /**
     * Shared by decodeFileScaled, decodeResourceScaled and rotateAround; a color filter stays on
     * it only for the length of one draw.
     */
    private final Paint paint;

	private BitmapLoader( Resources resources )
	{
		this.resources = resources;
        paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
	}
	
	public static BitmapLoader getInstance(Resources resources )
	{
		if ( null == instance )
		{
			instance = new BitmapLoader( resources );
		}
		return instance;
	}
	
	public Bitmap decodeResource( int resourceId, int scaledWidth, int scaledHeight )
	{
		return decodeResourceScaled(resources, resourceId, scaledWidth, scaledHeight, null, false );
    }

    /**
     * Returns null when the file cannot be opened; maxAttempts bounds the open loop, and a value
     * of zero or less yields null without decoding. The bitmap is decoded at full size.
     */
    public Bitmap decodeFile(Context context, String fileName, int maxAttempts )
    {
        try
        {
            FileInputStream inStream = null;
            Bitmap bitmap;

            for (int n = 0; n < maxAttempts; ++n)
            {
                inStream = context.openFileInput(fileName);
                if (inStream != null) {
                    break;
                }
            }
            if (inStream != null) {
                bitmap = BitmapFactory.decodeStream(inStream);
                close(inStream);
            }
            else
                bitmap = null;
            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Returns null if the URI cannot be opened. With intendedSize 0 the image is decoded at full
     * size; otherwise the longer side is subsampled toward intendedSize. When a non-empty file
     * path exists, the EXIF orientation is applied.
     */
    public static Bitmap decodeUri(Context context, Uri selectedImage, int intendedSize)
    {
        // The path is looked up first because ExifInterface here reads a file path, not the
        // stream.
        String filePath = getFilePath(context,selectedImage);
        InputStream inStream;
        try {
            inStream = context.getContentResolver().openInputStream(selectedImage);
        } catch (FileNotFoundException e) {
            return null;
        }
        Bitmap bitmap;
        if (intendedSize == 0)
        {
            bitmap = BitmapFactory.decodeStream(inStream);
            close(inStream);
        }
        else
        {
            BitmapFactory.Options sizeOnlyOptions = new BitmapFactory.Options();
            sizeOnlyOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled in, and the stream is
            // used up, so it is closed and opened again for the real decode.
            BitmapFactory.decodeStream(inStream, null, sizeOnlyOptions);
            close(inStream);
            sizeOnlyOptions.inJustDecodeBounds = false;
            int srcWidth = sizeOnlyOptions.outWidth;
            int srcHeight = sizeOnlyOptions.outHeight;
            // The factor is the longer side divided by intendedSize, with integer division.
            // Example: 4000x3000 with intendedSize 1000 gives inSampleSize 4, about 1000x750; a
            // 1500x1000 image with 1000 gives 1, so no subsampling. Equal sides take the height
            // branch.
            if (srcWidth > srcHeight)
            {
                // Landscape
                if(srcWidth > intendedSize)
                {
                    sizeOnlyOptions.inSampleSize = srcWidth / intendedSize;
                }
            }
            else
            {
                // Portrait
                if (srcHeight > intendedSize)
                {
                    sizeOnlyOptions.inSampleSize = srcHeight / intendedSize;
                }
            }
            try
            {
                inStream = context.getContentResolver().openInputStream(selectedImage);
                bitmap = BitmapFactory.decodeStream(inStream, null, sizeOnlyOptions);
                close(inStream);
            }
            catch(FileNotFoundException e)
            {
                return null;
            }
        }
        if (filePath != null && bitmap != null)
        {
            try
            {
                ExifInterface exif = new ExifInterface(filePath);
                Matrix givenMatrix = new Matrix();

                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Each EXIF orientation maps to a flip, a rotation or both that undoes how the
                // image was stored; normal and unrecognised values return the bitmap untouched.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        return bitmap;

                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        givenMatrix.setScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        givenMatrix.setRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        givenMatrix.setScale(1, -1);
                        break;

                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        givenMatrix.setRotate(90);
                        givenMatrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        givenMatrix.setRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        givenMatrix.setRotate(-90);
                        givenMatrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        givenMatrix.setRotate(-90);
                        break;

                    default:
                        return bitmap;
                }

                try
                {
                    // On success the unrotated bitmap is recycled and only the oriented copy is
                    // returned; if memory runs out the unrotated bitmap is returned instead.
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), givenMatrix, true);
                    bitmap.recycle();
                    return oriented;
                }
                catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    return bitmap;
                }
            }
            catch (IOException | OutOfMemoryError ex)
            {
                // An unreadable EXIF block, or running out of memory while reading it, leaves the
                // bitmap as decoded.
                ex.printStackTrace();
                return bitmap;
            }
        }
        else
            return bitmap;
    }

    /**
     * Returns null when no non-empty DATA column value is found. For document URIs from the
     * Android providers, the part after ':' in the document id is looked up as a MediaStore image
     * _ID. An id without ':' is looked up through the URI itself.
     */
    private static String getFilePath(Context context, Uri selectedImage) {
        String result = null;

        Cursor cursor = null;
        // The provider branch needs a colon in the document id, so split[1] exists and holds the
        // text after the first colon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && selectedImage.toString().contains("com.android.providers")
                && DocumentsContract.getDocumentId(selectedImage).contains(":")) {
            String id = DocumentsContract.getDocumentId(selectedImage);
            String[] split = id.split(":");
            String mediaId = split[1];

            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = new String[] { mediaId };
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    selection, selectionArgs, null);
        } else {
            cursor = context.getContentResolver().query(selectedImage,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        }
        // A missing DATA column or an empty cursor leaves result null; the cursor is closed either
        // way.
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (columnIndex != -1) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        if (TextUtils.isEmpty(result)) {
            result = null;
        }
        return result;
    }

    /**
     * Same as the five-argument form with no color filter.
     */
    public Bitmap decodeFileScaled(Context context, String fileName, int scaledWidth, int scaledHeight )
    {
        return decodeFileScaled( context, fileName, scaledWidth, scaledHeight, null );
    }

    /**
     * Returns null if the file cannot be opened or decoded. The output is exactly scaledWidth by
     * scaledHeight: the image is stretched to fill it, so its aspect ratio changes when it differs
     * from the target's.
     */
    public Bitmap decodeFileScaled(Context context, String fileName, int scaledWidth, int scaledHeight, ColorFilter filter )
    {
        try
        {
            FileInputStream inStream = null;

            // Up to five open attempts before giving up.
            for ( int n = 0; n < 5; ++n )
            {
                inStream = context.openFileInput( fileName );
                if ( null != inStream )
                {
                    break;
                }
            }
            
            Bitmap bitmap;
            
            if ( null != inStream )
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream( inStream, null, options );
                close( inStream );
                
                // Decoding the bounds used up the first stream, so the file is opened again for
                // the pixel decode.
                for ( int n = 0; n < 5; ++n )
                {
                    inStream = context.openFileInput( fileName );
                    if ( null != inStream )
                    {
                        break;
                    }
                }

                if ( null == inStream )
                {
                    return null;
                }
                
                options.inJustDecodeBounds = false;
                
                // The side with the larger overshoot sets the factor, so that side stays at least
                // the target size while the other may come out smaller. Example: 1600x1200 into
                // 400x400 gives imageRatio 1.33 above targetRatio 1, so inSampleSize is 1600/400 =
                // 4 and the decode is about 400x300 before stretching to 400x400. A target larger
                // than the image gives 0, which the decoder treats as no subsampling.
                float imageRatio = (float) options.outWidth / (float) options.outHeight;
                float targetRatio = (float) scaledWidth / (float) scaledHeight;
                
                if ( imageRatio > targetRatio )
                {
                	options.inSampleSize = options.outWidth / scaledWidth;
                }
                else
                {
                	options.inSampleSize = options.outHeight / scaledHeight;
                }
                
                Bitmap input = BitmapFactory.decodeStream( inStream, null, options );
                close( inStream );
                if ( null == input )
                {
                    return null;
                }
                
                // An exact size match with no filter is returned without copying.
                if ( null == filter && input.getWidth() == scaledWidth && input.getHeight() == scaledHeight )
                {
                    return input;
                }
                
                Bitmap output = Bitmap.createBitmap( scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888 );
                Canvas canvas = new Canvas( output );
                
                if ( null != filter )
                {
                    paint.setColorFilter( filter );
                }
                
                
                // A null source rectangle draws the whole input into dst.
                Rect src = null;
                Rect dst = new Rect( 0, 0, scaledWidth, scaledHeight );
                canvas.drawBitmap( input, src, dst, paint );
                
                if ( null != filter )
                {
                    paint.setColorFilter( null );
                }
                // The subsampled input is recycled once copied, so callers only receive the output
                // bitmap.
                input.recycle();
                
                bitmap = output;
            }
            else
                bitmap = null;
            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }
	
	public Bitmap decodeResource( Resources resources, int resourceId, int scaledWidth, int scaledHeight )
	{
		return decodeResourceScaled( resources, resourceId, scaledWidth, scaledHeight, null, false );
    }
    	
	public Bitmap decodeResource( int resourceId, int scaledWidth, int scaledHeight, ColorFilter colorFilter )
	{
		return decodeResourceScaled( resources, resourceId, scaledWidth, scaledHeight, colorFilter, false );
    }
    
	/**
	 * Used only for the retry after an out-of-memory error; it passes this loader's own resources.
	 */
	private Bitmap decodeResource( int resourceId, int scaledWidth, int scaledHeight, ColorFilter colorFilter, boolean secondTime )
	{
		return decodeResourceScaled( resources, resourceId, scaledWidth, scaledHeight, colorFilter, secondTime );
    }
    
    /**
     * Same bounds-then-decode sequence and ratio rule as decodeFileScaled, but from a resource id.
     * A first OutOfMemoryError triggers one garbage collection and a single retry with secondTime
     * set; a second one is rethrown to the caller.
     */
    private Bitmap decodeResourceScaled( Resources resources, final int resourceId, final int scaledWidth, final int scaledHeight, final ColorFilter filter, boolean secondTime )
    {
    	try
    	{
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		
    		options.inJustDecodeBounds = true;
    		// Bounds decoding here opens no caller stream, so the same resource id can simply be
    		// decoded again below.
    		BitmapFactory.decodeResource( resources, resourceId, options );
    		
    		options.inJustDecodeBounds = false;
    		
    		float imageRatio = (float) options.outWidth / (float) options.outHeight;
    		float targetRatio = (float) scaledWidth / (float) scaledHeight;
    		
    		if ( imageRatio > targetRatio )
    		{
    			options.inSampleSize = options.outWidth / scaledWidth;
    		}
    		else
    		{
    			options.inSampleSize = options.outHeight / scaledHeight;
    		}
    		
    		Bitmap input = BitmapFactory.decodeResource( resources, resourceId, options );
    		if ( null == filter && input.getWidth() == scaledWidth && input.getHeight() == scaledHeight )
            {
                return input;
            }
            
    		Bitmap output = Bitmap.createBitmap( scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888 );
    		Canvas canvas = new Canvas( output );
    		
            if ( null != filter )
            {
                paint.setColorFilter( filter );
            }
            
    		Rect src = null;
    		Rect dst = new Rect( 0, 0, scaledWidth, scaledHeight );
    		canvas.drawBitmap( input, src, dst, paint );
    		
            if ( null != filter )
            {
                paint.setColorFilter( null );
            }
    		input.recycle();

    		return output;
    	}
    	catch ( OutOfMemoryError error )
    	{
    		if ( secondTime )
    		{
    			throw error;
    		}
    		
    		// Retry once after a garbage collection
    		System.gc();
    		
    		return decodeResource( resourceId, scaledWidth, scaledHeight, filter, true );
    	}
    }
    
	/**
	 * Renders at full opacity.
	 */
	public Bitmap createNinePatch( int resourceId, int width, int height )
	{
		return createNinePatch( resourceId, width, height, 0xFF );
	}
	
	/**
	 * Returns a width by height ARGB_8888 bitmap with the nine-patch stretched to fill it, or null
	 * when no drawable comes back; a resource that is not a nine-patch fails the cast with
	 * ClassCastException. An alpha of 0xFF skips setAlpha and leaves the drawable's current alpha.
	 */
	public Bitmap createNinePatch( int resourceId, int width, int height, int alpha )
	{
		NinePatchDrawable drawable = (NinePatchDrawable) resources.getDrawable( resourceId );
		if ( null != drawable )
		{
			drawable.setBounds( 0, 0, width, height );
			if ( 0xFF != alpha )
			{
				drawable.setAlpha( alpha );
			}
			Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			drawable.draw( new Canvas( bitmap ) );
			return bitmap;
		}
		else
			return null;
	}
	
	/**
	 * Same as createNinePatch but draws straight into the caller's canvas at its origin,
	 * allocating no bitmap.
	 */
	public void drawNinePatch( int resourceId, Canvas canvas, int width, int height, int alpha )
	{
		NinePatchDrawable drawable = (NinePatchDrawable) resources.getDrawable( resourceId );
		if ( null != drawable )
		{
			drawable.setBounds( 0, 0, width, height );
			if ( 0xFF != alpha )
			{
				drawable.setAlpha( alpha );
			}
			drawable.draw( canvas );
		}
	}

	/**
	 * The result has the same length as src; null slots stay null and the sources are not
	 * recycled.
	 */
	public Bitmap[] rotateAll( Bitmap[] src, int relativeRotationDegrees )
	{
		Bitmap[] result = new Bitmap[ src.length ];
		for ( int n = 0; n < src.length; ++n )
		{
			if ( null != src[ n ] )
			{
		    	result[ n ] = rotate( src[ n ], relativeRotationDegrees );
			}
		}
		return result;
	}
	
	/**
	 * Only multiples of 90 degrees pass, negatives included: -90 and 270 are accepted, while 45
	 * throws IllegalArgumentException. For 90 or 270 the result swaps width and height, and
	 * filtering is off because right-angle turns map pixels one to one.
	 */
	public Bitmap rotate( Bitmap src, int relativeRotationDegrees )
	{
		if ( 0 != relativeRotationDegrees % 90 )
		{
			throw new IllegalArgumentException( "Invalid rotation angle: " + relativeRotationDegrees );
		}
		Matrix matrix = new Matrix();
    	matrix.setRotate( relativeRotationDegrees );
    	return Bitmap.createBitmap(
    			src, 0, 0,
    			src.getWidth(),
    			src.getHeight(),
    			matrix, false );
	}
	
	/**
	 * Unlike rotate, any angle is allowed and the output keeps the source size, so corners turned
	 * outside it are cut off and uncovered areas stay transparent.
	 */
	public Bitmap rotateAround( Bitmap src, float degrees, int centerX, int centerY )
	{
		final Bitmap output = Bitmap.createBitmap( src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888 );
		final Canvas canvas = new Canvas( output );
		canvas.rotate( degrees, centerX, centerY );
		canvas.drawBitmap( src, 0, 0, paint );
		return output;
	}
	
	/**
	 * Writes into app-private storage, replacing any existing file. Returns false if compressing
	 * keeps failing after five tries, or if flush or close fails. A failed compress may already
	 * have written some bytes to the stream.
	 */
	public static boolean saveJpeg( Context context, String destinationFileName, Bitmap bitmap, int percent )
	{
		try
		{
            // percent is the JPEG quality handed to compress, on the usual 0 to 100 scale.
            FileOutputStream outStream = context.openFileOutput( destinationFileName, Context.MODE_PRIVATE );
            boolean ok = false;
            for ( int n = 0; n < 5; ++n )
            {
            	// An exception from compress counts as a failed try and the loop goes on to the
            	// next one.
            	try
            	{
            		ok = bitmap.compress( Bitmap.CompressFormat.JPEG, percent, outStream );
            	}
            	catch ( Exception e )
            	{
            	}
            	if ( ok )
            	{
            		break;
            	}
            }
            try
            {
                outStream.flush();
            }
            catch ( IOException e )
            {
                ok = false;
            }
            try
            {
                outStream.close();
            }
            catch ( IOException e )
            {
                // A failed close reports false even when compressing and flushing worked.
                return false;
            }
            return ok;
		}
		catch ( FileNotFoundException e )
		{
			return false;
		}
	}

    /**
     * Close failures are ignored because each caller closes only after the stream has been read.
     */
    private static void close( InputStream stream )
    {
        try
        {
            stream.close();
        }
        catch ( IOException e )
        {
        }
    }

}
