package com.jaldanex.umbra;

public final class R {
    private R() {
    }

    public static final class array {
        public static int connect_fun_tips = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int accent2 = 0x7f06001a;
        public static int accent_dim = 0x7f06001b;
        public static int bad = 0x7f060024;
        public static int bg0 = 0x7f060025;
        public static int bg1 = 0x7f060026;
        public static int ink = 0x7f060065;
        public static int input = 0x7f060066;
        public static int line = 0x7f060067;
        public static int muted = 0x7f0602f6;
        public static int ok = 0x7f0602f9;
        public static int on_accent = 0x7f0602fa;
        public static int panel = 0x7f0602fb;

        private color() {
        }
    }

    public static final class dimen {
        public static int brand_by_text = 0x7f070052;
        public static int brand_text = 0x7f070053;
        public static int btn_chip_pad_h = 0x7f070054;
        public static int btn_chip_pad_v = 0x7f070055;
        public static int btn_min_height = 0x7f070056;
        public static int btn_pad_h = 0x7f070057;
        public static int btn_pad_v = 0x7f070058;
        public static int btn_text = 0x7f070059;
        public static int btn_text_min = 0x7f07005a;
        public static int creds_input_height = 0x7f070066;
        public static int drawer_pad = 0x7f07009a;
        public static int hero_pad = 0x7f07009e;
        public static int home_pad = 0x7f0700a6;
        public static int meta_text = 0x7f070253;
        public static int notif_list_max_height = 0x7f07031a;
        public static int panel_pad = 0x7f07032a;
        public static int profiles_max_height = 0x7f07032b;
        public static int row_gap = 0x7f07032c;
        public static int section_label = 0x7f07032d;
        public static int section_pad = 0x7f07032e;
        public static int status_sub = 0x7f07032f;
        public static int status_title = 0x7f070330;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_button_accent_ghost = 0x7f080079;
        public static int bg_button_ghost = 0x7f08007a;
        public static int bg_button_primary = 0x7f08007b;
        public static int bg_dot = 0x7f08007c;
        public static int bg_dot_bad = 0x7f08007d;
        public static int bg_dot_ok = 0x7f08007e;
        public static int bg_input = 0x7f08007f;
        public static int bg_panel = 0x7f080080;
        public static int bg_profile = 0x7f080081;
        public static int bg_profile_active = 0x7f080082;
        public static int bg_tv_button_ghost = 0x7f080083;
        public static int bg_tv_button_primary = 0x7f080084;
        public static int bg_tv_check = 0x7f080085;
        public static int bg_tv_focus_ring = 0x7f080086;
        public static int bg_tv_input = 0x7f080087;
        public static int bg_tv_panel_focus = 0x7f080088;
        public static int bg_tv_profile = 0x7f080089;
        public static int bg_tv_profile_active = 0x7f08008a;
        public static int bg_window = 0x7f08008b;
        public static int ic_launcher_foreground = 0x7f0800a3;
        public static int ic_stat_umbra = 0x7f0800ac;
        public static int tv_banner = 0x7f0800f9;

        private drawable() {
        }
    }

