/*
 * Reuses Chat_Left_Activity's fetch-and-parse flow with its own layout, server page and empty-list
 * text. It shows rows through ChatMsgView_right_Adapter and does not set the parent's item click
 * listener.
 */
package com.example.chat;

import android.widget.BaseAdapter;

import com.example.school.R;

/**
 * 我找谁：我发布的找人信息，长按终止/恢复公开或删除，点击查看回复
 */
public class Chat_Right_Activity extends Chat_Left_Activity
{
	protected int getLayout()
	{
		return R.layout.chat_right;
	}
	protected String getPage()
	{
		return "whofindme_right.php";
	}
	protected String getEmptyText()
	{
		return "您还没有找过人";
	}
	protected BaseAdapter createAdapter()
	{
		return new ChatMsgView_right_Adapter(this, mDataArrays);
	}
}
