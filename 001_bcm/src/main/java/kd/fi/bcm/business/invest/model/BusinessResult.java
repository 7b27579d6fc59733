package kd.fi.bcm.business.invest.model;

import java.util.StringJoiner;

import kd.bos.form.IFormView;

/**
 * The messages of a business run at the highest level reached: messages of a lower level are
 * dropped when a higher one arrives.
 */
public class BusinessResult {

    /** Message levels, lowest first. */
    public enum NotificationEnum {
        SUCCESS, TIP, ERROR
    }

    private NotificationEnum level;
    private StringJoiner messages = new StringJoiner("\n");

    /** Appends at the current level, or starts over at a higher one; lower ones are ignored. */
    public void removeLowLevelMsgAppend(NotificationEnum msgLevel, String msg) {
        if (level == null || msgLevel.ordinal() > level.ordinal()) {
            level = msgLevel;
            messages = new StringJoiner("\n");
        }
        if (msgLevel == level) {
            messages.add(msg);
        }
    }

    /** Replaces the messages with this one unless a message of a higher level is present. */
    public void replace2HighLevelMsg(NotificationEnum msgLevel, String msg) {
        if (level == null || msgLevel.ordinal() >= level.ordinal()) {
            level = msgLevel;
            messages = new StringJoiner("\n");
            messages.add(msg);
        }
    }

    public void notification(IFormView view) {
        if (level == null) {
            return;
        }
        switch (level) {
            case ERROR:
                view.showErrorNotification(messages.toString());
                break;
            case TIP:
                view.showTipNotification(messages.toString());
                break;
            default:
                view.showSuccessNotification(messages.toString());
                break;
        }
    }
}
