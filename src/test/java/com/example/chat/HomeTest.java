/*
 * Checks through Robolectric that the home screen's buttons start the right activities with the
 * expected extras, that the phone screen leads back home, and that a time-tick broadcast starts
 * MyService again.
 */
package com.example.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.example.school.R;

import org.junit.Test;

public class HomeTest extends AppTest {

	@Test
	public void eachButtonStartsItsScreenWithTheExtrasItReads() {
		admin_Activity home = home("小明");
		Intent findwho = open(home, R.id.button1, Chat_findwho_Activity.class);
		assertEquals("小明", findwho.getStringExtra("own_name"));
		assertEquals("02:00:00:00:00:00", findwho.getStringExtra("own_mac"));
		assertEquals("小明", open(home, R.id.button2, Chat_Left_Activity.class).getStringExtra("own_name"));
		Intent forum = open(home, R.id.btn_talk_admin, Chat_public_Activity.class);
		assertEquals("小明", forum.getStringExtra("own_name"));
		assertEquals("02:00:00:00:00:00", forum.getStringExtra("own_mac"));
		open(home, R.id.btn_back_admin, Phone_Activity.class);
	}

	/**
	 * Clicks the button and pops the next started intent from the activity's shadow, so each call
	 * sees only the intent from its own click; if nothing was started, next is null and the test
	 * fails with a NullPointerException.
	 */
	private Intent open(Activity home, int button, Class<?> screen) {
		home.findViewById(button).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void phoneBackReturnsHome() {
		Activity phone = click(home("小明"), R.id.btn_back_admin);
		phone.findViewById(R.id.btn_back_phone).performClick();
		assertEquals(admin_Activity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
		assertTrue(phone.isFinishing());
	}

	@Test
	public void timeTickRestartsTheStoppedService() {
		Application app = RuntimeEnvironment.getApplication();
		home("小明");
		// This takes the service start from opening the home screen off the queue first, so the
		// check after the broadcast can pass only on a fresh start.
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// The broadcast reaches its receiver only when the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
