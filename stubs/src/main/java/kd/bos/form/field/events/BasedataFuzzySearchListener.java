// Stand-in for the platform's BasedataFuzzySearchListener: may reduce the rows a base data field's fuzzy search found.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent evt);
}
