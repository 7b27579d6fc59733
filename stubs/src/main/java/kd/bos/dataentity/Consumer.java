// Stand-in for the platform's dataentity Consumer: an action on one value; see HOST.md "Data".
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
