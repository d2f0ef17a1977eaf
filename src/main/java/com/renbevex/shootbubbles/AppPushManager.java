/*
 * Runs a cross-promotion feature inside a Cocos2d-x game. A singleton fetches an XML config from a
 * server, chosen by package, version name and language, and parses it into fields that describe
 * one promoted app. It then shows a flashing badge, an alert dialog or a full-screen interstitial
 * image, each linking to that app's store page. onStart starts an AsyncTask download whose
 * onPostExecute parses the config and may start more tasks that save the icon and interstitial
 * image into the files directory. Native code calls tryToShowAppPushDialogOrInterstitialViewJni
 * each round, and every showing bumps a counter kept in activity preferences under package plus
 * push version.
 */
package com.renbevex.shootbubbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Fields are shared between the UI thread, the badge Timer thread and the AsyncTask callbacks, and
 * all view changes are posted with runOnUiThread.
 */
public class AppPushManager {
	/**
	 * The config file name is appended to this base directly, so the base must end with a slash.
	 */
	private static final String baseURL_ = "http://dl.gamestudio.example/";
	/**
	 * Set by the first createInstance call and never cleared, so later calls keep the first
	 * activity.
	 */
	private static AppPushManager instance_ = null;
	private static final String DEBUG_TAG = "AppPushManager";
	
	/**
	 * Stays null if the package lookup in the constructor fails.
	 */
	private String configFileName_ = null;
	private Context context_ = null;
	private Cocos2dxActivity activity_ = null;
	
	private String iconName_ = null;
	private String iconURL_ = null;
	
	/**
	 * Minutes between config downloads, which the config root's redownload attribute can override.
	 * Example: 480 minutes becomes 28800 seconds in the throttle check.
	 */
	private int configRedownloadInterval_ = 8 * 60; // default 8 hours
	/**
	 * Epoch seconds of the last parsed appPush element, and 0 before any. With 0 the first
	 * throttle check always passes, because the current time is far past one interval.
	 */
	private long configLastDownloadTimeInSeconds_ = 0;
	
	/**
	 * Final and true, so every log line guarded by it always runs.
	 */
	private final boolean showDebugMessage_ = true;
	
	private String appName_ = null;
	private String appMarketURL_ = null;
	private String popupMessage_ = null;
	private String appPackageName_ = null;
	
	private ImageButton appPushBadge_ = null;
	
	private Timer flashingBadgeTimer_ = null;
	
	/**
	 * Bit flags that the config's type attribute combines. Example: type="5" is 1|4, which means
	 * badge plus interstitial.
	 */
	private int APP_PUSH_NONE         = 0;
	private int APP_PUSH_BADGE        = 0x01;
	private int APP_PUSH_POPUP        = 0x02;
	private int APP_PUSH_INTERSTITIAL = 0x04;
	private int APP_PUSH_STARTUP      = 0x08;
	/**
	 * Holds the flag combination from the last parsed config. APP_PUSH_NONE (0) means nothing is
	 * shown.
	 */
	private int pushType_ = APP_PUSH_NONE;
	private String pushVersion_ = null;
	/**
	 * Times the current push version has been shown, loaded from and saved to preferences.
	 */
	private int popupCount_ = 0;
	/**
	 * Showings allowed for this push version, from the target attribute. It stays 0 until a config
	 * supplies it.
	 */
	private int popupTarget_ = 0;
	/**
	 * Set once the count reaches the target and never reset in this class, so it suppresses the
	 * badge and popups for the rest of the process.
	 */
	private boolean hasReachedThePoppedUpTarget_ = false;
	
	private String positiveButtonLabel_ = "Free Download";
	/**
	 * When null, the dialog gets no negative button.
	 */
	private String negativeButtonLabel_ = null;
	
	private final int POPUP_ROUNDS_COUNT = 3;
	/**
	 * Countdown of game rounds before the next dialog or interstitial. It is reset to
	 * POPUP_ROUNDS_COUNT after each showing and whenever the user declines.
	 */
	private int remainedRoundsBeforePopup_ = POPUP_ROUNDS_COUNT;
	
	private String interstitialImageName_ = null;
	private String interstitialImageURL_ = null;
	
	/**
	 * Set when the user declines, cancels, closes or taps the interstitial. Only onStart clears
	 * it.
	 */
	private boolean isAppPushDisabledForThisSession_ = false;
	private boolean isPushedAppInstalled_ = false;
	
	/**
	 * Non-null exactly while an interstitial overlay is attached or sliding out.
	 */
	private RelativeLayout interstitialView_ = null;
	
