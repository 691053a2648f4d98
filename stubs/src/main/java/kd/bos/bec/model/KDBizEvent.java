// Stand-in for the business platform: a business event, with its id and source.
package kd.bos.bec.model;

public class KDBizEvent {

    private Long eventId;
    private String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getSource() {
        return source;
    }
}
