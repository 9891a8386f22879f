/*
 * The home screen. On creation it starts MyService and registers a MyBroadcastReceiver for the
 * time tick, which it unregisters in onDestroy. Four buttons share one click handler. The handler
 * reads the trimmed name from own_name and opens the find, who-finds-me, public chat or phone
 * screen, passing the name as own_name. The find and public chat screens also receive the Wi-Fi
 * MAC address as own_mac.
 */
package com.example.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.example.school.R;

public class admin_Activity extends Activity implements View.OnClickListener {
	/**
	 * Kept as a single instance so that onDestroy unregisters the same object that onCreate
	 * registered.
	 */
	private MyBroadcastReceiver receiver = new MyBroadcastReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		startService(new Intent(this, MyService.class));
		// 每分钟的时间广播只发给运行时注册的接收者
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.btn_talk_admin).setOnClickListener(this);
		findViewById(R.id.btn_back_admin).setOnClickListener(this);
	}

	public String getLocalMacAddress() {// 返回MAC地址
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String s = "";
		// Gives an empty string when no Wi-Fi service is available.
		if (wifi == null) {
			s = "";
		} else {
			WifiInfo info = wifi.getConnectionInfo();
			s = info.getMacAddress();
		}
		return s;
	}

	@Override
	public void onClick(View v) {
		String own_name = ((EditText) findViewById(R.id.own_name)).getText().toString().trim();
		Intent call_intent;
		switch (v.getId()) {
		case R.id.button1:
			call_intent = new Intent(this, Chat_findwho_Activity.class);
			call_intent.putExtra("own_mac", getLocalMacAddress());
			break;
		case R.id.button2:
			call_intent = new Intent(this, Chat_Left_Activity.class);
			break;
		case R.id.btn_talk_admin:
			call_intent = new Intent(this, Chat_public_Activity.class);
			call_intent.putExtra("own_mac", getLocalMacAddress());
			break;
		// The only other registered id is btn_back_admin, which opens Phone_Activity.
		default:
			call_intent = new Intent(this, Phone_Activity.class);
			break;
		}
		call_intent.putExtra("own_name", own_name);
		startActivity(call_intent);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registerReceiver call in onCreate. Without it the receiver would stay
		// registered after the activity is destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
