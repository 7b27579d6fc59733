/*
 * Checks that handleFilterPropRange counts a member as inside a template's filter range when the
 * member holds the property value one of the template's filter entries selects. The test saves a
 * model, a defined property with one value, and a leaf account member that stores that value. It
 * then builds a template whose single account filter entry selects the value by id, runs the check
 * for the account, and reads the verdict from the RangeStatus it passed in.
 */
package kd.fi.bcm.business.util;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.TemplateModel;

class TemplateRangeServiceTest {
    @Test
    void aMemberHoldingTheQuickFiltersPropertyValueIsInsideTheFilterRange() {
        long model = save("bcm_model", "number", "TRS_M").getLong("id");
        // The property's propertyn names "property1", which is the account field that stores red's
        // id below; this link is what puts the account inside the range.
        DynamicObject colour = save("bcm_definedproperty", "number", "TRS_Colour", "propertyn", "property1");
        long red = save("bcm_definedpropertyvalue", "propertyid", colour, "number", "TRS_R", "parentid", 0L).getLong("id");
        long account = save("bcm_accountmembertree", "model", model, "number", "TRS_A1", "isleaf", true, "property1", red).getLong("id");
        TemplateModel template = new TemplateModel();
        template.setModelId(model);
        FilterDimensionEntry entry = new FilterDimensionEntry(template);
        entry.setDimension(new Dimension());
        entry.getDimension().setMemberEntityNumber("bcm_accountmembertree");
        MembProperty value = new MembProperty();
        // The filter member points at the saved value by id, so it matches the account's property1
        // entry.
        value.setId(red);
        value.setScope(10);
        FilterDimMember member = new FilterDimMember();
        member.setMembProperty(value);
        entry.getMembers().add(member);
        template.getFilterDimensionEntries().add(entry);

        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        // The entity number passed here is the same one the filter entry's dimension names.
        TemplateRangeService.handleFilterPropRange(status, "bcm_accountmembertree", template, account);
        assertTrue(status.isInner());
    }
}
