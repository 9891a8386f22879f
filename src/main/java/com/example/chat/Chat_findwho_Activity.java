/*
 * Lets the user post a notice for finding a named person and shows a count on the replies button.
 * On creation it stops MyService, reads the user's name and device mark from the launching intent,
 * and, if the mark is present, fetches a startup reply whose count goes onto the button.
 * Submitting sends both fields with an MD5 signature in a GET request from an AsyncTask. The reply
 * is split on "<fg>" and shown in a dialog. The fields findResult and rec_info are written in
 * doInBackground and read in onPostExecute. Both the back key and the back button go through
 * dialog().
 */
package com.example.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.chat.CustomDialog.Builder;
import com.example.school.R;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Chat_findwho_Activity extends Activity {
	/**
	 * Raw body of the submit request. It stays "" when the request fails, and "" splits into a
	 * single element, which onPostExecute treats as no data.
	 */
	private String findResult="";
	private String user_m_name="";
	private String user_m_mac="";
	/**
	 * Raw body of the startup request; empty means it failed or the response was not 200.
	 */
	private String rec_info="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉窗口的标题栏
		setContentView(R.layout.chat_findwho);
		
		Intent serviceintent = new Intent(this,MyService.class);//关闭myservice
		this.stopService(serviceintent);
		
		Intent intent=getIntent();	
		// Name and mark are used in both request URLs and in the submit signature.
		this.user_m_name=intent.getStringExtra("own_name");
		this.user_m_mac=intent.getStringExtra("own_mac");
		
		final EditText find_name=(EditText)findViewById(R.id.find_name);
		find_name.setOnClickListener(new OnClickListener()
        {
			@SuppressWarnings("deprecation")
			@Override
	    	public void onClick(View v)
			{			
	           // Tapping a field drops its hint text.
	           find_name.setHint(null);
			}
        });	
		
		final EditText find_info =(EditText)findViewById(R.id.find_info);
		find_info.setOnClickListener(new OnClickListener()
        {
			@SuppressWarnings("deprecation")
			@Override
	    	public void onClick(View v)
			{		
				find_info.setHint(null);
			}
        });
		
		Button findwho=(Button)findViewById(R.id.button_findwho);
		findwho.setOnClickListener(new OnClickListener(){
			@Override
	    	public void onClick(View v)
			{						
				EditText find_name=(EditText)findViewById(R.id.find_name);
				String nameString=find_name.getText().toString().trim();

				EditText find_info=(EditText)findViewById(R.id.find_info);
				String infoString=find_info.getText().toString().trim();
				
				// Both trimmed fields must be non-empty, otherwise a toast is shown and nothing is
				// sent.
				if(nameString.length() ==0 || infoString.length()==0)
				{		
					Toast toast=Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					return; 
				}
				
				// Caps are 20 characters for the trimmed name and 200 for the trimmed info.
				if(nameString.length() >20 || infoString.length() >200)
				{
					Toast toast=Toast.makeText(getApplicationContext(), "姓名最多10个字符,内容最多100个字符", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					return;
				}
				
				//数据准备、进行查询、查询结果返回
				new AsyncTask<Void, Void, Void>() 
				{ 
					@Override 
					protected Void doInBackground(Void... params) 
					{ 
						 try { 
							 // getHttpInfo reads the fields again itself, so the text it sends is
							 // untrimmed rather than nameString and infoString.
							 findResult = getHttpInfo(); 
						     } catch (Exception e) { 
						    	 e.printStackTrace(); 
						        } 

						return null; 
						} 
					
					@Override 
					protected void onPostExecute(Void result) 
					{   
						// Example: "already<fg>x" splits into 2 parts and goes to initData, while
						// "" or "abc" gives 1 part and shows the toast. Trailing empty parts are
						// dropped, so "sucess<fg>" also yields 1.
						if (findResult.split("<fg>").length>1) //没有分隔符的回答（如错误页）当作没有取到
						{
							initData(); 
						} 
						else
						{
							Toast toast=Toast.makeText(getApplicationContext(), "未取到数据,请检查网络", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

					} 
				 }.execute();
			}
		});
		
		Button find_who_button=(Button)findViewById(R.id.find_who_button);
		find_who_button.setOnClickListener(new OnClickListener(){
			@Override
	    	public void onClick(View v)
			{ 
				// The replies screen opens only when a name came in the intent, and the name is
				// forwarded to it.
				if(user_m_name.length() >0)
				{
					Intent call_intent=new Intent(Chat_findwho_Activity.this,Chat_Right_Activity.class);
					call_intent.putExtra("own_name", user_m_name);

					startActivity(call_intent);
					finish();
				}
				else
				{
					Toast toast=Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					return;
				}
				
			}
		});
		
		Button find_back_button=(Button)findViewById(R.id.btn_back_find);
		find_back_button.setOnClickListener(new OnClickListener(){
			@Override
	    	public void onClick(View v)
			{ 		
				dialog();
			}
		});
		
		// The startup count is fetched only when a device mark was supplied.
		if(user_m_mac.length() >0)
		{			
			// The progress dialog is indeterminate and cancelable, and it is dismissed once the
			// request returns.
			final ProgressDialog proDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
			
			//数据准备、进行查询、查询结果返回
			new AsyncTask<Void, Void, Void>() 
			{ 
				@Override 
				protected Void doInBackground(Void... params) 
				{ 
					 try { 
						 rec_info=getHttpInfo_init(user_m_mac); 
					     } catch (Exception e) { 
					    	 e.printStackTrace(); 
					        } 
					 proDialog.dismiss();
					return null; 
					}
				
				@Override 
				protected void onPostExecute(Void result) 
				{         					   
					if (rec_info.length()>0) 
					{ 
						initData_init(); 
					}
				} 
			 }.execute();
		}
		else
		{
			Toast toast=Toast.makeText(getApplicationContext(), "未取得设备标记", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Builds a GET URL with the device mark and the URL-encoded user name, then returns the UTF-8
	 * body on a 200 response. Any other status returns "", and an exception also returns "" after
	 * posting a toast to the UI thread.
	 */
	public String getHttpInfo_init(String mac_info)
	{

		String content="";
		try {
			String url_str="http://www.chatserver.example/findway/whofindme_init_who.php?";

			url_str+="mac_info="+mac_info+"&"+"user_name="+URLEncoder.encode(this.user_m_name);

			URL geturl= new URL(url_str);
			
			HttpURLConnection httpconn= (HttpURLConnection) geturl.openConnection();
			// The read timeout is 9000 ms.
			httpconn.setReadTimeout(9000);
			
			if(httpconn.getResponseCode()==200)
			{		
				InputStreamReader isr=new InputStreamReader(httpconn.getInputStream(),"utf-8"); //InputStreamReader是将字节流转化成字符流
				int i;
				
				while((i=isr.read()) !=-1)
				{
					// The body is built one decoded char at a time until read returns -1.
					content+=(char)i; 				
				}

				isr.close();
			}
			
			httpconn.disconnect();		
		} catch (Exception e)
		{
			runOnUiThread(new Runnable(){ public void run(){ //在后台线程里调用，提示回到界面线程显示
			Toast toast=Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
		
		return content;
	}
	
	/**
	 * The caller guarantees at least two parts: temp[0] is a status keyword and temp[1] is detail
	 * text. An unmatched keyword leaves tmps as "", and the dialog still opens with an empty
	 * message.
	 */
	private void initData()
	{
		String tmps="";
		String[] temp=findResult.split("<fg>");
		
		String recv_title=temp[0];
		String recv_cont=temp[1];
		
		// Clearing both fields on success means a later back press leaves without the confirm
		// prompt, because dialog() finds them empty.
		if (recv_title.equals("sucess"))
		{			
			tmps="成功发布找人信息，请等待对方联系";	
			
			((EditText) findViewById(R.id.find_name)).setText(""); //清空信息
			((EditText) findViewById(R.id.find_info)).setText("");
		}
		
		if (recv_title.equals("already"))
		{
			tmps="已经发布过相同信息，请重新编辑";
		}
		
		if (recv_title.equals("own_error"))
		{			
			tmps="不能找与自己同名的人，请重新编辑";	
		}
		
		if (recv_title.equals("caution"))
		{			
			// For "caution", the second part is shown after the label as the restricted words.
			tmps="有受限词语: "+recv_cont;	
		}
		send_dialog(tmps);
	}
	
	
	/**
	 * Reads both fields, URL-encodes the name, the target name and the info, appends the device
	 * mark as is, and adds the signature as src. It returns the body on a 200 response and ""
	 * otherwise.
	 */
	public String getHttpInfo()
	{
		String content="";

		try {
			EditText find_name=(EditText)findViewById(R.id.find_name);
			String nameString=find_name.getText().toString();

			EditText find_info=(EditText)findViewById(R.id.find_info);
			String infoString=find_info.getText().toString();
			
			String url_str="http://www.chatserver.example/findway/whofindme_findwho_1.php?";

			url_str+="user_m_name="+URLEncoder.encode(this.user_m_name)+"&"+"user_m_mac="+user_m_mac;

			url_str+="&find_name="+URLEncoder.encode(nameString)+"&find_info="+URLEncoder.encode(infoString);

			// The raw, unencoded values are concatenated after the fixed prefix in this order,
			// with no separators. Changing the order or any value changes the src hash.
			String src_str="SIGN_SALT_PLACEHOLDER"+this.user_m_name+this.user_m_mac+nameString+infoString; //生成MD5信息以验证
			
			String md5_str=md5(src_str);
			url_str+="&src="+md5_str;
			
			URL geturl= new URL(url_str);
			
			HttpURLConnection httpconn= (HttpURLConnection) geturl.openConnection();
			httpconn.setReadTimeout(9000);
			
			if(httpconn.getResponseCode()==200)
			{		
				InputStreamReader isr=new InputStreamReader(httpconn.getInputStream(),"utf-8"); //InputStreamReader是将字节流转化成字符流
				int i;
				
				while((i=isr.read()) !=-1)
				{
					content+=(char)i; 				
				}

				isr.close();
			}
			
			httpconn.disconnect();		
		} catch (Exception e)
		{
			runOnUiThread(new Runnable(){ public void run(){ //在后台线程里调用，提示回到界面线程显示
			Toast toast=Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			}});
		}
		
		return content;
	}
	
	/**
	 * A reply needs at least three "<fg>" parts, and the second, trimmed, is the count. Example:
	 * "a<fg>0<fg>b" resets the button text, while "a<fg>3<fg>b" puts a red badge showing 3 on the
	 * button.
	 */
	public void initData_init()
	{
		if (rec_info.split("<fg>").length>2) //少于三项的回答（如错误页）不显示
		{
			String[] temp=rec_info.split("<fg>");
		
			String find_who_num=temp[1].trim();
			
			Button find_total=(Button)findViewById(R.id.find_who_button);			
			if (find_who_num.equals("0"))
			{	
				find_total.setText("我找谁的回复");	
			}
			else
			{
				BadgeView badge = new BadgeView(this, find_total);
	    		badge.setText(find_who_num);	
	    		badge.setTextColor(Color.WHITE);
	    		badge.setBadgeBackgroundColor(Color.RED);
	    		badge.setTextSize(12);
	    		// toggle makes the newly attached badge visible.
	    		badge.toggle();					    		
			}
		}
	}
	
	//退出前确认是否放弃已编辑的内容
	protected void dialog()
	{		
		// The untrimmed texts are checked, so a field holding only spaces still counts as edited
		// and triggers the prompt.
		EditText find_name=(EditText)findViewById(R.id.find_name);
		String nameString=find_name.getText().toString();

		EditText find_info=(EditText)findViewById(R.id.find_info);
		String infoString=find_info.getText().toString();
		
		// With both fields empty, it returns to admin_Activity at once with no confirmation.
		if(nameString.length() <=0 && infoString.length()<=0)
		{	
			Intent call_intent=new Intent(Chat_findwho_Activity.this,admin_Activity.class);
			
			startActivity(call_intent);
			finish();
		}
		else
		{
			Builder builder = new CustomDialog.Builder(this);
		    builder.setMessage("确定要退出编辑?");
		    builder.setTitle("温馨提示");
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            	Intent call_intent=new Intent(Chat_findwho_Activity.this,admin_Activity.class);
						
						startActivity(call_intent);
						finish();
		            }
		        });

		    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
		    builder.create().show();
		}
	}
	
	/**
	 * Shows the server outcome. The positive choice returns to admin_Activity and finishes this
	 * activity, while the negative choice only closes the dialog so the user can edit again.
	 */
	protected void send_dialog(String info)
	{		
		Builder builder = new CustomDialog.Builder(this);
	    builder.setMessage(info);
	    builder.setTitle("温馨提示");
	    builder.setPositiveButton("返回首页", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	Intent call_intent=new Intent(Chat_findwho_Activity.this,admin_Activity.class);
					startActivity(call_intent);
					finish();
	            }
	        });

	    builder.setNegativeButton("继续找人", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	    builder.create().show();
	}
	
	@Override 

	public boolean onKeyDown(int keyCode, KeyEvent event) { 

	// 是否触发按键为back键 
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) { 
			// The first back press, with repeat count 0, runs the same exit check as the back
			// button. The method returns false for every key.
			dialog();
		}
		return false; 

	} 
	
	//字符串MD5验证
	public static String md5(String string) {
        // Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. A missing
        // algorithm or encoding is rethrown unchecked.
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
            // b & 0xFF maps the signed byte to 0–255. Values below 16 get a leading zero, so 0x0A
            // becomes "0a", and -1 becomes 255 and then "ff".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }
}
