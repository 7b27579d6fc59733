// Stand-in for the platform's AttachmentPanel: the attachments shown (each a map: uid, name, url, ...) and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = listeners();

    public AttachmentPanel() {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        attachmentData.clear();
        attachmentData.addAll(attachments);
        putClientState("attachments", attachmentData.size());
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files (for the host): they are shown, then the listeners hear of them. */
    @SuppressWarnings("unchecked")
    public void fireUpload(Object[] urls) {
        for (Object url : urls) {
            attachmentData.add((Map<String, Object>) url);
        }
        putClientState("attachments", attachmentData.size());
        UploadEvent evt = new UploadEvent(this, urls, getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }

    /** The user removes files (for the host): a remove listener may refuse; else they go and afterRemove follows. */
    public void fireRemove(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls, getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        for (Object url : urls) {
            attachmentData.remove(url);
        }
        putClientState("attachments", attachmentData.size());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(evt);
        }
    }
}
