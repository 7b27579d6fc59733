// Stand-in for the platform's ProgresssListener (sic): asked for the progress when a progress bar polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
