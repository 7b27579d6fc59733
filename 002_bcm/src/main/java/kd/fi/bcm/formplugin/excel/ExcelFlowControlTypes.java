/*
 * Fills one static list with the codes of fifteen StatusCodeEnum checks when the class loads.
 * Readers take the list in its order, first code first.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;

/** The business status checks, in priority order, of the Excel client's cell status query when it names none. */
public class ExcelFlowControlTypes {

    /**
     * Public and mutable, so any add or remove changes the order every later reader sees.
     */
    public static final List<Integer> types = new ArrayList<>(16);

    static {
        // List position is the priority: the read-only template check comes first and the general
        // permission control last.
        types.add(StatusCodeEnum.OnlyReadTemplate.getCode());
        types.add(StatusCodeEnum.ReportStatusControl.getCode());
        types.add(StatusCodeEnum.RootEntity.getCode());
        types.add(StatusCodeEnum.ValidCrossControl.getCode());
        types.add(StatusCodeEnum.NoPermControl.getCode());
        types.add(StatusCodeEnum.MemberSelfControl.getCode());
        types.add(StatusCodeEnum.ValidCalAccControl.getCode());
        types.add(StatusCodeEnum.InnerLogicGenerate.getCode());
        types.add(StatusCodeEnum.PCControl.getCode());
        types.add(StatusCodeEnum.BLFYControl.getCode());
        types.add(StatusCodeEnum.InitPeriodControl.getCode());
        types.add(StatusCodeEnum.PeriodManageControl.getCode());
        types.add(StatusCodeEnum.InputMemberControl.getCode());
        types.add(StatusCodeEnum.DataFlowControl.getCode());
        types.add(StatusCodeEnum.PermissionControl.getCode());
    }
}
