/*
 * LayoutInflater factory that restyles the platform's options-menu item views. For views named
 * IconMenuItemView, it inflates the view itself and posts a Runnable that applies the stored
 * background drawable and text colour. Any other name, or a failed inflation, returns null, so the
 * inflater falls back to its default creation.
 */
package air.megodoo;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MenuInflaterFactory implements LayoutInflater.Factory {
	private final LayoutInflater mInflater;
	private final int mBgDrawableId;
	private final int mTextColor;

	public MenuInflaterFactory(LayoutInflater inflater, int bgId, int textColor) {
		mInflater = inflater;
		mBgDrawableId = bgId;
		mTextColor = textColor;
	}

	@Override
	public View onCreateView(String name, final Context context, AttributeSet attrs) {
		if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) { 
			try { // Ask our inflater to create the view
				View view = mInflater.createView(name, null, attrs); 
				final View finalView = view;
				// The styling is posted rather than applied directly, so it runs only after the
				// current inflation call has returned the view.
				new Handler().post(new Runnable() {
					public void run() {
						// set the background drawable
						finalView.setBackgroundResource(mBgDrawableId); 
						// set the text color
						((TextView) finalView).setTextColor(context.getResources().getColor(mTextColor)); 
					}
				});
				return view;
			} catch (InflateException e) {
			} catch (ClassNotFoundException e) {
			}
		}
		return null; 
	}
}
