// Stand-in for the platform's ISimpleProperty: a property holding a plain value; see HOST.md "Data".
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
