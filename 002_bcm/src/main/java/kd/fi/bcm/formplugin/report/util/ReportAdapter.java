package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** Turns a member chosen on the report page into the page or filter dimension of the spread's filter view. */
public class ReportAdapter {

    private ReportAdapter() {
    }

    /** The dimension holding only the member (its number and name). */
    public static IDimension DyMemberToFilterDim(Dimension dimension, DynamicObject member) {
        IDimension dim = ObjectConvertUtils.toIDimension(dimension);
        dim.addMember(ObjectConvertUtils.toDimMember(member, dim));
        return dim;
    }

    /** The dimension holding only the member, with the member's id. */
    public static IDimension dyMemberToFilterDimHasId(Dimension dimension, DynamicObject member) {
        IDimension dim = ObjectConvertUtils.toIDimension(dimension);
        IDimMember dimMember = ObjectConvertUtils.toDimMember(member, dim);
        dimMember.setId(member.getLong("id"));
        dim.addMember(dimMember);
        return dim;
    }
}
