// Stand-in for the platform's ImportDataEventArgs: one imported row (its source data and the import's options); may be cancelled with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A message for the row (and column, -1 for the whole row) why the import is cancelled. */
    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add(rowIndex + (colIndex >= 0 ? "," + colIndex : "") + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
