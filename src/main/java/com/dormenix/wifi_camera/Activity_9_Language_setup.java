/*
 * Lets the user pick one of eleven interface languages from a custom radio group and apply the
 * choice across the app. The checked-change listener maps the selected button to an index from 1
 * to 11 and stores it in the shared MyApp.nLanguage. It also saves the index under the "nLanguage"
 * key of the "lock" preferences, calls SwitchLanguage and restarts this same screen so its layout
 * loads in the new language. onResume goes the other way and checks the button that matches the
 * stored index. Back, from the button or the hardware key, returns to MainActivity.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class Activity_9_Language_setup extends Activity {
    private MyApp app;
    private Button      back_btn;
    private MyRadioGroup radioGroup;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_9__language_setup);

        app = MyApp.getInstance();
        back_btn = (Button)findViewById(R.id.back_btn);

        radioGroup =  (MyRadioGroup)findViewById(R.id.radioGroup1);
        radioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MyRadioGroup group, int checkedId) {
                // ix stays 0 when checkedId matches none of the eleven buttons. Only the one
                // matching id sets it, so Butn7, for example, gives 7.
                int ix=0;
                if(R.id.Butn1==checkedId){
                    ix=1;
                }
                if(R.id.Butn2==checkedId){
                    ix=2;
                }
                if(R.id.Butn3==checkedId){
                    ix=3;
                }
                if(R.id.Butn4==checkedId){
                    ix=4;
                }
                if(R.id.Butn5==checkedId){
                    ix=5;
                }
                if(R.id.Butn6==checkedId){
                    ix=6;
                }
                if(R.id.Butn7==checkedId){
                    ix=7;
                }
                if(R.id.Butn8==checkedId){
                    ix=8;
                }
                if(R.id.Butn9==checkedId){
                    ix=9;
                }
                if(R.id.Butn10==checkedId){
                    ix=10;
                }
                if(R.id.Butn11==checkedId){
                    ix=11;
                }
                // Returns early on an unknown id and on re-selecting the current language. Without
                // the second check, a repeated selection would be saved again and the screen
                // restarted for nothing.
                if (ix == 0 || ix == app.nLanguage) return;
                app.nLanguage = ix;

                app.F_PlayBtnVoice();

                SharedPreferences sp = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("nLanguage", MyApp.getInstance().nLanguage);
                // commit writes synchronously, so the value is stored before the screen is
                // recreated below.
                editor.commit();

                MyApp.getInstance().SwitchLanguage(ix);
                // Starts a fresh instance of this activity and finishes the current one so the
                // layout's strings reload under the newly switched language. The zero transition
                // hides the swap.
                Intent intent = new Intent();
                intent.setClass(Activity_9_Language_setup.this, Activity_9_Language_setup.class);
                startActivity(intent);
                // 取消系统的换页动画
                overridePendingTransition(0, 0);

                finish();

            }
        });
        // 返回
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }
    @Override
    protected void onResume() {

        super.onResume();
        // Only indexes 1 to 11 have a button. Any other value, such as 0, leaves the group as the
        // layout set it. If the restore did reach the listener, its equality check on nLanguage
        // would return early, so no restart follows.
        if (app.nLanguage > 0 && app.nLanguage < 12) {
            switch (app.nLanguage) {
                case 1:
                    radioGroup.setCheckWithoutNotif(R.id.Butn1);
                    break;
                case 2:
                    radioGroup.setCheckWithoutNotif(R.id.Butn2);
                    break;
                case 3:
                    radioGroup.setCheckWithoutNotif(R.id.Butn3);
                    break;
                case 4:
                    radioGroup.setCheckWithoutNotif(R.id.Butn4);
                    break;
                case 5:
                    radioGroup.setCheckWithoutNotif(R.id.Butn5);
                    break;
                case 6:
                    radioGroup.setCheckWithoutNotif(R.id.Butn6);
                    break;
                case 7:
                    radioGroup.setCheckWithoutNotif(R.id.Butn7);
                    break;
                case 8:
                    radioGroup.setCheckWithoutNotif(R.id.Butn8);
                    break;
                case 9:
                    radioGroup.setCheckWithoutNotif(R.id.Butn9);
                    break;
                case 10:
                    radioGroup.setCheckWithoutNotif(R.id.Butn10);
                    break;
                case 11:
                    radioGroup.setCheckWithoutNotif(R.id.Butn11);
                    break;
            }


        }

    }
    /**
     * Intercepts only the first key-down of Back, ignoring auto-repeats and the key-up, and routes
     * it to back() instead of the default finish. Every other event goes to the normal dispatch.
     */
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
     * Plays the click sound, opens MainActivity and finishes this screen, applying the slide-down
     * transition after finish.
     */
    private void back(){
    	MyApp.getInstance().F_PlayBtnVoice();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }

}
