/*
 * Holds the data for one chat row: sender name and id, text, time string, server order id, and two
 * flags. isComMsg marks a received message (default true), and isup marks a send still waiting for
 * its reply (default false). Apart from the empty constructor, every member just reads or writes a
 * single field.
 */
package com.example.chat;

public class ChatMsgEntity {
	private static final String TAG = ChatMsgEntity.class.getSimpleName();
	private String name;
	private String date;
	private String text;
	private String id;
	private String m_id;
	private String number;
	private String new_num;
	private String m_name;
	/**
	 * Server-assigned id. ChatActivity stores the send reply here, or "0" after a failed send.
	 */
	private String order_id;
	
	/**
	 * Set true while a sent message waits for the server, and false once that entry is replaced.
	 */
	private boolean isup = false;
	/**
	 * True for a message from the other party and false for the user's own. It is read and written
	 * through getMsgType and setMsgType.
	 */
	private boolean isComMsg = true;

	public ChatMsgEntity() {

	}

	/**
	 * Parameter names differ from the fields they fill: member_id goes to id, member_id_m to m_id,
	 * member_name_m to m_name, and day_num_lastword to number.
	 */
	public ChatMsgEntity(String name, String date, String text, boolean isComMsg,String member_id,String member_id_m,String member_name_m,String day_num_lastword,String new_num,boolean isup,String order_id) {
		super();
		this.name = name;
		this.date = date;
		this.text = text;
		this.id = member_id;
		this.isComMsg = isComMsg;
		this.m_id = member_id_m;
		this.m_name =member_name_m;
		this.number = day_num_lastword;
		this.new_num = new_num;
		this.isup = isup;
		this.order_id = order_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getId()
	{
		return this.id;
	}
	
	public void setm_Id(String id)
	{
		this.m_id = id;
	}
	public String getm_Id()
	{
		return this.m_id;
	}		
	public void set_order_id(String id)
	{
		this.order_id=id;
	}
	public String get_order_id()
	{
		return this.order_id;
	}	
	public String getm_Name()
	{
		return this.m_name;
	}
	public void setm_Name(String name)
	{
		this.m_name=name;
	}
	
	public boolean getMsgType() {
		return isComMsg;
	}

	public void setMsgType(boolean isComMsg) {
		this.isComMsg = isComMsg;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public boolean getisup() {
		return isup;
	}
	public void setisup(boolean isup_network) {
		this.isup = isup_network;
	}	
	public String getNumber() {
		return number;
	}
	public void setNew_num(String new_num) {
		this.new_num = new_num;
	}
	public String getNew_num() {
		return new_num;
	}
}
