// Stand-in for the business platform: the button a user chose in a message box (OK counts as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
