// Stand-in for the platform's BeforeFilterF7SelectListener: hears that a filter panel's base data field is about to list its choices.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
