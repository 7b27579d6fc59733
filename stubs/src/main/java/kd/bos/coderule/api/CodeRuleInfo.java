// Stand-in for the platform's code rule: an entity's numbers are its number in upper case, a dash and a sequence.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String format(long seq) {
        return entityNumber.toUpperCase() + "-" + String.format("%06d", seq);
    }
}
