package air.megodoo.widget;

import air.megodoo.data.SubscribeItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over SubscribeItems. Each item keeps its own row view, so convertView is not
 * reused, and hidden items get an empty view.
 */
public class SubscribesAdapter extends  BaseAdapter {
	private static final String TAG = "SubscribesAdapter";
	private static final int SUBSCR_VIEW_TYPE_USER = 0;
	private static final int SUBSCR_VIEW_TYPE_CAPTION = 1;
	
	private ArrayList<SubscribeItem> cache = new ArrayList<SubscribeItem>();
	OnUserClickListener userClickListener;
	OnCaptionClickListener captionClickListener;

	public SubscribesAdapter() { }

	/**
	 * The list is kept as given, not copied.
	 */
	public void setCache(ArrayList<SubscribeItem> cache) {
		this.cache = cache;
	}


	public ArrayList<SubscribeItem> getCache() {
		return cache;
	}

	public int getCount() {
		return cache.size();
	}

	public Object getItem(int position) {
		return cache.get(position);
	}

	public long getItemId(int position) {
		return cache.get(position).getId();
	}

	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		int type = cache.get(position).getItemType(); 
		// Item type 0 is a user row. Every other value maps to the caption type, which keeps the
		// type below getViewTypeCount.
		return type==SubscribeItem.ITEM_TYPE_USER?SUBSCR_VIEW_TYPE_USER:SUBSCR_VIEW_TYPE_CAPTION;
	}

	private View geSubscribeItemView(int position, View convertView, ViewGroup parent) {
		if (convertView==null||!convertView.getClass().equals(SubscribeItemView.class)){
			new SubscribeItemView(parent.getContext());
		}

		SubscribeItem subItem = cache.get(position);
		// check to see if the item is cached
		View subscrView;
		// A view stored on the item is returned again. Each item is bound only once and keeps its
		// checkbox and icon state across scrolling.
		if (subItem.getSubscribeItemView()!=null){
			subscrView = subItem.getSubscribeItemView();
			// A list may have passed this view to a hidden item as convertView, which set it GONE.
			subscrView.setVisibility(View.VISIBLE);
		}else{
			// if not cached - create and wire up to the event as well
			subscrView = new SubscribeItemView(parent.getContext());
			((SubscribeItemView)subscrView).setSubscribeItem(subItem);
			subItem.setSubscribeItemView(((SubscribeItemView)subscrView));
		}		
		return subscrView;
	}
	
	
	private View getCaptionView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View subscrView ;
		
		SubscribeItem subItem = cache.get(position); 
		// A hidden item gets a new empty view marked GONE, so it takes no space in the list.
		if (subItem != null && subItem.isHidden()){
			subscrView  = new View(parent.getContext());
			subscrView.setVisibility(View.GONE);
			if (convertView!=null) convertView.setVisibility(View.GONE);
		}else{
			subscrView = geSubscribeItemView(position, convertView, parent);
		}		
		return subscrView;
	}
	
	public interface OnUserClickListener {
		public void onClick(WallItemView view);
	}
	
	public interface OnCaptionClickListener {
		public void onClick(WallItemView view);
	}

}
