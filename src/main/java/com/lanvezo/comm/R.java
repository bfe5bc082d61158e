package com.lanvezo.comm;

public final class R {

    public static final class anim {
        public static final int category_bar_appear = 2130968576;
        public static final int category_bar_hide = 2130968577;
    }

    public static final class color {
        public static final int category_bar_item_text_selector = 2131296270;
        public static final int gallery_content_text = 2131296259;
        public static final int gallery_title_text = 2131296258;
        public static final int home_tab_text = 2131296260;
        public static final int list_item_light_text = 2131296262;
        public static final int live3_channel_list = 2131296266;
        public static final int live3_color_dark = 2131296269;
        public static final int live3_delayedimage_bg = 2131296268;
        public static final int live3_list_item_color = 2131296263;
        public static final int live3_right_bg = 2131296267;
        public static final int live3_text_light = 2131296265;
        public static final int live3_text_normal = 2131296264;
        public static final int splash_loading_text = 2131296256;
        public static final int splash_version_text = 2131296257;
        public static final int text_general = 2131296261;
    }

    public static final class drawable {
        public static final int background = 2130837510;
        public static final int category_bar_divider = 2130837556;
        public static final int category_bar_item_bg = 2130837557;
        public static final int category_bar_item_selected = 2130837558;
        public static final int category_bar_item_selected_bg = 2130837559;
        public static final int icon = 2130837587;
        public static final int items_backgound = 2130837595;
        public static final int live_item_bg = 2130837597;
        public static final int live_item_divider = 2130837598;
        public static final int loading_default = 2130837606;
        public static final int live_play = 2130837601;
        public static final int live_schedule_bg = 2130837602;
        public static final int live_schedule_outside_bg = 2130837603;
        public static final int sub_cat_navi__arrow_left = 2130837644;
        public static final int sub_cat_navi__arrow_right = 2130837645;
        public static final int waitbg = 2130837652;
    }

    public static final class id {
        public static final int btn_play = 2131427452;
        public static final int category_bar = 2131427610;
        public static final int content_ggrids = 2131427622;
        public static final int description = 2131427454;
        public static final int episode_count = 2131427451;
        public static final int img = 2131427433;
        public static final int img_frame = 2131427449;
        public static final int list_button = 2131427620;
        public static final int live_image = 2131427457;
        public static final int live_layout1 = 2131427462;
        public static final int live_layout2 = 2131427466;
        public static final int live_ll1 = 2131427459;
        public static final int live_ll2 = 2131427463;
        public static final int live_lv = 2131427467;
        public static final int live_play = 2131427458;
        public static final int live_program = 2131427471;
        public static final int live_scroll1 = 2131427461;
        public static final int live_scroll2 = 2131427465;
        public static final int live_tv1 = 2131427460;
        public static final int live_tv2 = 2131427464;
        public static final int loading_icon = 2131427623;
        public static final int loading_livePage = 2131427456;
        public static final int play_frame = 2131427450;
        public static final int poster_button = 2131427621;
        public static final int radiogroup = 2131427619;
        public static final int sub_category_list = 2131427607;
        public static final int subcategory_bar_left = 2131427361;
        public static final int subcategory_bar_name = 2131427358;
        public static final int subcategory_bar_radio = 2131427360;
        public static final int subcategory_bar_right = 2131427362;
        public static final int subcategory_bar_scroll = 2131427359;
        public static final int subheader = 2131427453;
        public static final int text = 2131427434;
        public static final int title = 2131427363;
        public static final int web = 2131427344;
    }

    public static final class layout {
        public static final int activity_main = 2130903041;
        public static final int category_bar_divider_for_pad = 2130903045;
        public static final int category_bar_divider_for_phone = 2130903046;
        public static final int category_bar_item_for_pad = 2130903047;
        public static final int category_bar_item_for_phone = 2130903048;
        public static final int category_bar_row_for_pad = 2130903049;
        public static final int category_bar_row_for_phone = 2130903050;
        public static final int grid_item = 2130903067;
        public static final int list_item = 2130903071;
        public static final int live_item_divider = 2130903072;
        public static final int live_list_row = 2130903074;
        public static final int live_page = 2130903075;
        public static final int live_schedule_item = 2130903077;
        public static final int tv_page = 2130903117;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int cancel = 2131165193;
        public static final int delete = 2131165199;
        public static final int downLibFailedMessage = 2131165204;
        public static final int downNewVersionFailedMessage = 2131165203;
        public static final int downloadComplete = 2131165211;
        public static final int downloadLib = 2131165210;
        public static final int downloadLibFailed = 2131165212;
        public static final int downloadNewVersion = 2131165205;
        public static final int downloadNewVersionFailed = 2131165208;
        public static final int downloaded = 2131165206;
        public static final int exitMessage = 2131165201;
        public static final int installNewVersion = 2131165207;
        public static final int menu_settings = 2131165186;
        public static final int msg_download_completed = 2131165213;
        public static final int msg_download_error = 2131165215;
        public static final int msg_low_external_storage = 2131165214;
        public static final int msg_wifi_connected = 2131165216;
        public static final int msg_wifi_disconnect = 2131165217;
        public static final int no_network_connection_toast = 2131165218;
        public static final int ok = 2131165198;
        public static final int prompt = 2131165200;
        public static final int upgradeMessage = 2131165202;
        public static final int checkLib = 2131165209;
    }

    public static final class xml {
        public static final int configuration = 2131034112;
        public static final int searchable = 2131034113;
    }
}
