package jm.AStudent;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f060000;
        public static final int ask=0x7f060011;
        public static final int btnGuest=0x7f06000b;
        public static final int btnLogin=0x7f06000a;
        public static final int btnQuit=0x7f06000c;
        public static final int btnSend=0x7f060002;
        public static final int edtMsg=0x7f060001;
        public static final int etPwd=0x7f060008;
        public static final int etUserName=0x7f060006;
        public static final int ivSc=0x7f06000e;
        public static final int linearLayout1=0x7f060009;
        public static final int lvMsg=0x7f060003;
        public static final int quit=0x7f060013;
        public static final int sc=0x7f060010;
        public static final int textView1=0x7f06000d;
        public static final int tvLogo=0x7f060004;
        public static final int tvPwd=0x7f060007;
        public static final int tvUserName=0x7f060005;
        public static final int web=0x7f060012;
        public static final int wv=0x7f06000f;
    }
    public static final class layout {
        public static final int ask=0x7f030000;
        public static final int login=0x7f030001;
        public static final int main=0x7f030002;
        public static final int web=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int guest=0x7f040006;
        public static final int hello=0x7f040000;
        public static final int info=0x7f040008;
        public static final int login=0x7f040005;
        public static final int pwd=0x7f040004;
        public static final int quit=0x7f040007;
        public static final int retu=0x7f04000a;
        public static final int send=0x7f040009;
        public static final int title=0x7f040002;
        public static final int username=0x7f040003;
    }
}
