/*
 * Holds the key names of a dispatch plan's parameter object, such as entity, isscheme,
 * collectstatus and template, which the operators read with getString or
 * getDynamicObjectCollection. It also holds the permission entity and permission item pairs passed
 * to checkPermission, for example the data-integration pair used before running integration. Each
 * item string is an opaque identifier that must match the permission configuration exactly.
 */
package kd.fi.bcm.task;

public class DispatchParamKeyConstant {

    /**
     * 调度类型
     */
    public static final String dispatchtype = "dispatchtype";

    /**
     * 模型字段
     */
    public static final String model = "model";

    /**
     * 年维度字段
     */
    public static final String year  = "year";

    /**
     * 期间维度字段
     */
    public static final String period = "period";

    /**
     * 场景维度字段
     */
    public static final String scene = "scenario";

    /**
     * 组织维度字段
     */
    public static final String entity  = "entity";

    /**
     * 合并主体
     */
    public static final String mergeentity = "mergeentity";

    /**
     * 执行流程
     */
    public static final String process = "process";

    /**
     * 计划名称
     */
    public static final String name = "name";

    /**
     * 备注
     */
    public static final String remark = "remark";

    /**
     * 执行结果
     */
    public static final String resulttype = "resulttype";

    /**
     * 邮件发送类型
     */
    public static final String sendtype = "sendtype";

    /**
     * 收件人
     */
    public static final String receiver = "receiver";

    /**
     * 南向集成执行前状态
     */
    public static final String collectstatus = "collectstatus";

    /**
     * 合并流程执行前状态
     */
    public static final String mergeflowstatus = "mergeflowstatus";

    /**
     * 舒适度货币单位
     */
    public static final String comfortablecurrency = "comfortablecurrency";

    /**
     * 复制自的财年偏移
     */
    public static final String yearoffset = "yearoffset";

    /**
     * 复制自的期间偏移
     */
    public static final String periodoffset = "periodoffset";

    /**
     * 复制范围
     */
    public static final String effectiverange = "effectiverange";

    /**
     * 复制模块
     */
    public static final String mergeset = "mergeset";

    /**
     * 高级设置
     */
    public static final String mergeparam = "mergeparam";

    /**
     * This key names the collection of selected templates. FormulaCollectionOperator reads the id
     * of each row from "fbasedataid_id".
     */
    public static final String template = "template";

    /**
     * This key names the collection of selected integration schemes. DataIntegrationOperator reads
     * the id of each row from "fbasedataid.id".
     */
    public static final String isscheme = "isscheme";

    public static final String mergeradiogroup = "mergeradiogroup";

    public static final String ecradiogroup = "ecradiogroup";

    public static final String pcradiogroup = "pcradiogroup";

    public static final String chkradiogroup = "chkradiogroup";

    public static final String rightoffsetgroup = "rightoffsetgroup";

    public static final String shareadjustgroup = "shareadjustgroup";

    /**
     * FormulaCollectionOperator reads this boolean by the literal string "executeorder", so
     * renaming this constant does not change that read.
     */
    public static final String executeorder = "executeorder";

    /**
     * This boolean flag is passed with executeorder to the batch formula collection. It is read
     * there by the literal string "reexecute".
     */
    public static final String reexecute = "reexecute";

    public static final String optype = "optype";

    public static final String laststatus = "laststatus";

    public static final String notexportparamflex = "notexportparamflex";

    public static final String exportparamflex  = "exportparamflex";

    public static final String laststatusflex = "laststatusflex";

    public static final String mergeparamflex = "mergeparamflex";

    public static final String mergeflowstatusflex = "mergeflowstatusflex";

    /**
     * CopyInvestOperator reads the copy settings yearoffset, periodoffset, effectiverange and
     * mergeset by literal strings equal to the constants above.
     */
    public static final String copyinvestflex = "copyinvestflex";

    /**
     * 计划单据id
     */
    public static final String dispatchparamid = "dispatchparamid";

    /**
     * 执行权限校验 ---------
     */
    //期间
    public static final String PERMISSION_ENTITY_PERIOD = "bcm_periodsetting";
    //期间 => 打开期间
    public static final String PERMISSION_ITEM_OPEN_PERIOD = "13X5X/B5GMEL";
    //期间 => 关闭期间
    public static final String PERMISSION_ITEM_CLOSE_PERIOD = "13X5Z+VF3JD+";
    //数据集成 执行权限实体
    public static final String PERMISSION_ENTITY_DATA_INTEGRATION = "bcm_isschemecollectlist2";
    //数据集成 执行权限点
    public static final String PERMISSION_ITEM_EXECUTE_INTEGRATION = "1T8/1A25NK8=";
    //合并控制 执行权限实体
    public static final String PERMISSION_ENTITY_MERGE_CONTROL = "bcm_mergecontrol";
    //合并控制 执行权限点
    public static final String PERMISSION_ITEM_MERGE_CONTROL = "13X5UC=DY6XF";
    //规则计算 实体
    public static final String PERMISSION_ENTITY_RULE_COMPUTE = "bcm_form_list";
    //规则计算 权限点
    public static final String PERMISSION_ITEM_RULE_COMPUTE = "4730fc9f000025ae";

}
