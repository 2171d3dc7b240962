package com.fennolor.update;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int panel_background=0x7f020001;
    }
    public static final class id {
        public static final int Button01=0x7f050004;
        public static final int ButtonQuit=0x7f050003;
        public static final int progress_icon=0x7f050001;
        public static final int rel_layout=0x7f050000;
        public static final int wording_text=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int Wording_battery=0x7f060009;
        public static final int Wording_crc_failed=0x7f060008;
        public static final int Wording_finish=0x7f060006;
        public static final int Wording_firmware=0x7f06000c;
        public static final int Wording_installing=0x7f060007;
        public static final int Wording_model=0x7f06000d;
        public static final int Wording_space=0x7f06000b;
        public static final int Wording_start=0x7f060005;
        public static final int Wording_version=0x7f06000a;
        public static final int app_name=0x7f060000;
        public static final int close=0x7f060002;
        public static final int quit=0x7f060003;
        public static final int restart=0x7f060004;
        public static final int start=0x7f060001;
    }
    public static final class style {
        public static final int ButtonStyle=0x7f040000;
        public static final int DialogWindowTitle=0x7f040008;
        public static final int EditStyle=0x7f040001;
        public static final int EditStyle2=0x7f040002;
        public static final int LabelStyle=0x7f040004;
        public static final int LabelStyle2=0x7f040005;
        public static final int SelectStyle=0x7f040007;
        public static final int StaticStyle=0x7f040003;
        public static final int SubTitleStyle=0x7f040006;
        public static final int customThemeDialog=0x7f04000a;
        public static final int textAppeareanceDialogWindowTitle=0x7f040009;
    }
}
