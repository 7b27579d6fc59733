// Stand-in for the platform's ExportFileEvent: a file that was exported; its name may be changed.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private final File file;
    private String fileName;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
        this.fileName = file == null ? null : file.getName();
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
