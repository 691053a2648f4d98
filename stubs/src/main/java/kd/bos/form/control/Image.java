// Stand-in for the business platform: an image control.
package kd.bos.form.control;

public class Image extends Control {
}
