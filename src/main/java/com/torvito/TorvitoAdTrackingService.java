/*
 * A started service that reports an app install with one POST request. onStartCommand copies the
 * cookie, app key, app hash, extra data and debug flag from the intent. It then waits for device
 * info through an AdUtils request and runs onInstall, whose background task posts the device
 * parameters plus the extra data and passes the result to a static Listener. When the task
 * finishes, onPostExecute stops the service with the start id it was given.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {

    /**
     * Callbacks are made from doInBackground, so they run on the task's background thread, not the
     * main thread.
     */
    public static interface Listener {
        void onTorvitoComplete(String result);
        void onTorvitoError(String error);
    }

    private static final String TAG = "Torvito";
	private static final String TRACK_KEY = "TORVITO_INSTALLED";

	/**
	 * Static, so when debug mode replaces it the new URL stays for the rest of the process, not
	 * just one request.
	 */
	private static String mTrackUrl = "https://www.adnetwork.example/track_install/?os=android";

	private String mAppKey;
	private String mAppHash;

	private static Listener mListener;

	private boolean mIsDebug;
	private final static boolean IS_TEST = false;
	private int mStartId;

	private String mCookie = null;

	private String mExtraData = null;
	private StringBuilder logger;
	private void onInstall() {
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
		    
			@Override
			protected String doInBackground(String... arg) {
			    HttpURLConnection conn = null;
				try {
					URL url = new URL(AdUtils.toServer(mTrackUrl));
					conn = (HttpURLConnection) url.openConnection();					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        conn.setUseCaches(false);
                    }
					conn.setRequestProperty("Cookie", mCookie);
					conn.setRequestProperty("App-Key", mAppKey);
					conn.setRequestProperty("App-Hash", mAppHash);
					conn.setConnectTimeout(10000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					DeviceInfo info = AdUtils.getDeviceInfo();
					int param_counter = 0;
					// Parameters are joined with "&", and the extra data follows after one more
					// "&". For example, {"a=1","b=2"} with extra "c=3" gives "a=1&b=2&c=3".
					StringBuilder builder = new StringBuilder();
					String[] params = info.toArray("track");
                    if (params != null) {
                        for (String param : params) {
                            if (param_counter++ > 0)
                                builder.append("&");
                            builder.append(param);
                        }
                    }
					String data = builder.toString() + "&" + mExtraData;
					Log.d(TAG, "isDebug:" + mIsDebug);
					if (mIsDebug) {
						Log.d(TAG, "url:" + mTrackUrl);
						Log.d(TAG, builder.toString());
						appendLog(data);
					}
					writer.write(data);
					writer.flush();
					writer.close();
					os.close();
					// Getting the output stream already opened the connection, so this call has no
					// further effect.
					conn.connect();

					// Only HTTP 200 counts as success. The response body is read line by line and
					// joined without line breaks.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						StringBuilder response = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null)
							response.append(line);
						if (mListener != null)
							mListener.onTorvitoComplete("Referral success:" + response.toString());

					} else {
						if (mListener != null)
							mListener.onTorvitoError("Connection problem:" + conn.getResponseCode());
					}
				} catch (Exception e) {
					e.printStackTrace();
                    if (mListener != null)
                        mListener.onTorvitoError(e.getMessage());
				} finally {
				    if (conn != null) {
                        conn.disconnect();
                    }
				}
				return null;
			}

			// Runs on the main thread after doInBackground, whatever its outcome, so the service
			// stops after both success and failure.
			@Override
			public void onPostExecute(String a) {
				close();
			}
		};
		task.execute();
	}

	static public void setServiceListener(Listener listener) {
		mListener = listener;
	}
	/**
	 * Appends the text and a newline to a log file, creating the file first if needed. I/O errors
	 * are only printed.
	 */
	public void appendLog(String text)
	{       
	   File logFile = new File("sdcard/log.file");
	   if (!logFile.exists())
	   {
	      try
	      {
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      // true sets the append-to-file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	}
	public void close() {
		// stopSelf with a start id stops the service only if no newer start request has arrived
		// since that id.
		stopSelf(mStartId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStartId = startId;
		mExtraData = intent.getStringExtra("norvario_data");
		mCookie = intent.getStringExtra("norvario_cookie");
		mAppHash = intent.getStringExtra("norvario_app_hash");
        mAppKey = intent.getStringExtra("norvario_app_key");
		mIsDebug = intent.getBooleanExtra("norvario_debug", false);

		// IS_TEST is a false constant, so only the intent's debug flag switches the URL.
		if ((IS_TEST)||(mIsDebug))
			mTrackUrl = "https://www.adtest.example/sdk/?act=track_install&os=android";

        AdUtils au = new AdUtils() {
            @Override
            public void onload() {
                onInstall();
            }
        };
        au.request(this);

		// If the process dies before stopSelf, the system restarts the service and redelivers this
		// same intent, so the install report runs again.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
