/*
 * Robolectric tests for posting and answering finds, driven through AppTest's helpers. One long
 * test follows a find from posting through the reply badge and the replies list to a two-way chat
 * with polling. It also checks that polling stops on destroy and that a send fails with the server
 * down. Other tests check the validation messages when posting, that a status-200 HTML page counts
 * as no data, the find button's label without replies, and stopping, resuming and deleting one's
 * own finds with and without the server.
 */
package com.example.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.school.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FindTest extends AppTest {

	@Test
	public void oneRoundJoinsFinderAndFound() {
		// Sets up exactly one reply: the sought user opens the find from who-finds-me and sends
		// one message.
		postFind("甲", "乙", "我在找乙");
		Activity chat = tap(click(home("乙"), R.id.button2), 0);
		type(chat, "我是乙");
		settle();

		Activity findwho = click(home("甲"), R.id.button1);
		View button = findwho.findViewById(R.id.find_who_button);
		// The badge is the second child of the FrameLayout that BadgeView wraps around the button,
		// and it shows one reply.
		TextView badge = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		Activity mine = click(findwho, R.id.find_who_button);
		assertEquals("1", rows(mine).get(0).getNumber());
		Activity replies = tap(mine, 0);
		assertEquals("乙有1人,点击交流", text(replies, R.id.findme_total).getText().toString());
		// Pulling down on the replies list reloads it without duplicating the row.
		pullDown(replies);
		settle();
		assertEquals(1, rows(replies).size());
		Activity talk = tap(replies, 0);
		assertEquals("与乙的交流", text(talk, R.id.findme_now).getText().toString());
		assertEquals("我在找乙", rows(talk).get(0).getText());
		assertEquals("我是乙", last(talk).getText());
		assertTrue(last(talk).getMsgType());

		type(talk, "你在哪");
		settle();
		// The finder's message gets order id 2, after the one earlier message in this exchange.
		assertEquals("2", last(talk).get_order_id());
		type(chat, "在学校");
		// After ten seconds each chat screen has polled in the other side's latest message, shown
		// as incoming.
		wait(Duration.ofSeconds(10));
		assertEquals("你在哪", last(chat).getText());
		assertEquals("甲", last(chat).getName());
		assertTrue(last(chat).getMsgType());
		assertEquals("在学校", last(talk).getText());
		assertTrue(last(talk).getMsgType());

		talk.findViewById(R.id.btn_back).performClick();
		replies = follow(talk);
		assertEquals("乙有1人,点击交流", text(replies, R.id.findme_total).getText().toString());
		// A key other than Back is passed on and does not close the replies screen.
		replies.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(replies.isFinishing());

		talk = tap(replies, 0);
		type(talk, "听到吗"); // two quick sends
		type(talk, "回话");
		settle();
		// Two quick sends land in the order they were typed.
		assertEquals("听到吗", rows(talk).get(rows(talk).size() - 2).getText());
		assertEquals("回话", last(talk).getText());
		// Once destroyed, the talk screen stops polling, so the later message from the other side
		// never reaches it.
		destroy(talk);
		type(chat, "还在吗");
		wait(Duration.ofSeconds(15));
		assertEquals("回话", last(talk).getText());

		// With the server stopped, reopening the chat and sending leaves the message marked as
		// failed.
		server.stop();
		talk = tap(replies, 0);
		type(talk, "喂");
		settle();
		assertEquals("[发送失败]喂", last(talk).getText());
	}

	@Test
	public void postingAFindChecksWhatIsTyped() {
		// An empty sought name gives the empty-content toast, and a 21-character name gives the
		// length toast.
		Activity findwho = postFind("甲", "", "我在找乙");
		assertEquals("内容不能为空", toast());
		text(findwho, R.id.find_name).setText("乙".repeat(21));
		findwho.findViewById(R.id.button_findwho).performClick();
		assertEquals("姓名最多10个字符,内容最多100个字符", toast());

		// A successful post confirms in a dialog and clears the name field. Reposting the same
		// find, seeking one's own name, or using a restricted word is each refused with its own
		// dialog.
		findwho = postFind("甲", "乙", "我在找乙");
		assertEquals("成功发布找人信息，请等待对方联系", dialogText(R.id.message));
		assertEquals("", text(findwho, R.id.find_name).getText().toString());
		postFind("甲", "乙", "我在找乙");
		assertEquals("已经发布过相同信息，请重新编辑", dialogText(R.id.message));
		postFind("甲", "甲", "我在找乙");
		assertEquals("不能找与自己同名的人，请重新编辑", dialogText(R.id.message));
		postFind("甲", "丙", "一起赌博");
		assertEquals("有受限词语: 赌博", dialogText(R.id.message));

		// The Back key on the find screen starts admin_Activity.
		findwho.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(admin_Activity.class.getName(), shadowOf(findwho).getNextStartedActivity().getComponent().getClassName());
		findwho = click(home("甲"), R.id.button1);
		text(findwho, R.id.find_info).setText("草稿");
		// With a draft typed in, the back button asks for confirmation and leaves the screen open.
		findwho.findViewById(R.id.btn_back_find).performClick();
		assertEquals("确定要退出编辑?", dialogText(R.id.message));
		assertFalse(findwho.isFinishing());

		Activity posted = postFind("甲", "丁", "我在找丁");
		// With the server stopped, posting a new find fails with the no-data toast.
		server.stop();
		text(posted, R.id.find_name).setText("戊");
		text(posted, R.id.find_info).setText("我在找戊");
		posted.findViewById(R.id.button_findwho).performClick();
		settle();
		assertEquals("未取到数据,请检查网络", toast());
	}

	@Test
	public void anErrorPageIsNoAnswer() throws Exception {
		// Answers every path with status 200 and an HTML error body. Pointing the proxy here
		// checks that such a body counts as no data.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html>Server Error</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		System.setProperty("http.proxyPort", Integer.toString(page.getAddress().getPort()));
		try {
			Activity findwho = postFind("甲", "乙", "我在找乙");
			// The button keeps this label because no reply count could be read.
			assertEquals("我的找人信息", text(findwho, R.id.find_who_button).getText().toString());
			assertEquals("未取到数据,请检查网络", toast());
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void withoutRepliesTheFindButtonSaysSo() {
		postFind("甲", "乙", "我在找乙");
		// With a posted find and no replies, the button shows a label different from the no-data
		// case.
		assertEquals("我找谁的回复", text(click(home("甲"), R.id.button1), R.id.find_who_button).getText().toString());
	}

	@Test
	public void myFindsStopResumeAndDelete() {
		postFind("甲", "乙", "我在找乙");
		// Two finds are posted, and the later one is listed first.
		Activity mine = click(postFind("甲", "丙", "我在找丙"), R.id.find_who_button);
		assertEquals("丙", rows(mine).get(0).getm_Name());
		// Tapping a find with no replies opens a dialog showing the find's text instead of a new
		// screen.
		row(mine, 0).performClick();
		settle();
		assertEquals("暂时没有回复", dialogText(R.id.title));
		assertEquals("我在找丙", dialogText(R.id.message));

		// Menu item 0 toggles whether the find is public. The first choice appends a stop marker
		// to the date and hides the find from who-finds-me. The second restores the 19-character
		// timestamp, and the find is listed again.
		choose(mine, 1, 0);
		assertTrue(rows(mine).get(1).getDate().endsWith(" 停止公开"));
		assertEquals("还没有人找你", emptyWhoFindsMe("乙"));
		choose(mine, 1, 0);
		assertEquals(19, rows(mine).get(1).getDate().length());
		assertEquals(1, rows(click(home("乙"), R.id.button2)).size());

		// Menu item 1 deletes the row, here the newer find, which leaves the older one.
		choose(mine, 0, 1);
		assertEquals(1, rows(mine).size());
		assertEquals("乙", rows(click(click(home("甲"), R.id.button1), R.id.find_who_button)).get(0).getm_Name());

		// With the server stopped, both menu actions show a failure toast and leave the row
		// unchanged.
		server.stop();
		choose(mine, 0, 0);
		assertEquals("网络故障，没有设置成功", toast());
		assertEquals(19, rows(mine).get(0).getDate().length());
		choose(mine, 0, 1);
		assertEquals("网络故障，没有删除成功", toast());
		assertEquals(1, rows(mine).size());
	}

	/**
	 * Long-presses a row, picks a menu item in the latest alert dialog, and waits for the request
	 * to finish.
	 */
	private void choose(Activity mine, int row, int item) {
		row(mine, row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	/**
	 * Asserts that who-finds-me shows no rows for the name, and returns the toast shown instead.
	 */
	private String emptyWhoFindsMe(String name) {
		assertEquals(0, rows(click(home(name), R.id.button2)).size());
		return toast();
	}
}
