/*
 * Settings screen whose three controls each write one value into the shared MyApp instance and
 * save it at once in the private "lock" preferences: the key-sound switch, the left/right radio
 * group and the language radio group. Each control is first set from the current MyApp value and
 * only then given its listener, so restoring the saved state neither plays a sound nor rewrites
 * the preference. A language change recreates this screen so its text reloads. The back button and
 * back key return to MainActivity, and the folder button hands over to Brow_Select.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.kyleduo.switchbutton.SwitchButton;

public class Setup_Activity extends Activity {
	
	MyApp app;
	RadioGroup group;
	RadioGroup group2;
	SwitchButton Switch;
	
	Button photo_brow_Btn;
	Button video_brow_Btn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
		app = MyApp.getInstance();
		
		//音乐按键声音setting
		Switch = (SwitchButton)findViewById(R.id.Switch);
		// Set before the listener is attached, so this initial state does not fire the save below.
		Switch.setChecked(MyApp.getInstance().bBtnMusic);
		Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences mySharePerferences = getSharedPreferences(
						"lock",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharePerferences.edit();
				
				// The MyApp flag is updated before the preference write and before the button
				// sound, so both see the new value.
				MyApp.getInstance().bBtnMusic = isChecked;
				editor.putBoolean("bBtnMusic", MyApp.getInstance().bBtnMusic);
				// commit() writes synchronously, so the value is stored before the listener
				// returns.
				editor.commit();
				
				MyApp.getInstance().F_PlayBtnVoice();
			}
		});
		
		group=(RadioGroup) findViewById(R.id.radioGroup);
		if( app.bleftEng )
		{
			group.check(R.id.radioButton);
		} else {
			group.check(R.id.radioButton2);
		}
		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
	            @Override  
	            public void onCheckedChanged(RadioGroup group, int checkedId) {  
        			// Any button other than radioButton counts as false, so "bLeft" only ever
        			// holds one of two meanings.
        			if( group.getCheckedRadioButtonId() == R.id.radioButton )
        			{
        				MyApp.getInstance().bleftEng = true;
        			} else {
        				MyApp.getInstance().bleftEng = false;
        			}
        			
        			MyApp.getInstance().F_PlayBtnVoice();
        			SharedPreferences mySharePerferences = getSharedPreferences( "lock", Activity.MODE_PRIVATE );
    				SharedPreferences.Editor editor = mySharePerferences.edit();				
					editor.putBoolean("bLeft", MyApp.getInstance().bleftEng );
    				editor.commit();
            	} 
	         });
		
		group2=(RadioGroup) findViewById(R.id.radioGroup1);
		if( app.nLanguage_JX == MyApp.English )
		{
			group2.check(R.id.radioEnglish);
		} else {
			group2.check(R.id.radioChinese);
		}
		
		group2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
	            @Override  
	            public void onCheckedChanged(RadioGroup group, int checkedId) {  
	            	// Here too any choice other than radioEnglish maps to MyApp.Chinese.
	            	if( group.getCheckedRadioButtonId() == R.id.radioEnglish )
        			{
	            		app.nLanguage_JX = MyApp.English;
        			} else {
        				app.nLanguage_JX = MyApp.Chinese;
        			}
        			
        			MyApp.getInstance().F_PlayBtnVoice();
        			SharedPreferences mySharePerferences = getSharedPreferences( "lock", Activity.MODE_PRIVATE );
    				SharedPreferences.Editor editor = mySharePerferences.edit();				
					editor.putInt("nLanguage_JX", app.nLanguage_JX );
    				editor.commit();
    				
    				// The new language is applied before the restart so the recreated screen
    				// inflates with it.
    				MyApp.getInstance().SwitchLanguageJX( app.nLanguage_JX );

                	   //重新load当前Activity
    	               Intent mIntent = new Intent();
    	               //跳转到当前指定Activity
    	               mIntent.setClass(Setup_Activity.this, Setup_Activity.class);
    	               // Starting a fresh copy and finishing this one reloads all text, and the
    	               // zero animations make the swap look like it happens in place.
    	               startActivity(mIntent);
    	               overridePendingTransition(0,0);      //减少界面跳转过度动画
    	               //结束上一个Activity
    	               finish(); //this 为当前Activity
            	} 
	         });
		
        //返回键
       	findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				back();
			}
		});
		
        //选择录像目录
		Button brow_btn = (Button)findViewById(R.id.Brow_btn);
		brow_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				MyApp.getInstance().F_PlayBtnVoice();
				// Tells the next screen which kind of browsing to show, so it must be set before
				// Brow_Select starts.
				MyApp.getInstance().nBrow_Type = MyApp.Brow_Local_Photos;
				
				Intent mIntent = new Intent();
               mIntent.setClass(Setup_Activity.this, Brow_Select.class);
               startActivity(mIntent);
               finish();
			}
		});
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bRetValue = false;
		// Only the first down event of a back press is handled, so holding the key does not call
		// back() again and again, and returning true keeps the default finish from also running.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0)
		{
			back();
			
			bRetValue = true;
		}
		else
		{
			bRetValue = super.dispatchKeyEvent(event);
		}
		
		return bRetValue;
	}
	
	private void back()
	{
		MyApp.getInstance().F_PlayBtnVoice();
		Intent mIntent = new Intent();
		mIntent.setClass(Setup_Activity.this, MainActivity.class);
		startActivity(mIntent);
		finish();		 
		// Called after finish() to replace the default exit animation with the slide pair.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
	}
}
