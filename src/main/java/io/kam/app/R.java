package io.kam.app;

public final class R {

    public static final class anim {
        public static final int spinner = 2130968576;
    }

    public static final class array {
        public static final int background_source_array = 2131099648;
    }

    public static final class attr {
        public static final int adSize = 2130771974;
        public static final int adSizes = 2130771975;
        public static final int adUnitId = 2130771976;
        public static final int appTheme = 2130772004;
        public static final int buyButtonAppearance = 2130772011;
        public static final int buyButtonHeight = 2130772008;
        public static final int buyButtonText = 2130772010;
        public static final int buyButtonWidth = 2130772009;
        public static final int cameraBearing = 2130771987;
        public static final int cameraTargetLat = 2130771988;
        public static final int cameraTargetLng = 2130771989;
        public static final int cameraTilt = 2130771990;
        public static final int cameraZoom = 2130771991;
        public static final int circleCrop = 2130771985;
        public static final int confirm_logout = 2130772020;
        public static final int dividerWidth = 2130771977;
        public static final int done_button_background = 2130772030;
        public static final int done_button_text = 2130772028;
        public static final int entries = 2130771968;
        public static final int environment = 2130772005;
        public static final int extra_fields = 2130772025;
        public static final int fetch_user_info = 2130772021;
        public static final int footerDividersEnabled = 2130771979;
        public static final int fragmentMode = 2130772007;
        public static final int fragmentStyle = 2130772006;
        public static final int hasStickyHeaders = 2130772002;
        public static final int headerDividersEnabled = 2130771978;
        public static final int imageAspectRatio = 2130771984;
        public static final int imageAspectRatioAdjust = 2130771983;
        public static final int isDrawingListUnderStickyHeader = 2130772003;
        public static final int is_cropped = 2130772036;
        public static final int liteMode = 2130771992;
        public static final int login_text = 2130772022;
        public static final int logout_text = 2130772023;
        public static final int mapType = 2130771986;
        public static final int maskedWalletDetailsBackground = 2130772014;
        public static final int maskedWalletDetailsButtonBackground = 2130772016;
        public static final int maskedWalletDetailsButtonTextAppearance = 2130772015;
        public static final int maskedWalletDetailsHeaderTextAppearance = 2130772013;
        public static final int maskedWalletDetailsLogoImageType = 2130772018;
        public static final int maskedWalletDetailsLogoTextColor = 2130772017;
        public static final int maskedWalletDetailsTextAppearance = 2130772012;
        public static final int measureWithChild = 2130771982;
        public static final int multi_select = 2130772019;
        public static final int overScrollFooter = 2130771981;
        public static final int overScrollHeader = 2130771980;
        public static final int preset_size = 2130772035;
        public static final int radius_in_meters = 2130772031;
        public static final int results_limit = 2130772032;
        public static final int search_text = 2130772033;
        public static final int sephiroth_absHListViewStyle = 2130771969;
        public static final int sephiroth_listPreferredItemWidth = 2130771970;
        public static final int sephiroth_listViewStyle = 2130771971;
        public static final int show_pictures = 2130772024;
        public static final int show_search_box = 2130772034;
        public static final int show_title_bar = 2130772026;
        public static final int stackFromRight = 2130771972;
        public static final int title_bar_background = 2130772029;
        public static final int title_text = 2130772027;
        public static final int transcriptMode = 2130771973;
        public static final int uiCompass = 2130771993;
        public static final int uiMapToolbar = 2130772001;
        public static final int uiRotateGestures = 2130771994;
        public static final int uiScrollGestures = 2130771995;
        public static final int uiTiltGestures = 2130771996;
        public static final int uiZoomControls = 2130771997;
        public static final int uiZoomGestures = 2130771998;
        public static final int useViewLifecycle = 2130771999;
        public static final int zOrderOnTop = 2130772000;
    }

    public static final class bool {
        /**
         * Whether tracking is enabled automatically for activities
         */
        public static final int ga_autoActivityTracking = 2131165184;
        /**
         * Whether uncaught exceptions are reported automatically
         */
        public static final int ga_reportUncaughtExceptions = 2131165185;
    }

    public static final class color {
        public static final int action_bar_background = 2131230720;
        public static final int action_bar_background_transparent = 2131230721;
        public static final int black = 2131230722;
        public static final int bottom_bar_background = 2131230723;
        public static final int com_facebook_blue = 2131230724;
        public static final int com_facebook_loginview_text_color = 2131230725;
        public static final int com_facebook_picker_search_bar_background = 2131230726;
        public static final int com_facebook_picker_search_bar_text = 2131230727;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131230728;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131230729;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131230730;
        public static final int common_action_bar_splitter = 2131230731;
        public static final int common_signin_btn_dark_text_default = 2131230732;
        public static final int common_signin_btn_dark_text_disabled = 2131230733;
        public static final int common_signin_btn_dark_text_focused = 2131230734;
        public static final int common_signin_btn_dark_text_pressed = 2131230735;
        public static final int common_signin_btn_default_background = 2131230736;
        public static final int common_signin_btn_light_text_default = 2131230737;
        public static final int common_signin_btn_light_text_disabled = 2131230738;
        public static final int common_signin_btn_light_text_focused = 2131230739;
        public static final int common_signin_btn_light_text_pressed = 2131230740;
        public static final int common_signin_btn_text_dark = 2131230762;
        public static final int common_signin_btn_text_light = 2131230763;
        public static final int edit_bottom_bar_background = 2131230741;
        public static final int gray = 2131230742;
        public static final int light_gray = 2131230743;
        public static final int list_header_background = 2131230744;
        public static final int red = 2131230745;
        public static final int transparent_black = 2131230746;
        public static final int transparent_white = 2131230747;
        public static final int wallet_bright_foreground_disabled_holo_light = 2131230748;
        public static final int wallet_bright_foreground_holo_dark = 2131230749;
        public static final int wallet_bright_foreground_holo_light = 2131230750;
        public static final int wallet_dim_foreground_disabled_holo_dark = 2131230751;
        public static final int wallet_dim_foreground_holo_dark = 2131230752;
        public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 2131230753;
        public static final int wallet_dim_foreground_inverse_holo_dark = 2131230754;
        public static final int wallet_highlighted_text_holo_dark = 2131230755;
        public static final int wallet_highlighted_text_holo_light = 2131230756;
        public static final int wallet_hint_foreground_holo_dark = 2131230757;
        public static final int wallet_hint_foreground_holo_light = 2131230758;
        public static final int wallet_holo_blue_light = 2131230759;
        public static final int wallet_link_text_light = 2131230760;
        public static final int wallet_primary_text_holo_light = 2131230764;
        public static final int wallet_secondary_text_holo_dark = 2131230765;
        public static final int white = 2131230761;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
        public static final int com_facebook_loginview_compound_drawable_padding = 2131296258;
        public static final int com_facebook_loginview_padding_bottom = 2131296259;
        public static final int com_facebook_loginview_padding_left = 2131296260;
        public static final int com_facebook_loginview_padding_right = 2131296261;
        public static final int com_facebook_loginview_padding_top = 2131296262;
        public static final int com_facebook_loginview_text_size = 2131296263;
        public static final int com_facebook_picker_divider_width = 2131296271;
        public static final int com_facebook_picker_place_image_size = 2131296264;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131296265;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131296266;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131296267;
        public static final int com_facebook_tooltip_horizontal_padding = 2131296268;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131296269;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131296270;
    }

