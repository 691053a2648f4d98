// Stand-in for the business platform: hears points picked on a map.
package kd.bos.ext.form.control.events;

public interface MapSelectListener {

    void select(MapSelectEvent evt);
}
