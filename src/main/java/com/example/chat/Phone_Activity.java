/*
 * Shows the phone layout and sends both its back button and the hardware back key to
 * admin_Activity, finishing this screen.
 */
package com.example.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.example.school.R;

public class Phone_Activity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.phone);
		Button btn_g_1 = (Button) this.findViewById(R.id.btn_back_phone);
		btn_g_1.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent call_intent = new Intent(Phone_Activity.this,
						admin_Activity.class);
				startActivity(call_intent);
				finish();
			}
		});
	}
    /*拦截返回键，
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		
	    	// Only the first back press runs back(); the method returns false either way.
	    	if ((keyCode == KeyEvent.KEYCODE_BACK)
	    			&& (event.getRepeatCount() == 0)){  
				      back();

			 }
	    	   return false;
     }
    /**
     * Starts admin_Activity before finish() so that it becomes the visible screen.
     */
    private void back(){//当某个人点击返回键或者期中的退出时			
		 Intent call_intent = new Intent(Phone_Activity.this, admin_Activity.class);
	     startActivity(call_intent);
	    finish();
    }

}
