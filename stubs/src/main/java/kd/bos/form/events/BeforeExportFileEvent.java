// Stand-in for the platform's BeforeExportFileEvent: a file about to be exported; its name may be changed.
package kd.bos.form.events;

import java.io.File;

public class BeforeExportFileEvent extends CancelEventArgs {
    private final File file;
    private String fileName;

    public BeforeExportFileEvent(Object source, File file) {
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
