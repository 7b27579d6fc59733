// Stand-in for the platform's HyperLinkClickListener: hears a hyperlink click.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
