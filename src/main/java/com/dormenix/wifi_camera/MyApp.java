/*
 * Holds app-wide state in one Application instance, which other code reaches through getInstance()
 * once onCreate has run. onCreate loads two sound clips, reads saved settings from the "lock"
 * preferences, may set the locale for two customer codes, creates the empty media lists and
 * derives a short Wi-Fi tag and cache paths from the connected SSID. F_CreateLocalDir fills the
 * four storage path fields. The language methods rewrite the resource locale, and the two play
 * methods fire the loaded clips.
 */
package com.dormenix.wifi_camera;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApp extends Application implements
		ServiceConnection {

	/**
	 * Codes taken by SwitchLanguageJX and stored in nLanguage_JX: 0 selects English and any other
	 * value selects Chinese.
	 */
	public static final int	English	= 0;
	public static final int	Chinese	= 1;

	/**
	 * Values for nBrow_Type, telling whether local or remote photos or videos are being browsed.
	 */
	public static final int	Brow_Local_Photos	= 0;
	public static final int	Brow_Local_Videos	= 1;
	public static final int	Brow_Remote_Photos	= 2;
	public static final int	Brow_Remote_Videos	= 3;
	
	//MCU類型
	public static final int	TYPE_GeneralPlus	= 1;
	public static final int	TYPE_GuoKe			= 2;
	public static final int	TYPE_Quatetec			= 3;
	
	/**
	 * Customer codes compared with N_CUSTOMER; onCreate checks only CUS_JIE_STAR and CUS_JH.
	 */
	public static final int	CUS_HJ		= 0;
	public static final int	CUS_JIE_STAR= 1;
	public static final int	CUS_SM		= 2;
	public static final int	CUS_XBY		= 3;
	public static final int	CUS_BC		= 4;
	public static final int	CUS_9Language		= 5;
	public static final int	CUS_JH		= 6;
	
	public boolean			bHasSD		= false;

	public boolean 			bBtnMusic	= true;
	public int 				nBrow_Type 	= 0;		// 浏覽類型

	public boolean			bBrowSetup	= false;
	public boolean			bleftEng			= false;
	// 0 = 英語, 1 = 中文
	public int				nLanguage_JX			= 0;
	public int				nIc_Type				= 0;

	// 對外的播放路,分 局域網本地,本地和手機
	public String			sLocalPhoto, sRemotePhoto;
	public String			sLocalVideo, sRemoteVideo;
	// 播放目錄
	public String			sPlayVideo;
	// 緩存目錄,相對WIFI區分
	public String			sWifi;
	public String			sChache;

	// 音樂
	private SoundPool		soundPool;
	/**
	 * Sample ids from SoundPool.load; -1 means no clip is loaded, and the play methods then do
	 * nothing.
	 */
	private int				music_id	= -1;
	private int				music_butn	= -1;

	public int				nLanguage	= -1;
	public WifiManager		manager;
	public String			wifiId;
	public Bitmap			staticbmp;

	public List<String>		local_PhotoList;
	public List<String>		local_VideoList;
	public List<MyNode>		remote_PhotoList;
	public List<MyNode>		remote_VideoList;

	// 定製化
	static public int N_CUSTOMER = CUS_BC;

	
	/**
	 * Returns the text after the last dot, e.g. "clip.mp4" gives "mp4". A name with no dot
	 * ("clip") or ending in a dot ("clip.") comes back whole, and null or "" comes back unchanged.
	 */
	public static String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	/**
	 * Builds <storage>/WIFI-FPV/Video, /Photo, /Remote-Photo and /Remote-Video and creates them if
	 * absent. Relies on getInstance(), so onCreate must have run.
	 */
	public void F_CreateLocalDir() {		// wifi,本地路勁
		// Both flags are fixed here, so the remote folders and the outer block are always reached.
		boolean bRemote=true;
		String sVendor = "WIFI-FPV";
		// 建立路徑,分2個,前者表示為默認的
		if (sVendor.length() != 0) {

			String StroragePath="";
			// 創建保存文件路徑
			try {
				// A failure in this first call is swallowed and leaves the path empty. The retry
				// below is not guarded, so an exception there leaves the method.
				StroragePath = Storage.getNormalSDCardPath();
			}
			catch(Exception e) {}
			
			if (StroragePath.length()==0) {
				StroragePath = Storage.getNormalSDCardPath();
				
			}

			String recDir="";
			
			// Remote folders are set up before the local ones; each path field is assigned even if
			// it already exists on disk.
			if (bRemote) {
				recDir = String.format("%s/%s/Remote-Photo", StroragePath, sVendor);
				getInstance().sRemotePhoto = recDir;
				File fdir = new File(recDir);
				if (!fdir.exists())
					fdir.mkdirs();

				recDir = String.format("%s/%s/Remote-Video", StroragePath, sVendor);
				getInstance().sRemoteVideo = recDir;
				fdir = new File(recDir);
				if (!fdir.exists())
					fdir.mkdirs();
			}
			
			recDir = String.format("%s/%s/Video", StroragePath, sVendor);
			getInstance().sLocalVideo = recDir;
			File fdir = new File(recDir);
			if (!fdir.exists())
				fdir.mkdirs();

			recDir = String.format("%s/%s/Photo", StroragePath, sVendor);
			getInstance().sLocalPhoto = recDir;
			fdir = new File(recDir);
			if (!fdir.exists())
				fdir.mkdirs();
		}

	}

	/**
	 * Set only in onCreate, so getInstance() returns null before the Application is created.
	 */
	private static MyApp	singleton	= null;

	public static MyApp getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		singleton = this;

		// From API 21 the pool is built through SoundPool.Builder with music-stream attributes;
		// older systems use the legacy constructor. Both ways allow two streams at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SoundPool.Builder builder= new SoundPool.Builder();
			builder.setMaxStreams(2);

			AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
			attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);

			builder.setAudioAttributes(attrBuilder.build());
			soundPool= builder.build();
		} else {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}

		// The ids returned here replace the -1 defaults and are what F_PlayBtnVoice and
		// F_PhotoMusic play.
		music_butn = soundPool.load(this, R.raw.button46, 1);
		music_id = soundPool.load(this, R.raw.photo_m, 1);

		SharedPreferences sharedPreferences = this.getSharedPreferences("lock",
				MODE_PRIVATE);
		// 是否為左右左模式...after!

		bleftEng = sharedPreferences.getBoolean("bLeft", true);
		// Button clicks are audible unless saved otherwise; -1 for both language keys means no
		// choice has been stored yet.
		bBtnMusic = sharedPreferences.getBoolean("bBtnMusic", true);
		nLanguage = sharedPreferences.getInt("nLanguage", -1);
		nLanguage_JX = sharedPreferences.getInt("nLanguage_JX", -1);
		
		// For these two customers the first run picks Chinese when the system language contains
		// "ZH", else English, and stores that choice. The saved or new value is then applied to
		// the resources on every start.
		if (N_CUSTOMER==CUS_JIE_STAR || N_CUSTOMER==CUS_JH) {

			if (nLanguage_JX==-1) {	// 初始值,语言
				if(isZH())
					nLanguage_JX=Chinese;
				else
					nLanguage_JX=English;

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt("nLanguage_JX",nLanguage_JX);
				// commit writes synchronously, so the stored choice is on disk before the locale
				// is switched.
				editor.commit();
			}
			SwitchLanguageJX(nLanguage_JX);
		}
		local_PhotoList = new ArrayList<String>();
		local_VideoList = new ArrayList<String>();
		remote_PhotoList = new ArrayList<MyNode>();
		remote_VideoList = new ArrayList<MyNode>();

		manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Quotes around the SSID are removed and only its last four characters are kept, e.g.
		// "\"FPV_A1B2\"" becomes "A1B2". With no connection info the tag is "nowifi".
		WifiInfo info = manager.getConnectionInfo();
		wifiId = info != null ? info.getSSID() : null;
		if (wifiId != null) {
			wifiId = wifiId.replace("\"", "");
			if (wifiId.length() > 4)
				wifiId = wifiId.substring(wifiId.length() - 4);
		} else
			wifiId = "nowifi";
		sWifi = wifiId;

		// wifiId becomes the cache directory plus the tag, e.g. <cache>/A1B2, while sWifi keeps
		// the bare tag.
		wifiId = getCacheDir() + "/" + wifiId;
		sChache = "" + getCacheDir();

	}
	
	private boolean isZH() {

		Locale locale = getResources().getConfiguration().locale;

		String language = locale.getLanguage();

		// Upper-casing makes the test case-insensitive, so "zh" matches.
		if (language.toUpperCase().contains("ZH")) {

			return true;

		}

		return false;

	}

	/**
	 * Any value other than English switches to Chinese. updateConfiguration changes the app's
	 * resources in place, so strings loaded afterwards use the new locale.
	 */
	public void SwitchLanguageJX(int n) {
		Resources resources = getResources();//获得res资源对象

		Configuration config = resources.getConfiguration();//获得设置对象

		DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。

		if (n == English)
			config.locale = Locale.ENGLISH; // 英
		else
			config.locale = Locale.CHINESE; // 中

		resources.updateConfiguration(config, dm);

	}

	/**
	 * Uses its own 1-based numbering, not the English/Chinese constants. Values outside 1..11
	 * return without touching the configuration.
	 */
	public void SwitchLanguage(int n) {

		Resources resources = getResources();//获得res资源对象

		Configuration config = resources.getConfiguration();//获得设置对象

		DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。

		if (n == 1) {
			config.locale = Locale.ENGLISH; // 英
		} else if (n == 2) {
			config.locale = Locale.FRANCE; // 法
		} else if (n == 3) {
			config.locale = new Locale("es", ""); // 西班牙语 es   
		} else if (n == 4) {
			config.locale = new Locale("pt", ""); // 葡萄牙语  pt
		} else if (n == 5) {
			config.locale = Locale.ITALY; // 意大利语  it
		} else if (n == 6) {
			config.locale = new Locale("ru", ""); // 俄羅斯語  ru
		} else if (n == 7) {
			config.locale = new Locale("pl", ""); // 波蘭語  pl
		} else if (n == 8) {
			config.locale = new Locale("uk", ""); // 烏克蘭語  uk 
		} else if (n == 9) {
			config.locale = new Locale("hu", ""); // 匈牙利語 hu
		} else if (n == 10) {
			config.locale = new Locale("ro", ""); // 羅馬尼亞 ro
		} else if (n == 11) {
			config.locale = new Locale("zh", ""); // 簡體中文
		} else
			return;

		resources.updateConfiguration(config, dm);
	}

	/**
	 * Reverse of SwitchLanguage for codes 1..10, found by substring match on the language code,
	 * e.g. "fr" gives 2. Any other language, Chinese included, gives 1.
	 */
	public int F_GetLanuage() {
		int n = 1;
		Locale locale = getResources().getConfiguration().locale;

		String language = locale.getLanguage().toLowerCase();

		// 編號與 SwitchLanguage 對應
		if (language.contains("en")) {
			n = 1;
		} else
			if (language.contains("fr")) {
			n = 2;
		} else if (language.contains("es")) {
			n = 3;
		} else if (language.contains("pt")) {
			n = 4;
		} else if (language.contains("it")) {
			n = 5;
		} else if (language.contains("ru")) {
			n = 6;
		} else if (language.contains("pl")) {
			n = 7;
		} else if (language.contains("uk")) {
			n = 8;
		} else if (language.contains("hu")) {
			n = 9;
		} else if (language.contains("ro")) {
			n = 10;
		}

		return n;

	}

	// 播放點擊音樂
	public void F_PlayBtnVoice() {
		// Plays at full volume on both channels, lowest priority, no loop, normal speed.
		if (bBtnMusic && music_butn != -1)
			soundPool.play(music_butn, 1, 1, 0, 0, 1);

	}

	// 拍照時播放的音樂
	public void F_PhotoMusic() {
		if (music_id != -1)
			soundPool.play(music_id, 1, 1, 0, 0, 1);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName classname) {

	}

}