    public static final class id {
        public static int aboutText = 0x7f09000e;
        public static int actionDock = 0x7f090031;
        public static int activeMeta = 0x7f090047;
        public static int addButton = 0x7f09004a;
        public static int addBypassAppButton = 0x7f09004b;
        public static int addBypassSiteButton = 0x7f09004c;
        public static int alwaysOnVpnButton = 0x7f090052;
        public static int autoConnectCheck = 0x7f09005e;
        public static int batteryButton = 0x7f090061;
        public static int bypassAppsList = 0x7f09006c;
        public static int bypassSiteInput = 0x7f09006d;
        public static int bypassSitesList = 0x7f09006e;
        public static int cabinetButton = 0x7f09006f;
        public static int cabinetSettingsButton = 0x7f090070;
        public static int checkUpdatesCheck = 0x7f09007d;
        public static int closeSettingsButton = 0x7f090086;
        public static int credsInput = 0x7f090095;
        public static int deviceHints = 0x7f0900a6;
        public static int devicesButton = 0x7f0900a7;
        public static int diagOptInCheck = 0x7f0900a8;
        public static int errorText = 0x7f0900c7;
        public static int fileButton = 0x7f0900cd;
        public static int hideImportButton = 0x7f0900e7;
        public static int homeRoot = 0x7f0900ec;
        public static int homeScroll = 0x7f0900ed;
        public static int importBox = 0x7f0900f7;
        public static int importButton = 0x7f0900f8;
        public static int infoMeta = 0x7f0900fc;
        public static int infoToggle = 0x7f0900fd;
        public static int notifEmpty = 0x7f090159;
        public static int notifList = 0x7f09015a;
        public static int notifMore = 0x7f09015b;
        public static int notifScroll = 0x7f09015c;
        public static int notifyCabinetCheck = 0x7f090160;
        public static int pasteButton = 0x7f09017c;
        public static int pasteHomeButton = 0x7f09017d;
        public static int pasteInImportButton = 0x7f09017e;
        public static int profileActions = 0x7f090187;
        public static int profileDelete = 0x7f090188;
        public static int profileLabel = 0x7f090189;
        public static int profileServer = 0x7f09018a;
        public static int profilesEmpty = 0x7f09018b;
        public static int profilesList = 0x7f09018c;
        public static int profilesScroll = 0x7f09018d;
        public static int reconnectCheck = 0x7f090192;
        public static int refreshNotifsButton = 0x7f090194;
        public static int ruDirectCheck = 0x7f09019d;
        public static int ruDirectSplitPanel = 0x7f09019e;
        public static int scanQrButton = 0x7f0901a3;
        public static int settingsButton = 0x7f0901b7;
        public static int settingsDrawer = 0x7f0901b8;
        public static int settingsScrim = 0x7f0901b9;
        public static int statusDot = 0x7f0901db;
        public static int statusSub = 0x7f0901dc;
        public static int statusTitle = 0x7f0901dd;
        public static int toggleButton = 0x7f090206;
        public static int updateBanner = 0x7f090219;
        public static int versionText = 0x7f09021b;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_tv_main = 0x7f0c001d;
        public static int include_profile_actions = 0x7f0c0030;
        public static int include_settings_drawer = 0x7f0c0031;
        public static int include_tv_settings_drawer = 0x7f0c0032;
        public static int item_profile = 0x7f0c0033;
        public static int item_tv_profile = 0x7f0c0034;
        public static int settings_drawer_content = 0x7f0c0071;
        public static int settings_tv_drawer_content = 0x7f0c0072;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int active_badge = 0x7f11001b;
        public static int add_profile = 0x7f11001c;
        public static int app_name = 0x7f11001e;
        public static int battery_prompt_allow = 0x7f110021;
        public static int battery_prompt_body = 0x7f110022;
        public static int battery_prompt_later = 0x7f110023;
        public static int battery_prompt_title = 0x7f110024;
        public static int brand = 0x7f11002b;
        public static int brand_by = 0x7f11002c;
        public static int cabinet = 0x7f11002d;
        public static int cabinet_url = 0x7f11002e;
        public static int connect = 0x7f11003a;
        public static int creds_hint = 0x7f11003b;
        public static int delete = 0x7f11003d;
        public static int devices = 0x7f11003e;
        public static int diag_prompt_body = 0x7f11003f;
        public static int diag_prompt_no = 0x7f110040;
        public static int diag_prompt_title = 0x7f110041;
        public static int diag_prompt_yes = 0x7f110042;
        public static int disconnect = 0x7f110043;
        public static int err_camera_denied = 0x7f110044;
        public static int err_clipboard_empty = 0x7f110045;
        public static int err_clipboard_too_large = 0x7f110046;
        public static int err_delete_active_connected = 0x7f110047;
        public static int err_qr_unreadable = 0x7f110048;
        public static int err_ru_direct_while_connected = 0x7f110049;
        public static int err_switch_while_connected = 0x7f11004a;
        public static int footer_hint = 0x7f110050;
        public static int hide = 0x7f110051;
        public static int import_creds = 0x7f110054;
        public static int import_file = 0x7f110055;
        public static int meta_dns = 0x7f110086;
        public static int meta_ip = 0x7f110087;
        public static int meta_name = 0x7f110088;
        public static int meta_server = 0x7f110089;
        public static int meta_since = 0x7f11008a;
        public static int meta_status = 0x7f11008b;
        public static int no_profiles = 0x7f1100ca;
        public static int notif_cabinet_channel = 0x7f1100cb;
        public static int notif_cabinet_channel_desc = 0x7f1100cc;
        public static int notification_channel = 0x7f1100cd;
        public static int notification_disconnect = 0x7f1100ce;
        public static int notification_text = 0x7f1100cf;
        public static int notification_title = 0x7f1100d0;
        public static int paste_clipboard = 0x7f1100d2;
        public static int paste_hint = 0x7f1100d3;
        public static int peer_warning = 0x7f1100d8;
        public static int ru_direct_apps_add = 0x7f1100d9;
        public static int ru_direct_apps_add_manual = 0x7f1100da;
        public static int ru_direct_apps_hint = 0x7f1100db;
        public static int ru_direct_apps_preset_tag = 0x7f1100dc;
        public static int ru_direct_apps_remove = 0x7f1100dd;
        public static int ru_direct_apps_title = 0x7f1100de;
        public static int ru_direct_cancel = 0x7f1100df;
        public static int ru_direct_empty_apps = 0x7f1100e0;
        public static int ru_direct_empty_sites = 0x7f1100e1;
        public static int ru_direct_hint = 0x7f1100e2;
        public static int ru_direct_ok = 0x7f1100e3;
        public static int ru_direct_pick_apps_title = 0x7f1100e4;
        public static int ru_direct_pkg_invalid = 0x7f1100e5;
        public static int ru_direct_site_invalid = 0x7f1100e6;
        public static int ru_direct_sites_add = 0x7f1100e7;
        public static int ru_direct_sites_hint = 0x7f1100e8;
        public static int ru_direct_sites_input_hint = 0x7f1100e9;
        public static int ru_direct_sites_preset_summary = 0x7f1100ea;
        public static int ru_direct_sites_title = 0x7f1100eb;
        public static int ru_direct_title = 0x7f1100ec;
        public static int scan_qr = 0x7f1100ed;
        public static int scan_qr_prompt = 0x7f1100ee;
        public static int section_active = 0x7f1100f3;
        public static int section_info = 0x7f1100f4;
        public static int section_profiles = 0x7f1100f5;
        public static int section_profiles_tv = 0x7f1100f6;
        public static int server_unset = 0x7f1100f7;
        public static int settings = 0x7f1100f8;
        public static int settings_about_fmt = 0x7f1100f9;
        public static int settings_always_on_vpn = 0x7f1100fa;
        public static int settings_auto_connect = 0x7f1100fb;
        public static int settings_auto_connect_hint = 0x7f1100fc;
        public static int settings_background_tip = 0x7f1100fd;
        public static int settings_badge_fmt = 0x7f1100fe;
        public static int settings_battery = 0x7f1100ff;
        public static int settings_check_updates = 0x7f110100;
        public static int settings_check_updates_hint = 0x7f110101;
        public static int settings_close = 0x7f110102;
        public static int settings_device = 0x7f110103;
        public static int settings_diag_opt_in = 0x7f110104;
        public static int settings_diag_opt_in_hint = 0x7f110105;
        public static int settings_lead = 0x7f110106;
        public static int settings_notifs_empty = 0x7f110107;
        public static int settings_notifs_more = 0x7f110108;
        public static int settings_notifs_refresh = 0x7f110109;
        public static int settings_notifs_title = 0x7f11010a;
        public static int settings_notify_cabinet = 0x7f11010b;
        public static int settings_notify_cabinet_hint = 0x7f11010c;
        public static int settings_open_system_fail = 0x7f11010d;
        public static int settings_reconnect = 0x7f11010e;
        public static int settings_reconnect_hint = 0x7f11010f;
        public static int settings_title = 0x7f110110;
        public static int status_connected = 0x7f110114;
        public static int status_connecting = 0x7f110115;
        public static int status_disconnected = 0x7f110116;
        public static int status_disconnecting = 0x7f110117;
        public static int status_error = 0x7f110118;
        public static int status_sub_connected_tip = 0x7f110119;
        public static int status_sub_connecting = 0x7f11011a;
        public static int status_sub_empty = 0x7f11011b;
        public static int status_sub_ready = 0x7f11011c;
        public static int subtitle = 0x7f11011d;
        public static int subtitle_tv = 0x7f11011e;
        public static int toast_pasted = 0x7f11011f;
        public static int toast_saved = 0x7f110120;
        public static int update_available_fmt = 0x7f110121;
        public static int version_fmt = 0x7f110122;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Umbra = 0x7f120274;
        public static int Theme_Umbra_Tv = 0x7f120275;
        public static int Widget_Umbra_Button = 0x7f120468;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f140000;

        private xml() {
        }
    }
}
