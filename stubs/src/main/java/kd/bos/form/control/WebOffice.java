// Stand-in for the platform's WebOffice: an online document editor; keeps the document opened, its marks and whether it changed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;

public class WebOffice extends Control {
    private final List<WebOfficeMark> marks = new ArrayList<>();
    private final List<String> insertedValues = new ArrayList<>();
    private boolean docChanged;
    private final List<WebOfficeDataListener> dataListeners = listeners();
    private final List<UploadListener> uploadListeners = listeners();

    public WebOffice() {
    }

    public void setCaption(String caption) {
        putClientState("caption", caption);
    }

    public void setToolbars(boolean visible) {
        putClientState("toolbars", visible);
    }

    public void setTitlebar(boolean visible) {
        putClientState("titlebar", visible);
    }

    public void setMenubar(boolean visible) {
        putClientState("menubar", visible);
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType type) {
        putClientState("trackingMode", userName + ":" + type);
    }

    public void limitDoc(String key) {
        putClientState("limitDoc", key);
    }

    public void open(String url) {
        marks.clear();
        insertedValues.clear();
        docChanged = false;
        putClientState("document", url);
    }

    public void openNew(WebOfficeFileType type) {
        open("new " + type);
    }

    public void addMarks(WebOfficeMark mark) {
        marks.add(mark);
        docChanged = true;
        putClientState("marks", marks);
    }

    public void deleteMarks(List<String> keys) {
        marks.removeIf(m -> keys.contains(m.getKey()));
        docChanged = true;
        putClientState("marks", marks);
    }

    public void insertValue(String value) {
        insertedValues.add(value);
        docChanged = true;
        putClientState("inserted", insertedValues);
    }

    /** Asks the editor whether the document changed; the answer goes to the data listeners. */
    public void isDocChanged() {
        WebOfficeDocChangeEvent evt = new WebOfficeDocChangeEvent(this, docChanged);
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            l.onGetDocChangeCheckResult(evt);
        }
    }

    /** Asks the editor to save the document under the name; the upload listeners hear of it through fireUpload. */
    public void save(String fileName) {
        putClientState("save", fileName);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user edits the document (for the host). */
    public void fireDocChanged() {
        docChanged = true;
    }

    /** The editor has uploaded the saved document (for the host): each url a map (uid, name, url, ...). */
    public void fireUpload(Object[] urls) {
        docChanged = false;
        UploadEvent evt = new UploadEvent(this, urls, getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }
}
