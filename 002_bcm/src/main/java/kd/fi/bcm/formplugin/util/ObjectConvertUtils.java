/*
 * Converts template dimensions and members, DynamicObject rows and ID/number tree nodes into the
 * spread model's IDimension and IDimMember types. Only the tree node conversion is cached; the
 * other methods create a new object on each call.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ObjectConvertUtils {
	public static IDimension toIDimension(Dimension d) {
		return new kd.fi.bcm.spread.model.Dimension(d.getName(),d.getNumber(),d.getShortNumber());
	}
	
	public static IDimMember toDimMember(Member m, IDimension dim) {
		return new DimMember(m.getName(), m.getNumber(),null, dim);
	}
	
	public static IDimMember toDimMember(IDNumberTreeNode m, IDimension dim) {
		// Cached per thread under the key dimension number, then "->", then member number; for
		// example dimension Entity and member E01 give "Entity->E01". A later call with the same
		// numbers returns the first instance, bound to the dimension passed at that time.
		return (IDimMember)ThreadCache.get(dim.getNumber()+"->"+m.getNumber(),()->new DimMember(m.getName(), m.getNumber(),null, dim));
	}
	
	public static IDimension toIDimension(DynamicObject dimDyna) {
		
		// Rows whose type has dimension.name and dimension.number take the dimension's fields.
		// Other rows take their own name and number. The short number is always null here.
		String name=dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.name")?dimDyna.getString("dimension.name"):dimDyna.getString("name");
		String number=dimDyna.getDynamicObjectType().getProperties().containsKey("dimension.number")?dimDyna.getString("dimension.number"):dimDyna.getString("number");
		return new kd.fi.bcm.spread.model.Dimension(name,number,null);
	}
	
	public static IDimMember toDimMember(DynamicObject m, IDimension dim) {
		return new DimMember(m.getString("name"), m.getString("number"),null, dim);
	}
	
	/**
	 * Only id, name and number are copied; any other Member fields stay at their defaults.
	 */
	public static Member toMember(DynamicObject m) {
		Member mr = new Member();
		mr.setId(m.getLong("id"));
		mr.setName(m.getString("name"));
		mr.setNumber(m.getString("number"));
		return mr;
	}
}
