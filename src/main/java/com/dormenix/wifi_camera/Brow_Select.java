/*
 * Lets the user choose photo or video browsing, builds the shared file list that Grid_View_Ex
 * shows, and then hands the type over in the "nType" extra. F_GetFile picks the source from bit
 * 0x02 of MyApp.nBrow_Type. When the bit is clear, the local photo or video directory is listed
 * into the shared local lists. When it is set, the remote lists are filled, either from the
 * on-device remote folders when bHasSD is false or by fetching the camera's HTML index over HTTP.
 * The fetch runs networkTask on a background HandlerThread, which posts per-entry messages to the
 * main-thread handler; that handler builds MyNode items and finally opens the grid. Back returns
 * to settings or to the player that matches nIc_Type.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetec.wifi.QuatetecPlayView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Brow_Select extends Activity {

	private MyApp app;
	
	private Dialog dialog;
	private int nType = 1;
	/**
	 * Set by the two remote methods just before they post networkTask, which reads it on the
	 * worker thread.
	 */
	private String url = "";
	/**
	 * Which list a fetch fills, set by the button click before F_GetFile runs and -1 until a
	 * button is pressed. networkTask, handler and the grid hand-off all read it rather than a
	 * method argument.
	 */
	private int nGetType = -1;
	private ImageButton photo_brow_Btn;
	private ImageButton video_brow_Btn;
	/**
	 * These hold the same list objects that MyApp.local_PhotoList and local_VideoList referenced
	 * when this activity was created, so clearing or adding here changes what the grid reads.
	 */
	private List<String> local_PhotolistFiles = MyApp.getInstance().local_PhotoList;
	private List<String> local_VideolistFiles = MyApp.getInstance().local_VideoList;
	private Handler mHandler;
	
	/**
	 * Values stored in nGetType and passed on as the grid's nType extra.
	 */
	static final int GetVideo = 1;
	static final int GetPhoto = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brow_select);
		// Created once here but shown only on the HTTP path. Every completion path dismisses it
		// before leaving.
		dialog = createLoadingDialog(this, "Read SD Photos or Videos");
		
		app = MyApp.getInstance();
		
		if(MyApp.N_CUSTOMER == MyApp.CUS_HJ){
			findViewById(R.id.BrowLayoutA).setBackgroundResource(R.mipmap.mainbackgound);
		}else if(MyApp.N_CUSTOMER == MyApp.CUS_XBY){
			findViewById(R.id.BrowLayoutA).setBackgroundResource(R.mipmap.xby_back);
		}else if(MyApp.N_CUSTOMER == MyApp.CUS_BC){
	  		findViewById(R.id.BrowLayoutA).setBackgroundResource(R.drawable.bc_backgroud);

		}else if(MyApp.N_CUSTOMER == MyApp.CUS_9Language){
			findViewById(R.id.BrowLayoutA).setBackgroundResource(R.mipmap.mainbackgound);
			findViewById(R.id.imagePhotoBtnA).setBackgroundResource(R.mipmap.photo_icona_9_lang);
			findViewById(R.id.imageVideoBtnA).setBackgroundResource(R.mipmap.video_icona_9_lang);

		}

		HandlerThread thread=new HandlerThread("MyHandlerThread");
        thread.start();//创建一个HandlerThread并启动它
        mHandler=new Handler(thread.getLooper());//使用HandlerThread的looper对象创建Handler，如果使用默认的构造方法，很有可能阻塞UI线程
	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕开启状态 
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Immersive sticky full screen: the bars are hidden and hidden again after a swipe. The
		// flags go on both the window attributes and the root view.
		params.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LOW_PROFILE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_FULLSCREEN;
		window.setAttributes(params);
		findViewById(R.id.BrowLayoutA).setSystemUiVisibility(params.systemUiVisibility);
		
		// 返回按钮
		findViewById(R.id.Brow_Back1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();				
			}
		});

		// 点击photo图标，获取所有照片，并转向显示页面

		photo_brow_Btn =  (ImageButton)findViewById(R.id.imagePhotoBtnA);
		// 点击video图标，获取所有视频，并转向显示页面
		video_brow_Btn =  (ImageButton)findViewById(R.id.imageVideoBtnA);


		photo_brow_Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// nGetType must be set before F_GetFile, because on the remote path the handler
				// and F_Go2Grid read the field, not the argument.
				nGetType = GetPhoto;
				MyApp.getInstance().F_PlayBtnVoice();
				F_GetFile(GetPhoto);
			}
		});	
		
		video_brow_Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				nGetType = GetVideo;
				MyApp.getInstance().F_PlayBtnVoice();
				F_GetFile(GetVideo);
			}
		});
		if(MyApp.N_CUSTOMER == MyApp.CUS_BC){

			photo_brow_Btn.setBackgroundResource(R.mipmap.bc_photo_brow_icon);
			video_brow_Btn.setBackgroundResource(R.mipmap.bc_video_brow_icon);
		}
		if(MyApp.N_CUSTOMER == MyApp.CUS_9Language){
			
		}

	}	

	@Override
	protected void onDestroy() {
		// Ends the fetch thread made in onCreate; a fetch already running finishes first.
		mHandler.getLooper().quit();
		super.onDestroy();
	}
	
	/**
	 * Removes a still-queued networkTask (one already running is not stopped), then opens the grid
	 * with the given type and finishes this screen.
	 */
	private void F_Go2Grid(int nType){
		mHandler.removeCallbacks(networkTask);
		Intent intent2 = new Intent();
		intent2.setClass(this, Grid_View_Ex.class);
		Bundle bundle = new Bundle();
		bundle.putInt("nType", nType);
		intent2.putExtras(bundle);
		startActivity(intent2);
		finish();
	    // 设置换页动画
		overridePendingTransition(R.anim.slide_in_up,
								  R.anim.slide_out_down);
	}
	
	private void F_GetFile(int nType){
		// A clear bit 0x02 means local browsing: the list is filled synchronously and the grid
		// opens at once. A set bit means remote, where the grid opens only after listing or
		// fetching completes. For example, nBrow_Type 3 (binary 11) has the bit set, so it goes
		// remote.
		if ((MyApp.getInstance().nBrow_Type & 0x02) == 0){
			if (nType == GetPhoto) {
				F_GetAllPhotoLocal();
				F_Go2Grid(nType);
			} else if (nType == GetVideo) {
				F_GetAllVideoLocal();
				F_Go2Grid(nType);
			}			
		}else{
			if (nType == GetPhoto) {
				F_GetAllPhotoRemote();
			} else{
				// Any type other than GetPhoto takes the video path.
				F_GetAllVideoRempte();
			}
		}
	}
	
	private void back(){
		MyApp.getInstance().F_PlayBtnVoice();
		// bBrowSetup chooses the return target: the settings screen when true, otherwise the live
		// player for the current chip type.
		if (MyApp.getInstance().bBrowSetup) {
			Intent intent2 = new Intent();
			intent2.setClass(this, Setup_Activity.class);
			startActivity(intent2);
			finish();
		    // 设置换页动画
			overridePendingTransition(R.anim.slide_in_down,
									  R.anim.slide_out_top);
		}
		else{
			Intent intent2 = new Intent();

			// nIc_Type 1 and 2 both lead to PlayerActivity; 3 leads to QuatetecPlayView.
			if(app.nIc_Type == MyApp.TYPE_GuoKe)
				intent2.setClass(this, PlayerActivity.class);
			if(app.nIc_Type == MyApp.TYPE_GeneralPlus)
				intent2.setClass(this, PlayerActivity.class);
			if(app.nIc_Type == MyApp.TYPE_Quatetec)
				intent2.setClass(this, QuatetecPlayView.class);

			startActivity(intent2);
			finish();
		    // 设置换页动画
			overridePendingTransition(R.anim.slide_in_down,
									  R.anim.slide_out_top);
			}
	}
	
	
	
	private void F_GetAllPhoto_Donload(){
	}	

	
	/**
	 * Rebuilds the shared local photo list from every entry of the directory with no extension
	 * filter. When the directory does not exist, the list is left empty.
	 */
	private void F_GetAllPhotoLocal(){

		String sPath = F_GetPhotoLocalDir();
		local_PhotolistFiles.clear();
		if (sPath != null) {
			File file = new File(sPath);
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				local_PhotolistFiles.add(f.getPath());
			}
		}
	}
	
	/**
	 * Same as the photo case, for the local video directory and list.
	 */
	private void F_GetAllVideoLocal(){
		String sPath = F_GetVideoLocalDir();

		local_VideolistFiles.clear();
		if (sPath != null) {
			File file = new File(sPath);
			File[] files = file.listFiles();		
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				local_VideolistFiles.add(f.getPath());
			}
		}
	}	

	
	/**
	 * Returns the configured photo directory path, or null when it does not exist on disk; callers
	 * treat null as no files.
	 */
	public static String F_GetPhotoLocalDir(){		
		String recDir = MyApp.getInstance().sLocalPhoto;
		File dirPath = new File(recDir);
		if (!dirPath.exists()) {
			recDir = null;
		}		
		return recDir;		
	}
	
	/**
	 * Video counterpart of F_GetPhotoLocalDir, checking sLocalVideo.
	 */
	public static String F_GetVideoLocalDir(){
		String StroragePath = MyApp.getInstance().sLocalVideo;
		File dirPath = new File(StroragePath);
		if (!dirPath.exists()) {
			StroragePath = null;
		}
		return StroragePath;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event){
    	boolean bRet = false;
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
    		back();
    		bRet = true;
    	}
    	else bRet = super.dispatchKeyEvent(event);
    	return bRet;
    }	
	
	/**
	 * Builds a full-size dialog that the user cannot cancel, showing an animated image and the
	 * message. The caller decides when to show and dismiss it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {  
		  
	    LayoutInflater inflater = LayoutInflater.from(context);  
	    View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view  
	    LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局  
	    // loading_dialog中的ImageView  
	    ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);  
	    TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字  
	    // 加载动画  
	    Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(  
	            context, R.anim.loading_animation);  
	    // 使用ImageView显示动画  
	    spaceshipImage.startAnimation(hyperspaceJumpAnimation);  
	    tipTextView.setText(msg);// 设置加载信息  
	  
	    Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog  
	  
	    loadingDialog.setCancelable(false);// 不可以用“返回键”取消  
	    loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(  
	            LinearLayout.LayoutParams.FILL_PARENT,  
	            LinearLayout.LayoutParams.FILL_PARENT));// 设置布局  
	    return loadingDialog;  
	  
	}
	/**
	 * Fills app.remote_PhotoList. Without bHasSD, the remote photo folder on the phone is scanned
	 * synchronously and the grid opens directly. With it, both buttons are hidden so no second
	 * request can start, the loading dialog is shown, and the camera's photo index is fetched in
	 * the background.
	 */
	private void F_GetAllPhotoRemote() {
		app.remote_PhotoList.clear();
		System.gc();
		if (!MyApp.getInstance().bHasSD) {
			String sPath = MyApp.getInstance().sRemotePhoto;
			File file = new File(sPath);
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String sfile = f.getPath();
				// The last three characters are taken as the extension, so "a.JPG" matches
				// case-insensitively but "a.jpeg" is skipped.
				String ext = sfile.substring(sfile.length()-3);
				if (ext.compareToIgnoreCase("jpg") == 0 || ext.compareToIgnoreCase("png") == 0) {
					MyNode node = new MyNode();
					node.nType = MyNode.TYPE_Remote;
					node.sText = getFileName(sfile);
					node.sUrl = "";
					File	ff = new File(sfile);
					if (ff.exists()){
						// Entries found on disk get nStatus 2 and their path, others get 0. Since
						// sfile came from the listing itself, the exists check normally passes
						// here.
						node.nStatus = 2;
						node.sPath = sfile;
					}
					else
						node.nStatus = 0;
					app.remote_PhotoList.add(node);
				}
			}
			dialog.dismiss();
			F_Go2Grid(nGetType);

		} else {
			photo_brow_Btn.setVisibility(View.INVISIBLE);
			video_brow_Btn.setVisibility(View.INVISIBLE);
			// The host comes from the camera.host system property, with a fixed default.
			url = "http://" + System.getProperty("camera.host", "192.168.234.1") + "/sd1/PHOTO";
			dialog.show();
			// removeCallbacks first, so a queued fetch is replaced rather than duplicated.
			mHandler.removeCallbacks(networkTask);
			mHandler.post(networkTask);
		}
	}
	 
	
	/**
	 * Returns the part after the last slash, or null when there is none. For example, "/x/y/a.jpg"
	 * gives "a.jpg".
	 */
	private String getFileName(String pathandname){       
		int start=pathandname.lastIndexOf("/"); 
		if(start!=-1){
			return pathandname.substring(start+1);
		}
		else return null;
		}	
	
	/**
	 * Runs on the HandlerThread and downloads the directory page with Jsoup's 8000 ms timeout. It
	 * reports through handler messages: 170 when no page was obtained, 187 once it arrived, one 85
	 * per kept link with its text and href, then 204 at the end. The handler has no case for 187.
	 */
	Runnable networkTask = new Runnable(){  
        @Override  
        public void run() {  
        	if (nGetType == GetPhoto)
        		app.remote_PhotoList.clear();
        	if (nGetType == GetVideo)
        		app.remote_VideoList.clear();
            Document doc = null;  
            try {  
            	   Connection connected = Jsoup.connect(url).timeout(8000);
            	   doc = connected.get();  
            } catch (IOException e1) {  
                e1.printStackTrace();  
            }  
            if (doc == null) {  
                Message msg = new Message();  
                msg.what = 170; // 线程的消息  
                handler.sendMessage(msg);  
                return;  
            } else {  
                Message msg = new Message();  
                msg.what = 187; // 线程的消息  
                handler.sendMessage(msg);  
                Elements es = doc.body().select("a");  
                for (Element e : es) {  
                	Message msg1 = new Message();  
                	msg1.what = 85; 
                	Bundle data = new Bundle();
                	boolean bAdd = true;
                	String sName;
                	// Drops the "Parent Folder" link and any name not ending in avi, jpg or mp4,
                	// ignoring case. Math.max keeps names shorter than three characters from
                	// throwing, because the whole name is then compared.
                	if (e.text().compareToIgnoreCase("Parent Folder") == 0){
                		bAdd = false;
                	}
                	else{
                		sName = e.text();
                		String ext = sName.substring(Math.max(0, sName.length()-3));
                		if (ext.compareToIgnoreCase("avi") == 0 || ext.compareToIgnoreCase("jpg") == 0 || ext.compareToIgnoreCase("mp4") == 0){
                			
                		}else bAdd = false;
                	}
                	if (bAdd) {
                		data.putString("Text", e.text());
                		data.putString("Href", e.attr("href"));
                		msg1.setData(data);
                		handler.sendMessage(msg1);
                	}
                }  
                msg = new Message();  
                msg.what = 204; // 线程的消息  
                handler.sendMessage(msg);
            }  
        }  
 
    };  
	
	 /**
	  * Created on the main thread, so handleMessage runs there in send order. Because 204 is sent
	  * after every 85, the grid opens only once all entries are added.
	  */
	 Handler handler = new Handler() {  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	            case 85:
	            	Bundle data = msg.getData();
	            	if (data != null) {
	            		String sText = (String) data.get("Text");
	            		String sUrl = (String) data.get("Href");
	            		System.out.println(sText + " " + sUrl);
	            		MyNode node = new MyNode();
	            		node.nType = MyNode.TYPE_Remote;
	            		node.sText = sText;
	            		node.sUrl = sUrl;
	            		String str;

	            		// Looks for a downloaded copy at <remote folder>/<sWifi>_<name>. For
	            		// example, sWifi "CAM" and "IMG1.JPG" give sRemotePhoto + "/CAM_IMG1.JPG".
	            		// If that file exists, the node gets nStatus 2 and the path; otherwise 0.
	            		if (nGetType == GetPhoto)
	            			str = app.sRemotePhoto + "/" + app.sWifi + "_" + sText;
	            		else
	            			str = app.sRemoteVideo + "/" + app.sWifi + "_" + sText;
	            		File	ff = new File(str);
	            		if (ff.exists()){
	            			node.nStatus = 2;
	            			node.sPath = str;
	            		}
	            		else
	            			node.nStatus = 0;
	            		if (nGetType == GetPhoto)
	            			app.remote_PhotoList.add(node);
	            		else
	            			app.remote_VideoList.add(node);
	            	}
	            	break;
	            case 204: 
	                dialog.dismiss();  
	                F_Go2Grid(nGetType);
	                break;
	            // When the fetch fails, the grid still opens, with the list as it was cleared.
	            case 170:  
	            	dialog.dismiss();  
	            	F_Go2Grid(nGetType);
	                break;  
	            }  
	  
	            super.handleMessage(msg);  
	        }  
	    };

	/**
	 * Video counterpart of F_GetAllPhotoRemote: it accepts mp4 and avi in the local folder and
	 * fetches the /sd1/VIDEO page.
	 */
	private void F_GetAllVideoRempte() {
		app.remote_VideoList.clear();
		System.gc();
		if (!MyApp.getInstance().bHasSD) {
			String sPath = MyApp.getInstance().sRemoteVideo;
			File file = new File(sPath);
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				String sfile = f.getPath();
				String ext = sfile.substring(sfile.length()-3);
				if (ext.compareToIgnoreCase("mp4") == 0 || ext.compareToIgnoreCase("avi") == 0) {
					MyNode node = new MyNode();
					node.nType = MyNode.TYPE_Remote;
					node.sText = getFileName(sfile);
					node.sUrl = "";
					File	ff = new File(sfile);
					if (ff.exists()){
						node.nStatus = 2;
						node.sPath = sfile;
					}
					else
						node.nStatus = 0;
					app.remote_VideoList.add(node);
				}
			}
			dialog.dismiss();
			F_Go2Grid(nGetType);

		} else {
			photo_brow_Btn.setVisibility(View.INVISIBLE);
			video_brow_Btn.setVisibility(View.INVISIBLE);
			url = "http://" + System.getProperty("camera.host", "192.168.234.1") + "/sd1/VIDEO";
			dialog.show();
			mHandler.removeCallbacks(networkTask);
			mHandler.post(networkTask);
		}
	}

	/**
	 * Payload carried in msg.obj to F_2Photo.
	 */
	private class MyFile {
		String filename;
		String fullPath;
	}
	
	/**
	 * Returns the app's cache directory as a path string.
	 */
	private String F_GetCahce(){
		String sdDriver = "";
		File cDir = getCacheDir();
		sdDriver = cDir + "";
		return sdDriver;
	}
	
	// 通知图库更新  
		Handler F_2Photo = new Handler(){  
		    // Registers a file with the media store so gallery apps can list it. what 0 inserts it
		    // as a JPEG image and any other value as an MP4 video, each followed by a media-scan
		    // broadcast for its file URI. A message without a MyFile does nothing.
		    public void handleMessage(Message msg) {  
		    	MyFile myfile = (MyFile)msg.obj;
		    	if (myfile != null){
			        if (msg.what == 0){
			            ContentValues values = new ContentValues(3);      
			            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");    
			            values.put(MediaStore.Images.ImageColumns.DATA, myfile.fullPath);      
			            values.put(MediaStore.Images.ImageColumns.TITLE, "Wifi-Camera-Image");     
			            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + myfile.fullPath)));
				    }
			        else{
			        	ContentValues values = new ContentValues(3);  
			        	values.put(MediaStore.Video.Media.TITLE, "Wifi-Camera-Video");  
			        	values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");  
			        	values.put(MediaStore.Video.Media.DATA, myfile.fullPath);  
			        	getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);  
			        	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + myfile.fullPath)));
			        }
		    	}
	        }
		};
}
