/*
 * Collects check error messages in the order they are added; getErrors hands back the live list,
 * not a copy.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 体系转移校验结果
 */
public class ModelCheckInfo {
    private final List<String> errors = new ArrayList<>(4);

    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
