/*
 * Hosts the game's activity: on each launch it checks whether the bundled data assets were already
 * unpacked for the current app version, and if not it copies them into internal storage on a
 * background thread behind a progress dialog. After that copy, a message to the main-thread
 * handler dismisses the dialog and starts loadCocosInit; when no copy is needed, loadCocosInit
 * runs right after super.onCreate. The static activity and context fields, set in onCreate, let
 * static helpers read channel ids from manifest metadata. Activity results are routed to one-shot
 * handlers registered through requestIntent.
 */
package com.valtavik.texaspoker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.valtavik.game.ApplicationUtil;
import com.valtavik.game.LoginDownjoy;
import com.valtavik.texaspoker.qjhd.downjoy.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.cocos2dx.lua.AppActivity;

public class GameActivity extends AppActivity {

    static final String TAG = "GameActivity";
    /**
     * Set in onCreate; the static channel getters dereference it, so they must only run after
     * onCreate.
     */
    public static GameActivity activity;
    public static Context context;
	public static String clientId;
    public RelativeLayout layout;

	private ProgressDialog loadingDlg;
	private AudioManager audio;

	/**
	 * Request codes used as keys in intentRequestMap; each code holds at most one pending handler.
	 */
	public static final int IntentRequestPhotoLibrary = 1;
	public static final int IntentRequestCapureImage = 2;
	public static final int IntentRequestChinaTelcomPay = 3;
	public interface IntentRequestHandler {
		public void onActivityResult(int requestCode, int resultCode, Intent intent);
	}
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, IntentRequestHandler> intentRequestMap = new HashMap<Integer, IntentRequestHandler>();
	
    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch the dialog and start loading; message 0 is the only one handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Log.e(TAG, "=========msg.what:" + msg.what);
            switch (msg.what) {
            case 0: {
				if(loadingDlg != null) {
				    loadingDlg.dismiss();
			    }
				loadCocosInit();
				break;
            	}
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	// Each handler is removed before it is called, so it fires once; a result whose code has
    	// no handler is ignored.
    	IntentRequestHandler handler = intentRequestMap.get(requestCode);
    	if (handler != null) {
    		intentRequestMap.remove(requestCode);
    		handler.onActivityResult(requestCode, resultCode, intent);
    	}
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
    	Log.i(TAG, "onCreate");
    	MobclickAgent.updateOnlineConfig(this);
    	
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        context = getApplication();
        activity = this;
		
		LoginDownjoy.initSDK(activity);
		
		//准备资源
		boolean iscopy = isCopyRes();
		// Copying must start before super.onCreate; loading is then deferred to mHandler rather
		// than done here.
		if (iscopy) {
			copyResource();
		}
        super.onCreate(icicle);
        
        if (!iscopy) {
			loadCocosInit();
        }
    }

	/**
	 * Returns true when the stored resource version differs, ignoring case, from the app version,
	 * e.g. a fresh install reads the default "0.0.0" against "1.2.0" and copies.
	 */
	public boolean isCopyRes() {
		boolean bret = false;
		SharedPreferences perference = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
		String appVersion = ApplicationUtil.getApplicationVersion();
		String resourceAppVersion = perference.getString("resource_app_version", "0.0.0");
		if (!appVersion.equalsIgnoreCase(resourceAppVersion)) {
			bret = true;
		}
		return bret;
	}
	public void copyResource() {
		loadingDlg = ProgressDialog.show(this, null, getText(R.string.prepare_resource));
		// The version is recorded only after prepareResource succeeds, so a failed copy is retried
		// next launch; on failure the process exits with -1.
		Thread t = new Thread() {
			@Override
			public void run() {
				// Re-checked on the worker thread; if it is false no message is sent and the
				// dialog stays up.
				boolean iscopy = isCopyRes();
				if (iscopy) {
					try{
						prepareResource();
						SharedPreferences perference = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
						String appVersion = ApplicationUtil.getApplicationVersion();
						SharedPreferences.Editor editor = perference.edit();
						editor.putString("resource_app_version", appVersion);
						editor.commit();
					}catch(Exception e) {
						e.printStackTrace();
						loadingDlg.dismiss();
						System.exit(-1);
			    	}
			    }
				if (iscopy) {
					// The 2000 ms delay keeps the dialog visible briefly before loading starts.
					mHandler.sendEmptyMessageDelayed(0, 2000);
				}
			}
		};
		t.start();
	}

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
		LoginDownjoy.onPause();

        //友盟
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
    	Log.i(TAG, "onResume");
        super.onResume();
		LoginDownjoy.onResume();
		
