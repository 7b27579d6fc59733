// Stand-in for the platform's FilterContainerInitListener: what a plug-in hears when a list's filter panel is set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
