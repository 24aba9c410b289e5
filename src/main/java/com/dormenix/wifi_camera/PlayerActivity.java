/*
 * Full-screen live view and flight-control screen for a Wi-Fi camera. onCreate picks a layout and
 * icon set from MyApp.N_CUSTOMER, starts playback through wifination on the handler_play thread,
 * and wires the buttons to onClick. Frames arrive through the EventBus tag gotBmp and are shown in
 * the main view or in both 3D halves, while onStatusChanged bit masks drive the online, recording
 * and SD state. While the power button has control on, R_Send on the H_Send thread builds a packet
 * from the two MyRockeView sticks and the toggle flags every 30 ms. Two main-thread loops run
 * alongside: runnable_2Hz for the signal icon, recording clock and SD-record debounce, and
 * F_Check, which calls naPlay again when frames stop.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joyhonest.wifination.wifination;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the menu and control buttons and as the sensor listener,
 * which is registered only while the gyroscope toggle is on.
 */
public class PlayerActivity extends Activity implements View.OnClickListener, SensorEventListener {

    /**
     * Btn_1KeyUp and Btn_1KeyDn are assigned only for the CUS_JH and default layouts, so they stay
     * null with the other layouts.
     */
    private Button Btn_Photo, Btn_Record, Btn_3D, Btn_Quit, Btn_Power, Btn_SD_Photo, Btn_SD_Record,
            Btn_Gay, Btn_1KeyUp, Btn_1KeyDn,
            btn_Limit, btn_Speed,   Brow_Btn, btn_mirror, button_Gay_adj, inf_btn;
    /**
     * Shared application object for folder paths, button sounds, nBrow_Type and the bHasSD flag.
     */
    private MyApp app;
    private ImageView leftImgView, rightImgView, mainImgView;
    private ImageView imageView_info,Wifi_Rssi_ImgView;
    private TextView inf_L_P, inf_L_V, inf_L_B, inf_R_P, inf_R_V, inf_R_B;
    private LinearLayout Menu_LinerLayout;
    private RelativeLayout PlayFirstLayout;
    private LinearLayout Layout3D_Display;
    private LinearLayout Plane_Control;
    private LinearLayout inf_Layout;

    private TextView RecordTime_view;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Low-pass filtered accelerometer readings, one per axis; zeroed at start and on each power-on
     * so filtering restarts from rest.
     */
    private float[] gravity;
    /**
     * Background thread for F_Play's connection attempts, including their sleeps, and for the 2 s
     * delayed restart after a Wi-Fi reconnect, which keeps those waits off the UI thread.
     */
    private HandlerThread ht;
    private Handler handler_play;

    private boolean b3D;
    private boolean bMenuOn;
    private boolean bControlPowerOn = false;
    private boolean bGay = false;
    private boolean bRoll = false;

    /**
     * One-shot up/down requests set by F_1keyUP_Down and cleared by R_delay1Sec about a second
     * later; while set they raise bits 0x20 and 0x40 in every control packet.
     */
    private boolean b1Key_Up = false;
    private boolean b1Key_Dn = false;

    /**
     * Number of control packets that still carry bit 0x80 after the stop button; bQuickleDn stays
     * true until this counts down to 0.
     */
    private int nQuickleDn = 0;
    private boolean bQuickleDn = false;
    private boolean bFlip = false;
    private boolean mode_wt = false;
    private boolean bLed = false;
    private boolean bUpLimit = false;
    /**
     * Set by the adjust button and cleared by F_SentCmd after the next packet, so bit 0x10 goes
     * out in one packet while control is on.
     */
    private boolean bAdj = false;
    /**
     * Speed step 0, 1 or 2, cycled by the speed button and sent as its own byte only in the
     * CUS_JIE_STAR packet.
     */
    private byte nSpeed = 0;
    /**
     * Bitmap now on screen; each new frame recycles it before taking its place, and F_Set3D and
     * onDestroy recycle it after clearing the views.
     */
    private Bitmap bmp_pre = null;
    private int mX, mY, mZ;
    private AudioManager mAudioManager;
    private int currentVolume;
    private boolean mBrokenLibraries;
    /**
     * Set by a successful naInit and then by bit 0x01 of each status event; the photo, record, 3D
     * and SD actions check it.
     */
    private boolean bIsOnline = false;
    /**
     * Follows bit 0x02 of the status events; decides whether a record tap starts or stops and
     * whether the recording clock shows.
     */
    private boolean bIsLocalRecording = false;
    private boolean bIsRemoteRecirding = false;
    private boolean bSDReady =  false;
    /**
     * Countdown in 2 Hz ticks that blocks repeated SD record taps; set to 5, so a second tap is
     * ignored for about 2.5 s.
     */
    private int nSDRecordDelay = 0;
    private long lasttimestamp = 0;
    /**
     * Last signal bucket drawn; runnable_2Hz changes the icon only when the bucket differs, and
     * onCreate resets it to 0 so the first tick draws one.
     */
    private int nWifiLevel = 4;
    /**
     * Thread behind H_Send, on which R_Send builds and sends control packets every 30 ms.
     */
    private HandlerThread thread1;
    private Animation in_top_anima,out_top_anima;
    /**
     * Engine and direction stick views; F_SetLeft decides which layout view fills each role.
     */
    private MyRockeView RockedLeft = null;
    private MyRockeView RockedRight = null;
    private boolean bMirror = false;
    private boolean bMode = false;
    /**
     * Set when Wi-Fi drops; only then does a later CONNECTED event check the subnet and restart
     * playback.
     */
    private boolean bNeedReLink = false;
    private WifiStateReceiver wifiReceiver;
    private WifiManager wifi_service;
    /**
     * Cleared by WifiStateReceiver on disconnect; while false runnable_2Hz shows the no-Wi-Fi icon
     * instead of reading RSSI.
     */
    private boolean bHasWifi = false;
    /**
     * Drawable ids for the record buttons, replaced in onCreate for CUS_BC and CUS_9Language so
     * the rest of the code uses whichever set the layout needs.
     */
    private int nRecording_icon = R.mipmap.vedio_hd_r;
    private int nNoRecor_icon = R.mipmap.vedio_hd;
    /**
     * Icon ids for the signal buckets, set in onCreate and swapped for the CUS_9Language set.
     */
    private int nRss0;
    private int nRss1;
    private int nRss2;
    private int nRss3;
    private int nRss4;
    private int w3d = R.mipmap.w3d;
    private int r3d = R.mipmap.r3d;
    private int sd = R.mipmap.sd;
    private int no_sd = R.mipmap.no_sd;
    private int photo_active = R.mipmap.photo_active;
    private int photo_hd = R.mipmap.photo_hd;
     /**
      * Loading dialog shown until F_Play's first connection attempt ends; onResume reads null here
      * as the sign that playback has already been started.
      */
     private Dialog dialog;

