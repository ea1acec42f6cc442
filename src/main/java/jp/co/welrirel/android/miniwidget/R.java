package jp.co.welrirel.android.miniwidget;

/** AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class R {
	public static final class attr {
		public static final int AppIndex = 0x7f010005;
		public static final int BackgroundType = 0x7f010001;
		public static final int ClassName = 0x7f010004;
		public static final int Index = 0x7f010002;
		public static final int PackageName = 0x7f010003;
		public static final int Title = 0x7f010000;
	}
	public static final class id {
		public static final int appWidgetLayout = 0x7f0a0008;
		public static final int btn1 = 0x7f0a0000;
		public static final int btn2 = 0x7f0a0001;
		public static final int buttonCancel = 0x7f0a000a;
		public static final int buttonDelete = 0x7f0a000b;
		public static final int checkBox = 0x7f0a0005;
		public static final int close_btn = 0x7f0a0012;
		public static final int contents = 0x7f0a0006;
		public static final int contents_area = 0x7f0a000d;
		public static final int drag_area = 0x7f0a000e;
		public static final int icon = 0x7f0a0015;
		public static final int listView = 0x7f0a0004;
		public static final int main_layout = 0x7f0a000c;
		public static final int menu_btn = 0x7f0a0011;
		public static final int multi_main_layout = 0x7f0a0007;
		public static final int option_btn_layout = 0x7f0a0017;
		public static final int option_layout = 0x7f0a0013;
		public static final int option_list = 0x7f0a0014;
		public static final int radioButton = 0x7f0a0003;
		public static final int restore_btn = 0x7f0a0010;
		public static final int setting_layout = 0x7f0a0009;
		public static final int title = 0x7f0a0002;
		public static final int title_txt = 0x7f0a0016;
		public static final int titlebar = 0x7f0a000f;
		public static final int widget_dims = 0x7f0a001a;
		public static final int widget_list_content_gridview = 0x7f0a001c;
		public static final int widget_list_view_root = 0x7f0a001b;
		public static final int widget_name = 0x7f0a0019;
		public static final int widget_preview = 0x7f0a0018;
	}
	public static final class drawable {
		public static final int bg_drag_and_drop = 0x7f020000;
		public static final int btn_default = 0x7f020001;
		public static final int btn_item_selector = 0x7f020002;
		public static final int checkbox_selector = 0x7f020003;
		public static final int content_setting_list_item_selector = 0x7f020004;
		public static final int dummy_option_btn = 0x7f020005;
		public static final int dummy_option_btn_touch = 0x7f020006;
		public static final int dummy_select_btn = 0x7f020007;
		public static final int dummy_select_btn_focus = 0x7f020008;
		public static final int dummy_select_btn_touch = 0x7f020009;
		public static final int ic_launcher = 0x7f02000a;
		public static final int ic_stat_miniapp = 0x7f02000b;
		public static final int mini_bg_bace = 0x7f02000c;
		public static final int mini_bg_bace_scale = 0x7f02000d;
		public static final int mini_bg_puru_menu_widget = 0x7f02000e;
		public static final int mini_bg_title = 0x7f02000f;
		public static final int mini_bg_top = 0x7f020010;
		public static final int mini_bg_widget_black = 0x7f020011;
		public static final int mini_bg_widget_clear = 0x7f020012;
		public static final int mini_bg_widget_white = 0x7f020013;
		public static final int mini_btn_focus = 0x7f020014;
		public static final int mini_btn_normal = 0x7f020015;
		public static final int mini_btn_pressed = 0x7f020016;
		public static final int mini_btn_puru_menu = 0x7f020017;
		public static final int mini_btn_puru_menu_focus = 0x7f020018;
		public static final int mini_btn_puru_menu_pressed = 0x7f020019;
		public static final int mini_btn_titlebar_app = 0x7f02001a;
		public static final int mini_btn_titlebar_app_focus = 0x7f02001b;
		public static final int mini_btn_titlebar_app_pressed = 0x7f02001c;
		public static final int mini_btn_titlebar_close = 0x7f02001d;
		public static final int mini_btn_titlebar_close_focus = 0x7f02001e;
		public static final int mini_btn_titlebar_close_pressed = 0x7f02001f;
		public static final int mini_btn_titlebar_menu = 0x7f020020;
		public static final int mini_btn_titlebar_menu_focus = 0x7f020021;
		public static final int mini_btn_titlebar_menu_pressed = 0x7f020022;
		public static final int mini_btn_titlebar_restore = 0x7f020023;
		public static final int mini_btn_titlebar_restore_focus = 0x7f020024;
		public static final int mini_btn_titlebar_restore_pressed = 0x7f020025;
		public static final int mini_divider__puru_menu = 0x7f020026;
		public static final int mini_divider_carender = 0x7f020027;
		public static final int mini_ic_carender_check_off = 0x7f020028;
		public static final int mini_ic_carender_check_on = 0x7f020029;
		public static final int mini_ic_puru_add = 0x7f02002a;
		public static final int mini_ic_puru_close = 0x7f02002b;
		public static final int mini_ic_puru_del = 0x7f02002c;
		public static final int mini_ic_puru_mini = 0x7f02002d;
		public static final int mini_ic_puru_switch = 0x7f02002e;
		public static final int mini_ic_quick = 0x7f02002f;
		public static final int mini_ic_resize = 0x7f020030;
		public static final int mini_ic_widget_folder = 0x7f020031;
		public static final int mini_ic_widget_puru_radio_off = 0x7f020032;
		public static final int mini_ic_widget_puru_radio_on = 0x7f020033;
		public static final int mini_ic_widget_puru_radio_selector = 0x7f020034;
		public static final int option_item_selector = 0x7f020035;
		public static final int option_item_selector_app = 0x7f020036;
		public static final int option_item_selector_close = 0x7f020037;
		public static final int option_item_selector_menu = 0x7f020038;
		public static final int option_item_selector_restore = 0x7f020039;
		public static final int optionlist_item_selector = 0x7f02003a;
		public static final int resizebackground = 0x7f02003b;
		public static final int titlebackground = 0x7f02003c;
		public static final int widget_list_grid_selector = 0x7f02003d;
		public static final int widgetlist_widget_cell = 0x7f02003e;
		public static final int widgetlist_widget_cell_focused = 0x7f02003f;
		public static final int widgetlist_widget_cell_forcused_touch = 0x7f020040;
		public static final int widgetlist_widget_cell_touch = 0x7f020041;
	}
	public static final class dimen {
		public static final int background_settings_list_height = 0x7f080031;
		public static final int background_settings_list_width = 0x7f080030;
		public static final int backgroundsettingsitem_radiobtn_margin_right = 0x7f08003c;
		public static final int backgroundsettingsitem_title_left_margin = 0x7f08003a;
		public static final int backgroundsettingsitem_title_textsize = 0x7f08003b;
		public static final int backgroundsettingslist_divider_height = 0x7f08003d;
		public static final int cell_height = 0x7f080054;
		public static final int cell_width = 0x7f080053;
		/** コンテンツエリアの下マージン */
		public static final int content_bottom_margin = 0x7f08000a;
		/** コンテンツエリアの高さ */
		public static final int content_height = 0x7f080007;
		/** コンテンツエリアの左マージン */
		public static final int content_left_margin = 0x7f080008;
		/** コンテンツエリアの枠幅 */
		public static final int content_outline = 0x7f08000b;
		/** コンテンツエリアの右マージン */
		public static final int content_right_margin = 0x7f080009;
		/** コンテンツエリアの上マージン */
		public static final int content_top_margin = 0x7f080024;
		public static final int content_touchable_in_size = 0x7f080001;
		public static final int content_touchable_size = 0x7f080000;
		/** コンテンツエリアの幅 */
		public static final int content_width = 0x7f080006;
		/** コンテンツエリア上マージン */
		public static final int contents_top_margin = 0x7f080021;
		public static final int contentssettinglayout_cencelbtn_height = 0x7f080041;
		public static final int contentssettinglayout_cencelbtn_textsize = 0x7f080042;
		public static final int contentssettinglayout_cencelbtn_width = 0x7f080040;
		public static final int contentssettinglayout_delbtn_height = 0x7f080044;
		public static final int contentssettinglayout_delbtn_textsize = 0x7f080045;
		public static final int contentssettinglayout_delbtn_width = 0x7f080043;
		public static final int contentssettinglayout_list_divider_height = 0x7f08003f;
		public static final int contentssettinglayout_list_height = 0x7f08003e;
		/** ドラッグ＆ドロップベースのマージン */
		public static final int dragdrop_base_margin = 0x7f08002d;
		/** メインレイアウトの上マージン */
		public static final int main_layout_margin_top = 0x7f08002e;
		/** 表示可能な最小枠サイズ */
		public static final int min_visible_area_size = 0x7f08002f;
		/** 最小化ボタンの高さ */
		public static final int minimize_height = 0x7f08001e;
		/** 最小化ボタンの幅 */
		public static final int minimize_width = 0x7f08001d;
		/** オプションメニューの下マージン */
		public static final int option_bottom_margin = 0x7f080016;
		/** オプションメニューの各項目の高さ */
		public static final int option_button_height = 0x7f080018;
		/** オプションメニュー右ボタンの右マージン */
		public static final int option_button_right_margin = 0x7f080027;
		/** オプションメニューの各項目の幅 */
		public static final int option_button_width = 0x7f080017;
		/** オプションメニューの高さ */
		public static final int option_height = 0x7f080010;
		/** オプションメニューの高さ */
		public static final int option_height_short = 0x7f080011;
		public static final int option_icon_height = 0x7f08001a;
		public static final int option_icon_left_margin = 0x7f080028;
		public static final int option_icon_right_margin = 0x7f080029;
		public static final int option_icon_width = 0x7f080019;
		/** オプションメニューの左マージン */
		public static final int option_left_margin = 0x7f080014;
		public static final int option_list_width = 0x7f08002a;
		public static final int option_listitem_height = 0x7f080013;
		/** オプションメニューの各項目の幅 */
		public static final int option_listitem_width = 0x7f080012;
		/** プルダウンアイコンの高さ */
		public static final int option_pulldown_icon_height = 0x7f08001c;
		/** プルダウンアイコンの幅 */
		public static final int option_pulldown_icon_width = 0x7f08001b;
		/** オプションメニューの右マージン */
		public static final int option_right_margin = 0x7f080015;
		public static final int option_top_margin = 0x7f080026;
		/** オプションメニューの幅 */
		public static final int option_width = 0x7f08000f;
		public static final int optionbtn_restore_width = 0x7f080038;
		public static final int optionlist_list_divider_height = 0x7f080050;
		public static final int optionlistitem_textsize = 0x7f080051;
		public static final int reduction_height = 0x7f080020;
		/** 縮小ボタンの幅 */
		public static final int reduction_width = 0x7f08001f;
		public static final int resizeknob_height = 0x7f08002c;
		public static final int resizeknob_touchable_height = 0x7f080003;
		public static final int resizeknob_touchable_in_size = 0x7f080004;
		public static final int resizeknob_touchable_width = 0x7f080002;
		/** リサイズノブの幅 */
		public static final int resizeknob_width = 0x7f08002b;
		public static final int settinglistelement_cbox_height = 0x7f08004d;
		public static final int settinglistelement_cbox_right_margin = 0x7f08004e;
		public static final int settinglistelement_cbox_top_margin = 0x7f08004f;
		public static final int settinglistelement_cbox_width = 0x7f08004c;
		public static final int settinglistelement_height = 0x7f080046;
		public static final int settinglistelement_minheight = 0x7f080047;
		public static final int settinglistelement_title_height = 0x7f080048;
		public static final int settinglistelement_title_left_margin = 0x7f080049;
		public static final int settinglistelement_title_textsize = 0x7f08004b;
		public static final int settinglistelement_title_top_margin = 0x7f08004a;
		public static final int statusbar_height = 0x7f080005;
		/** アイコンのマージン幅 */
		public static final int thumbnail_icon_horizontal_gap = 0x7f080036;
		/** アイコンの内側エリアの高さ */
		public static final int thumbnail_icon_inner_frame_height = 0x7f080035;
		/** アイコンの内側エリアの幅 */
		public static final int thumbnail_icon_inner_frame_width = 0x7f080034;
		/** アイコンの外側エリアの高さ */
		public static final int thumbnail_icon_outer_frame_height = 0x7f080033;
		/** アイコンの外側エリアの幅 */
		public static final int thumbnail_icon_outer_frame_width = 0x7f080032;
		/** アイコンのマージン高さ */
		public static final int thumbnail_icon_vertical_gap = 0x7f080037;
		/** タイトルバーの高さ */
		public static final int title_height = 0x7f08000d;
		public static final int title_left_margin = 0x7f080025;
		public static final int title_txtsize = 0x7f08000e;
		/** タイトルバーの幅 */
		public static final int title_width = 0x7f08000c;
		public static final int total_height = 0x7f080023;
		public static final int total_width = 0x7f080022;
		/** ウィジェットリストアイテムの高さ */
		public static final int widget_list_item_height = 0x7f080055;
		/** ウィジェットリストアイテムの画像横位置調整 */
		public static final int widget_list_item_image_x_padding = 0x7f080057;
		/** ウィジェットリストアイテムの画像縦位置調整 */
		public static final int widget_list_item_image_y_padding = 0x7f080056;
		/** ウィジェットリストアイテムのテキストサイズ */
		public static final int widget_list_item_name_text_size = 0x7f080058;
		/** ウィジェットリストアイテムのサイズテキストサイズ */
		public static final int widget_list_item_size_text_size = 0x7f080059;
		/** ウィジェットリストアイテムのテキストの横位置調整 */
		public static final int widget_list_item_text_x_padding = 0x7f08005a;
		/** ウィジェットリストタイトルテキストサイズ */
		public static final int widget_list_title_text_size = 0x7f080052;
		public static final int widgetlistitem_text_widgh = 0x7f080039;
	}
	public static final class layout {
		public static final int activity_layout = 0x7f030000;
		public static final int background_settings_item_layout = 0x7f030001;
		public static final int background_settings_list_layout = 0x7f030002;
		public static final int content_setting_list_element = 0x7f030003;
		public static final int contents_layout = 0x7f030004;
		public static final int contents_main_layout = 0x7f030005;
		public static final int contents_setting_layout = 0x7f030006;
		public static final int drag_base_layout = 0x7f030007;
		public static final int drag_base_layout_resize = 0x7f030008;
		public static final int main_layout = 0x7f030009;
		public static final int option_button_layout = 0x7f03000a;
		public static final int option_layout = 0x7f03000b;
		public static final int option_listitem = 0x7f03000c;
		public static final int titlebar_layout = 0x7f03000d;
		public static final int widget_list_item = 0x7f03000e;
		public static final int widget_list_layout = 0x7f03000f;
	}
	public static final class string {
		public static final int option_menu_connection = 0x7f070006;
		public static final int option_menu_background_setting = 0x7f070007;
		public static final int app_name = 0x7f070003;
		public static final int app_title = 0x7f070004;
		public static final int option_menu_add_appwidget = 0x7f070005;
		public static final int option_menu_minimize = 0x7f070009;
		public static final int option_menu_delete_appwidget = 0x7f070008;
		public static final int option_menu_close = 0x7f07000a;
		/** コンテンツ設定画面：削除ボタン */
		public static final int contents_setting_layout_button_Delete = 0x7f07000e;
		/** コンテンツ設定画面：キャンセルボタン */
		public static final int contents_setting_layout_button_Cancel = 0x7f07000d;
		/** 画像取得失敗時文言 */
		public static final int image_cache_faild = 0x7f07000f;
		public static final int main_activity_start = 0x7f070010;
		public static final int main_activity_stop = 0x7f070011;
		/** TAG：view_status */
		public static final int viewcontrol_view_TAG_key_status = 0x7f070012;
		/** 通知用テキスト */
		public static final int notification_title = 0x7f070013;
		/** ウィジェットリストタイトル */
		public static final int widget_list_title = 0x7f070014;
		/** ウィジェットリストイメージ説明文 */
		public static final int widgetlist_image_description = 0x7f070015;
		public static final int pattern_white = 0x7f070000;
		public static final int pattern_black = 0x7f070001;
		public static final int pattern_clear = 0x7f070002;
		public static final int disable_add_appwidget = 0x7f07000c;
		public static final int close_for_all_delete_appwidget = 0x7f07000b;
		public static final int option_button_restore = 0x7f070016;
		public static final int option_button_menu = 0x7f070017;
	}
	public static final class style {
		public static final int AppTheme = 0x7f090000;
		public static final int ContentsSettingsButton = 0x7f090003;
		public static final int CustomCheckBox = 0x7f090002;
		public static final int MiniIconPuruRadioButton = 0x7f090001;
		public static final int WidgetListContentGridView = 0x7f090004;
	}
	public static final class styleable {
		public static final int[] Index = { 0x7f010000, 0x7f010001, 0x7f010002 };
		public static final int Index_BackgroundType = 1;
		public static final int Index_Index = 2;
		public static final int Index_Title = 0;
		public static final int[] Widget = { 0x7f010003, 0x7f010004, 0x7f010005 };
		public static final int Widget_AppIndex = 2;
		/** ウィジェットクラス名 */
		public static final int Widget_ClassName = 1;
		/** パッケージ名 */
		public static final int Widget_PackageName = 0;
	}
	public static final class xml {
		public static final int default_index_value_docomo = 0x7f050000;
		public static final int default_index_value_kddi = 0x7f050001;
		public static final int default_index_value_softbank = 0x7f050002;
		public static final int default_widget_value_docomo = 0x7f050003;
		public static final int default_widget_value_kddi = 0x7f050004;
		public static final int default_widget_value_softbank = 0x7f050005;
		public static final int widget_black_list = 0x7f050006;
	}
	public static final class array {
		public static final int default_index_value = 0x7f060000;
		public static final int default_widget_value = 0x7f060001;
	}
	public static final class anim {
		public static final int mini_close = 0x7f040000;
		public static final int mini_open = 0x7f040001;
	}
}
