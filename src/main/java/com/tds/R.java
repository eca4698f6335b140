package com.tds;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int ttos_moment_in_bottom = 0x7f010015;
        public static final int ttos_moment_out_bottom = 0x7f010016;
        public static final int tds_common_slide_sheet_land_slide_in = 0x7f010011;
        public static final int tds_common_slide_sheet_land_slide_out = 0x7f010012;
        public static final int tds_common_slide_sheet_port_slide_in = 0x7f010013;
        public static final int tds_common_slide_sheet_port_slide_out = 0x7f010014;

        private anim() {
        }
    }

    public static final class color {
        public static final int ttos_moment_black = 0x7f040073;
        public static final int ttos_moment_font = 0x7f040074;
        public static final int ttos_moment_primary_color = 0x7f040075;
        public static final int ttos_moment_white = 0x7f040076;
        public static final int tapMomentBlack = 0x7f04006d;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ttos_moment_action_sheet = 0x7f0600c5;
        public static final int ttos_moment_alert_bg = 0x7f0600c6;
        public static final int ttos_moment_alert_close = 0x7f0600c7;
        public static final int ttos_moment_alert_negative_bg = 0x7f0600c8;
        public static final int ttos_moment_alert_positive_bg = 0x7f0600c9;
        public static final int ttos_moment_back = 0x7f0600ca;
        public static final int ttos_moment_close = 0x7f0600cb;
        public static final int ttos_moment_close_normal = 0x7f0600cc;
        public static final int ttos_moment_close_pressed = 0x7f0600cd;
        public static final int ttos_moment_download = 0x7f0600ce;
        public static final int ttos_moment_indicator_bg = 0x7f0600cf;
        public static final int ttos_moment_loading = 0x7f0600d0;
        public static final int ttos_moment_permission_close = 0x7f0600d1;
        public static final int ttos_moment_permission_top = 0x7f0600d2;
        public static final int bg_loading = 0x7f060059;
        public static final int cancel = 0x7f06005e;
        public static final int error_background = 0x7f060067;
        public static final int ic_refresh = 0x7f06006c;
        public static final int network_error = 0x7f060077;
        public static final int tds_common_permission_alert_bg = 0x7f0600be;
        public static final int tds_common_permission_close = 0x7f0600bf;
        public static final int tds_common_permission_negative_bg = 0x7f0600c0;
        public static final int tds_common_permission_positive_bg = 0x7f0600c1;
        public static final int tds_common_permission_top = 0x7f0600c2;

        private drawable() {
        }
    }

    public static final class id {
        public static final int close = 0x7f07004d;
        public static final int container = 0x7f070053;
        public static final int iv_alert_close = 0x7f070093;
        public static final int ll_container = 0x7f0700aa;
        public static final int ll_root = 0x7f0700ac;
        public static final int loading = 0x7f0700ae;
        public static final int moment_container = 0x7f0700bf;
        public static final int moment_fg_container = 0x7f0700c0;
        public static final int progress = 0x7f0700ed;
        public static final int root = 0x7f070106;
        public static final int sdk_fg_container = 0x7f07010d;
        public static final int taptap_sdk_container = 0x7f07013d;
        public static final int trickView = 0x7f07014d;
        public static final int tv_alert_content = 0x7f07014e;
        public static final int tv_alert_title = 0x7f07014f;
        public static final int tv_bottom_cancel = 0x7f070153;
        public static final int tv_negative = 0x7f07015b;
        public static final int tv_positive = 0x7f070163;
        public static final int web_container = 0x7f07017b;
        public static final int webview = 0x7f07017e;
        public static final int iv_permission_close = 0x7f070098;
        public static final int rl_permission_top = 0x7f070103;
        public static final int tds_common_tag_unhandled_key_event_manager = 0x7f07013e;
        public static final int tds_common_tag_unhandled_key_listeners = 0x7f07013f;
        public static final int tv_permission_content = 0x7f07015d;
        public static final int tv_permission_deny = 0x7f07015e;
        public static final int tv_permission_ok = 0x7f07015f;
        public static final int tv_permission_setting = 0x7f070160;
        public static final int tv_permission_title = 0x7f070161;
        public static final int v_divider = 0x7f07016e;

        private id() {
        }
    }

    public static final class layout {
        public static final int fragment_login = 0x7f090028;
        public static final int fragment_webview_login = 0x7f090029;
        public static final int sdk_activity_container = 0x7f090039;
        public static final int ttos_moment_activity_container = 0x7f09004b;
        public static final int ttos_moment_dialog_alert = 0x7f09004c;
        public static final int ttos_moment_dialog_bottom_sheet = 0x7f09004d;
        public static final int ttos_moment_fragment_moment = 0x7f09004e;
        public static final int tds_common_permission_forward_setting = 0x7f090048;
        public static final int tds_common_permission_reason = 0x7f090049;

        private layout() {
        }
    }

    public static final class style {
        public static final int AlertDialogStyle = 0x7f0c0002;
        public static final int BottomSheetStyle = 0x7f0c00a1;
        public static final int Theme_Tap_Light_NoActionBar = 0x7f0c010b;
        public static final int dialog = 0x7f0c0160;
        public static final int dialog_fragment_animation = 0x7f0c0162;
        public static final int tds_common_animation_slideSheetDialog_landscape = 0x7f0c0163;
        public static final int tds_common_animation_slideSheetDialog_portrait = 0x7f0c0164;
        public static final int tds_common_permission_dialog = 0x7f0c0165;

        private style() {
        }
    }
}
