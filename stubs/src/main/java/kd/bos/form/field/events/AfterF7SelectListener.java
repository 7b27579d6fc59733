// Stand-in for the platform's AfterF7SelectListener: hears what was picked in a base data field's selection list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