    public static final class drawable {
        public static final int actionbar_done_icon = 2130837504;
        public static final int actionbar_share_icon = 2130837505;
        public static final int add_sticker_button_state = 2130837506;
        public static final int arrow_button_state = 2130837507;
        public static final int background_actionbar = 2130837508;
        public static final int background_image = 2130837509;
        public static final int border_off = 2130837510;
        public static final int border_on = 2130837511;
        public static final int bottom_bar_button_state = 2130837512;
        public static final int btn_crop_operator = 2130837513;
        public static final int btn_crop_pressed = 2130837514;
        public static final int button_background_gallery = 2130837515;
        public static final int button_background_gallery_selected = 2130837516;
        public static final int button_background_login = 2130837517;
        public static final int button_background_login_facebook = 2130837518;
        public static final int button_background_login_selected = 2130837519;
        public static final int button_bottom_background_selected = 2130837520;
        public static final int button_edit_background_normal = 2130837521;
        public static final int button_edit_background_selected = 2130837522;
        public static final int button_profile_background_selected = 2130837523;
        public static final int camera_crop_height = 2130837524;
        public static final int camera_crop_width = 2130837525;
        public static final int collage_140866 = 2130837526;
        public static final int com_facebook_button_blue = 2130837527;
        public static final int com_facebook_button_blue_focused = 2130837528;
        public static final int com_facebook_button_blue_normal = 2130837529;
        public static final int com_facebook_button_blue_pressed = 2130837530;
        public static final int com_facebook_button_check = 2130837531;
        public static final int com_facebook_button_check_off = 2130837532;
        public static final int com_facebook_button_check_on = 2130837533;
        public static final int com_facebook_button_grey_focused = 2130837534;
        public static final int com_facebook_button_grey_normal = 2130837535;
        public static final int com_facebook_button_grey_pressed = 2130837536;
        public static final int com_facebook_close = 2130837537;
        public static final int com_facebook_inverse_icon = 2130837538;
        public static final int com_facebook_list_divider = 2130837539;
        public static final int com_facebook_list_section_header_background = 2130837540;
        public static final int com_facebook_loginbutton_silver = 2130837541;
        public static final int com_facebook_logo = 2130837542;
        public static final int com_facebook_picker_default_separator_color = 2130837695;
        public static final int com_facebook_picker_item_background = 2130837543;
        public static final int com_facebook_picker_list_focused = 2130837544;
        public static final int com_facebook_picker_list_longpressed = 2130837545;
        public static final int com_facebook_picker_list_pressed = 2130837546;
        public static final int com_facebook_picker_list_selector = 2130837547;
        public static final int com_facebook_picker_list_selector_background_transition = 2130837548;
        public static final int com_facebook_picker_list_selector_disabled = 2130837549;
        public static final int com_facebook_picker_magnifier = 2130837550;
        public static final int com_facebook_picker_top_button = 2130837551;
        public static final int com_facebook_place_default_icon = 2130837552;
        public static final int com_facebook_profile_default_icon = 2130837553;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837554;
        public static final int com_facebook_profile_picture_blank_square = 2130837555;
        public static final int com_facebook_tooltip_black_background = 2130837556;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837557;
        public static final int com_facebook_tooltip_black_topnub = 2130837558;
        public static final int com_facebook_tooltip_black_xout = 2130837559;
        public static final int com_facebook_tooltip_blue_background = 2130837560;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837561;
        public static final int com_facebook_tooltip_blue_topnub = 2130837562;
        public static final int com_facebook_tooltip_blue_xout = 2130837563;
        public static final int com_facebook_top_background = 2130837564;
        public static final int com_facebook_top_button = 2130837565;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2130837566;
        public static final int common_full_open_on_phone = 2130837567;
        public static final int common_ic_googleplayservices = 2130837568;
        public static final int common_signin_btn_icon_dark = 2130837569;
        public static final int common_signin_btn_icon_disabled_dark = 2130837570;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837571;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837572;
        public static final int common_signin_btn_icon_disabled_light = 2130837573;
        public static final int common_signin_btn_icon_focus_dark = 2130837574;
        public static final int common_signin_btn_icon_focus_light = 2130837575;
        public static final int common_signin_btn_icon_light = 2130837576;
        public static final int common_signin_btn_icon_normal_dark = 2130837577;
        public static final int common_signin_btn_icon_normal_light = 2130837578;
        public static final int common_signin_btn_icon_pressed_dark = 2130837579;
        public static final int common_signin_btn_icon_pressed_light = 2130837580;
        public static final int common_signin_btn_text_dark = 2130837581;
        public static final int common_signin_btn_text_disabled_dark = 2130837582;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837583;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837584;
        public static final int common_signin_btn_text_disabled_light = 2130837585;
        public static final int common_signin_btn_text_focus_dark = 2130837586;
        public static final int common_signin_btn_text_focus_light = 2130837587;
        public static final int common_signin_btn_text_light = 2130837588;
        public static final int common_signin_btn_text_normal_dark = 2130837589;
        public static final int common_signin_btn_text_normal_light = 2130837590;
        public static final int common_signin_btn_text_pressed_dark = 2130837591;
        public static final int common_signin_btn_text_pressed_light = 2130837592;
        public static final int create_sticker_eraser_1 = 2130837593;
        public static final int create_sticker_eraser_1_original = 2130837594;
        public static final int create_sticker_eraser_2 = 2130837595;
        public static final int create_sticker_eraser_2_original = 2130837596;
        public static final int create_sticker_eraser_3 = 2130837597;
        public static final int create_sticker_eraser_3_original = 2130837598;
        public static final int create_sticker_icons_03 = 2130837599;
        public static final int create_sticker_icons_03_original = 2130837600;
        public static final int create_sticker_undo = 2130837601;
        public static final int create_sticker_undo_original = 2130837602;
        public static final int divider_tab = 2130837603;
        public static final int done_button_state = 2130837604;
        public static final int edit_bar_button_state = 2130837605;
        public static final int help_button_state = 2130837606;
        public static final int hlv_overscroll_edge = 2130837607;
        public static final int hlv_overscroll_glow = 2130837608;
        public static final int ic_drawer = 2130837609;
        public static final int ic_launcher = 2130837610;
        public static final int ic_menu_refresh = 2130837611;
        public static final int ic_plusone_medium_off_client = 2130837612;
        public static final int ic_plusone_small_off_client = 2130837613;
        public static final int ic_plusone_standard_off_client = 2130837614;
        public static final int ic_plusone_tall_off_client = 2130837615;
        public static final int ic_rotate_left = 2130837616;
        public static final int ic_rotate_right = 2130837617;
        public static final int icon_add = 2130837618;
        public static final int icon_add_sticker = 2130837619;
        public static final int icon_add_sticker_selected = 2130837620;
        public static final int icon_alert_comment = 2130837621;
        public static final int icon_arrow_down = 2130837622;
        public static final int icon_arrow_right = 2130837623;
        public static final int icon_bring_forward = 2130837624;
        public static final int icon_camera = 2130837625;
        public static final int icon_clear_canvas = 2130837626;
        public static final int icon_clock = 2130837627;
        public static final int icon_clone = 2130837628;
        public static final int icon_collage = 2130837629;
        public static final int icon_comment = 2130837630;
        public static final int icon_contacts = 2130837631;
        public static final int icon_create = 2130837632;
        public static final int icon_delete = 2130837633;
        public static final int icon_delete_comment = 2130837634;
        public static final int icon_delete_selected = 2130837635;
        public static final int icon_delete_state = 2130837636;
        public static final int icon_done = 2130837637;
        public static final int icon_done_selected = 2130837638;
        public static final int icon_email = 2130837639;
        public static final int icon_etc = 2130837640;
        public static final int icon_facebook = 2130837641;
        public static final int icon_flag = 2130837642;
        public static final int icon_flip = 2130837643;
        public static final int icon_gallery = 2130837644;
        public static final int icon_gallery_small = 2130837645;
        public static final int icon_help = 2130837646;
        public static final int icon_help_selected = 2130837647;
        public static final int icon_home = 2130837648;
        public static final int icon_information = 2130837649;
        public static final int icon_like = 2130837650;
        public static final int icon_liked = 2130837651;
        public static final int icon_notifications = 2130837652;
        public static final int icon_password = 2130837653;
        public static final int icon_profile = 2130837654;
        public static final int icon_refresh = 2130837655;
        public static final int icon_search = 2130837656;
        public static final int icon_search_tab = 2130837657;
        public static final int icon_send_back = 2130837658;
        public static final int icon_share = 2130837659;
        public static final int icon_star = 2130837660;
        public static final int icon_star_selected = 2130837661;
        public static final int icon_stickers = 2130837662;
        public static final int icon_trending = 2130837663;
        public static final int icon_twitter = 2130837664;
        public static final int icon_udon = 2130837665;
        public static final int icon_udon_small = 2130837666;
        public static final int indicator_autocrop = 2130837667;
        public static final int large_text_button_state = 2130837668;
        public static final int like_button_state = 2130837669;
        public static final int login_text_background = 2130837670;
        public static final int overlay_help = 2130837671;
        public static final int overlay_help_home = 2130837672;
        public static final int overlay_help_make = 2130837673;
        public static final int powered_by_google_dark = 2130837674;
        public static final int powered_by_google_light = 2130837675;
        public static final int profile_bar_button_state = 2130837676;
        public static final int progress_hud_bg = 2130837677;
        public static final int selected_sticker = 2130837678;
        public static final int selector_crop_button = 2130837679;
        public static final int shape_notification = 2130837680;
        public static final int spinner_0 = 2130837681;
        public static final int spinner_1 = 2130837682;
        public static final int spinner_10 = 2130837683;
        public static final int spinner_11 = 2130837684;
        public static final int spinner_2 = 2130837685;
        public static final int spinner_3 = 2130837686;
        public static final int spinner_4 = 2130837687;
        public static final int spinner_5 = 2130837688;
        public static final int spinner_6 = 2130837689;
        public static final int spinner_7 = 2130837690;
        public static final int spinner_8 = 2130837691;
        public static final int spinner_9 = 2130837692;
        public static final int star_button_state = 2130837693;
        public static final int text_button_state = 2130837694;
    }

