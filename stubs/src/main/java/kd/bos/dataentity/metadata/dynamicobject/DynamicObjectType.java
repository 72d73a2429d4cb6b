/*
 * Stand-in for the platform's entity type: the entity name and the names of the values set.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Set;

public class DynamicObjectType {

    private final String name;
    private final Set<String> properties;

    public DynamicObjectType(String name, Set<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Set<String> getProperties() {
        return properties;
    }
}
