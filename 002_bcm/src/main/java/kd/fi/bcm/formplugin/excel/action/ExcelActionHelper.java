/*
 * Static helpers shared by the Excel actions. Two methods pass straight through to
 * OperationLogUtil. One runs a template's open-time business rules with dimension members taken
 * from the spread's filter, and one lists every data cell with its position and member numbers.
 * The class holds no state, and its private constructor prevents instances.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Excel 动作的公共处理：操作日志、打开报表时执行业务规则、单元格维度交叉信息
 */
public class ExcelActionHelper {
    private ExcelActionHelper() {
    }

    public static void writeLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        OperationLogUtil.writeOperationLog(opName, opDescription, modelId, bizEntityNumber);
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber) {
        OperationLogUtil.batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber);
    }

    /**
     * 打开报表时执行模板的业务规则：维度成员取报表视图，过程为空时不执行
     */
    public static boolean execBizRuleWhenOpen(Long templateId, SpreadManager spread, String modelNumber,
                                              ApplicationTypeEnum app, Map<String, Object> param) {
        // A process member is required: without one in the filter no rule runs and false is
        // returned.
        String process = SpreadMemUtil.getMemFromFilter(spread, PresetConstant.PROCESS_DIM);
        if (StringUtils.isEmpty(process)) {
            return false;
        }
        BizRuleExecParam execParam = new BizRuleExecParam(modelNumber);
        // Dimensions are read in this fixed order. Any dimension without a filter member is
        // skipped, so the rule gets only the members the spread names.
        for (String dim : new String[]{PresetConstant.PROCESS_DIM, PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM,
                PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.CURRENCY_DIM}) {
            String number = SpreadMemUtil.getMemFromFilter(spread, dim);
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // The number is resolved to its tree node so the rule parameter carries both the
            // member id and the number.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
            execParam.getCommonParam().addCommonParamPair(dim, node.getId(), number);
        }
        return BizRuleExecStarter.execBizRuleWhenOpen(templateId, execParam, app);
    }

    /**
     * 数据单元格的维度交叉信息：单元格位置及各维成员编码，期间按关联成员转换
     */
    public static List<Map<String, Object>> buildCrossInfo(SpreadManager spread, TemplateModel template,
                                                           IRelaMembSupplier<String, String> periodSupplier, boolean isNoReport) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Only the first sheet is walked, and null cells and non-data cells are skipped.
        spread.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell == null || !cell.isMdDataDomain()) {
                return;
            }
            // The cell's member map is copied so that replacing the period does not alter the cell
            // itself.
            Map<String, String> members = new LinkedHashMap<>(cell.getMemberFromUserObjectDimNumbers());
            String period = members.get(PresetConstant.PERIOD_DIM);
            if (period != null) {
                // The period number is replaced by whatever periodSupplier maps it to. Cells
                // without a period member keep their map as is.
                members.put(PresetConstant.PERIOD_DIM, periodSupplier.access(period));
            }
            // Each entry carries the cell's Excel position, its members, the template id and the
            // noReport flag passed in.
            Map<String, Object> info = new LinkedHashMap<>(4);
            info.put("pos", cell.getExcelAxis());
            info.put("members", members);
            info.put("templateId", template.getId());
            info.put("noReport", isNoReport);
            result.add(info);
        });
        return result;
    }
}
