package com.lorsadex.fezzeh;

public final class R {
  private R() {}

  public static final class anim {
    public static int push_down_in = 0x7f010030;

    public static int push_up_in = 0x7f010031;

    public static int slide_in_left = 0x7f010032;

    public static int slide_in_right = 0x7f010033;

    public static int slide_out_left = 0x7f010034;

    public static int slide_out_right = 0x7f010035;

    private anim() {}
  }

  public static final class attr {
    public static int fontPath = 0x7f03025e;

    private attr() {}
  }

  public static final class color {
    public static int Purple_1 = 0x7f050000;

    public static int Purple_2 = 0x7f050001;

    public static int blue_100 = 0x7f050023;

    public static int blue_200 = 0x7f050024;

    public static int blue_300 = 0x7f050025;

    public static int blue_400 = 0x7f050026;

    public static int blue_50 = 0x7f050027;

    public static int blue_500 = 0x7f050028;

    public static int blue_600 = 0x7f050029;

    public static int blue_700 = 0x7f05002a;

    public static int blue_800 = 0x7f05002b;

    public static int blue_900 = 0x7f05002c;

    public static int blue_A100 = 0x7f05002d;

    public static int blue_A200 = 0x7f05002e;

    public static int blue_A400 = 0x7f05002f;

    public static int blue_A700 = 0x7f050030;

    public static int blue_grey_300 = 0x7f050031;

    public static int blue_grey_600 = 0x7f050032;

    public static int colorAccent = 0x7f050045;

    public static int colorBlack = 0x7f050046;

    public static int colorNightLight = 0x7f050047;

    public static int colorPrimary = 0x7f050048;

    public static int colorPrimaryDark = 0x7f050049;

    public static int colorPrimaryLight = 0x7f05004a;

    public static int colorSplash = 0x7f05004b;

    public static int colorWhite = 0x7f05004c;

    public static int deep_orange_100 = 0x7f05004d;

    public static int deep_orange_200 = 0x7f05004e;

    public static int deep_orange_300 = 0x7f05004f;

    public static int deep_orange_400 = 0x7f050050;

    public static int deep_orange_50 = 0x7f050051;

    public static int deep_orange_500 = 0x7f050052;

    public static int deep_orange_600 = 0x7f050053;

    public static int deep_orange_700 = 0x7f050054;

    public static int deep_orange_800 = 0x7f050055;

    public static int deep_orange_900 = 0x7f050056;

    public static int deep_orange_A100 = 0x7f050057;

    public static int deep_orange_A200 = 0x7f050058;

    public static int deep_orange_A400 = 0x7f050059;

    public static int deep_orange_A700 = 0x7f05005a;

    public static int deep_purple_100 = 0x7f05005b;

    public static int deep_purple_200 = 0x7f05005c;

    public static int deep_purple_300 = 0x7f05005d;

    public static int deep_purple_400 = 0x7f05005e;

    public static int deep_purple_50 = 0x7f05005f;

    public static int deep_purple_500 = 0x7f050060;

    public static int deep_purple_600 = 0x7f050061;

    public static int deep_purple_700 = 0x7f050062;

    public static int deep_purple_800 = 0x7f050063;

    public static int deep_purple_900 = 0x7f050064;

    public static int deep_purple_A100 = 0x7f050065;

    public static int deep_purple_A200 = 0x7f050066;

    public static int deep_purple_A400 = 0x7f050067;

    public static int deep_purple_A700 = 0x7f050068;

    public static int green_400 = 0x7f050097;

    public static int green_500 = 0x7f050098;

    public static int grey_10 = 0x7f050099;

    public static int grey_100_ = 0x7f05009a;

    public static int grey_20 = 0x7f05009b;

    public static int grey_3 = 0x7f05009c;

    public static int grey_40 = 0x7f05009d;

    public static int grey_5 = 0x7f05009e;

    public static int grey_60 = 0x7f05009f;

    public static int grey_80 = 0x7f0500a0;

    public static int grey_90 = 0x7f0500a1;

    public static int grey_900 = 0x7f0500a2;

    public static int grey_95 = 0x7f0500a3;

    public static int ic_launcher_background = 0x7f0500a6;

    public static int indigo_100 = 0x7f0500a7;

    public static int indigo_200 = 0x7f0500a8;

    public static int indigo_300 = 0x7f0500a9;

    public static int indigo_400 = 0x7f0500aa;

    public static int indigo_50 = 0x7f0500ab;

    public static int indigo_500 = 0x7f0500ac;

    public static int indigo_600 = 0x7f0500ad;

    public static int indigo_700 = 0x7f0500ae;

    public static int indigo_800 = 0x7f0500af;

    public static int indigo_800_overlay = 0x7f0500b0;

    public static int indigo_900 = 0x7f0500b1;

    public static int indigo_A100 = 0x7f0500b2;

    public static int indigo_A200 = 0x7f0500b3;

    public static int indigo_A400 = 0x7f0500b4;

    public static int indigo_A700 = 0x7f0500b5;

    public static int light_green_100 = 0x7f0500b6;

    public static int light_green_200 = 0x7f0500b7;

    public static int light_green_300 = 0x7f0500b8;

    public static int light_green_400 = 0x7f0500b9;

    public static int light_green_50 = 0x7f0500ba;

    public static int light_green_500 = 0x7f0500bb;

    public static int light_green_600 = 0x7f0500bc;

    public static int light_green_700 = 0x7f0500bd;

    public static int light_green_800 = 0x7f0500be;

    public static int light_green_900 = 0x7f0500bf;

