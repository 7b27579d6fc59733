/*
 * Checks that link-query parameters for an extends model point at the template bound to that
 * model. The model gets one Entity, Year and Period member and two templates whose sheets hold the
 * same Account member. Only the second template is tied to the extends model through a
 * bcm_extmodelref row, and getLinkParam must return its id under "tem".
 */
package kd.fi.bcm.business.linkquery;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class LinkQueryUtilTest {
    /**
     * Saves a template whose serialized spread sheet marks cell (1,1) as a data-domain cell
     * carrying Account member A001, so both templates can answer a query on A001.
     */
    private static DynamicObject template(DynamicObject model, String number, int sequence) {
        SpreadManager sm = new SpreadManager("S", null);
        Cell cell = sm.getBook().getSheet(0).getCell(1, 1);
        cell.setMdDataDomain(true);
        cell.addDim2UserObject(new DimMember("Cash", "A001", "Cash", new Dimension("Account", "Account", "Account")));
        return save("bcm_templateentity", "model", model, "number", number, "sequence", sequence, "data", JsonSerializerUtil.toJson(sm));
    }

    @Test
    void anExtendsModelFindsOnlyATemplateOfItsOwn() {
        DynamicObject model = save("bcm_model", "number", "LQ_M", "shownumber", "LQ_M");
        save("bcm_entitymembertree", "model", model, "number", "LQ_E");
        save("bcm_fymembertree", "model", model, "number", "FY2026");
        save("bcm_periodmembertree", "model", model, "number", "M_M06");
        template(model, "LQ_T1", 1);
        DynamicObject ext = template(model, "LQ_T2", 2);
        DynamicObject em = save("bcm_extendsmodel", "model", model, "number", "LQ_EM");
        // Binds the extends model to template LQ_T2 only, even though LQ_T1 matches the same
        // members.
        save("bcm_extmodelref", "model", model, "extmodel", em.getLong("id"), "template", ext.getLong("id"));
        Map<String, String> members = new HashMap<>();
        members.put("Entity", "LQ_E");
        members.put("Year", "FY2026");
        members.put("Period", "M_M06");
        members.put("Account", "A001");
        // The member map names one member per dimension, matching the saved Entity, Year and
        // Period and the Account in the cells.
        Map<String, Object> param = LinkQueryUtil.getLinkParam(model.getLong("id"), members, em.getLong("id"));
        assertEquals(ext.getLong("id"), param.get("tem"));
    }
}
