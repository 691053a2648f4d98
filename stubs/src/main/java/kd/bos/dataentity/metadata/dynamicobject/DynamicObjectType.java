// Stand-in for the business platform: an entity's name and the properties added to it at run time.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(DynamicSimpleProperty property) {
        properties.add(property);
    }

    public Object defaultValue(String key) {
        DynamicSimpleProperty property = properties.get(key);
        return property == null ? null : property.getDefaultValue();
    }
}
