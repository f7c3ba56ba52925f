// Stand-in of the host platform: the user's language (the stand-in runs in one language).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