    public static int light_green_A100 = 0x7f0500c0;

    public static int light_green_A200 = 0x7f0500c1;

    public static int light_green_A400 = 0x7f0500c2;

    public static int light_green_A700 = 0x7f0500c3;

    public static int live_class_action_tint = 0x7f0500c4;

    public static int orange_100 = 0x7f05040f;

    public static int orange_200 = 0x7f050410;

    public static int orange_300 = 0x7f050411;

    public static int orange_400 = 0x7f050412;

    public static int orange_50 = 0x7f050413;

    public static int orange_500 = 0x7f050414;

    public static int orange_600 = 0x7f050415;

    public static int orange_700 = 0x7f050416;

    public static int orange_800 = 0x7f050417;

    public static int orange_900 = 0x7f050418;

    public static int orange_A100 = 0x7f050419;

    public static int orange_A200 = 0x7f05041a;

    public static int orange_A400 = 0x7f05041b;

    public static int orange_A700 = 0x7f05041c;

    public static int overlay_dark_10 = 0x7f05041d;

    public static int overlay_dark_20 = 0x7f05041e;

    public static int overlay_dark_30 = 0x7f05041f;

    public static int overlay_dark_40 = 0x7f050420;

    public static int overlay_dark_5 = 0x7f050421;

    public static int overlay_dark_50 = 0x7f050422;

    public static int overlay_dark_60 = 0x7f050423;

    public static int overlay_dark_70 = 0x7f050424;

    public static int overlay_dark_80 = 0x7f050425;

    public static int overlay_dark_90 = 0x7f050426;

    public static int overlay_light_10 = 0x7f050427;

    public static int overlay_light_20 = 0x7f050428;

    public static int overlay_light_30 = 0x7f050429;

    public static int overlay_light_40 = 0x7f05042a;

    public static int overlay_light_5 = 0x7f05042b;

    public static int overlay_light_50 = 0x7f05042c;

    public static int overlay_light_60 = 0x7f05042d;

    public static int overlay_light_70 = 0x7f05042e;

    public static int overlay_light_80 = 0x7f05042f;

    public static int overlay_light_90 = 0x7f050430;

    public static int paypal = 0x7f050431;

    public static int pink = 0x7f050432;

    public static int public_color = 0x7f05043b;

    public static int public_color_dark = 0x7f05043c;

    public static int redButtonColor = 0x7f05043d;

    public static int red_100 = 0x7f05043e;

    public static int red_200 = 0x7f05043f;

    public static int red_300 = 0x7f050440;

    public static int red_400 = 0x7f050441;

    public static int red_50 = 0x7f050442;

    public static int red_500 = 0x7f050443;

    public static int red_600 = 0x7f050444;

    public static int red_700 = 0x7f050445;

    public static int red_800 = 0x7f050446;

    public static int red_900 = 0x7f050447;

    public static int red_A100 = 0x7f050448;

    public static int red_A200 = 0x7f050449;

    public static int red_A400 = 0x7f05044a;

    public static int red_A700 = 0x7f05044b;

    public static int sedad = 0x7f050452;

    public static int sedad_color = 0x7f050453;

    public static int splash_text = 0x7f050454;

    private color() {}
  }

  public static final class dimen {

    public static int fab_margin = 0x7f060094;

    public static int live_class_sidebar_width = 0x7f0600a2;

    public static int nav_header_height = 0x7f060451;

    public static int size_text_button = 0x7f060461;

    public static int size_text_view = 0x7f060462;

    public static int size_text_view_large = 0x7f060463;

    public static int size_text_view_smlarge = 0x7f060464;

    public static int spacing_large = 0x7f060466;

    public static int spacing_medium = 0x7f060467;

    public static int spacing_middle = 0x7f060468;

    public static int spacing_mlarge = 0x7f060469;

    public static int spacing_mxlarge = 0x7f06046a;

    public static int spacing_small = 0x7f06046b;

    public static int spacing_smlarge = 0x7f06046c;

    public static int spacing_xlarge = 0x7f06046d;

    public static int spacing_xmedium = 0x7f06046e;

    public static int spacing_xmlarge = 0x7f06046f;

    public static int spacing_xsmall = 0x7f060470;

    public static int spacing_xxlarge = 0x7f060471;

    public static int spacing_xxxlarge = 0x7f060472;

    public static int spacing_xxxxlarge = 0x7f060473;

    private dimen() {}
  }

  public static final class drawable {
    public static int background_spinner = 0x7f070079;

    public static int badge_shape = 0x7f07007a;

    public static int bg_answering_queue_alert = 0x7f070240;

    public static int bg_capacity_full = 0x7f07007b;

    public static int bg_dialog = 0x7f07007c;

    public static int bg_full_image_controls = 0x7f07007d;

    public static int bg_gradient_soft = 0x7f07007e;

    public static int bg_multi_selection = 0x7f07007f;

    public static int bg_tooltip = 0x7f070080;

    public static int bottom_shadow = 0x7f070081;

    public static int btn_rounded_primary = 0x7f07008a;

    public static int circle_online = 0x7f07008b;

    public static int divider_chip_bg = 0x7f070093;

    public static int divider_line_gradient = 0x7f070094;

    public static int download = 0x7f070095;

    public static int edit_text_round_bg_outline = 0x7f070096;

    public static int ic_account_circle = 0x7f070097;

    public static int ic_answering = 0x7f070098;

    public static int ic_answering_headset = 0x7f070242;

    public static int ic_answering_recording_play = 0x7f070241;

