// Stand-in for the platform's IMetadata: a named piece of metadata; see HOST.md "Data".
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
