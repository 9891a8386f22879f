/*
 * Shows a list of ChatMsgEntity rows and lets the user act on each row through a remote HTTP
 * endpoint. getView picks one of two layouts from getMsgType and fills a ViewHolder with the date,
 * m_Name, a shortened content preview and a badge driven by getNumber, then attaches click and
 * long-click handlers. A long click opens dialog_del, which changes the shared data list and
 * refreshes the list first, then calls getHttpInfo_over_find or getHttpInfo_del_all on an
 * AsyncTask and undoes the local change if the reply is empty. A click either opens
 * Chat_Right_Group_Activity and finishes the host activity, or shows the full text through
 * dialog_list.
 */
package com.example.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.school.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ChatMsgView_right_Adapter extends BaseAdapter {
    private static final String TAG = ChatMsgView_right_Adapter.class.getSimpleName();
    
    /**
     * View type codes returned by getItemViewType; they must stay in the range 0 to
     * getViewTypeCount() - 1.
     */
    public static interface IMsgViewType
    {
        public static final int IMVT_COM_MSG = 0;           
        public static final int IMVT_TO_MSG = 1;
    }
        
    /**
     * Held by reference, not copied: dialog_del calls set, remove and add on this list, so the
     * caller's list changes too.
     */
    private List<ChatMsgEntity> data;   
    private LayoutInflater mInflater;
    /**
     * Must be an Activity, because the click handler casts it to start Chat_Right_Group_Activity
     * and finish.
     */
    private Context context;
    
    public ChatMsgView_right_Adapter(Context context, List<ChatMsgEntity> data)
    {
    	this.context = context;
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
    }
            
    public int getCount()
    {
        return data.size();
    }

    public Object getItem(int position)
    {
        return data.get(position);
    }

    public long getItemId(int position)
    {
        // The id is just the row index, so ids shift whenever dialog_del removes or reinserts a
        // row.
        return position;
    }
    
    //在数据集每一行位置上的表格项视图的种类是什么
    public int getItemViewType(int position)
    {
        ChatMsgEntity entity = data.get(position);
        
        if(entity.getMsgType())
        {
            return IMsgViewType.IMVT_COM_MSG;
        }else
        {
            return IMsgViewType.IMVT_TO_MSG;
        }

    }
    
    //返回可获的表格项视图型种类的总数
    public int getViewTypeCount()
    {
        // Matches the two values getItemViewType can return, so ListView only recycles a view into
        // a row of the same layout type.
        return 2;
    }

    static class ViewHolder
    { 
        public TextView tvSendTime;       
        public TextView tvUserName;
        public TextView tvContent;
        public boolean isComMsg = true;
        public BadgeView badge;
        
    }
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        final ChatMsgEntity entity = data.get(position);
        boolean isComMsg = entity.getMsgType();
        
        // A recycled convertView always has the layout for this row's type, which is why the
        // holder from getTag is reused without checking isComMsg.
        if (convertView == null)
        {           
            if (isComMsg)
            {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
            } else
            {
                convertView = mInflater.inflate(R.layout.chatting_item_msg_text_group, null);
            }
                       
            viewHolder = new ViewHolder();
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.isComMsg = isComMsg;
            // One badge per inflated view, anchored to the content TextView and reused when the
            // view is recycled.
            viewHolder.badge = new BadgeView(context,viewHolder.tvContent);
           
            convertView.setTag(viewHolder);
        } else
        {
        	viewHolder = (ViewHolder) convertView.getTag(); 
            
        }

        viewHolder.tvSendTime.setText(entity.getDate());
        viewHolder.tvUserName.setText(entity.getm_Name());//m_Name                    
        // Final copies captured by the listeners below; the listeners are replaced on every bind,
        // so they always act on the row currently shown.
        final String var_name = entity.getName();
        final String var_id = entity.getId();//t_id
        final String var_m_id = entity.getm_Id();//m_id
        final String var_m_name = entity.getm_Name();//m_name
        final String var_number= entity.getNumber();
        final String var_cont = entity.getText();
        //--------------------------------------------
        String var_cont_title;
        // Texts longer than 16 characters are cut to the first 16 plus "..."; a 20-character text
        // shows 16 characters and the dots. Line breaks are removed after the cut, so a preview
        // can end up shorter.
        if (var_cont.length()>16) {
        	var_cont_title = var_cont.substring(0,16)+"...";
		}else {
			var_cont_title = var_cont;
		}
		var_cont_title = var_cont_title.replace("\n", "");
		var_cont_title = var_cont_title.replace("\r", "");
		
		viewHolder.tvContent.setText(var_cont_title);//内容
		// The string "0" hides the badge and any other value is shown as it is; hiding it
		// explicitly clears badge state left over from a recycled row.
		if (!var_number.equals("0")) {
			viewHolder.badge.setText(var_number);
			viewHolder.badge.show();
		}else {
			viewHolder.badge.hide();
		}
        
        // Returning true consumes the long press, so the click listener does not also fire.
        convertView.setOnLongClickListener(new View.OnLongClickListener() 
        { 
			public boolean onLongClick(View v) 
            {
				dialog_del(var_id,position,var_m_id);
				return true;
			}
		});
        // An m_Id of "0" means the row has no partner to open, so a click shows the text in a
        // dialog instead.
        if (!entity.getm_Id().equals("0")) {
        	convertView.setOnClickListener(new View.OnClickListener() 
            { 
				public void onClick(View v) 
                {    
					// who_name and who_id carry the row's m_Name and m_Id, while m_id and m_name
					// carry its Id and Name; Chat_Right_Group_Activity reads who_id as user_t_id
					// and m_id as find_id.
					Intent call_intent = new Intent(context, Chat_Right_Group_Activity.class);
					call_intent.putExtra("who_name",var_m_name);
					call_intent.putExtra("who_id", var_m_id);
					call_intent.putExtra("m_id", var_id);
					call_intent.putExtra("m_name",var_name);
					((Activity) context).startActivityForResult(call_intent,0);
					((Activity) context).finish();
				}
			});
        }else{
        	convertView.setOnClickListener(new View.OnClickListener() 
            { 

				public void onClick(View v) 
                {    
					dialog_list(var_cont);
				}
			});
        }
        return convertView;
	} 
    protected void dialog_del(final String t_id, final int positions,final String m_id) {			
			String[] mItems = {"终止公开此条信息发布","删除此条信息及相关人","取消操作"};
			ChatMsgEntity entity = data.get(positions);
			// A date with two space-separated parts has three parts once the stop suffix is
			// appended, so more than two parts selects the restore label for the first option.
			String[] temps = entity.getDate().split(" ");
			if (temps.length>2) {
				mItems[0] = "恢复公开此条信息发布";
			}else{
				mItems[0] = "终止公开此条信息发布";
			}
			
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
		    builder.setTitle("请选择操作");
		    builder.setItems(mItems, new DialogInterface.OnClickListener() 
		    {					
				public void onClick(DialogInterface dialog, int which) 
				{
					if (which == 0) 
					{
						dialog.dismiss();
						ChatMsgEntity entitys = data.get(positions);
						String stop_call = entitys.getDate();
						String[] temp = stop_call.split(" ");
						// Toggles the suffix by keeping only the first two parts or appending it;
						// the same request is sent in both directions.
						if (temp.length>2) {
							entitys.setDate(temp[0]+" "+temp[1]);
						}else{
							
							entitys.setDate(stop_call +" 停止公开");
						}
						data.set(positions, entitys);
						notifyDataSetChanged();
						new AsyncTask<Void, Void, Void>()
						{
							// An empty reply counts as failure, which covers non-200 status and
							// exceptions, since the helper returns "" in those cases.
							String content = ""; //服务器的回答，空的表示没有设置成功
							protected Void doInBackground(Void... params) 
							{
								try 
								{
									content = getHttpInfo_over_find(t_id,m_id);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								return null;
							}
							protected void onPostExecute(Void result)
							{
								if (content.length()==0) { //没有设置成功：恢复原来的状态
									// Rollback restores the date string captured before the
									// toggle.
									entitys.setDate(stop_call);
									notifyDataSetChanged();
								}
								Toast toast = Toast.makeText(context, content.length()>0 ? "设置成功" : "网络故障，没有设置成功", Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								  toast.show();
							}
						}.execute(); 
					}
					if (which == 1) 
					{						
						// The row is removed before the server answers; positions is the index
						// from when the dialog was opened.
						data.remove(positions);		
						notifyDataSetChanged();
						dialog.dismiss();
						new AsyncTask<Void, Void, Void>()
						{
							String content = ""; //服务器的回答，空的表示没有删除成功
							protected Void doInBackground(Void... params) 
							{
								try 
								{
									content = getHttpInfo_del_all(t_id,m_id);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								return null;
							}
							protected void onPostExecute(Void result)
							{
								if (content.length()==0) { //没有删除成功：放回这一条并提示
									// The list may have shrunk in the meantime, so the index is
									// clamped: with positions 5 and size 3 the entity is added at
									// index 3, at the end.
									data.add(Math.min(positions, data.size()), entity);
									notifyDataSetChanged();
									Toast toast = Toast.makeText(context, "网络故障，没有删除成功", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
						}.execute(); 
					}
					if (which == 2) 
					{						
						dialog.dismiss();
					}
				}
			});
		    AlertDialog alertDialog=builder.create();
		    alertDialog.show();      
	}
    
	/**
	 * Shows the full, uncut text that the row preview shortens.
	 */
	protected void dialog_list(String info) 
	{
		CustomDialog.Builder builder=new CustomDialog.Builder(context);
		builder.setMessage(info);
		builder.setTitle("暂时没有回复");
		builder.setNegativeButton("关 闭",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();							
			}
		});
		CustomDialog customDialog = builder.create();
		customDialog.show();
	}  

    
    /**
     * Sends a GET with t_id and m_id appended unencoded, with a 6000 ms read timeout. Only a 200
     * response is read, as UTF-8 up to end of stream; any other status or exception yields "".
     */
    public String getHttpInfo_del_all(String t_id,String m_id)
	{
    	String content ="";
		try 
		{
			String url_str = "http://app.example/findway/whofindme_del_all.php?";	
			url_str = url_str + "t_id="+t_id+ "&m_id="+m_id;
			URL geturl = new URL(url_str);	
			HttpURLConnection httpconn=(HttpURLConnection)geturl.openConnection();			    
			httpconn.setReadTimeout(6000); 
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
				
		}		
		return content;
	}
    
  //改变跟帖信息的状态
    public String getHttpInfo_over_find(String t_id,String m_id)
	{
		// Same request pattern as getHttpInfo_del_all against the status endpoint; dialog_del
		// treats the "" returned on failure as a reason to roll back.
		String content ="";
		try 
		{
			String url_str = "http://app.example/findway/whofindme_over_find.php?";	
			url_str = url_str + "t_id="+t_id+ "&m_id="+m_id;
			URL geturl = new URL(url_str);	
			HttpURLConnection httpconn=(HttpURLConnection)geturl.openConnection();			    
			httpconn.setReadTimeout(6000); 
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
				
		}		
		return content;
	}	
}
