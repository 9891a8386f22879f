/*
 * Lists the people tied to one record, loading them page by page from a remote HTTP endpoint and
 * showing them through ChatMsgView_R_G_Adapter. onCreate reads four extras, starts a first load on
 * an AsyncTask and registers a pull-to-refresh on MyListView that fetches further rows. Both loads
 * go through getHttpInfo, whose query sends select_limit as an offset; initData and initData_flush
 * parse the reply, add the record count to select_limit, prepend the records to mDataArrays and
 * rebuild the adapter. The back button and the back key both open Chat_Right_Activity and finish
 * this screen.
 */
package com.example.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.school.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Chat_Right_Group_Activity extends Activity implements View.OnClickListener 
{
   private ChatMsgView_R_G_Adapter mAdapter;	
   private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	/**
	 * list_info is written in doInBackground and read in onPostExecute, so each load replaces the
	 * previous reply.
	 */
	private String list_info="",find_id="",user_m_name="",user_t_id="",user_t_name="";
	private ListView mListView;
	private Button mBtnBack;
	/**
	 * Offset of records already loaded: after pages of 10 and then 5 records, the next request
	 * sends 15.
	 */
	private int select_limit = 0;//从0开始

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_left);
		Intent intent = this.getIntent();	
		// Filled by ChatMsgView_right_Adapter: who_id is that row's m_Id and m_id is its Id.
		user_t_id = intent.getStringExtra("who_id");
		user_t_name = intent.getStringExtra("who_name");		
		find_id = intent.getStringExtra("m_id");
		user_m_name = intent.getStringExtra("m_name");		
		initView();
		final  ProgressDialog proDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true,true);	
		new AsyncTask<Void, Void, Void>()
		{			
			protected Void doInBackground(Void... params) 
			{
				try 
				{
					list_info = getHttpInfo();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				proDialog.dismiss();
			   return null;
			}		
			protected void onPostExecute(Void result)
			{				 
				// An empty reply comes either from a network failure or from there being no
				// records; both show the same toast.
				if (list_info.length()>0)
				{					
					initData();
				}
				else 
				{
					Toast toast = Toast.makeText(getApplicationContext(), "您还没有找过人", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
				}
			}
		}.execute(); 		
		// Same id as mListView, so this is the same view cast to MyListView for its refresh
		// callback.
		final MyListView listView=(MyListView)findViewById(R.id.listview_left);
		listView.setonRefreshListener(new MyListView.OnRefreshListener() 
		{			
			public void onRefresh() 
			{
				new AsyncTask<Void, Void, Void>()
				{			
					protected Void doInBackground(Void... params) 
					{
						try 
						{
							list_info = getHttpInfo();
							Thread.sleep(1000);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					   return null;
					}		
					protected void onPostExecute(Void result)
					{
						if (list_info.length()>0)
						{
							initData_flush();
						}
						// Runs even when the reply is empty, so the refresh indicator is always
						// reset.
						listView.onRefreshComplete();
					}
				}.execute();
			}
		});	
	}
	public String getLocalMacAddress() 
	{//返回MAC地址
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String s = "";
		if (wifi == null) 
		{
			s = "";
		}else
		{
			WifiInfo info = wifi.getConnectionInfo();
			s = info.getMacAddress();
		}
		return s;
	}

	private void initView() 
	{		
		mListView = (ListView) findViewById(R.id.listview_left);		
		mBtnBack = (Button) findViewById(R.id.btn_back_left);
		mBtnBack.setOnClickListener(this);
	}
	public String getHttpInfo()
	{
		String content ="";
		try 
		{
			String url_str = "http://app.example/findway/whofindme_right_group.php?";
			// Only the two name parameters are URL-encoded; find_id and user_t_id are appended as
			// they are.
			url_str = url_str + "find_id="+find_id+"&user_m_name="+URLEncoder.encode(user_m_name);
			url_str = url_str + "&user_t_id="+user_t_id+"&user_t_name="+URLEncoder.encode(user_t_name);
			url_str = url_str + "&select_limit="+Integer.toString(select_limit);
			URL geturl = new URL(url_str);	
			HttpURLConnection httpconn=(HttpURLConnection)geturl.openConnection();			    
			httpconn.setReadTimeout(9000); 
			// Non-200 responses leave content as "", which callers read as no data.
			if (httpconn.getResponseCode()==200)
			{
				InputStream is = httpconn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is,"utf-8");
				int i = 0;
		        while((i = isr.read()) != -1) 
		        {
		        	content = content + (char)i;	                           
		        }
		        isr.close();
			}		
			httpconn.disconnect();		
		}
		catch(Exception e) 
		{	
			// This runs on the background thread, so the toast is posted to the UI thread; the
			// method still returns whatever was read before the exception.
			runOnUiThread(new Runnable(){ public void run(){ //在后台线程里调用，提示回到界面线程显示
			Toast toast = Toast.makeText(getApplicationContext(), "网络故障", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			  toast.show();
			}});
		}		
		return content;
	}		

   private void initData() 
   {	    
	   // Records are separated by "<jg>" and fields by "<fg>"; each record needs at least eight
	   // fields: 0 name, 1 text, 2 direction, 3 date, 4 id, 5 m_id, 6 m_name, 7 number.
	   String[] temp = list_info.split("<jg>");	
	   if (temp.length>0)
	   {
		   TextView find_total_txt = (TextView)findViewById(R.id.findme_total);
		   find_total_txt.setText(user_t_name+"有"+Integer.toString(temp.length)+"人,点击交流");		
		   select_limit = select_limit + temp.length;
		   for (int i = 0; i < temp.length; i++) 
		   {
			   String tmp[] = temp[i].split("<fg>");
			   ChatMsgEntity entity = new ChatMsgEntity();
			   entity.setDate(tmp[3]);
			   entity.setName(URLDecoder.decode(tmp[0]));
			   entity.setId(tmp[4]);
			   entity.setm_Id(tmp[5]);
			   entity.setm_Name(URLDecoder.decode(tmp[6]));
			   entity.setNumber(tmp[7]);
			   // Only the exact value "from" marks the entity's message type as true.
			   if (tmp[2].equals("from"))
			   {			   
				   entity.setMsgType(true);
			   }else
			   {			   
				   entity.setMsgType(false);
			   }
			   entity.setText(URLDecoder.decode(tmp[1]));
			   // Inserting at index 0 reverses the reply order: records A, B, C end up as C, B, A.
			   mDataArrays.add(0, entity);//控制新添加的那条数据显示到最开始，其余则都挤下去
		   }
		   mAdapter = new ChatMsgView_R_G_Adapter(this, mDataArrays);       
		   mListView.setAdapter(mAdapter);
		   // Scrolls to the last row after the first load.
		   mListView.setSelection(mListView.getCount() - 1);//显示面板时，定位的最后一条	   
	   }
   }
   private void initData_flush() 
   {	    
	String[] temp = list_info.split("<jg>");	
	if (temp.length>0)
	{  
		select_limit = select_limit + temp.length;
		for (int i = 0; i < temp.length; i++) 
		{
			String tmp[] = temp[i].split("<fg>");
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(tmp[3]);
			entity.setName(URLDecoder.decode(tmp[0]));
			entity.setId(tmp[4]);
			entity.setm_Id(tmp[5]);
			entity.setm_Name(URLDecoder.decode(tmp[6]));
			entity.setNumber(tmp[7]);
			if (tmp[2].equals("from"))
			{			   
				entity.setMsgType(true);
			}else
			{			   
				entity.setMsgType(false);
			}
			entity.setText(URLDecoder.decode(tmp[1]));
			mDataArrays.add(0, entity);//控制新添加的那条数据显示到最开始，其余则都挤下去
		}			
		TextView find_total_txt = (TextView)findViewById(R.id.findme_total);
		// Unlike initData, which shows the size of one page, this count covers every row loaded so
		// far.
		find_total_txt.setText(user_t_name+"有"+Integer.toString(mDataArrays.size())+"人");
	   mAdapter = new ChatMsgView_R_G_Adapter(this, mDataArrays);       
	   mListView.setAdapter(mAdapter);
	   // After n new rows are prepended, index n is the row that was first before the refresh, so
	   // the list keeps its place.
	   mListView.setSelection(temp.length);
	}
   }
  
	public void onClick(View view) 
   {
		switch (view.getId()) 
		{		
		case R.id.btn_back_left:
			back();
			break;
		default:
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Every key except back goes to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event); //只有返回键回到上一页
		back();
		return true;
	}  
	private void back()
	{		
		// Only user_m_name is passed back, as own_name.
		Intent call_intent = new Intent(Chat_Right_Group_Activity.this,Chat_Right_Activity.class);
		call_intent.putExtra("own_name",user_m_name);
		startActivity(call_intent);
		finish();
	}
}
