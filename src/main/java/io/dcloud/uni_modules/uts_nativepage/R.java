package io.dcloud.uni_modules.uts_nativepage;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int appWidgetInnerRadius = 2130903098;

        public static int appWidgetPadding = 2130903099;

        public static int appWidgetRadius = 2130903100;

        public static int item_list_item_preview_title = 2130903605;

        public static int item_list_widget_module_title = 2130903606;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int btn_bg_color = 2131034152;

        public static int btn_text_color = 2131034153;

        public static int light_blue_200 = 2131034236;

        public static int light_blue_50 = 2131034237;

        public static int light_blue_600 = 2131034238;

        public static int light_blue_900 = 2131034239;

        public static int main_text_color = 2131034558;

        public static int second_text_color = 2131034732;

        public static int white = 2131034775;

        public static int widget_bg_color = 2131034776;
    }

    public static final class dimen {
        private dimen() {}

        public static int widget_margin = 2131100261;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_selector = 2131165283;

        public static int empty_selector = 2131165381;

        public static int ic_launcher_background = 2131165390;

        public static int ic_launcher_foreground = 2131165391;

        public static int icon14 = 2131165400;

        public static int icon34 = 2131165401;

        public static int icon39 = 2131165402;

        public static int itemlist_widget_preview = 2131165410;

        public static int refresh = 2131165460;

        public static int widget_bg = 2131165525;
    }

    public static final class id {
        private id() {}

        public static int appwidget_list_item = 2131230813;

        public static int item_list_check_transparent_overlay = 2131231133;

        public static int item_list_container = 2131231134;

        public static int item_list_item_check_icon = 2131231135;

        public static int item_list_item_checked_icon = 2131231136;

        public static int item_list_item_right = 2131231137;

        public static int item_list_item_title = 2131231138;

        public static int item_list_login_btn = 2131231139;

        public static int item_list_module_head_refresh_icon = 2131231140;

        public static int item_list_module_head_refresh_icon_transparent_overlay = 2131231141;

        public static int item_list_module_head_refresh_icon_wrap = 2131231142;

        public static int item_list_module_head_setting_icon = 2131231143;

        public static int item_list_module_head_setting_icon_transparent_overlay = 2131231144;

        public static int item_list_module_head_setting_icon_wrap = 2131231145;

        public static int item_list_wait_login = 2131231146;

        public static int item_list_wait_settings = 2131231147;

        public static int item_list_widget_module_date = 2131231148;

        public static int item_list_widget_module_head = 2131231149;

        public static int item_list_widget_module_title = 2131231150;
    }

    public static final class layout {
        private layout() {}

        public static int empty_layout = 2131427413;

        public static int item_list_widget_list_item = 2131427430;

        public static int item_list_widget_module_head_layout = 2131427431;

        public static int item_list_widget_preview = 2131427432;

        public static int item_list_widget_provider = 2131427433;
    }

    public static final class string {
        private string() {}

        public static int add_widget = 2131755035;

        public static int app_name = 2131755085;

        public static int app_widget_description = 2131755086;

        public static int appwidget_text = 2131755088;

        public static int widget_login_btn_text = 2131755572;

        public static int widget_login_guide_tip = 2131755573;

        public static int widget_settings_guide_tip = 2131755574;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_MyApplication = 2131820657;

        public static int Theme_MyApplication = 2131821184;

        public static int Theme_MyApplication_AppWidgetContainer = 2131821185;

        public static int Theme_MyApplication_AppWidgetContainerParent = 2131821186;

        public static int Widget_MyApplication_AppWidget_Container = 2131821636;

        public static int Widget_MyApplication_AppWidget_InnerView = 2131821637;

        public static int Widget_MyApplication_ItemList_Preview1 = 2131821638;

        public static int Widget_MyApplication_ItemList_Preview2 = 2131821639;

        public static int Widget_MyApplication_ItemList_Preview3 = 2131821640;

        public static int Widget_MyApplication_ItemList_Preview4 = 2131821641;

        public static int Widget_MyApplication_ItemList_Preview5 = 2131821642;

        public static int Widget_MyApplication_ItemList_Widget_Normal = 2131821643;

        public static int Widget_MyApplication_ItemList_Widget_Preview = 2131821644;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AppWidgetAttrs = {2130903098, 2130903099, 2130903100};

        public static int AppWidgetAttrs_appWidgetInnerRadius = 0;

        public static int AppWidgetAttrs_appWidgetPadding = 1;

        public static int AppWidgetAttrs_appWidgetRadius = 2;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int item_list_widget_info = 2131951621;
    }
}