    public static int ic_apps = 0x7f070099;

    public static int ic_arrow_back = 0x7f07009a;

    public static int ic_arrow_right = 0x7f07009c;

    public static int ic_assignment = 0x7f07009d;

    public static int ic_attach_file = 0x7f07009e;

    public static int ic_book = 0x7f07009f;

    public static int ic_call = 0x7f0700a0;

    public static int ic_call_end = 0x7f0700a7;

    public static int ic_chevron_left = 0x7f0700a8;

    public static int ic_close = 0x7f0700ab;

    public static int ic_domain = 0x7f0700ac;

    public static int ic_done = 0x7f0700ad;

    public static int ic_done_all = 0x7f0700ae;

    public static int ic_download = 0x7f0700af;

    public static int ic_download_done = 0x7f0700b0;

    public static int ic_email_outline = 0x7f0700b1;

    public static int ic_error = 0x7f0700b2;

    public static int ic_eye_closed = 0x7f0700b5;

    public static int ic_eye_open = 0x7f0700b6;

    public static int ic_globe_connection = 0x7f0700b7;

    public static int ic_help = 0x7f0700b8;

    public static int ic_home = 0x7f0700b9;

    public static int ic_live_class_camera_off = 0x7f0700bb;

    public static int ic_live_class_camera_on = 0x7f0700bc;

    public static int ic_live_class_camera_state = 0x7f0700bd;

    public static int ic_live_class_chat_closed = 0x7f0700be;

    public static int ic_live_class_chat_control_state = 0x7f0700bf;

    public static int ic_live_class_chat_open = 0x7f0700c0;

    public static int ic_live_class_fullscreen = 0x7f0700c1;

    public static int ic_live_class_fullscreen_exit = 0x7f0700c2;

    public static int ic_live_class_mic = 0x7f0700c3;

    public static int ic_live_class_mic_off = 0x7f0700c4;

    public static int ic_live_class_mic_state = 0x7f0700c5;

    public static int ic_live_class_record = 0x7f0700c6;

    public static int ic_live_class_roster_off = 0x7f0700c7;

    public static int ic_live_class_roster_on = 0x7f070243;

    public static int ic_live_class_roster_state = 0x7f0700c8;

    public static int ic_live_class_screen = 0x7f0700c9;

    public static int ic_live_class_screen_off = 0x7f0700ca;

    public static int ic_live_class_screen_quality = 0x7f070244;

    public static int ic_live_class_screen_state = 0x7f0700cb;

    public static int ic_live_class_speaker = 0x7f0700cc;

    public static int ic_live_class_speaker_off = 0x7f0700cd;

    public static int ic_live_class_speaker_state = 0x7f0700ce;

    public static int ic_location = 0x7f0700cf;

    public static int ic_notifications = 0x7f0700d8;

    public static int ic_person = 0x7f0700d9;

    public static int ic_phone_android = 0x7f0700da;

    public static int ic_phone_call = 0x7f0700db;

    public static int ic_photo = 0x7f0700dc;

    public static int ic_refresh = 0x7f0700dd;

    public static int ic_send = 0x7f0700df;

    public static int ic_sentiment_satisfied = 0x7f0700e0;

    public static int ic_settings = 0x7f0700e1;

    public static int ic_smartphone = 0x7f0700e2;

    public static int ic_support_agent = 0x7f0700e3;

    public static int ic_textsms = 0x7f0700e4;

    public static int icon_splash = 0x7f0700e6;

    public static int icon_splash_legacy = 0x7f0700e7;

    public static int live_class_record_background = 0x7f0700e8;

    public static int logo = 0x7f0700e9;

    public static int progressbar_primary = 0x7f07016e;

    public static int splash_legacy_background = 0x7f07016f;

    public static int text_view_bg = 0x7f070171;

    public static int tooltip_arrow_left = 0x7f070172;

    public static int user2 = 0x7f070175;

    private drawable() {}
  }

  public static final class font {
    public static int iran = 0x7f080000;

    private font() {}
  }

  public static final class id {
    public static int LogoSubtitle = 0x7f090005;

    public static int NameProfessor = 0x7f090008;

    public static int NameSupport = 0x7f090009;

    public static int StatusSupport = 0x7f09000f;

    public static int account = 0x7f090035;

    public static int action_delete_answering = 0x7f090042;

    public static int action_notifications = 0x7f09004a;

    public static int action_refresh = 0x7f09004b;

    public static int action_speaker = 0x7f09004c;

    public static int add_image = 0x7f090051;

    public static int answering_container = 0x7f09005b;

    public static int answering_count = 0x7f09005c;

    public static int answering_count_text = 0x7f09005d;

    public static int answering_date = 0x7f09005e;

    public static int answering_date_text = 0x7f09005f;

    public static int answering_feedback_queue_alert = 0x7f090400;

    public static int answering_remaining_count = 0x7f090060;

    public static int answering_remaining_count_text = 0x7f090061;

    public static int answering_time = 0x7f090062;

    public static int answering_time_text = 0x7f090063;

    public static int appbar_answering = 0x7f090066;

    public static int appbar_home = 0x7f090067;

    public static int appbar_sites = 0x7f090068;

    public static int attach_file = 0x7f09006c;

    public static int btnLiveQA = 0x7f090087;

    public static int btn_answering_feedback_clarify = 0x7f090088;

    public static int btn_answering_feedback_complete = 0x7f090089;

    public static int btn_answering_feedback_online = 0x7f090401;

    public static int btn_answering_followup = 0x7f09008a;

