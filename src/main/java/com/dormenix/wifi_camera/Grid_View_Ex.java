/*
 * Shows a grid of thumbnails for photos or videos, either local files or files listed for a remote
 * camera, and lets the user view, download, delete and browse them. Bit 2 of app.nBrow_Type picks
 * remote mode, and the intent extra "nType" picks photos (GetPhoto) or videos. A background thread
 * builds the node list and its cached thumbnails, then posts to Ui_Update, which binds the adapter
 * on the UI thread. Tapping a remote item that has not been downloaded starts a MydownLoadThread;
 * it streams the file to disk and reports start, progress, success or failure back through
 * Ui_Update. On success the file is registered with MediaStore and given a thumbnail.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.VelreRel.VideoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Only the full-size image view sends its touches to the gesture detector, and onFling is the only
 * gesture callback that acts; it steps through the images.
 */
public class Grid_View_Ex extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	private TextView Brow_Title_View;
	private VideoView Brow_videoView;
	private ImageView Brow_ImageView;

	/**
	 * Backs the grid. In remote mode this is the same list object as app.remote_PhotoList or
	 * app.remote_VideoList, so deleting an item here also changes the app's shared list.
	 */
	private List<MyNode> nodes;
	private GridView gv;

	/**
	 * Position of the last tapped or long-pressed item, and of the image being shown while
	 * flinging. It stays -1 until the first tap, and the delete dialog reads it when OK is
	 * pressed.
	 */
	private int index = -1;
	/**
	 * Only GetPhoto selects photo handling; every other value, including -1 when no extra was
	 * passed, takes the video branches.
	 */
	private int DispType = -1;
	private String sTitle = "";
	private MyAdapter myAdapter;

	MediaController mc;
	private MyApp app;

	Handler h_500ms = new Handler();

	Runnable F_500ms = new Runnable() {
		@Override
		public void run() {
			mc.show();
		}
	};

	GestureDetector mGestureDetector;

	/**
	 * A horizontal drag must cover more than 50 pixels; a velocity threshold of 0 means any
	 * nonzero horizontal speed counts.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;

	/**
	 * These codes and the Status_* values share one switch in Ui_Update, so every code must stay
	 * distinct.
	 */
	private static final int OP_Update_Grid = 8;
	private static final int OP_Hide_Info_Dialog = 85;

	/**
	 * Status_* values are also stored in MyNode.nStatus, where 0 means not downloaded yet.
	 */
	private static final int Status_Start = 1;
	private static final int Status_Success = 2;
	private static final int Status_Fail = 3;
	private static final int Status_Progress = 4;


	static int GetVideo = 1;
	static int GetPhoto = 2;

	private Dialog dialog;

	private List<MyNode> mRootList;
	private List<String> mList;

	/**
	 * Copy-on-write because download threads remove themselves from the finally block while the UI
	 * thread checks the size and iterates in F_CleanAllRequest.
	 */
	private List<MydownLoadThread> MyDowLoadThreads;

	@Override
	protected void onDestroy() {
		// Balances the register call at the end of onCreate, so the subscriber methods stop
		// receiving events once the activity is gone.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid_view_ex);

		// Picks the root background for the customer build; builds that match none of these keep
		// the layout's own background.
		if( MyApp.N_CUSTOMER == MyApp.CUS_HJ ) {
			findViewById(R.id.Brow_LayoutA).setBackgroundResource(
					R.mipmap.mainbackgound);
		}
		if(MyApp.N_CUSTOMER==MyApp.CUS_XBY){
			findViewById(R.id.Brow_LayoutA).setBackgroundResource(
					R.mipmap.xby_back
			);
		}
		if(MyApp.N_CUSTOMER==MyApp.CUS_BC){
			findViewById(R.id.Brow_LayoutA).setBackgroundResource(
					R.drawable.bc_backgroud
			);
		}
		if(MyApp.N_CUSTOMER==MyApp.CUS_9Language){
			findViewById(R.id.Brow_LayoutA).setBackgroundResource(
					R.mipmap.mainbackgound
			);
		}
		// Created before anything can start a download, because F_GetMp4 and the download threads
		// use it straight away.
		MyDowLoadThreads = new CopyOnWriteArrayList<MydownLoadThread>();

		// Stays up until Ui_Update handles OP_Hide_Info_Dialog, which F_Init posts when the node
		// list is ready.
		dialog = Brow_Select.createLoadingDialog(Grid_View_Ex.this,
				"正在整理数据,请稍后...");

		dialog.show();

		mGestureDetector = new GestureDetector(getApplicationContext(), this);

		/**
		 * 设置全屏
		 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Window _window = getWindow();
		WindowManager.LayoutParams _params = _window.getAttributes();
		_params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		_window.setAttributes(_params);

		// The immersive flags are set on both the window attributes and the root view, together
		// with keep-screen-on.
		findViewById(R.id.Brow_LayoutA).setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		Brow_Title_View = (TextView) findViewById(R.id.Brow_Title);
		Brow_ImageView = (ImageView) findViewById(R.id.Brow_imageView1);
		// The grid starts as the visible view; the image viewer appears only when a photo is
		// opened.
		Brow_ImageView.setVisibility(View.INVISIBLE);

		Brow_videoView = (VideoView) findViewById(R.id.Brow_videoView2);

		Brow_ImageView.setOnTouchListener(this);
		// onDown returns false, so the detector does not claim the down event. Being
		// long-clickable makes the image view's own touch handling consume it, so the later move
		// and up events keep arriving and a fling can be recognised.
		Brow_ImageView.setLongClickable(true);

		mc = new MediaController(this);
		Brow_videoView.setMediaController(mc);
		mc.setMediaPlayer(Brow_videoView);

		app = MyApp.getInstance();

		mList = null;

		Bundle bundle = this.getIntent().getExtras();

		// With no extras the screen falls back to -1, which the code treats as video.
		if (bundle == null) {
			DispType = -1;
		} else {
			DispType = bundle.getInt("nType", -1);
		}

		Brow_videoView.setVisibility(View.INVISIBLE);
		Brow_ImageView.setVisibility(View.INVISIBLE);
		WindowManager manger = getWindowManager();
		Display display = manger.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// Screen width in pixels, used only to derive the column count.
		int with = point.x;

		gv = (GridView) findViewById(R.id.gridView1);
		// Width divided by the pixel size that DensityUtil.dip2px gives for 100 dp, minus one. For
		// example, a width of 1080 and a result of 300 gives 1080/300 = 3, minus 1 = 2 columns.
		gv.setNumColumns((with / (DensityUtil.dip2px(this, 100.0F))) - 1);

		findViewById(R.id.ExtA_Btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						back();
					}
				});

		// Long press offers deletion. Local items always get the dialog; remote items get it only
		// once their download has succeeded, since before that there is no local file.
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored first because the dialog's OK handler removes the node at index.
				index = position;
				MyNode node = nodes.get(position);

				{
					if ((MyApp.getInstance().nBrow_Type & 2) == 0) {
						if (DispType == GetPhoto) {
							Alert_dialog();
						} else {
							Alert_dialog();
						}
					} else {// remote
						if (node.nStatus == Status_Success) {
							Alert_dialog();
						}
					}
				}
				return true;
			}
		});

		// Tap opens the item. Local items open at once; remote items download first and open on a
		// later tap.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				index = position;
				MyNode node = nodes.get(position);

				{
					// A local photo is decoded into the in-place viewer. A local video path is
					// handed over through app.sPlayVideo, then this activity finishes.
					if ((app.nBrow_Type & 2) == 0) {// local
						if (DispType == GetPhoto) {

							Brow_ImageView.setVisibility(View.VISIBLE);
							Brow_videoView.setVisibility(View.INVISIBLE);
							gv.setVisibility(View.INVISIBLE);

							Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));

						} else {
							Brow_ImageView.setVisibility(View.INVISIBLE);
							app.sPlayVideo = node.sPath;
							Intent intent = new Intent();
							intent.setClass(Grid_View_Ex.this,
									VideoSurfaceDemo.class);
							startActivity(intent);
							finish();
						}
					} else {
						if (DispType == GetPhoto) {

							// Status 0 starts a download, Status_Start ignores taps while a
							// download is running, and Status_Success shows the downloaded file.
							if (node.nStatus == 0) {

								F_GetMp4(index, DispType);

							} else if (node.nStatus == Status_Start) {
							} else if (node.nStatus == Status_Success) {
								Brow_ImageView.setVisibility(View.VISIBLE);
								Brow_videoView.setVisibility(View.INVISIBLE);
								gv.setVisibility(View.INVISIBLE);
								Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));
							}

						} else {
							// 播放视频
							if (node.nStatus == 0) {

								F_GetMp4(index, DispType);

							} else if (node.nStatus == Status_Start) {
							} else if (node.nStatus == Status_Success) {
								Brow_ImageView.setVisibility(View.INVISIBLE);
								Brow_ImageView.setVisibility(View.INVISIBLE);
								app.sPlayVideo = node.sPath;
								Intent intent = new Intent();
								// The player activity depends on app.nIc_Type; either way the path
								// travels through app.sPlayVideo.
								if(MyApp.getInstance().nIc_Type == MyApp.TYPE_Quatetec) {
									intent.setClass(Grid_View_Ex.this,
											VideoActivity.class);
								}else {
									intent.setClass(Grid_View_Ex.this,
											VideoSurfaceDemo.class);
								}
								startActivity(intent);
								finish();
							}
						}
					}

				}

			}
		});

		// Building nodes decodes thumbnails from disk, so it runs off the UI thread; the grid gets
		// its adapter only when F_Init posts back.
		_Init_Theard init = new _Init_Theard();
		init.start();

		EventBus.getDefault().register(this);
	}

	/**
	 * The first down event of Back is handled here and never reaches super. Held-key repeats
	 * (repeat count above 0) fall through to super and so reach onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		int key_code = event.getKeyCode();

		if (key_code == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			back();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Runs on _Init_Theard. It fills nodes and sTitle, then hands both to the UI thread through
	 * Ui_Update, which creates the adapter.
	 */
	private void F_Init() {

		int nBrow = MyApp.getInstance().nBrow_Type;

		// Local mode wraps each path from the app's local list in a new MyNode. A null list leaves
		// nodes empty, and the title then gains the NoFile suffix.
		if ((nBrow & 2) == 0) {// local

			if (DispType == GetPhoto) {
				sTitle = getString(R.string.Brow_Title_LocalPhoto);
				mList = MyApp.getInstance().local_PhotoList;
				nodes = new ArrayList<MyNode>();

				if (mList != null) {
					for (String sPath : mList) {
						Bitmap bitmap = GetSuonuitu(sPath);
						MyNode node = new MyNode(nBrow);
						node.bitmap = bitmap;
						node.sPath = sPath;
						nodes.add(node);
					}
				}

			} else {
				sTitle = getString(R.string.Brow_Title_LocalVideo);
				mList = MyApp.getInstance().local_VideoList;
				nodes = new ArrayList<MyNode>();

				if (mList != null) {
					for (String sPath : mList) {
						Bitmap bitmap = getVideoThumbnail(sPath);
						MyNode node = new MyNode(nBrow);
						node.bitmap = bitmap;
						node.sPath = sPath;
						nodes.add(node);
					}
				}
			}

		} else {// remote
			if (DispType == GetPhoto) {
				sTitle = getString(R.string.Brow_Title_RemotePhoto);
				nodes = app.remote_PhotoList;

				// Only downloaded nodes have a file to thumbnail; if decoding fails, the node
				// keeps any bitmap it already had.
				for (MyNode node : nodes) {
					if (node.nStatus != Status_Success) {
						continue;
					}
					Bitmap bitmap = GetSuonuitu(node.sPath);
					if (bitmap != null) {
						node.bitmap = bitmap;
					}
				}

			} else {
				sTitle = getString(R.string.Brow_Title_RemoteVideo);
				// Remote video sets the title early from this background thread through
				// runOnUiThread; every mode sets it again when OP_Hide_Info_Dialog is handled.
				runOnUiThread(new Runnable() {
					public void run() {
						Brow_Title_View.setText(sTitle);
					}
				});
				nodes = app.remote_VideoList;

				for (MyNode node : nodes) {
					if (node.nStatus != Status_Success) {
						continue;
					}
					Bitmap bitmap = getVideoThumbnail(node.sPath);
					if (bitmap != null) {
						node.bitmap = bitmap;
					}
				}
			}
		}

		// An empty list adds the NoFile text to the title instead of showing an empty grid with no
		// explanation.
		if (nodes.size() == 0) {
			sTitle = sTitle + "   " + getString(R.string.NoFile);
		}
		Message msg = new Message();
		msg.what = OP_Hide_Info_Dialog;
		Ui_Update.sendMessage(msg);

	}

	/**
	 * Returns a thumbnail for a video, first from a PNG cache file and otherwise from a frame of
	 * the video. Local paths cache under app.wifiId plus the file name; remote paths use the cache
	 * dir, for example "/DCIM/A001.MP4" becomes cacheDir + "/A001.MP4.thb.png".
	 */
	private Bitmap getVideoThumbnail(String filePath) {
		Bitmap bitmap = null;

		String path_thumb;
		if ((app.nBrow_Type & 2) == 0) {
			String sFileName = getFileName(filePath);
			path_thumb = MyApp.getInstance().wifiId + sFileName + ".thb.png";
		} else {
			String sFileName = getFileName(filePath);
			path_thumb = this.getCacheDir() + "/" + sFileName + ".thb.png";
		}

		bitmap = BitmapFactory.decodeFile(path_thumb);
		if (bitmap == null) {

			// On a cache miss this takes the frame nearest 1 microsecond and scales it to 100x100.
			// Any exception leaves bitmap null, and F_SaveBitmap then writes nothing.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				bitmap = retriever.getFrameAtTime(1);
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
			} catch (IllegalArgumentException ex) {
				// Assume this is a corrupt video file
				ex.printStackTrace();
			} catch (RuntimeException ex) {
				// Assume this is a corrupt video file.
				ex.printStackTrace();
			} finally {
				try {
					// The retriever is released in finally, so it is freed whether the frame grab
					// succeeded or threw.
					retriever.release();
				} catch (Exception ex) {
					// Ignore failures while cleaning up.
					ex.printStackTrace();
				}
			}

			F_SaveBitmap(bitmap, path_thumb);
		}

		return bitmap;
	}

	/**
	 * Back works in two levels: if the full-size viewer is showing, it returns to the grid.
	 * Otherwise it cancels downloads and opens Brow_Select with DispRet -1 and the current
	 * DispType.
	 */
	private void back() {

		MyApp.getInstance().F_PlayBtnVoice();

		if (DispType == GetPhoto) {
			if (Brow_ImageView.getVisibility() == View.VISIBLE) {
				Brow_ImageView.setVisibility(View.INVISIBLE);
				Brow_videoView.setVisibility(View.INVISIBLE);
				gv.setVisibility(View.VISIBLE);

			} else {
				// Downloads are stopped before leaving, so no thread keeps posting to this
				// activity's handlers after it finishes.
				F_CleanAllRequest();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("DispRet", -1);
				bundle.putInt("DispType", DispType);
				intent.putExtras(bundle);
				intent.setClass(Grid_View_Ex.this, Brow_Select.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down,
						R.anim.slide_out_top);
			}
		} else {
			if (Brow_videoView.getVisibility() == View.VISIBLE) {
				Brow_videoView.stopPlayback();
				Brow_ImageView.setVisibility(View.INVISIBLE);
				Brow_videoView.setVisibility(View.INVISIBLE);
				gv.setVisibility(View.VISIBLE);

			} else {

				F_CleanAllRequest();
				Brow_videoView.stopPlayback();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("DispRet", -1);
				bundle.putInt("DispType", DispType);
				intent.putExtras(bundle);
				intent.setClass(Grid_View_Ex.this, Brow_Select.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down,
						R.anim.slide_out_top);
			}
		}

	}

	/**
	 * Runs on the UI thread because it is created during construction. It adds a MediaStore row
	 * for the saved file and broadcasts a media scan of its file URI. A null obj is ignored.
	 */
	Handler F_2Photo = new Handler() {
		public void handleMessage(Message msg) {
			MyFile myfile = (MyFile) msg.obj;
			if (myfile != null) {
				// what 0 registers a JPEG image; any other value registers an MP4 video.
				if (msg.what == 0) {
					ContentValues values = new ContentValues(3);
					values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
							"image/jpeg");
					values.put(MediaStore.Images.ImageColumns.DATA,
							myfile.fullPath);
					values.put(MediaStore.Images.ImageColumns.TITLE,
							"Wifi-Camera-Image");
					Grid_View_Ex.this.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);

					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + myfile.fullPath);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);

				} else {
					ContentValues values = new ContentValues(3);
					values.put(MediaStore.Video.VideoColumns.TITLE,
							"Wifi-Camera-Video");
					values.put(MediaStore.Video.VideoColumns.MIME_TYPE,
							"video/mp4");
					values.put(MediaStore.Video.VideoColumns.DATA,
							myfile.fullPath);
					getContentResolver().insert(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + myfile.fullPath);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);

				}
			}
		}
	};

	/**
	 * Created on the UI thread, so background threads post here to touch views. The adapter keeps
	 * the same list reference as nodes, so later changes show after notifyDataSetChanged.
	 */
	Handler Ui_Update = new Handler() {
		int i = 1;

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case OP_Hide_Info_Dialog:
				Brow_Title_View.setText(sTitle);
				myAdapter = new MyAdapter(Grid_View_Ex.this,
						R.layout.my_grid_node, nodes);
				gv.setAdapter(myAdapter);
				myAdapter.notifyDataSetChanged();

				dialog.dismiss();

				break;

			// Posted by MyThread1 after it sets a new thumbnail.
			case OP_Update_Grid:
				myAdapter.notifyDataSetChanged();

				break;

			case Status_Start:
				MyNode node;
				node = (MyNode) msg.obj;
				F_OnStart(node);

				break;

			case Status_Progress:
				node = (MyNode) msg.obj;
				F_OnProgress(node);

				break;

			case Status_Success:
				node = (MyNode) msg.obj;
				F_OnSuccess(node);

				break;

			case Status_Fail:
				i = 2;
				// A failed or cancelled download can be started again with a tap.
				node = (MyNode) msg.obj;
				node.nStatus = 0;
				myAdapter.notifyDataSetChanged();
				break;

			}
		}
	};

	/**
	 * Replaces any existing file at sPath with the bitmap as PNG; PNG is lossless, so the quality
	 * value 90 is ignored. A null bitmap writes nothing, and errors are only logged.
	 */
	private void F_SaveBitmap(Bitmap bm, String sPath) {

		Log.e("WIFI", "保存图片");
		if (bm != null) {

			File f = new File(sPath);
			if (f.exists()) {
				f.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
				Log.i("WIFI", "已经保存");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * getItem returns the position, not the node; callers read nodes directly.
	 */
	class MyAdapter extends BaseAdapter {
		private Context context;
		private int viewResourceId;
		private List<MyNode> mfilelist;
		private LayoutInflater mInflater;

		MyAdapter(Context context, int resourceid, List<MyNode> objects) {
			this.context = context;
			viewResourceId = resourceid;
			mfilelist = objects;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mfilelist.size();
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MyNode node = mfilelist.get(position);

			MyViewHolder holder = null;
			// Each row view is inflated once and keeps its views in a holder set as the tag, which
			// is also how F_OnProgress and _onSuccess reach a visible row.
			if (convertView == null) {
				convertView = mInflater.inflate(viewResourceId, null);

				// 缓存类 ViewHolder 
				holder = new MyViewHolder();
				
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.Grid_progressBar1);
				// Max 1000 means progress is counted in tenths of a percent, the same unit as
				// node.nPre.
				holder.progressBar.setProgress(0);
				holder.progressBar.setMax(1000);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.Grid_imageView1);
				holder.caption = (TextView) convertView
						.findViewById(R.id.Grid_textView1);
				holder.sUrl = "";

				// 将缓存对象 holder 装入到生成的View对象convertView中 
				convertView.setTag(holder);
			} else  {
				// 从缓存中读取 ViewHolder 
				holder = (MyViewHolder) convertView.getTag();
			}

			if (node != null) {

				// Nodes with no thumbnail show the launcher icon for the current customer build.
				if (node.bitmap != null) {
					holder.icon.setImageBitmap(node.bitmap);

				} else {
					if(MyApp.N_CUSTOMER == MyApp.CUS_HJ) {
						Bitmap bmp = BitmapFactory.decodeResource(
								context.getResources(), R.mipmap.app_icon);

						holder.icon.setImageBitmap(bmp);
					}
					else if(MyApp.N_CUSTOMER==MyApp.CUS_XBY){
						Bitmap bmp = BitmapFactory.decodeResource(
								context.getResources(), R.mipmap.ic_xby);

						holder.icon.setImageBitmap(bmp);
					}else if(MyApp.N_CUSTOMER==MyApp.CUS_BC){
						Bitmap bmp = BitmapFactory.decodeResource(
								context.getResources(), R.mipmap.bc_ic_launcher);

						holder.icon.setImageBitmap(bmp);
					}else if(MyApp.N_CUSTOMER==MyApp.CUS_9Language){
						Bitmap bmp = BitmapFactory.decodeResource(
								context.getResources(), R.mipmap.app_icon);

						holder.icon.setImageBitmap(bmp);
					}
					else{
						Bitmap bmp = BitmapFactory.decodeResource(
								context.getResources(), R.mipmap.ic_launcher);

						holder.icon.setImageBitmap(bmp);
					}
				}

				// Remote rows show download state: success fills the bar and hides the caption,
				// Start shows a percentage, anything else shows an empty bar. Local rows hide
				// both.
				if (node.nType == MyNode.TYPE_Remote) {
					holder.progressBar.setVisibility(View.VISIBLE);

					if (node.nStatus == Status_Success) {
						holder.progressBar.setProgress(1000);
						holder.caption.setVisibility(View.INVISIBLE);
					} else if (node.nStatus == Status_Start) {
						holder.progressBar.setProgress(node.nPre);
						holder.caption.setTextColor(Color.BLUE);
						holder.caption.setVisibility(View.VISIBLE);
						// Values below 10 are raised to 10 and written back to the node, so the
						// caption shows at least 1%. For example, nPre 537 shows "53%".
						if(node.nPre < 10){
							node.nPre = 10;
						}
						holder.caption.setText(getString(R.string.downloading)
								+ " " + node.nPre / 10 + "%");

					} else {
						holder.progressBar.setProgress(0);
						holder.caption.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.caption.setVisibility(View.INVISIBLE);
				}

			}

			return convertView;
		}

		public class MyViewHolder {
			ImageView icon;
			TextView caption;
			ProgressBar progressBar;
			String sUrl;
		}
	}

	class ColumnInfo {
		public int width = 0;
		public int countInRow = 0;
	}

	private ColumnInfo calculateColumnWidthAndCountInRow(int screenWidth,
			int columnWidth, int columnSpace) {
		ColumnInfo colInfo = new ColumnInfo();

		int columnCountInRow = 0;
		int remainder = screenWidth % columnWidth;
		int remainderAverage = 0;

		if (remainder == 0) {
			columnCountInRow = screenWidth / columnWidth;
		} else if (remainder >= (columnWidth / 2)) {

			columnCountInRow = (screenWidth / columnWidth);

			remainderAverage = (columnWidth - remainder) / columnCountInRow;

			columnWidth = columnWidth + remainderAverage;
		} else {
			columnCountInRow = (screenWidth / columnWidth) + 1;

			remainderAverage = remainder / columnCountInRow;

			columnWidth = columnWidth - remainderAverage;
		}

		colInfo.countInRow = columnCountInRow;
		colInfo.width = columnWidth - ((columnCountInRow + 1) * columnSpace)
				/ columnCountInRow;

		return colInfo;
	}

	/**
	 * Returns the text after the last '/', extension included, but only when the path contains
	 * both '/' and '.'; otherwise it returns null. For example, "/a/b/c.jpg" gives "c.jpg",
	 * "c.jpg" gives null, and "/a.b/c" gives "c".
	 */
	private String getFileName(String pathandname) {
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1);
		} else {
			return null;
		}
	}

	/**
	 * Returns a small bitmap of an image, first from a PNG cache file in the cache dir. Local
	 * paths add app.sWifi and "jpg.thb.png" to the name; remote paths add ".thb.png".
	 */
	private Bitmap GetSuonuitu(String sPath) {

		String path_thumb;

		if ((app.nBrow_Type & 2) == 0) {

			String sFileName = getFileName(sPath);
			path_thumb = this.getCacheDir() + "/"
					+ MyApp.getInstance().sWifi + "-" + sFileName + "jpg.thb.png";			
		} else {
			String sFileName = getFileName(sPath);
			path_thumb = this.getCacheDir() + "/" + sFileName + ".thb.png";
		}

		// If the cache file is missing or can't be decoded, the source is decoded in two passes
		// and the result is cached.
		Bitmap ret_bitmap = BitmapFactory.decodeFile(path_thumb);

		if (ret_bitmap == null) {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// 设置newOpts.inJustDecodeBounds为true，获取图片的宽高
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sPath, newOpts);
			newOpts.inJustDecodeBounds = false;

			// The sample size aims for about 100 pixels of height. A 3000-pixel-high image gives
			// 30, which the decoder rounds down to a power of two, 16. Heights under 100 give 0,
			// which becomes 1.
			int be = (int) (newOpts.outHeight / (float) 100);
			if (be <= 0) {
				be = 1;
			}
			newOpts.inSampleSize = be;
			// 重新将图片加载进来
			ret_bitmap = BitmapFactory.decodeFile(sPath, newOpts);

			F_SaveBitmap(ret_bitmap, path_thumb);
		}

		return ret_bitmap;
	}

	/**
	 * Decodes an image for the full-size viewer, sampling down so its height is about 640 pixels.
	 * For example, 1920 gives 3, used as 2 by the decoder.
	 */
	private Bitmap LoadBitmap(String sPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 设置newOpts.inJustDecodeBounds为true，获取图片的宽高
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sPath, newOpts);
		newOpts.inJustDecodeBounds = false;

		int be = (int) (newOpts.outHeight / (float) 640);
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;

		return BitmapFactory.decodeFile(sPath, newOpts);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			break;

		// Menu and app-switch presses are swallowed: they are not passed to super.
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_APP_SWITCH:
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	/**
	 * Forwards the image view's touches to the detector, which calls back onFling here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("touch", "touch");
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	/**
	 * A leftward drag shows the next image and a rightward drag the previous one. X is compared in
	 * raw pixels against FLING_MIN_DISTANCE.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
			F_Next();

		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
			F_Pre();
		}

		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Advances index to the next image the viewer can show. At the end, index is restored and a
	 * toast appears; for example, with size 3 and index 2, it tries 3, reverts to 2 and toasts.
	 */
	private void F_Next() {
		MyNode node;
		if (nodes.size() == 0) {
			return;
		}

		index++;

		if (index < nodes.size()) {
			node = nodes.get(index);
		} else {
			index = index - 1;

			String sInfo = getString(R.string.Last);

			Toast toast = Toast.makeText(getApplicationContext(), sInfo,
					Toast.LENGTH_SHORT);
			toast.show();

			return;
		}

		// In remote mode, nodes that are not downloaded or can't be decoded are skipped by calling
		// this method again, which moves index one further each time.
		if ((app.nBrow_Type & 2) == 2) {
			if (node.nStatus == Status_Success) {
				if (LoadBitmap(node.sPath) != null) {
					Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));
				} else {
					F_Next();
				}
			} else {
				F_Next();
			}

		} else {
			Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));
		}
	}

	/**
	 * Mirror of F_Next. Going back from position 0 (or -1) clamps index to 0 and shows a toast
	 * instead of moving.
	 */
	private void F_Pre() {
		MyNode node;
		if (nodes.size() == 0) {
			return;
		}

		if (index <= 0) {
			index = 0;

			String sInfo = getString(R.string.Pre);

			Toast toast = Toast.makeText(getApplicationContext(), sInfo,
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		} else {
			index--;
		}

		if (index < nodes.size()) {
			node = nodes.get(index);
		} else {
			return;
		}

		// Remote nodes that are not downloaded or can't be decoded are skipped by recursing, which
		// moves one more step back.
		if ((app.nBrow_Type & 2) == 2) {
			if (node.nStatus == Status_Success) {
				if (LoadBitmap(node.sPath) != null) {
					Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));
				} else {
					F_Pre();
				}
			} else {
				F_Pre();
			}

		} else {
			Brow_ImageView.setImageBitmap(LoadBitmap(node.sPath));
		}
	}

	/**
	 * Copies in 1 MB chunks, then deletes the source. A missing source returns true without
	 * copying. Any exception returns false before the delete, so the source stays.
	 */
	private boolean moveFile(String oldPath, String newPath) {
		boolean sign = true;
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // file exists
				try (InputStream inStream = new FileInputStream(oldPath); // read file
						FileOutputStream fs = new FileOutputStream(newPath)) {
					byte[] buffer = new byte[1024 * 1024];
					while ((byteread = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, byteread);
					}
				}
				oldfile.delete();
			}
		} catch (Exception e) {
			System.out.println("error");
			e.printStackTrace();
			sign = false;
		}
		return sign;
	}

	// onStart

	@Subscriber(tag = "onStart")
	private void _onStart(MyNode node1) {

		// EventBus subscriber. The event's node must be the same object found at its nPostion in
		// nodes, so events for nodes that have moved or were removed are ignored.
		MyNode node = null;
		
		if (node1.nPostion < nodes.size()) {
			node = nodes.get(node1.nPostion);
		}
		
		if (node1 == node) {
			node.nPre = 10;
			node.nStatus = Status_Start;
			myAdapter.notifyDataSetChanged();
		}
	}

	// onProgress
	@Subscriber(tag = "onProgress")
	private void _onProgress(MyNode node1) {
		// Subscriber that only marks the node as in progress and refreshes the grid; the
		// percentage itself comes from node.nPre.
		MyNode node = null;

		if (node1.nPostion < nodes.size()) {
			node = nodes.get(node1.nPostion);
		}

		if (node == node1) {
			node.nStatus = Status_Start;
			myAdapter.notifyDataSetChanged();
		}
	}

	// onFailure
	@Subscriber(tag = "onFailure")
	private void _onFailure(MyNode node1) {
		// Subscriber that deletes the partial file at node.sPath and sets the status back to 0, so
		// a tap can retry.
		MyNode node = null;
		
		if (node1.nPostion < nodes.size()) {
			node = nodes.get(node1.nPostion);
		}

		String sDesDir = "";
		if (node1.nGetType == GetPhoto) {
			sDesDir = MyApp.getInstance().sRemotePhoto;
		} else {
			sDesDir = MyApp.getInstance().sRemoteVideo;
		}
		if (node1 == node) {
			File new_file = new File(node.sPath);
			if (new_file.exists()) {
				new_file.delete();
			}
			node1.nStatus = 0;
			myAdapter.notifyDataSetChanged();
		}
	}

	// onSuccess
	@Subscriber(tag = "onSuccess")
	private void _onSuccess(MyNode node1) {
		// Subscriber that fills the progress bar of the visible row right away, then starts
		// MyThread1 to move the file and build its thumbnail off the UI thread. getChildAt returns
		// null when the row is scrolled off screen.
		String sDesDir = "";
		if (node1.nGetType == GetPhoto) {
			sDesDir = MyApp.getInstance().sRemotePhoto;
		} else {
			sDesDir = MyApp.getInstance().sRemoteVideo;
		}

		MyNode node = null;

		if (node1.nPostion < nodes.size()) {
			node = nodes.get(node1.nPostion);
		}
		
		if (node1 == node) {
			if (node1 == node) {

				View vv = gv.getChildAt(
						node.nPostion - gv.getFirstVisiblePosition());
				if (vv != null) {
					MyAdapter.MyViewHolder holder = (MyAdapter.MyViewHolder) vv.getTag();
					holder.progressBar.setProgress(1000);
				}

				MyThread1 myThread1 = new MyThread1(node1, sDesDir);
				myThread1.start();
			} else {
				File src_file_1 = new File(node.sPath);

				String sTo = MyApp.getInstance().wifiId + node.sText;
				File des_file = new File(sTo);
				if (des_file.exists()) {
					src_file_1.delete();
				} else {
					src_file_1.renameTo(des_file);
				}
			}
		}

	}

	/**
	 * Carries a saved file's name and path to F_2Photo.
	 */
	private class MyFile {
		String filename;
		String fullPath;
	}

	/**
	 * Marks the node as successful and moves the file to sDesDir as "sWifi-sText". If the move
	 * works, the node's path is updated and F_2Photo registers the file. Either way it builds a
	 * thumbnail from the node's current path and asks Ui_Update to refresh the grid.
	 */
	public class MyThread1 extends Thread {
		private MyNode node1;
		private String sDesDir;

		public MyThread1(MyNode node, String sDesDir) {
			this.node1 = node;
			this.sDesDir = sDesDir;
		}

		public void run() {
			node1.nStatus = Status_Success;

			String sst = MyApp.getInstance().sWifi + "-" + node1.sText;
			String sDes = sDesDir + "/" + sst;
			boolean re = moveFile(node1.sPath, sDes);
			Message msg;
			if (re) {
				node1.sPath = sDes;

				MyFile myfile = new MyFile();

				myfile.filename = sst;
				myfile.fullPath = sDes;
				msg = new Message();
				msg.obj = myfile;

				if (DispType == GetPhoto) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}

				F_2Photo.sendMessage(msg);
			}

			Bitmap bitmap;
			if (DispType == GetPhoto) {
				bitmap = GetSuonuitu(node1.sPath);

			} else {
				bitmap = getVideoThumbnail(node1.sPath);
			}
			if (bitmap != null) {
				node1.bitmap = bitmap;
			}

			msg = new Message();
			msg.obj = null;
			msg.what = OP_Update_Grid;
			Ui_Update.sendMessage(msg);

		}

	}

	/**
	 * Asks before deleting the item at index. On OK it removes the node from nodes and, at the
	 * same index, from mList, then deletes the file and the thumbnail at app.wifiId + file name +
	 * ".thb.png", the path getVideoThumbnail uses in local mode.
	 */
	protected void Alert_dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.Sure_you_want_to_delete);
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// Index is checked again here because the list can change between the long
						// press and the button press.
						if (index < 0 || index >= nodes.size()) {
							return;
						}

						MyNode node = nodes.get(index);
						nodes.remove(index);

						if (mList != null && index < mList.size()) {
							mList.remove(index);
						}

						String sPath;
						sPath = node.sPath;

						File f = new File(sPath);
						if (f.exists()) {
							f.delete();
						}

						String sFileName = getFileName(sPath);

						String thb_path = MyApp.getInstance().wifiId
								+ sFileName + ".thb.png";
						File f1 = new File(thb_path);
						if (f1.exists()) {
							f1.delete();
						}

						if (nodes.size() == 0) {
							String title = sTitle
									+ "   "
									+ Grid_View_Ex.this
											.getString(R.string.NoFile);

							Brow_Title_View.setText(title);

						}
						myAdapter.notifyDataSetChanged();
					}
				});
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Downloads one remote node over HTTP into the photo or video directory, reporting through
	 * Ui_Update. The host comes from the "camera.host" system property, with a default address,
	 * and the path comes from node.sUrl.
	 */
	public class MydownLoadThread extends Thread {
		private String sUrl = "";

		private MyNode node = null;
		private File file;
		private HttpURLConnection conn = null;

		private OutputStream output = null;

		private int nType;

		public MydownLoadThread(int nPostion, int nType) {

			// The node is looked up in nodes, and its position is stored so the handlers can later
			// check that the same node still sits there.
			if (nPostion < nodes.size()) {
				node = nodes.get(nPostion);

				node.nPostion = nPostion;

			}
			if (node != null) {
				sUrl = "http://" + System.getProperty("camera.host", "192.168.234.1") + node.sUrl;
			}

			this.nType = nType;

		}

		/**
		 * Set from the UI thread by F_CleanAllRequest, or by this thread when an error occurs. It
		 * is checked after each written chunk and decides whether finally reports failure.
		 */
		public boolean bExit;

		/**
		 * Opens the connection with a 3.5 s connect and 3 s read timeout and asks for an
		 * uncompressed body. It writes to "sWifi_filename" in the target directory, replacing any
		 * old file.
		 */
		public void run() {
			Message message = null;

			try {
				URL url = new URL(sUrl);

				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(3500);
				conn.setReadTimeout(3000);
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				// 获取文件大小
				long fileLength = conn.getContentLength();

				String filename = getFileName(sUrl);

				String sDesDir = "";
				if (nType == GetPhoto) {
					sDesDir = app.sRemotePhoto;
				} else {
					nType = GetVideo;
					sDesDir = app.sRemoteVideo;
				}

				String pathName = sDesDir + "/" + app.sWifi + "_" + filename;
				 
				file = new File(pathName);

				InputStream input = conn.getInputStream();

				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();// 新建文件
				output = new FileOutputStream(file);
				byte[] buffer = new byte[8 * 1024];

				long nReadLength = 0;
				int nRead = 0;
				int nPre = 1;
				// Status_Start is posted before the first read, so the row shows 1% straight away;
				// the 200 ms pause comes before streaming starts.
				Message msg1 = new Message();
				msg1.what = Status_Start;
				msg1.obj = node;
				Ui_Update.sendMessage(msg1);
				
				
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while ((nRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, nRead);
					if (bExit) {
						break;
					}

					nReadLength += nRead;

					node.bytesWritten = nReadLength;
					node.totalSize = fileLength;
					// progress in tenths of a percent
					int n = (int) (1000 * nReadLength / fileLength);

					// A message is sent only when the value changes, so the UI thread gets at most
					// about 1000 updates. For example, 3,000,000 of 12,000,000 bytes gives 250,
					// shown as 25%.
					if (n != nPre) {
						if(n < 10){
							n = 10;
						}
						Message msg = new Message();
						msg.what = Status_Progress;
						msg.obj = node;
						node.nPre = n;
						Ui_Update.sendMessage(msg);
						nPre = n;
					}

				}

				output.flush();


			} catch (MalformedURLException e) {
				bExit = true;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				bExit = true;
				e.printStackTrace();
			} catch (IOException e) {
				bExit = true;
				e.printStackTrace();
			} finally {
				// The thread removes itself first, which frees a slot under F_GetMp4's limit of
				// three. Then it closes the streams; on bExit it deletes the partial file and
				// posts Fail, otherwise it records the file path and posts Success.
				MyDowLoadThreads.remove(this);
				try {
					if (output != null)
						output.close();
					if (conn != null)
						conn.disconnect();

					if (bExit) {
						if (file != null) {
							file.delete();
						}
						message = Ui_Update.obtainMessage();
						message.what = Status_Fail;
						message.obj = node;
						Ui_Update.sendMessage(message);

					} else {
						message = Ui_Update.obtainMessage();
						message.what = Status_Success;
						node.sPath = file.getPath();
						message.obj = node;
						Ui_Update.sendMessage(message);
					}

					System.out.println("success");
				} catch (IOException e) {
					message = Ui_Update.obtainMessage();
					message.what = Status_Fail;
					message.obj = node;
					Ui_Update.sendMessage(message);
					System.out.println("fail");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread and can block for 300 ms plus up to 200 ms per thread. It signals
	 * every download to stop, waits, joins each one briefly, then empties the list.
	 */
	public void F_CleanAllRequest() {

		for (MydownLoadThread thread : MyDowLoadThreads) {
			thread.bExit = true;

		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		for (MydownLoadThread thread : MyDowLoadThreads) {
			try {
				thread.join(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		MyDowLoadThreads.clear();

	}

	/**
	 * Starts a download for a remote list position. At most three downloads run at once; beyond
	 * that a toast asks the user to wait. Any type other than GetPhoto is treated as GetVideo.
	 */
	public void F_GetMp4(int position, int nType) {
		Toast toast;

		if (MyDowLoadThreads.size() >= 3) {
			toast = Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		String sDesDir = app.sRemoteVideo;

		if (nType == GetPhoto) {
			mRootList = app.remote_PhotoList;
			sDesDir = app.sRemotePhoto;
		} else {
			nType = GetVideo;
			mRootList = app.remote_VideoList;
			sDesDir = app.sRemoteVideo;
		}

		if (mRootList == null) {
			return;
		}
		if (mRootList.size() <= position) {
			return;
		}
		MyNode node = mRootList.get(position);
		// Status is set to Start before the thread runs, so a second tap on the same item does not
		// start a second download.
		if (node.nStatus != Status_Start) {
			node.nGetType = nType;
			node.nPostion = position;
			node.nStatus = Status_Start;

			MydownLoadThread downThread = new MydownLoadThread(position, nType);
			MyDowLoadThreads.add(downThread);
			downThread.start();

		}

	}

	// onStart

	void F_OnStart(MyNode node1) {
		// Runs on the UI thread when a download posts Status_Start. For the same node object still
		// at its position, it sets nPre to 10 (1%) and refreshes.
		if (node1 != null) {

			MyNode node = null;

			if (node1.nPostion < nodes.size()) {
				node = nodes.get(node1.nPostion);
			}

			if (node1 == node) {
				node.nPre = 10;
				node.nStatus = Status_Start;
				myAdapter.notifyDataSetChanged();
			}

		}
	}

	// onProgress
	void F_OnProgress(MyNode node1) {
		// Updates only the visible row's bar and caption instead of refreshing the whole grid;
		// rows off screen show the same nPre the next time getView binds them.
		if (node1 != null) {

			MyNode node = null;

			if (node1.nPostion < nodes.size()) {
				node = nodes.get(node1.nPostion);
			}

			if (node1 == node) {
				View vv = gv.getChildAt(node1.nPostion
						- gv.getFirstVisiblePosition());
				if (vv != null) {
					MyAdapter.MyViewHolder holder = (MyAdapter.MyViewHolder) vv.getTag();

					holder.progressBar.setProgress(node1.nPre);
					holder.caption.setVisibility(View.VISIBLE);
					holder.caption.setText("Loading" + node1.nPre / 10 + "%");
				}
			}
		}
	}

	// onSuccess
	void F_OnSuccess(MyNode node1) {
		// For the same node object still at its position, it marks the download complete, sends
		// the file to F_2Photo for registering, builds its thumbnail on the UI thread and
		// refreshes the grid.
		if (node1 != null) {

			MyNode node = null;

			if (node1.nPostion < nodes.size()) {
				node = nodes.get(node1.nPostion);
			}

			if (node1 == node) {
				node.nPre = 1000;
				node.nStatus = Status_Success;

				MyFile myfile = new MyFile();

				myfile.filename = getFileName(node.sPath);

				myfile.fullPath = node.sPath;
				Message msg = new Message();
				msg.obj = myfile;

				if (DispType == GetPhoto) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}

				F_2Photo.sendMessage(msg);

				Bitmap bitmap;
				if (DispType == GetPhoto) {
					bitmap = GetSuonuitu(node1.sPath);

				} else {
					bitmap = getVideoThumbnail(node1.sPath);
				}
				if (bitmap != null) {
					node1.bitmap = bitmap;
				}

				myAdapter.notifyDataSetChanged();

			}
		}

	}

	/**
	 * Runs F_Init once, off the UI thread, when onCreate starts it.
	 */
	private class _Init_Theard extends Thread {
		@Override
		public void run() {
			F_Init();
		}
	}
}
