// Stand-in for the platform's OLAP aggregation factor: a child member and the operator it adds into its parent with.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {
    private final String memberName;
    private final String operator;

    public AggFactorMetadataItem(String memberName, String operator) {
        this.memberName = memberName;
        this.operator = operator;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getOperator() {
        return operator;
    }
}