    public static final class id {
        public static final int activity_list = 2131623963;
        public static final int ad_image_layer = 2131624084;
        public static final int add_button = 2131624081;
        public static final int add_collection_button = 2131623977;
        public static final int add_collection_layout = 2131623975;
        public static final int add_sticker_collection_button = 2131624013;
        public static final int adjust_height = 2131623939;
        public static final int adjust_width = 2131623940;
        public static final int age_switch = 2131624125;
        public static final int age_text = 2131624126;
        public static final int all_button = 2131623965;
        public static final int almost_done_text = 2131624182;
        public static final int alwaysScroll = 2131623936;
        public static final int avatar_button = 2131623983;
        public static final int avatar_image = 2131623980;
        public static final int background_button = 2131624082;
        public static final int background_image = 2131624120;
        public static final int banner_button = 2131624175;
        public static final int banner_image = 2131624176;
        public static final int banner_layout = 2131624173;
        public static final int book_now = 2131623954;
        public static final int bottom_button = 2131624080;
        public static final int buttons_layout = 2131623968;
        public static final int buttons_view = 2131624172;
        public static final int buyButton = 2131623950;
        public static final int buy_now = 2131623955;
        public static final int buy_with_google = 2131623956;
        public static final int camera_button = 2131624133;
        public static final int camera_text = 2131624136;
        public static final int classic = 2131623958;
        public static final int clone_button = 2131624076;
        public static final int collages_button = 2131623998;
        public static final int collection_name_edit = 2131623976;
        public static final int collection_name_text = 2131623981;
        public static final int collection_search_button = 2131624167;
        public static final int collections_button = 2131624143;
        public static final int collections_list = 2131623978;
        public static final int com_facebook_body_frame = 2131624038;
        public static final int com_facebook_button_xout = 2131624040;
        public static final int com_facebook_login_activity_progress_bar = 2131624022;
        public static final int com_facebook_picker_activity_circle = 2131624021;
        public static final int com_facebook_picker_checkbox = 2131624024;
        public static final int com_facebook_picker_checkbox_stub = 2131624028;
        public static final int com_facebook_picker_divider = 2131624032;
        public static final int com_facebook_picker_done_button = 2131624031;
        public static final int com_facebook_picker_image = 2131624025;
        public static final int com_facebook_picker_list_section_header = 2131624029;
        public static final int com_facebook_picker_list_view = 2131624020;
        public static final int com_facebook_picker_profile_pic_stub = 2131624026;
        public static final int com_facebook_picker_row_activity_circle = 2131624023;
        public static final int com_facebook_picker_search_text = 2131624037;
        public static final int com_facebook_picker_title = 2131624027;
        public static final int com_facebook_picker_title_bar = 2131624034;
        public static final int com_facebook_picker_title_bar_stub = 2131624033;
        public static final int com_facebook_picker_top_bar = 2131624030;
        public static final int com_facebook_search_bar_view = 2131624036;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131624042;
        public static final int com_facebook_tooltip_bubble_view_text_body = 2131624041;
        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131624039;
        public static final int com_facebook_usersettingsfragment_login_button = 2131624045;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131624043;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131624044;
        public static final int comment_button = 2131624118;
        public static final int comment_date = 2131624048;
        public static final int comment_edit = 2131624055;
        public static final int comment_image = 2131623993;
        public static final int comment_progress = 2131624049;
        public static final int comment_status_layout = 2131624047;
        public static final int comment_text = 2131623994;
        public static final int comment_view = 2131623992;
        public static final int comments_button = 2131623999;
        public static final int comments_layout = 2131624116;
        public static final int comments_layout_group = 2131624114;
        public static final int comments_list = 2131624053;
        public static final int contacts_image = 2131624094;
        public static final int contacts_using_kamio_list = 2131624103;
        public static final int contacts_view = 2131624093;
        public static final int content_frame = 2131624052;
        public static final int content_frame_inside_fragment = 2131624140;
        public static final int create_sticker_done = 2131624196;
        public static final int create_sticker_final_image = 2131624057;
        public static final int create_sticker_menu_group = 2131624194;
        public static final int cut_button = 2131624062;
        public static final int delete_button = 2131624050;
        public static final int disabled = 2131623937;
        public static final int discard = 2131624068;
        public static final int donate_with_google = 2131623957;
        public static final int done_action = 2131624201;
        public static final int done_button = 2131624101;
        public static final int down_button = 2131624079;
        public static final int drawer_layout = 2131623966;
        public static final int editorLayout = 2131624073;
        public static final int editor_toolbar_layout = 2131624072;
        public static final int email_edit = 2131624178;
        public static final int eraser_button = 2131624061;
        public static final int error_button = 2131624051;
        public static final int facebook_button = 2131624183;
        public static final int facebook_image = 2131624097;
        public static final int facebook_login_button = 2131624129;
        public static final int facebook_view = 2131624096;
        public static final int favorite_button = 2131624007;
        public static final int favorite_collections_button = 2131624159;
        public static final int favorite_collections_layout = 2131624164;
        public static final int favorite_collections_list = 2131624165;
        public static final int favorite_image = 2131623990;
        public static final int favorite_text = 2131623991;
        public static final int favorite_view = 2131623989;
        public static final int favorites_text = 2131623988;
        public static final int fb_ad_button = 2131624088;
        public static final int fb_ad_buttons_layer = 2131624086;
        public static final int fb_ad_image = 2131624085;
        public static final int fb_ad_main_layer = 2131624083;
        public static final int fb_ad_progress_bar = 2131624089;
        public static final int fb_ad_title_text = 2131624087;
        public static final int fiend_friends_description_text = 2131624092;
        public static final int find_friends_contacts_text = 2131624095;
        public static final int find_friends_facebook_text = 2131624098;
        public static final int find_friends_text = 2131624091;
        public static final int flag_button = 2131624119;
        public static final int flip_button = 2131624075;
        public static final int follow_button = 2131624104;
        public static final int followers_button = 2131624144;
        public static final int following_button = 2131623964;
        public static final int front_button = 2131624077;
        public static final int gallery_button = 2131623969;
        public static final int gallery_error_layout = 2131624107;
        public static final int gallery_progress_bar = 2131624106;
        public static final int gallery_reload = 2131624108;
        public static final int gallery_text = 2131624137;
        public static final int generic_list = 2131624001;
        public static final int grayscale = 2131623959;
        public static final int header_image = 2131623985;
        public static final int header_progress = 2131623984;
        public static final int header_text = 2131624102;
        public static final int help_action = 2131624197;
        public static final int holo_dark = 2131623945;
        public static final int holo_light = 2131623946;
        public static final int horizontalScrollView1 = 2131624074;
        public static final int hybrid = 2131623942;
        public static final int image = 2131624067;
        public static final int imageView1 = 2131624121;
        public static final int imageView2 = 2131624005;
        public static final int imageView3 = 2131623987;
        public static final int imageView4 = 2131624115;
        public static final int imageView5 = 2131624179;
        public static final int imageView7 = 2131624180;
        public static final int import_photo = 2131624195;
        public static final int item_thumbnail = 2131624171;
        public static final int large = 2131623961;
        public static final int left_drawer = 2131623974;
        public static final int like_button = 2131624117;
        public static final int likes_layout_group = 2131623986;
        public static final int likes_text = 2131624113;
        public static final int login_facebook_text = 2131624128;
        public static final int login_user_or_email_text = 2131624123;
        public static final int make_button = 2131623971;
        public static final int make_sticker_button = 2131624169;
        public static final int match_parent = 2131623952;
        public static final int message = 2131624146;
        public static final int monochrome = 2131623960;
        public static final int more_button = 2131624010;
        public static final int needs_authentication_text = 2131624142;
        public static final int none = 2131623941;
        public static final int normal = 2131623938;
        public static final int notification_text = 2131624004;
        public static final int notifications_button = 2131624090;
        public static final int notifications_item = 2131624199;
        public static final int notifications_list = 2131624132;
        public static final int pager = 2131623967;
        public static final int password_edit = 2131624124;
        public static final int photo_image = 2131624046;
        public static final int photo_progress = 2131624110;
        public static final int photo_reload = 2131624111;
        public static final int photos_list = 2131624105;
        public static final int picker_subtitle = 2131624035;
        public static final int post_to_kamio_button = 2131624174;
        public static final int production = 2131623947;
        public static final int profile_button = 2131623973;
        public static final int progress_layout = 2131624155;
        public static final int progress_stickers_list = 2131624162;
        public static final int progress_wheel = 2131624156;
        public static final int recommended_for_you_text = 2131624099;
        public static final int recommended_users_list = 2131624100;
        public static final int refresh_item = 2131624193;
        public static final int remix_button = 2131624109;
        public static final int remix_credit_text = 2131624112;
        public static final int remove_button = 2131623979;
        public static final int require_login_view = 2131624141;
        public static final int rotateLeft = 2131624069;
        public static final int rotateRight = 2131624070;
        public static final int sandbox = 2131623948;
        public static final int sashimi_ad_progress_bar = 2131624147;
        public static final int satellite = 2131623943;
        public static final int save = 2131624071;
        public static final int save_action = 2131624198;
        public static final int search_box_layout = 2131624149;
        public static final int search_button = 2131624151;
        public static final int search_results_grid = 2131624161;
        public static final int search_results_layout = 2131624153;
        public static final int search_status_label = 2131624170;
        public static final int search_status_text = 2131624066;
        public static final int search_tab_button = 2131624157;
        public static final int search_terms_list = 2131624154;
        public static final int search_text = 2131624150;
        public static final int search_view = 2131624160;
        public static final int selectionDetails = 2131623951;
        public static final int send_button = 2131624056;
        public static final int send_comment_layout = 2131624054;
        public static final int share_action = 2131624200;
        public static final int share_button = 2131624015;
        public static final int share_image = 2131623996;
        public static final int share_item = 2131624192;
        public static final int share_text = 2131623997;
        public static final int share_view = 2131623995;
        public static final int signin_button = 2131624127;
        public static final int signup_already_signin_text = 2131624181;
        public static final int signup_button = 2131624131;
        public static final int signup_or_signup_with_email_text = 2131624177;
        public static final int small = 2131623962;
        public static final int spinnerImageView = 2131624145;
        public static final int sticker_count_text = 2131624009;
        public static final int sticker_editor_view = 2131624059;
        public static final int sticker_keyword_text = 2131624008;
        public static final int sticker_list = 2131624012;
        public static final int sticker_list_layout = 2131624011;
        public static final int sticker_list_progress = 2131624014;
        public static final int sticker_maker_buttons = 2131624058;
        public static final int sticker_search_button = 2131624166;
        public static final int sticker_thumbnail = 2131624148;
        public static final int stickers_button = 2131623970;
        public static final int stickers_grid = 2131624000;
        public static final int strict_sandbox = 2131623949;
        public static final int terrain = 2131623944;
        public static final int textView1 = 2131624130;
        public static final int textView2 = 2131624152;
        public static final int thumbnail_image = 2131624003;
        public static final int time_text = 2131624006;
        public static final int top_collections_button = 2131624016;
        public static final int top_collections_list = 2131624018;
        public static final int top_edits_button = 2131624017;
        public static final int top_edits_list = 2131624019;
        public static final int top_searches_button = 2131624158;
        public static final int top_searches_layout = 2131624187;
        public static final int top_searches_list = 2131624163;
        public static final int top_searches_progress_layout = 2131624188;
        public static final int top_searches_progress_wheel = 2131624189;
        public static final int trending_button = 2131623972;
        public static final int trending_layout = 2131624184;
        public static final int trending_progress_layout = 2131624185;
        public static final int trending_progress_wheel = 2131624186;
        public static final int twitter_button = 2131624134;
        public static final int twitter_text = 2131624138;
        public static final int undo_button = 2131624060;
        public static final int up_button = 2131624078;
        public static final int user_list = 2131624190;
        public static final int user_view = 2131624002;
        public static final int username_edit = 2131624122;
        public static final int username_text = 2131623982;
        public static final int web_search_button = 2131624168;
        public static final int web_search_grid = 2131624064;
        public static final int web_search_progress = 2131624065;
        public static final int web_search_text = 2131624063;
        public static final int web_view = 2131624191;
        public static final int white_canvas_button = 2131624135;
        public static final int white_canvas_text = 2131624139;
        public static final int wrap_content = 2131623953;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361792;
    }

