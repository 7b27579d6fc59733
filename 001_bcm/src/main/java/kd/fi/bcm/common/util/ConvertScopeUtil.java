/*
 * Answers whether a dimension number is one of seven preset dimensions held in a fixed list; the
 * check is exact equality, so any other number, or null, gives false.
 */
package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.common.enums.DimTypesEnum;

public class ConvertScopeUtil {
    /** Preset dimensions an adjustment entry carries per row. */
    private static final List<String> ADJUST_DIMS = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.MYCOMPANY.getNumber(), DimTypesEnum.DATASORT.getNumber(),
            DimTypesEnum.MULTIGAAP.getNumber()));

    public static boolean isIncludeDim4Adjust(String dimNumber) {
        return ADJUST_DIMS.contains(dimNumber);
    }
}
