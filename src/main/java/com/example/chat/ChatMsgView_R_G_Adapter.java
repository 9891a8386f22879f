/*
 * Reuses the right-side row rendering of ChatMsgView_right_Adapter. It replaces the row's
 * long-click handling with a tap that opens Chat_talk_Activity with this entity's ids and names,
 * then finishes the current screen. The context must be an Activity because the click handler
 * casts it.
 */
package com.example.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 回复我找人信息的人：行的样子与ChatMsgView_right_Adapter相同，点击进入与此人的交流
 */
public class ChatMsgView_R_G_Adapter extends ChatMsgView_right_Adapter {
	private Context context;

	public ChatMsgView_R_G_Adapter(Context context, List<ChatMsgEntity> data) {
		super(context, data);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final ChatMsgEntity entity = (ChatMsgEntity) getItem(position);
		// Removes whatever long-click listener the superclass set on this row.
		view.setOnLongClickListener(null);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent call_intent = new Intent(context, Chat_talk_Activity.class);
				// This mapping is the reverse of Chat_Left_Activity's. Here the m_ getters fill
				// the who_ extras and the plain getters fill the m_ extras.
				call_intent.putExtra("who_name", entity.getm_Name());
				call_intent.putExtra("who_id", entity.getm_Id());
				call_intent.putExtra("m_id", entity.getId());
				call_intent.putExtra("m_name", entity.getName());
				((Activity) context).startActivity(call_intent);
				((Activity) context).finish();
			}
		});
		return view;
	}
}