    public static final class layout {
        public static final int actionbar_refresh_button = 2130903040;
        public static final int actionbar_refresh_progress = 2130903041;
        public static final int activity_feed_fragment_layout = 2130903042;
        public static final int activity_feed_header_layout = 2130903043;
        public static final int activity_main = 2130903044;
        public static final int add_to_collection_fragment_layout = 2130903045;
        public static final int collection_fragment_layout = 2130903046;
        public static final int collection_item_layout = 2130903047;
        public static final int collections_fragment_header_layout = 2130903048;
        public static final int collections_fragment_layout = 2130903049;
        public static final int com_facebook_friendpickerfragment = 2130903050;
        public static final int com_facebook_login_activity_layout = 2130903051;
        public static final int com_facebook_picker_activity_circle_row = 2130903052;
        public static final int com_facebook_picker_checkbox = 2130903053;
        public static final int com_facebook_picker_image = 2130903054;
        public static final int com_facebook_picker_list_row = 2130903055;
        public static final int com_facebook_picker_list_section_header = 2130903056;
        public static final int com_facebook_picker_search_box = 2130903057;
        public static final int com_facebook_picker_title_bar = 2130903058;
        public static final int com_facebook_picker_title_bar_stub = 2130903059;
        public static final int com_facebook_placepickerfragment = 2130903060;
        public static final int com_facebook_placepickerfragment_list_row = 2130903061;
        public static final int com_facebook_search_bar_layout = 2130903062;
        public static final int com_facebook_tooltip_bubble = 2130903063;
        public static final int com_facebook_usersettingsfragment = 2130903064;
        public static final int comment_header_view = 2130903065;
        public static final int comment_item_layout = 2130903066;
        public static final int comments_activity_layout = 2130903067;
        public static final int comments_fragment_layout = 2130903068;
        public static final int create_sticker_confirm_layout = 2130903069;
        public static final int create_sticker_layout = 2130903070;
        public static final int create_sticker_search_layout = 2130903071;
        public static final int cropimage = 2130903072;
        public static final int editor_activity_layout = 2130903073;
        public static final int editor_layout = 2130903074;
        public static final int facebook_ad_layout = 2130903075;
        public static final int feed_update_count = 2130903076;
        public static final int find_friends_activity_layout = 2130903077;
        public static final int find_friends_fragment_header_layout = 2130903078;
        public static final int find_friends_fragment_layout = 2130903079;
        public static final int find_friends_from_contacts_fragment_header = 2130903080;
        public static final int find_friends_from_contacts_fragment_layout = 2130903081;
        public static final int follower_list_item_layout = 2130903082;
        public static final int gallery_comment_item_layout = 2130903083;
        public static final int gallery_fragment_layout = 2130903084;
        public static final int gallery_item_layout = 2130903085;
        public static final int help_dialog_layout = 2130903086;
        public static final int login_activity_layout = 2130903087;
        public static final int login_fragment_layout = 2130903088;
        public static final int main = 2130903089;
        public static final int main_fragment_pager = 2130903090;
        public static final int notification_item_layout = 2130903091;
        public static final int notifications_activity_layout = 2130903092;
        public static final int notifications_fragment_layout = 2130903093;
        public static final int pick_photo_layout = 2130903094;
        public static final int profile_fragment_layout = 2130903095;
        public static final int profile_header_layout = 2130903096;
        public static final int progress_hud = 2130903097;
        public static final int sashimi_ad_layout = 2130903098;
        public static final int search_activity_layout = 2130903099;
        public static final int search_directory_item_cell_layout = 2130903100;
        public static final int search_directory_item_layout = 2130903101;
        public static final int search_directory_layout = 2130903102;
        public static final int search_fragment_layout = 2130903103;
        public static final int search_fragment_new_layout = 2130903104;
        public static final int search_result_item_layout = 2130903105;
        public static final int share_activity_layout = 2130903106;
        public static final int signup_extended_fragment_layout = 2130903107;
        public static final int signup_fragment_layout = 2130903108;
        public static final int sticker_source_layout = 2130903109;
        public static final int trending_topics_fragment_layout = 2130903110;
        public static final int upload_item_layout = 2130903111;
        public static final int user_list_fragment_layout = 2130903112;
        public static final int user_list_item_layout = 2130903113;
        public static final int webview_layout = 2130903114;
    }

