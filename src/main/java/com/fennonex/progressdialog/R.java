package com.fennonex.progressdialog;

public final class R {
    private R() {}

    public static final class anim {
        public static final int spinner = 2130771986;

        private anim() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;

        private dimen() {}
    }

    public static final class drawable {
        public static final int beeding_progress_dialog_animation = 2131165338;
        public static final int beep00 = 2131165339;
        public static final int beep01 = 2131165340;
        public static final int beep02 = 2131165341;
        public static final int beep03 = 2131165342;
        public static final int find00 = 2131165524;
        public static final int find01 = 2131165525;
        public static final int find02 = 2131165526;
        public static final int find03 = 2131165527;
        public static final int find04 = 2131165528;
        public static final int find05 = 2131165529;
        public static final int find_progress_dialog_animation = 2131165530;
        public static final int progress_custom_bg = 2131165852;
        public static final int spinner_0 = 2131165953;
        public static final int spinner_1 = 2131165954;
        public static final int spinner_10 = 2131165955;
        public static final int spinner_11 = 2131165956;
        public static final int spinner_2 = 2131165957;
        public static final int spinner_3 = 2131165958;
        public static final int spinner_4 = 2131165959;
        public static final int spinner_5 = 2131165960;
        public static final int spinner_6 = 2131165961;
        public static final int spinner_7 = 2131165962;
        public static final int spinner_8 = 2131165963;
        public static final int spinner_9 = 2131165964;

        private drawable() {}
    }

    public static final class id {
        public static final int animation = 2131230759;
        public static final int message = 2131231023;
        public static final int spinnerImageView = 2131231179;
        public static final int title_txt = 2131231229;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427375;
        public static final int beeding_custom_progress_dialog = 2131427394;
        public static final int find_custom_progress_dialog = 2131427412;
        public static final int progress_custom = 2131427460;

        private layout() {}
    }

    public static final class string {
        public static final int action_settings = 2131689509;
        public static final int app_name = 2131689512;
        public static final int empty_string = 2131689607;
        public static final int hello_world = 2131689624;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755013;
        public static final int AppTheme = 2131755014;
        public static final int Custom_Progress = 2131755173;
        public static final int MyDialog = 2131755180;

        private style() {}
    }
}
