// Stand-in for the platform's OLAP member storage types.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored, DynamicCalc
}
