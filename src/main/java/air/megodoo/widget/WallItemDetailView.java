/*
 * Shows a wall entry in detail form: it binds like WallItemView, then hides the recycle,
 * likes/comments and comments-count views.
 */
package air.megodoo.widget;

import air.megodoo.R;
import air.megodoo.data.WallItem;

import android.content.Context;
import android.view.View;

public class WallItemDetailView extends WallItemView {

	public WallItemDetailView(Context context) {
		super(context);
	}
	
	public WallItemDetailView(Context context, WallItem item) {
		super(context, item);
	}

  @Override 
	protected void bindLayout() {
		super.bindLayout();
 	}

 	@Override
 	protected void bindDataToView() {
 		super.bindDataToView();
 		// Hiding runs after super.bindDataToView so the parent's binding cannot make these views
 		// visible again.
 		findViewById(R.id.recycle).setVisibility(View.GONE);
 		findViewById(R.id.likes_comments_wrapper).setVisibility(View.GONE);
 		findViewById(R.id.comments_enum).setVisibility(View.GONE);
 	}

}
