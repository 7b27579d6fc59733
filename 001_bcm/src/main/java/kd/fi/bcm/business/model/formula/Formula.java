package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a report function read from its resource file: number, name, parameters, the
 * least number of arguments and the method that drills into its source.
 */
public class Formula {

    private String number;
    private String name;
    private List<Map<String, Object>> param = new ArrayList<>();
    private Integer minArgs;
    private Map<String, String> linkMethod = new HashMap<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }

    public Integer getMinArgs() {
        return minArgs;
    }

    public void setMinArgs(Integer minArgs) {
        this.minArgs = minArgs;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }
}
