// Stand-in for the business platform: hears uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
}
