package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;

/**
 * A DelayedImageView that shows its image with a mirrored reflection below it. ImageCache2 loads
 * the mirrored image for views of this class; images from the disk cache are mirrored here.
 */
public class ReflectedImageView extends DelayedImageView
{
	// gap between the image and its reflection, in pixels
	private static final int REFLECTION_GAP = 4;

	public ReflectedImageView(Context context) {
		super(context);
	}

	public ReflectedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReflectedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Bitmap transformBitmap(Bitmap srcBitmap)
	{
		return createReflectedImage(srcBitmap);
	}

	/**
	 * Returns a new bitmap holding the source image and, below it, the lower half of the image
	 * mirrored upside down and fading out to transparent.
	 */
	public static Bitmap createReflectedImage(Bitmap originalImage)
	{
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height - height / 2, matrix, false);

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionImage.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + REFLECTION_GAP, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0, height + REFLECTION_GAP, 0, bitmapWithReflection.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + REFLECTION_GAP, width, bitmapWithReflection.getHeight(), paint);

		reflectionImage.recycle();

		return bitmapWithReflection;
	}
}
