/*
 * Models one post on its way to upload: text, date, privacy, location, per-network status codes
 * and the media file, which setData splits into numbered chunk files under PATH. setData takes the
 * file at url, derives a random MD5-based id, works out how many PART_SIZE chunks are needed and
 * writes each one as "<id>_<i>.<ext>", filling fileNames. An uploader then steps through the
 * chunks with currentPart, using getCurrentFile and getCurrentPartData, while restorePartNames
 * rebuilds the name list from the folder when only id and part count are known. Status codes start
 * at 3, and setSnCancelList sets the networks it names to 0.
 */
package air.megodoo.data;

import air.megodoo.AppApplication;
import air.megodoo.utils.UploaderTask;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("NewApi")
public class PostedDataItem {

	private static final String TAG = "PostedDataItem";

	/**
	 * Chunk folder on external storage; setData creates it, and the chunk names and
	 * restorePartNames both assume this exact path with its trailing slash.
	 */
	private static final String PATH = Environment
			.getExternalStorageDirectory() + "/appData/Megodoo/chunks/";

	/**
	 * Size of one upload chunk in bytes.
	 */
	private static final int PART_SIZE = 100000;

	private int rotates;
	private String previewUrl;
	private String stripId;
	private String contentUrl;

	/**
	 * Every status starts at 3; setSnCancelList switches each one between 0 and 3, and canBeDown
	 * tests all of them except od_status.
	 */
	private int vk_status = 3;
	private int fc_status = 3;
	private int tw_status = 3;
	private int lj_status = 3;
	private int od_status = 3;

	private String url;
	private String fileName;
	private String[] fileNames;

	private String snList;
	/**
	 * Starts empty rather than null so toString and setSnCancelList work before any cancel list is
	 * given.
	 */
	private String snCancelList = "";
	private String comment;
	private String edited;
	/**
	 * New posts start with privacy status 2 until setPrivateStatus is called.
	 */
	private int privateStatus = 2;
	private String date;
	private String contentType;

	private String userName;
	private String photoUserUrl;
	private String locale;

	private UploaderTask task;

	/**
	 * Index into fileNames of the chunk being handled; it starts at 0 and is moved only by
	 * setCurrentPart.
	 */
	private int currentPart;
	private int partCount;

	private String id;

	private String ljText;
	
	private int fileSize;
	
    private double latitude  = 0.0;
    private double longitude = 0.0;
    private int  precision = 0;
	private String city = "";
	private String street = "";
	private String house = "";
	private String geo_fullname = "";
	
	/**
	 * Numeric time kept apart from the date string; it is set only through setPostCreationTime.
	 */
	private long post_creation_time;

