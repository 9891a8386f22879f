/*
 * Robolectric tests for the chat screens, driven through AppTest's helpers against a local HTTP
 * server reached through the JVM proxy. They cover a chat started from who-finds-me: the sending
 * spinner, the 100-character limit, and loading older messages by pulling down. They cover the
 * public forum seen by two users with different names and MAC addresses, and polling that stops
 * once a screen is destroyed. They also check that blank input is ignored and that failure
 * messages appear when the server is down.
 */
package com.example.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.example.school.R;

import java.time.Duration;

import org.junit.Test;

public class ChatTest extends AppTest {

	/** 乙 opens 甲's find from who-finds-me. */
	private Activity answerFind() {
		// The first user posts a find for the second. The second user then opens who-finds-me and
		// taps the first row, which opens the chat with the finder.
		postFind("甲", "乙", "我在找乙");
		return tap(click(home("乙"), R.id.button2), 0);
	}

	@Test
	public void chatWithWhoFindsMeSendsAndLoadsOlderMessages() {
		Activity chat = answerFind();
		assertEquals("甲在找你", text(chat, R.id.findme_now).getText().toString());
		assertEquals("我在找乙", rows(chat).get(0).getText());
		assertTrue(rows(chat).get(0).getMsgType());

		// Right after sending, the new row is marked as sending and its spinner shows. After
		// settle, the server's reply gives it order id 1 and hides the spinner.
		type(chat, "你好");
		assertTrue(last(chat).getisup());
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.progressBar1).getVisibility());
		settle();
		assertEquals("1", last(chat).get_order_id());
		assertFalse(last(chat).getisup());
		assertEquals(View.GONE, row(chat, 1).findViewById(R.id.progressBar1).getVisibility());

		// A 100-character message is refused with a dialog and adds no row. The list still holds
		// only the find and the first message.
		type(chat, "长".repeat(100));
		settle();
		assertEquals("输入内容超过100个字符，请减少输入字符个数。", dialogText(R.id.message));
		assertEquals(2, rows(chat).size());

		// Nine more sends, making ten own messages after the find.
		for (int i = 2; i <= 10; i++) {
			type(chat, "消息" + i);
			settle();
		}
		chat.findViewById(R.id.btn_back).performClick();
		Activity left = follow(chat);
		assertEquals(Chat_Left_Activity.class, left.getClass());
		// Reopening shows ten rows starting with the first sent message. The oldest row, the find,
		// stays out until the user pulls down.
		chat = tap(left, 0);
		assertEquals(10, rows(chat).size());
		assertEquals("你好", rows(chat).get(0).getText());
		pullDown(chat);
		type(chat, "新消息1"); // two quick sends while the older message loads
		type(chat, "新消息2");
		settle();
		// Thirteen rows in order: the find loaded by the pull at the top, the ten earlier
		// messages, then the two new ones, all confirmed as sent.
		assertEquals(13, rows(chat).size());
		assertEquals("我在找乙", rows(chat).get(0).getText());
		assertEquals("消息10", rows(chat).get(10).getText());
		assertEquals("新消息1", rows(chat).get(11).getText());
		assertEquals("新消息2", last(chat).getText());
		assertFalse(rows(chat).get(11).getisup() || last(chat).getisup());
	}

	@Test
	public void forumShowsEachUsersMessagesToTheOther() {
		// The first visit to the empty forum shows the no-data toast.
		Activity first = click(home("甲"), R.id.btn_talk_admin);
		assertEquals("未取到数据,请检查网络", toast());
		type(first, "大家好");
		type(first, "有人吗");
		settle();
		assertEquals("大家好", rows(first).get(0).getText());
		assertEquals("有人吗", last(first).getText());

		// A different MAC and name make this a second user, who sees the first user's message as
		// incoming.
		setMac("02:00:00:00:00:02");
		Activity second = click(home("乙"), R.id.btn_talk_admin);
		assertEquals("甲", last(second).getName());
		assertTrue(last(second).getMsgType());
		type(second, "你好甲");
		settle();

		// Back on the first MAC, the first user's old message is now outgoing and the second
		// user's reply is incoming.
		setMac("02:00:00:00:00:00");
		first.findViewById(R.id.btn_back).performClick();
		first = click(home("甲"), R.id.btn_talk_admin);
		assertFalse(rows(first).get(0).getMsgType());
		assertEquals("乙", last(first).getName());
		assertTrue(last(first).getMsgType());

		type(second, "再见");
		type(first, "好的");
		// Ten seconds on the main looper lets each open forum poll and pick up the other user's
		// newest message.
		wait(Duration.ofSeconds(10));
		assertEquals("再见", last(first).getText());
		assertTrue(last(first).getMsgType());
		assertEquals("好的", last(second).getText());
		assertEquals("甲", last(second).getName());
	}

	@Test
	public void emptyForumPollsUntilItIsClosed() {
		Activity first = click(home("甲"), R.id.btn_talk_admin);
		setMac("02:00:00:00:00:02");
		Activity second = click(home("乙"), R.id.btn_talk_admin);
		type(second, "有人吗");
		wait(Duration.ofSeconds(10));
		assertEquals("有人吗", last(first).getText());

		// After destroy, the first screen's last row stays the same although a new message was
		// sent, so its polling has stopped.
		destroy(first);
		type(second, "再见");
		wait(Duration.ofSeconds(10));
		assertEquals("有人吗", last(first).getText());
	}

	@Test
	public void forumLoadsOlderMessagesWhilePolling() {
		Activity forum = click(home("甲"), R.id.btn_talk_admin);
		for (int i = 1; i <= 11; i++) {
			type(forum, "消息" + i);
			settle();
		}
		forum.findViewById(R.id.btn_back).performClick();
		forum = click(home("甲"), R.id.btn_talk_admin);
		pullDown(forum);
		wait(Duration.ofSeconds(10)); // the poll starts while the older message loads
		// Eleven messages in total: the pull adds the oldest one to the ten shown, with nothing
		// lost or duplicated while the poll overlaps.
		assertEquals(11, rows(forum).size());
		assertEquals("消息1", rows(forum).get(0).getText());
		assertEquals("消息11", last(forum).getText());
	}

	/**
	 * Sets the MAC address that the app reads through WifiManager and passes as own_mac.
	 */
	private static void setMac(String mac) {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(wifi).setConnectionInfo(info);
	}

	@Test
	public void emptyMessageSendsNothing() {
		Activity forum = click(home("甲"), R.id.btn_talk_admin);
		type(forum, "   ");
		settle();
		// Blank input is neither sent nor cleared from the field.
		assertEquals(0, rows(forum).size());
		assertEquals("   ", text(forum, R.id.et_sendmessage).getText().toString());
	}

	@Test
	public void withTheServerDownSendingAndLoadingFail() {
		postFind("甲", "乙", "我在找乙");
		Activity left = click(home("乙"), R.id.button2);
		// Position 1 is the first find below one header row. The click is made before the server
		// stops, so the chat screen is started afterwards with no server.
		list(left).performItemClick(null, 1, 0);
		server.stop();
		Activity chat = follow(left);
		assertEquals("未取到数据,请检查网络", toast());
		type(chat, "你好");
		settle();
		// The message stays in the list with a failure prefix, and a toast reports that the send
		// failed.
		assertEquals("[发送失败]你好", last(chat).getText());
		assertEquals("网络故障，没有发送成功", toast());
	}
}