    public static int btn_answering_history_cancel = 0x7f09008b;

    public static int btn_answering_history_continue = 0x7f09008c;

    public static int btn_back = 0x7f09008d;

    public static int btn_confirm_answering_subject = 0x7f09008e;

    public static int btn_contact_us = 0x7f09008f;

    public static int btn_continue_answering_question = 0x7f090090;

    public static int btn_course_add_drop = 0x7f090091;

    public static int btn_course_registration = 0x7f090092;

    public static int btn_download = 0x7f090093;

    public static int btn_exam_zone_katbi = 0x7f090094;

    public static int btn_exam_zone_shafahi = 0x7f090095;

    public static int btn_item_answering = 0x7f090096;

    public static int btn_item_enter_answering = 0x7f090097;

    public static int btn_new_question = 0x7f090098;

    public static int btn_online_answering = 0x7f090405;

    public static int btn_not_ready_answering = 0x7f090099;

    public static int btn_ok = 0x7f09009a;

    public static int btn_questions_retry = 0x7f09009b;

    public static int btn_reserve_answering = 0x7f09009c;

    public static int btn_retry = 0x7f09009d;

    public static int btn_save = 0x7f09009e;

    public static int btn_select_answering_topic = 0x7f09009f;

    public static int btn_send = 0x7f0900a0;

    public static int btn_submit_answering_question = 0x7f0900a1;

    public static int btn_user_questions = 0x7f090406;

    public static int bubble_answering_feedback = 0x7f0900a2;

    public static int cardQueue = 0x7f0900a8;

    public static int card_answering_reservation = 0x7f0900a9;

    public static int chk_dont_show = 0x7f0900b5;

    public static int contact_us = 0x7f0900c1;

    public static int container = 0x7f0900c2;

    public static int date_version = 0x7f0900d0;

    public static int dialogMessage = 0x7f0900dc;

    public static int dialogMessageDS = 0x7f0900dd;

    public static int dialogTitle = 0x7f0900de;

    public static int dialogTitleDS = 0x7f0900df;

    public static int fab = 0x7f090104;

    public static int group_answering_subjects = 0x7f09011c;

    public static int group_setting_adobe_online = 0x7f09011e;

    public static int hide_appbars = 0x7f090124;

    public static int home = 0x7f090127;

    public static int home_vi_nav = 0x7f090129;

    public static int image = 0x7f090132;

    public static int image_account = 0x7f090133;

    public static int image_contact_us = 0x7f090134;

    public static int img_full = 0x7f090135;

    public static int img_preview = 0x7f090136;

    public static int inventory_account = 0x7f09013c;

    public static int listview_background_shape = 0x7f09014e;

    public static int live_class_back = 0x7f09014f;

    public static int live_class_camera = 0x7f090150;

    public static int live_class_chat_composer = 0x7f090151;

    public static int live_class_chat_control = 0x7f090152;

    public static int live_class_chat_empty = 0x7f090153;

    public static int live_class_chat_input = 0x7f090154;

    public static int live_class_chat_list = 0x7f090155;

    public static int live_class_chat_notice = 0x7f090156;

    public static int live_class_chat_send = 0x7f090157;

    public static int live_class_employee_header = 0x7f090158;

    public static int live_class_employee_list = 0x7f090159;

    public static int live_class_fullscreen_controls = 0x7f09015a;

    public static int live_class_fullscreen_exit = 0x7f09015b;

    public static int live_class_fullscreen_quality = 0x7f09015c;

    public static int live_class_fullscreen_tap = 0x7f09015d;

    public static int live_class_fullscreen_video = 0x7f09015e;

    public static int live_class_message_card = 0x7f09015f;

    public static int live_class_message_sender = 0x7f090160;

    public static int live_class_message_text = 0x7f090161;

    public static int live_class_message_time = 0x7f090162;

    public static int live_class_microphone = 0x7f090163;

    public static int live_class_participants = 0x7f090164;

    public static int live_class_quality_status_progress = 0x7f090165;

    public static int live_class_quality_status_text = 0x7f090166;

    public static int live_class_record = 0x7f090167;

    public static int live_class_roster_empty = 0x7f090168;

    public static int live_class_roster_toggle = 0x7f090169;

    public static int live_class_screen_container = 0x7f09016a;

    public static int live_class_screen_fullscreen = 0x7f09016b;

    public static int live_class_screen_loading_text = 0x7f09016c;

    public static int live_class_screen_share = 0x7f09016d;

    public static int live_class_sidebar = 0x7f09016e;

    public static int live_class_speaker = 0x7f09016f;

    public static int live_class_stage_card = 0x7f090170;

    public static int live_class_teacher_header = 0x7f090171;

    public static int live_class_teacher_list = 0x7f090172;

    public static int live_class_title = 0x7f090173;

    public static int live_class_unknown_header = 0x7f090174;

    public static int live_class_unknown_list = 0x7f090175;

    public static int live_class_unknown_section = 0x7f090176;

    public static int live_class_user_header = 0x7f090177;

    public static int live_class_user_list = 0x7f090178;

    public static int logo = 0x7f09017a;

    public static int logo_big = 0x7f09017b;

    public static int lyt_account = 0x7f09017d;

    public static int lyt_back = 0x7f09017e;

    public static int lyt_contact_us = 0x7f09017f;

    public static int lyt_home = 0x7f090180;

    public static int lyt_image_box = 0x7f090181;

    public static int lyt_item_answering = 0x7f090182;

    public static int lyt_parent = 0x7f090183;

    public static int lyt_sites = 0x7f090184;

