/*
 * Shows a two-person chat screen backed by an HTTP server. onCreate loads the current history with
 * getHttpInfo, a pull-down on the list loads older messages, and after the first load a Handler
 * runnable polls getHttpInfo_new every few seconds for new ones. Sending adds a pending entry at
 * once, posts it with getHttpInfo_send on a background task, and then swaps that entry for a
 * confirmed or failed one. The three parsers split a reply on <jg> into records and on <fg> into
 * fields, add them to mDataArrays and add the record count to select_limit, which each history
 * request sends as its offset.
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

/**
 * Also the click listener for its own back and send buttons.
 */
public class Chat_talk_Activity extends Activity implements View.OnClickListener {
	private ListView mListView;
	private Button mBtnBack;
	private Button mBtnSend;
	private EditText mEditTextContent;

	private ChatMsgViewAdapter mAdapter;
	
    /**
     * Last reply body handed over by a finished task; each task sets it in onPostExecute just
     * before calling a parser that reads it.
     */
    private String talk_info = "";
    private String send_info = "";
	private String user_m_id = "";//用户m_id
	private String user_m_name = "";//用户m_名字
	private String user_t_id = "";//对话用户id
	private String user_t_name = "";//对话用户名字
	/**
	 * Count of messages already held, sent with every history request; parsers add each record, a
	 * local send adds one and a failed send takes it back.
	 */
	private int select_limit = 0;
	/**
	 * Text of the latest send, copied into each send task when it is created.
	 */
	private String send_string = "";
	
	/**
	 * Backing list shared with the adapter, with the oldest message first and the newest last.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	
    /**
     * Created on the UI thread, so the polling runnable runs there and may start AsyncTasks from
     * it.
     */
    final Handler handler = new Handler();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		Intent intent = this.getIntent();
		// The same four extras are passed on again by back() when returning to the group screen.
		user_t_id = intent.getStringExtra("who_id");
		user_t_name = intent.getStringExtra("who_name");
		user_m_id = intent.getStringExtra("m_id");
		user_m_name = intent.getStringExtra("m_name");
        TextView find_total_txt			= (TextView)findViewById(R.id.findme_now);
        find_total_txt.setText("与"+user_t_name+"的交流");
        initView();
        // Cancelable spinner, dismissed from doInBackground once the first request returns,
        // whether it succeeded or not.
        final ProgressDialog proDialog = ProgressDialog.show(this,"","Loading. Please wait...",true,true);
        new AsyncTask<Void, Void, Void>() {//AsyncTask 异步通信线程
			String talk_info = "";//每次通信有自己的结果
			@Override
			protected Void doInBackground(Void... arg0) {			
				try{  
					talk_info = getHttpInfo();//通信获取数据
			    }catch(Exception e) {
			    	e.printStackTrace();
			    }
			    proDialog.dismiss();//通信结束就可以消除圆圈
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {   
				Chat_talk_Activity.this.talk_info = talk_info;
		        // An empty reply covers both a network failure and an empty history; either way
		        // polling still starts, here directly, or from initData_init otherwise.
		        if(talk_info.length() >0){
                   initData_init();//在父视图内显示交流内容
		        }else{
		        	Toast toast=Toast.makeText(getApplicationContext(),"未取到数据,请检查网络",Toast.LENGTH_SHORT);
		        	toast.setGravity(Gravity.CENTER,0,0);
		        	toast.show();
		        	handler.postDelayed(runnable, 10000);//没有取到消息也开始轮询
		        }
			  }
			}.execute();
		 //刷新页面的组件的功能  
		final MyListView listView = (MyListView)findViewById(R.id.listview);  
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {  
            @Override  
            public void onRefresh() {  
                new AsyncTask<Void, Void, Void>() {  
                    String talk_info = "";//每次通信有自己的结果
                    protected Void doInBackground(Void... params) {  
                        try {  
                            talk_info = getHttpInfo();  
                            // Delays onPostExecute by half a second after the reply arrives.
                            Thread.sleep(500);  
                        } catch (Exception e) {  
                            e.printStackTrace();  
                        }  
                        return null;  
                    }  
                    @Override  
                    protected void onPostExecute(Void result) {
                        Chat_talk_Activity.this.talk_info = talk_info;
        		        if(talk_info.length() >0){
                          initData_flush();
        		        }
                        // Runs on every outcome, so the refresh header closes even when nothing
                        // older came back.
                        listView.onRefreshComplete(); // 隐藏下拉列表 并初始化  
                    }  
                }.execute();  
            }  
        });
	} 
	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		// The adapter is set before any data arrives, so send() can add to it straight away.
		mListView.setAdapter(mAdapter = new ChatMsgViewAdapter(this, mDataArrays)); // 还没有记录时也能发送
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
	}
