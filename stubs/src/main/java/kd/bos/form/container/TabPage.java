// Stand-in for the platform's TabPage: one page of a tab control.
package kd.bos.form.container;

public class TabPage extends Container {
    public TabPage() {
    }

    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        putClientState("text", text == null ? null : text.getLocaleValue());
    }
}
