// Stand-in for the business platform: delivers a business event to the services its metadata subscribes to
// that event (lines "event <event number> <class>" of platform-bindings.txt).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

public final class Events {

    private Events() {
    }

    /** Delivers the event to each subscribed service's handler; returns what each handler returned. */
    public static List<Object> publish(String eventNumber, KDBizEvent event) {
        if (event.getEventId() == null) {
            event.setEventId(Store.newId());
        }
        List<Object> results = new ArrayList<>();
        for (Object service : Bindings.instances(Bindings.find("event", eventNumber), 2)) {
            results.add(((IEventServicePlugin) service).handleEvent(event));
        }
        return results;
    }
}
