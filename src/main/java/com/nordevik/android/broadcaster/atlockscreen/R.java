package com.nordevik.android.broadcaster.atlockscreen;

public final class R {

    public static final class array {
        public static final int display_off_init_delay = 0x7f050000;
        public static final int display_off_init_delay_vals = 0x7f050001;
        public static final int display_off_poll_interval = 0x7f050002;
        public static final int display_off_poll_interval_vals = 0x7f050003;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_stat_device_access_secure = 0x7f020001;
    }

    public static final class id {
        public static final int about_name = 0x7f0a0000;
        public static final int about_url = 0x7f0a0001;
        public static final int mnu_about = 0x7f0a0003;
        public static final int mnu_theme = 0x7f0a0002;
    }

    public static final class layout {
        public static final int about = 0x7f030000;
    }

    public static final class menu {
        public static final int settings_menu = 0x7f090000;
    }

    public static final class plurals {
        public static final int x_milliseconds = 0x7f060000;
        public static final int x_seconds = 0x7f060001;
        public static final int x_minutes = 0x7f060002;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int notification_ticker = 0x7f070001;
        public static final int notification_description = 0x7f070002;
        public static final int ui_enabled = 0x7f070003;
        public static final int ui_enabled_on = 0x7f070004;
        public static final int ui_enabled_off = 0x7f070005;
        public static final int ui_autostart = 0x7f070006;
        public static final int ui_autostart_on = 0x7f070007;
        public static final int ui_autostart_off = 0x7f070008;
        public static final int ui_display_off_enabled = 0x7f070009;
        public static final int ui_display_off_enabled_on = 0x7f07000a;
        public static final int ui_display_off_enabled_off = 0x7f07000b;
        public static final int ui_display_off_init_delay = 0x7f07000c;
        public static final int ui_display_off_poll_interval = 0x7f07000d;
        public static final int category_service = 0x7f07000e;
        public static final int category_copy_paste = 0x7f07000f;
        public static final int category_display_off = 0x7f070010;
        public static final int ui_copy_intent_action = 0x7f070011;
        public static final int ui_copy_intent_extra = 0x7f070012;
        public static final int ui_display_on_at_lockscreen = 0x7f070013;
        public static final int ui_display_on_not_locked = 0x7f070014;
        public static final int ui_is_keyguard_secure = 0x7f070015;
        public static final int intent_action_copied = 0x7f070016;
        public static final int intent_extra_copied = 0x7f070017;
        public static final int ui_poll_recommendation = 0x7f070018;
        public static final int theme_light = 0x7f070019;
        public static final int theme_dark = 0x7f07001a;
        public static final int dialog_title_theme = 0x7f07001b;
        public static final int menu_theme = 0x7f07001d;
        public static final int dialog_title_about = 0x7f07001c;
        public static final int menu_about = 0x7f07001e;
        public static final int about_url = 0x7f07001f;
        public static final int ui_display_off_at_lockscreen = 0x7f070020;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }

    public static final class xml {
        public static final int preferences = 0x7f040000;
    }
}
