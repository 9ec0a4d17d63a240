package com.fennonex.headsup;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int radius = 2130903298;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int android;
        public static final int button_enable;
        public static final int button_enable_on;
        public static final int card_black = 2131165423;
        public static final int card_dark = 2131165424;
        public static final int card_ubuntu = 2131165425;
        public static final int card_white = 2131165426;
        public static final int circle = 2131165481;
        public static final int circle_grey = 2131165482;
        public static final int cloud;
        public static final int cloud_off;
        public static final int ic_action_help = 2131165557;
        public static final int ic_action_send = 2131165559;
        public static final int ic_action_settings = 2131165560;
        public static final int ic_checkmark = 2131165563;
        public static final int ic_coin = 2131165564;
        public static final int ic_dismiss = 2131165568;
        public static final int ic_dismiss_white = 2131165569;
        public static final int ic_music = 2131165704;
        public static final int ic_play = 2131165705;
        public static final int ic_stat_headsup = 2131165715;
        public static final int item_background = 2131165742;
        public static final int moon;
        public static final int notification_background_dark = 2131165798;
        public static final int notification_background_light = 2131165799;
        public static final int pop_ball;
        public static final int pop_belt;
        public static final int pop_droid;
        public static final int pop_pizza;
        public static final int pop_stripes;
        public static final int pop_swirl;
        public static final int pop_vortex;
        public static final int pop_vortex2;
        public static final int scorecard;
        public static final int scorecard_gameover;
        public static final int shadow = 2131165951;
        public static final int star;
        public static final int sun;

        static {
            android = 2131165290;
            button_enable = 2131165398;
            button_enable_on = 2131165399;
            cloud = 2131165484;
            cloud_off = 2131165485;
            moon = 2131165776;
            pop_ball = 2131165832;
            pop_belt = 2131165833;
            pop_droid = 2131165834;
            pop_pizza = 2131165835;
            pop_stripes = 2131165836;
            pop_swirl = 2131165837;
            pop_vortex = 2131165838;
            pop_vortex2 = 2131165839;
            scorecard = 2131165947;
            scorecard_gameover = 2131165948;
            star = 2131165966;
            sun = 2131165967;
        }

        private drawable() {
        }
    }

    public static final class layout {
        public static final int activity_app_list;
        public static final int activity_read;
        public static final int activity_read_inner;
        public static final int activity_read_inner_dark = 2131427379;
        public static final int activity_read_inner_holo = 2131427380;
        public static final int activity_read_inner_holo_light = 2131427381;
        public static final int activity_read_inner_ubuntu = 2131427382;
        public static final int activity_setup = 2131427385;
        public static final int activity_welcome;
        public static final int button_notification;
        public static final int height_picker_dialog = 2131427419;
        public static final int lland;
        public static final int notification_item_layout;
        public static final int number_picker_dialog;
        public static final int opacity_picker_dialog;
        public static final int row_app_list;

        static {
            activity_app_list = 2131427359;
            activity_read = 2131427377;
            activity_read_inner = 2131427378;
            activity_welcome = 2131427393;
            button_notification = 2131427395;
            lland = 2131427428;
            notification_item_layout = 2131427439;
            number_picker_dialog = 2131427453;
            opacity_picker_dialog = 2131427454;
            row_app_list = 2131427461;
        }

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_setup = 2131492866;

        private menu() {
        }
    }

    public static final class bool {
        public static final int is_not_sdk_18 = 2130968581;
        public static final int is_sdk_18 = 2130968582;
        public static final int is_tablet;

        static {
            is_tablet = 2130968583;
        }

        private bool() {
        }
    }

    public static final class string {
        public static final int accessibility_desc = 2131689503;
        public static final int accessibility_not_found_detour;
        public static final int accessibility_service_blocked;
        public static final int accessibility_toast;
        public static final int action_donate = 2131689507;
        public static final int action_help = 2131689508;
        public static final int action_settings = 2131689509;
        public static final int action_test = 2131689510;
        public static final int applist_desc = 2131689513;
        public static final int blocked_confirmation;
        public static final int blocklist_desc;
        public static final int bug_report_request = 2131689517;
        public static final int content_broadcast_request = 2131689577;
        public static final int device_admin_alredy_on = 2131689601;
        public static final int device_admin_description_manifest = 2131689602;
        public static final int device_admin_disable_warning = 2131689603;
        public static final int device_admin_enable_explanation = 2131689604;
        public static final int device_admin_not_available = 2131689605;
        public static final int export_debug_data = 2131689619;
        public static final int intro_desc = 2131689628;
        public static final int intro_status_on = 2131689629;
        public static final int intro_status_on_confirmed;
        public static final int intro_warning_both_services = 2131689631;
        public static final int intro_warning_miui = 2131689632;
        public static final int leave_review = 2131689634;
        public static final int music_text = 2131689693;
        public static final int music_title = 2131689694;
        public static final int music_unknown = 2131689695;
        public static final int no_proximity_sensor_error;
        public static final int notification_listener_not_found_detour;
        public static final int pendingintent_cancel_exception;
        public static final int pendingintent_null_exception;
        public static final int pref_block_current_app = 2131689711;
        public static final int pref_block_current_app_desc = 2131689712;
        public static final int pref_broadcast_notifications = 2131689713;
        public static final int pref_broadcast_notifications_desc = 2131689714;
        public static final int pref_close_on_outside_touch = 2131689715;
        public static final int pref_close_on_outside_touch_desc = 2131689716;
        public static final int pref_compact_mode = 2131689717;
        public static final int pref_compact_mode_desc = 2131689718;
        public static final int pref_device_admin = 2131689719;
        public static final int pref_dismiss_keyguard = 2131689720;
        public static final int pref_dismiss_keyguard_desc = 2131689721;
        public static final int pref_dismiss_keyguard_dirty = 2131689722;
        public static final int pref_dismiss_keyguard_dirty_desc = 2131689723;
        public static final int pref_dismiss_on_swipe = 2131689724;
        public static final int pref_dismiss_on_swipe_desc = 2131689725;
        public static final int pref_dont_disturb_error = 2131689726;
        public static final int pref_floating_window = 2131689727;
        public static final int pref_floating_window_desc = 2131689728;
        public static final int pref_font_size = 2131689729;
        public static final int pref_font_size_desc = 2131689730;
        public static final int pref_header_behaviour = 2131689731;
        public static final int pref_header_general = 2131689732;
        public static final int pref_header_lockscreen = 2131689733;
        public static final int pref_header_other = 2131689734;
        public static final int pref_header_style = 2131689735;
        public static final int pref_hide_dismiss_button = 2131689736;
        public static final int pref_hide_dismiss_button_desc = 2131689737;
        public static final int pref_keep_on_lock_screen = 2131689738;
        public static final int pref_keep_on_lock_screen_desc = 2131689739;
        public static final int pref_keep_screen_on_forever = 2131689740;
        public static final int pref_keep_screen_on_forever_desc = 2131689741;
        public static final int pref_lock_screen_on = 2131689742;
        public static final int pref_lock_screen_on_desc = 2131689743;
        public static final int pref_music_popup = 2131689744;
        public static final int pref_music_popup_desc = 2131689745;
        public static final int pref_night_mode = 2131689746;
        public static final int pref_night_mode_desc = 2131689747;
        public static final int pref_night_mode_end = 2131689748;
        public static final int pref_night_mode_start = 2131689749;
        public static final int pref_off_as_locked = 2131689750;
        public static final int pref_off_as_locked_desc = 2131689751;
        public static final int pref_only_on_lock_screen = 2131689752;
        public static final int pref_only_on_lock_screen_desc = 2131689753;
        public static final int pref_opacity = 2131689754;
        public static final int pref_overlay_display_time = 2131689755;
        public static final int pref_overlay_display_time_counter;
        public static final int pref_overlay_style = 2131689757;
        public static final int pref_overlay_time_max;
        public static final int pref_priority_summary = 2131689759;
        public static final int pref_priority_title = 2131689760;
        public static final int pref_privacy_on_lockscreen = 2131689761;
        public static final int pref_privacy_on_lockscreen_desc = 2131689762;
        public static final int pref_reminder_delay = 2131689763;
        public static final int pref_reminder_delay_counter;
        public static final int pref_reminder_delay_desc = 2131689765;
        public static final int pref_round_icons = 2131689766;
        public static final int pref_round_icons_desc = 2131689767;
        public static final int pref_show_non_cancelable = 2131689768;
        public static final int pref_show_non_cancelable_desc = 2131689769;
        public static final int pref_top_margin = 2131689770;
        public static final int pref_top_margin_locked = 2131689771;
        public static final int pref_turn_screen_on = 2131689772;
        public static final int pref_turn_screen_on_desc = 2131689773;
        public static final int pref_use_proximity = 2131689774;
        public static final int pref_use_proximity_desc = 2131689775;
        public static final int reader_btn_dismiss = 2131689776;
        public static final int reader_btn_open = 2131689777;
        public static final int sample_notification_title_setup = 2131689787;
        public static final int set_locale = 2131689790;
        public static final int site_ad = 2131689791;
        public static final int site_ad_link = 2131689792;
        public static final int title_activity_app_list;
        public static final int title_activity_device_admin_enabler = 2131689919;
        public static final int title_activity_noshow_list;
        public static final int title_activity_set_locale = 2131689921;
        public static final int title_activity_settings = 2131689922;
        public static final int title_activity_setup = 2131689923;
        public static final int title_activity_welcome = 2131689924;
        public static final int title_broadcast_request = 2131689925;
        public static final int welcome_btn_opensettings = 2131689937;
        public static final int welcome_btn_toggleservice = 2131689938;
        public static final int welcome_done_text = 2131689939;
        public static final int welcome_done_title = 2131689940;
        public static final int welcome_hi = 2131689941;
        public static final int welcome_info = 2131689942;
        public static final int welcome_step1_text = 2131689943;
        public static final int welcome_step1_title = 2131689944;
        public static final int welcome_step2_2_text = 2131689945;
        public static final int welcome_step2_title = 2131689946;

        static {
            accessibility_not_found_detour = 2131689504;
            accessibility_service_blocked = 2131689505;
            accessibility_toast = 2131689506;
            blocked_confirmation = 2131689514;
            blocklist_desc = 2131689515;
            intro_status_on_confirmed = 2131689630;
            no_proximity_sensor_error = 2131689697;
            notification_listener_not_found_detour = 2131689699;
            pendingintent_cancel_exception = 2131689700;
            pendingintent_null_exception = 2131689701;
            pref_overlay_display_time_counter = 2131689756;
            pref_overlay_time_max = 2131689758;
            pref_reminder_delay_counter = 2131689764;
            title_activity_app_list = 2131689918;
            title_activity_noshow_list = 2131689920;
        }

        private string() {
        }
    }

    public static final class xml {
        public static final int accessibility_service_config = 2131886080;
        public static final int device_admin_config = 2131886081;
        public static final int pref_behaviour = 2131886084;
        public static final int pref_general = 2131886085;
        public static final int pref_headers = 2131886086;
        public static final int pref_lockscreen = 2131886087;
        public static final int pref_style = 2131886088;

        private xml() {
        }
    }

    public static final class array {
        public static final int overlayPosition = 2130837507;
        public static final int overlayPositionValues = 2130837508;
        public static final int overlayStyleValues = 2130837509;
        public static final int overlayStyles = 2130837510;
        public static final int priorityLevel = 2130837511;
        public static final int priorityLevelDefaultValues = 2130837512;
        public static final int priorityLevelValues = 2130837513;
        public static final int voiceover_actions = 2130837514;
        public static final int voiceover_supported_apps = 2130837515;

        private array() {
        }
    }

    public static final class mipmap {
        public static final int app_logo = 2131558400;

        private mipmap() {
        }
    }

    public static final class color {
        public static final int button_press_highlight = 2131034156;
        public static final int error_highlight_text = 2131034183;
        public static final int holo_green_dark = 2131034190;
        public static final int holo_green_darker = 2131034191;
        public static final int holo_green_darkest = 2131034192;
        public static final int holo_orange_dark = 2131034193;
        public static final int notification_background = 2131034208;
        public static final int notification_background_light = 2131034209;
        public static final int notification_btn_text_color = 2131034210;
        public static final int notification_btn_text_color_light = 2131034211;
        public static final int notification_ic_background = 2131034212;
        public static final int notification_ic_small_background = 2131034213;
        public static final int notification_icon_color = 2131034215;
        public static final int primary = 2131034223;
        public static final int primaryDark = 2131034224;
        public static final int primaryDarker = 2131034225;
        public static final int shadow_dark = 2131034243;
        public static final int suggestion_highlight_text = 2131034246;
        public static final int text_color_dark = 2131034253;
        public static final int text_color_light = 2131034254;

        private color() {
        }
    }

    public static final class dimen {
        public static final int G;
        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;
        public static final int boost_dv;
        public static final int building_height_min;
        public static final int building_width_max;
        public static final int building_width_min;
        public static final int cloud_size_max;
        public static final int cloud_size_min;
        public static final int corner_radius = 2131099763;
        public static final int hud_z;
        public static final int max_v;
        public static final int moon_size = 2131099783;
        public static final int notification_content_padding = 2131099796;
        public static final int notification_ic_container_size = 2131099797;
        public static final int notification_ic_size = 2131099798;
        public static final int notification_ic_small_size = 2131099799;
        public static final int notification_texts_padding_left = 2131099809;
        public static final int notification_texts_padding_right = 2131099810;
        public static final int obstacle_gap;
        public static final int obstacle_height_min;
        public static final int obstacle_spacing;
        public static final int obstacle_stem_width;
        public static final int obstacle_width;
        public static final int obstacle_z;
        public static final int padding_action_buttons_left = 2131099819;
        public static final int padding_action_buttons_right = 2131099820;
        public static final int player_hit_size;
        public static final int player_size;
        public static final int player_z;
        public static final int player_z_boost;
        public static final int scenery_z;
        public static final int star_size_max;
        public static final int star_size_min;
        public static final int sun_size;
        public static final int text_size_notification_text = 2131099850;
        public static final int text_size_notification_title = 2131099851;
        public static final int text_size_popup_button = 2131099852;
        public static final int translation_per_sec;

        static {
            G = 2131099648;
            boost_dv = 2131099726;
            building_height_min = 2131099728;
            building_width_max = 2131099729;
            building_width_min = 2131099730;
            cloud_size_max = 2131099760;
            cloud_size_min = 2131099761;
            hud_z = 2131099781;
            max_v = 2131099782;
            obstacle_gap = 2131099813;
            obstacle_height_min = 2131099814;
            obstacle_spacing = 2131099815;
            obstacle_stem_width = 2131099816;
            obstacle_width = 2131099817;
            obstacle_z = 2131099818;
            player_hit_size = 2131099831;
            player_size = 2131099832;
            player_z = 2131099833;
            player_z_boost = 2131099834;
            scenery_z = 2131099838;
            star_size_max = 2131099847;
            star_size_min = 2131099848;
            sun_size = 2131099849;
            translation_per_sec = 2131099856;
        }

        private dimen() {
        }
    }

    public static final class id {
        public static final int action_buttons;
        public static final int action_settings = 2131230740;
        public static final int bothEnabled;
        public static final int bottom_bar = 2131230809;
        public static final int button = 2131230815;
        public static final int button_container;
        public static final int checkAllBox;
        public static final int checkbox;
        public static final int contentContainer = 2131230861;
        public static final int done_section = 2131230898;
        public static final int errorDisplay = 2131230911;
        public static final int help_button = 2131230933;
        public static final int icon;
        public static final int linearLayout;
        public static final int listView;
        public static final int marshmallow_applist_error;
        public static final int miui_warning;
        public static final int notification_dismiss = 2131231067;
        public static final int notification_icon = 2131231068;
        public static final int notification_open;
        public static final int notification_permission = 2131231072;
        public static final int notificationbg;
        public static final int popup_permission_alternative = 2131231105;
        public static final int popup_permission_marshmallow = 2131231106;
        public static final int progressBar;
        public static final int score;
        public static final int seekBar;
        public static final int settings_button = 2131231159;
        public static final int status;
        public static final int status_bar_filler = 2131231187;
        public static final int subTitleView;
        public static final int test_button = 2131231201;
        public static final int textView;
        public static final int titleView;
        public static final int triggername;
        public static final int triggertime;
        public static final int viewStub;
        public static final int welcome;
        public static final int world;

        static {
            action_buttons = 2131230730;
            bothEnabled = 2131230807;
            button_container = 2131230821;
            checkAllBox = 2131230845;
            checkbox = 2131230847;
            icon = 2131230943;
            linearLayout = 2131230994;
            listView = 2131230997;
            marshmallow_applist_error = 2131231017;
            miui_warning = 2131231025;
            notification_open = 2131231071;
            notificationbg = 2131231073;
            progressBar = 2131231108;
            score = 2131231139;
            seekBar = 2131231154;
            status = 2131231186;
            subTitleView = 2131231191;
            textView = 2131231208;
            titleView = 2131231223;
            triggername = 2131231240;
            triggertime = 2131231241;
            viewStub = 2131231262;
            welcome = 2131231266;
            world = 2131231271;
        }

        private id() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131755014;
        public static final int Button_Borderless = 2131755167;
        public static final int Button_Colored = 2131755168;
        public static final int Dialog = 2131755175;
        public static final int ErrorHighlight = 2131755177;
        public static final int ReadTheme_Dark_TextAppearance = 2131755200;
        public static final int ReadTheme_Dark_TextAppearance_Large = 2131755201;
        public static final int ReadTheme_Dark_TextAppearance_Small = 2131755202;
        public static final int ReadTheme_TextAppearance = 2131755203;
        public static final int ReadTheme_TextAppearance_Large = 2131755204;
        public static final int ReadTheme_TextAppearance_Small = 2131755205;
        public static final int ReadTheme_Transparent = 2131755199;
        public static final int SuggestionHighlight = 2131755221;
        public static final int TextAppearance_Dark = 2131755294;
        public static final int TextAppearance_Light = 2131755295;

        private style() {
        }
    }

    public static final class styleable {
        public static final int BlurView_radius = 0;
        public static final int[] BlurView = {2130903298};

        private styleable() {
        }
    }
}