//****************************通信获取数据**************************	
    public  String getHttpInfo() {//通信获取数据
    	String content = "";
		try{
		 	String url_str = "http://www.chat-server.example/findway/whofindme_talk.php?";
		 	url_str +="user_m_id="+user_m_id;
		 	url_str +="&user_t_id="+user_t_id;
		 	url_str +="&select_limit="+Integer.toString(select_limit);
		 	URL geturl = new URL(url_str);
		 	HttpURLConnection httpconn = (HttpURLConnection) geturl.openConnection();
		 	httpconn.setReadTimeout(6000);
		 	if(httpconn.getResponseCode()==200){
		 		InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
		 		int ch;
		 		// Reads one char at a time into a String; the reader decodes UTF-8, so multi-byte
		 		// characters arrive whole.
		 		while((ch = isr.read())!=-1){
		 			content += (char)ch;
		 		}
		 		isr.close();
		 	}
		 	httpconn.disconnect();		    
		   } catch (Exception e) {
		   	runOnUiThread(new Runnable(){ public void run(){//在后台线程里调用，提示回到界面线程显示
		   	Toast toast=Toast.makeText(getApplicationContext(),"网络故障",Toast.LENGTH_SHORT);
		   	toast.setGravity(Gravity.CENTER,0,0);
		   	toast.show();
		   	}});
		   }		
		return content;
    }
    /**
     * Polls for new messages with a longer read timeout; the other user is sent as user_m and this
     * user as user_t, with names URL-encoded and ids not.
     */
    public  String getHttpInfo_new() {//通信获取数据
    	String content = "";
		try{
		 	String url_str = "http://www.chat-server.example/findway/whofindme_new_talk.php";
		 	url_str +="?user_m_id="+user_t_id;
		 	url_str +="&user_m_name="+URLEncoder.encode(user_t_name);
		 	url_str +="&user_t_id="+user_m_id;
		 	url_str +="&user_t_name="+URLEncoder.encode(user_m_name);
		 	URL geturl = new URL(url_str);
		 	HttpURLConnection httpconn = (HttpURLConnection) geturl.openConnection();
		 	httpconn.setReadTimeout(9000);
		 	if(httpconn.getResponseCode()==200){
		 		InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
		 		int ch;
		 		while((ch = isr.read())!=-1){
		 			content += (char)ch;
		 		}
		 		isr.close();
		 	}
		 	httpconn.disconnect();		    
		   } catch (Exception e) {
		   	runOnUiThread(new Runnable(){ public void run(){//在后台线程里调用，提示回到界面线程显示
		   	Toast toast=Toast.makeText(getApplicationContext(),"网络故障",Toast.LENGTH_SHORT);
		   	toast.setGravity(Gravity.CENTER,0,0);
		   	toast.show();
		   	}});
		   }		
		return content;
    }
    /**
     * Posts one message and returns the server's reply, which send() stores as the order id; an
     * empty result means failure.
     */
    public  String getHttpInfo_send(String info) {//通信联络交流新加数据
    	String content = "";
    	//并且把编辑框里的内容清空（这里在后台线程，要回到界面线程）
    	runOnUiThread(new Runnable(){ public void run(){
    	mEditTextContent.setText("");
    	}});
		try{
		 	String url_str = "http://www.chat-server.example/findway/whofindme_send_talk.php";
		 	url_str +="?user_m_id="+user_m_id;
		 	url_str +="&user_m_name="+URLEncoder.encode(user_m_name)+"&";
		 	url_str +="user_t_id="+user_t_id;
		 	url_str +="&user_t_name="+URLEncoder.encode(user_t_name)+"&";
		   url_str +="info="+URLEncoder.encode(info);//消息的内容
		   // The src value is the MD5 hex of a fixed prefix followed by the raw, unencoded fields
		   // in exactly this order, so reordering or encoding them yields a different value.
		   String src_str = "YOUR_SIGN_SALT"+user_m_id+user_m_name+user_t_id+user_t_name+info;
		   String md5_str = md5(src_str);
		   url_str +="&src="+md5_str;
		   URL geturl = new URL(url_str);
		 	HttpURLConnection httpconn = (HttpURLConnection) geturl.openConnection();
		 	httpconn.setReadTimeout(6000);
		 	if(httpconn.getResponseCode()==200){
		 		InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
		 		int ch;
		 		while((ch = isr.read())!=-1){
		 			content += (char)ch;
		 		}
		 		isr.close();
		 	}
		 	httpconn.disconnect();		    
		   } catch (Exception e) {
		   	runOnUiThread(new Runnable(){ public void run(){//在后台线程里调用，提示回到界面线程显示
		   	Toast toast=Toast.makeText(getApplicationContext(),"发送失败",Toast.LENGTH_SHORT);
		   	toast.setGravity(Gravity.CENTER,0,0);
		   	toast.show();
		   	}});
		   }		
		return content;
    }

