/*
 * A started service that does no work of its own. It returns null from onBind, so it cannot be
 * bound, and admin_Activity starts it on creation.
 */
package com.example.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台服务：由MyBroadcastReceiver每分钟检查，没有运行时重新开启
 */
public class MyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY; // 被系统关闭后自动重启
	}
}
