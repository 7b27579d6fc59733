package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Gathers the messages of an action on an adjustment sheet (by row, -1 for the whole sheet);
 * when any was gathered the action failed and stops with all of them.
 */
public class AdjustErrorCatcher {
    private final IFormView view;
    private final List<String> messages = new ArrayList<>();

    public AdjustErrorCatcher(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void collectMsg(int row, String message) {
        messages.add(row < 0 ? message
                : String.format(ResManager.loadKDString("第%1$s行：%2$s", "AdjustErrorCatcher_0", "fi-bcm-formplugin"), row + 1, message));
    }

    public void collectErrorMsg(int row, String message) {
        collectMsg(row, message);
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public boolean needThrow() {
        return !messages.isEmpty();
    }

    /** Forgets the messages of an earlier action. */
    public void pull() {
        messages.clear();
    }

    /** Stops the action with the gathered messages, which are then forgotten; without messages the action goes on. */
    public void throwError() {
        if (messages.isEmpty()) {
            return; // nothing gathered: the save's closing call (AbstractRptAdjustDraftBasePlugin:2722) goes on
        }
        String text = String.join("\r\n", messages);
        messages.clear();
        throw new KDBizException(text);
    }
}
