package com.example.school;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f050001;
        public static final int white=0x7f050000;
        public static final int gold=0x7f050002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int admin=0x7f020000;
        public static final int android_pic=0x7f020001;
        public static final int aniu=0x7f020002;
        public static final int apple_pic=0x7f020003;
        public static final int arrow=0x7f020004;
        public static final int bg_bombbox=0x7f020005;
        public static final int bjk=0x7f020006;
        public static final int btn_cancel=0x7f020007;
        public static final int btn_cancel_pressed=0x7f020008;
        public static final int btn_cancel_selector=0x7f020009;
        public static final int btn_ok_normal=0x7f02000a;
        public static final int btn_ok_pressed=0x7f02000b;
        public static final int btn_ok_selector=0x7f02000c;
        public static final int button=0x7f02000d;
        public static final int button_admin=0x7f02000e;
        public static final int campus_info=0x7f02000f;
        public static final int chat_bottom_send_normal=0x7f020010;
        public static final int chat_bottom_send_pressed=0x7f020011;
        public static final int chat_send_button_bg=0x7f020012;
        public static final int chatfrom_bg=0x7f020013;
        public static final int chatfrom_bg_focused=0x7f020014;
        public static final int chatfrom_bg_normal=0x7f020015;
        public static final int chatfrom_bg_pressed=0x7f020016;
        public static final int chatto_bg=0x7f020017;
        public static final int chatto_bg_focused=0x7f020018;
        public static final int chatto_bg_normal=0x7f020019;
        public static final int chatto_bg_pressed=0x7f02001a;
        public static final int dialog_bottom_bg=0x7f02001b;
        public static final int edittext1=0x7f02001c;
        public static final int findwho=0x7f02001d;
        public static final int first=0x7f02001e;
        public static final int ic_launcher=0x7f02001f;
        public static final int layout_bg1=0x7f020020;
        public static final int left_group=0x7f020021;
        public static final int left_group1=0x7f020022;
        public static final int left_group2=0x7f020023;
        public static final int left_group3=0x7f020024;
        public static final int load_first=0x7f020025;
        public static final int mini_avatar_shadow=0x7f020026;
        public static final int mm_title_back_normal=0x7f020027;
        public static final int mm_title_back_pressed=0x7f020028;
        public static final int selector_btn_back=0x7f020029;
        public static final int szzw=0x7f02002a;
        public static final int title=0x7f02002b;
        public static final int tjzrxx=0x7f02002c;
        public static final int wyzs=0x7f02002d;
        public static final int yzrdmz=0x7f02002e;
    }
    public static final class id {
        public static final int action_settings=0x7f0a002c;
        public static final int btn_back=0x7f0a0006;
        public static final int btn_back_admin=0x7f0a0026;
        public static final int btn_back_find=0x7f0a000c;
        public static final int btn_back_left=0x7f0a0012;
        public static final int btn_back_phone=0x7f0a0028;
        public static final int btn_send=0x7f0a0009;
        public static final int btn_talk_admin=0x7f0a0027;
        public static final int button1=0x7f0a0025;
        public static final int button2=0x7f0a0024;
        public static final int button_findwho=0x7f0a000f;
        public static final int content=0x7f0a001b;
        public static final int et_sendmessage=0x7f0a000a;
        public static final int listview=0x7f0a000b;
        public static final int find_info=0x7f0a000e;
        public static final int find_name=0x7f0a000d;
        public static final int find_who_button=0x7f0a0010;
        public static final int findme_now=0x7f0a0007;
        public static final int listview_left=0x7f0a0014;
        public static final int message=0x7f0a001c;
        public static final int negativeButton=0x7f0a001e;
        public static final int findme_total=0x7f0a0013;
        public static final int head_tipsTextView=0x7f0a0021;
        public static final int head_progressBar=0x7f0a0020;
        public static final int iv_userhead=0x7f0a0015;
        public static final int head_contentLayout=0x7f0a0000;
        public static final int head_arrowImageView=0x7f0a001f;
        public static final int head_lastUpdatedTextView=0x7f0a0022;
        public static final int rl_layout_left=0x7f0a0011;
        public static final int rl_layout=0x7f0a0005;
        public static final int rl_bottom=0x7f0a0008;
        public static final int title=0x7f0a001a;
        public static final int progressBar1=0x7f0a0016;
        public static final int tv_username=0x7f0a0018;
        public static final int tv_chatcontent=0x7f0a0017;
        public static final int positiveButton=0x7f0a001d;
        public static final int tv_sendtime=0x7f0a0019;
        public static final int head_arrowImageViews=0x7f0a0001;
        public static final int own_name=0x7f0a0023;
        public static final int head_progressBars=0x7f0a0002;
        public static final int head_tipsTextViews=0x7f0a0003;
        public static final int head_lastUpdatedTextViews=0x7f0a0004;
        public static final int update_progress=0x7f0a002b;
        public static final int imageView1=0x7f0a002a;
        public static final int textView1=0x7f0a0029;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int bottom=0x7f030001;
        public static final int chat=0x7f030002;
        public static final int chat_findwho=0x7f030003;
        public static final int chat_left=0x7f030004;
        public static final int chat_right=0x7f030005;
        public static final int chatting_item_msg_text_group=0x7f030006;
        public static final int chatting_item_msg_text_left=0x7f030007;
        public static final int chatting_item_msg_text_right=0x7f030008;
        public static final int dialog_normal_layout=0x7f030009;
        public static final int head=0x7f03000a;
        public static final int main=0x7f03000b;
        public static final int phone=0x7f03000c;
        public static final int popupmenu=0x7f03000d;
        public static final int softupdate_progress=0x7f03000e;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int tick=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int send=0x7f070006;
        public static final int hello_world=0x7f070002;
        public static final int school_title_name=0x7f070003;
        public static final int back=0x7f070004;
        public static final int phone=0x7f070005;
        public static final int title_alert=0x7f070007;
        public static final int recv_own_findwho=0x7f07000b;
        public static final int app_name=0x7f070000;
        public static final int serverurl=0x7f07000c;
        public static final int soft_update_no=0x7f07000d;
        public static final int soft_update_title=0x7f07000e;
        public static final int soft_update_info=0x7f07000f;
        public static final int soft_update_updatebtn=0x7f070010;
        public static final int soft_update_later=0x7f070011;
        public static final int bottown_title=0x7f07000a;
        public static final int soft_update_cancel=0x7f070013;
        public static final int ok=0x7f070008;
        public static final int cancel=0x7f070009;
        public static final int soft_updating=0x7f070012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int my_txt=0x7f080002;
        public static final int chat_text_date_style=0x7f080003;
        public static final int chat_group_date_style=0x7f080004;
        public static final int chat_content_date_style=0x7f080005;
        public static final int chat_content_date_group_style=0x7f080006;
        public static final int chat_text_name_style=0x7f080007;
        public static final int text_18_ffffff=0x7f080008;
        public static final int text_16_666666=0x7f080009;
        public static final int sdw_white=0x7f08000a;
        public static final int sdw_79351b=0x7f08000b;
        public static final int text_15_ffffff_sdw=0x7f08000c;
        public static final int text_15_666666_sdw=0x7f08000d;
        public static final int Dialog=0x7f08000e;
        public static final int Theme_Start=0x7f08000f;
    }
}