	    //友盟
	    MobclickAgent.onResume(this);
	   }
    
    @Override
    protected void onStop() {
    	Log.i(TAG, "onStop");
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        LoginDownjoy.OnDestory();
        
        MobclickAgent.onKillProcess(this);
    	// Ends the whole process once the SDK and analytics have been told, so no state survives
    	// into a later launch.
    	System.exit(0);
   }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume and back keys return true to mark them consumed; all other keys go to the
		// superclass.
		boolean bret = true;

		switch( keyCode ) {

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Adjusts the music stream, which also shows the system volume UI and plays a feedback
			// sound.
			audio.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
			break;

		case KeyEvent.KEYCODE_BACK:

	        AlertDialog ad = new AlertDialog.Builder(this).
	        setIcon(R.drawable.icon).
	        setTitle(R.string.confirm_exit).
	        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int i)
	            {
                    // Exit is delegated to the login SDK; this activity does not finish itself
                    // here.
                    LoginDownjoy.OnExit();
	            }
	        }).
	        setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int i)
	            {
	            	Log.i("GamActivity", "Cancel exit game!");	            	
	            }
	        }).
	        show();
			break;
		default:
			bret = super.onKeyDown(keyCode, event);
		}
		return bret;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * A null handler registers nothing, and a null intent only registers the handler; a second
	 * handler for the same code replaces the first.
	 */
	public void requestIntent(Intent intent, final int requestCode, IntentRequestHandler handler) {
		
		if (handler != null) {
			this.intentRequestMap.put(requestCode, handler);
		}
		
		if (intent != null)
		{
			this.startActivityForResult(intent, requestCode);
		}
		
	}
	
	
	/**
	 * Target is the app's internal files directory, which already exists, so only subfolders are
	 * created below it.
	 */
	private void prepareResource() throws IOException {
		Log.i(TAG, "Preparing the resource data...");
		//数据存放目录
		String dataDir = getApplication().getFilesDir().getAbsolutePath(); 
	
		
		// Copies the asset tree under res/data into files/data, then the single res.dat file into
		// the files directory root.
		copyAssetFolder("res/data", dataDir + "/data");
		copyAssetFile("res.dat",dataDir);
	}

	
	private void copyAssetFolder(String assetFolder, String dataFolder) throws IOException {
		//建立目录
		File f = new File(dataFolder);
	    // mkdir creates one level only, so the parent must exist; recursion builds deeper levels
	    // in order.
	    f.mkdir();
	    
	    //遍历目录下面的文件
		AssetManager am = getAssets();
		String [] files = am.list(assetFolder);
		for (int i = 0; i < files.length; i++) {
			
			String src = assetFolder + "/" + files[i];
			
			InputStream is = null;
			// AssetManager.open throws FileNotFoundException for a directory, which is how
			// subfolders are detected and recursed into.
			try {
				is = am.open(src);
			} catch (FileNotFoundException e) {
			    Log.i(TAG,"Assert Folder:" + files[i]);
			    copyAssetFolder(src, dataFolder + "/" + files[i]);
			}
			//拷贝文件
			if(is != null) {
				FileOutputStream fos = new FileOutputStream(dataFolder + "/" + files[i]);
				// Streams in 1024-byte chunks, writing only the len bytes read each time.
				byte[] buf = new byte[1024];
				int len;
				try {
					while ((len = is.read(buf)) != -1){
						fos.write(buf, 0, len);
					}
				} catch (IOException e ) {
					e.printStackTrace();
					throw e;
				} finally {
					// Both streams are closed even when a read or write fails, and the error is
					// then rethrown.
					fos.close();
					is.close();
				}
			}
		}
	}
	
	public void copyAssetFile(String assetfile,String dataFolder) throws IOException {
		InputStream is = null;
		AssetManager am = getAssets();
		// A missing asset is only logged; the method then returns without writing and without
		// error.
		try {
			is = am.open(assetfile);
		} catch (FileNotFoundException e) {
		    Log.i(TAG,"Assert Folder:" + assetfile);
		}
		//拷贝文件
		if(is != null) {
			// The asset name is appended as-is, so a name with slashes needs those folders to
			// already exist.
			FileOutputStream fos = new FileOutputStream(dataFolder + "/" + assetfile);
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = is.read(buf)) != -1){
					fos.write(buf, 0, len);
				}
			} catch (IOException e ) {
				e.printStackTrace();
				throw e;
			} finally {
				fos.close();
				is.close();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// Makes later getIntent calls return this newest intent instead of the launching one.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}
	
	@Override
	protected void onRestart() {
		Log.i(TAG, "onRestart");
		super.onRestart();
	}

	public static String getUMengChanel() {
		// "temp10" is returned only when the package lookup fails.
		String chanel = "temp10";
		try {
			ApplicationInfo appInfo = GameActivity. activity.getPackageManager().getApplicationInfo(GameActivity. activity.getPackageName(), PackageManager.GET_META_DATA);
			chanel = appInfo.metaData.getString("UMENG_CHANNEL");
			
			// Keeps the text after the first space, e.g. "xx 123" gives "123"; with no space
			// indexOf is -1, so start is 0 and the whole value is kept.
			chanel = chanel.substring(chanel.indexOf(' ')+ 1, chanel.length());
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		return chanel;
	}
	public static int getGameChanel() {
		int chanel = 60;
		try {
			ApplicationInfo appInfo = GameActivity. activity.getPackageManager().getApplicationInfo(GameActivity. activity.getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 for a missing key, so 60 survives only when the package
			// lookup fails.
			chanel = appInfo.metaData.getInt("Game_CHANNEL_ID");
			
			Log.e(TAG, "chanel:" + chanel);
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		return chanel;
	}
	public static int getLoginChanel() {
		int loginChanelID = 60;
		try {
			ApplicationInfo appInfo = GameActivity. activity.getPackageManager().getApplicationInfo(GameActivity. activity.getPackageName(), PackageManager.GET_META_DATA);
			// Same lookup as getGameChanel, with a different key; a missing key yields 0, not 60.
			loginChanelID = appInfo.metaData.getInt("Game_LOGIN_CHANNEL_ID");
			
			Log.e(TAG, "loginChanelID:" + loginChanelID);
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		return loginChanelID;
	}
}
