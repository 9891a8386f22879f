package com.example.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import findway.FindwayServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric with the server stand-in behind the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected FindwayServer server;
	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port.
		server = new FindwayServer(0);
		// HttpURLConnection follows these properties, so the app's plain http requests reach the
		// local server whatever host they name. anErrorPageIsNoAnswer repoints the port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The home screen as the launcher starts it, with a name typed in. */
	protected admin_Activity home(String name) {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.example.school");
		admin_Activity home = (admin_Activity) start(launch);
		text(home, com.example.school.R.id.own_name).setText(name);
		return home;
	}

	protected Activity start(Intent intent) {
		try {
			// The class comes from the intent's component, so intents must name an explicit class.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			// Kept so destroy() can drive the screen through its lifecycle.
			screens.put(screen.get(), screen);
			settle();
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks a view and starts the screen that the click opened. */
	protected Activity click(Activity from, int id) {
		from.findViewById(id).performClick();
		settle();
		return follow(from);
	}

	protected Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails when the click or key started nothing.
		assertTrue("a screen was started", next != null);
		return start(next);
	}

	/** The find screen after the finder posted a find with the given name and info. */
	protected Activity postFind(String finder, String sought, String info) {
		Activity findwho = click(home(finder), com.example.school.R.id.button1);
		text(findwho, com.example.school.R.id.find_name).setText(sought);
		text(findwho, com.example.school.R.id.find_info).setText(info);
		findwho.findViewById(com.example.school.R.id.button_findwho).performClick();
		settle();
		return findwho;
	}

	protected static ListView list(Activity activity) {
		View list = activity.findViewById(com.example.school.R.id.listview);
		return (ListView) (list != null ? list : activity.findViewById(com.example.school.R.id.listview_left));
	}

	/** The rows a list shows, below its pull-down header. */
	protected static List<ChatMsgEntity> rows(Activity activity) {
		ListView list = list(activity);
		List<ChatMsgEntity> rows = new ArrayList<>();
		// The list adapter counts header rows, so indexes start after them and get(0) is the first
		// real row.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((ChatMsgEntity) list.getAdapter().getItem(i));
		}
		return rows;
	}

	protected static ChatMsgEntity last(Activity activity) {
		List<ChatMsgEntity> rows = rows(activity);
		return rows.get(rows.size() - 1);
	}

	protected static View row(Activity activity, int index) {
		ListView list = list(activity);
		// Builds a new row view without a recycled one, so it carries the listeners getView
		// attaches, not the on-screen view.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	/** Taps a row, the way the list or the row itself takes the tap, and starts what it opened. */
	protected Activity tap(Activity activity, int index) {
		ListView list = list(activity);
		// Rows with their own click handler return true. Otherwise the list's item listener gets
		// the tap, at the index shifted past the header.
		if (!row(activity, index).performClick()) {
			list.performItemClick(null, index + list.getHeaderViewsCount(), 0);
		}
		settle();
		return follow(activity);
	}

	protected static void type(Activity chat, String message) {
		text(chat, com.example.school.R.id.et_sendmessage).setText(message);
		chat.findViewById(com.example.school.R.id.btn_send).performClick();
	}

	/** Drags the list down past its header and lets go; the older rows load in the background. */
	protected static void pullDown(Activity activity) {
		ListView list = list(activity);
		// A pull only starts with the first item visible, so the list is scrolled to its top
		// first.
		for (int i = 0; i < 20; i++) { // scrolled up to the top
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			list.scrollListBy(-list.getHeight() / 2);
		}
		// y goes from 10 to 800, and 790 / 3 gives a 263px pull, which must exceed the header
		// height to trigger a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 800, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 800, 0));
	}

	/** Closes a screen the way the system does, not through its back button. */
	protected void destroy(Activity activity) {
		screens.get(activity).pause().stop().destroy();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	protected static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Lets the app's background tasks finish and their results reach the screen. */
	protected static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Needs three idle checks in a row, 20ms apart, because a finished task posts to the main
		// looper, which may start the next task.
		for (int quiet = 0; quiet < 3; ) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			sleep();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper, for the chat screens' poll. */
	protected static void wait(Duration duration) {
		// Advancing the looper clock runs delayed posts such as the chat screens' poll.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		settle();
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