    public static final class menu {
        public static final int collection_menu = 2131558400;
        public static final int create_sticker_menu = 2131558401;
        public static final int editor_menu = 2131558402;
        public static final int main = 2131558403;
        public static final int notifications_menu = 2131558404;
        public static final int share_menu = 2131558405;
    }

    public static final class raw {
        public static final int border_fragment = 2131034112;
        public static final int border_vertex = 2131034113;
        public static final int gtm_analytics = 2131034114;
        public static final int kamio_acv_fragment = 2131034115;
        public static final int kamio_blend_average = 2131034116;
        public static final int kamio_blend_color = 2131034117;
        public static final int kamio_blend_color_burn = 2131034118;
        public static final int kamio_blend_color_dodge = 2131034119;
        public static final int kamio_blend_darken = 2131034120;
        public static final int kamio_blend_difference = 2131034121;
        public static final int kamio_blend_exclusion = 2131034122;
        public static final int kamio_blend_glow = 2131034123;
        public static final int kamio_blend_hard_light = 2131034124;
        public static final int kamio_blend_hard_mix = 2131034125;
        public static final int kamio_blend_hue = 2131034126;
        public static final int kamio_blend_lighten = 2131034127;
        public static final int kamio_blend_linear_burn = 2131034128;
        public static final int kamio_blend_linear_dodge = 2131034129;
        public static final int kamio_blend_linear_light = 2131034130;
        public static final int kamio_blend_luminosity = 2131034131;
        public static final int kamio_blend_multiply = 2131034132;
        public static final int kamio_blend_negation = 2131034133;
        public static final int kamio_blend_normal = 2131034134;
        public static final int kamio_blend_overlay = 2131034135;
        public static final int kamio_blend_phoenix = 2131034136;
        public static final int kamio_blend_pin_light = 2131034137;
        public static final int kamio_blend_reflect = 2131034138;
        public static final int kamio_blend_saturation = 2131034139;
        public static final int kamio_blend_screen = 2131034140;
        public static final int kamio_blend_soft_light = 2131034141;
        public static final int kamio_blend_substract = 2131034142;
        public static final int kamio_blend_vivid_light = 2131034143;
        public static final int kamio_border_fragment = 2131034144;
        public static final int kamio_border_vertex = 2131034145;
        public static final int kamio_channel_mixer_fragment = 2131034146;
        public static final int kamio_filter_vertex = 2131034147;
        public static final int kamio_photoshop_vertex = 2131034148;
        public static final int kamio_simple_fragment = 2131034149;
        public static final int kamio_simple_vertex = 2131034150;
        public static final int simple_fragment = 2131034151;
        public static final int simple_vertex = 2131034152;
    }