	/**
	 * date has no initializer, so the check always passes and every item is stamped with the local
	 * time at construction in the pattern yyyy.MM.dd HH:mm:ss. There is no setter for date, so
	 * this stamp is fixed and feeds the id hash in setData.
	 */
	public PostedDataItem(String userName, String photoUserUrl) {
		if (this.date == null) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			this.date = dateFormat.format(cal.getTime());
		}
		this.userName = userName;
		this.currentPart = 0;
		this.photoUserUrl = photoUserUrl;
	}

	@Override
	public String toString() {
		StringBuffer stb = new StringBuffer();
		stb.append(id + ", ");
		stb.append(locale + ", ");
		stb.append(photoUserUrl + ", ");
		stb.append(userName + ", ");
		stb.append(contentType + ", ");
		stb.append(date + ", ");
		stb.append(edited + ", ");
		stb.append(comment + ", ");
		stb.append(snCancelList + ", ");
		stb.append(snList + ", ");
		stb.append(fileName + ", ");
		stb.append(url + ", ");
		stb.append(partCount + ", ");
		
		stb.append(rotates + ", ");
		
		stb.append(latitude + ", ");
		stb.append(longitude + ", ");
		stb.append(precision + ", ");
		stb.append(city + ", ");
		stb.append(street + ", ");
		stb.append(house + ", ");
		stb.append(geo_fullname + ", ");
		
		return stb.toString();
	}

	/**
	 * Precondition: url must point to the media file, because the bytes are read from url and the
	 * argument is used only for its extension, e.g. "clip.mp4" gives "mp4". A name with no dot, or
	 * one whose only dot is the first character, gives an empty extension, and the chunk names
	 * then end in a bare dot.
	 */
	public void setData(String fileName) {
		Log.i(TAG, "fileName?  = " + url);
		System.gc();
		int index = fileName.lastIndexOf('.');
		String exct = "";
		if (index > 0) {
			exct = fileName.substring(index + 1);
		}

		String tempFileName = "megodoo_" + date + "." + exct;
		System.gc();

		File file = new File(url);

		// Mixes a random number with the date and the file length, so two posts made in the same
		// second from files of equal size still get different ids.
		Random rand = new Random();
		long min = rand.nextLong();
		if (min < 0) {
			min *= -1;
		}
		if (min == 0) {
			min = 12345L;
		}

		String hach = AppApplication.getInstance().getMD5Hash(
				date + min + file.length());

		Log.i(TAG, "<<<<<<<<<<>>>>>>>>>>MD5 hach  = " + hach);

		setId(hach);

		// Ceiling division: a 250000-byte file gives 2 full parts plus a 50000-byte remainder, so
		// partCount is 3. A zero-length or missing file (File.length is 0 then) gives 0 parts and
		// an empty fileNames.
		partCount = (int) (file.length() / PART_SIZE);
		if (file.length() % PART_SIZE != 0) {
			partCount++;
		}

		Log.i(TAG, "<<<<<<<<<<>>>>>>>>>>partCount  = " + partCount);
		setFileSize((int) file.length());

		Log.i(TAG, "<<<<<<<<<<>>>>>>>>>>data.length  = " + file.length() + "  "
				+ partCount);

		fileNames = new String[partCount];

		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/appData/Megodoo/chunks");
		// mkdir creates only one level, so each parent is created in turn; this runs only when the
		// chunks folder is absent.
		if (!folder.exists()) {
			folder = new File(Environment.getExternalStorageDirectory()
					+ "/appData");
			if (!folder.exists()) {
				folder.mkdir();
			}
			folder = new File(Environment.getExternalStorageDirectory()
					+ "/appData/Megodoo/");
			if (!folder.exists()) {
				folder.mkdir();
			}
			folder = new File(Environment.getExternalStorageDirectory()
					+ "/appData/Megodoo/chunks");
			if (!folder.exists()) {
				folder.mkdir();
			}
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (Exception e) {
			Log.e(TAG, "Error open inputsream  = " + e);
		}

		for (int i = 0; i < partCount; i++) {
			// Example: id "ab12", i 2 and extension "jpg" give PATH + "ab12_2.jpg".
			fileNames[i] = PATH + id + "_" + i + "." + exct;

			byte[] data = null;
			// Every chunk gets PART_SIZE bytes while a full chunk remains past offset PART_SIZE*i;
			// for 250000 bytes at i=2, 300000 exceeds the length, so the last chunk gets
			// 250000-200000=50000 bytes.
			if (file.length() >= PART_SIZE * i + PART_SIZE) {
				data = new byte[PART_SIZE];
			} else {
				data = new byte[(int) file.length() - PART_SIZE * i];
			}
			try {
				// The stream is read in order across loop passes, so chunk i holds the bytes from
				// offset PART_SIZE*i onward.
				is.read(data);
			} catch (IOException e) {

				Log.e(TAG, "Error read part of is 2  = " + e);
			}
			try {
				FileOutputStream fos = new FileOutputStream(fileNames[i]);
				fos.write(data);
				fos.close();
			} catch (Exception e) {
				Log.e(TAG, "Error write part of file: " + e);
			}
			System.gc();
		}

		try {
			is.close();
		} catch (Exception e) {
			Log.i(TAG, "Error open inputsream  = " + e);
		}

		System.gc();
	}

	/**
	 * Null until setData or restorePartNames has run.
	 */
	public String[] getPartNames() {
		return fileNames;
	}

	/**
	 * Rebuilds fileNames by matching files in PATH against "<id>_<i>.", so id must already be set.
	 * An index with no matching file stays null.
	 */
	public void restorePartNames(int partCount) {
		File folder = new File(PATH);
		fileNames = new String[partCount];
		File[] files = folder.listFiles();
		for (int i = 0; i < partCount; i++) {
			Log.d(TAG, "i " + i);
			// The trailing dot keeps index 1 from matching "<id>_10.ext"; if several files share
			// the prefix, the last one listed wins.
			String filePrefix = id + "_" + i + ".";
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				if (file.getName().startsWith(filePrefix) == true) {
					fileNames[i] = PATH + file.getName();
				}
			}
		}
	}

	/**
	 * Requires fileNames to be filled and currentPart below its length, or this throws.
	 */
	public String getCurrentFile() {
		return fileNames[currentPart];
	}

	/**
	 * Buffer is sized by the chunk file's current length; if reading fails, the error is printed
	 * and the buffer is returned all the same.
	 */
	public byte[] getCurrentPartData() {
		byte[] data = null;
		File file = new File(getCurrentFile());

		data = new byte[(int) file.length()];
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.read(data);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * True only when vk, fc, tw and lj all differ from 3; od_status is not checked.
	 */
	public boolean canBeDown() {
		return vk_status != 3 && 
				fc_status != 3 && 
				tw_status != 3 &&
				lj_status != 3;
	}

	public int getPrivateStatus() {
		return privateStatus;
	}

	public void setPrivateStatus(int privateStatus) {

		this.privateStatus = privateStatus;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {

		this.previewUrl = previewUrl;
	}

	public String getStripId() {
		return stripId;
	}

	public void setStripId(String stripId) {
		this.stripId = stripId;
	}

	public long getPostCreationTime() {
		return post_creation_time;
	}

	public void setPostCreationTime(long post_creation_time) {
		this.post_creation_time = post_creation_time;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {

		this.contentUrl = contentUrl;
	}

	public int getVk_status() {
		return vk_status;
	}

	public void setVk_status(int vk_status) {
		this.vk_status = vk_status;
	}

	public int getFc_status() {
		return fc_status;
	}

	public void setFc_status(int fc_status) {
		this.fc_status = fc_status;
	}

	public int getTw_status() {
		return tw_status;
	}

	public void setTw_status(int tw_status) {
		this.tw_status = tw_status;
	}

	public int getLj_status() {
		return lj_status;
	}

	public void setLj_status(int lj_status) {
		this.lj_status = lj_status;
	}

	public int getOd_status() {
		return od_status;
	}

	public void setOd_status(int od_status) {
		this.od_status = od_status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSnList() {
		return snList;
	}

	public void setSnList(String snList) {
		this.snList = snList;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {

		this.comment = comment;
	}

	public String getEdited() {
		return edited;
	}

	public void setEdited(String edited) {
		this.edited = edited;
	}

	public String getDate() {
		return date;
	}

	public String getContentType() {
		return contentType;
	}

	public String getStripType() {
		return "ME";
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Never returns null; an unset name comes back as "".
	 */
	public String getUserName() {
		return userName == null ? "" : userName;
	}

	public void setUserName(String username) {
		this.userName = username;

	}

	public String getPhotoUserUrl() {
		return photoUserUrl;
	}

	public void setPhotoUserUrl(String photoUserUrl) {
		this.photoUserUrl = photoUserUrl;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {

		this.locale = locale;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {

		this.id = id;
	}

	public String getSnCancelList() {
		return snCancelList;
	}

	/**
	 * Each call resets all five statuses, setting 0 when the network code occurs anywhere in the
	 * string and 3 when it does not; for example "vk,tw" sets vk and tw to 0 and fc, lj and od to
	 * 3. A null argument throws at the first indexOf.
	 */
	public void setSnCancelList(String snCancelList) {
		this.snCancelList = snCancelList;

		if (this.snCancelList.indexOf("vk") >= 0) {
			vk_status = 0;
		} else {
			vk_status = 3;
		}

		if (this.snCancelList.indexOf("fc") >= 0) {
			fc_status = 0;
		} else {
			fc_status = 3;
		}
		if (this.snCancelList.indexOf("tw") >= 0) {
			tw_status = 0;
		} else {
			tw_status = 3;
		}
		if (this.snCancelList.indexOf("lj") >= 0) {
			lj_status = 0;
		} else {
			lj_status = 3;
		}
		if (this.snCancelList.indexOf("od") >= 0) {
			od_status = 0;
		} else {
			od_status = 3;
		}
	}

	public int getCurrentPart() {
		return currentPart;
	}

	/**
	 * No bounds check here; the value is only tested when getCurrentFile indexes fileNames.
	 */
	public void setCurrentPart(int currentPart) {
		this.currentPart = currentPart;
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * setData fills this from the source file's length.
	 */
	public void setFileSize(int size) {
		fileSize = size;
	}

	public UploaderTask getTask() {
		return task;
	}

	public void setTask(UploaderTask task) {
		this.task = task;
	}

	public void setRotates(int rotates) {
		this.rotates = rotates;
	}

	public int getRotates() {
		return rotates;
	}

	public String getLjText() {
		return ljText;
	}

	public void setLjText(String ljText) {
		this.ljText = ljText;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getGeo_fullname() {
		return geo_fullname;
	}

	public void setGeo_fullname(String geo_fullname) {
		this.geo_fullname = geo_fullname;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	
}