    /**
     * Sets up the screen in a fixed order: icon defaults, the H_Send thread, the layout chosen by
     * MyApp.N_CUSTOMER, the play thread and wait dialog, views and listeners, sensors, then
     * F_Play, the 2 Hz loop and the Wi-Fi receiver, and finally per-layout tweaks that need the
     * views already found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default signal icons; only the CUS_9Language branch below replaces them.
        nRss0 = R.mipmap.wifi_s0;
        nRss1 = R.mipmap.wifi_s1;
        nRss2 = R.mipmap.wifi_s2;
        nRss3 = R.mipmap.wifi_s3;
        nRss4 = R.mipmap.wifi_s4;
        bHasWifi = true;

        // H_Send has to exist before F_PowerOn can post R_Send to it.
        thread1 = new HandlerThread("MyHandlerThread");
        thread1.start();
        H_Send = new Handler(thread1.getLooper());

        app = MyApp.getInstance();

        // Each branch loads a different layout; only the CUS_JH and default branches wire the
        // one-key, mode and stop buttons, so those buttons are not hooked up elsewhere.
        if(MyApp.N_CUSTOMER == MyApp.CUS_HJ){
            setContentView(R.layout.hj_player);
        }
        else if(MyApp.N_CUSTOMER == MyApp.CUS_XBY){
            setContentView(R.layout.hj_player);
        }
        else if(MyApp.N_CUSTOMER == MyApp.CUS_BC){
            setContentView(R.layout.bc_play);
            w3d = R.mipmap.bc_3d_w;
            r3d = R.mipmap.bc_3d_r;
            sd = R.mipmap.bc_sd;
            no_sd = R.mipmap.bc_no_sd;
            photo_active = R.mipmap.bc_photo_snap_r;
            photo_hd = R.mipmap.bc_photo_snap;
        }
        else if(MyApp.N_CUSTOMER == MyApp.CUS_9Language)
        {
            setContentView(R.layout.activity_9language_play);
            // These two w3d/r3d assignments are overwritten a few lines down, so the _9_lang icons
            // are the ones used.
            w3d = R.mipmap.w3d;
            r3d = R.mipmap.r3d;
            sd = R.mipmap.sd_9_lang;
            no_sd = R.mipmap.no_sd_9_lang;
            w3d = R.mipmap.w3d_9_lang;
            r3d = R.mipmap.r3d_9_lang;
            nRss0 = R.mipmap.wifi_s0_9_lang;
            nRss1 = R.mipmap.wifi_s1_9_lang;
            nRss2 = R.mipmap.wifi_s2_9_lang;
            nRss3 = R.mipmap.wifi_s3_9_lang;
            nRss4 = R.mipmap.wifi_s4_9_lang;
            photo_active = R.mipmap.photo__9_lang_r;
            photo_hd = R.mipmap.photo_9_lang;
        }
        else if(MyApp.N_CUSTOMER == MyApp.CUS_JH)
        {
            setContentView(R.layout.activity_jh_play);
            Btn_1KeyUp = (Button)findViewById(R.id.Btn_1KeyUP);
            Btn_1KeyDn = (Button)findViewById(R.id.Btn_1KeyDN);
            Btn_1KeyUp.setOnClickListener(this);
            Btn_1KeyDn.setOnClickListener(this);
            findViewById(R.id.btn_mode_wt).setOnClickListener(this);
            findViewById(R.id.btn_stop_a).setOnClickListener(this);
            findViewById(R.id.ctrrrrr_a).setOnClickListener(this);

        }
        else {
            setContentView(R.layout.activity_player);
            Btn_1KeyUp = (Button)findViewById(R.id.Btn_1KeyUP);
            Btn_1KeyDn = (Button)findViewById(R.id.Btn_1KeyDN);
            Btn_1KeyUp.setOnClickListener(this);
            Btn_1KeyDn.setOnClickListener(this);
            findViewById(R.id.btn_mode_wt).setOnClickListener(this);
            findViewById(R.id.btn_stop_a).setOnClickListener(this);
            findViewById(R.id.ctrrrrr_a).setOnClickListener(this);
        }

        // F_Play posts its blocking init and retry here, so handler_play must exist before F_Play
        // runs near the end of onCreate.
        ht = new HandlerThread("handler thread");
        ht.start();
        handler_play = new Handler(ht.getLooper());
        // Shows the loading dialog that F_Play dismisses when its connection attempt finishes,
        // whether it succeeds or not.
        F_DispWait();

        imageView_info = (ImageView)findViewById(R.id.imageView_info);
        if(imageView_info != null)
        {
            // A Polish locale gets the bc_info_pl image; any other gets the English one.
            if(isPl()){
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.mipmap.bc_info_pl);
                imageView_info.setImageBitmap(bmp);
            }
            else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.mipmap.bc_info_en);
                imageView_info.setImageBitmap(bmp);
            }
        }

        inf_Layout = (LinearLayout)findViewById(R.id.info_lineLayout);
        inf_btn = (Button)findViewById(R.id.inf_btn);
        inf_L_P = (TextView)findViewById(R.id.inf_L_P);
        inf_L_V = (TextView)findViewById(R.id.inf_L_V);
        inf_L_B = (TextView)findViewById(R.id.inf_L_B);
        inf_R_P = (TextView)findViewById(R.id.inf_R_P);
        inf_R_V = (TextView)findViewById(R.id.inf_R_V);
        inf_R_B = (TextView)findViewById(R.id.inf_R_B);
        // The info panel starts hidden and is toggled by inf_btn.
        if(inf_Layout != null)
        {
            inf_Layout.setVisibility(View.INVISIBLE);
        }

        // Saves the current ring volume so onDestroy can put it back after it is raised here.
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 100, 0);


        // Registers the @Subscriber methods below: frames on tag gotBmp, status masks on
        // onStatusChanged and button sounds on PlayBtnMusic.
        EventBus.getDefault().register(this);

        gravity = new float[3];
        gravity[0] = gravity[1] = gravity[2] = 0;


        b3D = false;
        // Default stick roles; RockedLeft is still null at this point, so no earlier positions are
        // carried over.
        F_SetLeft(true);

        btn_Limit = (Button)this.findViewById(R.id.btn_Limit);
        btn_mirror = (Button)findViewById(R.id.btn_Mirror);
        Plane_Control = (LinearLayout) this.findViewById(R.id.Plane_Control);
        RecordTime_view = (TextView)this.findViewById(R.id.RecordTime_View);

        mainImgView = (ImageView)this.findViewById(R.id.imageViewMain);
        Layout3D_Display = (LinearLayout)this.findViewById(R.id.Layout_3D);
        leftImgView = (ImageView)this.findViewById(R.id.imageViewLeft);
        rightImgView = (ImageView)this.findViewById(R.id.imageViewRight);
        btn_Speed = (Button)this.findViewById(R.id.button_Speed);


        // Starts in single-image mode, matching b3D false.
        Layout3D_Display.setVisibility(View.INVISIBLE);
        mainImgView.setVisibility(View.VISIBLE);


        PlayFirstLayout = (RelativeLayout)this.findViewById(R.id.PlayFirstLayout );
        Btn_Gay = (Button)this.findViewById(R.id.button_Gay);
        Btn_Power = (Button)this.findViewById(R.id.button_Power);
        button_Gay_adj = (Button)this.findViewById(R.id.button_Gay_adj);

        // A tap on any video view toggles the menu bar.
        mainImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideMenuTitle();
            }
        });
        leftImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideMenuTitle();
            }
        });
        rightImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideMenuTitle();
            }
        });
        Brow_Btn = (Button)this.findViewById(R.id.Brow_Btn);
        nWifiLevel = 0;
        bIsOnline = false;
        // setFillAfter keeps each slide animation's end position after it finishes.
        out_top_anima =  AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.slide_out_top);
        in_top_anima =  AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.slide_in_up);
        out_top_anima.setFillAfter(true);
        in_top_anima.setFillAfter(true);
        bMenuOn = false;

        Btn_Record = (Button)this.findViewById(R.id.Play_Rectord_Btn);
        Btn_Photo = (Button)this.findViewById(R.id.Play_Photo_Btn);
        Btn_SD_Photo = (Button)this.findViewById(R.id.sd_photo);
        Btn_SD_Record = (Button)this.findViewById(R.id.sd_video);

        Wifi_Rssi_ImgView = (ImageView)this.findViewById(R.id.Wifi_Rssi_view);

        Btn_3D = (Button)this.findViewById(R.id.Play_3D_Btn);
        Btn_Quit = (Button)this.findViewById(R.id.Play_Quit_Btn);
        Menu_LinerLayout =(LinearLayout) this.findViewById(R.id.Menu_LinearLayout);
        Btn_Photo.setOnClickListener(this);
        Btn_Record.setOnClickListener(this);
        Btn_3D.setOnClickListener(this);
        Btn_Quit.setOnClickListener(this);
        Brow_Btn.setOnClickListener(this);
        Btn_Power.setOnClickListener(this);
        Btn_Gay.setOnClickListener(this);
        btn_Speed.setOnClickListener(this);
        Btn_SD_Photo.setOnClickListener(this);
        Btn_SD_Record.setOnClickListener(this);
        btn_mirror.setOnClickListener(this);
        btn_Limit.setOnClickListener(this);
        if(button_Gay_adj != null) button_Gay_adj.setOnClickListener(this);
        this.findViewById(R.id.sd_brow).setOnClickListener(this);




        // The empty listener still makes the menu clickable, so taps on its background are
        // consumed by the menu itself.
        Menu_LinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });



        // Stores a cache-directory prefix built from the SSID in MyApp.wifiId before playback
        // starts.
        F_GetWifi_id();
        F_SetFullScreen();

        // Home-key detection goes through ACTION_CLOSE_SYSTEM_DIALOGS; the receiver is removed in
        // onDestroy.
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            Log.d("PlayerActivity", "deveice not support SensorManager");
        } else {
            // Prefers the gravity sensor and falls back to the accelerometer; onSensorChanged
            // handles both types. The listener itself is registered later, by the gyroscope
            // button.
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (mSensor == null) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
        bMenuOn = true;
        // The IC type picks the wifination mode, and GeneralPlus also hides the SD controls unless
        // the build is CUS_JIE_STAR. F_Play sets the same IC type again on its own thread before
        // init.
        if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GeneralPlus )
        {
            if (MyApp.N_CUSTOMER != MyApp.CUS_JIE_STAR) this.F_HideSD_Icon();
            wifination.naSetIcType(1);
        }
        else if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GuoKe )
        {
            wifination.naSetIcType(0);
        }
        F_Play();

        // Created on the main thread, so runnable_2Hz can touch views; the first tick comes after
        // 10 ms, then one every 500 ms.
        Handler_2Hz = new Handler();
        Handler_2Hz.postDelayed(runnable_2Hz, 10);


        // Listens for RSSI, network and Wi-Fi state changes to track loss and return of the camera
        // link.
        wifiReceiver = new WifiStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);

        if(inf_btn != null)
        {
            inf_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   if(inf_Layout.getVisibility() == View.VISIBLE)
                   {
                       inf_Layout.setVisibility(View.INVISIBLE);
                   }
                   else
                   {
                       inf_Layout.setVisibility(View.VISIBLE);
                   }

                }
            });
        }
        // Layout-specific backgrounds, icons and labels, applied after all views have been found.
        if(MyApp.N_CUSTOMER == MyApp.CUS_XBY){
            mainImgView.setImageResource(R.mipmap.xby_back);
        }
        if(MyApp.N_CUSTOMER == MyApp.CUS_BC){
                mainImgView.setImageResource(R.drawable.bc_backgroud);
                nRecording_icon = R.mipmap.bc_video_r;
                nNoRecor_icon = R.mipmap.bc_video_w;
                this.findViewById(R.id.space_a).setVisibility(View.GONE);
                this.findViewById(R.id.space_b).setVisibility(View.GONE);

                this.findViewById(R.id.textView3).setVisibility(View.GONE);
                this.findViewById(R.id.textView4).setVisibility(View.GONE);
                this.findViewById(R.id.textView5).setVisibility(View.GONE);
                this.findViewById(R.id.textView6).setVisibility(View.GONE);
                this.findViewById(R.id.textView7).setVisibility(View.GONE);
                this.findViewById(R.id.textView8).setVisibility(View.GONE);
                this.findViewById(R.id.textView9).setVisibility(View.GONE);
                imageView_info.setVisibility(View.VISIBLE);
        }

        if(MyApp.N_CUSTOMER == MyApp.CUS_9Language)
        {
            Menu_LinerLayout.setBackgroundColor(0xb0545656);
            mainImgView.setImageResource(R.mipmap.mainbackgound);
            nRecording_icon = R.mipmap.video_r_9_lang;
            nNoRecor_icon = R.mipmap.video_9_lang;
            Btn_3D.setBackgroundResource(w3d);
            ((ImageView)findViewById(R.id.sd_icon)).setBackgroundResource(no_sd);
            Btn_Photo.setBackgroundResource(photo_hd);
            Btn_SD_Photo.setBackgroundResource(photo_hd);

            Btn_Record.setBackgroundResource(nNoRecor_icon);
            Btn_SD_Record.setBackgroundResource(nNoRecor_icon);
            inf_btn.setBackgroundResource(R.mipmap.info);
            this.findViewById(R.id.inf_Wifi).setVisibility(View.INVISIBLE);
            inf_R_P.setText("4");
            inf_R_V.setText("5");
            inf_R_B.setText("6");
            ((TextView)findViewById(R.id.textView_3d)).setText("7");
            ((TextView)findViewById(R.id.textView2_back)).setVisibility(View.INVISIBLE);
            int x = 1;
            imageView_info.setVisibility(View.GONE);


            String str = getResources().getText(R.string.local_snap).toString();
            str=str.replaceAll("\n","");
            TextView t = this.findViewById(R.id.textView3);
            t.setText(x+""+": "+str);
            x++;

            str = getResources().getText(R.string.local_video).toString();
            str=str.replaceAll("\n","");
            t = this.findViewById(R.id.textView4);
            t.setText(x+""+": "+str);x++;

            str = getResources().getText(R.string.brow_local).toString();
            str=str.replaceAll("\n","");
            t = this.findViewById(R.id.textView5);
            t.setText(x+""+": "+str);x++;

            str = getResources().getText(R.string.remote_snap).toString();
            str=str.replaceAll("\n","");
            t = this.findViewById(R.id.textView6);
            t.setText(x+""+": "+str);x++;

            str = getResources().getText(R.string.remote_video).toString();
            str=str.replaceAll("\n","");
            t = this.findViewById(R.id.textView7);
            t.setText(x+""+": "+str);x++;

            str = getResources().getText(R.string.brow_sd).toString();
            str=str.replaceAll("\n","");
            t = this.findViewById(R.id.textView8);
            t.setText(x+""+": "+str); x++;

            t = this.findViewById(R.id.textView9);
            t.setText(x+""+": "+"3D");x++;

        }

        // For CUS_JIE_STAR the engine stick can sit on the right; F_SetLeft(false) swaps the roles
        // and keeps the stick positions from the earlier call.
        if(MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR && !app.bleftEng)
        {
            F_SetLeft(app.bleftEng);
        }

        if(MyApp.N_CUSTOMER == MyApp.CUS_JH)
        {
            this.findViewById(R.id.btn_Mirror).setVisibility(View.GONE);
            this.findViewById(R.id.space2).setVisibility(View.GONE);
            this.findViewById(R.id.Brow_Btn).setVisibility(View.VISIBLE);
        }

        // Local photo and video folders are created before any snapshot or recording path is
        // built.
        app.F_CreateLocalDir();

    }

    /**
     * Compares the upper-cased language code, so a configuration language of pl gives true.
     */
    private boolean isPl(){
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.toUpperCase().contains("PL");
    }

