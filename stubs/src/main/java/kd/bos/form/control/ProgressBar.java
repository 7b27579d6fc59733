// Stand-in for the platform's ProgressBar: polls its progress listeners while started and shows the percentage.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private int percent;
    private String text;
    private final List<ProgresssListener> progressListeners = listeners();

    public ProgressBar() {
    }

    public void start() {
        putClientState("started", true);
    }

    public void stop() {
        putClientState("started", false);
    }

    public void setPercent(int percent) {
        setPercent(percent, text);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
        putClientState("percent", percent);
        putClientState("text", text);
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    /** The client polls the progress (for the host, while started): the listeners answer percent and text. */
    public void fireProgress() {
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        evt.setText(text);
        for (ProgresssListener l : new ArrayList<>(progressListeners)) {
            l.onProgress(evt);
        }
        setPercent(evt.getProgress(), evt.getText());
    }
}
