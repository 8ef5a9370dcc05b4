package ru.dralevio.client;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int ic_princess_notification = 0x7f010001;

        private drawable() {
        }
    }

    public static final class string {
        public static int access_delete_failed = 0x7f020000;
        public static int access_restore_failed = 0x7f020001;
        public static int access_save_failed = 0x7f020002;
        public static int access_saved = 0x7f020003;
        public static int app_name = 0x7f020004;
        public static int expires_at = 0x7f020005;
        public static int loading = 0x7f020006;
        public static int access_expired = 0x7f020007;
        public static int access_expired_hint = 0x7f020008;
        public static int access_unverified = 0x7f020009;
        public static int connection_starting = 0x7f02000a;
        public static int vpn_consent_required = 0x7f02000b;
        public static int camera_unavailable = 0x7f02000c;
        public static int license_open_failed = 0x7f02000d;
        public static int link_cleared = 0x7f02000e;
        public static int access_placeholder = 0x7f02000f;
        public static int access_deleted = 0x7f020010;
        public static int link_cleared_on_close = 0x7f020011;
        public static int logo = 0x7f020012;
        public static int image_picker_failed = 0x7f020013;
        public static int qr_without_link = 0x7f020014;
        public static int qr_searching = 0x7f020015;
        public static int qr_not_found = 0x7f020016;
        public static int access_loading = 0x7f020017;
        public static int scanner_title = 0x7f020018;
        public static int scanner_hint = 0x7f020019;
        public static int scanner_close = 0x7f02001a;
        public static int scanner_no_camera_permission = 0x7f02001b;
        public static int scanner_camera_failed = 0x7f02001c;
        public static int scanner_camera_stopped = 0x7f02001d;
        public static int scanner_qr_without_link = 0x7f02001e;

        private string() {
        }
    }

    public static final class style {
        public static int DralevioTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f040000;
        public static int data_extraction_rules = 0x7f040001;

        private xml() {
        }
    }
}