    /**
     * Loading dialog with empty text, kept in the dialog field so F_Play, onResume and onDestroy
     * can find it.
     */
    private void F_DispWait()
    {

        dialog = Brow_Select.createLoadingDialog(this, "");
        dialog.show();
    }



    /**
     * Runs on handler_play because naInit may block. The stream URL takes its host from the
     * camera.host system property and otherwise uses a default host that depends on the IC type:
     * an RTSP path normally, an HTTP stream on port 8080 for GeneralPlus.
     */
    private void F_Play()
    {
        handler_play.post(new Runnable() {
            @Override
            public void run() {

                bMenuOn = true;
                String url = "rtsp://" + System.getProperty("camera.host", "192.168.234.1") + "/12";
                if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GeneralPlus )
                {
                    url = "http://" + System.getProperty("camera.host", "192.168.25.1") + ":8080/?action=stream";
                    wifination.naSetIcType(1);
                }
                else if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GuoKe )
                {
                    wifination.naSetIcType(0);
                }
                // naInit returning 0 counts as success: the stream starts, the F_Check watchdog is
                // armed and the dialog goes. Otherwise one more try follows after 500 ms.
                if (wifination.naInit(url) == 0) {
                    bIsOnline = true;
                    wifination.naPlay();
                    nCheck = 0;
                    H_Check.postDelayed(F_Check, 200);
                    // Dialog work has to run on the UI thread; clearing the field also lets
                    // onResume restart playback later.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                    });

                }
                else{

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    if (wifination.naInit(url) == 0) {
                        bIsOnline = true;
                        wifination.naPlay();
                        nCheck = 0;
                        H_Check.postDelayed(F_Check, 200);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }
                        });
                    }
                    else
                    {
                        // After two failures only the dialog is dismissed; bIsOnline stays false,
                        // so photo, record and 3D taps do nothing until a status event sets it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            }
                        });
                    }
                }
                Log.e("当前线程：",Thread.currentThread().getName());
            }
        });

    }

    /**
     * b true keeps the layout views in place, with the RockedLeft view as engine and the
     * RockedRight view as direction; false swaps them. If sticks were already assigned, their X/Y
     * are read by role first and written back afterwards, so switching sides keeps each role's
     * position. F_Update then redraws both.
     */
    private void F_SetLeft(boolean b)
    {
        boolean btk = false;
        int nX1 = 0, nY1=0;
        int nX2 = 0, nY2=0;

        // RockedRight is read here on the assumption that it was set together with RockedLeft, as
        // both branches below do.
        if(RockedLeft != null)
        {
            nX1 = RockedLeft.F_GetX();
            nY1 = RockedLeft.F_GetY();
            nX2 = RockedRight.F_GetX();
            nY2 = RockedRight.F_GetY();
            btk = true;
        }
        if( b ) {
            RockedLeft = (MyRockeView) this.findViewById(R.id.RockedLeft);
            RockedRight = (MyRockeView) this.findViewById(R.id.RockedRight);
            RockedLeft.F_SetType(MyRockeView.Type_Engine);
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
        }
        else
        {
            RockedRight = (MyRockeView) this.findViewById(R.id.RockedLeft);
            RockedLeft = (MyRockeView) this.findViewById(R.id.RockedRight);
            RockedLeft.F_SetType(MyRockeView.Type_Engine);
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
        }
        if(btk )
        {
            RockedLeft.F_SetX(nX1);
            RockedLeft.F_SetY(nY1);
            RockedRight.F_SetX(nX2);
            RockedRight.F_SetY(nY2);
        }
        RockedLeft.F_Update();
        RockedRight.F_Update();
    }


    /**
     * Clears all three views before recycling bmp_pre so no view keeps a recycled bitmap. It then
     * shows either the two-view 3D layout or the single view to match b3D and swaps the 3D button
     * icon; the next frame fills whichever views are visible.
     */
    private void F_Set3D(){

        mainImgView.setImageBitmap(null);
        leftImgView.setImageBitmap(null);
        rightImgView.setImageBitmap(null);

        if (bmp_pre != null && bmp_pre.isRecycled() == false){
            bmp_pre.recycle();
            bmp_pre = null;
        }

        if (b3D){
            PlayFirstLayout.setBackgroundColor(Color.TRANSPARENT);
            Layout3D_Display.setVisibility(View.VISIBLE);
            mainImgView.setVisibility(View.INVISIBLE);
            Btn_3D.setBackgroundResource(r3d);
        }else {
            PlayFirstLayout.setBackgroundColor(Color.TRANSPARENT);
            Layout3D_Display.setVisibility(View.INVISIBLE);
            mainImgView.setVisibility(View.VISIBLE);
            Btn_3D.setBackgroundResource(w3d);
        }
        System.gc();


    }

    /**
     * Toggles the menu bar; the info panel is hidden either way and the info button follows the
     * menu.
     */
    private void HideMenuTitle(){

        if (Menu_LinerLayout.getVisibility() == View.VISIBLE){
            Menu_LinerLayout.setVisibility(View.INVISIBLE);
            if(inf_Layout != null)
            {
                inf_Layout.setVisibility(View.INVISIBLE);
                inf_btn.setVisibility(View.INVISIBLE);
            }
        }else {
            Menu_LinerLayout.setVisibility(View.VISIBLE);
            if(inf_Layout != null)
            {
                inf_Layout.setVisibility(View.INVISIBLE);
                inf_btn.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Turns the tilt vector into integer input for the direction stick: each axis, in m/s², is
     * multiplied by 80 and truncated.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        float deltaX = 0, deltaY = 0, deltaZ = 0;
        if (sensorEvent.sensor != null )
        {
            if( sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
            {
                // low-pass filter to isolate gravity
                final float alpha = 0.8f;
                // Each update keeps 80% of the old value. From rest, a steady 9.8 reading gives
                // 1.96 after one event and 3.528 after two (0.8*1.96+1.96); the first of these
                // becomes 156 after scaling.
                gravity[0] = alpha * gravity[0] + (1-alpha) * sensorEvent.values[0];
                gravity[1] = alpha * gravity[1] + (1-alpha) * sensorEvent.values[1];
                gravity[2] = alpha * gravity[2] + (1-alpha) * sensorEvent.values[2];
                deltaX =  gravity[0];
                deltaY = gravity[1];
                deltaZ = gravity[2];
                int x = (int)(deltaX*80);
                int y = (int)(deltaY*80);
                int z = (int)(deltaZ*80);

                RockedRight.F_Calculator_Acceleration(x,y,z);
            }
            else if( sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY  )
            {
                // The gravity sensor's values are used as they come, with the same ×80 scaling;
                // 9.81, for example, becomes 784.
                deltaX = sensorEvent.values[0];
                deltaY = sensorEvent.values[1];
                deltaZ = sensorEvent.values[2];
                int x = (int)(deltaX*80);
                int y = (int)(deltaY*80);
                int z = (int)(deltaZ*80);
                RockedRight.F_Calculator_Acceleration(x,y,z);
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}


    /**
     * Keeps the screen on and applies immersive-sticky flags to both the window attributes and the
     * root layout, so the system bars stay hidden and reappear only briefly after an edge swipe.
     */
    private void F_SetFullScreen()
    {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Window window=getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(lp);
        findViewById(R.id.PlayFirstLayout ).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |

                        View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |

                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * For SSIDs of 8 or more characters keeps the four characters before the last one; with
     * getSSID's surrounding quotes, the quoted name CAM_12345 (11 characters) gives
     * substring(6,10), which is 2345. Shorter values become nowifi. The result is prefixed with
     * the cache directory and ends in a dash.
     */
    private void F_GetWifi_id( )
    {
        String wifiId = null;


        wifi_service = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi_service.getConnectionInfo();

        if (info != null) {
            wifiId = info.getSSID();
        }
        if(wifiId.length() >= 8) {
            wifiId = wifiId.substring(wifiId.length()-5,wifiId.length()-1);
        }
        else
            wifiId = "nowifi";

        wifiId = getCacheDir() + "/"+ wifiId + "-";

        MyApp.getInstance().wifiId = wifiId;

    }





    /**
     * Watches the reason extra of ACTION_CLOSE_SYSTEM_DIALOGS; a home press leaves for
     * MainActivity, while a recent-apps press does nothing.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    //表示按了home键,程序到了后台
                    back();
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                    //表示长按home键,显示最近使用的程序列表

                }
            }
        }
    };

    /**
     * Starts MainActivity and finishes this screen; used by the quit button, the back key, the
     * home key and a reconnect to a different network.
     */
    private void back()
    {
        Intent intent2 = new Intent();
        intent2.setClass(this, MainActivity.class);
        startActivity(intent2);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }


    /**
     * Photo, record and 3D act only while bIsOnline is set, and the speed and gyroscope buttons
     * act only while power is on. The two browse buttons store nBrow_Type in MyApp for Brow_Select
     * and finish this activity, so onPause and onDestroy release playback.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.Play_Photo_Btn:
            {
                if(bIsOnline ) {
                    // The path comes from getFileNameFromDate under the local photo folder; the
                    // icon then flashes for 300 ms through HS_Set_Normal_A.
                    String strPhotoFileName = this.getFileNameFromDate(false, true) + ".png";
                    wifination.naSaveSnapshot(strPhotoFileName);

                    app.F_PhotoMusic();
                    Btn_Photo.setBackgroundResource(photo_active);
                    HS_Set_Normal_A.postDelayed(R_Set_Normal_A,300);

                    return;
                }
            }break;
            case R.id.Play_Rectord_Btn: {
                if( bIsOnline ) {
                    app.F_PlayBtnVoice();
                    String strVideFileName = this.getFileNameFromDate(true, true) + ".mp4";
                    // bIsLocalRecording is not flipped here. It follows bit 0x02 of the next
                    // onStatusChanged event, which also switches the icon, and nRecordTime
                    // restarts so the clock counts from zero.
                    if( !bIsLocalRecording )
                    {
                        nRecordTime = 0;
                        wifination.naSaveVideo(strVideFileName);
                    }
                    else
                    {
                        wifination.naStopSaveVideo();
                    }
                    return;
                }
            }break;
            case R.id.btn_Mirror:
            {
                app.F_PlayBtnVoice();
                // bMirror affects only later frames, in _OnImageReceive.
                bMirror = !bMirror;
                if (bMirror){
                    btn_mirror.setBackgroundResource(R.mipmap.flipscreen_h_hd);
                }else {
                    btn_mirror.setBackgroundResource(R.mipmap.flipscreen_hd);
                }
            }break;
            case R.id.Brow_Btn:{
                app.F_PlayBtnVoice();
                MyApp.getInstance().nBrow_Type = MyApp.Brow_Local_Photos;
                Intent intent = new Intent();
                intent.setClass(this, Brow_Select.class);
                startActivity(intent);
                finish();
                return;
            }

            case R.id.sd_photo:
            {

                app.F_PlayBtnVoice();
                if( bIsOnline) wifination.naRemoteSnapshot();
            }break;
            case R.id.sd_video:
            {
                if( bIsOnline) {
                    // Ignores taps while the 2.5 s countdown from a previous tap is still running.
                    if (nSDRecordDelay == 0) {
                        nSDRecordDelay = 5;
                        app.F_PlayBtnVoice();
                        wifination.naRemoteSaveVideo();

                    }
                }
            }break;
            case R.id.sd_brow:
            {
                app.F_PlayBtnVoice();
                MyApp.getInstance().nBrow_Type = MyApp.Brow_Remote_Photos;
                Intent intenta = new Intent();
                intenta.setClass(this, Brow_Select.class);
                startActivity(intenta);
                finish();
                return;
            }
            case R.id.Play_3D_Btn:
            {
               if( bIsOnline ) {
                   app.F_PlayBtnVoice();
                   b3D = !b3D;
                   F_Set3D();
               }

            } break;
            case R.id.Play_Quit_Btn:
                app.F_PlayBtnVoice();
                back();
                break;
            case R.id.button_Speed:
            {
                app.F_PlayBtnVoice();
                // Cycles 0, 1, 2, 0 with a matching icon, so a tap at 2 wraps to 0.
                if( bControlPowerOn ) {
                    nSpeed++;
                    if (nSpeed > 2) nSpeed = 0;
                    switch (nSpeed) {
                        case 0:
                            btn_Speed.setBackgroundResource(R.mipmap.speed_l_b);
                            break;
                        case 1:
                            btn_Speed.setBackgroundResource(R.mipmap.speed_m_r);
                            break;
                        case 2:
                            btn_Speed.setBackgroundResource(R.mipmap.speed_h_r);
                            break;
                    }
                }
            }break;
            case R.id.button_Gay:
            {
                app.F_PlayBtnVoice();
                if( bControlPowerOn ) {
                    // Turning on switches the direction stick to acceleration input and starts
                    // sensor events at game rate. Turning off stops them, calls F_ReasetDir and
                    // returns the stick to manual mode.
                    bGay = ! bGay ? true : false;
                    if (bGay) {
                        RockedRight.F_SetType(MyRockeView.TYPE_Direction_Acceleration);
                        Btn_Gay.setBackgroundResource(R.mipmap.gyroscope_h_hd);
                        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        mSensorManager.unregisterListener(this);
                        RockedRight.F_ReasetDir();
                        RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
                        Btn_Gay.setBackgroundResource(R.mipmap.gyroscope_hd);
                    }
                }


            }
            break;
            case R.id.btn_mode: {
                app.F_PlayBtnVoice();
            } break;
            case R.id.button_Power:
                app.F_PlayBtnVoice();
                // Power both shows the control sticks and starts or stops the 30 ms send loop
                // through F_PowerOn.
                bControlPowerOn = !bControlPowerOn ? true : false;
                F_PowerOn(bControlPowerOn);
                break;
            case R.id.btn_Limit:
            {
                app.F_PlayBtnVoice();
                bUpLimit = ! bUpLimit ? true : false;
                if(bUpLimit){
                    btn_Limit.setBackgroundResource(R.mipmap.highlimited_h_hd);
                } else {
                    btn_Limit.setBackgroundResource(R.mipmap.highlimited_hd);
                }
                // The height limit is also copied to the engine stick, and F_ReasetEngine is
                // called after the change.
                if( RockedLeft != null)
                {
                    RockedLeft.bLimitHeight = bUpLimit;
                    RockedLeft.F_ReasetEngine();
                }

            }break;
            case R.id.button_Gay_adj:{
                app.F_PlayBtnVoice();
                // bAdj goes out in the next packet and is cleared by F_SentCmd; the icon flashes
                // for 300 ms.
                bAdj = true;
                F_DispIcon(R.mipmap.adj_on, R.mipmap.adj_off, R.id.button_Gay_adj);
            }break;

            case R.id.btn_mode_wt: {
                app.F_PlayBtnVoice();
                mode_wt = ! mode_wt ? true : false;
                if(mode_wt){findViewById(R.id.btn_mode_wt).setBackgroundResource(R.mipmap.mode_h_hd);}
                else{findViewById(R.id.btn_mode_wt).setBackgroundResource(R.mipmap.mode_hd);}
            } break;
            // Both one-key buttons share F_1keyUP_Down; the view id picks the direction.
            case R.id.Btn_1KeyUP:
            case R.id.Btn_1KeyDN:
            {
                app.F_PlayBtnVoice();
                F_1keyUP_Down( v.getId() == R.id.Btn_1KeyUP );
            }break;
            case R.id.btn_stop_a:
            {
                app.F_PlayBtnVoice();
                // Stop sets bit 0x80 for the next 10 packets, about 300 ms at the 30 ms pace,
                // turns the height limit off and sets the engine stick's Y to 0.
                nQuickleDn = 10;
                bQuickleDn = true;
                bUpLimit = false;
                RockedLeft.bLimitHeight = false;
                btn_Limit.setBackgroundResource(R.mipmap.highlimited_hd);
                RockedLeft.F_SetY(0);
                F_DispIcon(R.mipmap.stop_a,R.mipmap.stop_b,R.id.btn_stop_a );

            }break;
        }
    }

    /**
     * On: zero the gravity filter, show the sticks, reset the engine stick and start R_Send. Off:
     * hide the sticks, end gyroscope mode and its sensor events, put the direction stick back to
     * manual, stop R_Send and restore the icons.
     */
    private void F_PowerOn( boolean b )
    {
        if(  b )
        {
            gravity[0] = gravity[1] = gravity[2] = 0;
            Plane_Control.setVisibility(View.VISIBLE);
            RockedLeft.F_ReasetEngine();
            H_Send.post(R_Send);

            Btn_Power.setBackgroundResource(R.mipmap.off);

        }else {

            btn_Speed.setBackgroundResource(R.mipmap.speed_l_b);

            Plane_Control.setVisibility(View.INVISIBLE);
            bGay = false;
            RockedRight.F_ReasetDir();
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
            mSensorManager.unregisterListener(this);
            H_Send.removeCallbacks(R_Send);
            Btn_Gay.setBackgroundResource(R.mipmap.gyroscope_hd);
            Btn_Power.setBackgroundResource(R.mipmap.on);

        }
    }

    @Override
    protected void onPause() {
        // Turns control off, stops any local recording and the stream, and removes the watchdog so
        // it cannot call naPlay while the screen is in the background; onResume starts them again.
        bControlPowerOn = false;
        F_PowerOn(bControlPowerOn);

        if( bIsLocalRecording )
        {
            wifination.naStopSaveVideo();
            bIsLocalRecording = false;
        }
        wifination.naStop();
        H_Check.removeCallbacks(F_Check);

        if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GuoKe ) wifination.naStartCheckSDStatus(false);
        H_Send.removeCallbacks(R_Send);

        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        System.gc();

        if( MyApp.getInstance().nIc_Type == MyApp.TYPE_GuoKe ) wifination.naStartCheckSDStatus(true);
        // The stream and the watchdog that onPause stopped start again once F_Play's first attempt
        // is over (its loading dialog is gone).
        if( dialog == null ) {
            wifination.naPlay();
            H_Check.removeCallbacks(F_Check);
            H_Check.postDelayed(F_Check, 200);
        }
    }

    /**
     * Undoes the registrations made in onCreate, ends its two handler threads and restores the ring
     * volume saved there.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        unregisterReceiver(mHomeKeyEventReceiver);
        mSensorManager.unregisterListener(this);
        Handler_2Hz.removeCallbacks(runnable_2Hz);
        H_Check.removeCallbacks(F_Check);
        H_Send.removeCallbacks(R_Send);
        leftImgView.setImageBitmap(null);
        rightImgView.setImageBitmap(null);
        mainImgView.setImageBitmap(null);
        // The views were cleared above, so the recycled bitmap is no longer drawn.
        if (bmp_pre != null && bmp_pre.isRecycled() == false)
        {
            bmp_pre.recycle();
            bmp_pre = null;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, currentVolume, 0);
        unregisterReceiver(wifiReceiver);
        thread1.quit();
        ht.quit();
        super.onDestroy();
    }


    /**
     * Only the first back key-down counts, so holding the key does not call back() again; other
     * keys get the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bHandled;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN &&event.getRepeatCount() == 0) {
            back();
            bHandled = true;
        }else {
            bHandled = super.dispatchKeyEvent(event);
        }
        return bHandled;
    }


    /**
     * Count of 2 Hz ticks since recording began; reset on each record tap.
     */
    private int nRecordTime;
    Handler Handler_2Hz;
    /**
     * Runs every 500 ms on the main thread: updates the signal icon, shows or hides the recording
     * clock and counts down nSDRecordDelay.
     */
    Runnable runnable_2Hz = new Runnable() {
        @Override
        public void run() {
            if (wifi_service != null) {
                if (bHasWifi == false) {
                    Wifi_Rssi_ImgView.setBackgroundResource(R.mipmap.no_wifi);
                    nWifiLevel = 0;
                } else {
                    WifiInfo info = wifi_service.getConnectionInfo();
                    int rssi = info.getRssi();

                    // RSSI buckets: below -70 is 1, below -55 is 2, below -45 is 3, otherwise 4;
                    // for example -60 lands in 2 and -45 in 4. nRss0 is not chosen here; lost
                    // Wi-Fi shows the no_wifi icon instead.
                    if (rssi < -70) {
                        if (nWifiLevel != 1) {
                            nWifiLevel = 1;
                            Wifi_Rssi_ImgView.setBackgroundResource(nRss1);
                        }
                    } else if (rssi < -55) {
                        if (nWifiLevel != 2) {
                            nWifiLevel = 2;
                            Wifi_Rssi_ImgView.setBackgroundResource(nRss2);
                        }
                    } else if (rssi < -45) {
                        if (nWifiLevel != 3) {
                            nWifiLevel = 3;
                            Wifi_Rssi_ImgView.setBackgroundResource(nRss3);
                        }
                    } else {
                        if (nWifiLevel != 4) {
                            nWifiLevel = 4;
                            Wifi_Rssi_ImgView.setBackgroundResource(nRss4);
                        }
                    }
                }
            }
            String nrec;
            if( bIsLocalRecording )
            {
                if(RecordTime_view.getVisibility() == View.INVISIBLE )
                {
                    RecordTime_view.setVisibility(View.VISIBLE);
                }
                // ticks run at 2 Hz, so halve to get seconds
                int nRecortT = nRecordTime/2;
                // Example: nRecordTime 7385 gives 3692 s, then h 1, remainder 92, m 1, s 32, shown
                // as 01:01:32.
                int h = nRecortT/3600;
                nRecortT = nRecortT - h*3600;
                int m = nRecortT/60;
                nRecortT = nRecortT - m*60;
                int s = nRecortT;

                nrec = String.format("%02d:%02d:%02d",h,m,s);
                RecordTime_view.setText(nrec);
                nRecordTime++;
            }
            else if(RecordTime_view.getVisibility() == View.VISIBLE )
            {
                RecordTime_view.setVisibility(View.INVISIBLE);
            }
            if( nSDRecordDelay > 0 )
            {
                nSDRecordDelay--;
            }

            // Reposts itself; onDestroy removes it.
            Handler_2Hz.postDelayed(runnable_2Hz, 500);
        }
    };

    /**
     * Picks one of MyApp's four folders by local or remote and photo or video, creates it when
     * missing, and returns folder/yyyy-MM-dd-HHmmss without an extension. Calendar.MONTH counts
     * from 0, hence the +1. Two calls within the same second give the same name.
     */
    private String getFileNameFromDate(boolean bVideo,boolean blocal)
    {
        Calendar calendar = Calendar.getInstance();
        int Year   = calendar.get (Calendar.YEAR);
        int Month  = calendar.get (Calendar.MONTH) + 1;
        int Day    = calendar.get (Calendar.DATE) ;
        int Hour   = calendar.get (Calendar.HOUR_OF_DAY);
        int Min    = calendar.get (Calendar.MINUTE);
        int Sec    = calendar.get (Calendar.SECOND);
        String StroragePath;
        String recPath,recDir;
        if(blocal )
        {
            StroragePath  = app.sLocalPhoto;
            if( bVideo )  StroragePath = app.sLocalVideo;
        }
        else
        {
            StroragePath  = app.sRemotePhoto;
            if( bVideo ) StroragePath = app.sRemoteVideo;

        }
        recDir = StroragePath;

        File dirPath = new File(recDir);

        if( ! dirPath.exists()) {
            dirPath.mkdirs();
        }
        recPath = String.format("%s/%04d-%02d-%02d-%02d%02d%02d",recDir,Year,Month,Day,Hour,Min,Sec);


        return recPath;
    }

    /**
     * Draws bm rotated by 180 degrees into a new bitmap of the same size and config, recycles bm
     * and returns the copy; null gives null. Callers must use only the returned bitmap afterwards.
     */
    private Bitmap F_Mirror(Bitmap bm) {

        if (bm == null) {return null;}
        Bitmap bm1 = null;
        int w = bm.getWidth();
        int h = bm.getHeight();

        bm1 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(bm1);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        Matrix matrix = new Matrix();
        matrix.setScale(1,1);
        matrix.postRotate(180);
        Bitmap new2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),bm.getHeight(), matrix, true);
        canvas.drawBitmap(new2, new Rect(0, 0, new2.getWidth(), new2.getHeight()),
                new Rect(0, 0, w, h), null);

        if (bm.isRecycled() == false) {
            bm.recycle();
        }

        return bm1;
    }

    /**
     * Watchdog on the main thread: every 200 ms nCheck grows, and each frame resets it to 0. After
     * 20 ticks, about 4 s, without a frame, naPlay is called again and the count restarts, as long
     * as bIsVaild is set.
     */
    Handler H_Check = new Handler();
    Runnable F_Check = new Runnable() {

        @Override
        public void run() {

            nCheck++;
            if( nCheck >= 20 && bIsVaild) {
                bIsVaild = true;
                wifination.naPlay();

                nCheck = 0;
            }
            H_Check.postDelayed(this,200);
        }
    };


    /**
     * ThreadMode.ASYNC decodes the bytes off the UI thread; display then runs on the UI thread. A
     * failed decode gives null and only resets the watchdog.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "gotBmp")
    private void _OnImageReceive(byte[] data)
    {
        final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Any frame event, even one that fails to decode, resets the watchdog count.
                nCheck = 0; bIsVaild = true;
                if (bm != null) {
                    Bitmap bp = bm;
                    if (bMirror){
                        bp = F_Mirror(bm);
                    }

                    // In 3D the same bitmap goes to both halves. The previous frame is recycled
                    // only after the new one is set, so no view shows a recycled bitmap.
                    if (b3D) {
                        leftImgView.setImageBitmap(bp);
                        rightImgView.setImageBitmap(bp);

                        if (bmp_pre != null && !bmp_pre.isRecycled()) {
                            bmp_pre.recycle();
                            bmp_pre = null;
                        }
                        bmp_pre = bp;

                    } else {
                        mainImgView.setImageBitmap(bp);
                        if (bmp_pre != null && !bmp_pre.isRecycled()) {
                            bmp_pre.recycle();
                            bmp_pre = null;
                        }
                        bmp_pre = bp;
                    }
                    System.gc();
                    wifination.bUodated = false;
                }

            }
        });
    }

    /**
     * Lets other components request the button sound through the PlayBtnMusic tag; the integer is
     * ignored.
     */
    @Subscriber(tag = "PlayBtnMusic")
    private void _OnPlayBtnMusic(final Integer n )
    {
        app.F_PlayBtnVoice();
    }

    /**
     * Reads a bit mask: 0x01 sets bIsOnline, 0x02 local recording and its icon, 0x04 SD presence
     * and its icon, 0x08 the sd_video recording icon (checked only when SD is present), 0x10 a
     * snapshot sound and a 300 ms icon flash. Example: 0x0D sets online and SD ready, shows the
     * sd_video recording icon and clears local recording.
     */
    @Subscriber(tag = "onStatusChanged")
    private void _OnStatusChanged(final Integer n  )
    {
        byte nStatus = n.byteValue();
		Log.v("ddd","df:" + nStatus);
        if(( n.intValue()  & 0x01  )== 0x01 )
        {
            bIsOnline = true;
        }
        else
        {
            bIsOnline = false;
        }
        if(( n.intValue()  & 0x02  )== 0x02 )
        {

            // The bSDReady set here is overwritten by the 0x04 check below, which alone decides
            // it.
            bSDReady = bIsLocalRecording = true;
            app.bHasSD = true;
            Btn_Record.setBackgroundResource(nRecording_icon);
        }
        else
        {
            bIsLocalRecording = false;
            Btn_Record.setBackgroundResource(nNoRecor_icon);
        }
        if(( n.intValue()  & 0x04  )== 0x04 )
        {
            bSDReady = app.bHasSD = true;
            ((ImageView)findViewById(R.id.sd_icon)).setBackgroundResource(sd);
        }
        else
        {
            bSDReady = app.bHasSD = false;
            ((ImageView)findViewById(R.id.sd_icon)).setBackgroundResource(no_sd);
        }
        if( bSDReady )
        {
            if(( n.intValue()  & 0x08  )== 0x08 )
            {
                if( !bIsRemoteRecirding)  bIsRemoteRecirding = true;
                findViewById(R.id.sd_video).setBackgroundResource(nRecording_icon);
            }
            else
            {
                findViewById(R.id.sd_video).setBackgroundResource(nNoRecor_icon);
                if( bIsRemoteRecirding )  bIsRemoteRecirding = false;
            }
        }
        if(( n.intValue()  & 0x10  )== 0x10 )
        {
            app.F_PhotoMusic();

            Btn_SD_Photo.setBackgroundResource(photo_active);

            HS_Set_Normal.postDelayed(R_Set_Normal,300);

        }

    }
    /**
     * Restores the SD photo icon 300 ms after the flash triggered by status bit 0x10.
     */
    Handler HS_Set_Normal = new Handler();
    Runnable R_Set_Normal = new Runnable() {
        @Override
        public void run() {
            Btn_SD_Photo.setBackgroundResource(photo_hd);
        }
    };

    Handler HS_Set_Normal_A = new Handler();
    Runnable R_Set_Normal_A = new Runnable() {
        @Override
        public void run() {
            Btn_Photo.setBackgroundResource(photo_hd);
        }
    };


    /**
     * Inner receiver that uses the activity's fields: a disconnect arms a relink, and the next
     * Wi-Fi CONNECTED event either restarts playback or leaves the screen, depending on the
     * subnet.
     */
    public class WifiStateReceiver extends BroadcastReceiver{
        Context context;
        /**
         * Queries the signal level once at creation; the returned value is not kept.
         */
        public WifiStateReceiver(Context context) {
            this.context = context;
            getStrength(context);
        }

        /**
         * The int holds the address low byte first, so 0x04030201 becomes 1.2.3.4.
         */
        private String intToIp(int i)
        {
            return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                    + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getAction());

            if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                getStrength(context);
            }else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                System.out.println("网络状态改变");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State status = info.getState();
                if(status.equals(NetworkInfo.State.DISCONNECTED))
                {
                    System.out.println("WIFI 断开");

                    bNeedReLink = true;
                    bHasWifi = false;
                }
                else if(status.equals(NetworkInfo.State.CONNECTED))
                {
                    // Only a CONNECTED event whose network type name is WIFI, following a
                    // disconnect, is acted on.
                    if( info.getTypeName().equalsIgnoreCase("WIFI"))
                    {
                        System.out.println("WIFI 连接");
                        if( bNeedReLink )
                        {
                            WifiInfo infoa = wifi_service.getConnectionInfo();
                            String sIP = intToIp(infoa.getIpAddress());
                            // Drops the last octet, leaving the network prefix that is compared
                            // with the prefixes of F_Play's two default hosts.
                            int x = sIP.lastIndexOf(".");
                            sIP = sIP.substring(0,x);
                            Toast.makeText(getApplicationContext(),"wifi"+sIP,Toast.LENGTH_SHORT).show();
                            // Any other prefix means a different network, so the screen is left.
                            if( (!sIP.equalsIgnoreCase("192.168.25")) && ( !sIP.equalsIgnoreCase("192.168.234")) )
                            {
                                back();
                            }
                            else
                            {
                                // Waits 2 s on the play thread before restarting playback on a
                                // matching network.
                                handler_play.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        wifination.naPlay();
                                    }
                                });
                                bNeedReLink = false;
                                bHasWifi = true;
                            }
                        }
                    }
                }
            }
            else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            }
        }

        /**
         * Returns a 0 to 4 level from calculateSignalLevel, or 0 when there is no BSSID.
         */
        public int getStrength(Context context){
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();

            if  (info.getBSSID()  !=  null)  {
               return WifiManager.calculateSignalLevel(info.getRssi(),  5);
            }else
            return 0;
        }
    }

    int nCheck = 0; //刷新标识，每200毫秒检测一次，连续20次没收到数据则重新播放
    /**
     * Gates F_Check's restart; starts true and is set true on each frame.
     */
    private boolean bIsVaild = true;

    /**
     * Sets exactly one of the two flags, then arms R_delay1Sec with 11 steps. The first step runs
     * at once and the rest every 100 ms, so the flag clears about 1 s later; a new press restarts
     * the count.
     */
    private void F_1keyUP_Down(boolean bUp)
    {
        if(bUp == true)
        {
            b1Key_Up = true;
            b1Key_Dn = false;
        }
        else
        {
            b1Key_Up = false;
            b1Key_Dn = true;
        }
        n1SecCnt = 8+3;
        H_delay1Sec.removeCallbacks(R_delay1Sec);
        H_delay1Sec.post(R_delay1Sec);
        if( bUp )
        {
            F_DispIcon(R.mipmap.flyup_h_hd, R.mipmap.flyup_hd, R.id.Btn_1KeyUP);
        }
        else
        {
            F_DispIcon(R.mipmap.flydown_h_hd, R.mipmap.flydown_hd, R.id.Btn_1KeyDN);
        }
    }

    int n1SecCnt = 0;
    Handler H_Send;
    Handler H_delay1Sec = new Handler();
    Runnable R_delay1Sec = new Runnable() {
        @Override
        public void run() {
            if( n1SecCnt > 0 )
            {
                n1SecCnt--;
                if( n1SecCnt == 0 )
                {
                    b1Key_Up = false;
                    b1Key_Dn = false;
                }
                else
                {
                    H_delay1Sec.postDelayed(this,100);
                }
            }
        }
    };
    /**
     * Runs on thread1: sends one packet and reposts itself after 30 ms, about 33 packets a second,
     * until F_PowerOn(false), onPause or onDestroy removes it.
     */
    Runnable R_Send = new Runnable() {
        @Override
        public void run() {

            F_SentCmd();
            H_Send.postDelayed(this, 30);
        }
    };
    

    /**
     * Builds one control packet from the stick positions, their adjust values and eight flag bits,
     * and hands it with its length to wifination.naSentCmd. Does nothing while power is off.
     */
    private void F_SentCmd() {
        if( bControlPowerOn) {
            byte cmd[] = new byte[20];
            int ix = 0,X2 = 0,Y2 = 0,X1 = 0,Y1=0,X_ADJ1=0,X_ADJ2=0,Y_ADJ2=0 ;
            byte flag = 0;

            X2 = RockedRight.F_GetX();
            Y2 = RockedRight.F_GetY();

            X_ADJ1 = RockedLeft.F_GetAdjX( );
            X_ADJ2 = RockedRight.F_GetAdjX();
            Y_ADJ2 = RockedRight.F_GetAdjY();
            X1 = RockedLeft.F_GetX( );
            Y1 = RockedLeft.F_GetY();

            // flag starts at 0, so only the set bits matter: bRoll 0x01, mode_wt 0x02, bLed 0x04,
            // bUpLimit 0x08, bAdj 0x10, b1Key_Up 0x20, b1Key_Dn 0x40, bQuickleDn 0x80. With only
            // mode_wt and bUpLimit true, flag is 0x0A.
            if( bRoll ) flag = (byte)(flag | 1);
            else        flag = (byte)(flag & 0xFE );

            if( mode_wt ) flag = (byte)(flag | 2  );
            else        flag = (byte)(flag & 0xFD );

            if( bLed  ) flag = (byte)(flag | 4 );
            else        flag = (byte)(flag & 0xFB );

            if( bUpLimit  ) flag = (byte)(flag | 8 );
            else        flag = (byte)(flag & 0xF7 );

            if( bAdj  ) flag = (byte)(flag | 0x10 );
            else        flag = (byte)(flag & 0xEF );

            if( b1Key_Up  ) flag = (byte)(flag | 0x20 );
            else        flag = (byte)(flag & 0xDF );

            if( b1Key_Dn  ) flag = (byte)(flag | 0x40 );
            else        flag = (byte)(flag & 0xBF );

            if( bQuickleDn  ) flag = (byte)(flag | 0x80 );
            else        flag = (byte)(flag & 0x7F );



            // CUS_JIE_STAR gets 13 bytes: 0x68, right X and Y, left Y and X, the three adjust
            // values, flag, nSpeed, a zero, the XOR of bytes 1 to 10, then 0x99. The casts to byte
            // keep the low 8 bits of each value.
            if (MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR)
            {
                cmd[ix++] = 0x68;
                cmd[ix++] = (byte)X2;
                cmd[ix++] = (byte)Y2;
                cmd[ix++] = (byte)Y1;
                cmd[ix++] = (byte)X1;
                cmd[ix++] = (byte)X_ADJ2;
                cmd[ix++] = (byte)Y_ADJ2;
                cmd[ix++] = (byte)X_ADJ1;
                cmd[ix++] = flag;
                cmd[ix++] = nSpeed;
                cmd[ix++] = 0;
                cmd[ix++] = (byte)((cmd [1]^cmd [2]^cmd [3]^cmd [4]^cmd [5]^cmd [6]^cmd [7]^cmd [8]^cmd [9]^cmd [10]) & 0xFF);
                cmd[ix++] = (byte)0x99;
                wifination.naSentCmd(cmd,ix);
                // Counts the stop pulse down one packet at a time; at 0, bit 0x80 drops out of
                // later packets.
                if( bQuickleDn && nQuickleDn > 0 )
                {
                    nQuickleDn--;
                    if( nQuickleDn == 0 ) bQuickleDn = false;
                }
            }
            else
            {
                // Other layouts get 11 bytes starting with 0x66 and no speed byte, and the check
                // is the XOR of bytes 1 to 8. If byte 1 and byte 2 are both 0x80, flag is 0x0A and
                // the rest are 0, the check is 0x0A.
                cmd[ix++] = 0x66;
                cmd[ix++] = (byte)X2;
                cmd[ix++] = (byte)Y2;
                cmd[ix++] = (byte)Y1;
                cmd[ix++] = (byte)X1;
                cmd[ix++] = (byte)X_ADJ2;
                cmd[ix++] = (byte)Y_ADJ2;
                cmd[ix++] = (byte)X_ADJ1;
                cmd[ix++] = flag;
                cmd[ix++] = (byte)((cmd [1]^cmd [2]^cmd [3]^cmd [4]^cmd [5]^cmd [6]^cmd [7]^cmd [8]) & 0xFF);
                cmd[ix++] = (byte)0x99;
                wifination.naSentCmd(cmd,ix);
                if( bQuickleDn && nQuickleDn > 0 )
                {
                    nQuickleDn--;
                    if( nQuickleDn == 0 ) bQuickleDn = false;
                }
            }
            // The adjust request lasts for one packet.
            bAdj = false;
        }
    }

    /**
     * Hides the SD card controls and the phone icon, shows two spacers and hides any of space_a,
     * space_b and space_c the layout has; onCreate calls it for GeneralPlus chips.
     */
    private void F_HideSD_Icon()
    {
        findViewById(R.id.phone_icon).setVisibility(View.GONE);
        findViewById(R.id.space1).setVisibility(View.VISIBLE);
        findViewById(R.id.space2).setVisibility(View.VISIBLE);
        if(findViewById(R.id.space_a)!=null)findViewById(R.id.space_a).setVisibility(View.GONE);
        if(findViewById(R.id.space_b)!=null)findViewById(R.id.space_b).setVisibility(View.GONE);
        if(findViewById(R.id.space_c)!=null)findViewById(R.id.space_c).setVisibility(View.GONE);

        findViewById(R.id.sd_photo).setVisibility(View.GONE);
        findViewById(R.id.sd_icon).setVisibility(View.GONE);
        findViewById(R.id.sd_video).setVisibility(View.GONE);
        findViewById(R.id.sd_brow).setVisibility(View.GONE);

    }

    private void F_HideControl()
    {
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
     * Shows f_id on the view at once and e_id after 300 ms, through the main-thread H_DrawIcon. A
     * second tap within that time posts a second restore.
     */
    private void F_DispIcon(final int f_id,final int e_id, final int Ctrl_id )
    {

        findViewById(Ctrl_id).setBackgroundResource(f_id);
         Runnable F_DrawIcon = new Runnable() {
            @Override
            public void run() {

                findViewById(Ctrl_id).setBackgroundResource(e_id);

            }
        };
        H_DrawIcon.postDelayed(F_DrawIcon,300);

    }
    Handler H_DrawIcon = new Handler();
}