	/**
	 * Takes the application context from Cocos2dxActivity's static getter rather than from the
	 * passed activity. new Handler() binds to the calling thread's Looper, so the constructor must
	 * run on a thread that has one, such as the UI thread.
	 */
	private AppPushManager(Cocos2dxActivity activity) {
		super();
		try {
			activity_ = activity;
			context_ = Cocos2dxActivity.getContext();
			handler_ = new Handler();
			String packageName = context_.getPackageName();
			String version = context_.getPackageManager().getPackageInfo(packageName,  0).versionName;
			String language = Locale.getDefault().getLanguage();
			String languageSuffix = "en";
			if (language.equalsIgnoreCase("zh")) {
				languageSuffix = "zh";
			}
			// Example: package "a.b", version "1.2" and language "zh" give "push.a.b.1.2.zh.xml".
			// Any language other than Chinese falls back to the "en" suffix.
			configFileName_ = "push." + packageName + "." + version + "." + languageSuffix + ".xml";
			Log.d(DEBUG_TAG, "Config file name:" + configFileName_);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first call builds the instance. Later calls, even with another activity, change
	 * nothing.
	 */
	public static void createInstance(Cocos2dxActivity activity) {
		if (instance_ == null) {
			instance_ = new AppPushManager(activity);
		}
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static AppPushManager getInstance() {
		return instance_;
	}
	
	/**
	 * Clears the per-session opt-out so a fresh start can show promotions again.
	 */
	public void onStart() {
		Log.d(DEBUG_TAG, "On Start");
		isAppPushDisabledForThisSession_ = false;
		// Rechecks the install state in case the user installed the promoted app while the game
		// was stopped.
		isPushedAppInstalled_ = isPushedAppInstalled();
		// The download is throttled and asynchronous, so the badge call below works from whatever
		// an earlier parse left in the fields.
		downloadConfigFileFromServer();
		addBadgeButtonToView();
		
	}
	
	/**
	 * Stops the flashing timer and hides the badge. The next onStart restarts the flashing through
	 * addBadgeButtonToView.
	 */
	public void onStop() {
		Log.d(DEBUG_TAG, "On Stop");
		hideAppPushBadge();

	}
	
	public void onDestroy() {

	}
	
	/**
	 * Returns true only while an interstitial is present, so the caller can consume the back key.
	 * The overlay slides out and is removed when its animation ends.
	 */
	public boolean onBackkeyPressed() {
		boolean hasHandled = false;
		
		if (interstitialView_ != null) {
			hideInterstitialView();
			hasHandled = true;
		}
		return hasHandled;
	}
	
	// Reads an InputStream and converts it to a String.
	private String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
	    // Decodes as UTF-8 and returns at most len characters, dropping anything beyond. An empty
	    // stream yields "". The reader is not closed here; the caller closes the underlying
	    // stream.
	    Reader reader = new InputStreamReader(stream, "UTF-8");        
	    char[] buffer = new char[len];
	    // A single read may return only part of the stream, so keep reading until the buffer is full or the stream ends.
	    int readLen = 0;
	    int count;
	    while (readLen < len && (count = reader.read(buffer, readLen, len - readLen)) > 0) {
	    	readLen += count;
	    }
	    if (readLen > 0) {
	    	return new String(buffer, 0, readLen);
	    } else {
	    	return "";
	    }
	}
	
	/**
	 * Returns the body text for HTTP 200 and "" for any other status. IOExceptions propagate to
	 * DownloadConfigTask, which turns them into "". Only the first 32768 characters are kept.
	 */
	private String downloadConfigFileFromUrl(String myurl) throws IOException {
	    InputStream is = null;
	    int len = 32768;
	        
	    try {
	    	Log.d(DEBUG_TAG, "Start download url:" + myurl);
	        URL url = new URL(myurl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // Ten seconds between reads and fifteen seconds to connect bound how long the
	        // background task can block.
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);
	        // Starts the query
	        conn.connect();
	        int response = conn.getResponseCode();
	        Log.d(DEBUG_TAG, "Response code : " + response);
            if(response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = readIt(is, len);
            
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
                return contentAsString;
            } else {
            	Log.d(DEBUG_TAG, "Download error, response : " + response);
            	return "";
            }
	    } finally {
	        // Closing in finally also covers the case where readIt throws partway through.
	        if (is != null) {
	            is.close();
	        } 
	    }
	}
	
	/**
	 * Accepts only text that begins with exactly this declaration. A leading byte-order mark,
	 * whitespace or single-quoted attributes make it fail.
	 */
	private boolean isValidConfigFile(String config) {
		if (config.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Entry point for refreshing the config. It returns early when throttled or offline, and
	 * otherwise starts DownloadConfigTask, whose result is parsed on the UI thread.
	 */
	public void downloadConfigFileFromServer() {
		long currentTimeInSeconds = System.currentTimeMillis() / 1000;

		long timeSinceLastDownload = currentTimeInSeconds - configLastDownloadTimeInSeconds_;
		// Example: with an interval of 480, a last download 1000 s ago logs a 27800 s wait and
		// returns. The timestamp is only written after an appPush element is parsed, so failed
		// downloads never delay the next try.
		if( timeSinceLastDownload < configRedownloadInterval_ * 60) {
			Log.d(DEBUG_TAG, "Wait " + (int)(configRedownloadInterval_ * 60 - timeSinceLastDownload) + "s to download again");
			return;
		}
		
		Log.d(DEBUG_TAG, "download config file from server:" + configFileName_);
		final String fullURL = baseURL_ + configFileName_;

		// getActiveNetworkInfo needs the network-state permission, and it returns null when there
		// is no active network.
		ConnectivityManager connMgr = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Confirm network is available or not.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			new DownloadConfigTask().execute(fullURL);
		} else {
			Log.d(DEBUG_TAG, "No network available.");
		}
		
	}
	
	/**
	 * doInBackground performs the HTTP request off the UI thread. onPostExecute runs on the UI
	 * thread, so parsing and any view creation it triggers happen there.
	 */
	private class DownloadConfigTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String res = "";
            try {
            	// Any IOException is swallowed and leaves res as "", which onPostExecute treats as
            	// a failed download.
            	res = downloadConfigFileFromUrl(urls[0]);
			} catch (IOException e) {

			}
            return res;
        }
        @Override 
        protected void onPostExecute(String result) {
        	// result is never null because doInBackground always returns a string.
        	if (result.length() > 0) {
        		try {
        			Log.d(DEBUG_TAG, "Config file downloaded.");
        			if (isValidConfigFile(result)) {
        				Log.d(DEBUG_TAG, "Config file is valid.");
        				parseServerConfig(result);
        			} else {
        				Log.d(DEBUG_TAG, "Config file is invalid.");
        			}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	} else {
        		Log.d(DEBUG_TAG, "Failed to download config file.");
        	}
        	
        }
    }
	
	/**
	 * Applies one appPush element. Each field is overwritten only when its attribute is non-empty,
	 * so values from an earlier parse survive when an attribute is missing. A non-numeric type or
	 * target throws NumberFormatException, which parseServerConfig catches, leaving the rest
	 * unparsed.
	 */
	private void parseAppPushConfig(XMLObject xmlObj) {
		// <appPush type="1"/>
		HashMap<String, String> pushParames = xmlObj.getParams();
		String pushType = pushParames.get("type");
		if (pushType != null && pushType.length() > 0) {
			pushType_ = Integer.parseInt(pushType);
			// An interstitial overrides a popup. Example: type="7" becomes 7 & ~2 = 5, which is
			// badge plus interstitial.
			if ((pushType_ & APP_PUSH_INTERSTITIAL) > 0) {
				pushType_ &= ~APP_PUSH_POPUP;
			}
		}
		
		String pushTarget = pushParames.get("target");
		if (pushTarget != null && pushTarget.length() > 0) {
			popupTarget_ = Integer.parseInt(pushTarget);
		}
		
		String appPushVersion = pushParames.get("version");
		if (appPushVersion != null && appPushVersion.length() > 0) {
			pushVersion_ = appPushVersion;
		}
		
		// Child element names are compared ignoring case, and unknown elements are skipped.
		List<XMLObject> objList = xmlObj.getChilds();
		for (XMLObject obj : objList) {
			if (obj.getName().equalsIgnoreCase("app")) {
				HashMap<String, String> parames = obj.getParams();
				String appName = parames.get("name");
				if (appName != null && appName.length() > 0) {
					appName_ = appName;
				}
				
				String url = parames.get("url");
				if (url != null && url.length() > 0) {
					appMarketURL_ = url;
				}
				
				String packageName = parames.get("package");
				if (packageName != null && packageName.length() > 0) {
					appPackageName_ = packageName;
				}
			} else if (obj.getName().equalsIgnoreCase("message")) {
				HashMap<String, String> parames = obj.getParams();
				String content = parames.get("content");
				if (content != null && content.length() > 0) {
					popupMessage_ = content;
				}
			} else if(obj.getName().equalsIgnoreCase("icon")) {
				HashMap<String, String> parames = obj.getParams();
				String iconName = parames.get("name");
				if (iconName != null && iconName.length() > 0) {
					// The density suffix picks a per-screen file. Example: name "promo" on an hdpi
					// screen becomes "promo-hdpi.png".
					String fileName = iconName + getImageSuffix();
					// Rejects names that resolve outside the files directory, such as ones
					// containing "..". The name is kept only if it stays inside.
					if (isInsideFilesDir(fileName)) {
						iconName_ = fileName;
					} else {
						Log.d(DEBUG_TAG, "Icon name is not a file name:" + iconName);
					}
				}
				
				String iconURL = parames.get("url");
				if (iconURL != null && iconURL.length() > 0) {
					iconURL_ = iconURL;
				}
			} else if(obj.getName().equalsIgnoreCase("button")) {
				HashMap<String, String> parames = obj.getParams();
				String positiveLabel = parames.get("download");
				if (positiveLabel != null && positiveLabel.length() > 0) {
					positiveButtonLabel_ = positiveLabel;
				}
				String negativeLabel = parames.get("cancel");
				if (negativeLabel != null && negativeLabel.length() > 0) {
					negativeButtonLabel_ = negativeLabel;
				}
			} else if (obj.getName().equalsIgnoreCase("interstitial")) {
				HashMap<String, String> parames = obj.getParams();
				String imageName = parames.get("name");
				if (imageName != null && imageName.length() > 0) {
					String fileName = imageName + getImageSuffix();
					if (isInsideFilesDir(fileName)) {
						interstitialImageName_ = fileName;
					} else {
						Log.d(DEBUG_TAG, "Interstitial name is not a file name:" + imageName);
					}
				}
				
				String url = parames.get("url");
				if (url != null && url.length() > 0) {
					interstitialImageURL_ = url;
				}
			}
		}

		// Refreshes the install state, because the promoted package may have just changed.
		isPushedAppInstalled_ = isPushedAppInstalled();
		// Must run after the package and version fields are set, since they form the preferences
		// key.
		loadCurrentAppPushPopupCount();
		
		// For debug info
		if (showDebugMessage_) {
			String pushTypes = "";
			if ((pushType_ & APP_PUSH_BADGE) > 0) {
				pushTypes += " BADGE";
			}
			if ((pushType_ & APP_PUSH_POPUP) > 0) {
				pushTypes += " POPUP";
			}
			if ((pushType_ & APP_PUSH_INTERSTITIAL) > 0) {
				pushTypes += " INTERSTITIAL";
			}
			if ((pushType_ & APP_PUSH_STARTUP) > 0) {
				pushTypes += " STARTUP";
			}
			Log.d(DEBUG_TAG, "Config download interval:" + configRedownloadInterval_ + " minutes");
			Log.d(DEBUG_TAG, "App push type:" + pushTypes + " version:" + pushVersion_);
			Log.d(DEBUG_TAG, "Pop up target:" + popupTarget_);
			Log.d(DEBUG_TAG, "App Push info: " + "name:" + appName_ + " package:" + appPackageName_ + " URL:" + appMarketURL_);
			Log.d(DEBUG_TAG, "Icon name:" + iconName_ + " URL:" + iconURL_);
			Log.d(DEBUG_TAG, "Interstitial:" + interstitialImageName_ + " URL:" + interstitialImageURL_);
			Log.d(DEBUG_TAG, "Is pushed app installed:" + isPushedAppInstalled_);
			Log.d(DEBUG_TAG, "Current app push has popped up " + popupCount_ + " times");
		}
		
		// Starts the throttle window only after a config has actually been applied.
		configLastDownloadTimeInSeconds_ = System.currentTimeMillis() / 1000;
		
		// If the target attribute is absent on the first parse, popupTarget_ is 0 and 0 >= 0 marks
		// the target reached, so nothing is downloaded or shown.
		if (popupCount_ >= popupTarget_) {
			if (showDebugMessage_) {
				Log.d(DEBUG_TAG, "The app push dialog popped up count has reached target.");
			}
			hasReachedThePoppedUpTarget_ = true;
		} else {

			// A cached, decodable icon is used at once. Otherwise DownloadIconTask fetches it and
			// adds the badge when it finishes.
			if (iconName_ != null && iconURL_ != null) {
				if (isIconfileDownloaded() && isIconFileValid()) {
					addBadgeButtonToView();
				} else {
					// The server directory is expected to hold the density-suffixed file names.
					// Example: base ".../icons" plus "promo-hdpi.png".
					final String fullURL = iconURL_ + "/" + iconName_;
					new DownloadIconTask().execute(fullURL);
				}
			}
			
			if (interstitialImageName_ != null && interstitialImageURL_ != null) {
				if (isInterstitialImageDownloaded() && isInterstitialImageValid()) {
					// The startup interstitial is shown only when the image is already cached. A
					// freshly downloaded image is used by a later parse or by the round-based
					// trigger.
					if ((pushType_ & APP_PUSH_STARTUP) > 0) {
						showInterstitialAppPushView();
					}
				} else {
					final String fullURL = interstitialImageURL_ + "/" + interstitialImageName_;
					new DownloadInterstitialImageTask().execute(fullURL);			
				}
			}
		}

		Log.d(DEBUG_TAG, "\n\n");
	}
	
	/**
	 * Compares canonical paths, so links and ".." segments are resolved first. Appending the
	 * separator keeps a sibling such as "files2" from matching "files". A name that resolves to
	 * the directory itself is rejected.
	 */
	private boolean isInsideFilesDir(String fileName) {
		try {
			File base = context_.getFilesDir().getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Maps the screen density to a file-name suffix. It falls back to ".png" when no window
	 * manager or display is available.
	 */
	private String getImageSuffix() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = activity_.getWindowManager();
		if(wm == null) {
			return ".png";
		}
		Display display = wm.getDefaultDisplay();
		if(display == null) {
			return ".png";
		}

		display.getMetrics(metrics);

		int densityDpi = metrics.densityDpi;
		
		// Only the four exact density constants get a suffix. Any other density, such as xxhdpi,
		// uses the plain ".png" name.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			return "-ldpi.png";
		case DisplayMetrics.DENSITY_MEDIUM:
			return "-mdpi.png";
		case DisplayMetrics.DENSITY_HIGH:
			return "-hdpi.png";
		case DisplayMetrics.DENSITY_XHIGH:
			return "-xhdpi.png";
		default:
			return ".png";
		}
	}
	
	/**
	 * Checks only that the file exists. isIconFileValid checks that it decodes.
	 */
	private boolean isIconfileDownloaded() {
		boolean found = false;
		if (iconName_ == null || iconName_.length() == 0) {
			return found;
		}
		String filePathString = context_.getFilesDir() + "/" + iconName_;
		File f = new File(filePathString);
		if (f.exists()) {
			found = true;
		}
		return found;
	}
	
	private boolean isInterstitialImageDownloaded() {
		boolean found = false;
		if (interstitialImageName_ == null || interstitialImageName_.length() == 0) {
			return found;
		}
		String filePathString = context_.getFilesDir() + "/" + interstitialImageName_;
		File f = new File(filePathString);
		if (f.exists()) {
			found = true;
		}
		return found;
	}
	
	/**
	 * Treats the icon as valid when its header decodes to positive dimensions. A missing or
	 * corrupt file leaves the sizes non-positive and gives false.
	 */
	private boolean isIconFileValid() {
		boolean valid = true;
		String imageFilePath = context_.getFilesDir() + "/" + iconName_;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding reads the image header without allocating pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			Log.d(DEBUG_TAG, "The icon file is valid.");
		} else {
			valid = false;
		}
		return valid;
	}
	
	private boolean isInterstitialImageValid() {
		boolean valid = true;
		String imageFilePath = context_.getFilesDir() + "/" + interstitialImageName_;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		if (options.outWidth > 0 && options.outHeight > 0) {
			Log.d(DEBUG_TAG, "The interstitial image file is valid.");
		} else {
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Parses the whole config. The root must be named exactly "config", and only children named
	 * exactly "appPush" are applied. Any exception, including a bad redownload number, stops the
	 * parse with whatever fields were already set, and the stream is closed in finally.
	 */
	private void parseServerConfig(String config) {

		InputStream in = null;
		try {
			in = new ByteArrayInputStream(config.getBytes("UTF-8"));
			// A null result from the parser is treated like an unrecognised root and ignored.
			XMLObject xmlObject = XMLParser.parseXml(in);
			if (xmlObject != null && xmlObject.getName().equals("config")) {
				HashMap<String, String> parames = xmlObject.getParams();
				String interval = parames.get("redownload");
				if (interval != null && interval.length() > 0) {
					// The redownload value is in minutes, matching the default of 8 * 60.
					configRedownloadInterval_ = Integer.parseInt(interval);
				}
				
				List<XMLObject> configList = xmlObject.getChilds();
				if (configList != null) {
					for (XMLObject obj : configList) {
						if (obj.getName().equals("appPush")) {
							parseAppPushConfig(obj);
						}
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private Handler handler_;
	
	/**
	 * Tapping the badge opens the promotion dialog, and exceptions are logged so a UI failure
	 * doesn't propagate out of the click.
	 */
	private View.OnClickListener btnListener_ = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (showDebugMessage_) {
				Log.d(DEBUG_TAG, "Badge was clicked.");
			}
			try {
				showAppPushDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Posts the dialog to the UI thread, because it can be reached from native code through the
	 * round-based trigger. Showing it hides the badge, bumps and saves the showing count, and
	 * notifies native code.
	 */
	private void showAppPushDialog() {
		activity_.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (showDebugMessage_) {
						Log.d(DEBUG_TAG, "Show app push dialog.");
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
					alert.setTitle(appName_);

					// The dialog body is a WebView so the icon and message can be laid out as
					// HTML.
					WebView wv = new WebView(activity_);
					String imageFilePath = context_.getFilesDir() + "/" + iconName_;
					String html = "<html>";
					html += "<img src=\"";
					html += "file://";
					html += imageFilePath;
					html += "\" align=\"left\"/>";
					// The message is inserted as raw HTML, so markup in the config's content
					// attribute is rendered.
					html += popupMessage_;
					html += "</html>";
									
					wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					// Returning true after loadUrl keeps link clicks inside this WebView instead
					// of handing them to a browser.
					wv.setWebViewClient(new WebViewClient() {
					        @Override
					        public boolean shouldOverrideUrlLoading(WebView view, String url) {
					            view.loadUrl(url);
					            return true;
					        }
					    });

					alert.setView(wv);
					
					// The negative button exists only when the config gives a cancel label.
					// Declining or cancelling disables promotions for the session and restarts the
					// three-round countdown.
					if (negativeButtonLabel_ != null) {
						alert.setNegativeButton(negativeButtonLabel_, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						      isAppPushDisabledForThisSession_ = true;
						      remainedRoundsBeforePopup_ = POPUP_ROUNDS_COUNT;
						   }
						});
					}
					
					// Opens the store link with ACTION_VIEW. Only if that succeeds does
					// endAppPushCurrentVersionTask mark this push version as finished for good.
					alert.setPositiveButton(positiveButtonLabel_, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
								try {
									Uri uri = Uri.parse(appMarketURL_);
									Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
									activity_.startActivity(myAppLinkToMarket);
									endAppPushCurrentVersionTask();
								} catch (Exception e) {
									e.printStackTrace();
								}
						   }
					});
					
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (showDebugMessage_) {
								Log.d(DEBUG_TAG, "User canceled.");
							}
							isAppPushDisabledForThisSession_ = true;
						    remainedRoundsBeforePopup_ = POPUP_ROUNDS_COUNT;
						}
					});
								
					// Hides the badge before showing, because the dialog already promotes the same
					// app.
					hideAppPushBadge();
					alert.show();
					
					// The increment may reach the target, which hides the badge and sets the
					// reached flag for the rest of the process.
					increaseCurrentAppPushPopupCount();
					nativeOnAppPushDialogShowUp();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
		});
		
	}
	
	/**
	 * Returns true when the configured package exists on the device, and false when none is
	 * configured or it is missing.
	 */
	private boolean isPushedAppInstalled() {
		boolean res = false;
		if (appPackageName_ != null) {
			PackageManager pm = context_.getPackageManager();
	
			try {
			    // getPackageInfo signals an absent package by throwing NameNotFoundException, so
			    // reaching the next statement means the app is installed.
			    pm.getPackageInfo(appPackageName_, PackageManager.GET_META_DATA);
			}
			catch (PackageManager.NameNotFoundException e) {
				if (showDebugMessage_) {
					Log.d(DEBUG_TAG, "Pushed app has not been installed");
				}
			    return res;
			}
			if (showDebugMessage_) {
				Log.d(DEBUG_TAG, "Pushed app has already been installed");
			}
			res = true;	
		}
	    return res;
	}
	
	/**
	 * Shows the badge only when the badge bit is set, all four app fields are present, the app is
	 * not installed and the target is not reached. The button is built once; later calls only
	 * restart its flashing.
	 */
	private void addBadgeButtonToView() {

		if ((pushType_ & APP_PUSH_BADGE) == 0) {
			return;
		}
		
		if (appName_ == null || appPackageName_ == null || 
			appMarketURL_ == null || popupMessage_ == null ||
			isPushedAppInstalled_ == true || hasReachedThePoppedUpTarget_ == true) {
			return;
		}
		
		if (appPushBadge_ == null) {
			LinearLayout layout = new LinearLayout(context_);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Places the badge at the bottom-left corner of a full-window overlay layout.
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			
			appPushBadge_ = new ImageButton(context_);
			
			appPushBadge_.setImageResource(R.drawable.badge);
			appPushBadge_.setPadding(0, 0, 0, 0);
			appPushBadge_.setBackgroundColor(Color.TRANSPARENT);
			appPushBadge_.setOnClickListener(btnListener_);
			
			layout.addView(appPushBadge_, layoutParams);

			// The overlay fills the window so its gravity can pin the badge to a corner over the
			// game view.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						
			activity_.addContentView(layout, params);			
		}
		
		// Each call restarts the flashing, so a badge hidden by onStop or a dialog starts toggling
		// again.
		startFlashingTheBadge();
		
	}
	
	/**
	 * Restarts a 15 second timer that toggles the badge. Example: the new button starts visible,
	 * the immediate first run hides it, and it reappears at 15 s, so each state lasts 15 seconds.
	 */
	private void startFlashingTheBadge() {
		if (appPushBadge_ == null) {
			return;
		}
		
		// A cancelled Timer cannot be rescheduled, so the old one is discarded and a new one
		// built, leaving one toggling task at a time.
		if (flashingBadgeTimer_ != null) {
			flashingBadgeTimer_.cancel();
			flashingBadgeTimer_ = null;
		}
		
		if (flashingBadgeTimer_ == null) {
			flashingBadgeTimer_ = new Timer();
		}
		flashingBadgeTimer_.schedule(new flashingBadgeTask(), 0, 15 * 1000);
	}
	
	/**
	 * Runs on the Timer's own thread, so the visibility change is posted to the UI thread.
	 */
	class flashingBadgeTask extends TimerTask {
		@Override
		public void run() {
			activity_.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (showDebugMessage_) {
							Log.d(DEBUG_TAG, "Flashing badge.");
						}
						if (appPushBadge_ != null) {
							if (appPushBadge_.getVisibility() == View.VISIBLE) {
								appPushBadge_.setVisibility(View.INVISIBLE);
							} else {
								appPushBadge_.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});			
		}
	}
	
	/**
	 * Stops the toggling timer and leaves the badge invisible. The button stays in the layout for
	 * reuse.
	 */
	private void hideAppPushBadge() {
		if (flashingBadgeTimer_ != null) {
			flashingBadgeTimer_.cancel();
			// purge drops the cancelled tasks from the timer's queue.
			flashingBadgeTimer_.purge();
			flashingBadgeTimer_ = null;
		}
		
		if (appPushBadge_ != null) {
			appPushBadge_.setVisibility(View.INVISIBLE);
		}
	}
	
	private void saveCurrentAppPushPopupCount() {
		// The key joins package and push version with no separator. Example: "a.b" and "2" give
		// "a.b2", so a new version starts counting from zero.
		String key = appPackageName_ + pushVersion_;
		SharedPreferences sharedPref = activity_.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, popupCount_);
		// commit writes synchronously, so the count is stored before the method returns.
		editor.commit();
		// Once the target is reached, the badge is hidden and further showings are suppressed.
		if (popupCount_ >= popupTarget_) {
			hideAppPushBadge();
			hasReachedThePoppedUpTarget_ = true;
		}
	}
	
