/*
 * On each minute-tick broadcast, checks whether MyService is among the running services and starts
 * it if not, showing a toast in both cases; any exception is only logged.
 */
package com.example.chat;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			// ACTION_TIME_TICK arrives once a minute, so the check repeats every minute while this
			// receiver is registered.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {// 每分钟的时间广播
				boolean isServiceRunning = isServiceRunning(context);
				if (!isServiceRunning) {// 如果MyService没有在运行
					Log.v(this.getClass().getName(), "isServiceRunning-->" + isServiceRunning);
					Toast.makeText(context, "My Service is restart", Toast.LENGTH_LONG).show();
					Intent myservice = new Intent(context, MyService.class);// 构建MyService开启服务
					context.startService(myservice);// 开启服务
				} else {
					Toast.makeText(context, "My Service already start", Toast.LENGTH_LONG).show();
				}

			}

		} catch (Exception e) {
			Log.v(this.getClass().getName(), e.toString());
		}

	}

	/**
	 * Matches on the fully qualified class name string, so renaming or moving the service class
	 * requires changing this literal.
	 */
	private boolean isServiceRunning(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.example.chat.MyService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