    public static int main = 0x7f090186;

    public static int me_is_seen = 0x7f0901a0;

    public static int name_acoount = 0x7f0901c7;

    public static int navigation_bar = 0x7f0901ca;

    public static int nested_scroll_view = 0x7f0901d5;

    public static int notif_badge = 0x7f0901de;

    public static int onlineIndicator = 0x7f0901e5;

    public static int progressBar_Subjects_List = 0x7f09020b;

    public static int progressBar_answering = 0x7f09020c;

    public static int progressBar_answering_talabe = 0x7f09020d;

    public static int progressBar_contact_us = 0x7f09020e;

    public static int progressBar_item_answering = 0x7f09020f;

    public static int progressBar_wb_sites = 0x7f090210;

    public static int progress_bar_site = 0x7f090211;

    public static int progress_circle = 0x7f090212;

    public static int progress_reserve_answering = 0x7f090215;

    public static int progress_upload = 0x7f090216;

    public static int progress_wrap = 0x7f090217;

    public static int questions_loading = 0x7f090219;

    public static int questions_state_panel = 0x7f09021a;

    public static int rb_setting_adobe_online_horz = 0x7f09021d;

    public static int rb_setting_adobe_online_vert = 0x7f09021e;

    public static int recyclerView = 0x7f090220;

    public static int recyclerViewAnswering = 0x7f090221;

    public static int recyclerViewUsers = 0x7f090222;

    public static int recycler_questions = 0x7f090223;

    public static int result_version = 0x7f090225;

    public static int role_account = 0x7f09022d;

    public static int root_preview = 0x7f09022e;

    public static int setting_adobe_online = 0x7f090249;

    public static int setting_version = 0x7f09024a;

    public static int shadow_tabs = 0x7f09024b;

    public static int show_version = 0x7f090252;

    public static int sites = 0x7f090254;

    public static int tab_layout = 0x7f090279;

    public static int tab_layout_answering = 0x7f09027a;

    public static int tag_ime_fallback_listener = 0x7f090280;

    public static int text_contact_us = 0x7f090292;

    public static int text_content = 0x7f090293;

    public static int text_ques = 0x7f090297;

    public static int text_time = 0x7f090298;

    public static int toolbar = 0x7f0902a4;

    public static int toolbar_sites = 0x7f0902a5;

    public static int tv_account_title = 0x7f0902b6;

    public static int tv_question_closed_at = 0x7f0902b7;

    public static int tv_question_status = 0x7f0902b8;

    public static int tv_question_submitted_at = 0x7f0902b9;

    public static int tv_question_topic = 0x7f0902ba;

    public static int tv_questions_state = 0x7f0902bb;

    public static int tv_questions_title = 0x7f0902bc;

    public static int tv_sites_title = 0x7f0902bd;

    public static int tv_tooltip = 0x7f0902be;

    public static int txtQueue = 0x7f0902bf;

    public static int txt_answering_completion = 0x7f0902c0;

    public static int txt_answering_disabled_notice = 0x7f090402;

    public static int txt_answering_feedback = 0x7f0902c1;

    public static int txt_answering_feedback_queue = 0x7f090403;

    public static int txt_answering_history_review = 0x7f0902c2;

    public static int txt_answering_history_review_result = 0x7f0902c3;

    public static int txt_answering_reservation_hint = 0x7f0902c4;

    public static int txt_answering_reservation_info = 0x7f0902c5;

    public static int txt_answering_reservation_timer = 0x7f0902c6;

    public static int txt_answering_subject_description = 0x7f090404;

    public static int txt_answering_subjects_title = 0x7f0902c7;

    public static int txt_capacity_full = 0x7f0902c8;

    public static int txt_connection_state = 0x7f0902c9;

    public static int txt_message_sites = 0x7f0902ca;

    public static int txt_progress = 0x7f0902cb;

    public static int userAvatar = 0x7f0902d1;

    public static int userName = 0x7f0902d2;

    public static int web_container = 0x7f0902e1;

    public static int web_view_elu = 0x7f0902e2;

    public static int web_view_info = 0x7f0902e3;

    public static int web_view_kosar = 0x7f0902e4;

    public static int web_view_talabe = 0x7f0902e5;

    private id() {}
  }

  public static final class integer {
    public static int activty_animation_duration = 0x7f0a0002;

    private integer() {}
  }

  public static final class layout {
    public static int activity_answering = 0x7f0c001c;

    public static int activity_answering_talabe = 0x7f0c001d;

    public static int activity_answering_user_questions = 0x7f0c001e;

    public static int activity_full_image = 0x7f0c001f;

    public static int activity_live_class = 0x7f0c0020;

    public static int activity_live_exam = 0x7f0c0021;

    public static int activity_main = 0x7f0c0022;

    public static int activity_notifications = 0x7f0c0023;

    public static int activity_splash = 0x7f0c0024;

    public static int answeringsubjects = 0x7f0c0025;

    public static int dialog_contact_us = 0x7f0c0038;

    public static int dialog_general = 0x7f0c0039;

    public static int dialog_general_with_dont_show = 0x7f0c003a;

    public static int fragment_account = 0x7f0c003b;

    public static int fragment_list_main = 0x7f0c003c;

    public static int fragment_sites = 0x7f0c003d;

    public static int item_answering = 0x7f0c0040;

    public static int item_answering_user_question = 0x7f0c0041;

    public static int item_chat_file_me = 0x7f0c0042;

    public static int item_chat_file_you = 0x7f0c0043;

    public static int item_chat_me = 0x7f0c0044;