	/**
	 * Called after each dialog or interstitial showing, and it persists the new count immediately.
	 */
	private void increaseCurrentAppPushPopupCount() {
		popupCount_++;
		saveCurrentAppPushPopupCount();
	}
	
	private void loadCurrentAppPushPopupCount() {
		String key = appPackageName_ + pushVersion_;
		SharedPreferences sharedPref = activity_.getPreferences(Context.MODE_PRIVATE);
		// A key never stored reads as 0.
		popupCount_ = sharedPref.getInt(key, 0);
	}
	
	/**
	 * Jumps the count to the target, so this version is marked reached now and on every later load
	 * with the same key.
	 */
	private void endAppPushCurrentVersionTask() {
		popupCount_ = popupTarget_;
		saveCurrentAppPushPopupCount();
	}
	
	/**
	 * Advances the round countdown and shows a promotion every third eligible round. Example: from
	 * 3, the first two calls log 2 and 1, and the third shows and resets to 3. Ineligible rounds
	 * leave the countdown unchanged.
	 */
	private void tryToShowAppPushDialogOrInterstitialView() {
		try {

			if ((pushType_ & APP_PUSH_POPUP) != 0 || (pushType_ & APP_PUSH_INTERSTITIAL) != 0) {
				if (appName_ != null && 
						appPackageName_ != null && 
						appMarketURL_ != null && 
						popupMessage_ != null &&
						isPushedAppInstalled_ == false &&
						isAppPushDisabledForThisSession_ == false &&
						hasReachedThePoppedUpTarget_ == false) {
					remainedRoundsBeforePopup_--;

					// The popup is preferred here, though parseAppPushConfig already clears the
					// popup bit whenever the interstitial bit is set.
					if (remainedRoundsBeforePopup_ == 0) {
						if ((pushType_ & APP_PUSH_POPUP) > 0) {
							showAppPushDialog();
						} else if ((pushType_ & APP_PUSH_INTERSTITIAL) > 0) {
							showInterstitialAppPushView();
						}
						remainedRoundsBeforePopup_ = POPUP_ROUNDS_COUNT;
					} else {
						if (showDebugMessage_) {
							Log.d(DEBUG_TAG, "Pop up remained rounds:" + remainedRoundsBeforePopup_);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Static entry for native code. It does nothing before createInstance.
	 */
	public static void tryToShowAppPushDialogOrInterstitialViewJni() {
		if (instance_ != null) {
			instance_.tryToShowAppPushDialogOrInterstitialView();
		}	
	}
	
	/**
	 * Replaces any existing overlay with a full-screen black panel holding a centred image and a
	 * close button at the top right. The panel slides up from below. Tapping the image opens the
	 * store; closing disables promotions for the session. Each showing counts toward the target.
	 */
	public void showInterstitialAppPushView() {
		
		activity_.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Removes any previous overlay first so only one interstitial is attached.
					if (interstitialView_ != null) {
						destroyInterstitialView();	
					}

					interstitialView_ = new RelativeLayout(context_);

					RelativeLayout backgroundView = new RelativeLayout(context_);
					backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					backgroundView.setBackgroundColor(Color.BLACK);
					interstitialView_.addView(backgroundView);
					
					OnClickListener backgroundViewClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (showDebugMessage_) {
								Log.d(DEBUG_TAG, "Background view was clicked.");
							}
						}
					};
					// A click listener makes the background consume taps, so touches don't reach
					// the game view beneath.
					backgroundView.setOnClickListener(backgroundViewClickListener);

					ImageView image = new ImageView(context_);
					String imageFilePath = context_.getFilesDir() + "/" + interstitialImageName_;
					Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
					image.setImageBitmap(bmp);
					
					Display display = activity_.getWindowManager().getDefaultDisplay();
					int width;
					int height;
					// Older platforms use the display's width and height getters, while newer ones
					// fill a Point.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
						width = display.getWidth();
						height = display.getHeight();
					} else {
						Point size = new Point();
						display.getSize(size);
						height = size.y;
						width = size.x;
					}
					
					// If decoding fails, bmp is null and this throws. The catch below then removes
					// the half-built overlay.
					int imageWidth = bmp.getWidth();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						if (imageWidth < width) {
							// Scales a narrower image up uniformly to the screen width. Example: a
							// 480 px image on a 720 px screen gets 1.5. The scale is applied
							// around the view centre, so the layout size is unchanged.
							float scale = (float) (width * 1.0 / imageWidth);
							image.setScaleX(scale);
							image.setScaleY(scale);
						}
					}
					
					// Centres the image in both directions within the black background.
					RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					
					OnClickListener imageViewListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (showDebugMessage_) {
								Log.d(DEBUG_TAG, "Image view was clicked.");
							}
							try {
								// Slides the overlay out, disables promotions for the session,
								// opens the store and marks this version finished.
								hideInterstitialView();
								isAppPushDisabledForThisSession_ = true;
								Uri uri = Uri.parse(appMarketURL_);
								Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
								activity_.startActivity(myAppLinkToMarket);
								endAppPushCurrentVersionTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					};
					image.setOnClickListener(imageViewListener);
					
					backgroundView.addView(image, imageLayoutParams);
					
					RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					ImageButton closeButton = new ImageButton(context_);
					closeButton.setImageResource(R.drawable.close);
					closeButton.setPadding(0, 0, 0, 0);
					closeButton.setBackgroundColor(Color.TRANSPARENT);

					OnClickListener closeButtonListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (showDebugMessage_) {
								Log.d(DEBUG_TAG, "Close button was clicked.");
							}
							try {
								// Closing does not undo the count already added when the overlay
								// was shown.
								hideInterstitialView();
								isAppPushDisabledForThisSession_ = true;
								remainedRoundsBeforePopup_ = POPUP_ROUNDS_COUNT;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					closeButton.setOnClickListener(closeButtonListener);
					backgroundView.addView(closeButton, buttonLayoutParams);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					activity_.addContentView(interstitialView_, params);
					
					// Starts one screen height below and slides up over 300 ms. fillAfter keeps
					// the final position.
					TranslateAnimation anim = new TranslateAnimation(0, 0, height, 0);
					anim.setFillAfter(true);
					anim.setDuration(300);
					interstitialView_.startAnimation(anim);
					
					// The increment can reach the target, which hides the badge and suppresses
					// further showings.
					hideAppPushBadge();
					increaseCurrentAppPushPopupCount();
				} catch (Exception e) {
					e.printStackTrace();
					// Detaches whatever part of the overlay was already added if building it
					// failed.
					destroyInterstitialView();
				}
			}
		});
	}
	
	/**
	 * Detaches the overlay and clears the reference, after which onBackkeyPressed returns false.
	 */
	private void destroyInterstitialView() {
		if (interstitialView_ != null) {
			ViewGroup parentView = (ViewGroup) interstitialView_.getParent();
			if (parentView != null) {
				parentView.removeView(interstitialView_);
			}
			interstitialView_ = null;
		}
	}
	
	/**
	 * Slides the overlay down one screen height over 300 ms, then destroyInterstitialView detaches
	 * it in onAnimationEnd. The reference stays set until the animation ends.
	 */
	private void hideInterstitialView() {
		try {
			if (interstitialView_ != null) {
				AnimationListener animationListener = new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						Log.d(DEBUG_TAG, "Animation ended.");
						destroyInterstitialView();
					}
				};
				
				Display display = activity_.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int height = size.y;
				// The end offset equals the screen height, so the panel ends fully off the bottom
				// edge.
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
				anim.setFillAfter(true);
				anim.setDuration(300);
				anim.setAnimationListener(animationListener);
				interstitialView_.startAnimation(anim);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Streams the icon into the files directory under iconName_ and validates it by decoding its
	 * bounds, deleting a file that fails. A non-200 status or an exception returns false, and an
	 * exception also deletes the partial file. On success the badge is added on the UI thread.
	 */
	private class DownloadIconTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			boolean res = false;
			try {
				// Uses iconName_ as it is when the task runs, so a parse that changes it meanwhile
				// redirects where the file is written.
				File file = new File(context_.getFilesDir(), iconName_);
				
				try {
					URL url = new URL(urls[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Starts the query
					conn.connect();
					int response = conn.getResponseCode();
					Log.d(DEBUG_TAG, "Icon url response code : " + response);
					if(response == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						int length;
						byte[] buffer = new byte[32768];

						Log.d(DEBUG_TAG, "Start download icon...");
						OutputStream output = new FileOutputStream(file);
					    try {
					        // Copies in 32 KB chunks until read returns -1 at end of stream.
					        while ((length = is.read(buffer)) > 0) {
					        	output.write(buffer, 0, length);
					        }
					        output.flush();
					    } finally {
					        output.close();
					        is.close();
					        conn.disconnect();
					    }
					    // Validating after writing keeps a truncated or non-image response from
					    // being reused as the cached icon.
					    if (isIconFileValid()) {
					    	res = true;
					    } else {
							Log.d(DEBUG_TAG, "The icon file is invalid.");
							
							String imageFilePath = context_.getFilesDir() + "/" + iconName_;
							File imageFile = new File(imageFilePath);
							boolean deleted = imageFile.delete();
							Log.d(DEBUG_TAG, "File deleted:" + deleted);							
					    }			    
					} else {
						Log.d(DEBUG_TAG, "Icon download error, response : " + response);
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Removes a partly written file so a later isIconfileDownloaded check doesn't
					// find it.
					file.delete();
					return res;
				}
			} catch (Exception e) {
				return res;
			}
			return res;
		}

		/**
		 * Runs on the UI thread, so adding the badge view is allowed here.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue() == true) {
				try {
					Log.d(DEBUG_TAG, "Icon file downloaded.");
					addBadgeButtonToView();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(DEBUG_TAG, "Failed to download icon file.");
			}
		}
	}
	
	/**
	 * Same download, validate and delete-on-failure flow as DownloadIconTask, but for the
	 * interstitial image. Success only logs; the cached image is used by a later parse or the
	 * round-based trigger.
	 */
	private class DownloadInterstitialImageTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... urls) {
			boolean res = false;
			try {
				File file = new File(context_.getFilesDir(), interstitialImageName_);
				
				try {
					URL url = new URL(urls[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Starts the query
					conn.connect();
					int response = conn.getResponseCode();
					Log.d(DEBUG_TAG, "Interstitial image url response code : " + response);
					if(response == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						int length;
						byte[] buffer = new byte[32768];

						Log.d(DEBUG_TAG, "Start download interstitial image ...");
						OutputStream output = new FileOutputStream(file);
					    try {
					        while ((length = is.read(buffer)) > 0) {
					        	output.write(buffer, 0, length);
					        }
					        output.flush();
					    } finally {
					        output.close();
					        is.close();
					        conn.disconnect();
					    }
					    // An undecodable download is deleted so the cached-image check fails and
					    // the next parse downloads it again.
					    if (isInterstitialImageValid()) {
					    	res = true;
					    } else {
							Log.d(DEBUG_TAG, "The interstitial image file is invalid.");
							
							String imageFilePath = context_.getFilesDir() + "/" + interstitialImageName_;
							File imageFile = new File(imageFilePath);
							boolean deleted = imageFile.delete();
							Log.d(DEBUG_TAG, "File deleted:" + deleted);							
					    }			    

					} else {
						Log.d(DEBUG_TAG, "Interstitial image download error, response : " + response);
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					file.delete();
					return res;
				}
			} catch (Exception e) {
				return res;
			}
			return res;
		}

		/**
		 * Only logs the outcome; no view is shown from here.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue() == true) {
				try {
					Log.d(DEBUG_TAG, "Interstitial image file downloaded.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(DEBUG_TAG, "Failed to download interstitial image file.");
			}
		}
	}
	
	/**
	 * Implemented in the game's native library. It is called after the dialog is shown and its
	 * count saved.
	 */
	private static native void nativeOnAppPushDialogShowUp();
	
}
