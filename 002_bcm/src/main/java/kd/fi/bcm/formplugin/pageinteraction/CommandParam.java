/*
 * Serializable message carrying sender, receiver and operation names plus a list of arguments.
 * PageInteraction.sendMsg routes it by receiver to the dealMsg of each receiving plug-in.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A message between a main page and its sub pages: who sends, who receives, what to do, with what. */
public class CommandParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sender;
    private String receiver;
    private String operation;
    /**
     * Starts empty, so getParam returns null only after setParam(null).
     */
    private List<Object> param = new ArrayList<>();

    public CommandParam(String sender, String receiver, String operation, Object... params) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        // params is null only when null is passed as the whole array, and the list then stays
        // empty; passing (Object) null adds one null element instead.
        if (params != null) {
            this.param.addAll(Arrays.asList(params));
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<Object> getParam() {
        return param;
    }

    /**
     * Stores the caller's list itself, so the caller's later changes to that list show up here.
     */
    public void setParam(List<Object> param) {
        this.param = param;
    }
}
