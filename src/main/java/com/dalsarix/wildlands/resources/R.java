package com.dalsarix.wildlands.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_notifications = 2131165404;
        public static final int ic_notifications_small = 2131165405;

        private drawable() {
        }
    }

    public static final class string {
        public static final int com_crashlytics_android_build_id = 2131689529;
        public static final int google_api_key = 2131689701;
        public static final int google_app_id = 2131689702;
        public static final int google_sender_id = 2131689704;
        public static final int notification_title = 2131689747;

        private string() {
        }
    }
}
