package air.megodoo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image turned by an angle. The turn is applied at draw time, so the
 * drawable stays the one that was set.
 */
public class RotatableImageView extends ImageView {

	private int angle = 0;

	public RotatableImageView(Context context) {
		super(context);
	}

	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Degrees clockwise, in quarter turns (0, 90, 180, 270).
	 */
	public void setAngle(int angle) {
		this.angle = angle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.rotate(angle, cx, cy);
		// On a quarter turn the view's sides swap, so the image is shrunk to stay inside it.
		if (angle % 180 != 0 && getWidth() > 0 && getHeight() > 0) {
			float s = Math.min((float) getWidth() / getHeight(), (float) getHeight() / getWidth());
			canvas.scale(s, s, cx, cy);
		}
		super.onDraw(canvas);
		canvas.restore();
	}
}
