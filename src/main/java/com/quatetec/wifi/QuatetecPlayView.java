/*
 * Full-screen activity that shows a Wi-Fi camera's JPEG stream and, when control is switched on,
 * sends stick commands back to the device. Frames arrive through EventBus into FrameQueue; a video
 * thread drains that queue at a 25 fps target, shows each frame in the single or split views,
 * keeps a copy for snapshots and, while recording, passes frames through RecordQueue to a record
 * thread that writes them to native video saving at about 30 fps. While control power is on, a
 * handler builds an 11-byte command from the two MyRockeView sticks every 40 ms, and the right
 * stick can be driven by the gravity or accelerometer sensor. onResume starts the listener threads
 * only when the phone is on the target Wi-Fi network, and onPause stops the threads, queues,
 * recording and command sending.
 */
package com.quatetec.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.joyhonest.wifination.wifination;
import com.dormenix.wifi_camera.Brow_Select;
import com.dormenix.wifi_camera.MainActivity;
import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.MyRockeView;
import com.dormenix.wifi_camera.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Also acts as the click listener for the power, gyro and mode buttons, and as the sensor listener
 * that feeds tilt into the direction stick.
 */
public class QuatetecPlayView extends Activity implements View.OnClickListener ,  SensorEventListener {

    private WifiManager wifi_service;

    /**
     * Created in onCreate on the UI thread; it is handed to the command listener thread and used
     * to cancel the FPS, queue and record runnables.
     */
    private Handler mHandler = null;

    private LinearLayout SD_LineLayout;
    private LinearLayout Menu_LinerLayout;
    private LinearLayout Plane_Control;
    private LinearLayout Control_lineLayout;
    private Button btn_3D;
    private Button btn_Record;
    private Button btn_Snap;
    private Button btn_exit;
    private Button btn_mode;
    private Button btn_brow;

    private ImageView singleImgVeiw;
    private ImageView leftImgVeiw;
    private ImageView rightImgVeiw;

    private ImageView Wifi_Rssi_ImgView;

    private Button Btn_Gay;
    private Button Btn_Power;


    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * false keeps the engine role on the RockedLeft view and true swaps the two roles, through
     * F_SetLeft(!bMode).
     */
    private boolean bMode = false;
    /**
     * Low-pass filtered accelerometer values, updated only for TYPE_ACCELEROMETER events and
     * zeroed on each power-on so the filter restarts from rest.
     */
    private float[] gravity;
    /**
     * Created in acquireWakeLock and set back to null on release, so each onStart gets a new lock.
     */
    private PowerManager.WakeLock mWakeLock;
    private UDPListenThread mUDPListerThread = null;
    private UDPCMDListenThread mUDPCMDListerThread = null;

    private boolean reconnect = false;
    /**
     * Filled by the EventBus subscriber and drained by the video thread; 10000 is only the
     * capacity, because the video thread drops backlog frames to keep it short.
     */
    private BlockingQueue<byte[]> FrameQueue = new ArrayBlockingQueue<byte[]>(10000);
    /**
     * Filled by takeFrame while recording in real mode and drained by VideoRecordThread.
     */
    private BlockingQueue<byte[]> RecordQueue = new ArrayBlockingQueue<byte[]>(10000);
    private boolean b3D = false;
    private boolean b3Dbak = false;
    private boolean isRunning = false;
    /**
     * Picks the pacing branch in the video thread; with false, any backlog above one frame is cut
     * by dropping one frame per pass.
     */
    private boolean haveQueue = false;      //queue and no queue logic
    /**
     * Target time in milliseconds for the current video pass, recomputed each pass from
     * SET_FRAME_RATE and the queue size.
     */
    private long iFrameInteval = 40;            //set play fram Rate
    private int iFrameCount = 0;
    private int queueSize = 16;               //set queue size
    /**
     * Written on the video thread and read on the UI thread by the snapshot button, so the latest
     * frame copy is seen across threads.
     */
    private volatile byte[] tmpBuffer = null;
    /**
     * Latest frame without its last two bytes, kept for recording when isRealMode is false.
     */
    private byte[] videoBuffer = null;
    /**
     * True while recording; it is read by the video thread and by VideoRecordThread, whose loop
     * ends once it is false.
     */
    private boolean video = false;

    /**
     * Passed to the command listener thread through setSending when that thread is created.
     */
    private byte[] startbuffer = {0x42, 0x76};
    private byte[] endbuffer = {0x42, 0x77};
    /**
     * Eight bytes, left as initialised unless appKeyString holds something other than "0".
     */
    private byte[] tmpKey = {0, 0, 0, 0, 0, 0, 0, 0};
    private Handler Handler_2Hz;


    int getFirstFrameTimeoutCount = 0;
    int iRetryCount = 0;
    boolean firstDevice = false;
    boolean isFirstFrame = true;

    /**
     * Set by the first received frame; the record button refuses to start until then.
     */
    boolean isConnect = false;
    /**
     * true sends recorded frames through RecordQueue; false makes the record loop write
     * videoBuffer on every pass.
     */
    private boolean isRealMode = true;

    private boolean wifiConnect= false;

    /**
     * Replaced in onCreate; is_connect checks the current Wi-Fi SSID against this value.
     */
    private  String DEFAULT_SSID = "SNC7300-SW-102";



    private boolean bconnect=false;

