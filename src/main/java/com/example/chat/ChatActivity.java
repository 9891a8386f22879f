/*
 * Runs a two-person chat screen whose other party and own user come from the launching intent's
 * extras. On creation it loads one page of history with getHttpInfo, then polls for new messages
 * every 5 seconds through runnable and getHttpInfo_new, while pull-to-refresh loads earlier
 * records with getHttpInfo. Each response is text with records split by "<jg>" and fields split by
 * "<fg>". The initData methods parse it into ChatMsgEntity items in mDataArrays, which backs the
 * list adapter. select_limit counts the records held and is sent as the history offset. A sent
 * message appears at once as pending, then is replaced when the send request returns.
 */
package com.example.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.school.R;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatActivity extends Activity implements View.OnClickListener {
	private ListView mListView;
	private Button mBtnBack;
	private Button mBtnSend;

	private ChatMsgViewAdapter mAdapter;
	/**
	 * Holds the latest response text. Each task copies its own result here in onPostExecute, on
	 * the UI thread, just before calling the parser that reads this field.
	 */
	private String chatContent = "";
	private String sendResult = "";
	/**
	 * user_m_* are filled from the "m_id" and "m_name" extras, and user_t_* from "who_id" and
	 * "who_name".
	 */
	private String user_m_id = "";
	private String user_m_name = "";
	
	private String user_t_id = "";
	private String user_t_name = "";
	/**
	 * Grows by the number of records each parse adds, and by one per send, and shrinks by one when
	 * a send fails. It is passed to the server as the select_limit parameter.
	 */
	private int select_limit = 0;
	private String send_string = "";

	private EditText mEditTextContent;
	/**
	 * Shared list behind the adapter. It is only changed on the UI thread, from onPostExecute and
	 * onClick, so it needs no locking.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	
	/**
	 * Created while the activity is built on the main thread, so everything posted here runs on
	 * the UI thread.
	 */
	final Handler handler = new Handler();
	//每5秒查询一次
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
			new AsyncTask<Void, Void, Void>() {
				String chatContent = ""; // 每次查询有自己的结果，与下拉刷新同时进行时不混用
				@Override
				protected void onPostExecute(Void result) {
					// The field is assigned even when the result is empty; initData checks the
					// length again before parsing.
					ChatActivity.this.chatContent = chatContent;
					if (chatContent.length() > 0) {
						initData();
					}
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					try {
						chatContent = "";
						chatContent = getHttpInfo_new();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
	        
	        handler.postDelayed(this, 5000);// 5000是延时时长
	    }
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.chat);
		Intent mintent = this.getIntent();
		this.user_t_id = mintent.getStringExtra("who_id");
		this.user_t_name = mintent.getStringExtra("who_name");
		this.user_m_id = mintent.getStringExtra("m_id");
		this.user_m_name = mintent.getStringExtra("m_name");
		
		TextView find_total_txt=(TextView)this.findViewById(R.id.findme_now);	
		find_total_txt.setText(user_t_name+"在找你");
		
		// initView must run before the initial task, so mListView and mAdapter exist when
		// onPostExecute parses the result.
		initView();

		final ProgressDialog proDialog = ProgressDialog.show(this, "",
				"Loading. Please wait...", true, true);
		new AsyncTask<Void, Void, Void>() {
			String chatContent = ""; // 每次查询有自己的结果
			@Override
			protected void onPostExecute(Void result) {
				ChatActivity.this.chatContent = chatContent;
				// Both branches start polling: initData_init schedules runnable itself, and the
				// else branch schedules it here, so it is posted only once.
				if (chatContent.length() > 0) {
					initData_init();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "未取到数据,请检查网络",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					handler.postDelayed(runnable, 10000); // 没有取到记录也开始查询新消息
				}
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					chatContent = getHttpInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				proDialog.dismiss(); // 关闭ProgressDialog
				return null;
			}
		}.execute();
		
		// Same view as mListView (both use R.id.listview), cast to MyListView to reach its refresh
		// callbacks.
		final MyListView listView=(MyListView)this.findViewById(R.id.listview);
		//增加下拉刷新
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Requests history from the current select_limit offset and prepends whatever
				// comes back. onRefreshComplete runs even when nothing arrives, so the refresh
				// header is always released.
				new AsyncTask<Void, Void, Void>() {
					String chatContent = ""; // 每次查询有自己的结果
					@Override
					protected void onPostExecute(Void result) {
						ChatActivity.this.chatContent = chatContent;
						if (chatContent.length() > 0) {
							initData_flush();
						}
						listView.onRefreshComplete();
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							chatContent = getHttpInfo();
							// Adds at least 500 ms before onPostExecute runs.
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}

		});
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter = new ChatMsgViewAdapter(this, mDataArrays)); // 还没有记录时也能发送
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnSend=(Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
	}

	/**
	 * 获取HTTP返回的聊天记录
	 * 
	 * @return 返回的文本，失败时为空串
	 */

	public String getHttpInfo() {
		// Runs on a background thread. It returns "" for a non-200 status or on any exception. In
		// the exception case it also shows a toast through runOnUiThread.
		String Content = "";
		try {
			String url_str = "http://www.chat-host.example/findway/whofindme.php?";
			url_str += "user_m_id=" + this.user_m_id;
			url_str += "&user_t_id=" + this.user_t_id;
			// Sends the history offset, so repeated refreshes ask for the records after those
			// already loaded.
			url_str += "&select_limit=" + Integer.toString(select_limit);
			URL geturl = new URL(url_str);

			// 获得HttpURLConnection对象
			HttpURLConnection httpconn = (HttpURLConnection) geturl
					.openConnection();
			// 设置读取超时时间
			httpconn.setReadTimeout(6 * 1000);
			if (httpconn.getResponseCode() == 200) {
				// 获得输入流
				InputStreamReader isr = new InputStreamReader(
						httpconn.getInputStream(), "utf-8");
				// Reads the body as UTF-8 one char at a time and appends each to Content until
				// read returns -1.
				int respInt = isr.read();
				while (respInt != -1) {
					Content += (char) respInt;
					respInt = isr.read();
				}
				isr.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			runOnUiThread(new Runnable() { public void run() { // 在后台线程里调用，提示回到界面线程显示
			Toast toast = Toast.makeText(getApplicationContext(), "网络故障",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
		return Content;
	}
	/**
	 * Polling variant: it sends both names, URL-encoded, instead of an offset, and handles status
	 * and errors like getHttpInfo.
	 */
	public String getHttpInfo_new() {
		String Content = "";
		try {
			String url_str = "http://www.chat-host.example/findway/whofindme_new.php";
			url_str += "?user_m_id=" + this.user_m_id+"&user_m_name="+URLEncoder.encode(this.user_m_name);
			url_str += "&user_t_id=" + this.user_t_id+"&user_t_name="+URLEncoder.encode(this.user_t_name);	
			URL geturl = new URL(url_str);

			// 获得HttpURLConnection对象
			HttpURLConnection httpconn = (HttpURLConnection) geturl
					.openConnection();
			// 设置读取超时时间
			httpconn.setReadTimeout(6 * 1000);
			if (httpconn.getResponseCode() == 200) {
				// 获得输入流
				InputStreamReader isr = new InputStreamReader(
						httpconn.getInputStream(), "utf-8");
				int respInt = isr.read();
				while (respInt != -1) {
					Content += (char) respInt;
					respInt = isr.read();
				}
				isr.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			runOnUiThread(new Runnable() { public void run() { // 在后台线程里调用，提示回到界面线程显示
			Toast toast = Toast.makeText(getApplicationContext(), "网络故障",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
		return Content;
	}
	/**
	 * Returns the MD5 digest as lowercase hex, always 32 chars for the 16 digest bytes.
	 */
	public static String md5(String string) {  
	    byte[] hash;  
	    try {  
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));  
	    } catch (NoSuchAlgorithmException e) {  
	        throw new RuntimeException("Huh, MD5 should be supported?", e);  
	    } catch (UnsupportedEncodingException e) {  
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);  
	    }  

	    StringBuilder hex = new StringBuilder(hash.length * 2);  
	    for (byte b : hash) {  
	        // b & 0xFF turns the signed byte into 0–255. Values below 16 get a leading zero: byte
	        // 10 gives "0a", not "a", and byte -1 gives "ff".
	        if ((b & 0xFF) < 0x10) hex.append("0");  
	        hex.append(Integer.toHexString(b & 0xFF));  
	    }  
	    return hex.toString();  
	}  
	/**
	 * Returns the response body, which send() stores as the message's order id. An empty result
	 * means the send failed.
	 */
	public String getHttpInfo_send(String str_send){
		String Content = "";
		
		try {
			String url_str = "http://www.chat-host.example/findway/whofindme_send.php";
			url_str += "?user_m_id=" + this.user_m_id+"&user_m_name="+URLEncoder.encode(this.user_m_name)+"&";
			url_str += "user_t_id=" + this.user_t_id+"&user_t_name="+URLEncoder.encode(this.user_t_name)+"&";	
			url_str += "info=" + URLEncoder.encode(str_send, "UTF-8");
			
			// 签名：密钥加各参数的MD5
			String src_str="YOUR_SIGN_KEY"+user_m_id+user_m_name+user_t_id+user_t_name+str_send;
			String md5_str=md5(src_str);			
			url_str += "&src="+md5_str;
			URL geturl = new URL(url_str);

			// 获得HttpURLConnection对象
			HttpURLConnection httpconn = (HttpURLConnection) geturl
					.openConnection();
			// 设置读取超时时间
			httpconn.setReadTimeout(6 * 1000);
			if (httpconn.getResponseCode() == 200) {
				// 获得输入流
				InputStreamReader isr = new InputStreamReader(
						httpconn.getInputStream(), "utf-8");
				int respInt = isr.read();
				while (respInt != -1) {
					Content += (char) respInt;
					respInt = isr.read();
				}
				isr.close();
			}
			httpconn.disconnect();
		} catch (Exception e) {
			runOnUiThread(new Runnable() { public void run() { // 在后台线程里调用，提示回到界面线程显示
			Toast toast = Toast.makeText(getApplicationContext(), "发送失败",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
		return Content;
	}

	/**
	 * Appends newly polled records to the end of the list. Each record needs at least five fields:
	 * encoded name (also stored as id), encoded text, direction, date and order id. A record with
	 * fewer fields throws ArrayIndexOutOfBoundsException. Example: "a<fg>hi<fg>from<fg>9:00<fg>7"
	 * becomes a received message "hi" from a with order id 7.
	 */
	private void initData() {
		// <jg> 代表记录之间的间隔
		// <fg> 代表名称、ID、日期间的分割
		if (chatContent.length() > 0) {
			// String.split treats the delimiter as a regex and drops trailing empty strings, so
			// "A<jg>B<jg>" still counts as 2 records.
			String[] temp = chatContent.split("<jg>");// 使用分隔符分割字符串，提取记录
			select_limit += temp.length;

			for (int i = 0; i < temp.length; i++) {
				String[] tmp = temp[i].split("<fg>"); // 使用分隔符分割字符串，提取各项值
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setDate(tmp[3]);
				entity.setName(URLDecoder.decode(tmp[0]));
				entity.setId(tmp[0]);
				entity.set_order_id(tmp[4]);
				// Any value other than "from" is shown as the user's own message.
				if (tmp[2].equals("from")) {
					entity.setMsgType(true); // 不是本人
				} else
					entity.setMsgType(false);

				entity.setText(URLDecoder.decode(tmp[1]));
				mDataArrays.add(entity);
			}
			// Builds a new adapter instead of calling notifyDataSetChanged.
			mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mListView.getCount() - 1); // 刷新后显示最后一条数据
		}
	}

	/**
	 * 下拉刷新时把较早的记录插到列表前面
	 */
	private void initData_flush() {
		// <jg> 代表记录之间的间隔
		// <fg> 代表名称、ID、日期间的分割
		String[] temp = chatContent.split("<jg>");// 使用分隔符分割字符串，提取记录
		select_limit += temp.length;
		for (int i = 0; i < temp.length; i++) {
			String[] tmp = temp[i].split("<fg>"); // 使用分隔符分割字符串，提取各项值
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(tmp[3]);
			entity.setName(URLDecoder.decode(tmp[0]));
			entity.setId(tmp[0]);
			entity.set_order_id(tmp[4]);
			if (tmp[2].equals("from")) {
				entity.setMsgType(true); // 不是本人
			} else
				entity.setMsgType(false);

			entity.setText(URLDecoder.decode(tmp[1]));
			mDataArrays.add(0, entity);
		}
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		// After n records are inserted at the top, position n is the item that was first before
		// the refresh, so the view stays where the user was.
		mListView.setSelection(temp.length); // 刷新后定位到新插入记录之后的位置

	}

	/**
	 * Parses the first page the same way as initData_flush, scrolls to the end, and then starts
	 * polling after 10 s.
	 */
	private void initData_init() {
		// <jg> 代表记录之间的间隔
		// <fg> 代表名称、ID、日期间的分割
		String[] temp = chatContent.split("<jg>");// 使用分隔符分割字符串，提取记录
		select_limit += temp.length;
		for (int i = 0; i < temp.length; i++) {
			String[] tmp = temp[i].split("<fg>"); // 使用分隔符分割字符串，提取各项值
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(tmp[3]);
			entity.setName(URLDecoder.decode(tmp[0]));
			entity.setId(tmp[0]);
			entity.set_order_id(tmp[4]);
			if (tmp[2].equals("from")) {
				entity.setMsgType(true); // 不是本人
			} else
				entity.setMsgType(false);

			entity.setText(URLDecoder.decode(tmp[1]));
			mDataArrays.add(0, entity);
		}
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount() - 1); // 显示最后一条数据
		handler.postDelayed(runnable, 10000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			back();
			break;
		case R.id.btn_send:
			send();
			break;
		}
	}

	/**
	 * Whitespace-only input is ignored without a message. The 100-char limit is checked on the
	 * untrimmed text.
	 */
	private void send() {
		String contString = mEditTextContent.getText().toString();
		this.sendResult = "";
		this.send_string = contString;
		
		if (this.send_string.trim().length() != 0) {
			if (contString.length() < 100) {
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setDate(getDate());
				entity.setName(user_m_name);
				entity.setMsgType(false);
				entity.setText(contString);
				// isup true marks the entry as pending. It has no order id until the reply
				// arrives.
				entity.setisup(true);

				mDataArrays.add(entity);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mListView.getCount() - 1);
				// Counts the pending entry as held, so the offset sent to the server stays in step
				// with the list.
				select_limit++;
				mEditTextContent.setText("");

				new AsyncTask<Void, Void, Void>() {
					ChatMsgEntity now_entity = entity; // 记住这一条本身，前面插入较早的记录后仍能找到它
					String send_string = ChatActivity.this.send_string, sendResult = ""; // 每次发送有自己的内容和结果，连续发送时不被下一条覆盖
					
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							sendResult = getHttpInfo_send(send_string);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (sendResult.length() > 0) {
							ChatMsgEntity entity = new ChatMsgEntity();
							entity.setName(user_m_name);
							entity.setText(send_string);
							entity.setDate(getDate());
							entity.setMsgType(false);	
							entity.setisup(false);	
							entity.set_order_id(sendResult);
							// indexOf compares with equals, which ChatMsgEntity does not override,
							// so it finds this exact object even after refreshes have inserted
							// records in front of it. The replacement also gets a new timestamp.
							mDataArrays.set(mDataArrays.indexOf(now_entity),entity);
							mAdapter.notifyDataSetChanged();
							mListView.setSelection(mListView.getCount() - 1);
						} else {
							
							Toast toast = Toast.makeText(getApplicationContext(), "网络故障，没有发送成功",
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							ChatMsgEntity entity = new ChatMsgEntity();
							entity.setName(user_m_name);
							entity.setText("[发送失败]"+send_string);
							entity.setDate(getDate());
							entity.setMsgType(false);	
							entity.setisup(false);	
							// Failed entries keep "0" as their order id. select_limit is
							// decremented below, because the message was not stored on the server.
							entity.set_order_id("0");
							mDataArrays.set(mDataArrays.indexOf(now_entity),entity);
							mAdapter.notifyDataSetChanged();
							select_limit--;
						}
					}
				}.execute();
			} else {
				dialog_over("输入内容超过100个字符，请减少输入字符个数。");
			}
		}
	}
	/**
	 * Shows info in a CustomDialog whose only button closes it.
	 */
	protected void dialog_over(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(info);
		builder.setTitle("温馨提示");
		builder.setNegativeButton("关 闭", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Fields are not zero-padded: 9:05:03 gives "9:5:3".
	 */
	private String getDate() {
		Calendar c = Calendar.getInstance();

		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		String sec = String.valueOf(c.get(Calendar.SECOND));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(hour + ":" + mins +":"+sec);

		return sbBuffer.toString();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back();
		}
		return false;
	}
	/**
	 * Opens Chat_Left_Activity with this user's name, stops polling, and closes this screen.
	 */
	private void back(){
		Intent call_intent = new Intent(this, Chat_Left_Activity.class);
		call_intent.putExtra("own_name", user_m_name);
		startActivity(call_intent);
		handler.removeCallbacks(runnable);
		this.finish();
	}
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable); // 不经返回键关闭时也停止查询
		super.onDestroy();
	}
}