    public static int item_chat_you = 0x7f0c0045;

    public static int item_live_class_message = 0x7f0c0046;

    public static int item_user_horizontal = 0x7f0c0047;

    public static int layout_answering_completion = 0x7f0c0048;

    public static int layout_answering_feedback = 0x7f0c0049;

    public static int layout_answering_history_review = 0x7f0c004a;

    public static int layout_answering_reservation = 0x7f0c004b;

    public static int live_class_room = 0x7f0c004c;

    public static int live_class_screen_fullscreen = 0x7f0c004d;

    public static int live_class_screen_loading = 0x7f0c004e;

    public static int live_class_screen_quality_status = 0x7f0c004f;

    public static int menu_notification = 0x7f0c0069;

    public static int toolbar = 0x7f0c0095;

    public static int tooltip_hide_appbars = 0x7f0c0096;

    private layout() {}
  }

  public static final class menu {
    public static int menu_answering_talabe = 0x7f0e0000;

    public static int menu_basic = 0x7f0e0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int Answering_tips_body = 0x7f110000;

    public static int Answering_tips_title = 0x7f110001;

    public static int LogoName = 0x7f110002;

    public static int LogoSubtitle = 0x7f110003;

    public static int Message = 0x7f110004;

    public static int Online = 0x7f110005;

    public static int Professor = 0x7f110006;

    public static int QA = 0x7f110007;

    public static int about_us = 0x7f110023;

    public static int access_denied_file = 0x7f110024;

    public static int access_granted_file = 0x7f110025;

    public static int add_image = 0x7f110026;

    public static int alert_access = 0x7f110027;

    public static int answering_archive_text = 0x7f110029;

    public static int answering_before_time = 0x7f11002a;

    public static int answering_change_topic = 0x7f11002b;

    public static int answering_completion_question = 0x7f11002c;

    public static int answering_confirm_topic = 0x7f11002d;

    public static int answering_count_text = 0x7f11002e;

    public static int answering_date_text = 0x7f11002f;

    public static int answering_feedback_clarify = 0x7f110030;

    public static int answering_feedback_complete = 0x7f110031;

    public static int answering_feedback_reload_required = 0x7f110032;

    public static int answering_feedback_saving = 0x7f110033;

    public static int answering_feedback_selected_clarify = 0x7f110034;

    public static int answering_feedback_selected_complete = 0x7f110035;

    public static int answering_feedback_title = 0x7f110036;

    public static int answering_followup_continue = 0x7f110037;

    public static int answering_followup_reserving = 0x7f110038;

    public static int answering_followup_submitted_notice = 0x7f110039;

    public static int answering_history_review_cancel = 0x7f11003a;

    public static int answering_history_review_cancelling = 0x7f11003b;

    public static int answering_history_review_continue = 0x7f11003c;

    public static int answering_history_review_guide = 0x7f11003d;

    public static int answering_online_capacity = 0x7f110240;

    public static int answering_online_capacity_unavailable = 0x7f110241;

    public static int answering_online_closed = 0x7f110242;

    public static int answering_online_pending = 0x7f110243;

    public static int answering_online_queue = 0x7f110244;

    public static int answering_online_queue_first = 0x7f110245;

    public static int answering_online_queue_later = 0x7f110246;

    public static int answering_online_queue_near = 0x7f110247;

    public static int answering_online_reserved = 0x7f110248;

    public static int answering_question_answered = 0x7f11003e;

    public static int answering_question_closed_at_label = 0x7f11003f;

    public static int answering_question_complete = 0x7f110040;

    public static int answering_question_confirmed = 0x7f110041;

    public static int answering_question_continue = 0x7f110042;

    public static int answering_question_date_missing = 0x7f110043;

    public static int answering_question_followup_submitted = 0x7f110044;

    public static int answering_question_new = 0x7f110045;

    public static int answering_question_sent_at_label = 0x7f110046;

    public static int answering_question_status_label = 0x7f110047;

    public static int answering_question_topic_missing = 0x7f110048;

    public static int answering_question_waiting = 0x7f110049;

    public static int answering_questions_empty = 0x7f11004a;

    public static int answering_questions_load_error = 0x7f11004b;

    public static int answering_questions_loading = 0x7f11004c;

    public static int answering_questions_title = 0x7f11004d;

    public static int answering_ready = 0x7f11004e;

    public static int answering_reservation_button = 0x7f11004f;

    public static int answering_reservation_button_Abort = 0x7f110050;

    public static int answering_reservation_hint = 0x7f110051;

    public static int answering_reservation_loading = 0x7f110052;

    public static int answering_select_topic = 0x7f110053;

    public static int answering_text = 0x7f110054;

    public static int answering_time_text = 0x7f110055;

    public static int app_name = 0x7f110056;

    public static int app_version = 0x7f110057;

    public static int app_version_date = 0x7f110058;

    public static int app_version_up_to_date = 0x7f110059;

    public static int app_version_update_needed = 0x7f11005a;

    public static int btn_item_answering_text = 0x7f110067;

    public static int btn_item_enter_answering_text = 0x7f110068;

    public static int btn_ok = 0x7f110069;

    public static int capacity_full_text = 0x7f110071;

    public static int chooseTab = 0x7f110075;

    public static int choose_only_image = 0x7f110076;

    public static int close_answering = 0x7f110078;

    public static int coming_soon = 0x7f110079;

    public static int connectingText = 0x7f11007a;

    public static int contact_us = 0x7f11007b;

    public static int course_add_drop_title = 0x7f11007d;

