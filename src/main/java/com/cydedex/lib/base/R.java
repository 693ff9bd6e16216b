package com.cydedex.lib.base;

@SuppressWarnings("all") public final class R {
  public static final class string {

    public static final int app_name = 2131361934;

    public static final int tip_device_name_empty = 2131362685;

    public static final int errcode_100000000 = 2131362094;

    public static final int errcode_100000001 = 2131362095;

    public static final int errcode_100000002 = 2131362096;

    public static final int errcode_100000003 = 2131362097;

    public static final int errcode_100000004 = 2131362098;

    public static final int errcode_100000006 = 2131362099;

    public static final int errcode_100000007 = 2131362100;

    public static final int errcode_100000008 = 2131362101;

    public static final int errcode_100000009 = 2131362102;

    public static final int errcode_100000010 = 2131362103;

    public static final int errcode_100000011 = 2131362104;

    public static final int errcode_100000012 = 2131362105;

    public static final int errcode_100000014 = 2131362106;

    public static final int errcode_100000015 = 2131362107;

    public static final int errcode_100000016 = 2131362108;

    public static final int errcode_100000017 = 2131362109;

    public static final int errcode_100000020 = 2131362110;

    public static final int errcode_100000021 = 2131362111;

    public static final int errcode_100000022 = 2131362112;

    public static final int errcode_100000023 = 2131362113;

    public static final int errcode_100000024 = 2131362114;

    public static final int errcode_100000026 = 2131362115;

    public static final int errcode_100000027 = 2131362116;

    public static final int errcode_100000030 = 2131362117;

    public static final int errcode_100000034 = 2131362118;

    public static final int errcode_100000035 = 2131362119;

    public static final int errcode_100000037 = 2131362120;

    public static final int errcode_100000169 = 2131362121;

    public static final int errcode_100000170 = 2131362122;

    public static final int errcode_100000171 = 2131362123;

    public static final int errcode_100100005 = 2131362124;

    public static final int errcode_100100006 = 2131362125;

    public static final int errcode_100100017 = 2131362126;

    public static final int errcode_100100039 = 2131362127;

    public static final int errcode_100100047 = 2131362128;

    public static final int errcode_100100048 = 2131362129;

    public static final int errcode_100100049 = 2131362130;

    public static final int errcode_100100057 = 2131362131;

    public static final int errcode_100100062 = 2131362132;

    public static final int errcode_100100065 = 2131362133;

    public static final int errcode_100100066 = 2131362134;

    public static final int errcode_100100067 = 2131362135;

    public static final int errcode_100100074 = 2131362136;

    public static final int errcode_100100077 = 2131362137;

    public static final int errcode_100100085 = 2131362138;

    public static final int errcode_100100086 = 2131362139;

    public static final int errcode_100100087 = 2131362140;

    public static final int errcode_100100107 = 2131362141;

    public static final int errcode_100100109 = 2131362142;

    public static final int errcode_100100115 = 2131362143;

    public static final int errcode_100100131 = 2131362144;

    public static final int errcode_100500020 = 2131362145;

    public static final int errcode_new_version_not_set_value = 2131362155;

    public static final int errcode_get_picture = 2131362150;

    public static final int errcode_invalid_id = 2131362151;

    public static final int errcode_device_not_exist = 2131362149;

    public static final int errcode_delete_message = 2131362148;

    public static final int errcode_add_fail = 2131362146;

    public static final int errcode_req_params = 2131362159;

    public static final int errcode_req_busy = 2131362156;

    public static final int errcode_req_timeout = 2131362160;

    public static final int errcode_req_failed = 2131362158;

    public static final int errcode_req_exception = 2131362157;

    public static final int errcode_login_error = 2131362153;

    public static final int errcode_login_cancel = 2131362152;

    public static final int errcode_share_ok = 2131362163;

    public static final int errcode_share_cancel = 2131362161;

    public static final int errcode_share_error = 2131362162;

    public static final int errcode_default_tip = 2131362147;

    public static final int errcode_login_google_fail = 2131362154;
  }
}
