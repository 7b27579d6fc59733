// Stand-in for the platform's PagerClickListener: hears a grid's page change.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
