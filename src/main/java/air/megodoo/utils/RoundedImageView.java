package air.megodoo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * 
 *         ImageView extension, that able to make rounded corners of output
 *         image. The image is transformed once per bitmap and attach, on the
 *         first pre-draw after the view has been measured.
 * 
 */
public class RoundedImageView extends ImageView implements
		ViewTreeObserver.OnPreDrawListener {
	/**
	 * Radius of the corner
	 */
	private int mCornerRadius = 15;

	/**
	 * sourceBitmap is the caller's bitmap; viewedBitmap is the rounded copy that is shown and that
	 * this view recycles.
	 */
	private Bitmap viewedBitmap = null;
	private Bitmap sourceBitmap = null;

	public RoundedImageView(Context context) {
		super(context);
		setOnPreDrawListener();
	}

	public RoundedImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		setOnPreDrawListener();
	}
	
	private void setOnPreDrawListener(){
		vto = getViewTreeObserver();
		vto.addOnPreDrawListener(this);
	}

	/**
	 * Resize and crop bitmap for correct image display as a thumbnail. Saves
	 * aspect ratio of bitmap, and will be optimally crepped for big one
	 * depending on specified width and height.
	 * 
	 * @param bitmap
	 *            source bitmap
	 * @param width
	 *            width of target frame
	 * @param height
	 *            height of target frame
	 * @return resized and optionally crepped bitmap
	 */
	private Bitmap resizeAndCropBitmap(Bitmap bitmap, int width, int height) {
		Bitmap new_bitmap = null;
		// If the source or the frame is under 5 px on a side, the image is copied unscaled.
		if (bitmap.getWidth() < 5 || bitmap.getHeight() < 5 || width < 5
				|| height < 5) {
			new_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), new Matrix(), true);
		} else {
			float scale_x = (float) width / bitmap.getWidth();
			float scale_y = (float) height / bitmap.getHeight();
			// Uses the larger scale so the image covers the frame; the +2 keeps the crop inside
			// after rounding. Example: 200x100 into 50x50 gives scale 0.5, a 102x52 resize,
			// offsets 26,1 and a 50x50 crop.
			float scale = Math.max(scale_x, scale_y);
			Bitmap new_bitmap1 = BitmapCache.getResizedBitmap(bitmap, Math
					.round(bitmap.getWidth() * scale) + 2, Math.round(bitmap
					.getHeight() * scale) + 2);
			Matrix matrix = new Matrix();
			int x = Math.round(Math.max(new_bitmap1.getWidth() - width, 0) / 2);
			int y = Math
					.round(Math.max(new_bitmap1.getHeight() - height, 0) / 2);
			new_bitmap = Bitmap.createBitmap(new_bitmap1, x, y, width, height,
					matrix, true);
			new_bitmap1.recycle();
		}
		return new_bitmap;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Only stores the bitmap; it is processed and drawn on the next qualifying pre-draw.
		sourceBitmap = bm;
		calculatedDraw = false;
		invalidate();
	}

	private void processImageBitmap(int layout_width, int layout_height) {
		Bitmap bmp = resizeAndCropBitmap(sourceBitmap, layout_width,
				layout_height);
		
		if(bmp != null){
			viewedBitmap = BitmapCache.getRoundedCornerBitmap(bmp, mCornerRadius);
			super.setImageBitmap(viewedBitmap);
			// The square crop is no longer needed once the rounded copy exists. An unscaled copy
			// of an immutable bitmap may be the caller's own bitmap, which stays.
			if (bmp != sourceBitmap)
				bmp.recycle();
		} else {
			super.setImageBitmap(sourceBitmap);
			viewedBitmap = sourceBitmap;
		}
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Only the displayed bitmap is recycled; sourceBitmap belongs to the caller. It is taken
		// off the view, and an attach again processes the source anew.
		if (viewedBitmap != null) {
			setImageDrawable(null);
			viewedBitmap.recycle();
			viewedBitmap = null;
			calculatedDraw = false;
		}
		// The observer is fetched again because the one saved at construction may no longer be
		// alive.
		vto = getViewTreeObserver();
		vto.removeOnPreDrawListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A detach removed the listener. Removing it first keeps it to one while the constructor's
		// is still on.
		vto = getViewTreeObserver();
		vto.removeOnPreDrawListener(this);
		vto.addOnPreDrawListener(this);
	}

	private ViewTreeObserver vto;
	boolean calculatedDraw = false;

	@Override
	public boolean onPreDraw() {
		// Processes once per bitmap and attach, and only when a live source bitmap and a measured
		// size are both present.
		if (!calculatedDraw && sourceBitmap != null && !sourceBitmap.isRecycled() && this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {
			calculatedDraw = true;
			processImageBitmap(this.getMeasuredWidth(), this.getMeasuredHeight());
		}
		// Returning true lets the current draw go ahead.
		return true;
	}
}
