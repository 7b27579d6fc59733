// Stand-in for the platform's OLAP key metadata builder: members of a key are member numbers (strings); see HOST.md.
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {
    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }

    public String build(Object member) {
        return member == null ? null : member.toString();
    }
}
