package com.belsatec.tjsanguo.djoy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bitmap=0x7f020000;
        public static final int btn_bg_shape=0x7f020001;
        public static final int btn_ubg_shape=0x7f020002;
        public static final int button_bg=0x7f020003;
        public static final int button_close=0x7f020004;
        public static final int close_btn_src_normal=0x7f020005;
        public static final int closeimg=0x7f020006;
        public static final int content_bg=0x7f020007;
        public static final int edit_input_shape=0x7f020008;
        public static final int editor_shape=0x7f020009;
        public static final int fb_48=0x7f02000a;
        public static final int ic_launcher=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int icon_dj=0x7f02000d;
        public static final int info_bkg=0x7f02000e;
        public static final int qq_48=0x7f02000f;
        public static final int sina_48=0x7f020010;
        public static final int title_btn=0x7f020011;
        public static final int top_nav_bg=0x7f020012;
        public static final int top_title_bg=0x7f020013;
    }
    public static final class id {
        public static final int TextView01=0x7f05001d;
        public static final int btn_cancel=0x7f050004;
        public static final int btn_login=0x7f050019;
        public static final int btn_ok=0x7f050003;
        public static final int button1=0x7f050022;
        public static final int button_fb=0x7f050020;
        public static final int button_qq=0x7f05001e;
        public static final int button_reg=0x7f050013;
        public static final int button_sina=0x7f05001f;
        public static final int editText1=0x7f050005;
        public static final int editText2=0x7f050008;
        public static final int editText3=0x7f050006;
        public static final int editText4=0x7f050007;
        public static final int edit_account=0x7f050011;
        public static final int edit_chat_content=0x7f050002;
        public static final int edit_password=0x7f050012;
        public static final int editor_view=0x7f05000e;
        public static final int editor_view2=0x7f05001c;
        public static final int img_btn_close=0x7f05000a;
        public static final int img_title_bg=0x7f050009;
        public static final int lab_title=0x7f05000b;
        public static final int line=0x7f05000f;
        public static final int linearLayout1=0x7f050017;
        public static final int relativeLayout1=0x7f050018;
        public static final int relativeLayout2=0x7f05001b;
        public static final int tableRow1=0x7f050000;
        public static final int tableRow2=0x7f05000d;
        public static final int textForgetPasswd=0x7f050021;
        public static final int textRegister=0x7f05001a;
        public static final int textView1=0x7f050001;
        public static final int textView2=0x7f050010;
        public static final int textView3=0x7f050014;
        public static final int textView4=0x7f050015;
        public static final int textView5=0x7f050016;
        public static final int webView=0x7f05000c;
    }
    public static final class layout {
        public static final int edit_input_view=0x7f030000;
        public static final int l1=0x7f030001;
        public static final int layout=0x7f030002;
        public static final int openid_login_view=0x7f030003;
        public static final int register_view=0x7f030004;
        public static final int select_view=0x7f030005;
        public static final int select_view_no_openid=0x7f030006;
        public static final int test=0x7f030007;
    }
    public static final class string {
        public static final int app_logic_name=0x7f040002;
        public static final int app_name=0x7f040001;
        public static final int btn_cancel=0x7f040007;
        public static final int btn_exit_game=0x7f04001b;
        public static final int btn_login=0x7f040005;
        public static final int btn_ok=0x7f040006;
        public static final int btn_onesecondreg=0x7f040009;
        public static final int btn_reg=0x7f04000f;
        public static final int btn_retry=0x7f04001c;
        public static final int desp_exit_game=0x7f040016;
        public static final int desp_nousemessage=0x7f040004;
        public static final int hello=0x7f040000;
        public static final int hint_account_edit=0x7f040017;
        public static final int hint_desp_close=0x7f04000d;
        public static final int hint_edit_account=0x7f040003;
        public static final int hint_edit_passwd=0x7f04000c;
        public static final int hint_edit_passwd_reg=0x7f040010;
        public static final int img_btn_forgetpasswd=0x7f040019;
        public static final int lab_account=0x7f04000a;
        public static final int lab_download_errmsg=0x7f040015;
        public static final int lab_forgetpasswd=0x7f04001a;
        public static final int lab_noaccount=0x7f040008;
        public static final int lab_passwd=0x7f04000b;
        public static final int lab_reg_info1=0x7f040011;
        public static final int lab_reg_info2=0x7f040012;
        public static final int lab_reg_info3=0x7f040013;
        public static final int lab_reg_title=0x7f04000e;
        public static final int lab_select_otherlogin=0x7f040018;
        public static final int title_download_err=0x7f040014;
    }
}
