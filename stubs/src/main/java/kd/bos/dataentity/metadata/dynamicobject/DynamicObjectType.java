package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Stand-in for the host platform's entity type: its name and the properties an object holds. */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        for (String propertyName : propertyNames) {
            properties.put(propertyName, new DynamicProperty(propertyName));
        }
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }
}
