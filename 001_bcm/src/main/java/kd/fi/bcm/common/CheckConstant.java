package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckConstant {
    /** Fields of a check record holding the user-defined dimensions, in order. */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));
    /** Fields of an elimination template entry holding the user-defined dimensions, in order. */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));
    /** Summary members that a check may name although they are not leaves. */
    public static final List<String> noLeafNodeList = Collections.unmodifiableList(
            Arrays.asList("ICTotal", "ATTotal", "CTTotal", "MGTotal", "DSTotal", "MCTotal"));
}