    public static int dashboard = 0x7f11007e;

    public static int default_notification_channel_id = 0x7f11007f;

    public static int default_notification_channel_name = 0x7f110080;

    public static int donate = 0x7f110082;

    public static int email = 0x7f110083;

    public static int error_connection_server = 0x7f110085;

    public static int error_number_mobile = 0x7f110087;

    public static int exam_zone_katbi_title = 0x7f110088;

    public static int exam_zone_shafahi_title = 0x7f110089;

    public static int exit_message = 0x7f11008a;

    public static int first_fragment_label = 0x7f110091;

    public static int full_name = 0x7f110092;

    public static int general = 0x7f110093;

    public static int hide_appbars = 0x7f110094;

    public static int live_class_admission_confirmed = 0x7f110099;

    public static int live_class_back = 0x7f11009a;

    public static int live_class_chat_empty = 0x7f11009b;

    public static int live_class_chat_heading = 0x7f11009c;

    public static int live_class_chat_hint = 0x7f11009d;

    public static int live_class_chat_invalid = 0x7f11009e;

    public static int live_class_chat_live_notice = 0x7f11009f;

    public static int live_class_chat_not_connected = 0x7f1100a0;

    public static int live_class_chat_requires_token = 0x7f1100a1;

    public static int live_class_chat_send = 0x7f1100a2;

    public static int live_class_chat_send_failed = 0x7f1100a3;

    public static int live_class_chat_try_again = 0x7f1100a4;

    public static int live_class_checking = 0x7f1100a5;

    public static int live_class_connected = 0x7f1100a6;

    public static int live_class_connecting = 0x7f1100a7;

    public static int live_class_connection_ended = 0x7f1100a8;

    public static int live_class_disabled = 0x7f1100a9;

    public static int live_class_employee = 0x7f1100aa;

    public static int live_class_end = 0x7f1100ab;

    public static int live_class_end_unknown = 0x7f1100ac;

    public static int live_class_ended = 0x7f1100ad;

    public static int live_class_ending = 0x7f1100ae;

    public static int live_class_group_count = 0x7f1100af;

    public static int live_class_group_employee = 0x7f1100b0;

    public static int live_class_group_teacher = 0x7f1100b1;

    public static int live_class_group_unknown = 0x7f1100b2;

    public static int live_class_group_users = 0x7f1100b3;

    public static int live_class_heading = 0x7f1100b4;

    public static int live_class_hide_roster = 0x7f1100b5;

    public static int live_class_identity_mismatch = 0x7f1100b6;

    public static int live_class_join = 0x7f1100b7;

    public static int live_class_leave = 0x7f1100b8;

    public static int live_class_left = 0x7f1100b9;

    public static int live_class_microphone_denied = 0x7f1100ba;

    public static int live_class_microphone_off = 0x7f1100bb;

    public static int live_class_microphone_on = 0x7f1100bc;

    public static int live_class_participants_count = 0x7f1100bd;

    public static int live_class_rejoin = 0x7f1100be;

    public static int live_class_request_not_saved = 0x7f1100bf;

    public static int live_class_roster_empty = 0x7f1100c0;

    public static int live_class_roster_heading = 0x7f1100c1;

    public static int live_class_screen_exit_fullscreen = 0x7f1100c2;

    public static int live_class_screen_fullscreen = 0x7f1100c3;

    public static int live_class_screen_fullscreen_hint = 0x7f1100c4;

    public static int live_class_screen_loading = 0x7f1100c5;

    public static int live_class_screen_loading_slow = 0x7f1100c6;

    public static int live_class_screen_own = 0x7f1100c7;

    public static int live_class_screen_permission_failed = 0x7f1100c8;

    public static int live_class_screen_quality = 0x7f1100c9;

    public static int live_class_screen_quality_480 = 0x7f1100ca;

    public static int live_class_screen_quality_720 = 0x7f1100cb;

    public static int live_class_screen_quality_applied = 0x7f1100cc;

    public static int live_class_screen_quality_changing = 0x7f1100cd;

    public static int live_class_screen_quality_changing_limited = 0x7f1100ce;

    public static int live_class_screen_quality_restore_pending = 0x7f1100cf;

    public static int live_class_screen_quality_rolled_back = 0x7f1100d0;

    public static int live_class_screen_quality_selected = 0x7f1100d1;

    public static int live_class_screen_quality_source_limited = 0x7f1100d2;

    public static int live_class_screen_quality_unavailable = 0x7f1100d3;

    public static int live_class_screen_quality_unchanged = 0x7f1100d4;

    public static int live_class_screen_quality_wait_failed = 0x7f1100d5;

    public static int live_class_screen_quality_wait_no_frame = 0x7f1100d6;

    public static int live_class_screen_show_controls = 0x7f1100d7;

    public static int live_class_screen_start = 0x7f1100d8;

    public static int live_class_screen_start_failed = 0x7f1100d9;

    public static int live_class_screen_starting = 0x7f1100da;

    public static int live_class_screen_stop = 0x7f1100db;

    public static int live_class_screen_view_failed = 0x7f1100dc;

    public static int live_class_show_roster = 0x7f1100dd;

    public static int live_class_stage_empty = 0x7f1100de;

    public static int live_class_stage_heading = 0x7f1100df;

    public static int live_class_start = 0x7f1100e0;

    public static int live_class_starting = 0x7f1100e1;

    public static int live_class_student = 0x7f1100e2;

    public static int live_class_teacher = 0x7f1100e3;

    public static int live_class_term = 0x7f1100e4;

