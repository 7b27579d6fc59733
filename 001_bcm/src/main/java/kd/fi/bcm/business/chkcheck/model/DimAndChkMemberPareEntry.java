/*
 * Pairs a Dimension with a ChkMember in one entry, storing them in the inherited DynaEntryObject
 * under the keys "dimension" and "member"; the getters cast whatever is stored there back to those
 * types.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntryObject;

public class DimAndChkMemberPareEntry extends DynaEntryObject {

	private static final long serialVersionUID = 1L;

    public void setDimension(Dimension dim){
        put("dimension", dim);
    }

    public Dimension getDimension(){
        return (Dimension) get("dimension");
    }

    public void setMember(ChkMember member){
        put("member", member);
    }

    public ChkMember getMember(){
        return (ChkMember)get("member");
    }

}