    public static final class string {
        public static final int accept = 2131427328;
        public static final int action_settings = 2131427329;
        public static final int add = 2131427330;
        public static final int add_a_comment = 2131427331;
        public static final int add_to_collection = 2131427332;
        public static final int all = 2131427333;
        public static final int app_id = 2131427334;
        public static final int app_name = 2131427335;
        public static final int authenticating = 2131427336;
        public static final int by = 2131427337;
        public static final int camera = 2131427338;
        public static final int cancel = 2131427339;
        public static final int collages = 2131427340;
        public static final int collages_caps = 2131427341;
        public static final int collection_name_already_exists = 2131427342;
        public static final int collection_name_lenght_zero = 2131427343;
        public static final int collections = 2131427344;
        public static final int collections_caps = 2131427345;
        public static final int com_facebook_choose_friends = 2131427346;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131427347;
        public static final int com_facebook_internet_permission_error_message = 2131427348;
        public static final int com_facebook_internet_permission_error_title = 2131427349;
        public static final int com_facebook_loading = 2131427350;
        public static final int com_facebook_loginview_cancel_action = 2131427351;
        public static final int com_facebook_loginview_log_in_button = 2131427352;
        public static final int com_facebook_loginview_log_out_action = 2131427353;
        public static final int com_facebook_loginview_log_out_button = 2131427354;
        public static final int com_facebook_loginview_logged_in_as = 2131427355;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131427356;
        public static final int com_facebook_logo_content_description = 2131427357;
        public static final int com_facebook_nearby = 2131427358;
        public static final int com_facebook_picker_done_button_text = 2131427359;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131427360;
        public static final int com_facebook_placepicker_subtitle_format = 2131427361;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131427362;
        public static final int com_facebook_requesterror_password_changed = 2131427363;
        public static final int com_facebook_requesterror_permissions = 2131427364;
        public static final int com_facebook_requesterror_reconnect = 2131427365;
        public static final int com_facebook_requesterror_relogin = 2131427366;
        public static final int com_facebook_requesterror_web_login = 2131427367;
        public static final int com_facebook_tooltip_default = 2131427368;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131427369;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131427370;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131427371;
        public static final int comment = 2131427372;
        public static final int comments = 2131427373;
        public static final int common_android_wear_notification_needs_update_text = 2131427374;
        public static final int common_android_wear_update_text = 2131427375;
        public static final int common_android_wear_update_title = 2131427376;
        public static final int common_google_play_services_enable_button = 2131427377;
        public static final int common_google_play_services_enable_text = 2131427378;
        public static final int common_google_play_services_enable_title = 2131427379;
        public static final int common_google_play_services_error_notification_requested_by_msg =
                2131427380;
        public static final int common_google_play_services_install_button = 2131427381;
        public static final int common_google_play_services_install_text_phone = 2131427382;
        public static final int common_google_play_services_install_text_tablet = 2131427383;
        public static final int common_google_play_services_install_title = 2131427384;
        public static final int common_google_play_services_invalid_account_text = 2131427385;
        public static final int common_google_play_services_invalid_account_title = 2131427386;
        public static final int common_google_play_services_needs_enabling_title = 2131427387;
        public static final int common_google_play_services_network_error_text = 2131427388;
        public static final int common_google_play_services_network_error_title = 2131427389;
        public static final int common_google_play_services_notification_needs_installation_title =
                2131427390;
        public static final int common_google_play_services_notification_needs_update_title =
                2131427391;
        public static final int common_google_play_services_notification_ticker = 2131427392;
        public static final int common_google_play_services_unknown_issue = 2131427393;
        public static final int common_google_play_services_unsupported_text = 2131427394;
        public static final int common_google_play_services_unsupported_title = 2131427395;
        public static final int common_google_play_services_update_button = 2131427396;
        public static final int common_google_play_services_update_text = 2131427397;
        public static final int common_google_play_services_update_title = 2131427398;
        public static final int common_open_on_phone = 2131427399;
        public static final int common_signin_button_text = 2131427400;
        public static final int common_signin_button_text_long = 2131427401;
        public static final int confirm_age = 2131427402;
        public static final int confirm_age_error = 2131427403;
        public static final int confirm_flag = 2131427404;
        public static final int confirm_flag_confirmation = 2131427405;
        public static final int confirm_flag_description = 2131427406;
        public static final int contact_us = 2131427407;
        public static final int contacts = 2131427408;
        public static final int create_calendar_message = 2131427409;
        public static final int create_calendar_title = 2131427410;
        public static final int cut_error = 2131427411;
        public static final int cutting = 2131427412;
        public static final int decline = 2131427413;
        public static final int delete = 2131427414;
        public static final int delete_confirmation_message = 2131427415;
        public static final int delete_picture = 2131427416;
        public static final int done = 2131427417;
        public static final int download_error = 2131427418;
        public static final int drawer_closed = 2131427419;
        public static final int drawer_open = 2131427420;
        public static final int edit = 2131427421;
        public static final int editor_back_confirmation = 2131427422;
        public static final int email = 2131427423;
        public static final int empty_text_error = 2131427424;
        public static final int error_adding_favorites = 2131427425;
        public static final int error_adding_sticker_to_collection = 2131427426;
        public static final int error_confirm_flag = 2131427427;
        public static final int error_delete_collage = 2131427428;
        public static final int error_empty_username_email_password = 2131427429;
        public static final int error_empty_username_password = 2131427430;
        public static final int error_finding_friends = 2131427431;
        public static final int error_following = 2131427432;
        public static final int error_image_not_loaded = 2131427433;
        public static final int error_liking = 2131427434;
        public static final int error_loading_background = 2131427435;
        public static final int error_loading_collage = 2131427436;
        public static final int error_loading_collection = 2131427437;
        public static final int error_loading_notifications = 2131427438;
        public static final int error_loading_page = 2131427439;
        public static final int error_loading_profile = 2131427440;
        public static final int error_password_too_short = 2131427441;
        public static final int error_remove_sticker_collection = 2131427442;
        public static final int error_removing_favorites = 2131427443;
        public static final int error_saving_edit = 2131427444;
        public static final int error_unfollowing = 2131427445;
        public static final int error_unknown = 2131427446;
        public static final int error_unliking = 2131427447;
        public static final int error_uploading_avatar = 2131427448;
        public static final int error_with_phone = 2131427449;
        public static final int error_with_server = 2131427450;
        public static final int error_with_user = 2131427451;
        public static final int facebook = 2131427452;
        public static final int facebook_friends = 2131427453;
        public static final int facebook_friends_using_kamio = 2131427454;
        public static final int favorite = 2131427455;
        public static final int favorite_collections = 2131427456;
        public static final int favorited = 2131427457;
        public static final int favorites = 2131427458;
        public static final int featured_collections = 2131427459;
        public static final int find_friends = 2131427460;
        public static final int find_friends_contacts = 2131427461;
        public static final int find_friends_description = 2131427462;
        public static final int find_friends_facebook = 2131427463;
        public static final int flag = 2131427464;
        public static final int follow = 2131427465;
        public static final int followers_caps = 2131427466;
        public static final int following = 2131427467;
        public static final int following_caps = 2131427468;
        public static final int ga_trackingId = 2131427469;
        public static final int gallery = 2131427470;
        public static final int help = 2131427471;
        public static final int instagram = 2131427472;
        public static final int invite = 2131427473;
        public static final int invite_other_contacts = 2131427474;
        public static final int invite_other_friends = 2131427475;
        public static final int kamio_email_invite = 2131427476;
        public static final int keywords = 2131427477;
        public static final int like = 2131427478;
        public static final int liked = 2131427479;
        public static final int liked_this_photo = 2131427480;
        public static final int likes = 2131427481;
        public static final int loading = 2131427482;
        public static final int login = 2131427483;
        public static final int login_facebook = 2131427484;
        public static final int login_user_or_email = 2131427485;
        public static final int login_with_facebook = 2131427486;
        public static final int logout = 2131427487;
        public static final int made_with_kamio = 2131427488;
        public static final int made_with_kamio_by = 2131427489;
        public static final int make_collage = 2131427490;
        public static final int make_public = 2131427491;
        public static final int make_sticker = 2131427492;
        public static final int make_sticker_confirm = 2131427493;
        public static final int make_sticker_import = 2131427494;
        public static final int make_sticker_no_image_error = 2131427495;
        public static final int make_this_photo_public = 2131427496;
        public static final int needs_authentication = 2131427497;
        public static final int new_collection_name = 2131427498;
        public static final int no = 2131427499;
        public static final int no_results = 2131427500;
        public static final int no_results_message = 2131427501;
        public static final int no_storage_card = 2131427502;
        public static final int no_thanks = 2131427503;
        public static final int none = 2131427504;
        public static final int not_enough_space = 2131427505;
        public static final int notification_commented_collage = 2131427506;
        public static final int notification_commented_collection = 2131427507;
        public static final int notification_created_collection = 2131427508;
        public static final int notification_is_following = 2131427509;
        public static final int notification_liked_collage = 2131427510;
        public static final int notification_please_update = 2131427511;
        public static final int notification_starred_collection = 2131427512;
        public static final int notifications = 2131427513;
        public static final int now = 2131427514;
        public static final int ok_got_it = 2131427515;
        public static final int okay = 2131427516;
        public static final int or = 2131427517;
        public static final int others = 2131427518;
        public static final int password = 2131427519;
        public static final int people_to_follow = 2131427520;
        public static final int phone_contacts_using_kamio = 2131427521;
        public static final int photo_details = 2131427522;
        public static final int photos = 2131427523;
        public static final int pick_background_source = 2131427524;
        public static final int pick_source = 2131427525;
        public static final int pick_sticker_source_title = 2131427526;
        public static final int please_rate = 2131427527;
        public static final int post_to_kamio = 2131427528;
        public static final int posting_guidelies = 2131427529;
        public static final int preparing_card = 2131427530;
        public static final int privacy_policy = 2131427531;
        public static final int profile = 2131427532;
        public static final int rate = 2131427533;
        public static final int recent_activities = 2131427534;
        public static final int recommended_for_you = 2131427535;
        public static final int refresh = 2131427536;
        public static final int reload = 2131427537;
        public static final int remind_later = 2131427538;
        public static final int remix = 2131427539;
        public static final int remix_credit = 2131427540;
        public static final int remove_from_collection = 2131427541;
        public static final int request_failed = 2131427542;
        public static final int save = 2131427543;
        public static final int saved = 2131427544;
        public static final int saved_to_gallery = 2131427545;
        public static final int saving_image = 2131427546;
        public static final int saving_to_gallery = 2131427547;
        public static final int search = 2131427548;
        public static final int search_stickers = 2131427549;
        public static final int search_web_hint = 2131427550;
        public static final int send = 2131427551;
        public static final int share = 2131427552;
        public static final int share_title = 2131427553;
        public static final int signin = 2131427554;
        public static final int signin_caps = 2131427555;
        public static final int signin_signup = 2131427556;
        public static final int signup = 2131427557;
        public static final int signup_almost_done = 2131427558;
        public static final int signup_already_signin = 2131427559;
        public static final int signup_or_signup_with_email = 2131427560;
        public static final int signup_with_facebook = 2131427561;
        public static final int sponsored = 2131427562;
        public static final int sticker_added_succesfully = 2131427563;
        public static final int stickers = 2131427564;
        public static final int stickers_caps = 2131427565;
        public static final int store_picture_message = 2131427566;
        public static final int store_picture_title = 2131427567;
        public static final int take_picture_error = 2131427568;
        public static final int terms_and_conditions = 2131427569;
        public static final int top_collections = 2131427570;
        public static final int top_edits = 2131427571;
        public static final int top_searches = 2131427572;
        public static final int touch_to_upload = 2131427573;
        public static final int trending = 2131427574;
        public static final int trending_topics = 2131427575;
        public static final int twitter_trending = 2131427576;
        public static final int unfollow = 2131427577;
        public static final int unlike = 2131427578;
        public static final int unliked = 2131427579;
        public static final int uploading = 2131427580;
        public static final int username = 2131427581;
        public static final int version = 2131427582;
        public static final int wallet_buy_button_place_holder = 2131427583;
        public static final int web = 2131427584;
        public static final int web_search = 2131427585;
        public static final int what_are_you_looking_for = 2131427586;
        public static final int white_canvas = 2131427587;
        public static final int yes = 2131427588;
        public static final int yes_always = 2131427589;
        public static final int yes_proceed = 2131427590;
        public static final int you = 2131427591;
        public static final int your_collections = 2131427592;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
        public static final int CropButton = 2131492866;
        public static final int MyActionBar = 2131492867;
        public static final int ProgressHUD = 2131492868;
        public static final int Theme_IAPTheme = 2131492869;
        public static final int WalletFragmentDefaultButtonTextAppearance = 2131492870;
        public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 2131492871;
        public static final int WalletFragmentDefaultDetailsTextAppearance = 2131492872;
        public static final int WalletFragmentDefaultStyle = 2131492873;
        public static final int com_facebook_loginview_default_style = 2131492874;
        public static final int com_facebook_loginview_silver_style = 2131492875;
        public static final int myTheme_ActionBar_Text = 2131492876;
        public static final int tooltip_bubble_text = 2131492877;
    }

