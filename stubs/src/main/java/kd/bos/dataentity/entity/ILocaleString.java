// Stand-in for the platform's ILocaleString: a multi-language text; see HOST.md "Data".
package kd.bos.dataentity.entity;

public interface ILocaleString extends ILocaleValue<String> {
}