    public static int live_class_waiting = 0x7f1100e5;

    public static int message_access_download = 0x7f110114;

    public static int message_cancel = 0x7f110115;

    public static int message_check_internet = 0x7f110116;

    public static int message_disabled = 0x7f110117;

    public static int message_download_now = 0x7f110118;

    public static int message_error_empty_text = 0x7f110119;

    public static int message_error_unknown = 0x7f11011a;

    public static int message_hide_app_bar_for_online_class = 0x7f11011b;

    public static int message_hide_appbar = 0x7f11011c;

    public static int message_no_access_download = 0x7f11011d;

    public static int message_no_access_elu = 0x7f11011e;

    public static int message_not_open_file = 0x7f11011f;

    public static int message_send_error = 0x7f110120;

    public static int message_start_download = 0x7f110121;

    public static int message_success_answering_register = 0x7f110122;

    public static int message_success_download = 0x7f110123;

    public static int mobile = 0x7f110124;

    public static int more = 0x7f110125;

    public static int my_question_answer = 0x7f11016e;

    public static int name_web_view_elu = 0x7f11016f;

    public static int name_web_view_kosar = 0x7f110170;

    public static int name_web_view_talabe = 0x7f110171;

    public static int name_web_view_vu = 0x7f110172;

    public static int net_slow_trying = 0x7f110177;

    public static int next = 0x7f110178;

    public static int notification = 0x7f110179;

    public static int other = 0x7f11017a;

    public static int permission_denied_notif = 0x7f110180;

    public static int permission_granted_notif = 0x7f110181;

    public static int previous = 0x7f110182;

    public static int qa_online_message = 0x7f110183;

    public static int qa_online_title = 0x7f110184;

    public static int remaining_count_text = 0x7f110185;

    public static int retry = 0x7f110186;

    public static int second_fragment_label = 0x7f11018b;

    public static int setting_title_horz = 0x7f11018c;

    public static int setting_title_show_online = 0x7f11018d;

    public static int setting_title_vert = 0x7f11018e;

    public static int site = 0x7f110191;

    public static int student_course_registration = 0x7f110193;

    public static int submit = 0x7f110194;

    public static int submit_form_contactus = 0x7f110195;

    public static int support = 0x7f110196;

    public static int text_contact_us = 0x7f110197;

    public static int title_dont_show_message = 0x7f110198;

    public static int title_help_message_hide_app_bar = 0x7f110199;

    public static int title_main_account = 0x7f11019a;

    public static int title_main_sites = 0x7f11019b;

    public static int title_mamoozesh = 0x7f11019c;

    public static int title_refresh = 0x7f11019d;

    public static int title_talabe = 0x7f11019e;

    public static int tooltip_hide_appbars = 0x7f11019f;

    public static int user_questions_and_answers = 0x7f1101a0;

    public static int view_all = 0x7f1101a1;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000b;

    public static int AppTheme_AppBarOverlay = 0x7f12000c;

    public static int AppTheme_Material = 0x7f12000d;

    public static int AppTheme_Material3 = 0x7f12000e;

    public static int BaseTheme = 0x7f120136;

    public static int BaseTheme_Material = 0x7f120137;

    public static int BaseTheme_Material3 = 0x7f120138;

    public static int Button_Green = 0x7f120139;

    public static int Button_White = 0x7f12013a;

    public static int Dialog_Theme = 0x7f12013e;

    public static int EditText_Grey = 0x7f12013f;

    public static int MyButton = 0x7f120165;

    public static int MyEditText = 0x7f120166;

    public static int MyEditTextRegister = 0x7f120167;

    public static int MyLinearLayoutCompat = 0x7f120168;

    public static int MyLinearLayoutMaterial = 0x7f120169;

    public static int MyLinearLayoutMaterialWithTextAppearance = 0x7f12016a;

    public static int MyLinearLayoutVertical = 0x7f12016b;

    public static int MyRadioGroup = 0x7f12016c;

    public static int MyScrollView = 0x7f12016d;

    public static int MyScrollViewLogin = 0x7f12016e;

    public static int MySpinner = 0x7f12016f;

    public static int MyTextInputEditTextRegisterMaterial = 0x7f120170;

    public static int MyTextInputLayoutLoginMaterial = 0x7f120171;

    public static int MyTextInputLayoutRegisterMaterial = 0x7f120172;

    public static int MyTextView = 0x7f120173;

    public static int MyTextViewRegister = 0x7f120174;

    public static int MyTextViewRegisterWithCounter = 0x7f120175;

    public static int NoActionBar = 0x7f120176;

    public static int NoActionBarSplash = 0x7f120177;

    public static int RippleStyleBlack = 0x7f120186;

    public static int RippleStyleWhite = 0x7f120187;

    public static int TextAppearance_Error = 0x7f120262;

    public static int TextAppearance_ErrorWithText = 0x7f120263;

    public static int TextAppearance_Medium_Bold = 0x7f1202b7;

    public static int TextAppearance_Medium_normal = 0x7f1202b8;

    public static int TextAppearance_Medium_small = 0x7f1202b9;

    public static int TextAppearance_Subhead_Bold = 0x7f1202ba;

    public static int Theme_App_Starting = 0x7f1202be;

    public static int Toolbar_Light = 0x7f120422;

    public static int customFontStyleTab = 0x7f12061b;

    public static int splashScreenTheme = 0x7f12061c;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    public static int network_security_config = 0x7f140009;

    public static int quotes_imam_ali = 0x7f14000a;

    private xml() {}
  }
}
