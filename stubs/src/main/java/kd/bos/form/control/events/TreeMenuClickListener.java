// Stand-in for the business platform: hears clicks on a tree menu.
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
}
