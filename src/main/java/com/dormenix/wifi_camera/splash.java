/*
 * Splash screen shown full screen with the screen kept on. After nDelay milliseconds it settles
 * the app language according to the customer build and moves on to MainActivity with no
 * transition. The 9-language build also gets its own background image.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class splash extends Activity {

	private int nDelay = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		// The same hide-bars flags are applied both to the window attributes here and to the root
		// view below.
		params.systemUiVisibility =     View.STATUS_BAR_HIDDEN
		                            |   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		                            |   View.SYSTEM_UI_FLAG_FULLSCREEN   
		                            |   View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
		                            |   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                            |   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                            |   View.SYSTEM_UI_FLAG_VISIBLE;
		
		window.setAttributes(params);
		findViewById(R.id.playerLayout_spash).setSystemUiVisibility(View.STATUS_BAR_HIDDEN 						
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏底部导航栏
				| View.SYSTEM_UI_FLAG_FULLSCREEN //隐藏最上方状态栏（即手机自带的相关信息，如：wifi，电池等）
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_VISIBLE );
		
		if( MyApp.N_CUSTOMER == MyApp.CUS_9Language )
        {
        	findViewById(R.id.playerLayout_spash).setBackgroundResource( R.mipmap.splash_9_lang );
        	
        	nDelay = 100;
        }
		
		//控制显示时间
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
		    	MyApp app=MyApp.getInstance();
		    	// A value below 1 means no language has been chosen yet, so the one returned by
		    	// F_GetLanuage is used.
		    	if( app.nLanguage < 1 ){
		    		app.nLanguage = app.F_GetLanuage();
		    	}
		    	
		    	if( MyApp.N_CUSTOMER == MyApp.CUS_JIE_STAR )
				{
		    		MyApp.getInstance().SwitchLanguageJX( MyApp.getInstance().nLanguage_JX );
				} else if( MyApp.N_CUSTOMER == MyApp.CUS_9Language ){
					// Only values 1 to 11 are applied. Anything else leaves the current language
					// untouched.
					if( app.nLanguage > 0 && app.nLanguage < 12 )
		            	app.SwitchLanguage( app.nLanguage );
				} else {
					// Builds other than the two named customers always switch to language 1,
					// whatever was stored.
					app.nLanguage = 1;
					app.SwitchLanguage( app.nLanguage );
				}

				Intent mainIntent = new Intent(splash.this, MainActivity.class);
				splash.this.startActivity(mainIntent);
				// Finishing removes the splash from the back stack, so pressing back in
				// MainActivity does not return here.
				splash.this.finish();
				
				//去掉动画
				splash.this.overridePendingTransition(0, 0);
			}
		}, nDelay );
	}
}
