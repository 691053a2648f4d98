// Stand-in for the business platform: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