    private String appKeyString;
    String sssid;

    /**
     * Gates F_SentCmd and the gyro button; toggled by the power button and cleared in onPause.
     */
    private boolean bControlPowerOn = false;
    /**
     * True while the sensor drives the direction stick.
     */
    private boolean bGay = false;


    private MyRockeView RockedLeft = null; //左手的摇杆控件
    private MyRockeView RockedRight = null; //右手的摇杆控件


    /**
     * 25 fps gives 1000 / 25 = 40 ms per frame, and the halved interval used by the video thread
     * is 20 ms.
     */
    final private int SET_FRAME_RATE = 25;


    /**
     * 定时发送指令
     * */
    Handler H_Send = new Handler();
    /**
     * Reposts itself every 40 ms, so 25 commands a second go out while it stays posted;
     * F_PowerOn(true) posts it and F_PowerOn(false) removes it.
     */
    Runnable R_Send = new Runnable() {
        @Override
        public void run() {
            F_SentCmd();
            H_Send.postDelayed(this, 40); // 40ms发一个
        }
    };


    /**
     * Accuracy changes are ignored; only the values in onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Sets up native playback, the full-screen window, views and listeners, picks a sensor,
     * resolves the target SSID, applies the initial single view and stick layout, starts the
     * signal poll and registers for EventBus frames; listener threads start later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quatetec_play_view);

        SD_LineLayout = (LinearLayout)findViewById(R.id.SD_LineLayout);
        Control_lineLayout = (LinearLayout)findViewById(R.id.Control_lineLayout);


        wifi_service =  (WifiManager) getSystemService(WIFI_SERVICE);


        // Native stream setup runs before any view work; the arguments are passed as they stand,
        // and back() ends playback with naStop.
        wifination.naSetIcType(2);
        wifination.naInit(" ");
        wifination.naPlay();

        MyApp.getInstance().F_CreateLocalDir();



        // nWifiLevel is set to -1, which matches no level, so the first signal poll always sets an
        // icon.
        gravity = new float[3];
        gravity[0] = 0; //左 右
        gravity[1] = 0; //前 后
        gravity[2] = 0; //上 下
        nWifiLevel = -1;

        // Keeps the screen on and hides the status and navigation bars on both the window and the
        // root layout, so the video fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Window _window = getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();
        params.systemUiVisibility=View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LOW_PROFILE|
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        _window.setAttributes(params);
        findViewById(R.id.Layout_BB).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LOW_PROFILE|
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);




        Menu_LinerLayout = (LinearLayout) findViewById(R.id.Menu_LinearLayout);

        btn_3D = (Button) findViewById(R.id.Play_3D_Btn);
        btn_Record = (Button) findViewById(R.id.Play_Rectord_Btn);
        btn_Snap = (Button) findViewById(R.id.Play_Photo_Btn);
        btn_brow = (Button) findViewById(R.id.Brow_Btn);
        btn_exit = (Button) findViewById(R.id.Play_Quit_Btn);
        Btn_Gay = (Button) findViewById(R.id.button_Gay);
        btn_mode = (Button) findViewById(R.id.btn_mode);
        Btn_Power = (Button) findViewById(R.id.button_Power);
        Btn_Power.setOnClickListener(this);
        Btn_Gay.setOnClickListener(this);
        btn_mode.setOnClickListener(this);

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        if (mSensorManager == null)
            Log.d("PlayerActivity", "deveice not support SensorManager");
        else
        {
            // TYPE_GRAVITY is preferred and the accelerometer is the fallback; onSensorChanged
            // handles both types, and mSensor stays null if the device has neither.
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (mSensor == null)
            {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // The empty listener makes the menu clickable, so taps on its background are consumed by
        // it.
        Menu_LinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Wifi_Rssi_ImgView = (ImageView) findViewById(R.id.Wifi_Rssi_view);
        Plane_Control = (LinearLayout) findViewById(R.id.Plane_Control);
        singleImgVeiw = (ImageView) findViewById(R.id.singleImgVeiw);

        leftImgVeiw = (ImageView) findViewById(R.id.leftImgVeiw);
        rightImgVeiw = (ImageView) findViewById(R.id.rightImgVeiw);



        // A tap on any of the three video views toggles the menu.
        singleImgVeiw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideMenuTitle();
            }
        });

        leftImgVeiw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideMenuTitle();
            }
        });
        rightImgVeiw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideMenuTitle();
            }
        });

        singleImgVeiw.setBackgroundResource(R.mipmap.xby_back);
        F_HideSD_Icon();


        mHandler = new Handler();


        // A key other than "0" would be copied into tmpKey and must then be at most eight bytes,
        // or arraycopy throws.
        appKeyString = "0";
        if (!appKeyString.equals("0")) {

            byte[] key = appKeyString.getBytes();
            System.arraycopy(key, 0, tmpKey, 0, key.length);
        }
        // With bconnect false the target becomes the SSID the phone is on at creation with its
        // quotes removed, for example "\"Cam\"" becomes Cam.
        sssid = "SNC7300-AP-SA2";
        if (bconnect) {
            if (sssid != "")
                DEFAULT_SSID = sssid;
        } else {
            WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
            String strSSID = mWifiInfo.getSSID();
            if (strSSID != "")
                DEFAULT_SSID = strSSID.replace("\"", "");
        }


        // Each press flips b3D and F_Set3D applies it to the views and the button image.
        btn_3D.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                b3D = !b3D;
                F_Set3D(b3D);

            }

        });
        btn_Snap.setOnClickListener(imgBtnSnapshotClickListener);
        btn_Record.setOnClickListener(imgBtnVideoClickListener);
        btn_brow.setOnClickListener(browClickListener);

        // Starts in the single view with the engine role on the RockedLeft view.
        F_Set3D(false);
        F_SetLeft(true);


        // The first signal poll runs after 10 ms; runnable_2Hz then reposts itself every 500 ms.
        Handler_2Hz = new Handler();
        Handler_2Hz.postDelayed(runnable_2Hz, 10);

        // Must match the unregister in onDestroy, or the subscriber keeps receiving frames for a
        // finished activity.
        EventBus.getDefault().register(this);

    }

    /**
     * Stops native playback and the signal poll before going back to MainActivity; the slide
     * animation is set after finish() so it applies to this transition.
     */
    private void back() {

        wifination.naStop();
        Handler_2Hz.removeCallbacks(runnable_2Hz);
        Intent intent2 = new Intent();
        intent2.setClass(QuatetecPlayView.this,MainActivity.class);
        startActivity(intent2);
        QuatetecPlayView.this.finish();
        QuatetecPlayView.this.overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_down);
    }

    /**
     * Unregisters from EventBus first so no frame reaches the queue during teardown, then swaps in
     * another layout and drops the snapshot and browse listeners.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        setContentView(R.layout.activity_test);
        imgBtnSnapshotClickListener = null;
        browClickListener = null;
        super.onDestroy();
        System.gc();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Order matters: command sending and listener threads stop first, then isRunning goes false so
     * the video loop can end before it is awaited.
     */
    @Override
    public synchronized void onPause() {


        bControlPowerOn = false;
        F_PowerOn(false);
        StopListenThread();
        releaseWakeLock();
        isRunning = false;

        // Waits up to about 10 s for the video loop to see isRunning false; Thread.interrupted()
        // clears any interrupt status of the calling thread.
        if (mVideoThread != null) {
            WaitForThreadStop(mVideoThread);
            Thread.interrupted();
            mVideoThread = null;
        }
        // Queues are emptied so frames from before the pause are neither shown nor recorded after
        // resume.
        FrameQueue.clear();
        RecordQueue.clear();
        System.gc();
        if (mHandler != null) {
            mHandler.removeCallbacks(VideoRecordThread);
            mHandler.removeCallbacks(setFPSRunnable);
            mHandler.removeCallbacks(setQueueRunnable);
        }
        // Stops native saving if a recording was on; clearing video also ends the
        // VideoRecordThread loop on its next check.
        if (video) {
            wifination.naStopSaveVideo();
        }
        video = false;
        super.onPause();

    }


    /**
     * Takes the wake lock and sets isRunning so a video thread started in onResume keeps looping.
     */
    @Override
    public synchronized void onStart() {
        super.onStart();
        acquireWakeLock();
        isRunning = true;

    }


    /**
     * Sets isRunning before StartUDPListenThread so the new video loop does not exit at once;
     * without the device network only a toast is shown.
     */
    @Override
    protected void onResume() {

        super.onResume();
        isRunning = true;
        if (is_connect()) {
            StartUDPListenThread(true);
        } else {
            Toast.makeText(getApplicationContext(),"Please connect device!!", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Only the first key-down of Back calls back() and is consumed; repeats, key-ups and other
     * keys go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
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
     * Polls every 50 ms up to 200 times, about 10 s, and returns true only if the thread ended
     * within that time; an interrupt during a sleep is logged and polling goes on.
     */
    private boolean WaitForThreadStop(Thread mThread) {
        boolean bThreadStop = false;
        int WaitCount = 0;
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mThread.isAlive() == false) {
                bThreadStop = true;
                break;
            }
            WaitCount++;
            if (WaitCount >= 200) {
                bThreadStop = false;
                break;
            }
        }
        return bThreadStop;
    }


    /**
     * Each thread is told to stop, awaited and then set to null, so the next StartUDPListenThread
     * creates a fresh one.
     */
    private void StopListenThread() {
        if (mUDPListerThread != null) {
            mUDPListerThread.setRunning(false);


            mHandler.removeCallbacks(setFPSRunnable);
            mHandler.removeCallbacks(setQueueRunnable);
            WaitForThreadStop(mUDPListerThread);
            mUDPListerThread = null;
        }
        if (mUDPCMDListerThread != null) {
            mUDPCMDListerThread.setRunning(false);
            WaitForThreadStop(mUDPCMDListerThread);
            mUDPCMDListerThread = null;
        }
    }

    /**
     * Sets wifiConnect on a match but never clears it; the return value alone decides whether
     * onResume starts the listeners.
     */
    private boolean is_connect() {
        boolean ready_for_startlisten_thread = true;

        if (isConnectToDevice(DEFAULT_SSID)) //判断设备是否已经连接上
        {
            wifiConnect = true;
        } else {
            ready_for_startlisten_thread = false;
        }
        return ready_for_startlisten_thread;
    }





    /**
     * does it connect to device
     */
    private boolean isConnectToDevice(String SSID) {
        boolean bIsWifiConnect = false;
        WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        String strSSID = mWifiInfo.getSSID();
        // The SSID reported by Wi-Fi is quoted, so a leading quote removes the first and last
        // characters, for example "\"Cam\"" becomes Cam.
        if ((strSSID != null) && (strSSID.equals("") == false)) {
            if ((strSSID.substring(0, 1).equals("\"")) == true) {
                strSSID = strSSID.substring(1, strSSID.length() - 1);
            }
            // contains is a substring match, so a target of Cam also accepts Cam-2.
            if (strSSID.contains(SSID)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager
                        .getActiveNetworkInfo();
                // The SSID match is not enough; the active network must also be Wi-Fi.
                if ((mNetworkInfo != null)
                        && (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) { //判断是否使用WIFI连接的
                    bIsWifiConnect = true;
                }
            } else {
                return false;
            }
        }
        return bIsWifiConnect;
    }




    /**
     * A lock is only created when none is held, so repeated onStart calls take one lock, tagged
     * with the class name.
     */
    private void acquireWakeLock() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * Setting the field to null after release lets acquireWakeLock create a new lock on the next
     * start.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }


    /**
     * Starts the frame listener and video thread, then the command listener, each only when no
     * live thread of that kind exists.
     */
    private void StartUDPListenThread  (boolean type)  {
        if (appKeyString.equals("0") || reconnect == true) {
            // FrameQueue is cleared before the video thread starts so it begins on fresh frames.
            if (mUDPListerThread == null || !mUDPListerThread.isAlive()) {

                mUDPListerThread = new UDPListenThread();
                mUDPListerThread.setType(type);
                mUDPListerThread.setRunning(true);
                mUDPListerThread.start();
                FrameQueue.clear();
                runVideoThread();
                // Start time for the frame counter that setFPSRunnable resets.
                start_time = System.currentTimeMillis();
            }
        }
        // The second setSending flag is true when appKeyString is "0" or reconnect is set, and
        // false otherwise.
        if (mUDPCMDListerThread == null || !mUDPCMDListerThread.isAlive()) {
            mUDPCMDListerThread = new UDPCMDListenThread(mHandler);
            if (appKeyString.equals("0"))
                mUDPCMDListerThread.setSending(true, true, startbuffer);
            else if (reconnect)
                mUDPCMDListerThread.setSending(true, true, startbuffer);
            else
                mUDPCMDListerThread.setSending(true, false, startbuffer);
            mUDPCMDListerThread.setRunning(true);
            mUDPCMDListerThread.start();
        }
    }


    /**
     * Runs for each EventBus post with this tag; any frame resets the first-frame timeout and
     * retry counters and marks the device connected, which enables recording.
     */
    @Subscriber(tag = "MSG_TYPE_JEPG_BUFFER")
    private void _OnReceiverJpegData(byte[] jpgBuffer) {
        FrameQueue.add(jpgBuffer);
        getFirstFrameTimeoutCount = 0;
        iRetryCount = 0;
        firstDevice = true;
        isConnect = true;

    }


    /**
     * Set to null in onPause after the loop ends, so runVideoThread can create a new one.
     */
    private Thread mVideoThread = null;

    private void runVideoThreadA() {
        mUDPListerThread.setPriority(Thread.MAX_PRIORITY);
        if (mVideoThread == null) {
            mVideoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {
                    }

                }
            });
            mVideoThread.start();
        }
    }

    /**
     * Raises the frame listener's priority and starts one video loop that runs while isRunning is
     * true.
     */
    private void runVideoThread() {
        mUDPListerThread.setPriority(Thread.MAX_PRIORITY);
        if (mVideoThread == null) {
            mVideoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning) {

                        // now_time marks the start of this pass; setFPSRunnable also copies it
                        // into start_time.
                        now_time = System.currentTimeMillis();
                        // With no frame listener the loop sleeps 10 ms and checks again.
                        if (mUDPListerThread == null) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;

                        }



                        // With a queue: 2 or fewer frames give 40 ms, up to queueSize (16) frames
                        // give 20 ms, and above 16 one frame is dropped and 40 ms is used.
                        if (haveQueue) {
                            iQueneSize = FrameQueue.size();
                            if (iQueneSize <= 2) {
                                iFrameInteval = 1000L / SET_FRAME_RATE;
                            } else if (iQueneSize <= queueSize) {
                                iFrameInteval = 1000L / SET_FRAME_RATE / 2;
                            } else if (iQueneSize > queueSize) {
                                takeFrame();
                                iFrameInteval = 1000L / SET_FRAME_RATE;
                            }
                        } else {
                            // Without a queue the target is always 20 ms; with 3 frames waiting,
                            // one is taken and dropped here, the next is shown below and 1 is
                            // left.
                            iQueneSize = FrameQueue.size();
                            if (iQueneSize <= 1) {
                                iFrameInteval = 1000L / SET_FRAME_RATE / 2;//Set frame interval
                            } else if (iQueneSize > 1) {

                                takeFrame();
                                iFrameInteval = 1000L / SET_FRAME_RATE / 2;//Set frame interval

                            }
                        }

                        // Frames dropped above still pass through takeFrame, so they update the
                        // snapshot copy and are recorded; null means the queue was empty and
                        // nothing is shown.
                        byte[]  jpgBuffer  = takeFrame();
                        iQueneSize = FrameQueue.size();

                        if (jpgBuffer != null)
                            show1(jpgBuffer);

                        // Remaining time is the target minus the time this pass took, for example
                        // 20 - 35 = -15 ms.
                        iFrameInteval = iFrameInteval - (System.currentTimeMillis() - now_time);

                        // Once gl_bStartQueue is set, each overrun is added to countervail_time;
                        // the -15 ms example adds 15.
                        if (gl_bStartQueue == true) {
                            if (iFrameInteval <= 0) {
                                countervail_time = countervail_time + (int) Math.abs(iFrameInteval);
                            }
                        }

                    }

                }
            });
            mVideoThread.start();
        }
    }


    /**
     * Decodes on the calling thread and only touches views on the UI thread; a buffer that does
     * not decode shows nothing.
     */
    public void show1(final byte[] showbuffer) {
        final Bitmap bm = BitmapFactory.decodeByteArray(showbuffer, 0, showbuffer.length);
        if(bm != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    BitmapDrawable bb = (BitmapDrawable) singleImgVeiw.getDrawable();
                    Bitmap bbb = null;

                    if (bb != null) {
                        bbb = bb.getBitmap();
                    }
                    singleImgVeiw.setImageBitmap(bm);

                    // All three views get the same bitmap, so switching between single and 3D view
                    // needs no new frame.
                    leftImgVeiw.setImageBitmap(bm);
                    rightImgVeiw.setImageBitmap(bm);

                    if (bbb != null && !bbb.isRecycled()) {
                    }
                }
            });
        }

    }



    /**
     * control 3d start
     */
    private void F_Set3D(boolean b) {
        // 3D hides the single view and shows the left and right views side by side; the button
        // image follows the state.
        b3D = b;
        if (b3D) {
            singleImgVeiw.setVisibility(View.GONE);
            leftImgVeiw.setVisibility(View.VISIBLE);
            rightImgVeiw.setVisibility(View.VISIBLE);
            btn_3D.setBackgroundResource(R.mipmap.r3d);

        } else {
            singleImgVeiw.setVisibility(View.VISIBLE);
            leftImgVeiw.setVisibility(View.GONE);
            rightImgVeiw.setVisibility(View.GONE);
            btn_3D.setBackgroundResource(R.mipmap.w3d);
        }

    }

    /**
     * Written by the video thread and setFPSRunnable.
     */
    long start_time;
    long show_time;
    long now_time;


    /**
     * Takes one frame for display, keeps a copy for snapshots and, while recording, passes a
     * shortened copy on for the record thread; returns null when the queue is empty or any
     * exception occurs.
     */
    public byte[] takeFrame() {
        // Checking isEmpty first means take never blocks the video loop.
        boolean empty = FrameQueue.isEmpty();
        try {
            if (empty == false) {
                byte[] frame = FrameQueue.take();
                // The snapshot button writes tmpBuffer on the UI thread, so it gets its own copy
                // rather than the queued array.
                byte[] copy = new byte[frame.length];
                System.arraycopy(frame, 0, copy, 0, frame.length);
                tmpBuffer = copy;
                // The free-space checks here only stop native saving; the video flag stays set
                // until VideoRecordThread's own check clears it.
                if (video) {
                    long size = getSDCardFreeSize();
                    if (size > 0 && size <= 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(QuatetecPlayView.this.getApplicationContext(), "storage space less no record", Toast.LENGTH_SHORT).show();

                            }
                        });

                        wifination.naStopSaveVideo();
                    } else if (size == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(QuatetecPlayView.this.getApplicationContext(), "storage check mount sd", Toast.LENGTH_SHORT).show();
                            }
                        });
                        wifination.naStopSaveVideo();
                    }
                    if (frame.length >= 2) {

                        // The last two bytes of the frame are left out of the recorded copy. A
                        // frame shorter than two bytes is not recorded, and a full record queue
                        // drops the copy; the frame is still shown.
                        byte[] recordBitmap = new byte[frame.length - 2];
                        System.arraycopy(frame, 0, recordBitmap, 0, frame.length - 2);

                        // In real mode each copy is queued; otherwise only the latest copy is kept
                        // in videoBuffer and the record loop writes that on every pass.
                        if (isRealMode) {
                            RecordQueue.offer(recordBitmap);
                        } else {
                            videoBuffer = new byte[recordBitmap.length];
                            System.arraycopy(recordBitmap, 0, videoBuffer, 0, recordBitmap.length);
                        }

                    }
                }


                // Counts frames taken since setFPSRunnable last reset it.
                iFrameCount++;
                return frame;
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e1) {

        }
        return null;
    }

    /**
     * Returns available space on external storage in whole megabytes, or 0 when it is not mounted.
     */
    public long getSDCardFreeSize() {
        long size = 0;

        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
            File pathFile = Environment.getExternalStorageDirectory();
            StatFs statfs = new StatFs(pathFile.getPath());
            long nTotalBlocks = 0;
            long nBlocSize = 0;
            long nAvailaBlock = 0;
            long nFreeBlock = 0;
            long nSDTotalSize = 0;
            long nSDFreeSize = 0;

            nTotalBlocks = statfs.getBlockCountLong();
            nBlocSize = statfs.getBlockSizeLong();
            nAvailaBlock = statfs.getAvailableBlocksLong();
            nFreeBlock = statfs.getFreeBlocksLong();


            nSDTotalSize = nTotalBlocks * nBlocSize / 1024 / 1024; // 计算总空间大小（MB）
            // Integer division rounds down: 1000 available blocks of 4096 bytes is 4,096,000
            // bytes, which gives 3 MB; anything below 1 MB gives 0, the same as unmounted storage.
            nSDFreeSize = nAvailaBlock * nBlocSize / 1024 / 1024; // 计算 SD 卡的空闲大小（MB）
            size = nSDFreeSize;
        }

        return size;
    }


    /**
     * INVISIBLE keeps the menu's space in the layout, so the video views do not move when it
     * toggles.
     */
    private void HideMenuTitle() {
        if (Menu_LinerLayout.getVisibility() == View.VISIBLE) {
            Menu_LinerLayout.setVisibility(View.INVISIBLE);
        } else {
            Menu_LinerLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The mirror button is always hidden; for customers other than CUS_JH the SD and control rows
     * are hidden and SPA_3 shown, and for customers other than CUS_XBY the views also get a
     * placeholder image.
     */
    private void F_HideSD_Icon() {
        findViewById(R.id.btn_Mirror).setVisibility(View.GONE);
        if (MyApp.N_CUSTOMER != MyApp.CUS_JH) {
                SD_LineLayout.setVisibility(View.INVISIBLE);
                Control_lineLayout.setVisibility(View.GONE);
                findViewById(R.id.SPA_1).setVisibility(View.GONE);
                findViewById(R.id.SPA_2).setVisibility(View.GONE);
                findViewById(R.id.SPA_3).setVisibility(View.VISIBLE);
                if(MyApp.N_CUSTOMER !=MyApp.CUS_XBY) {
                    singleImgVeiw.setImageResource(R.mipmap.mainbackgound);
                    rightImgVeiw.setImageResource(R.mipmap.mainbackgound);
                    leftImgVeiw.setImageResource(R.mipmap.mainbackgound);
                }
        }else {
            findViewById(R.id.SPA_3).setVisibility(View.GONE);
        }

    }



    /**
     * Handles the power, gyro and mode buttons by view id; other buttons have their own listeners
     * set in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_Power:
                bControlPowerOn = !bControlPowerOn;
                F_PowerOn(bControlPowerOn);
                break;
            case R.id.button_Gay:
                // The gyro toggle only works while control power is on; turning it on makes the
                // direction stick follow the sensor, turning it off stops the sensor and recentres
                // the stick.
                if (bControlPowerOn) {
                    bGay = !bGay;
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
                break;
            case R.id.btn_mode:
                // If the sensor drives the direction stick, it is detached before F_SetLeft swaps
                // the roles and reattached afterwards, so the tilt input follows whichever view
                // holds the direction role.
                bMode = !bMode;
                if (bMode) {
                    btn_mode.setBackgroundResource(R.mipmap.mode_h_hd);
                } else {
                    btn_mode.setBackgroundResource(R.mipmap.mode_hd);
                }
                if (bGay)
                {
                    mSensorManager.unregisterListener(this);
                    RockedRight.F_ReasetDir();
                    RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
                }
                F_SetLeft(!bMode);
                if (bGay)
                {
                    RockedRight.F_SetType(MyRockeView.TYPE_Direction_Acceleration);
                    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
        }

    }


    /**
     * Both sensor types end up as values times 100, cut to int, passed to the direction stick.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor == null)
            return;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Each step keeps 80% of the old value and adds 20% of the new one: from 0 with a
            // reading of 9.8, the next value is 1.96, sent as 196.
            final float alpha = 0.8f;
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            int x = (int) (gravity[0] * 100);
            int y = (int) (gravity[1] * 100);
            int z = (int) (gravity[2] * 100);
            RockedRight.F_Calculator_Acceleration(x, y, z);
        }
        else if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
        {
            // Gravity values are already filtered by the platform, so they are only scaled, for
            // example 9.81 becomes 981.
            int x = (int) (event.values[0] * 100);
            int y = (int) (event.values[1] * 100);
            int z = (int) (event.values[2] * 100);
            RockedRight.F_Calculator_Acceleration(x, y, z );
        }
    }


    /**
     * b true puts the engine role on the RockedLeft view and direction on RockedRight; false swaps
     * the views while keeping the roles.
     */
    private void F_SetLeft(boolean b)
    {
        int nX1 = 0, nY1 = 0, nX2 = 0, nY2 = 0;
        boolean bL = false;
        // On the first call RockedLeft is null, so there are no positions to carry over.
        if(RockedLeft  != null)
        {
            nX1 = RockedLeft.F_GetX();
            nY1 = RockedLeft.F_GetY();
            nX2 = RockedRight.F_GetX();
            nY2 = RockedRight.F_GetY();
            bL = true;
        }
        if(b==true)
        {
            RockedLeft = (MyRockeView)findViewById(R.id.RockedLeft);
            RockedRight = (MyRockeView)findViewById(R.id.RockedRight);
            RockedLeft.F_SetType(MyRockeView.Type_Engine);
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
        }else
        {
            // The fields now hold the opposite views, so RockedLeft always means the engine stick
            // and RockedRight the direction stick, whichever side they are on.
            RockedRight = (MyRockeView)findViewById(R.id.RockedLeft);
            RockedLeft = (MyRockeView)findViewById(R.id.RockedRight);
            RockedLeft.F_SetType(MyRockeView.Type_Engine);
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);

        }
        // Positions read by role before the swap are written back by role, so stick values follow
        // their role to the other side.
        if(bL)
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
     * On, it resets the tilt filter and the engine stick, shows the controls and starts the 40 ms
     * command loop; off, it hides the controls, stops the gyro mode and sensor and removes the
     * command loop.
     */
    private void F_PowerOn(boolean b)
    {
        if(b){
            gravity[0] = 0;
            gravity[1] = 0;
            gravity[2] = 0;
            Plane_Control.setVisibility(View.VISIBLE);
            RockedLeft.F_ReasetEngine();

            H_Send.post(R_Send);

            Btn_Power.setBackgroundResource(R.mipmap.control_off_hd);


        }else {
            Plane_Control.setVisibility(View.INVISIBLE);
            bGay = false;
            RockedRight.F_ReasetDir();
            RockedRight.F_SetType(MyRockeView.TYPE_Direction_Manual);
            mSensorManager.unregisterListener(this);
            H_Send.removeCallbacks(R_Send);
            Btn_Gay.setBackgroundResource(R.mipmap.gyroscope_hd);
            Btn_Power.setBackgroundResource(R.mipmap.control_on_hd);
        }
    }


	/**
	 * Sends nothing unless control power is on, so a pending R_Send tick after power-off has no
	 * effect.
	 */
	private void F_SentCmd()  {
		if (bControlPowerOn)
		{
			byte[] cmd = new byte[20];
			int X2 = RockedRight.F_GetX();
			int Y2 = RockedRight.F_GetY();
			int X_ADJ1 = RockedLeft.F_GetAdjX();
			int X_ADJ2 = RockedRight.F_GetAdjX();
			int Y_ADJ2 = RockedRight.F_GetAdjY();
			int X1 = RockedLeft.F_GetX();
			int Y1 = RockedLeft.F_GetY();
			int idx  = 0;
			// Layout: 0x66, direction X and Y, engine Y and X, three adjustment values, 0x04, the
			// checksum byte and 0x99; the int casts to byte keep the low 8 bits, so 200 goes out
			// as 0xC8.
			cmd[idx++] = 0x66;
			cmd[idx++] = (byte) X2;
			cmd[idx++] = (byte) Y2;
			cmd[idx++] = (byte) Y1;
			cmd[idx++] = (byte) X1;
			cmd[idx++] = (byte) X_ADJ2;
			cmd[idx++] = (byte) Y_ADJ2;
			cmd[idx++] = (byte) X_ADJ1;
			// 0x04 is the last byte under the checksum; if bytes 1 to 7 were all zero the checksum
			// byte would also be 0x04.
			cmd[idx++] = 0x04;
			// XOR checksum over bytes 1..8
			cmd[idx++] = (byte) ((cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5] ^ cmd[6] ^ cmd[7] ^cmd[8]) &255);
			cmd[idx++] = (byte) 0x99;
            // idx is 11 here, so only the first 11 bytes of the 20-byte buffer are sent.
            wifination.naSentCmd(cmd,idx);
		}
	}


    /**
     * Maps RSSI to four icon levels and changes the image only when the level changes.
     */
    private Runnable runnable_2Hz = new Runnable() {
        public void run() {
            if (wifi_service != null) {
                WifiInfo info = wifi_service.getConnectionInfo();
                // Below -70 gives level 1, -70 to -56 gives 2, -55 to -46 gives 3, and -45 or
                // higher gives 4; for example -60 shows wifi_s2.
                int rssi = info.getRssi();

                if (rssi < -70 ) {
                    if (nWifiLevel != 1) {
                        nWifiLevel = 1;
                        Wifi_Rssi_ImgView.setBackgroundResource(R.mipmap.wifi_s1);
                    }
                } else if (rssi < -55) {
                    if (nWifiLevel != 2) {
                        nWifiLevel = 2;

                        Wifi_Rssi_ImgView.setBackgroundResource(R.mipmap.wifi_s2);
                    }
                } else if (rssi < -45) {
                    if (nWifiLevel != 3) {
                        nWifiLevel = 3;
                        Wifi_Rssi_ImgView.setBackgroundResource(R.mipmap.wifi_s3);
                    }
                } else if (nWifiLevel != 4) {
                    nWifiLevel = 4;
                    Wifi_Rssi_ImgView.setBackgroundResource(R.mipmap.wifi_s4);
                }
            }
            // Reposting every 500 ms gives the 2 Hz rate. back() and the browse button remove
            // this callback.
            Handler_2Hz.postDelayed(runnable_2Hz, 500);
        }
    };



    /**
     * The initial 4 is overwritten with -1 in onCreate before the first poll.
     */
    private int nWifiLevel = 4;
    /**
     * Queue size seen by the video thread on its last read.
     */
    int iQueneSize = 0;
    /**
     * Sum of overruns in milliseconds, collected once gl_bStartQueue is set.
     */
    int countervail_time = 0;
    boolean gl_bStartQueue = false;
    /**
     * When run, it only enables the overrun sum in the video loop.
     */
    private Runnable setQueueRunnable = new Runnable() {

        @Override
        public void run() {
            gl_bStartQueue = true;
        }
    };

    /**
     * Resets the frame counter and reposts itself every 1000 ms, so iFrameCount counts frames per
     * second while it is posted.
     */
    private Runnable setFPSRunnable = new Runnable() {
        @Override
        public void run() {
            iFrameCount = 0;
            start_time = now_time;
            mHandler.postDelayed(setFPSRunnable, 1000);
        }

    };






    /**
     * Writes the latest full frame bytes unchanged to a file named by the current time, such as
     * 2024-05-01-12-30-45.jpg, in the local photo folder.
     */
    private View.OnClickListener imgBtnSnapshotClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ( tmpBuffer != null) {
                Date curDate = new Date(System.currentTimeMillis());

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

                String str = formatter.format(curDate);


                String path = MyApp.getInstance().sLocalPhoto + "/" + str + ".jpg";

                File outFile = new File(path);
                MyApp.getInstance().F_PhotoMusic();
                try (FileOutputStream osw = new FileOutputStream(outFile)) {
                    osw.write(tmpBuffer);
                    osw.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Clearing the copy means the next snapshot needs a frame that arrives after this
                // one.
                tmpBuffer = null;
            } else {
                Toast.makeText(getApplicationContext(),"Please connect device !!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Stops any recording first, then the signal poll, and opens the local photo browser in place
     * of this activity.
     */
    private View.OnClickListener browClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (video) {
                video = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(VideoRecordThread);
                }
                btn_Record.setBackgroundResource(R.mipmap.vedio_hd);
                wifination.naStopSaveVideo();}

                Handler_2Hz.removeCallbacks(runnable_2Hz);
                MyApp.getInstance().nBrow_Type = MyApp.Brow_Local_Photos;
                Intent intent = new Intent();
                intent.setClass(QuatetecPlayView.this,Brow_Select.class);
                startActivity(intent);
                QuatetecPlayView.this.finish();

        }
    };






    /**
     * Toggles recording only once a frame has arrived; starting names an .mp4 by the current time,
     * begins native saving and starts the write loop on its own thread.
     */
    private View.OnClickListener imgBtnVideoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isConnect) {
                if (video) {
                    video = false;
                    if (mHandler != null)
                        mHandler.removeCallbacks(VideoRecordThread);
                    btn_Record.setBackgroundResource(R.mipmap.vedio_hd);
                    wifination.naStopSaveVideo();
                } else {

                    Date curDate = new Date(System.currentTimeMillis());

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

                    String str = formatter.format(curDate);

                    String path = MyApp.getInstance().sLocalVideo + "/" + str + ".mp4";
                    // video must be true before the thread starts, or its loop would exit at once.
                    video = true;
                    btn_Record.setBackgroundResource(R.mipmap.vedio_hd_r);
                    wifination.naSaveVideo(path);
                    Thread t = new Thread(VideoRecordThread);
                    t.start();
                }
            } else {
                Toast.makeText(getApplicationContext(),"Please connect device !!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Milliseconds the last pass went over its time slot, taken from the next pass's sleep.
     */
    int currentOverTime = 0;
    /**
     * 1000 / 30 gives 33 ms per frame with integer division.
     */
    int recordTimeGap = 1000 / 30;
    /**
     * Write loop run on its own thread by the record button; each pass writes at most one frame
     * and sleeps to keep about 33 ms per pass.
     */
    private Runnable VideoRecordThread = new Runnable() {
        @Override
        public void run() {
            while (video) {

                // Free space is checked on every pass. At 3 MB or less, or with no storage
                // mounted (0), recording stops: native saving ends, the record button shows it
                // and the loop ends.
                long size = getSDCardFreeSize();
                if (size > 0 && size <= 3) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "storage space less no record", Toast.LENGTH_SHORT).show();
                            btn_Record.setBackgroundResource(R.mipmap.vedio_hd);
                        }
                    });
                    video = false;
                    wifination.naStopSaveVideo();
                    break;
                } else if (size == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),"storage check mount sd", Toast.LENGTH_SHORT).show();
                            btn_Record.setBackgroundResource(R.mipmap.vedio_hd);
                        }
                    });

                    video = false;
                    wifination.naStopSaveVideo();
                    break;
                }

                // Only the write itself is timed; the free-space check above is not part of the
                // slot.
                long writesecond = System.currentTimeMillis();

                if (isRealMode) {
                    // An empty queue means nothing is written this pass, but the pass still sleeps
                    // its slot.
                    if (!RecordQueue.isEmpty()) {
                        try {

                            byte[] frame = RecordQueue.take();
                            wifination.naSN_WriteFrame(frame, frame.length);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Outside real mode the latest copy in videoBuffer is written again on every
                    // pass, whether or not a new frame has arrived.
                    wifination.naSN_WriteFrame(videoBuffer, videoBuffer.length);
                }

                long writesecond2 = System.currentTimeMillis();
                int gaptime = (int) (writesecond2 - writesecond);

                // A 10 ms write sleeps 33 - 10 = 23 ms; a 40 ms write gives -7, so the sleep is 0
                // and 7 carries over, and a following 10 ms write sleeps 33 - 10 - 7 = 16 ms.
                if (currentOverTime > 0) {
                    gaptime = recordTimeGap - gaptime - currentOverTime;
                } else {
                    gaptime = recordTimeGap - gaptime;
                }

                if (gaptime <= 0) {
                    currentOverTime = 0 - gaptime;
                    gaptime = 0;
                } else {
                    currentOverTime = 0;
                }

                try {

                    Thread.sleep(gaptime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };
}
