/*
 * Serves as the start screen: picks a layout and button set by comparing `MyApp.N_CUSTOMER` with
 * the customer constants, then wires the help, setup, language and start controls. A start tap
 * runs `Check`, which ensures storage write permission. It then reaches `F_GotoCamera`, which
 * records the chip type in `MyApp.nIc_Type` and in `wifination` and opens the matching player
 * screen. For some customers that choice comes from the Wi-Fi subnet. Shared state is kept on the
 * `MyApp` singleton (`bBrowSetup`, `nIc_Type`, `wifiId`, `bBtnMusic`). Every navigation here
 * starts the next activity, finishes this one and plays a slide animation.
 */
package com.dormenix.wifi_camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.joyhonest.wifination.wifination;
import com.quatetec.wifi.QuatetecPlayView;

public class MainActivity extends Activity {
    private ImageView help_imgView;
    private ImageView setup_imgView;
    private Button setup_btn;
    private WifiManager wifi_service;
    private Button start_Btn;
    private Button Btn_720P;
    private Button Btn_480P;
    /**
     * Set only by the HJ resolution buttons just before `Check(0)`. `F_GotoCamera` reads it only
     * for `CUS_HJ`: false opens `QuatetecPlayView` and true opens `PlayerActivity`.
     */
    private boolean b720P = false;// 更改录像分辨率

    private MyApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = MyApp.getInstance();
        // Only the HJ branch looks up the resolution buttons, so `Btn_720P` and `Btn_480P` stay
        // null for every other customer.
        if (MyApp.N_CUSTOMER == MyApp.CUS_XBY) {
            MyApp.getInstance().bBtnMusic = false;
            setContentView(R.layout.xby_layout);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_BC) {
            setContentView(R.layout.bc_main_logon);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_JH) {
            setContentView(R.layout.activity_main);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_HJ) {
            setContentView(R.layout.activity_main);

            Btn_720P = (Button) findViewById(R.id.but_720P);
            Btn_480P = (Button) findViewById(R.id.but_480P);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_9Language) {
            setContentView(R.layout.main_9_layout);
        } else {
            setContentView(R.layout.activity_main);
        }

