// Stand-in for the business platform: a map control: the address it was asked to show and its select listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.control.Control;

public class MapControl extends Control {

    private final List<MapSelectListener> selectListeners = new ArrayList<>();
    private String selectedAddress;

    public void addSelectListener(MapSelectListener listener) {
        selectListeners.add(listener);
    }

    public List<MapSelectListener> getSelectListeners() {
        return selectListeners;
    }

    public void selectAddress(String address) {
        this.selectedAddress = address;
    }

    public String getSelectedAddress() {
        return selectedAddress;
    }
}
