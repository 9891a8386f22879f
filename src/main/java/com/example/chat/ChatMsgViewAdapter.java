/*
 * Binds a list of ChatMsgEntity to chat rows. It uses the left layout for entities whose
 * getMsgType is true and the right layout otherwise. Each row shows the date, name and text, plus
 * a ProgressBar that is visible while getisup is true. Rows are recycled through a ViewHolder
 * stored as the view's tag. The two view types stop a left row from being reused for a right
 * message.
 */
package com.example.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.school.R;

import java.util.List;

/**
 * 聊天气泡：对方的消息在左边，自己的在右边，发送中显示进度圈
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	/**
	 * Stored by reference, so entries the owner adds to this list appear on the next getCount and
	 * getView.
	 */
	private List<ChatMsgEntity> data;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> data) {
		this.data = data;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 0 is the left layout and type 1 is the right layout. This must match the layout picked
	 * in getView and the count of 2 in getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		return data.get(position).getMsgType() ? 0 : 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ProgressBar progressBar;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = data.get(position);
		ViewHolder viewHolder;
		// A recycled convertView always has this position's view type, so its layout and holder
		// already match the entity's side.
		if (convertView == null) {
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, null);
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.tvUserName.setText(entity.getName());
		viewHolder.tvContent.setText(entity.getText());
		// Set on every bind, so a recycled row that showed a spinner hides it once the message is
		// no longer marked as sending.
		viewHolder.progressBar.setVisibility(entity.getisup() ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
