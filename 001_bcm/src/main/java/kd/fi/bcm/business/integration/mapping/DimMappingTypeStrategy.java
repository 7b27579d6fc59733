package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * How a kind of dimension mapping (bcm_isdimmap.mappedtype) is edited and read: 1 single (one source
 * to one target dimension), 2 target default (target dimensions with default members), 3 source
 * default (source dimensions with default members), 4 combination (several dimensions on each side).
 */
public class DimMappingTypeStrategy {
    public static final String SRC_ENTRY = "isdimmapsrcentry";
    public static final String TAG_ENTRY = "isdimmaptargentry";
    private static final String SRC_DEF = "isdimmapsrcdefval";
    private static final String TAG_DEF = "isdimmaptargdefval";

    private final String mappedType;

    public DimMappingTypeStrategy(String mappedType) {
        this.mappedType = mappedType;
    }

    public String getMappedType() {
        return mappedType;
    }

    private boolean usesSource() {
        return !"2".equals(mappedType);
    }

    private boolean usesTarget() {
        return !"3".equals(mappedType);
    }

    public Collection<? extends DefaultMappingVO> generateVO(DynamicObject dimmapping) {
        return Collections.singletonList(new DefaultMappingVO(dimmapping));
    }

    /** Single and default mappings relate members one by one; combinations relate member groups. */
    public MemAndComVO generateMemAndComVO(DynamicObject dimmapping) {
        return new MemAndComVO(dimmapping, "4".equals(mappedType) ? MemAndComVO.VOEnum.C1 : MemAndComVO.VOEnum.M);
    }

    /** Shows the entries and default fields of the type; a single mapping starts with one row on each side. */
    public void dimTypeChanged(IFormView view, IDataModel model) {
        view.setVisible(usesSource(), SRC_ENTRY);
        view.setVisible(usesTarget(), TAG_ENTRY);
        view.setVisible("3".equals(mappedType), "srcdimdefvalue");
        view.setVisible("2".equals(mappedType), "tagdimdefvalue");
        if ("1".equals(mappedType) || "2".equals(mappedType) || "3".equals(mappedType)) {
            if (usesSource() && model.getEntryRowCount(SRC_ENTRY) == 0) {
                model.createNewEntryRow(SRC_ENTRY);
            }
            if (usesTarget() && model.getEntryRowCount(TAG_ENTRY) == 0) {
                model.createNewEntryRow(TAG_ENTRY);
            }
        }
    }

    /** Shows the default members of a loaded mapping in the default value fields. */
    public void fillData(IDataModel model, DynamicObject data) {
        if ("3".equals(mappedType)) {
            model.setValue("srcdimdefvalue", defaults(data.getDynamicObjectCollection(SRC_ENTRY), SRC_DEF, "soucememnum"));
        } else if ("2".equals(mappedType)) {
            model.setValue("tagdimdefvalue", defaults(data.getDynamicObjectCollection(TAG_ENTRY), TAG_DEF, "targetmemnum"));
        }
    }

    private static String defaults(DynamicObjectCollection rows, String defEntry, String numberField) {
        List<String> numbers = new ArrayList<>(4);
        if (rows != null) {
            for (DynamicObject row : rows) {
                DynamicObjectCollection defs = row.getDynamicObjectCollection(defEntry);
                if (defs != null) {
                    defs.forEach(d -> numbers.add(d.getString(numberField)));
                }
            }
        }
        return String.join(",", numbers);
    }

    /** Takes the members picked for a default mapping into the first row of its side. */
    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent event) {
        if (!(event.getReturnData() instanceof ListSelectedRowCollection) || !("2".equals(mappedType) || "3".equals(mappedType))) {
            return;
        }
        boolean target = "2".equals(mappedType);
        String entry = target ? TAG_ENTRY : SRC_ENTRY;
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        if (rows.isEmpty()) {
            return;
        }
        DynamicObjectCollection defs = rows.get(0).getDynamicObjectCollection(target ? TAG_DEF : SRC_DEF);
        defs.clear();
        List<String> numbers = new ArrayList<>(4);
        for (ListSelectedRow row : (ListSelectedRowCollection) event.getReturnData()) {
            DynamicObject def = defs.addNew();
            def.set(target ? "tagmemb" : "srcmemb", row.getPrimaryKeyValue());
            def.set(target ? "targetmemnum" : "soucememnum", row.getNumber());
            numbers.add(row.getNumber());
        }
        model.setValue(target ? "tagdimdefvalue" : "srcdimdefvalue", String.join(",", numbers));
        view.updateView(entry);
    }

    /** Each side the type uses needs its dimensions; a single mapping exactly one on each side. */
    public boolean validateSave(IFormView view, IDataModel model) {
        String msg = null;
        if (usesSource() && filled(model, SRC_ENTRY, "srcdimension") == 0) {
            msg = ResManager.loadKDString("请选择源维度。", "DimMappingTypeStrategy_0", "fi-bcm-business", new Object[0]);
        } else if (usesTarget() && filled(model, TAG_ENTRY, "tagdimension") == 0) {
            msg = ResManager.loadKDString("请选择目标维度。", "DimMappingTypeStrategy_1", "fi-bcm-business", new Object[0]);
        } else if ("1".equals(mappedType) && (filled(model, SRC_ENTRY, "srcdimension") > 1 || filled(model, TAG_ENTRY, "tagdimension") > 1)) {
            msg = ResManager.loadKDString("单一映射只能选择一个源维度和一个目标维度。", "DimMappingTypeStrategy_2", "fi-bcm-business", new Object[0]);
        }
        if (msg != null) {
            view.showTipNotification(msg);
            return false;
        }
        return true;
    }

    private static int filled(IDataModel model, String entry, String field) {
        int n = 0;
        for (DynamicObject row : model.getEntryEntity(entry)) {
            if (row.get(field) != null) {
                n++;
            }
        }
        return n;
    }

    /** Hands the saved mapping's id back to the scheme form. */
    public void closePage(IFormView view, IDataModel model) {
        view.returnDataToParent(model.getDataEntity().getPkValue());
    }
}
