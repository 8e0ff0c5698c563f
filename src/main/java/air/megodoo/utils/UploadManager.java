/*
 * Keeps the list of running upload tasks as one shared instance and tells registered listeners
 * each time a task is added or finishes. Creating the instance scans a folder on external storage
 * for saved upload state files. Each matching file is read in the background by a RestoreUpload
 * task, which rebuilds a PostedDataItem from the file's lines. When that task finishes, it starts
 * a new UploaderTask for the item and passes it to addUpload. When an upload completes, its task
 * calls onComplete, which takes it out of the list.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;
import air.megodoo.data.PostedDataItem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class UploadManager implements UploaderTask.OnUploadCompleteListener {

	private static final String TAG = "UploadManager";

	public static interface OnUploadsSetChangeListener {
		void onUploadsSetChange(UploadManager uploadManager);
	}

	/**
	 * Created lazily by getInstance. Creating it scans the chunk folder, so restored uploads start
	 * as soon as the manager is first requested.
	 */
	private static UploadManager instance;

	public static UploadManager getInstance() {
		if(instance == null) {
			instance = new UploadManager();
		}
		return instance;
	}

    /**
     * Folder scanned for saved state files. RestoreUpload also rebuilds each file's path from this
     * folder plus the file's name.
     */
    private static final String PATH = Environment.getExternalStorageDirectory()
    		                           + "/appData/Megodoo/chunks/";

    /**
     * Newest first, because addUpload inserts at index 0. A task stays here until it reports
     * completion.
     */
    private List<UploaderTask> uploads = new ArrayList<UploaderTask>();
	private List<OnUploadsSetChangeListener> listeners =
		new ArrayList<UploadManager.OnUploadsSetChangeListener>();

	private UploadManager() {
        restoreLoads();
	}

	public void addOnUploadsSetChangeListener(OnUploadsSetChangeListener listener) {
		listeners.add(listener);
	}

	public void removeOnUploadsSetChangeListener(OnUploadsSetChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Called after every add or removal, so a listener can read the count and the items through
	 * the manager it is handed.
	 */
	private void notifyListeners() {
		for(OnUploadsSetChangeListener listener : listeners) {
			listener.onUploadsSetChange(this);
		}
	}

	public int getUploadsCount() {
		return uploads.size();
	}

	/**
	 * Index 0 is the most recently added upload.
	 */
	public UploaderTask getUpload(int index) {
		return uploads.get(index);
	}

	/**
	 * Registers the manager as the task's completion listener so onComplete can drop the task
	 * later. Starting the task is left to the caller.
	 */
	public void addUpload(UploaderTask upload) {
		Log.e("!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		upload.setOnUploadCompleteListener(this);
		uploads.add(0, upload);
		notifyListeners();
	}

	@Override
	public void onComplete(UploaderTask upload) {
		uploads.remove(upload);
		notifyListeners();
	}
	
	@SuppressLint("NewApi")
	private void restoreLoads() {
        try {
        	File home = new File(PATH);
        	Log.i(TAG,"find old uploads "+PATH);
        	File[] files = home.listFiles();
        	if(files!=null){   		
        		for (int i=0; i<files.length;i++) {
        			if(files[i].isFile()){
        				if(files[i].getName().contains(".upl")) {        			
        		            RestoreUpload task = new RestoreUpload();
        		            // From Honeycomb on, plain execute runs tasks one at a time, so the
        		            // thread pool lets several state files be read in parallel.
        		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        			            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files[i]);
        		            } else {
        		            	task.execute(files[i]);
        		            }
        		        }        		
        			}
        		}  
        	}	  
        } catch (Exception ex) {
        	Log.i(TAG,"!!!!  "+ex);
        }
	}
	
	/**
	 * Returns the file's lines in order. On any read error it returns what was read so far, which
	 * is an empty list for a missing file, so the caller's index lookups then throw.
	 */
	private static ArrayList<String> readTextData(String fileName) {
		
		ArrayList<String> arrString = new ArrayList<String>();
		
		try {
			File file = new File(fileName);
			FileReader reader = new FileReader(file);
			BufferedReader in = new BufferedReader(reader);
			
			String str;
			while ((str = in.readLine()) != null) {
				arrString.add(str);
			}
			in.close();			
		} catch (Exception ex) {
			
		}
		return arrString;
	}
	
	private class RestoreUpload extends AsyncTask<File, Void, PostedDataItem> {

		@Override
		protected PostedDataItem doInBackground(File... file) {
			
				PostedDataItem item = null;
				// indexOf must be above 0, so a name starting with .upl is skipped here even
				// though restoreLoads accepted it.
				if(!file[0].isDirectory() && file[0].getName().indexOf(".upl")>0) {
					Log.i(TAG,"find old uploads "+file[0].getName());
					ArrayList<String> stringArrayList = readTextData(PATH+file[0].getName());
					// Each line of the state file is a fixed field, and the highest index read is
					// 26. If a line is missing or not a number, no item is returned, so no upload
					// starts from a partly filled one.
					try {
						item = new PostedDataItem(
										AppApplication.getInstance().getMegodooUser().getUserName(), 
										AppApplication.getInstance().getMegodooUser().getIconUrl());
						item.setComment(stringArrayList.get(0));
						item.setCurrentPart(Integer.valueOf(stringArrayList.get(3)));
						item.setContentType(stringArrayList.get(1));
						item.setLocale(stringArrayList.get(8));
						item.setFileName(stringArrayList.get(6));
						item.setUrl(stringArrayList.get(15));		
						// The size comes from the file the saved url points to at restore time,
						// not from the state file.
						item.setFileSize((int) new File(item.getUrl()).length());		
						item.setId(stringArrayList.get(7));
						item.restorePartNames(Integer.valueOf(stringArrayList.get(16)));
						item.setSnList(stringArrayList.get(12));
						item.setEdited(stringArrayList.get(5));
						item.setSnCancelList(stringArrayList.get(11));
						item.setRotates(Integer.parseInt(stringArrayList.get(17)));
						item.setPrivateStatus(Integer.parseInt(stringArrayList.get(18)));
						item.setLjText(stringArrayList.get(19));
						item.setLatitude(Double.parseDouble(stringArrayList.get(20)));
						item.setLongitude(Double.parseDouble(stringArrayList.get(21)));	
						item.setCity(stringArrayList.get(22));
						item.setStreet(stringArrayList.get(23));
						item.setHouse(stringArrayList.get(24));
						item.setGeo_fullname(stringArrayList.get(25));
						item.setPrecision(Integer.parseInt(stringArrayList.get(26)));
						
						// With no photo url of its own, the item shows its upload source url
						// instead.
						if(item.getPhotoUserUrl() == null) {
							item.setPhotoUserUrl(item.getUrl());
						}
						
					} catch (Exception ex) {
						item = null;
					}
				}		
			
			return item;
		}
		
	    @SuppressLint("NewApi")
		@Override
	    protected void onPostExecute(PostedDataItem item) {
	    	// The item is null when the name check fails or the state file cannot be read whole.
	    	if(item!=null){
	    		// This runs on the main thread, so the task is started and added there, and
	    		// listeners are notified on that thread.
	    		UploaderTask uploaderTask = new UploaderTask(item);
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    			uploaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
	    		} else {			
	    			uploaderTask.execute(item);		
	    		}
	    		addUpload(uploaderTask);	     		
	    	}
	    }
	}

}
