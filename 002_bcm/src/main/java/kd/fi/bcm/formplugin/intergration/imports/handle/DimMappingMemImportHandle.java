package kd.fi.bcm.formplugin.intergration.imports.handle;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/** Import of the member relations of a dimension mapping from the sheets its export writes. */
public class DimMappingMemImportHandle {

    /** Sources whose members are related one by one (not matched by pattern, not fed by JQ). */
    private static final List<String> IMPORT_SOURCES = Arrays.asList(IntegrateProductEnum.EASACCProduct.getNumber(),
            IntegrateProductEnum.EASREPProduct.getNumber());

    /** Whether relations can be imported for the scheme: into this system's model from such a source. */
    public static boolean isSupportImport(DynamicObject scheme) {
        DynamicObject src = scheme.getDynamicObject("issrc");
        DynamicObject targ = scheme.getDynamicObject("istarg");
        return src != null && targ != null && IntegrateProductEnum.NGProduct.getNumber().equals(targ.getString("number"))
                && IMPORT_SOURCES.contains(src.getString("number"));
    }
}
