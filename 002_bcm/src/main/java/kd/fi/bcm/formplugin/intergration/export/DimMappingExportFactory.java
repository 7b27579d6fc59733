package kd.fi.bcm.formplugin.intergration.export;

import kd.fi.bcm.formplugin.intergration.export.impl.FormulaDimMapExport;
import kd.fi.bcm.formplugin.intergration.export.impl.GroupDimMapExport;
import kd.fi.bcm.formplugin.intergration.export.impl.SingleDimMapExport;

/** The export of a node of the member mapping tree: its formula node, a combination (4) or a single mapping (1). */
public class DimMappingExportFactory {

    private static final String FORMULA_TAIL = "fomula";

    public static IDimMapMemberExport getDimMappingExportInstance(String mappedType, String focusNodeId) {
        if (focusNodeId != null && focusNodeId.endsWith(FORMULA_TAIL)) {
            return new FormulaDimMapExport();
        }
        return "4".equals(mappedType) ? new GroupDimMapExport() : new SingleDimMapExport();
    }
}
