package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host platform's property list of an entity type, keyed by property name. */
public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {
}