    public static final class styleable {
        public static final int[] AbsHListView;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#cacheColorHint} attribute's value can be found in the {@link #AbsHListView}
         * array.
         */
        public static final int AbsHListView_android_cacheColorHint = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#choiceMode} attribute's value can be found in the {@link #AbsHListView}
         * array.
         */
        public static final int AbsHListView_android_choiceMode = 4;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#drawSelectorOnTop} attribute's value can be found in the {@link
         * #AbsHListView} array.
         */
        public static final int AbsHListView_android_drawSelectorOnTop = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#listSelector} attribute's value can be found in the {@link #AbsHListView}
         * array.
         */
        public static final int AbsHListView_android_listSelector = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#scrollingCache} attribute's value can be found in the {@link
         * #AbsHListView} array.
         */
        public static final int AbsHListView_android_scrollingCache = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#smoothScrollbar} attribute's value can be found in the {@link
         * #AbsHListView} array.
         */
        public static final int AbsHListView_android_smoothScrollbar = 5;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#stackFromRight} attribute's value can be found in the {@link
         * #AbsHListView} array.
         */
        public static final int AbsHListView_stackFromRight = 6;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#transcriptMode} attribute's value can be found in the {@link
         * #AbsHListView} array.
         */
        public static final int AbsHListView_transcriptMode = 7;
        public static final int[] AdsAttrs;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#adSize}
         * attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adSize = 0;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#adSizes} attribute's value
         * can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#adUnitId}
         * attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] HListView;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#divider} attribute's value can be found in the {@link #HListView} array.
         */
        public static final int HListView_android_divider = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#entries} attribute's value can be found in the {@link #HListView} array.
         */
        public static final int HListView_android_entries = 0;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#dividerWidth}
         * attribute's value can be found in the {@link #HListView} array.
         */
        public static final int HListView_dividerWidth = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#footerDividersEnabled} attribute's value can be found in the {@link
         * #HListView} array.
         */
        public static final int HListView_footerDividersEnabled = 4;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#headerDividersEnabled} attribute's value can be found in the
         * {@link #HListView} array.
         */
        public static final int HListView_headerDividersEnabled = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#measureWithChild} attribute's value can be found in the {@link
         * #HListView} array.
         */
        public static final int HListView_measureWithChild = 7;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#overScrollFooter} attribute's value can be found in the {@link
         * #HListView} array.
         */
        public static final int HListView_overScrollFooter = 6;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#overScrollHeader} attribute's value can be found in the {@link
         * #HListView} array.
         */
        public static final int HListView_overScrollHeader = 5;
        public static final int[] LoadingImageView;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#circleCrop} attribute's value can be found in the {@link
         * #LoadingImageView} array.
         */
        public static final int LoadingImageView_circleCrop = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#imageAspectRatio} attribute's value can be found in the {@link
         * #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#imageAspectRatioAdjust} attribute's value can be found in the
         * {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#cameraBearing} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_cameraBearing = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#cameraTargetLat} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#cameraTargetLng} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#cameraTilt} attribute's value can be found in the {@link #MapAttrs}
         * array.
         */
        public static final int MapAttrs_cameraTilt = 4;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#cameraZoom} attribute's value can be found in the {@link #MapAttrs}
         * array.
         */
        public static final int MapAttrs_cameraZoom = 5;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#liteMode} attribute's value can be found in the {@link #MapAttrs}
         * array.
         */
        public static final int MapAttrs_liteMode = 6;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#mapType}
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_mapType = 0;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#uiCompass}
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static final int MapAttrs_uiCompass = 7;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiMapToolbar} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiMapToolbar = 15;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiRotateGestures} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiRotateGestures = 8;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiScrollGestures} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiScrollGestures = 9;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiTiltGestures} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiTiltGestures = 10;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiZoomControls} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiZoomControls = 11;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#uiZoomGestures} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_uiZoomGestures = 12;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#useViewLifecycle} attribute's value can be found in the {@link
         * #MapAttrs} array.
         */
        public static final int MapAttrs_useViewLifecycle = 13;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#zOrderOnTop} attribute's value can be found in the {@link #MapAttrs}
         * array.
         */
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int[] StickyListHeadersListView;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#cacheColorHint} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_cacheColorHint = 13;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#choiceMode} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_choiceMode = 16;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#clipToPadding} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_clipToPadding = 8;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#divider} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_divider = 14;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#dividerHeight} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_dividerHeight = 15;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#drawSelectorOnTop} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_drawSelectorOnTop = 10;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fadingEdgeLength} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_fadingEdgeLength = 7;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fastScrollAlwaysVisible} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_fastScrollAlwaysVisible = 19;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#fastScrollEnabled} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_fastScrollEnabled = 17;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#listSelector} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_listSelector = 9;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#overScrollMode} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_overScrollMode = 18;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#padding}
         * attribute's value can be found in the {@link #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_padding = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#paddingBottom} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_paddingBottom = 5;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#paddingLeft} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_paddingLeft = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#paddingRight} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_paddingRight = 4;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#paddingTop} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_paddingTop = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#requiresFadingEdge} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_requiresFadingEdge = 20;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#scrollbarStyle} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_scrollbarStyle = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#scrollbars} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_scrollbars = 6;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#scrollingCache} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_scrollingCache = 11;
        /**
         * <p>This symbol is the offset where the {@link
         * android.R.attr#transcriptMode} attribute's value can be found in the {@link
         * #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_android_transcriptMode = 12;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#hasStickyHeaders} attribute's value can be found in the
         * {@link #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_hasStickyHeaders = 21;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#isDrawingListUnderStickyHeader} attribute's value can be
         * found in the {@link #StickyListHeadersListView} array.
         */
        public static final int StickyListHeadersListView_isDrawingListUnderStickyHeader = 22;
        public static final int[] WalletFragmentOptions;
        /**
         * <p>This symbol is the offset where the {@link io.kam.app.R.attr#appTheme}
         * attribute's value can be found in the {@link #WalletFragmentOptions} array.
         */
        public static final int WalletFragmentOptions_appTheme = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#environment} attribute's value can be found in the {@link
         * #WalletFragmentOptions} array.
         */
        public static final int WalletFragmentOptions_environment = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#fragmentMode} attribute's value can be found in the {@link
         * #WalletFragmentOptions} array.
         */
        public static final int WalletFragmentOptions_fragmentMode = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#fragmentStyle} attribute's value can be found in the {@link
         * #WalletFragmentOptions} array.
         */
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        public static final int[] WalletFragmentStyle;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#buyButtonAppearance} attribute's value can be found in the
         * {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#buyButtonHeight} attribute's value can be found in the {@link
         * #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#buyButtonText} attribute's value can be found in the {@link
         * #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_buyButtonText = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#buyButtonWidth} attribute's value can be found in the {@link
         * #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsBackground} attribute's value can be found in the
         * {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsButtonBackground} attribute's value can be found in
         * the {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsButtonTextAppearance} attribute's value can
         * be found in the {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsHeaderTextAppearance} attribute's value can be
         * found in the {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsLogoImageType} attribute's value can be found in the
         * {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsLogoTextColor} attribute's value can be found in the
         * {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#maskedWalletDetailsTextAppearance} attribute's value can be found in the
         * {@link #WalletFragmentStyle} array.
         */
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
        public static final int[] com_facebook_friend_picker_fragment;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#multi_select} attribute's value can be found in the {@link
         * #com_facebook_friend_picker_fragment} array.
         */
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#confirm_logout} attribute's value can be found in the {@link
         * #com_facebook_login_view} array.
         */
        public static final int com_facebook_login_view_confirm_logout = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#fetch_user_info} attribute's value can be found in the {@link
         * #com_facebook_login_view} array.
         */
        public static final int com_facebook_login_view_fetch_user_info = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#login_text} attribute's value can be found in the {@link
         * #com_facebook_login_view} array.
         */
        public static final int com_facebook_login_view_login_text = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#logout_text} attribute's value can be found in the {@link
         * #com_facebook_login_view} array.
         */
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#done_button_background} attribute's value can be found in the
         * {@link #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#done_button_text} attribute's value can be found in the {@link
         * #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#extra_fields} attribute's value can be found in the {@link
         * #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#show_pictures} attribute's value can be found in the {@link
         * #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#show_title_bar} attribute's value can be found in the {@link
         * #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#title_bar_background} attribute's value can be found in the
         * {@link #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#title_text} attribute's value can be found in the {@link
         * #com_facebook_picker_fragment} array.
         */
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#radius_in_meters} attribute's value can be found in the {@link
         * #com_facebook_place_picker_fragment} array.
         */
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#results_limit} attribute's value can be found in the {@link
         * #com_facebook_place_picker_fragment} array.
         */
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#search_text} attribute's value can be found in the {@link
         * #com_facebook_place_picker_fragment} array.
         */
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#show_search_box} attribute's value can be found in the {@link
         * #com_facebook_place_picker_fragment} array.
         */
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#is_cropped} attribute's value can be found in the {@link
         * #com_facebook_profile_picture_view} array.
         */
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        /**
         * <p>This symbol is the offset where the {@link
         * io.kam.app.R.attr#preset_size} attribute's value can be found in the {@link
         * #com_facebook_profile_picture_view} array.
         */
        public static final int com_facebook_profile_picture_view_preset_size = 0;

        static {
            AbsHListView = new int[]{
                    /* android:listSelector */ 0x010100fb,
                    /* android:drawSelectorOnTop */ 0x010100fc,
                    /* android:scrollingCache */ 0x010100fe,
                    /* android:cacheColorHint */ 0x01010101,
                    /* android:choiceMode */ 0x0101012b,
                    /* android:smoothScrollbar */ 0x01010231,
                    /* io.kam.app:stackFromRight */ 0x7f010004,
                    /* io.kam.app:transcriptMode */ 0x7f010005,
            };
            AdsAttrs = new int[]{
                    /* io.kam.app:adSize */ 0x7f010006,
                    /* io.kam.app:adSizes */ 0x7f010007,
                    /* io.kam.app:adUnitId */ 0x7f010008,
            };
            HListView = new int[]{
                    /* android:entries */ 0x010100b2,
                    /* android:divider */ 0x01010129,
                    /* io.kam.app:dividerWidth */ 0x7f010009,
                    /* io.kam.app:headerDividersEnabled */ 0x7f01000a,
                    /* io.kam.app:footerDividersEnabled */ 0x7f01000b,
                    /* io.kam.app:overScrollHeader */ 0x7f01000c,
                    /* io.kam.app:overScrollFooter */ 0x7f01000d,
                    /* io.kam.app:measureWithChild */ 0x7f01000e,
            };
            LoadingImageView = new int[]{
                    /* io.kam.app:imageAspectRatioAdjust */ 0x7f01000f,
                    /* io.kam.app:imageAspectRatio */ 0x7f010010,
                    /* io.kam.app:circleCrop */ 0x7f010011,
            };
            MapAttrs = new int[]{
                    /* io.kam.app:mapType */ 0x7f010012,
                    /* io.kam.app:cameraBearing */ 0x7f010013,
                    /* io.kam.app:cameraTargetLat */ 0x7f010014,
                    /* io.kam.app:cameraTargetLng */ 0x7f010015,
                    /* io.kam.app:cameraTilt */ 0x7f010016,
                    /* io.kam.app:cameraZoom */ 0x7f010017,
                    /* io.kam.app:liteMode */ 0x7f010018,
                    /* io.kam.app:uiCompass */ 0x7f010019,
                    /* io.kam.app:uiRotateGestures */ 0x7f01001a,
                    /* io.kam.app:uiScrollGestures */ 0x7f01001b,
                    /* io.kam.app:uiTiltGestures */ 0x7f01001c,
                    /* io.kam.app:uiZoomControls */ 0x7f01001d,
                    /* io.kam.app:uiZoomGestures */ 0x7f01001e,
                    /* io.kam.app:useViewLifecycle */ 0x7f01001f,
                    /* io.kam.app:zOrderOnTop */ 0x7f010020,
                    /* io.kam.app:uiMapToolbar */ 0x7f010021,
            };
            StickyListHeadersListView = new int[]{
                    /* android:scrollbarStyle */ 0x0101007f,
                    /* android:padding */ 0x010100d5,
                    /* android:paddingLeft */ 0x010100d6,
                    /* android:paddingTop */ 0x010100d7,
                    /* android:paddingRight */ 0x010100d8,
                    /* android:paddingBottom */ 0x010100d9,
                    /* android:scrollbars */ 0x010100de,
                    /* android:fadingEdgeLength */ 0x010100e0,
                    /* android:clipToPadding */ 0x010100eb,
                    /* android:listSelector */ 0x010100fb,
                    /* android:drawSelectorOnTop */ 0x010100fc,
                    /* android:scrollingCache */ 0x010100fe,
                    /* android:transcriptMode */ 0x01010100,
                    /* android:cacheColorHint */ 0x01010101,
                    /* android:divider */ 0x01010129,
                    /* android:dividerHeight */ 0x0101012a,
                    /* android:choiceMode */ 0x0101012b,
                    /* android:fastScrollEnabled */ 0x01010226,
                    /* android:overScrollMode */ 0x010102c1,
                    /* android:fastScrollAlwaysVisible */ 0x01010335,
                    /* android:requiresFadingEdge */ 0x010103a5,
                    /* io.kam.app:hasStickyHeaders */ 0x7f010022,
                    /* io.kam.app:isDrawingListUnderStickyHeader */ 0x7f010023,
            };
            WalletFragmentOptions = new int[]{
                    /* io.kam.app:appTheme */ 0x7f010024,
                    /* io.kam.app:environment */ 0x7f010025,
                    /* io.kam.app:fragmentStyle */ 0x7f010026,
                    /* io.kam.app:fragmentMode */ 0x7f010027,
            };
            WalletFragmentStyle = new int[]{
                    /* io.kam.app:buyButtonHeight */ 0x7f010028,
                    /* io.kam.app:buyButtonWidth */ 0x7f010029,
                    /* io.kam.app:buyButtonText */ 0x7f01002a,
                    /* io.kam.app:buyButtonAppearance */ 0x7f01002b,
                    /* io.kam.app:maskedWalletDetailsTextAppearance */ 0x7f01002c,
                    /* io.kam.app:maskedWalletDetailsHeaderTextAppearance */ 0x7f01002d,
                    /* io.kam.app:maskedWalletDetailsBackground */ 0x7f01002e,
                    /* io.kam.app:maskedWalletDetailsButtonTextAppearance */ 0x7f01002f,
                    /* io.kam.app:maskedWalletDetailsButtonBackground */ 0x7f010030,
                    /* io.kam.app:maskedWalletDetailsLogoTextColor */ 0x7f010031,
                    /* io.kam.app:maskedWalletDetailsLogoImageType */ 0x7f010032,
            };
            com_facebook_friend_picker_fragment = new int[]{
                    /* io.kam.app:multi_select */ 0x7f010033,
            };
            com_facebook_login_view = new int[]{
                    /* io.kam.app:confirm_logout */ 0x7f010034,
                    /* io.kam.app:fetch_user_info */ 0x7f010035,
                    /* io.kam.app:login_text */ 0x7f010036,
                    /* io.kam.app:logout_text */ 0x7f010037,
            };
            com_facebook_picker_fragment = new int[]{
                    /* io.kam.app:show_pictures */ 0x7f010038,
                    /* io.kam.app:extra_fields */ 0x7f010039,
                    /* io.kam.app:show_title_bar */ 0x7f01003a,
                    /* io.kam.app:title_text */ 0x7f01003b,
                    /* io.kam.app:done_button_text */ 0x7f01003c,
                    /* io.kam.app:title_bar_background */ 0x7f01003d,
                    /* io.kam.app:done_button_background */ 0x7f01003e,
            };
            com_facebook_place_picker_fragment = new int[]{
                    /* io.kam.app:radius_in_meters */ 0x7f01003f,
                    /* io.kam.app:results_limit */ 0x7f010040,
                    /* io.kam.app:search_text */ 0x7f010041,
                    /* io.kam.app:show_search_box */ 0x7f010042,
            };
            com_facebook_profile_picture_view = new int[]{
                    /* io.kam.app:preset_size */ 0x7f010043,
                    /* io.kam.app:is_cropped */ 0x7f010044,
            };
        }
    }
}
