/*
 * Runs a public chat room against an HTTP server: it loads a page of history on start, then polls
 * for new messages, loads older ones on pull-down and sends typed messages. Each fetch runs in its
 * own AsyncTask that keeps a private result, copies it into responseData on the UI thread, and
 * then calls one of three parsers. The parsers turn the '<jg>' and '<fg>' delimited text into
 * ChatMsgEntity rows in mDataArrays. select_limit counts the rows loaded or sent and is passed to
 * the history request as its offset. Polling through handler starts only after the first load ends
 * and is removed when the screen is left or destroyed.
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

public class Chat_public_Activity extends Activity implements View.OnClickListener{

	private ListView mListView;
	private Button mBtnSend;
	private Button mBtnBack;
	private EditText mEditTextContent;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Latest fetched response text. Each task writes it on the UI thread just before calling a
	 * parser, and the parsers read this field rather than taking a parameter.
	 */
	private String responseData="";
	private String sendResponse="";
	private String user_m_id="";
	private String user_m_name="";
	private String user_t_id="";
	private String user_t_name="";
	/**
	 * Number of rows loaded or sent so far, used by getHttpInfo as the offset for the next older
	 * page.
	 */
	private int select_limit=0;
	private String send_string="";
	private String my_mac="";
	private String my_name="";
	/**
	 * Rows shown in the list, oldest first. The same list object is handed to every adapter, so
	 * replacing the adapter keeps the rows.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	final Handler handler = new Handler();     
	// polls the server for new messages every 5 seconds
	Runnable runnable = new Runnable(){     
		    @Override     
		    public void run() {     
		    	new AsyncTask<Void, Void, Void>() {
					String responseData=""; // 每次查询有自己的结果，与下拉刷新同时进行时不混用
					@Override
					protected Void doInBackground(Void... params) {
						try {
							responseData="";
							responseData=getHttpInfo_new();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						// Must be copied before initData runs, because initData reads the activity
						// field and not this one.
						Chat_public_Activity.this.responseData=responseData;
						if(responseData.length()>0){
							initData();
						}
					}
				}.execute();
		        // The repost happens as soon as the request is started, not when it returns, so
		        // requests begin every 5000 ms however long each takes.
		        handler.postDelayed(this, 5000);     
		    }     
		};     

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		
		Intent intent = this.getIntent();
		my_mac=intent.getStringExtra("own_mac");
		my_name=intent.getStringExtra("own_name");
		
		// Fixed room identifiers sent with every request; the own name from the intent is used as
		// the sender name on sent rows.
		user_t_id="1749";
		user_t_name="苹果5";
		user_m_id="1";
		user_m_name=my_name;
		
		TextView find_now=(TextView)findViewById(R.id.findme_now);
		find_now.setText("找人论坛");
		initView();
		
		// Cancelable spinner shown while the first page loads.
		final ProgressDialog proDialog = ProgressDialog.show(Chat_public_Activity.this, "", "Loading. Please wait...", true,true);  
		new AsyncTask<Void, Void, Void>() {
			String responseData=""; // 每次查询有自己的结果
			@Override
			protected Void doInBackground(Void... params) {
				try {
					responseData=getHttpInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The spinner closes as soon as the request returns or fails, before the result is
				// parsed.
				proDialog.dismiss();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Chat_public_Activity.this.responseData=responseData;
				if(responseData.length()>0){
					// On success initData_init inserts the page and itself schedules the first
					// poll 10 seconds later.
					initData_init();
				}else{
					Toast toast = Toast.makeText(getApplicationContext(), "未取到数据,请检查网络", Toast.LENGTH_SHORT);
			           toast.setGravity(Gravity.CENTER, 0, 0);
			           toast.show();
			           handler.postDelayed(runnable, 10000); // 没有取到记录也开始查询新消息
				}
			}
		}.execute();    	       
		
		// Same view as mListView, cast to MyListView for pull-to-refresh; each pull requests the
		// next older page at offset select_limit.
		final MyListView listView = (MyListView) this.findViewById(R.id.listview);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					String responseData=""; // 每次查询有自己的结果
					@Override
					protected Void doInBackground(Void... params) {
						try {
							responseData=getHttpInfo();
							// The 500 ms sleep runs after the request, so onPostExecute and the
							// end of the refresh are delayed by it.
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						Chat_public_Activity.this.responseData=responseData;
						if(responseData.length()>0){
							initData_flush();
						}
						// Called whether or not rows arrived, so the refresh header always closes.
						listView.onRefreshComplete();
					}
				}.execute();
			}
		});
	}
	
	
	private void initView()
	{
		mListView=(ListView) this.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter = new ChatMsgViewAdapter(this, mDataArrays)); // 还没有记录时也能发送
		mBtnBack = (Button)this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnSend = (Button)this.findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mEditTextContent = (EditText)this.findViewById(R.id.et_sendmessage);
		
	}
	
	 /**
	  * Fetches one page of older history, with select_limit as the offset and my_mac appended
	  * unencoded.
	  */
	 public String getHttpInfo()
	  {  
	    String content="";
	    try  {
	        String url_str="http://www.chat-server.example/findway/whofindme_public.php?";
	        url_str+="user_m_id="+user_m_id;
	        url_str+="&user_t_id="+user_t_id;
	        url_str+="&select_limit="+Integer.toString(select_limit);
	        url_str+="&my_mac="+my_mac;
	        URL geturl = new URL(url_str);
	        HttpURLConnection httpconn=(HttpURLConnection) geturl.openConnection();  
	        httpconn.setReadTimeout(6000);
	        // The body is read only on HTTP 200; any other status leaves an empty string, which
	        // callers treat as no data.
	        if (httpconn.getResponseCode()==200) 
	        {
	        	InputStreamReader isr=new InputStreamReader(httpconn.getInputStream(),"utf-8");
	        	// Reads one decoded UTF-8 char at a time and appends it to the string.
	        	for(int i=isr.read();i!=-1;i=isr.read())
	        	{
	                content+=(char)i;
	            }
	        	isr.close();  
	        }
	        httpconn.disconnect();	          
	        }catch(Exception e){ 
	        	runOnUiThread(new Runnable(){ public void run(){ // 在后台线程里调用，提示回到界面线程显示
	        	Toast toast = Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
		           toast.setGravity(Gravity.CENTER, 0, 0);
		           toast.show();
	        	}});
	        }     
	        // Returns the full body, an empty string on a non-200 status, or the part read before
	        // an exception.
	        return content;   
	  }
	 
	 
	 /**
	  * Asks for new messages for polling; unlike getHttpInfo it sends both names, encoded with the
	  * platform default charset, and no offset.
	  */
	 public String getHttpInfo_new()
	  {  
	    String content="";
	    try  {
	        String url_str="http://www.chat-server.example/findway/whofindme_new_public.php";
	        url_str+="?user_m_id="+user_m_id;
	        url_str+="&user_m_name="+URLEncoder.encode(user_m_name);
	        url_str+="&user_t_id="+user_t_id;
	        url_str+="&user_t_name="+URLEncoder.encode(user_t_name);
	        url_str+="&my_mac="+my_mac;
	        URL geturl = new URL(url_str);
	        HttpURLConnection httpconn=(HttpURLConnection) geturl.openConnection();  
	        httpconn.setReadTimeout(6000);
	        if (httpconn.getResponseCode()==200) 
	        {
	        	InputStreamReader isr=new InputStreamReader(httpconn.getInputStream(),"utf-8");
	        	for(int i=isr.read();i!=-1;i=isr.read())
	        	{
	                content+=(char)i;
	            }
	        	isr.close();  
	        }
	        httpconn.disconnect();	          
	        }catch(Exception e){ 
	        	runOnUiThread(new Runnable(){ public void run(){ // 在后台线程里调用，提示回到界面线程显示
	        	Toast toast = Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
		           toast.setGravity(Gravity.CENTER, 0, 0);
		           toast.show();
	        	}});
	        }     
	        return content;   
	  }
	 
	 /**
	  * Sends one message and returns the server reply, which send stores as the message's order
	  * id; an empty reply counts as failure.
	  */
	 public String getHttpInfo_send(String info)
	  {  
	    String content="";
	    try  {
	        String url_str="http://www.chat-server.example/findway/whofindme_send_public.php";
	        url_str+="?user_m_id="+user_m_id;
	        url_str+="&user_m_name="+URLEncoder.encode(user_m_name)+"&";
	        url_str+="user_t_id="+user_t_id;
	        url_str+="&user_t_name="+URLEncoder.encode(user_t_name)+"&";
	        url_str+="info="+URLEncoder.encode(info,"UTF-8");
	        // request signature: md5 of the salt followed by the message fields
	        String src_str="SIGNING_SALT_PLACEHOLDER"+user_m_id+user_m_name+user_t_id+user_t_name+info;
			String md5_str=md5(src_str);
			url_str+="&src="+md5_str;
			url_str+="&my_mac="+my_mac;
	        url_str+="&my_name="+URLEncoder.encode(my_name);
	        URL geturl = new URL(url_str);
	        HttpURLConnection httpconn=(HttpURLConnection) geturl.openConnection();  
	        httpconn.setReadTimeout(6000);
	        if (httpconn.getResponseCode()==200) 
	        {
	        	InputStreamReader isr=new InputStreamReader(httpconn.getInputStream(),"utf-8");
	        	for(int i=isr.read();i!=-1;i=isr.read())
	        	{
	                content+=(char)i;
	            }
	        	isr.close();  
	        }
	        httpconn.disconnect();	          
	        }catch(Exception e){ 
	        	runOnUiThread(new Runnable(){ public void run(){ // 在后台线程里调用，提示回到界面线程显示
	        	Toast toast = Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT);
		           toast.setGravity(Gravity.CENTER, 0, 0);
		           toast.show();
	        	}});
	        }     
	        return content;   
	  }
	 
	 /**
	  * Appends polled rows at the end and scrolls to the newest. Example:
	  * 'a<fg>hi<fg>from<fg>9:5:7<fg>12' gives one row named 'a', text 'hi', msgType true, order id
	  * '12', and raises select_limit by 1.
	  */
	 @SuppressWarnings("deprecation")
	private void initData()
	    {
		 	if(responseData.length()>0){
		 		// Fields per record are name, text, direction, date and order id, in that order;
		 		// every record has to carry all five.
		 		String temp[]=responseData.split("<jg>");
		 		select_limit+=temp.length;
		 		for(int i=0;i<temp.length;i++){
		 			String tmp[]=temp[i].split("<fg>");
		 			ChatMsgEntity entity = new ChatMsgEntity();
				        entity.setDate(tmp[3]);
				        // Field 0 is URL-decoded for the display name but stored undecoded as the
				        // id.
				        entity.setName(URLDecoder.decode(tmp[0]));
				        entity.setId(tmp[0]);
				        entity.set_order_id(tmp[4]);
				        if(tmp[2].equals("from")){
				        	entity.setMsgType(true);
				        }else{
				        	entity.setMsgType(false);
				        }
				        entity.setText(URLDecoder.decode(tmp[1]));
				        mDataArrays.add(entity);
		 		}
		 		// A new adapter over the same list is set instead of notifying the old one.
		 		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
			    mListView.setAdapter(mAdapter);
			    mListView.setSelection(mListView.getCount() - 1);
		 	}
		       	      
	    }
	 /**
	  * Inserts a pulled page of older rows by putting each at index 0, so a reply A,B,C ends up as
	  * C,B,A above the existing rows.
	  */
	 @SuppressWarnings("deprecation")
		private void initData_flush()
		    {
		 			String temp[]=responseData.split("<jg>");
		 			select_limit+=temp.length;
			 		for(int i=0;i<temp.length;i++){
			 			String tmp[]=temp[i].split("<fg>");
			 			ChatMsgEntity entity = new ChatMsgEntity();
					        entity.setDate(tmp[3]);
					        entity.setName(URLDecoder.decode(tmp[0]));
					        entity.setId(tmp[0]);
					        entity.set_order_id(tmp[4]);
					        if(tmp[2].equals("from")){
					        	entity.setMsgType(true);
					        }else{
					        	entity.setMsgType(false);
					        }
					        entity.setText(URLDecoder.decode(tmp[1]));
					        mDataArrays.add(0,entity);
			 		}
			 		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
				    mListView.setAdapter(mAdapter);
				    // Index temp.length is the row that was first before the insert, e.g. 3 after
				    // three inserted rows, so the view stays where it was.
				    mListView.setSelection(temp.length);
			 		 	      
		    }
	 
	 /**
	  * Inserts the first page the same way as initData_flush, but scrolls to the newest row and
	  * then starts polling after 10 seconds.
	  */
	 private void initData_init()
	    {
		 			String temp[]=responseData.split("<jg>");
		 			select_limit+=temp.length;
			 		for(int i=0;i<temp.length;i++){
			 			String tmp[]=temp[i].split("<fg>");
			 			ChatMsgEntity entity = new ChatMsgEntity();
					        entity.setDate(tmp[3]);
					        entity.setName(URLDecoder.decode(tmp[0]));
					        entity.setId(tmp[0]);
					        entity.set_order_id(tmp[4]);
					        if(tmp[2].equals("from")){
					        	entity.setMsgType(true);
					        }else{
					        	entity.setMsgType(false);
					        }
					        entity.setText(URLDecoder.decode(tmp[1]));
					        mDataArrays.add(0,entity);
			 		}
			 		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
				    mListView.setAdapter(mAdapter);
				    mListView.setSelection(mListView.getCount() - 1);
			 		handler.postDelayed(runnable, 10000);    	      
		    }
	 
	public void onClick(View v){
		switch(v.getId())
		{
			case R.id.btn_back:
				back();
				break;
			case R.id.btn_send:
				send();
				break;
		}
	}
	
	/**
	 * Shows the message at once as a pending row, sends it in the background, then swaps that row
	 * for a sent or failed one.
	 */
	private void send()
	{
		String contString = mEditTextContent.getText().toString();
		sendResponse="";
		send_string=contString;
		// Whitespace-only input is ignored, but the text that is sent keeps its spaces.
		if (send_string.trim().length()!=0) 
		{
			// Text of 1 to 199 chars is sent; longer input only opens the dialog.
			if(contString.length()<200){
				ChatMsgEntity entity = new ChatMsgEntity();
	            entity.setDate(getDate());
	            entity.setName(user_m_name);
	            entity.setMsgType(false);
	            entity.setText(contString);
	            // isup true marks the row as pending until the reply arrives.
	            entity.setisup(true);
	            mDataArrays.add(entity);
	            mAdapter.notifyDataSetChanged();
	            mListView.setSelection(mListView.getCount() - 1);
	            // Counted now so a history request made meanwhile uses an offset that includes it;
	            // undone if the send fails.
	            select_limit+=1;
	            mEditTextContent.setText("");
	            
	 	       new AsyncTask<Void, Void, Void>() {
	 	    	  ChatMsgEntity now_entity=entity; // 记住这一条本身，前面插入较早的记录后仍能找到它
	 	    	  String send_string = Chat_public_Activity.this.send_string, sendResponse = ""; // 每次发送有自己的内容和结果，连续发送时不被下一条覆盖
	 				@Override
	 				protected Void doInBackground(Void... params) {
	 					try {
	 						sendResponse=getHttpInfo_send(send_string);
	 					} catch (Exception e) {
	 						e.printStackTrace();
	 					}
	 					return null;
	 				}
	 				
	 				@Override
	 				protected void onPostExecute(Void result) {
	 					if(sendResponse.length()>0){
	 						ChatMsgEntity entity_new = new ChatMsgEntity();
	 						entity_new.setName(user_m_name);
	 						entity_new.setText(send_string);
	 						entity_new.setDate(getDate());
	 						entity_new.setMsgType(false);
	 						entity_new.setisup(false);
	 						entity_new.set_order_id(sendResponse);
	 						// On success the pending row is replaced in place by one carrying the
	 						// reply as order id and the current time.
	 						mDataArrays.set(mDataArrays.indexOf(now_entity), entity_new);
	 				        mAdapter.notifyDataSetChanged();
	 				        mListView.setSelection(mListView.getCount() - 1);
	 					}else{
	 						Toast toast = Toast.makeText(getApplicationContext(), "网络故障，没有发送成功", Toast.LENGTH_SHORT);
	 				           toast.setGravity(Gravity.CENTER, 0, 0);
	 				           toast.show();
	 				           ChatMsgEntity entity_new = new ChatMsgEntity();
	 				           entity_new.setName(user_m_name);
	 				           entity_new.setText("[发送失败]"+send_string);
	 				           entity_new.setDate(getDate());
	 				           entity_new.setMsgType(false);
	 				           entity_new.setisup(false);
	 				           entity_new.set_order_id("0");
	 				           // On failure the row stays in place with a '[发送失败]' prefix and
	 				           // order id '0', and the count added before sending is taken back.
	 				           mDataArrays.set(mDataArrays.indexOf(now_entity), entity_new);
	 				          
	 				           mAdapter.notifyDataSetChanged();
	 				           select_limit-=1;
	 					}
	 				}
	 			}.execute();
			}else{
				dialog_over("输入内容超过100个字符，请减少输入字符个数。");
			}										
        }
	}
	/**
	 * Shows info in a CustomDialog with one close button that only dismisses it.
	 */
	protected void dialog_over(String info){
		  CustomDialog.Builder builder = new CustomDialog.Builder(this);
          builder.setMessage(info);
          builder.setTitle("温馨提示");
          builder.setNegativeButton("关 闭", new android.content.DialogInterface.OnClickListener()  
	          {  
	                  public void onClick(DialogInterface dialog, int which)  
	                  {  
	                	  dialog.dismiss();
	                  }  
	          }); 
          builder.create().show();
	 }
	
	/**
	 * Current time as 24-hour hour:minute:second without zero padding, so 09:05:07 gives '9:5:7'.
	 */
	private String getDate() {   
		final Calendar c = Calendar.getInstance();
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		String sec = String.valueOf(c.get(Calendar.SECOND));
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(hour + ":" + mins + ":" + sec);
		return sbBuffer.toString();
	}
	
	/**
	 * Only the first press of back leaves the screen, not repeats; false is returned in every
	 * case, so the event is reported as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	    {  
		    back();  
		  }    
		return false;  
	}
	
	 /**
	  * Opens admin_Activity, stops polling and closes this screen.
	  */
	 private void back() {
	    	Intent call_intent = new Intent(this, admin_Activity.class);
		       startActivity(call_intent);
		       handler.removeCallbacks(runnable);  
			   this.finish();
	    }
	 @Override
	 protected void onDestroy() {
		 handler.removeCallbacks(runnable); // 不经返回键关闭时也停止查询
		 super.onDestroy();
	 }
	 /**
	  * Returns the MD5 digest of the UTF-8 bytes as lowercase hex: 16 bytes give 32 chars.
	  */
	 public static String md5(String string) {
			byte[] hash;
			try {
				hash = MessageDigest.getInstance("MD5").digest(
						string.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Huh, MD5 should be supported?", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			}

			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Integer.toHexString drops the leading zero, so a byte such as 0x0A would be 'a';
				// the padding makes it '0a' and keeps two chars per byte.
				if ((b & 0xFF) < 0x10)
					hex.append("0");
				hex.append(Integer.toHexString(b & 0xFF));
			}
			return hex.toString();
		}
}
