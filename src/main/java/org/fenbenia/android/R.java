package org.fenbenia.android;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int launch_light_bars = 0x7f010000;

        private bool() {
        }
    }

    public static final class color {
        public static int launch_canvas = 0x7f020000;
        public static int launcher_background = 0x7f020001;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_logo = 0x7f030000;
        public static int ic_app = 0x7f030001;
        public static int launcher_foreground = 0x7f030002;
        public static int notification_logo = 0x7f030003;

        private drawable() {
        }
    }

    public static final class string {
        public static int android_operation_unknown = 0x7f050000;
        public static int applications_all = 0x7f050001;
        public static int applications_capability = 0x7f050002;
        public static int applications_excluded = 0x7f050003;
        public static int applications_guard_routing = 0x7f050004;
        public static int applications_guard_rules = 0x7f050005;
        public static int applications_icon_directory = 0x7f050006;
        public static int applications_icon_failed = 0x7f050007;
        public static int applications_invalid_mode = 0x7f050008;
        public static int applications_only = 0x7f050009;
        public static int applications_permission_expired = 0x7f05000a;
        public static int applications_permission_settings = 0x7f05000b;
        public static int applications_removed = 0x7f05000c;
        public static int applications_save_failed = 0x7f05000d;
        public static int applications_select_one = 0x7f05000e;
        public static int cancel = 0x7f05000f;
        public static int core_directory_failed = 0x7f050010;
        public static int core_not_started = 0x7f050011;
        public static int core_restore_missing = 0x7f050012;
        public static int core_start_first = 0x7f050013;
        public static int export_complete = 0x7f050014;
        public static int export_expired = 0x7f050015;
        public static int export_failed = 0x7f050016;
        public static int export_in_progress = 0x7f050017;
        public static int export_open_failed = 0x7f050018;
        public static int export_write_failed = 0x7f050019;
        public static int import_default_name = 0x7f05001a;
        public static int import_failed = 0x7f05001b;
        public static int import_in_progress = 0x7f05001c;
        public static int import_read_failed = 0x7f05001d;
        public static int import_request_invalid = 0x7f05001e;
        public static int import_too_large = 0x7f05001f;
        public static int link_open_failed = 0x7f050020;
        public static int link_scheme = 0x7f050021;
        public static int mode_direct = 0x7f050022;
        public static int mode_global = 0x7f050023;
        public static int mode_rule = 0x7f050024;
        public static int mode_unknown = 0x7f050025;
        public static int network_info_pending = 0x7f050026;
        public static int node_unknown = 0x7f050027;
        public static int notification_application_message = 0x7f050028;
        public static int notification_application_unavailable = 0x7f050029;
        public static int notification_critical_channel = 0x7f05002a;
        public static int notification_critical_message = 0x7f05002b;
        public static int notification_critical_title = 0x7f05002c;
        public static int notification_disabled = 0x7f05002d;
        public static int notification_host_unavailable = 0x7f05002e;
        public static int notification_invalid_content = 0x7f05002f;
        public static int notification_invalid_type = 0x7f050030;
        public static int notification_permission = 0x7f050031;
        public static int notification_permission_denied = 0x7f050032;
        public static int notification_protection_channel = 0x7f050033;
        public static int notification_protection_disabled = 0x7f050034;
        public static int notification_recovery_channel = 0x7f050035;
        public static int notification_recovery_message = 0x7f050036;
        public static int notification_recovery_title = 0x7f050037;
        public static int notification_send_failed = 0x7f050038;
        public static int notification_test_message = 0x7f050039;
        public static int protection_active = 0x7f05003a;
        public static int protection_disconnect = 0x7f05003b;
        public static int protection_error = 0x7f05003c;
        public static int protection_recovery_cleanup_incomplete = 0x7f05003d;
        public static int protection_recovery_commit_failed = 0x7f05003e;
        public static int protection_recovery_record_invalid = 0x7f05003f;
        public static int protection_settings_large = 0x7f050040;
        public static int protection_title = 0x7f050041;
        public static int protection_unconfirmed = 0x7f050042;
        public static int theme_import_too_large = 0x7f050043;
        public static int update_allow_install = 0x7f050044;
        public static int update_continue = 0x7f050045;
        public static int update_downgrade = 0x7f050046;
        public static int update_install_message = 0x7f050047;
        public static int update_install_title = 0x7f050048;
        public static int update_invalid_package = 0x7f050049;
        public static int update_launch_failed = 0x7f05004a;
        public static int update_permission_missing = 0x7f05004b;
        public static int update_same_version = 0x7f05004c;
        public static int update_wrong_architecture = 0x7f05004d;
        public static int update_wrong_signature = 0x7f05004e;
        public static int vpn_authorization_cancelled_short = 0x7f05004f;
        public static int vpn_authorization_open_failed = 0x7f050050;
        public static int vpn_authorization_pending = 0x7f050051;
        public static int vpn_cancelled = 0x7f050052;
        public static int vpn_channel = 0x7f050053;
        public static int vpn_connected = 0x7f050054;
        public static int vpn_connecting = 0x7f050055;
        public static int vpn_disconnected = 0x7f050056;
        public static int vpn_establish_denied = 0x7f050057;
        public static int vpn_guard_restore_failed = 0x7f050058;
        public static int vpn_permission_expired = 0x7f050059;
        public static int vpn_permission_revoked = 0x7f05005a;
        public static int vpn_plan_save_failed = 0x7f05005b;
        public static int vpn_rebuild_preserved = 0x7f05005c;
        public static int vpn_rebuild_preserved_detail = 0x7f05005d;
        public static int vpn_recovery_timeout = 0x7f05005e;
        public static int vpn_restore_failed = 0x7f05005f;
        public static int vpn_route_pending = 0x7f050060;
        public static int vpn_start_failed = 0x7f050061;
        public static int vpn_wait_before_save = 0x7f050062;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int ClientBase = 0x7f060000;
        public static int ClientDark = 0x7f060001;
        public static int ClientDarkBase = 0x7f060002;
        public static int ClientLight = 0x7f060003;
        public static int ClientTheme = 0x7f060004;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f070000;

        private xml() {
        }
    }
}
