/*
 * Keeps an in-memory list of WallItems per strip type, filled from the wall_item table when the
 * cache is built, replaced or extended by network responses, and written back to the table. Static
 * accessors hand out one cache per type, or per user for STRIP_TYPE_USER, from a shared map.
 * update() requests the newest page and replaces the list, load() requests older items and appends
 * them, and onResponseReceived merges the result with items edited through saveModifiedItem before
 * notifying listeners. The updateStarted flag allows one request at a time per cache, and an
 * AutoupdateTask thread triggers update() through a Handler every AUTOUPDATE_INTERVAL_SEC seconds.
 */
package air.megodoo.data.cache;

import air.megodoo.AppApplication;
import air.megodoo.data.WallItem;
import air.megodoo.db.DatabaseHelper;
import air.megodoo.db.WallItemTable;
import air.megodoo.utils.NetworkConnection;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WallItemCache implements NetworkConnection.ResponseListener {
	private static final int AUTOUPDATE_INTERVAL_SEC = 60;
	
	/**
	 * LOAD_COUNT is how many older items load() asks for; SAVE_COUNT caps how many cached items
	 * save() writes.
	 */
	private static final int LOAD_COUNT = 10;
	private static final int SAVE_COUNT = 50;
	
	private static WallItemCache instance;
	private static Map<String, WallItemCache> caches = new HashMap<String, WallItemCache>();
	
	public static WallItemCache getInstance() {
		return getCacheForType(WallItem.STRIP_TYPE_ALL);
	}
	
	public static WallItemCache getCacheForType(String type) {
		WallItemCache tCache = caches.get(type);
		if (tCache == null) {
			tCache = new WallItemCache(type);
			// A STRIP_TYPE_USER cache made here is never stored and has no userId, and it stays
			// empty because fillFromDatabase skips that type; getCacheForUser is the path that
			// keeps user caches.
			if (!type.equals(WallItem.STRIP_TYPE_USER))
				caches.put(type, tCache);
			
		}
		return tCache;
	}
	
	public static WallItemCache getCacheForUser(String userId) {
		// The key is the type string followed by the id, for example USER plus 42 gives USER42;
		// releaseCacheForUser builds the same key.
		String key = WallItem.STRIP_TYPE_USER + userId;
		WallItemCache tCache = caches.get(key);
		if (tCache == null) {
			tCache = new WallItemCache(WallItem.STRIP_TYPE_USER, userId);
			caches.put(key, tCache);
		}
		return tCache;
	}
	
	public static void releaseCacheForUser(String userId) {
		String key = WallItem.STRIP_TYPE_USER + userId;
		caches.remove(key);
	}
	
	/** Forgets every cache, so the next getCacheForType reads the database afresh. */
	public static void releaseAllCaches() {
		caches.clear();
	}
	
	public static void saveForAllCaches(WallItem item, ModifyItem modify) {
		String stripId = item.getStrip_id();
		// Visits every cache in the map, user caches included, and applies modify only where an
		// item with this strip_id exists, so each copy is changed and saved under its own cache's
		// strip type.
		for (WallItemCache cache : caches.values()) {
			WallItem itm = cache.getItemByStripId(stripId);
			if (itm != null) {
				itm = modify.modifiedItem(itm);
				cache.saveModifiedItem(itm);
			}
		}
	}
	
	private String type;
	private String userId;
	
	/**
	 * Seconds since the epoch of the last update() or stopAutoupdate(); startAutoupdate compares
	 * it with the clock to decide whether to restart from the first page.
	 */
	private long last_start = System.currentTimeMillis() / 1000L;
	private ArrayList<WallItem> cache = new ArrayList<WallItem>();
	/**
	 * Locally changed items by strip_id, kept until a network response carries the same strip_id,
	 * when the local version takes the server one's place in the new list.
	 */
	private Map<String, WallItem> modified = new HashMap<String, WallItem>();
	private Context context;
	private AutoupdateTask autoupdateTask;
	
	private ArrayList<WallItemCacheListener> listeners = new ArrayList<WallItemCacheListener>();
	
	/**
	 * updateStarted blocks overlapping requests and is cleared by either response callback.
	 * nothingOld is set by an empty append and stops load() until a full update resets it.
	 * firstLoadFromNet makes update() choose between the first page and an offset.
	 */
	private boolean updateStarted = false;
	public boolean nothingOld = false;
	private boolean firstLoadFromNet = false;

	private WallItemCache(String type) {
		this.type = type;
		firstLoadFromNet = false;
		fillFromDatabase();
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the cache;
	 * update() then runs on that thread, not on the AutoupdateTask thread.
	 */
	private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            update();
        }
    };
    
	NetworkConnection connection = new NetworkConnection();

	private WallItemCache(String type, String userId) {
		// userId is set after this(type) has already run fillFromDatabase, which skips
		// STRIP_TYPE_USER anyway, so user caches start empty.
		this(type);
		this.userId = userId;
	}
	
	private void fillFromDatabase() {
		cache.clear();
		if (!type.equals(WallItem.STRIP_TYPE_USER)) {
			// Loads rows of this strip type in descending sort_field, then descending strip_id
			// order; the cursor is closed after the loop.
			Cursor cur = DatabaseHelper.getInstance(AppApplication.getInstance().getApplicationContext()).getCursor("wall_item", 
					"sort_field DESC, strip_id DESC", type);
			while (cur.moveToNext()) {
				WallItem item = WallItemTable.getWallItemFromCursor(cur);
				cache.add(item);
			}
			cur.close();
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void addListener(WallItemCacheListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(WallItemCacheListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyItemUpdatedListeners(WallItem item) {
		for (WallItemCacheListener lsnr : listeners)
			lsnr.onItemUpdated(this, item);
	}
	
	private void notifyCacheUpdatedListeners() {
		for (WallItemCacheListener lsnr : listeners)
			lsnr.onCacheUpdated(this, cache);
	}
	
	private void notifyErrorListeners(String msg) {
		for (WallItemCacheListener lsnr : listeners)
			lsnr.onCacheError(this, msg);
	}
	
	public ArrayList<WallItem> getCachedItems() {
		// Returns the live list; a network response clears this list object and assigns a new one,
		// so a caller holding it sees it empty afterward and needs the list passed to
		// onCacheUpdated.
		return cache;
	}
	
	public static WallItem getActualItem(WallItem item) {
		return WallItemCache.getCacheForType(item.getStrip_type()).getItemByStripId(item.getStrip_id());
	}
	
	public WallItem getItemByStripId(String stripId) {
		if (cache == null) return null;
		for (int i = 0; i < cache.size(); i++) {
			WallItem item = cache.get(i);
			// Returns the first case-insensitive match; a null stripId matches nothing, since
			// equalsIgnoreCase(null) is false.
			if (item != null && item.getStrip_id() != null && item.getStrip_id().equalsIgnoreCase(stripId))
				return item;
		}
		return null;
	}
	
	public void removeItem(WallItem item) {		
		// WallItem has no equals override, so this removes that exact object; the loop then
		// removes the first remaining entry whose strip_id equals the item's, such as another
		// instance of the same post.
		cache.remove(item);
		
		for (int i = 0; i < cache.size(); i++) {
			if (item.getStrip_id() != null && item.getStrip_id().equals(cache.get(i).getStrip_id())) {
				cache.remove(i);
				break;
			}
		}
		// Rows are keyed by strip_id when present, otherwise by the database _id, and the delete
		// is limited to this cache's strip type.
		String colId = item.getStrip_id() != null ? "strip_id" : "_id";
		String s = item.getStrip_id() != null ? item.getStrip_id() : String.valueOf(item.getId());
		DatabaseHelper.getInstance().deleteRow("wall_item", colId, s, type);
		
		notifyItemUpdatedListeners(item);
	}
	
	public void saveModifiedItem(WallItem item) {
		// Recording the item under its strip_id lets the next network refresh keep this local
		// version; the in-memory list itself is not changed here, and refreshItem swaps the list
		// entry before calling this.
		modified.put(item.getStrip_id(), item);
		String colId = item.getStrip_id() != null ? "strip_id" : "_id";
		String s = item.getStrip_id() != null ? item.getStrip_id() : String.valueOf(item.getId());
		DatabaseHelper.getInstance().updateRow("wall_item", WallItemTable.createContentValues(item), colId, s, type);
		
		notifyItemUpdatedListeners(item);
	}
	
	public void addItem(WallItem item) {
		// The row id returned by the insert becomes the item's _id, and the item goes to the front
		// of the list.
		item.setId(DatabaseHelper.getInstance().insert("wall_item", WallItemTable.createContentValues(item), type));
		cache.add(0, item);
		notifyItemUpdatedListeners(item);
	}
	
	public void insertItem(WallItem item) {
		int idx = cache.size();
		// Inserts before the first cached item with a lower sortField, else appends; with
		// sortFields 30, 20, 10, a new item at 25 goes to index 1 and one at 20 goes after the
		// existing 20.
		for(int i = 0; i < cache.size(); i++) {
			WallItem itm = cache.get(i);
			if (itm.getSortField() < item.getSortField()) {
				idx = i;
				break;
			}
		}
		if (idx >= 0){
			cache.add(idx, item);
			ContentValues cv = WallItemTable.createContentValues(item);
			cv.put("strip_type", type);
			DatabaseHelper.getInstance().insert("wall_item", cv);
		}
	}
	
	public void refreshItem(WallItem item) {
		int idx = -1;
		// The loop does not stop at a match, so the last entry with an equal strip_id is replaced;
		// a cached item with a null strip_id throws NullPointerException here.
		for(int i = 0; i < cache.size(); i++) {
			WallItem itm = cache.get(i);
			if (itm.getStrip_id().equals(item.getStrip_id())) {
				idx = i;
			}
		}
		if (idx >= 0){
			cache.remove(idx);
			cache.add(idx, item);
			saveModifiedItem(item);
		}
	}
	
	public void update(boolean fromPullToRefresh) {
		// Only a pull-to-refresh call acts: clearing firstLoadFromNet makes update() request the
		// first page instead of continuing from the cached items.
		if (fromPullToRefresh) {
			firstLoadFromNet = false;
			Log.e("WallItemCache", "@@@@@@PULL REFRESH");
			update();
		}
	}
	
	public void update() {
		Log.e("WallItemCache", "start update");
		Log.e("WallItemCache", "updateStarted: " + updateStarted);
		last_start = System.currentTimeMillis() / 1000L;
		if (!updateStarted) {
			updateStarted = true;
			connection.addResponseListener(this);
			// After a first network load with items cached, CHANNELS requests from an offset equal
			// to the cached count, and other types from the last cached item's strip_id, which
			// must parse as an int; otherwise the first page is requested.
			if(cache.size() > 0 && firstLoadFromNet)
				{
					if (type.equals(WallItem.STRIP_TYPE_CHANNELS))
						connection.startConnection2(NetworkConnection.GET_WALL_PROCESS, cache.size(), type, userId);
					else 
						connection.startConnection2(NetworkConnection.GET_WALL_PROCESS, Integer.parseInt(cache.get(cache.size() - 1).getStrip_id()), type, userId);
					}
			else{
					connection.startConnection2(NetworkConnection.GET_WALL_PROCESS, type, userId);
				}
		}	
	}
	
	public void load() {
		Log.e("WallItemCache", "start load");
		if (!updateStarted && !nothingOld) {
			updateStarted = true;
			
			connection.addResponseListener(this);
			// Non-CHANNELS types need a non-empty list whose last strip_id is numeric; CHANNELS
			// uses the cached count as the offset.
			if(!type.equals(WallItem.STRIP_TYPE_CHANNELS)){	
				connection.startConnection(NetworkConnection.GET_WALL_PROCESS, Integer.valueOf(cache.get(cache.size() - 1).getStrip_id()),LOAD_COUNT, type, userId);
			}
			else{
				connection.startConnection(NetworkConnection.GET_WALL_PROCESS, cache.size(), LOAD_COUNT, type, userId);
			}
		}
	}
	
	private void save(ArrayList<WallItem> items) {
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Replaces every stored row of this strip type with at most SAVE_COUNT items from the
		// front of the list; 73 cached items store the first 50.
		db.deleteAllData("wall_item", type);
		for (int i = 0; i < Math.min(items.size(), SAVE_COUNT); i++) {
			WallItem item = items.get(i);
			ContentValues cv = WallItemTable.createContentValues(item);
			cv.put("strip_type", type);
			db.insert("wall_item", cv);
		}
	}
	
	/**
	 * Writes the list off the main thread, and onPostExecute notifies listeners on the main thread
	 * once the write is done.
	 */
	private class WriteToDbTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			save(cache);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			notifyCacheUpdatedListeners();
		}
	}

	
    @SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public void onResponseReceived(NetworkConnection sender,
			int connectionId, Object response) {
    	// Set for any response id, so the next update() continues from the cached items.
    	firstLoadFromNet = true;
    	Log.e("WallItemCache", "update result @@@@@@@@@@@@@@@@" + connectionId);
    	if (connectionId  == NetworkConnection.GET_WALL_PROCESS) {
    		
    			Log.e("WallItemCache", "update result");
    			sender.checkForNewNotificationSettings();
    			updateStarted = false;
    			
    			ArrayList<WallItem> items = (ArrayList<WallItem>) response;
    			ArrayList<WallItem> tmpCache = new ArrayList<WallItem>();
    			
    			boolean old = false;
    			
    			if (old)
    				tmpCache.addAll(cache);
    			// A full update re-enables load() after an empty append.
    			nothingOld = false;
    			
    			// A pending local edit replaces the server's version of the same strip_id and is
    			// then dropped from modified; edits whose strip_id is absent from the response
    			// stay pending.
    			for (WallItem item : items) {
    				WallItem mItem = modified.get(item.getStrip_id());
    				if (mItem != null) {
    					tmpCache.add(mItem);
    					modified.remove(item.getStrip_id());
    				}
    				else
    					tmpCache.add(item);
    			}
    			cache.clear();
    			cache = new ArrayList<WallItem>(tmpCache);
    			sender.removeResponseListener(this);
    			
    			// User caches skip the database and notify listeners at once; other types notify
    			// only after the background write finishes.
    			if (!old && !type.equals(WallItem.STRIP_TYPE_USER)) {
    				WriteToDbTask writeDbTask = new WriteToDbTask();
    				// From API 11, plain execute() runs tasks one at a time, so the thread pool
    				// executor lets this write run alongside other AsyncTasks.
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //android 3.0+
        				writeDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        			}
        			else {
        				writeDbTask.execute();
        			}
    			}
    			else {
    				
    				notifyCacheUpdatedListeners();
    			}
    			
    		
    	}
    	if (connectionId  == NetworkConnection.GET_WALL_PROCESS_APPEND) {
    		Log.e("WallItemCache", "update result");

			updateStarted = false;
			
			ArrayList<WallItem> items = (ArrayList<WallItem>) response;
			Log.e("WallItemCache", "end load appending: " + items.size());
			// A non-empty page is appended after the current items with the same substitution of
			// local edits; an empty one sets nothingOld so load() stops asking for more.
			if(items.size() != 0){
			ArrayList<WallItem> tmpCache = new ArrayList<WallItem>();
			tmpCache.addAll(cache);
			
			for (WallItem item : items) {
				WallItem mItem = modified.get(item.getStrip_id());
				if (mItem != null) {
					tmpCache.add(mItem);
					modified.remove(item.getStrip_id());
				}
				else
					tmpCache.add(item);
			}
			cache.clear();
			cache = new ArrayList<WallItem>(tmpCache);
			sender.removeResponseListener(this);
			notifyCacheUpdatedListeners();
			}
			else{
				sender.removeResponseListener(this);
				nothingOld = true;
				notifyCacheUpdatedListeners();
			}
    	}
	}

	@Override
	public void onResponseError(NetworkConnection sender,
			int connectionId, String msg) {
		// Both request kinds release the in-flight flag and detach the listener, so the next
		// update() or load() can start.
		if (connectionId == NetworkConnection.GET_WALL_PROCESS || connectionId == NetworkConnection.GET_WALL_PROCESS_APPEND) {
			Log.e("WallItemCache", "update error");
			updateStarted = false;
			sender.removeResponseListener(this);
			notifyErrorListeners(msg);
		}
	}
	
	public void startAutoupdate() {
		// A new thread starts only when no task exists or the last one was stopped.
		if (autoupdateTask == null || !autoupdateTask.isStarted()) {
			// If more than 600 seconds have passed since last_start, the next update fetches the
			// first page again; stopped at 1000 and restarted at 1700 gives 700, which is over the
			// limit.
			if ((System.currentTimeMillis()/1000L - last_start) > 600) firstLoadFromNet = false;
			autoupdateTask = new AutoupdateTask(AUTOUPDATE_INTERVAL_SEC);
			new Thread(autoupdateTask).start();
		}
	}
	
	public void stopAutoupdate() {
		last_start = System.currentTimeMillis()/1000L;
		if (autoupdateTask != null)
			autoupdateTask.stop();
	}
	
	
	private class AutoupdateTask implements Runnable {
		
		private boolean started;
		private int interval;
		
		public AutoupdateTask(int interval) {
			this.interval = interval;
			started = true;
		}
		
		public void stop() {
			started = false;
		}
		
		public boolean isStarted() {
			return started;
		}
		
		@Override
		public void run() {
			Log.i("WallItemCache", "start autoupdate task");
			// Each pass posts a message so update() runs on the Handler's thread, then waits
			// interval seconds; an interrupt only ends the wait early before the flag is checked
			// again.
			while(started) {
				updateHandler.sendEmptyMessage(0);
				try {
	                synchronized (autoupdateTask) {
	                    wait(interval*1000);
	                }
	            }
	            catch (InterruptedException e) {
	            }
			}
			Log.i("WallItemCache", "stop autoupdate task");
		}
		
	}
	
	/**
	 * onCacheUpdated follows a replaced or extended list, onItemUpdated follows a single add, save
	 * or remove, and onCacheError follows a failed request.
	 */
	public interface WallItemCacheListener {
		public void onCacheUpdated(WallItemCache cache, ArrayList<WallItem> items);
		public void onItemUpdated(WallItemCache cache, WallItem item);
		public void onCacheError(WallItemCache cache, String msg);
	}
	
	/**
	 * Receives the item held by one cache and returns the item to save there; saveForAllCaches
	 * calls it once per cache holding that strip_id.
	 */
	public interface ModifyItem {
		public WallItem modifiedItem(WallItem item);
	}

}
