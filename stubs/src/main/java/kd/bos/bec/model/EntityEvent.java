// Stand-in for the business platform: a business event raised on rows of an entity, named by their ids.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final List<String> businesskeys;

    public EntityEvent(String entityNumber, List<String> businesskeys) {
        super(entityNumber);
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
