// Stand-in for the business platform: a field's value changed, with each changed row.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PropertyChangedArgs {

    private final DynamicSimpleProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicSimpleProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public DynamicSimpleProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
