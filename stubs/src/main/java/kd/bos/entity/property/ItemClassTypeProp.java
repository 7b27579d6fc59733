// Stand-in for the platform's ItemClassTypeProp: a combo naming the entity an item-class field refers to; see HOST.md "Data".
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
    public ItemClassTypeProp() {
    }
}
