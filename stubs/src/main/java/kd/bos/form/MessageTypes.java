// Stand-in for the business platform: the look of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
