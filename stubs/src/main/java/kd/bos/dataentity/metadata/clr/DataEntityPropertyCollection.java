// Stand-in for the business platform: the properties of a row type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicSimpleProperty> {

    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public DynamicSimpleProperty get(String name) {
        for (DynamicSimpleProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
