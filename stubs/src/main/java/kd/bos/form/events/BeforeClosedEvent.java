// Stand-in for the platform's BeforeClosedEvent: a form about to close; may be cancelled.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