        start_Btn = (Button) findViewById(R.id.CameraBtn);
        // For HJ the start button is hidden and the two resolution buttons act as start buttons.
        // Each sets `b720P` and then takes the same `Check(0)` path.
        if (MyApp.N_CUSTOMER == MyApp.CUS_HJ) {
            app.bBtnMusic = false;
            if (start_Btn != null) {
                start_Btn.setVisibility(View.INVISIBLE);
            }
            if (Btn_720P != null) {
                Btn_720P.setVisibility(View.VISIBLE);
                Btn_720P.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b720P = true;
                        Check(0);
                    }
                });
            }
            if (Btn_480P != null) {
                Btn_480P.setVisibility(View.VISIBLE);
                Btn_480P.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b720P = false;
                        Check(0);
                    }
                });
            }
        }

        help_imgView = (ImageView) findViewById(R.id.Info_imageView);
        setup_imgView = (ImageView) findViewById(R.id.setup_imageView);
        setup_btn = (Button) findViewById(R.id.setup_btn);

        // Must run after `setContentView`, because `F_SetFullScreen` looks up `R.id.MainLayout` in
        // the inflated layout.
        F_SetFullScreen();

        wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);

        wifi_service.getConnectionInfo();

        if (MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR) {
            MyApp.getInstance().SwitchLanguageJX(
                    MyApp.getInstance().nLanguage_JX);
        }

        if (MyApp.N_CUSTOMER == MyApp.CUS_9Language) {
            // Only stored values 1 to 11 are applied. Zero or any other value leaves the current
            // language as it is.
            if (app.nLanguage > 0 && app.nLanguage < 12) {
                app.SwitchLanguage(app.nLanguage);
            }
        }

        // HJ restyles `start_Btn` even though it was hidden above, and hides the logo, info and
        // setup images.
        if (MyApp.N_CUSTOMER == MyApp.CUS_HJ) {
            start_Btn.setBackgroundResource(R.drawable.start_k);
            start_Btn.setText(R.string.start);
            findViewById(R.id.MainLayout).setBackgroundResource(
                    R.mipmap.back_hj);
            findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Info_imageView).setVisibility(View.INVISIBLE);
            findViewById(R.id.setup_imageView).setVisibility(View.INVISIBLE);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_XBY) {
            findViewById(R.id.MainLayout).setBackgroundResource(
                    R.mipmap.xby_back);
        }

        else if (MyApp.N_CUSTOMER == MyApp.CUS_BC) {
        }

        // JH gets only the setup image. Its listener sets `bBrowSetup` true before opening
        // `Setup_Activity`, and `F_GotoCamera` sets it back to false.
        if (MyApp.N_CUSTOMER == MyApp.CUS_JH) {

            start_Btn.setText(R.string.start);

            findViewById(R.id.MainLayout).setBackgroundResource(
                    R.mipmap.back_hj);
            findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Info_imageView).setVisibility(View.INVISIBLE);
            findViewById(R.id.setup_imageView).setVisibility(View.VISIBLE);
            if (setup_imgView != null) {

                setup_imgView.setVisibility(View.VISIBLE);
                setup_imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyApp.getInstance().bBrowSetup = true;
                        MyApp.getInstance().F_PlayBtnVoice();
                        Intent setup = new Intent();
                        setup.setClass(MainActivity.this, Setup_Activity.class);
                        startActivity(setup);
                        finish();
                        overridePendingTransition(R.anim.slide_in_down,
                                R.anim.slide_out_top);
                    }
                });
            }
        } else {
            if (MyApp.N_CUSTOMER == MyApp.CUS_9Language) {
                start_Btn.setText(R.string.start);
                // The 9Language build reuses `setup_btn` as a language button that opens
                // `Activity_9_Language_setup`.
                setup_btn.setText(R.string.language);
                MyApp.getInstance().bBtnMusic = false;
                if (setup_btn != null) {
                    setup_btn.setVisibility(View.VISIBLE);
                    setup_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MyApp.getInstance().F_PlayBtnVoice();

                            final Intent setupLanguage = new Intent();
                            setupLanguage.setClass(MainActivity.this,
                                    Activity_9_Language_setup.class);
                            startActivity(setupLanguage);
                            finish();
                            overridePendingTransition(R.anim.slide_in_down,
                                    R.anim.slide_out_top);
                        }
                    });
                }

            } else if (MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR) {
                start_Btn
                        .setBackgroundResource(R.mipmap.btnplay_hd);
                start_Btn.setText(R.string.start);
                start_Btn.setTextColor(Color.WHITE);
            }
        }

        // JIE_STAR shows the help and setup images and fixes the chip type to GeneralPlus
        // (`naSetIcType(1)`) at startup. `F_GotoCamera` sets the same pair again for this
        // customer, but only after its subnet check passes.
        if (MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR) {

            if (help_imgView != null) {
                help_imgView.setVisibility(View.VISIBLE);

                help_imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyApp.getInstance().F_PlayBtnVoice();
                        final Intent help = new Intent();
                        help.setClass(MainActivity.this, Help_Activity.class);
                        startActivity(help);
                        finish();
                        overridePendingTransition(R.anim.slide_in_down,
                                R.anim.slide_out_top);
                    }
                });
            }

            if (setup_imgView != null) {
                setup_imgView.setVisibility(View.VISIBLE);

                setup_imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MyApp.getInstance().bBrowSetup = true;
                        MyApp.getInstance().F_PlayBtnVoice();
                        Intent setup = new Intent();
                        setup.setClass(MainActivity.this, Setup_Activity.class);
                        startActivity(setup);
                        finish();
                        overridePendingTransition(R.anim.slide_in_down,
                                R.anim.slide_out_top);
                    }
                });
            }
            wifination.naSetIcType(1);
            app.nIc_Type = MyApp.TYPE_GeneralPlus;


            // 创建相关文件夹
            app.F_CreateLocalDir();
        }

        // Regular start path: click sound, then `Check(0)`. For HJ this listener is attached too,
        // although the button is invisible.
        start_Btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().F_PlayBtnVoice();
                Check(0);
            }

        });

        // Stores `wifiId` from the network joined when the screen is created, not when the camera
        // is started.
        F_GetWifi_id();

        //创建相关文件夹
        app.F_CreateLocalDir();
    }

    private String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);

    }

    //全屏设置
    public void F_SetFullScreen() {
        // `FLAG_KEEP_SCREEN_ON` keeps the display awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // The same flags are set on the window attributes and again on the root view.
        // `IMMERSIVE_STICKY` lets a swipe show the system bars briefly before they hide again.
        params.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.setAttributes(params);

        View v = findViewById(R.id.MainLayout);
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Below API 23, or with the permission already granted, goes straight to `F_GotoCamera`.
     * Otherwise it requests the permission with `ncode` as the request code. The answer comes back
     * through `onRequestPermissionsResult` to `doNext`, which continues only for code 0; every
     * caller shown here passes 0.
     */
    private void Check(int ncode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is false on a first request or after "don't ask again". In that
            // case a dialog is shown and the request is made only when OK is tapped. When it is
            // true, the request is made at once.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(
                        "The app need to allow access the sd card.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ncode);
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ncode);
            return;
        } else {
            F_GotoCamera();
        }
    }

    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okListener) {
        // The dialog has only a positive button. Dismissing it another way, such as with Back,
        // makes no request and leaves the user on this screen.
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
                .setPositiveButton("OK", okListener).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the VM for a garbage collection each time this screen returns to the foreground.
        // The VM is free to ignore the request.
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // A denial, an empty result or another request code does nothing, so the user stays here.
        // Tapping start again reruns `Check`.
        if (requestCode == 0) {
            // an interrupted request delivers no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                F_GotoCamera();
                return;
            }
        }
    }

    private void F_GotoCamera() {
        // Marks that the camera, not setup, is being entered. This is the opposite of what the
        // setup listeners set.
        MyApp.getInstance().bBrowSetup = false;

        WifiInfo wi = wifi_service.getConnectionInfo();
        int ip = wi.getIpAddress();
        String sIP = intToIp(ip);
        int n = sIP.lastIndexOf(".");
        sIP = sIP.substring(0, n);

        final Intent camera = new Intent();
        // XBY, 9Language and HJ choose the player from the customer (and `b720P`) without looking
        // at the subnet. The remaining customers go by subnet.
        if (MyApp.N_CUSTOMER == MyApp.CUS_XBY) {
            MyApp.getInstance().nIc_Type = MyApp.TYPE_Quatetec;
            wifination.naSetIcType(2);

            camera.setClass(MainActivity.this, QuatetecPlayView.class);
            startActivity(camera);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
        } else if (MyApp.N_CUSTOMER == MyApp.CUS_9Language) {
            MyApp.getInstance().nIc_Type = MyApp.TYPE_GuoKe;
            wifination.naSetIcType(0);
            camera.setClass(MainActivity.this, PlayerActivity.class);
            startActivity(camera);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);

        } else if (MyApp.N_CUSTOMER == MyApp.CUS_HJ) {
            if (b720P == false) {
                MyApp.getInstance().nIc_Type = MyApp.TYPE_Quatetec;
                wifination.naSetIcType(2);
                camera.setClass(MainActivity.this, QuatetecPlayView.class);

            } else {
                MyApp.getInstance().nIc_Type = MyApp.TYPE_GuoKe;
                wifination.naSetIcType(0);
                camera.setClass(MainActivity.this, PlayerActivity.class);

            }

            startActivity(camera);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);

        } else {

            if (MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR) {
                // JIE_STAR accepts only a 192.168.25.x address. Anything else shows a toast and
                // returns before any activity is started.
                if (sIP.equalsIgnoreCase("192.168.25") == false) { // 只认这个Ip的camera
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Please_Connect_FPV),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                MyApp.getInstance().nIc_Type = MyApp.TYPE_GeneralPlus;
                wifination.naSetIcType(1);
                camera.setClass(MainActivity.this, PlayerActivity.class);

            } else {
                // Maps subnet to chip type: .25 gives GeneralPlus (1), .234 gives GuoKe (0) and
                // .123 gives Quatetec (2). In each branch the `naSetIcType` value pairs with the
                // `nIc_Type` constant. Quatetec opens `QuatetecPlayView` and the other two open
                // `PlayerActivity`.
                if (sIP.equalsIgnoreCase("192.168.25")) {
                    MyApp.getInstance().nIc_Type = MyApp.TYPE_GeneralPlus;
                    wifination.naSetIcType(1);

                    camera.setClass(MainActivity.this, PlayerActivity.class);

                } else if (sIP.equalsIgnoreCase("192.168.234")) {
                    MyApp.getInstance().nIc_Type = MyApp.TYPE_GuoKe;
                    wifination.naSetIcType(0);
                    camera.setClass(MainActivity.this, PlayerActivity.class);

                } else if (sIP.equalsIgnoreCase("192.168.123")) {
                    MyApp.getInstance().nIc_Type = MyApp.TYPE_Quatetec;
                    wifination.naSetIcType(2);

                    camera.setClass(MainActivity.this, QuatetecPlayView.class);

                } else {
                    // For an unknown subnet, BC gets its own message string. The return then skips
                    // `startActivity`, so the screen stays open.
                    if (MyApp.N_CUSTOMER == MyApp.CUS_BC) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.Please_Connect_FPV_bc),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.Please_Connect_FPV),
                                Toast.LENGTH_SHORT).show();
                    }

                    return;
                }
            }

            // Reached only after one of the branches above has set the target class on `camera`.
            startActivity(camera);
            finish();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
        }

    }

    /**
     * Builds a per-network prefix from the current SSID and stores it in `MyApp.wifiId`. The
     * `WifiManager` is fetched again if `onCreate` had not set it.
     */
    private void F_GetWifi_id() {
        if (wifi_service == null) {
            wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);
        }
        String name = null;
        WifiInfo connInfo = wifi_service.getConnectionInfo();
        if (connInfo != null) {
            name = connInfo.getSSID();
        }
        // Android usually returns the SSID in double quotes. `substring(len-5, len-1)` takes the
        // four characters before the last one, so "\"FPV-ABCD\"" (10 chars) gives "ABCD". A null
        // SSID or one shorter than 8 characters gives "nowifi".
        if (name != null && name.length() >= 8) {
            name = name.substring(name.length() - 5, name.length() - 1);
        } else {
            name = "nowifi";
        }
        // The result is the cache directory path, a slash, the tag and a dash, for example
        // "<cacheDir>/ABCD-".
        String szDir = getCacheDir() + "/";
        szDir = szDir + name + "-";
        MyApp.getInstance().wifiId = szDir;
    }
}
