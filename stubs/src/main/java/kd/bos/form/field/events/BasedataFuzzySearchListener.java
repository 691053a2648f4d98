// Stand-in for the business platform: hears a reference field's fuzzy search results.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent event);
}
