/*
 * Save operation for disclosure templates. It registers DiscTemplateSaveValidator. Before the
 * transaction it reshapes the first data entity using values cached earlier on the same thread:
 * properties named by cached dimension numbers are removed from the entity type so they are not
 * persisted, and the two member entries are replaced by cached rows. After the transaction the
 * permission class of that entity is saved. Only getDataEntities()[0] is handled.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.Collection;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * 披露模板操作逻辑类
 */
public class DiscTemplateSaveOp extends AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DiscTemplateSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // A cancelled operation leaves the entity untouched.
        if (e.isCancel())
            return;
        super.beforeExecuteOperationTransaction(e);
        // 维度成员设置不持久化
        DynamicObject template = e.getDataEntities()[0];
        DataEntityPropertyCollection properties = template.getDataEntityType().getProperties();
        // A property is dropped when its name is a cached dimension number or its part before the
        // last underscore is. For example, with "ENTITY" cached, both "ENTITY" and "ENTITY_name"
        // are removed, and for "A_B_C" the prefix checked is "A_B".
        Set<String> dimNumbers = (Set<String>)ThreadCache.get("dimNumbers");
        if (dimNumbers != null)
        properties.removeIf(p -> dimNumbers.contains(p.getName())
                              || p.getName().contains("_") && dimNumbers.contains(p.getName().substring(0, p.getName().lastIndexOf("_"))));
        
        // 用线程缓存中的分录替换原有分录
        DynamicObjectCollection defmembentry = template.getDynamicObjectCollection("defmembentry");
        // Each entry that has cached rows is fully replaced by them, so rows edited on the entity
        // itself are discarded.
        Collection<? extends DynamicObject> cachedDefRows = (Collection<? extends DynamicObject>)ThreadCache.get("defmembentry");
        // When nothing is cached under the key, the entry keeps the rows it already had.
        if (cachedDefRows != null) {
            defmembentry.clear();
            defmembentry.addAll(cachedDefRows);
        }
        DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
        Collection<? extends DynamicObject> cachedParamRows = (Collection<? extends DynamicObject>)ThreadCache.get("parammembentry");
        if (cachedParamRows != null) {
            parammembentry.clear();
            parammembentry.addAll(cachedParamRows);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject template = e.getDataEntities()[0];
        // Runs after the transaction with the same "fidmmodel" key that the component form uses
        // for permission classes.
        savePermClass(template);
    }
    
    private void savePermClass(DynamicObject template) {
        PermClassEntityHelper.savePermClass(template, "fidmmodel");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
    
}
