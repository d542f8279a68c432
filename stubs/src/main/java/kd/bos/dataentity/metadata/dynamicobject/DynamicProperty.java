package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in for the host platform's property of an entity type. */
public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
