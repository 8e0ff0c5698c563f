/*
 * Runs a live video and audio broadcast from the device. A local camera preview is shown, and the
 * activity connects over RTMP to a media server. Pressing Start asks the web API for a webcasting
 * id. It then asks the RTMP server for ports and streams video and audio through two native
 * mediastreamer objects. The Java Camera owns the preview until broadcasting begins;
 * startBroadcast releases it so native capture can take over. Control runs from the Start button
 * through startWebcastingViaApi, onResponseReceived and startBroadcast, then through the RTMP
 * result into initBroadcast. After that, two threads run the native loops. onDestroy stops the
 * streams, waits on the mutexes those threads hold, then posts a status and closes the RTMP
 * session.
 */
package org.linphone.mediastream;

import air.megodoo.AppApplication;
import air.megodoo.R;
import air.megodoo.utils.AppMetaData;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.rtmp.RtmpConnection;
import air.megodoo.utils.rtmp.RtmpSharedObject;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.linphone.mediastream.video.capture.AndroidVideoApi5JniWrapper;
import org.red5.server.service.IPendingServiceCall;
import org.red5.server.service.IPendingServiceCallback;

/**
 * Acts as the NetworkConnection listener for the START_WEBCASTING request, and as the owner of
 * both native stream objects and the camera.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MediastreamerActivity extends Activity  implements NetworkConnection.ResponseListener {
	private static final String TAG = "Broadcaster";
	private int cameraId = 0;
	/**
	 * Only the host part is used, joined with the ports the RTMP server returns to form each
	 * --remote argument.
	 */
	private String remoteIp = "203.0.113.10";
	/**
	 * Filled from the startBroadcasting reply and copied into the matching local ports, so each
	 * stream sends from and to the same port number.
	 */
	private int remotePortVideo, remotePortAudio;
	private int localPortVideo, localPortAudio;
	/**
	 * Multiplied by 1000 before it is passed as --bitrate, so 200 becomes 200000.
	 */
	private int bitrate = 200;
	private String streamName;
	/**
	 * Each stream thread holds its mutex while running and clearing its native object; onDestroy
	 * locks both to wait for that work to end.
	 */
	private Object destroyMutexVideo = new Object();
	private Object destroyMutexAudio = new Object();
	private Thread msThreadVideo, msThreadAudio;
	private RtmpConnection nc;
	private RtmpSharedObject so;
	private ImageButton btnStart, btnMute;
	private ImageView imageLive, imageIndicator;
	private TextView labTimeLive;
	private long startTime;
	private Timer timer;
	private PowerManager.WakeLock wl;
	/**
	 * Handles returned by initDefaultArgs in onCreate and passed to every native call for that
	 * stream.
	 */
	private int nativeObjVideo;
	private int nativeObjAudio;
	private String webcastingComment;
	private int webcastingId;
	private ProgressDialog progressDialog;
	private CountDownTimer waitTimer;
	private Camera camera;
	private SurfaceView captureSurface;
	private SurfaceHolder captureHolder;
	/**
	 * True only while the Java Camera is previewing. onStartButtonClick uses it to choose between
	 * starting a broadcast and finishing the activity.
	 */
	private boolean inPreview = false;
	/**
	 * Reset by stopPreview, so each newly opened camera gets its preview size set again in
	 * initPreview.
	 */
	private boolean cameraConfigured = false;
	private boolean isMuted = false;
	/**
	 * Read from the platform in onResume; onChangeCameraClick cycles cameraId modulo this count.
	 */
	private int numberOfCameras;

	//Native function
	native void setDeviceRotation(int rotation, int nativeObj);

	/**
	 * Binds a view to the native stream so it can draw into it; the capture surface is passed here
	 * for the preview.
	 */
	native void setVideoWindowId(Object wid, int nativeObj);
	native void setVideoPreviewWindowId(Object wid, int nativeObj);

	native void setMicGain(float gain, int nativeObj);
	native void changeCamera(int camId, int nativeObj);
	native int initDefaultArgs();
	native boolean parseArgs(int argc, String[] argv, int nativeObj);
	native void setupMediaStreams(int nativeObj);
	native void runLoop(int nativeObj);
	native void clear(int nativeObj);
	native void stopMediaStream();

	// ==================================================
	// Load mediastreamer libraries
	// ==================================================
	static {
		// The native methods above resolve against these libraries, which are loaded once when the
		// class is initialised.
		Log.e(TAG, "Load mediastreamer libraries");
		System.loadLibrary("x264");
		System.loadLibrary("mediastreamer2");
	}
	
	@SuppressWarnings("static-access")
	public void onCreate(Bundle savedInstanceState)
	{

		// ==================================================
		// Init components
		// ==================================================
		super.onCreate(savedInstanceState);
		// The URL label is cleared until the web API returns a webcasting id.
		setContentView(R.layout.broadcaster_activity);
		((TextView)findViewById(R.id.lab_url)).setText("");

		try {
			// The comment sent later to the web API when a webcasting is created. It is null if
			// the intent has no such extra.
			webcastingComment = getIntent().getStringExtra("webcastingComment");
			Log.e(TAG, "Translation:  " + webcastingComment);
		} catch (Exception ex) {}

		AndroidVideoApi5JniWrapper.setAndroidSdkVersion(Build.VERSION.SDK_INT);

		Log.i(TAG, "Mediastreamer starting !");
		
		// button start

		btnStart = (ImageButton) this.findViewById(R.id.buttonStart);
		// Stays disabled until the RTMP connection reports onConnected, so a broadcast cannot be
		// requested before the server is reachable.
		btnStart.setEnabled(false);
		
		// button mute
		btnMute = (ImageButton) this.findViewById(R.id.buttonMute);
		
		// image live
		imageLive = (ImageView) this.findViewById(R.id.imageLive);

		// image Indicator
		imageIndicator = (ImageView) this.findViewById(R.id.imageIndicator);

		// label time live
		labTimeLive = (TextView) this.findViewById(R.id.labTimeLive);

		// surface
		captureSurface = (SurfaceView) findViewById(R.id.capture_surface);
		captureHolder = captureSurface.getHolder();
		captureHolder.addCallback(new SurfaceHolder.Callback() {
			// Each size change rebinds the native preview window, then points the Java Camera at
			// the surface and starts its preview. startPreview does nothing until initPreview has
			// configured an open camera.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				setVideoPreviewWindowId(captureSurface, nativeObjVideo);
				initPreview(width, height);
				startPreview();
			}

			public void surfaceCreated(SurfaceHolder holder) {

			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		
		// Older platforms need push buffers for a camera preview surface.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        captureHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
	    }

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Sizes the surface to 4:3 of the screen height to match the 320x240 capture, so a
		// 480-pixel-high screen gives a 640x480 surface, centred.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(metrics.heightPixels * 4 / 3, metrics.heightPixels, Gravity.CENTER);
		captureSurface.setLayoutParams(lp);
		
		// init commons args
		nativeObjVideo = initDefaultArgs();
		// Two separate native objects are created, one for video and one for audio. Each is later
		// given its own arguments and its own thread.
		nativeObjAudio = initDefaultArgs();

		// ==================================================
		// Connect to the media server
		// ==================================================
		connectToMediaServer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opens the camera by id, and the check below falls back to the default camera if nothing
		// was opened. Once the streams are made, the native capture holds the camera, so it is
		// not opened here.
		if(msThreadVideo == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            numberOfCameras = Camera.getNumberOfCameras();
            camera = camera.open(cameraId);
        }

		if (camera == null && msThreadVideo == null) {
			camera = Camera.open();
		}

		// This has no effect while cameraConfigured is false. That is the case after onPause,
		// because stopPreview cleared it; a new surfaceChanged must call initPreview first.
		startPreview();
	}

	@Override
	public void onPause() {
		// Releases the camera, not just its preview, so other apps can open it while this activity
		// is paused.
		stopPreview();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// free timer
		if(timer != null) {
			// Stops the half-second indicator and clock updates so they no longer post to a
			// finishing activity.
			timer.cancel();
		}
		
		// free wake lock
		if(wl!= null) {
			wl.release();
		}
		
		// stop media stream
		stopMediaStream();

		// Runs on its own thread, so onDestroy does not wait for the HTTP request.
		stopWebcastingServerCall();

		AppApplication.getInstance().getNetworkConnection().removeResponseListener(this);

		Log.d(TAG, "Waiting for complete mediastremer destruction");
		// Locks both mutexes in turn. This blocks until each started stream thread has returned
		// from runLoop and cleared its native object, after stopMediaStream above has asked them
		// to stop.
		synchronized (destroyMutexVideo) {

			synchronized (destroyMutexAudio) {}

			Log.d(TAG, "MediastreamerActivity destroyed");
		}
		
		// close connect
		if (nc != null) {
			Log.e(TAG, "stopBroadcasting");
			// -- stop broadcasting
			nc.invoke("stopBroadcasting", new Object[] { streamName }, null);

			// -- close connection
			nc.disconnect();
		}
		
		// The RTMP stream is stopped by name before disconnecting, so the invoke goes out on a
		// still-open connection.
		super.onDestroy();
	}
	
	/**
	 * Start / Stop video capture
	 * 
	 * @param v
	 */
	@SuppressWarnings("deprecation")
	public void onStartButtonClick(View v) {
		// Before broadcasting, inPreview is true and Start begins the webcast. startBroadcast
		// calls stopPreview, which sets inPreview to false, so a second press finishes the
		// activity.
		if (inPreview) {
			btnStart.setImageResource(R.drawable.stop_record);

			startWebcastingViaApi();

		} else {
			finish();
		}
	}
	
	/**
	 * Mute / UnMute the microphone
	 * 
	 * @param v
	 */
	public void onMuteButtonClick(View v) {
		isMuted = !isMuted;
		
		btnMute.setImageResource(isMuted ? R.drawable.mic_off : R.drawable.mic);
		
		// Gain 0 silences the audio stream's microphone and 1 restores it. Only the audio native
		// object is touched.
		setMicGain(isMuted ? 0 : 1, nativeObjAudio);
	}

	/**
	 * change camera view when click to CamFront/Back button
	 * @param v
     */

	public void onChangeCameraClick(View v) {
		// With two cameras, the id goes 0, 1, 0 and so on.
		cameraId = (cameraId + 1) % numberOfCameras;

		// While previewing, the Java Camera is swapped directly: the old one is released and the
		// new one opened and configured. initPreview ignores the 320x240 arguments and always sets
		// that size itself.
		if(inPreview){
			stopPreview();

			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				camera = camera.open(cameraId);
			}

			initPreview(320, 240);
			startPreview();

		}
		else {
			// While broadcasting, the native capture owns the camera. The switch is passed to the
			// video stream, and the preview window is rebound to it.
			changeCamera(cameraId, nativeObjVideo);
			setVideoPreviewWindowId(captureSurface, nativeObjVideo);
		}
	}

	// ==================================================
	// Connect to the media server
	// ==================================================
	private void connectToMediaServer() {
		// -- connect to server
		nc = new RtmpConnection() {
			@Override
			public void onConnected() {
				Log.e(TAG, "enable start");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btnStart.setEnabled(true);
					}
				});
			}

			@Override
			public void onDisconnected() {

			}
		};
		nc.doConnect();

		//time out connect server
		Timer tc = new Timer();
		// If the connection has not completed after 5000 ms, an error toast is shown. The timer
		// fires once and does not retry or cancel the connection.
		tc.schedule(
				new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!nc.isConnected()) {
									Toast.makeText(getApplicationContext(), R.string.network_error_webcasting, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}, 5000); //time out 5 second
	}
	
	// ==================================================
	// Init broadcast
	// ==================================================
	private void initBroadcast() {
		// -- setup args for video stream
		List<String> args = new ArrayList<String>();
		// Fills the argv[0] slot, so the options start at index 1, as parseArgs expects from a
		// command-line style array.
		args.add("prog_name");
		args.add("--local");
		args.add(localPortVideo + "");
		args.add("--remote");
		// The remote address is the fixed host plus the video port that the startBroadcasting
		// reply returned.
		args.add(remoteIp + ":" + remotePortVideo);
		args.add("--payload");
		args.add("102");
		args.add("--camera");
		args.add("Android" + cameraId);
		args.add("--device-rotation");
		// Only ROTATION_0 maps to "0"; every other rotation, including 180 and 270, is sent as
		// "90".
		args.add(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0 ? "0" : "90");
		args.add("--bitrate");
		args.add(bitrate * 1000 + "");
		args.add("--width");
		args.add("320");
		args.add("--height");
		args.add("240");
		
		String[] sargs=new String[args.size()];
		// The video native object is configured from these arguments: local and remote ports,
		// payload 102, camera "Android" plus cameraId, rotation, bitrate and a 320x240 size.
		parseArgs(args.size(), args.toArray(sargs), nativeObjVideo);

		// -- setup args for audio stream
		args = new ArrayList<String>();
		args.add("prog_name");
		args.add("--local");
		args.add(localPortAudio + "");
		args.add("--remote");
		args.add(remoteIp + ":" + remotePortAudio);
		args.add("--payload");
		// The audio stream gets only ports and payload 111; every other setting stays at what
		// initDefaultArgs gave it.
		args.add("111");
		
		sargs=new String[args.size()];
		parseArgs(args.size(), args.toArray(sargs), nativeObjAudio);

		// -- create thread for video
		msThreadVideo = new Thread() {		
			@Override
			public void run() {
				// The mutex is held from start to clear, which is what lets onDestroy wait for
				// this thread to finish.
				synchronized(destroyMutexVideo) {					
					Log.e(TAG, "Starting video mediastream");			
					// Blocks this thread until the native stream stops, which stopMediaStream in
					// onDestroy requests.
					runLoop(nativeObjVideo);
					Log.e(TAG, "Video mediastreamer ended");
					clear(nativeObjVideo);
					Log.e(TAG, "Video mediastreamer cleared");
				}
			}
		};
		
		// -- create thread for audio
		msThreadAudio = new Thread() {		
			@Override
			public void run() {
				synchronized(destroyMutexAudio) {
					Log.e(TAG, "Starting audio mediastream");			
					runLoop(nativeObjAudio);
					Log.e(TAG, "Audio mediastreamer ended");
					clear(nativeObjAudio);
					Log.e(TAG, "Audio mediastreamer cleared");				
				}
			}
		};
	}

	private void startWebcastingViaApi() {
		// The same dialog is reused on later presses and shown again each time.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
		else {
			progressDialog.setTitle(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		NetworkConnection con = AppApplication.getInstance().getNetworkConnection();
		con.removeResponseListener(this);
		con.addResponseListener(this);

		NetworkConnection.NewWebcastingData newWebcastingData = new NetworkConnection.NewWebcastingData(webcastingComment);
		// The reply arrives in onResponseReceived or onResponseError under the same command
		// number. This activity is listed once, however often Start is pressed, and the first
		// reply takes it off the list.
		con.startConnection(NetworkConnection.START_WEBCASTING, newWebcastingData);
	}

	// ==================================================
	// Start broadcast
	// ==================================================
	private void startBroadcast() {
		// Releases the Java Camera before the native video stream opens it, since a camera can be
		// held by only one user at a time.
		stopPreview();

		// -- send command to signaling server
		nc.invoke("startBroadcasting", new Object[] {streamName, webcastingId + " " + AppMetaData.getDeviceName() + " " + AppMetaData.getAndroidVersion()}, new IPendingServiceCallback() {
			@Override
			public void resultReceived(IPendingServiceCall call) {
				runOnUiThread(new Runnable() {		
					@Override
					public void run() {
						// The reply is parsed on the UI thread, and the streams are set up and
						// started there.
						String ports = (String) call.getResult();

						Log.i(TAG, "startBroadcasting onResult" + ports);
						
						// -- result is "videoPort:audioPort"
						localPortVideo = remotePortVideo = Integer.parseInt(ports.substring(0, ports.indexOf(":")));
						localPortAudio = remotePortAudio = Integer.parseInt(ports.substring(ports.indexOf(":") + 1, ports.length()));
						
						// -- init broadcast
						initBroadcast();
						
						// -- setup media streams
						setupMediaStreams(nativeObjVideo);
						// The native streams must be set up after parseArgs in initBroadcast and
						// before their threads call runLoop.
						setupMediaStreams(nativeObjAudio);

						// -- run thread streams
						msThreadVideo.start();
						msThreadAudio.start();
						// The preview window is bound after the video thread starts, so the native
						// capture can draw its preview into the surface.
						setVideoPreviewWindowId(captureSurface, nativeObjVideo);

						// -- label time
						startTime = System.currentTimeMillis();
						imageLive.setVisibility(View.VISIBLE);
						imageIndicator.setVisibility(View.VISIBLE);
						timer = new Timer();
						// Every 500 ms, after a first delay of 500 ms, the live indicator blinks
						// and the elapsed time since startTime is redrawn.
						timer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {		
									@Override
									public void run() {	
										imageIndicator.setVisibility(imageIndicator.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
										labTimeLive.setText(getTimeCode(System.currentTimeMillis() - startTime));
									}
								});
							}
						}, 500, 500);

						// get a wake lock and keep screen on
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
						// Keeps the screen on, dimmed, while broadcasting; onDestroy releases it.
						wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
						wl.acquire();
					}
				});				
			}
		});
	}

	private void initPreview(int width, int height) {
		// Does nothing without an open camera and a ready surface. In that case cameraConfigured
		// stays false and startPreview stays inert.
		if (camera!=null && captureHolder.getSurface() != null) {
			try {
				// Any failure to attach the surface is only logged, and configuration still goes
				// ahead.
				camera.setPreviewDisplay(captureHolder);
			} catch (Throwable t) {
				Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
			}
			if (!cameraConfigured) {
				Camera.Parameters parameters=camera.getParameters();
				// The preview is always 320x240, matching the size given to the native video
				// stream.
				parameters.setPreviewSize(320, 240);
				camera.setParameters(parameters);
				cameraConfigured=true;
			}
		}
	}

	private void startPreview() {
		if (cameraConfigured && camera!=null) {
			camera.startPreview();
			inPreview=true;
		}
	}

	private void stopPreview() {
		if (camera!=null) {
			if (inPreview) {
				camera.stopPreview();
			}

			// The camera is released every time, not only when previewing, so after this call it
			// must be opened again before use.
			camera.release();
			camera=null;
			inPreview=false;
			cameraConfigured = false;
		}
	}

	private void stopWebcastingServerCall() {
		// Stopping webcasting
		new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();

				//Set timeout
				HttpParams httpParams = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);

				// Posts the webcasting id and status "1" with the app's session cookie. Connection
				// and read timeouts are each 60 seconds.
				HttpPost httppost = new HttpPost("https://webcast.example/api2/set-webcasting-status");

				httppost.setHeader("Cookie", AppApplication.getInstance().getCookie());

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("webcastingId", webcastingId + ""));
				nameValuePairs.add(new BasicNameValuePair("status", "1"));
				try {
					UrlEncodedFormEntity form = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					httppost.setEntity(form);

					HttpResponse response = httpclient.execute(httppost);

					// The response body is opened only to be closed, and every exception is
					// swallowed. The connection manager is shut down whether the request worked or
					// not.
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					in.close();
				} catch (UnsupportedEncodingException e) {
				} catch(Exception ex) {
				}
				httpclient.getConnectionManager().shutdown();
			}
		}).start();
	}

	@Override
	public void onResponseReceived(NetworkConnection sender, int command, Object pResult) {
		// stop progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (command == NetworkConnection.START_WEBCASTING) {
			// The listener is taken off at the first START_WEBCASTING reply, so a later reply for
			// this command does not reach this activity.
			sender.removeResponseListener(this);

			// parse webcasting id
			int wcId = 0;
			try {
				// A result that is not a String or not a number leaves wcId at 0, and the activity
				// then finishes.
				wcId = Integer.parseInt((String) pResult);
			} catch (Exception ex){};

			if (wcId > 0) {
				try {
					// set webcasting id
					webcastingId = wcId;

					// set url
					((TextView)findViewById(R.id.lab_url)).setText("https://webcast.example/webcasting/" + wcId );

					// set stream id
					streamName = AppApplication.getMD5Hash(("" + wcId).getBytes());
				} catch (Exception ex) {}

				// start broadcasting
				startBroadcast();

			} else {
				finish();
			}
		}
	}

	@Override
	public void onResponseError(NetworkConnection sender, int command, String message) {
		// stop progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (command == NetworkConnection.START_WEBCASTING) {
			// After an error, the activity stays open and inPreview is still true, so pressing
			// Start sends the request again.
			sender.removeResponseListener(this);
			Toast.makeText(getApplicationContext(), R.string.network_error_webcasting, Toast.LENGTH_LONG).show();
		}
	}

	//
	// get time code from ms
	//
	private String getTimeCode(long timeCode) {
		// Hours are capped at 99 so the field stays two digits. For 3725000 ms, tt is 3725, hh is
		// 1, mn is 125/60 = 2 and ss is 5, which gives "01:02:05".
		long tt = timeCode/1000;
		long hh = tt/3600;
		if (hh > 99) hh = 99;
		long mn = (tt%3600)/60;
		long ss = tt%60;

		// Each field below 10 gets a leading zero.
		String str = "" + (hh<10?("0"+hh):hh) + ":";
		if (mn<10) str += "0" + mn + ":"; else str += "" + mn + ":";
		if (ss<10) str += "0" + ss; else str += "" + ss;

		return str;
	}
}
