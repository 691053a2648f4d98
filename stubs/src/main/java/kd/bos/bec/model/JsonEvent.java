// Stand-in for the business platform: a business event whose source is JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {

    public JsonEvent(String source) {
        super(source);
    }
}
