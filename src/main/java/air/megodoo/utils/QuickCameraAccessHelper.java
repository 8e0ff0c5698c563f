package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.R;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 
 * Simplifies camera usage. Listens for user gesture for quick camera access (take photo or shot video)
 * 
 */
public class QuickCameraAccessHelper implements GestureDetector.OnGestureListener {

	//drag gesture detector
	private GestureDetectorCompat mDetector;
	private Activity activity;
	private ViewGroup headerView;
	public QuickCameraAccessHelper( Activity activity, ViewGroup header ) {
		this.activity = activity;
		headerView = header;
		mDetector = new GestureDetectorCompat(activity,this);
	}
	
	/**
	 * The host must forward its touch events here; otherwise flings are never detected.
	 */
	public void onTouchEvent( MotionEvent event) {
		mDetector.onTouchEvent(event);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
     * Checks user gesture for quick camera access: a fling starting over the shoot button
     * opens the photo camera when going left and the video camera when going right
     * 
     * @param e1 first touch event in gesture
     * @param e2 last touch event  in gesture
     */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		ImageView shoot = (ImageView)headerView.findViewById(R.id.shoot_panel_open);
		int[] xy = new int[2];
		shoot.getLocationOnScreen(xy);
		
		
		// Only the shoot button's horizontal bounds are tested; the vertical limit is set by hh
		// below.
		if( e1.getX() <= xy[0] + shoot.getWidth() && e1.getX() >= xy[0] ) {
			
			// The gesture must start within 1.5 header heights. For example, a 80 px header gives
			// y < 120.
			double hh = headerView.getHeight()*1.5;
			float direction = e2.getX() - e1.getX();
			// Leftward fling opens the photo camera, rightward the video camera; a fling with no
			// horizontal movement does nothing. Both refresh location unless the user turned
			// geolocation off.
			if( e1.getY() < hh && direction < 0  ) {
				if (AppApplication.getInstance().getMegodooUser().getGeolocOff() != 1){
		        	AppApplication.refreshLocation();
		    	}
				HeaderActionsHelper.getPhotoFromCamera(activity);
			} else if( e1.getY() < hh && direction > 0  ) {
				if (AppApplication.getInstance().getMegodooUser().getGeolocOff() != 1){
		        	AppApplication.refreshLocation();
		    	}
				HeaderActionsHelper.getVideoFromCamera(activity);
			}
		}
		// Always returns false, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
