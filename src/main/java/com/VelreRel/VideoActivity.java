/*
 * Plays a video file through a native decoder and shows its frames in an ImageView. onCreate opens
 * the path held in MyApp with decodeinit, sizes the seek bar and total-time label from the
 * whole-second duration, and starts a Timer task that calls stepFrame every 40 ms. Decoded frames
 * arrive as encoded bytes in onReceiveVideoData, which turns them into the static bmp and posts it
 * to the static iv through handler h. The timer task also reads currentTime to update the seek bar
 * and label on the UI thread. closeVideoTimer stops it at end of stream, on pause, on
 * configuration change and in onStop.
 */
package com.VelreRel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormenix.wifi_camera.Grid_View_Ex;
import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends Activity {
    RelativeLayout bot_layout ;
    static Handler h = new Handler();
    /**
     * Period in milliseconds between stepFrame calls, so 40 gives 25 calls per second.
     */
    public final int GET_FRAME_TIMER = 40 ;
      
    /**
     * Last seek bar position in seconds; it is passed to seekTime only when the user releases the
     * thumb.
     */
    int sbProgress  = 0;
    int gl_currTime ;
    Timer t ;
    int gl_videoSizeInSecond = 0;
    int gl_videoSizeInFrame = 0;
    /**
     * True while a frame task is scheduled; the play button pauses or resumes based on it.
     */
    boolean isplay = false ;
    TextView now_time , total_time  ;
    String path ;
    SeekBar sb ;
    ImageView play_btn ;
    /**
     * Last stepFrame result; 0 is treated as the end of playback.
     */
    int gl_getFrameresult = 0 ;
    /**
     * Static so that the static callback onReceiveVideoData can reach the frame and the view.
     */
    static Bitmap bmp ;
    static ImageView iv ;
    
	static {
		try {
            // A failed load is only printed, so every later native call would throw
            // UnsatisfiedLinkError.
            System.loadLibrary("QuatetecLive");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(QuatetecLive)," + ule.getMessage());
        }
		
	}
    
    public native static int stepFrame();
    public native static  int decodeinit(String path);
    public native static int decodeClose(); 
    public native static void seekTime(int time);
    public native static int currentTime();
    public native static double duration() ;
    public native static int getWidth();
    public native static int getHeigth();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_live);
        int samp_rate = 16000;
        AudioTrack.getMinBufferSize(
               samp_rate,
               AudioFormat.CHANNEL_OUT_MONO,
               AudioFormat.ENCODING_PCM_16BIT);
    	path = MyApp.getInstance().sPlayVideo ;
    	// bBmp is static, so it is cleared here; otherwise an earlier F_GetBmp would keep sending
    	// frames to MyApp instead of the screen.
    	bBmp = false; 
    	Log.d("sharon", "Path ="+path);
    	int result = decodeinit(path);
    	// On -1 no UI is set up, no timer starts and the back button gets no listener.
    	if (result==-1){
    		Toast.makeText(VideoActivity.this, "init fail ", Toast.LENGTH_LONG).show();
    	}else{
    		Log.d("Allen","decode resut="+result);
    		Log.d("Allen","height ="+getHeigth());
    		Log.d("Allen","width ="+getWidth());
    		Log.d("Allen","duration ="+duration());
    		// The duration is truncated to whole seconds, for example 12.8 becomes 12. That value
    		// is the seek bar maximum and the end position checked by the play button.
    		gl_videoSizeInSecond = (int) duration() ;
    		gl_videoSizeInFrame = gl_videoSizeInSecond*15 ;
    		int playSize = ((int)duration())*15 ;
    		Log.d("Allen","play size="+playSize);
    		initUI() ;
        	// Playback starts at once, without waiting for the play button.
        	getVideoTimer() ;
        	findViewById(R.id.back_e).setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					Intent intent = new Intent();
  					intent.setClass(VideoActivity.this, Grid_View_Ex.class);
  					startActivity(intent);
  					finish();
  				}
  			});
    	}
        
    }
    private void initUI(){
    	Log.d("Allen" ,  "init UI");
    	iv = (ImageView) findViewById(R.id.preview);
    	bot_layout = (RelativeLayout) findViewById(R.id.bot_layout);
    	total_time = (TextView) findViewById(R.id.total_time);
    	now_time = (TextView) findViewById(R.id.now_time) ;
    	sb = (SeekBar) findViewById(R.id.seek);
    	play_btn = (ImageView) findViewById(R.id.play_btn);
    	play_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playing means pause. Otherwise resume, first rewinding to 0 if the last step hit
				// the end and the position equals the length, for example 12 of 12 seconds.
				if(isplay){
					closeVideoTimer();
				}else{
					 if(gl_getFrameresult ==0 && currentTime()==gl_videoSizeInSecond){
						 seekTime(0);
					 }
					 getVideoTimer() ;
				}
			}
		});
    	total_time.setText(intToDate(gl_videoSizeInSecond));
    	sb.setMax(gl_videoSizeInSecond);
    	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("Allen" , "sbProgress ="+sbProgress);
				// Seeking only on release avoids a native seek for every intermediate progress
				// change.
				seekTime(sbProgress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				sbProgress = progress ;
			}
		} );
    	// Placeholder at the video size; onReceiveVideoData replaces it with each decoded frame.
    	bmp = Bitmap. createBitmap(getWidth(), getHeigth(), Bitmap.Config. RGB_565);
    	iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the preview toggles the control bar.
				if (bot_layout.getVisibility()==View.VISIBLE){
					bot_layout.setVisibility(View.INVISIBLE);
				}else{
					bot_layout.setVisibility(View.VISIBLE);
				}
				Log.d("Allen","layout visible ="+View.VISIBLE);
			}
		});
    }
   @Override   
   public void onConfigurationChanged(Configuration newConfig) {  
      super.onConfigurationChanged(newConfig);  
      // A configuration change pauses playback, so the user must press play again.
      closeVideoTimer() ;
   } 
    //convert int time to xx:xx:xx format time
    private String intToDate(int second){
    	String hh = "00";
    	String mm = "00" ;
    	// Example: 3725 gives hh 01 with remainder 125, then mm 02 with remainder 5, so the result
    	// is 01:02:05. Hours are not capped at 99.
    	if (second>=3600){
    		hh= String.format("%02d", second/3600);
    		second = (second)%3600 ;
    	}
    	if (second>=60){
    		mm = String.format("%02d", second/60) ;
    		second = (second)%60 ;
    	}
    	return hh+":"+mm+":"+String.format("%02d", second) ;
    	
    }
    /**
     * Synchronized with closeVideoTimer because the timer thread itself calls closeVideoTimer. A
     * new Timer is made after a cancel, since a cancelled Timer cannot schedule tasks.
     */
    private synchronized void getVideoTimer(){
    	if (t==null){
    		t = new Timer() ;
    	}
    	TimerTask tTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so views are only touched through runOnUiThread.
				gl_getFrameresult = stepFrame();
				gl_currTime = currentTime();
				//layout update
				renewCurrentTime(gl_currTime);
				Log.d("Allen","current  time ="+gl_currTime);
				// Cancelling the Timer from inside its own task is allowed and ends playback.
				if(gl_getFrameresult ==0 ){ 
					  closeVideoTimer() ;
				  }
			}
		};
		setStopPic();
		// The first step runs after 10 ms, then at a fixed rate of 40 ms, so late runs are caught
		// up.
		t.scheduleAtFixedRate(tTask, 10, GET_FRAME_TIMER );
		isplay = true ;
    }
    
    private void renewCurrentTime(final int currTime){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The null checks cover posts that run before initUI has found the views.
				if (sb!=null){
					sb.setProgress(currTime); 
				}
				if (now_time!=null){
					now_time.setText(intToDate(currTime)+"/");
				}
			}
		});
    }
    private void setPlayPic(){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (play_btn!=null){
					play_btn.setBackgroundResource(R.mipmap.play); 
				}
			}
		});
    }
    private void setStopPic(){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (play_btn!=null){
					play_btn.setBackgroundResource(R.mipmap.stop1); 
				}
			}
		});
    }

    private synchronized void closeVideoTimer() {
    	if (t!=null){
    		// The Timer is cancelled before the reference is dropped, so no task keeps running
    		// unseen.
    		t.cancel(); 
    		t =null ;
    	}
    	isplay = false ;
    	setPlayPic();
    }
    @Override   
    protected void onDestroy() { 
         super.onDestroy();
         // Releases the native decoder; the timer has already been stopped by onStop.
         decodeClose();
         System. gc();
    }
    @Override 
    protected void onStop() { 
    	super.onStop();

    	closeVideoTimer();
    }
    /**
     * When true, decoded frames are stored in MyApp's staticbmp instead of being displayed.
     */
    public static boolean bBmp = false;
    /**
     * Opens a file for a still grab without starting the frame timer.
     */
    public static void F_GetBmp(String strFilePath) {
    	
    	bBmp = true;
    	VideoActivity.decodeinit(strFilePath);
    }
    
    
    static  ByteArrayInputStream  inputStream ;
    /**
     * A frame that fails to decode is skipped and leaves bmp unchanged.
     */
    public static void onReceiveVideoData(final byte[] video) { // call by library
    	VideoActivity.inputStream = new ByteArrayInputStream	(video);//把图像数据用流包装一下
    	VideoActivity.bmp = BitmapFactory. decodeStream (VideoActivity. inputStream);
    	// A frame that does not decode is skipped.
    	if (VideoActivity.bmp == null) return;
    	ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	VideoActivity. bmp.compress(Bitmap.CompressFormat. PNG, 100, baos);
    	byte[] bitmapByte =baos.toByteArray();   
    	int length=bitmapByte.length;   
    	// In still-grab mode the frame goes only to MyApp and nothing is posted.
    	if (bBmp){
			MyApp.getInstance().staticbmp = bmp;
    	}
    	else{
	         // After a 20 ms delay the runnable reads the static bmp, so a newer frame that
	         // arrived meanwhile is the one shown.
	         h.postDelayed( new  Runnable() {
				@Override
				public void run() {
					if(iv!=null && bmp!=null){
						iv.setImageBitmap(bmp);
					}
		            try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} , 20);
    	}
    
    }
    
    public static void onReceiveAudioData(byte[] audio) { // call by library
    	Log.d("Allen","onReceiveAudioData")  ;
    }
}
