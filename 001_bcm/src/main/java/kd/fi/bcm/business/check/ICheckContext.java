package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 独立的检查上下文
 */
public interface ICheckContext {

    /**
     * 是否启用多规则支持
     */
    boolean isSpptMultRule();

    /**
     * 是否启用数据排序功能
     *
     * @return
     */
    boolean isSpptDataSort();

    /**
     * 是否使用本方公司维度取值
     */
    boolean isSpptMyCompany();

    /**
     * 批量对账
     */
    boolean isBatchDiff();

    /**
     * 同一执行批次，同一调度计划下的对账记录ID
     * 使用前需要做非空判断
     *
     * @return
     */
    Set<Long> getCheckRecordIds();

    /**
     * p2 is the model number passed to MemberReader.findMemberByNumber when member ids are
     * resolved.
     */
    Pair<Long, String> getModel();

    /**
     * 获取查询的字段
     *
     * @return
     */
    String[] getSelectField();

    /**
     * 获取查询的度量字段
     *
     * @return
     */
    String[] getMeasures();

    /**
     * 添加覆盖算法范围
     *
     * @param event
     * @param value
     */
    void addScope(String event, Pair<String, String[]> value);

    /**
     * 获取所有的算法范围
     *
     * @return
     */
    Collection<Pair<String, String[]>> getScopes();

    /**
     * 获取所有的维度编码
     *
     * @return
     */
    List<String> getAllDims();

    /**
     * 获取自定义的维度编码集合
     *
     * @return
     */
    List<String> getUserDefineDims();

    /**
     * 检查参数，目前等同于触发参数
     *
     * @return
     */
    CheckParam getCheckParam();

    /**
     * 本地维度，数字编码和Id缓存 字典
     *
     * @return {key : 本地维度编码,  value<key: 成员数字编码,成员Id>}
     */
    Map<String, Map<String, Long>> getNumberIdMapped();

    /**
     * 成员Id,数字编码缓存
     *
     * @return
     */
    Map<Long, String> getId2NumberMap();

    /**
     * 自定义编码缓存
     *
     * @return key:维度编码、 value : 对应数据集名称
     */
    Map<String, String> getUserDefineNumberMap();

    Map<String, String> getFieldMapped();

    /**
     * 获取处理参与对账的单元实体
     *
     * @return Tuple<Long, String, String>
     * p3: 组织长编码
     */
    Tuple<Long, String, String> getEntity();

    String getCurrencyNumber();

    /**
     * When true, org matching uses the second long number and the target currency comes from the
     * parent's own currency. When false, getCurrencyNumber is used.
     */
    boolean isCompany();

    /**
     * 组织和对应父组织缓存
     *
     * @return
     */
    Map<EntityKey, Pair<Long, String>> getParentMap();

    /**
     * Keys are built with EntityKey.genKey(entity, internal company); a missing pair makes getTc
     * return null.
     */
    void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap);

    /**
     * 由检查参数起作用的检查模板
     */
    Map<String, List<CheckTmpl>> getCheckTmplMap();

    /**
     * 所有维度的，维度编码和Id缓存 字典
     * key : 维度编码，value : 成员ID
     *
     * @return
     */
    Map<String, Long> getAllDimNumberIdMapped();


    /**
     * 所有维度的,成员Id和编码缓存
     * key : 成员Id，value : 成员编码
     *
     * @return
     */
    Map<Long, String> getAllDimIdNumberMapped();

    /**
     * 获取组织币别缓存
     * key : 组织编码，value : 币种编码
     *
     * @return
     */
    Map<String, String> getEntCurrencyMapped();


    /**
     * Keys are real entity numbers, taken after '_' or from the split parts of a combined number.
     * An unmapped key yields a null currency.
     */
    void setEntCurrencyMapped(Map<String, String> entCurrencyMapped);

    boolean isNeedMonitorDataStatus();

    void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    Set<String> getLeafEntitySet();

    Set<String> getUnLeafEntitySet();

    boolean isAvailable();


    Map<String, Boolean> getOrgStatus();

    void setOrgStatus(Map<String, Boolean> orgStatus);

    CheckResult getCheckResult();

    <T> void putProperty(String key, T value);

    <T> T getProperty(String key);

    boolean isIncludeADJ();

    Map<String, String> getCurrencyMap();

    Set<String> getAdjEntitySet();


    /**
     * 是否动态计算模式
     *
     * @return true: 动态计算( 不落库 )  false : 保存计算结果( 落库 )
     */
    default boolean isDynaCalc() {
        // Dynamic calculation is the default, so an implementation that saves results must
        // override this.
        return Boolean.TRUE;
    }

    /**
     * 不参与合并的组织长编码后缀
     *
     * @return
     */
    Set<String> getNoMerge();


    void setCheckResult(CheckResult checkResult);

    /**
     * 预览显示组织
     *
     * @return
     */
    Set<String> getSrptUnLeafEntitySet();

    /**
     * 合并抵消层级
     *
     * @return
     */
    Set<String> getCsteUnLeafEntitySet();



    Set<Long> getUnLeafEntityIds();




}
