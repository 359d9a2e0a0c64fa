package com.torranex.bluetoothfixrepair;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int nocreditsleft=0x7f020001;
        public static final int onecreditleft=0x7f020002;
        public static final int robot_shutup=0x7f020003;
        public static final int robot_speak=0x7f020004;
        public static final int title=0x7f020005;
        public static final int unlockerdetected=0x7f020006;
        public static final int unlockerdetected_=0x7f020007;
    }
    public static final class id {
        public static final int ProgressBar01=0x7f05000a;
        public static final int RelativeLayout01=0x7f050009;
        public static final int aboutImgTitle=0x7f050000;
        public static final int aboutTxt=0x7f050001;
        public static final int ad=0x7f050005;
        public static final int feedbackImgTitle=0x7f050002;
        public static final int feedbackTxt=0x7f050003;
        public static final int imgBluetooth=0x7f050006;
        public static final int imgDonate=0x7f050008;
        public static final int imgTitle=0x7f050007;
        public static final int layout=0x7f050004;
        public static final int whatsthisImgTitle=0x7f05000b;
        public static final int whatsthisTxt=0x7f05000c;
    }
    public static final class layout {
        public static final int aboutscreen=0x7f030000;
        public static final int feedbackscreen=0x7f030001;
        public static final int main=0x7f030002;
        public static final int splashscreen=0x7f030003;
        public static final int whatsthisscreen=0x7f030004;
    }
    public static final class string {
        public static final int Maintext=0x7f040000;
        public static final int app_name=0x7f040001;
        public static final int btnExit_txt=0x7f040002;
        public static final int menuAbout=0x7f040004;
        public static final int menuBuy=0x7f040006;
        public static final int menuExit=0x7f040003;
        public static final int menuFeedback=0x7f040005;
        public static final int menuWhat=0x7f040007;
        public static final int dialogBuy=0x7f040008;
        public static final int toastLoad=0x7f040009;
        public static final int dialogDoit=0x7f04000a;
        public static final int msgboxLocked=0x7f04000b;
        public static final int msgboxAlready=0x7f04000c;
        public static final int msgboxFixOk=0x7f04000d;
        public static final int txtAbout=0x7f04000e;
        public static final int txtFeedback=0x7f04000f;
        public static final int txtWhatsthis=0x7f040010;
    }
}