//**********************显示新消息****************************
	private void initData() {//追加新消息
		if(talk_info.length() >0){
			String[] temp = talk_info.split("<jg>");	
			// Counted before parsing; for example, a reply "a<jg>b" adds 2, and a trailing "<jg>"
			// adds nothing because split drops trailing empty strings.
			select_limit += temp.length;
			for(int i=0;i<temp.length;i++){
		         String[] tmp = temp[i].split("<fg>");
		         ChatMsgEntity entity = new ChatMsgEntity();
		         entity.setDate(tmp[3]);
		         entity.setName(URLDecoder.decode(tmp[0]));
		         entity.setId(tmp[0]);
		         entity.set_order_id(tmp[4]);
		         // Only the exact marker "from" gives msgType true; local sends always use false.
		         if(tmp[2].equals("from")){
		        	 entity.setMsgType(true);
		         }else{
		        	 entity.setMsgType(false);
		         }
		         entity.setText(URLDecoder.decode(tmp[1]));
		         mDataArrays.add(entity);
		     }
		     // A new adapter is built over the same list, and mAdapter is reassigned because
		     // send() calls notifyDataSetChanged on it.
		     mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		     mListView.setAdapter(mAdapter);
		     mListView.setSelection(mListView.getCount() - 1);//显示最后一个消息
		}
	}
	//**********************该页面刷新****************************
	private void initData_flush() {//加载更早的消息
		String[] temp = talk_info.split("<jg>");	
		select_limit += temp.length;
		for(int i=0;i<temp.length;i++){
	         String[] tmp = temp[i].split("<fg>");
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
	         mDataArrays.add(0,entity);//插入到第一个
	     }
	     mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
	     mListView.setAdapter(mAdapter);
	     // Selecting index temp.length keeps the old top row in view; for example, 5 older records
	     // move that row to position 5.
	     mListView.setSelection(temp.length);//这样不会跳动
	}
	//**********************该页面第一次显示*************************
    private void initData_init() {//第一次显示页面	
		String[] temp = talk_info.split("<jg>");	
		select_limit += temp.length;
		for(int i=0;i<temp.length;i++){
	         String[] tmp = temp[i].split("<fg>");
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
	         mDataArrays.add(0,entity);//插入到第一个
	     }
	     mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
	     mListView.setAdapter(mAdapter);
	     mListView.setSelection(mListView.getCount() - 1);
	     handler.postDelayed(runnable, 10000);// 10秒后开始轮询
	}
    /**
     * Starts one getHttpInfo_new task, then reposts itself every five seconds whatever the result,
     * until back() or onDestroy removes it.
     */
    Runnable runnable = new Runnable(){  
        @Override  
        public void run() {  	           
        	  new AsyncTask<Void, Void, Void>() {//AsyncTask 异步通信线程
  				// The shared talk_info is assigned only in onPostExecute on the UI thread.
  				String talk_info = "";//每次轮询有自己的结果，与下拉刷新同时进行时不混用
  				@Override
  				protected Void doInBackground(Void... arg0) {			
  					try{  
  						talk_info = "";
  						talk_info = getHttpInfo_new();//通信获取数据
  				    }catch(Exception e) {
  				    	e.printStackTrace();
  				    }
  					return null;
  				}
  				@Override
  				protected void onPostExecute(Void result) {   
  					Chat_talk_Activity.this.talk_info = talk_info;
  			        if(talk_info.length() >0){
  			        	initData();
  			        }
  			  }
  			}.execute();      
          handler.postDelayed(this, 5000);// 5秒去调用一次   	        
        }  
    };
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back://返回上一级
		    back();
		    break;
		case R.id.btn_send://发送消息
		    send();
	        break;
		default:
		    break;
		}
	}
    /**
     * Shows the message at once, marked in flight with setisup(true), then posts it in the
     * background and swaps that same entry when the reply returns.
     */
    private void send() {
    	String contString = mEditTextContent.getText().toString();
    	send_string = contString;
    	// Whitespace-only input is ignored; the length check below counts the untrimmed text, so
    	// 199 chars are sent and 200 open the dialog.
    	if (send_string.trim().length() != 0) {//有输入才发送
		  send_info = "";
		  if(contString.length()< 200){		
		    ChatMsgEntity entity = new ChatMsgEntity();//先显示到对话的位置
		    entity.setDate(getDate());
		    entity.setName(user_m_name);
		    entity.setMsgType(false);
		    entity.setText(contString);
		    entity.setisup(true);
		    mDataArrays.add(entity);
		    mAdapter.notifyDataSetChanged();
		    mListView.setSelection(mListView.getCount()-1);//最后一个可以显示出来
		   // Counted now so that later requests include it in the offset; undone if the send
		   // fails.
		   select_limit ++;//加1个数据，输数限制+1
		   mEditTextContent.setText("");
		    //之后进行后台发送
		    new AsyncTask<Void, Void, Void>() {
                ChatMsgEntity now_entity = entity;//记住这一条本身，前面插入或后面追加消息后仍能找到它
                String send_string = Chat_talk_Activity.this.send_string, send_info = ""; // 每次发送有自己的内容和结果，连续发送时不被下一条覆盖
      			@Override
      			protected Void doInBackground(Void... arg0) {			
      				try{  
      					send_info = getHttpInfo_send(send_string);//发送数据
      			    }catch(Exception e) {
      			    	e.printStackTrace();
      			    }
      				return null;
      			}
      			@Override
      			protected void onPostExecute(Void result) {   
      		        // A non-empty reply becomes the order id, and the pending entry is replaced by
      		        // a confirmed copy with a fresh time.
      		        if(send_info.length() >0){
      				    ChatMsgEntity entity_new = new ChatMsgEntity();//成功发送到服务器，将会后显示出来
      				    entity_new.setName(user_m_name);
      				    entity_new.setText(send_string);
      				    entity_new.setDate(getDate());
      				    entity_new.setMsgType(false);
      				    entity_new.setisup(false);
      				    entity_new.set_order_id(send_info);
      				   mDataArrays.set(mDataArrays.indexOf(now_entity),entity_new);//用新对象来替换它
      					mAdapter.notifyDataSetChanged();
      					mListView.setSelection(mListView.getCount()-1);//最后一个可以显示出来
      		        }else{
      		        Toast toast=Toast.makeText(getApplicationContext(),"网络故障，没有发送成功",Toast.LENGTH_SHORT);
  					    toast.setGravity(Gravity.CENTER,0,0);
  					    toast.show();
  					    ChatMsgEntity entity_new = new ChatMsgEntity();//发送失败，显示失败标记
  					    entity_new.setName(user_m_name);
  					    entity_new.setText("[发送失败]"+send_string);
  					    entity_new.setDate(getDate());
  					    entity_new.setMsgType(false);
  					    entity_new.setisup(false);
  					    // Order id "0" marks the failed entry, which stays in the list with a
  					    // prefix on its text.
  					    entity_new.set_order_id("0");
  					   mDataArrays.set(mDataArrays.indexOf(now_entity),entity_new);//用新对象来替换它
    					mAdapter.notifyDataSetChanged();
          				select_limit --;//发送失败则不算在已经发送的数量里面
      				
      		        }
      			  }
      			}.execute();
		    }else{
		    	dialog_over("输入内容超过100个字符，请减少输入字符个数。");
		    }
	        
	       }
     }
  	/**
  	 * Shows a modal CustomDialog whose only button dismisses it.
  	 */
  	protected void dialog_over(String info){//跳出一个提示页面
        CustomDialog.Builder builder = new CustomDialog.Builder(this);//提示输入的是否正确
            //设置内容 
            builder.setMessage(info);
            //设置标题 
            builder.setTitle("温馨提示");
            //设置关闭按钮
        builder.setNegativeButton("关 闭", new android.content.DialogInterface.OnClickListener() {
       	 
          public void onClick(DialogInterface dialog, int which) {
         	  dialog.dismiss();//关闭窗体 
            }
        });
        //创建对话框 
        builder.create().show();
	}

	/**
	 * Returns H:M:S without zero padding; for example, 09:05:07 becomes "9:5:7".
	 */
	private String getDate() {//获取现在的时间
		Calendar c = Calendar.getInstance();
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		String sec =  String.valueOf(c.get(Calendar.SECOND));
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(hour + ":" + mins + ":" + sec);
		return sbBuffer.toString();
	}
	 /*拦截返回键，
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		
	    	// Only the first back press runs back(); key repeats are skipped, and the method
	    	// returns false in every case.
	    	if ((keyCode == KeyEvent.KEYCODE_BACK)
	    			&& (event.getRepeatCount() == 0)){  
				      back();

			 }
	    	   return false;
     }
    /**
     * Opens the group screen with the same four extras, stops polling and finishes this screen.
     */
    private void back(){//当某个人点击返回键或者期中的退出时			
				Intent call_intent = new Intent(Chat_talk_Activity.this, Chat_Right_Group_Activity.class);
		        call_intent.putExtra("who_id", user_t_id);
		        call_intent.putExtra("who_name", user_t_name);
		        call_intent.putExtra("m_id", user_m_id);
		        call_intent.putExtra("m_name", user_m_name);
		        startActivity(call_intent);
	    	    handler.removeCallbacks(runnable);
				finish();
	
    }
    @Override
    protected void onDestroy() {//不经返回键关闭时也停止轮询
    	handler.removeCallbacks(runnable);
    	super.onDestroy();
    }
    /**
     * Returns the lowercase 32-char hex MD5 of the UTF-8 bytes, padding each byte below 0x10 with
     * a zero, so 0x0a gives "0a".
     */
    public static String md5(String string){
		byte[] hash;
	    try{
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        if ((b & 0xFF) < 0x10)
	            hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}
}
