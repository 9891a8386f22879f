/*
 * Lists the finds that a server page returns for the name passed in as own_name. The text is
 * fetched once, on a background AsyncTask, when the screen is created. The reply is split into
 * records of eight fields, parsed into ChatMsgEntity objects and shown through the adapter from
 * createAdapter; an empty reply shows a toast instead. getLayout, getPage, getEmptyText and
 * createAdapter are hooks that Chat_Right_Activity overrides to reuse this flow. Both the back
 * button and the Back key return to admin_Activity.
 */
package com.example.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.example.school.R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 谁找我：公开寻找我这个名字的信息，点击与找我的人交流
 */
public class Chat_Left_Activity extends Activity implements View.OnClickListener
{
	/**
	 * Filled by initData and handed by reference to the adapter.
	 */
	protected List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	/**
	 * Starts empty so that onPostExecute can test its length even when the fetch failed.
	 */
	private String list_info="",user_m_name="";
	protected ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		user_m_name = getIntent().getStringExtra("own_name");
		mListView = (ListView) findViewById(R.id.listview_left);
		findViewById(R.id.btn_back_left).setOnClickListener(this);
		// Indeterminate and cancelable. It is dismissed after the fetch whether or not the fetch
		// succeeded.
		final ProgressDialog proDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true,true);
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... params)
			{
				try
				{
					// getHttpInfo catches its own errors and returns whatever it read, so
					// list_info stays empty when the fetch fails.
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
				// Runs on the UI thread. An empty body, whether from a network error or a non-200
				// status, takes the toast branch.
				if (list_info.length()>0)
				{
					initData();
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), getEmptyText(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}.execute();
	}
	protected int getLayout()
	{
		return R.layout.chat_left;
	}
	protected String getPage()
	{
		return "whofindme_left.php";
	}
	protected String getEmptyText()
	{
		return "还没有人找你";
	}
	public String getHttpInfo()
	{
		String content ="";
		try
		{
			String url_str = "http://app.example/findway/"+getPage()+"?";
			// The name is URL-encoded into the query string, and select_limit is always sent as 0.
			url_str = url_str + "user_m_name="+URLEncoder.encode(user_m_name)+"&select_limit=0";
			HttpURLConnection httpconn=(HttpURLConnection)new URL(url_str).openConnection();
			httpconn.setReadTimeout(9000);
			// Any status other than 200 leaves content empty.
			if (httpconn.getResponseCode()==200)
			{
				InputStreamReader isr = new InputStreamReader(httpconn.getInputStream(),"utf-8");
				int i = 0;
				// Appends one character per read until read returns -1 at the end of the stream.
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
		// Records are separated by <jg> and fields by <fg>. Each record is read as eight fields,
		// indexed 0 to 7.
		String[] temp = list_info.split("<jg>");
		for (int i = 0; i < temp.length; i++)
		{
			String tmp[] = temp[i].split("<fg>");
			ChatMsgEntity entity = new ChatMsgEntity();
			// The name, the text and the m_ name are URL-decoded. The date, ids and number are
			// stored as received.
			entity.setName(URLDecoder.decode(tmp[0]));
			entity.setText(URLDecoder.decode(tmp[1]));
			// A third field equal to "from" marks the entity as left-side, which the adapter draws
			// on the left.
			entity.setMsgType(tmp[2].equals("from"));
			entity.setDate(tmp[3]);
			entity.setId(tmp[4]);
			entity.setm_Id(tmp[5]);
			entity.setm_Name(URLDecoder.decode(tmp[6]));
			entity.setNumber(tmp[7]);
			mDataArrays.add(entity);
		}
		// Called only after every record has been added, so the adapter sees the full list.
		mListView.setAdapter(createAdapter());
	}
	protected BaseAdapter createAdapter()
	{
		// The entity is read through getItemAtPosition, which accounts for any header views when
		// mapping the position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ChatMsgEntity entity = (ChatMsgEntity) parent.getItemAtPosition(position);
				// The row's own id and name go into the who_ extras and its m_ fields into the m_
				// extras, and then this screen finishes.
				Intent call_intent = new Intent(Chat_Left_Activity.this, ChatActivity.class);
				call_intent.putExtra("who_id", entity.getId());
				call_intent.putExtra("who_name", entity.getName());
				call_intent.putExtra("m_id", entity.getm_Id());
				call_intent.putExtra("m_name", entity.getm_Name());
				startActivity(call_intent);
				finish();
			}
		});
		return new ChatMsgViewAdapter(this, mDataArrays);
	}
	public void onClick(View view)
	{
		back();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event); //只有返回键回到首页
		back();
		return true;
	}
	private void back()
	{
		// Starts a new admin_Activity and finishes this screen.
		startActivity(new Intent(this, admin_Activity.class));
		finish();
	}
}
