// Stand-in for the platform's JoinType: how DataSet.join pairs rows; see HOST.md "Data".
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
