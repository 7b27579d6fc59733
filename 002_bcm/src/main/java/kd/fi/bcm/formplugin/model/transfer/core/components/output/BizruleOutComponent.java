/*
 * Declares which main entities make up the business rule part of a model export, and adds the rule
 * scope records that belong to the rules already gathered.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_bizruleentity")
public class BizruleOutComponent extends AbstractModelOutComponent{

    public BizruleOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        // These entities form the basic set for this component; bcm_bizrulescope is not listed and
        // is added through fillExtraEntityPks instead.
        return Arrays.asList("bcm_bizrulealloprocess", "bcm_bizruleentity", "bcm_bizruleglobalenable",
                "bcm_bizrulescatalog", "bcm_brallocateentity","bcm_datacollectorder", "bcm_dimensionmap", "bcm_dimensionmapnew");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // Scopes are fetched by their bizrule.id field for the gathered rules. When no rule was
        // gathered, no query is made and the result stays empty.
        Set<Object> bizRulePks = basicEntityPks.getOrDefault(new EntityName("bcm_bizruleentity"), Collections.emptySet());
        if(!bizRulePks.isEmpty()){
            result.put(new EntityName("bcm_bizrulescope"), quickLoadAllPks("bcm_bizrulescope", "bizrule.id", bizRulePks));
        }
        return result;
    }
}
