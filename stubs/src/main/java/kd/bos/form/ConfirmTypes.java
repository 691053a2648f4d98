// Stand-in for the business platform: the look of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
