package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The messages of an operation; it succeeded when none of them is an error. */
public class ResultBox implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<MessageInfo> messageList = new ArrayList<>();
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    public ResultBox addError(String message) {
        messageList.add(new MessageInfo(message, true));
        return this;
    }

    /** Adds a message that is no error. */
    public ResultBox addSuccess(String message) {
        messageList.add(new MessageInfo(message, false));
        return this;
    }

    /** What the operation produced, if anything. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Adds an error message. */
    public ResultBox add(String message) {
        return addError(message);
    }

    /** Runs the check and adds the error message it returns; nothing when it returns null. */
    public ResultBox add(Supplier<String> check) {
        String message = check.get();
        if (message != null) {
            addError(message);
        }
        return this;
    }

    /** Adds the other result's messages. */
    public ResultBox append(ResultBox other) {
        return addAll(other);
    }

    public ResultBox addAll(ResultBox other) {
        messageList.addAll(other.messageList);
        return this;
    }

    public boolean isSuccess() {
        return messageList.stream().noneMatch(MessageInfo::isError);
    }

    public boolean isNotSuccess() {
        return !isSuccess();
    }

    public List<MessageInfo> getMessageList() {
        return messageList;
    }

    /** The messages, one per line. */
    public String getMessageText() {
        return messageList.stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
