package kd.fi.bcm.formplugin.intergration.membermap.handel;

import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/** The sheet handler of the mapping focused in the member and combination settings, by the kind of its relations. */
public class MapViewManager {

    public static AbstractMemMapSheetHandel getViewHandel(ISDimMemberAndComSettingPlugin plugin, String spreadKey) {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo != null && vo.getType() == MemAndComVO.VOEnum.C3) {
            return new FormulaMemMapSheetHandel(plugin, spreadKey);
        }
        if (vo != null && vo.getType() != MemAndComVO.VOEnum.M) {
            return new GroupMemMapSheetHandel(plugin, spreadKey);
        }
        return new SingleMemMapSheetHandel(plugin, spreadKey);
    }
}
