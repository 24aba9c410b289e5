/*
 * Plays the video whose path is held in MyApp.sPlayVideo in a VideoView with standard media
 * controls, and starts it at once. The on-screen exit button and the back key both go through
 * back(), which plays the button sound, opens Grid_View_Ex and finishes this screen.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoSurfaceDemo extends Activity
{
    private  int vWidth;//视频的宽高
    private  int vHeight;

    private VideoView videoView;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private MediaPlayer player;
	private Display currDisplay;
	private Button back_btn;
	
	MediaController mc;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_surface_demo);		
		videoView = (VideoView)this.findViewById(R.id.videoView2);
		back_btn = (Button)this.findViewById(R.id.exit_play);
		
		mc = new MediaController(this);  
		// The controller is attached before playback so its play, pause and seek bar drive this
		// view.
		videoView.setMediaController(mc);
        
		String dataPath = MyApp.getInstance().sPlayVideo;
        videoView.setVideoPath( dataPath );
        // start() may come before the file is prepared; the view begins playing once preparation
        // completes.
        videoView.start(); 
        videoView.requestFocus();
        
        // Shows the controls at launch instead of waiting for a touch, once the player is on
        // the screen and its window can hold them.
        videoView.post(new Runnable() {
            public void run() {
                mc.show();
            }
        });
        
        //返回键
     	back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				back();
			}
		});
    }

    private void back()
    {
        MyApp.getInstance().F_PlayBtnVoice();
        
        Intent mIntent = new Intent();
        mIntent.setClass(VideoSurfaceDemo.this, Grid_View_Ex.class);
        startActivity(mIntent);
        // Finishing keeps this player off the back stack, so returning from the grid does not
        // replay the video.
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bRetValue = false;
        // Only the first down event of the back key is handled and then consumed, so holding the
        // key opens Grid_View_Ex once and the default back action does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            back();

            bRetValue = true;
        } else {
            bRetValue = super.dispatchKeyEvent(event);
        }

        return bRetValue;
    }
}
