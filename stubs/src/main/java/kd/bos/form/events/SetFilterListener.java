// Stand-in for the platform's SetFilterListener: hears that a list or F7 is about to be queried.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
