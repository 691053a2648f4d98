// Stand-in for the business platform: a plain property added to a row type at run time.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {

    private final String name;
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
