/*
 * Exports a model's configuration records to files and imports such records into a target model.
 * On export, parseModelData picks the output component classes that apply to this context. Each
 * one reports the record keys it needs per entity, and the keys are merged, filtered and written
 * one file per entity beside a model.meta file. On import, getBindInputComponents binds one input
 * component to each entity. buildPkExchanger collects old-to-new key mappings from those
 * components, and importModel uses that PKExchanger to rewrite keys and references, attach entry
 * rows to their parent bills, rebuild multi-basedata rows and save everything in one new
 * transaction. importModelOLAPData then either restores the target cube from a backup file or
 * initializes it.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.IModelOutputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferServiceVersionInfo;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AdjsettingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalyticsSolutionInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnnualAccountInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AuthInfoInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleAllProcessInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleScopeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CHKFormulaInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckTemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CommonBillInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ConvertDiffentityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DefaultValueInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DimensionAccountInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntityMemTreeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntryCvtCurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EnumItemInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExchangeRateInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelDimInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelFieldInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataBusInputComponnet;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.GuideMenuInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvSheetTtplEntrysInputComponnent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangeStatusInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangecaseInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.LinkageUserDefinedComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberListInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberPermInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ModelInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.OlapDataSourceInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PageSelectInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PapertemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PermClassEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtDiffInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtSetInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportDataCustSetingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustQueryPlanInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustShareInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ShieldRuleInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.SpecialRateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.TemplateEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.BizruleOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CHKFormulaOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CheckrecordOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertDiffOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DataPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DimensionOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExchangeOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExtendsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.FlowStepSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.GuideMenuOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvelimtemplateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvestigateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.LinkageMappingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.MemberPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.OtherSettingOutComponents;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.RptadjustOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.SystemConfigsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TaskSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TemplateOutComponent;

import org.apache.commons.io.FileUtils;

/**
 * 业务实现，串联导出，导入过程
 */
@TransferServiceVersionInfo(version = 1.0)
public class ModelTransferServiceImpl implements IModelTransferService {
    /**
     * 对象文件映射保存（导出组件）
     * OUT_COMPONENTS/IN_COMPONENTS 应该保持两者新增和修改要保持一致
     */
    protected static final Set<Class<? extends IModelOutputComponent>> OUT_COMPONENTS = new HashSet<>(
            Arrays.asList(DimensionOutComponent.class, RptadjustOutComponent.class, CHKFormulaOutComponent.class,
                    ConvertDiffOutComponent.class, FlowStepSettingOutComponent.class, SystemConfigsOutComponent.class,
                    BizruleOutComponent.class, CheckrecordOutComponent.class, InvelimtemplateOutComponent.class,
                    TemplateOutComponent.class, InvestigateOutComponent.class, ExchangeOutComponent.class,
                    MemberPermOutComponent.class, DataPermOutComponent.class, OtherSettingOutComponents.class,
                    LinkageMappingOutComponent.class,ConvertSettingOutComponent.class,GuideMenuOutComponent.class,
                    TaskSettingOutComponent.class, ExtendsOutComponent.class));

    /**
     * 对象文件映射恢复
     */
    protected static final Set<Class<? extends CommonBillInputComponent>> IN_COMPONENTS = new HashSet<>(
            Arrays.asList(ModelInputComponent.class, DimensionAccountInComponent.class,
                    OlapDataSourceInputComponent.class, AnalyticsSolutionInputComponent.class,
                    MemberPermInputComponent.class, CurrencyInputComponent.class, EnumItemInputComponent.class,
                    ShieldRuleInputComponent.class, PermClassEntityInputComponent.class,
                    TemplateEntityInputComponent.class, LinkageUserDefinedComponent.class,
                    ConvertDiffentityInputComponent.class, EntryCvtCurrencyInputComponent.class,
                    RateCvtDiffInputComponent.class, RateCvtSetInputComponent.class,
                    RptAdjustDataInputComponent.class, RptAdjustInputComponent.class,
                    SpecialRateInputComponent.class, AnnualAccountInputComponent.class, PageSelectInputComponent.class,
                    BizRuleAllProcessInputComponent.class,BizRuleScopeInputComponent.class,
                    ReportDataCustSetingInputComponent.class,CheckTemplateInputComponent.class, InvchangeStatusInputComponent.class,
                    GuideMenuInputComponent.class, ReportEntityInputComponent.class, MemberListInputComponent.class,
                    RptAdjustQueryPlanInputComponent.class, AuthInfoInputComponent.class,
                    RptAdjustShareInputComponent.class, CHKFormulaInputComponent.class, ExchangeRateInComponent.class,
                    ExtModelFieldInputComponent.class, ExtModelDimInputComponent.class,
                    ExtendDataInputComponent.class, ExtendDataBusInputComponnet.class
                    , InvSheetTtplEntrysInputComponnent.class, DefaultValueInputComponent.class,
                    PapertemplateInputComponent.class, EntityMemTreeInputComponent.class,AdjsettingInputComponent.class,
                    InvchangecaseInputComponent.class));
    /**
     * Main entities without the "bcm_" prefix are skipped on import unless listed here, so
     * bd_currency is the only non-bcm entity that reaches an input component.
     */
    protected static final Set<String> IN_ENTITIES_BD_LIST = new HashSet<>(Collections.singletonList("bd_currency"));

    // 导入时忽略的主实体
    protected static final Set<String> IN_ENTITIES_IGNORE_LIST = new HashSet<>(
            Arrays.asList());

    /**
     * Export and import log their progress here under the "model_transfer" prefix, which lets the
     * steps of one run be found together.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferServiceImpl.class);

    /**
     * Shared by export and import: the model id, the selected entities, the OLAP flag, the
     * serialize id and the filter list are read from it, and it is passed to every component
     * constructor.
     */
    protected TransferContext transferContext;

    /**
     * All later calls read this context; nothing here checks it for null.
     */
    public ModelTransferServiceImpl(TransferContext transferContext) {
        this.transferContext = transferContext;
    }

    /**
     * Returns every record key to export, grouped by entity, by merging what each applicable
     * output component reports; model ids of zero or below are rejected before any component runs.
     */
    private Map<EntityName, Set<Object>> parseModelData(long modelId) {
        if (modelId <= 0) {
            throw new IllegalArgumentException();
        }

        // Two components may report the same entity; their key sets are unioned under one map
        // entry, not replaced.
        Map<EntityName, Set<Object>> entityNameIdMap = Collections.synchronizedMap(new HashMap<>(10));
        // A component is kept when its entity exists and it is either mandatory, or no entities
        // were selected, or its entity was selected. It is then dropped if it is data-only and
        // OLAP data is not being exported. Example: an optional component for bcm_x, with
        // selection {bcm_y: ...}, is filtered out.
        Set<Class<? extends IModelOutputComponent>> effectiveOutComponents = OUT_COMPONENTS.stream()
                .filter(c -> {
                    // 1、检查必须加注
                    TransferComponent componentInfo = c.getAnnotation(TransferComponent.class);
                    // A component class without the annotation fails the whole export instead of
                    // being skipped, because its entity number and flags cannot be read.
                    if (Objects.isNull(componentInfo)) {
                        throw new KDBizException(
                                String.format("class: %s requires @TransferComponent annotation.", c.getName()));
                    }

                    // 2、检测当前实体是否存在，不存在则过滤
                    if (!EntityPropertyParseHelper.isExist(componentInfo.entityNumber())) {
                        // Entities whose metadata is absent in the running environment are skipped
                        // silently, so the export still works when some entities do not exist.
                        return false;
                    }

                    // 3、过滤指定导出可选的组件类
                    boolean isEffective = CollectionUtils.isEmpty(transferContext.getTransferEntities())
                            || !componentInfo.isOptional() || transferContext.getTransferEntities()
                            .containsKey(componentInfo.entityNumber());

                    // 4、不导出多维数据时，过滤仅用于数据的组件
                    return isEffective
                            && (transferContext.isTransferOLAPData() || !componentInfo.isOnlyForData());

                }).collect(Collectors.toSet());
        // Logs the chosen component class names against the serialize id, which shows which
        // components took part in this export.
        LOG.info(String.format("model_transfer: %s effective output components: %s", transferContext.getTransferSerializeId(), effectiveOutComponents.stream().map(Class::getName).collect(Collectors.toList())));

        // Each kept component is created through its public (TransferContext) constructor and
        // asked for its records in turn.
        for (Class<? extends IModelOutputComponent> componentClazz : effectiveOutComponents) {
            IModelOutputComponent component = createOutComponentInstance(componentClazz, transferContext);
            TransferComponent componentInfo = componentClazz.getAnnotation(TransferComponent.class);

            // A null filter means "export all records of this component". When the user selected
            // this entity, the selected id set is passed instead, which may be empty.
            Set<Object> filterIds = null;
            if (!CollectionUtils.isEmpty(transferContext.getTransferEntities())
                    && transferContext.getTransferEntities().containsKey(componentInfo.entityNumber())) {
                filterIds = transferContext.getTransferEntities().getOrDefault(componentInfo.entityNumber(), Collections.EMPTY_SET);
            }
            LOG.info(String.format("model_transfer: effectiveOutComponents: current component: %s", component));
            // The returned map can cover more entities than the component's own one, for example
            // related entities it depends on.
            Map<EntityName, Set<Object>> subResult = component.parseExportEntityRecords(filterIds);
            for (Map.Entry<EntityName, Set<Object>> entry : subResult.entrySet()) {
                // A set is created on first sight of an entity, and later results are added to it.
                // Example: {1,2} then {2,3} for the same entity yields {1,2,3}.
                if (Objects.isNull(entityNameIdMap.get(entry.getKey()))) {
                    entityNameIdMap.put(entry.getKey(), new HashSet<>(10));
                }
                entityNameIdMap.get(entry.getKey()).addAll(entry.getValue());
            }
        }
        return entityNameIdMap;
    }

    @Override
    public File serializeAllModelData(String requestSerialId, IFormView view) {
        // The working directory is named after the request serial id under the system temp
        // directory; forceMkdir also succeeds when the directory already exists, so a repeated id
        // reuses it.
        File tempDir = FileUtils.getTempDirectory();
        File genDataDir = new File(tempDir, String.format("model_transfer_gen_%s", requestSerialId));

        try {
            // A failure to create the directory is raised as a business exception that carries the
            // absolute path.
            FileUtils.forceMkdir(genDataDir);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(
                    String.format(ResManager.loadKDString("创建解压目录失败:%s", "ModelTransferServiceImpl_0", "fi-bcm-formplugin", new Object[0]),
                            genDataDir.getAbsolutePath())));
        }

        // 获取所有需要导出的实体主键记录
        Map<EntityName, Set<Object>> modelDataIndex = parseModelData(transferContext.getModelId());
        // Filtering happens before serialization, so excluded entities get neither a data file nor
        // a line in model.meta.
        checkEntityNum(modelDataIndex);
        // Records progress 10 with its message against the view once all keys are known, before
        // the slower per-entity file writing starts.
        ModelTransferProgress pro = new ModelTransferProgress(10, ResManager.loadKDString("获取所有实体主键完成", "ModelTransferProcessService_15", "fi-bcm-formplugin", new Object[0]));
        pro.cache(view);
        // Each entity's start and cost in milliseconds is logged around its serialization, so slow
        // entities can be found.
        for (Map.Entry<EntityName, Set<Object>> entry : modelDataIndex.entrySet()) {
            LOG.info(String.format("model_transfer_serialize_file start: %s time %s", entry.getKey(), System.currentTimeMillis()));
            long sTick = System.currentTimeMillis();
            // One file per entity is written into the working directory, from that entity's merged
            // key set.
            TransferSerializeUtils.singleSerializeToFile(genDataDir, entry.getKey(), entry.getValue().toArray(new Object[0]), true);
            LOG.info(String.format("model_transfer_serialize_file success: %s cost %s", entry.getKey(), System.currentTimeMillis() - sTick));
        }

        // 记录元数据信息
        File metaFile = new File(genDataDir, "model.meta");
        // The meta file lists exactly the entity names that remain in the index after filtering.
        TransferSerializeUtils.generateModelMetaFile(modelDataIndex.keySet(), metaFile);
        // The caller receives the directory holding all entity files plus model.meta.
        return genDataDir;
    }

    /**
     * Requires a public constructor taking only TransferContext. A missing constructor becomes
     * IllegalStateException, and any failure while constructing becomes IllegalArgumentException
     * wrapping the cause.
     */
    private IModelOutputComponent createOutComponentInstance(Class<? extends IModelOutputComponent> clazz, TransferContext context) {
        try {
            Constructor<?> constructor = clazz.getConstructor(TransferContext.class);
            try {
                return (IModelOutputComponent) constructor.newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Same reflective contract as for output components, but the constructor must take
     * (TransferContext, EntityName, PKExchanger, List) in that order.
     */
    private CommonBillInputComponent createInComponentInstance(Class<? extends CommonBillInputComponent> clazz, TransferContext context, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        try {
            Constructor<?> constructor = clazz.getConstructor(TransferContext.class, EntityName.class, PKExchanger.class, List.class);
            try {
                return (CommonBillInputComponent) constructor.newInstance(context, entityName, pkExchanger, billOrEntries);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Components are built without an exchanger or data, since only exchangePk is used here. Each
     * component's old-to-new mapping is stored under its entity, and entities dropped by the
     * binding filters get no mapping.
     */
    @Override
    public PKExchanger buildPkExchanger(Map<EntityName, Set<String>> entityPkMap) {
        // 构造单据对应的输入组件
        PKExchanger pkExchanger = new PKExchanger();
        List<CommonBillInputComponent> inComInstances = getBindInputComponents(entityPkMap.keySet(), null, null);
        for (CommonBillInputComponent component : inComInstances) {
            EntityName entityName = component.getEntityName();
            // The old keys for this entity are looked up by the same EntityName the component was
            // bound to.
            pkExchanger.putAll(entityName, component.exchangePk(entityPkMap.get(entityName)));
        }
        return pkExchanger;
    }

    /**
     * 数据导入
     * 1、按主键映射(PKExchanger)更新主键、master_id 及引用信息
     * 2、将分录合并到单据，填充多基础资料
     * 3、数据保存
     */
    @Override
    public void importModel(Map<EntityName, List<DynamicObjWrap>> transferData, PKExchanger pkExchanger) {
        // 构造单据对应的输入组件
        List<CommonBillInputComponent> inComInstances = getBindInputComponents(transferData.keySet(), pkExchanger, transferData)
                .stream().filter(x -> org.apache.commons.collections.CollectionUtils.isNotEmpty(x.getBillOrEntries())).collect(Collectors.toList());
        // 分层次的进行数据更新
        // 第一步：模型引用pk 更新
        BatchProcessHelper.handle(inComInstances, (x) -> {
            // Only components that actually received rows take part. Every component replaces its
            // own record keys in this first pass, before any component rewrites master ids or
            // references in the second pass.
            x.updatePk();
            return null;
        }, 50);

        // 第二步：更新 master_id 及模型内部的所有 pk平行组件信息：多基础资料、基础资料、整数引用等
        // 并行更新第二层
        BatchProcessHelper.handle(inComInstances, (x) -> {
            // The second pass rewrites master ids, key references to other entities and the
            // remaining non-key properties; the main and entry name are logged so a failing
            // component can be identified.
            LOG.info(x.getEntityName().getMainEntityName() + "：" + x.getEntityName().getEntryName());
            x.updateMasterId();
            x.updateEntityReferPK();
            x.updateEntityNonPKProps();
            return null;
        }, 200);

        // 实体主键与DCO映射
        Map<String, DynamicObject> dyIndex = inComInstances.stream().flatMap(x -> x.getBillOrEntries().stream()).collect(Collectors.toMap(x -> x.getValue().getPkValue().toString(), DynamicObjWrap::getValue));

        // 合并所有单据分录实体
        inComInstances.stream().filter(x -> x.getEntityName().isBillEntry()).forEach(x -> {
            // Each entry row finds its parent by mapping its old parent key through the exchanger
            // with the "_entryparent" locator and the parent entity name. The new key's string
            // form is then looked up among the imported objects, so the parent bill must be part
            // of this import.
            for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
                String oldParentPk = billOrEntry.getParentPk();
                RecordLocator recordLocator = new RecordLocator(x.getEntityName(), "_entryparent", oldParentPk);
                // 保存时加入与父节点的关联
                Object newParentPk = pkExchanger.getNewPK(recordLocator, Optional.of(x.getEntityName().getParentEntityName()), oldParentPk, true);

                // 父单据
                DynamicObject parentDy = dyIndex.get(newParentPk.toString());
                // Logs which bill type each entry type is attached to, so parent resolution can be
                // checked afterward.
                LOG.info(String.format("model_transfer_bill_entry [%s] is relative to [%s]'s entry.", billOrEntry.getValue().getDynamicObjectType().getName(), parentDy.getDynamicObjectType().getName()));
                // 将分录写入单据
                parentDy.getDynamicObjectCollection(x.getEntityName().getEntryName()).add(billOrEntry.getValue());
            }
        });

        // 填充多基础资料数据
        inComInstances.forEach(x -> {
            // Multi-basedata values were carried as old key lists; here each list is mapped to new
            // keys and turned into fresh item rows on the owning record.
            if (!CollectionUtils.isEmpty(x.getBillOrEntries())) {
                for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
                    for (Map.Entry<MulBasedataProp, List<String>> entry : billOrEntry.getMulBasedataIds().entrySet()) {
                        MulBasedataProp prop = entry.getKey();
                        List<String> oldPks = entry.getValue();

                        // The referenced base data type's name is the entity under which the
                        // exchanger looks up the new key.
                        String referBasedataType = prop.getComplexType().getName();
                        // The locator names this record and property, so a failed lookup can point
                        // to the exact value.
                        RecordLocator recordLocator = new RecordLocator(x.getEntityName(), prop.getName(), billOrEntry.getValue().getPkValue());
                        // Mapped keys are collected into a set, so duplicates collapse. Example:
                        // old [a, b, a] mapping to [x, y, x] gives two rows, x and y.
                        Set<Object> newPks = oldPks.stream().map(z -> pkExchanger.getNewPK(recordLocator, Optional.of(new EntityName(referBasedataType)), z, true))
                                .collect(Collectors.toSet());

                        IDataEntityType itemType = prop.getItemType();

                        // 每个新主键生成一条多基础资料记录
                        for (Object newPk : newPks) {
                            // Each item row gets a newly generated global id as its own pkid, and
                            // the mapped key goes into fbasedataid_id.
                            DynamicObject item = (DynamicObject) itemType.createInstance();
                            long pkId = GlobalIdUtil.genGlobalLongId();
                            item.set("pkid", pkId);
                            item.set("fbasedataid_id", newPk);
                            // The row is added to the property's collection on the owning object,
                            // which is what gets saved later.
                            billOrEntry.getValue().getDynamicObjectCollection(prop).add(item);

                            // Each added row is logged with its owner, property, row id and base
                            // data id for later checks.
                            LOG.info(String.format("model_transfer add multi_basedata id: %s[newId: %s] - Prop[%s] PK: %s, basedataid: %s", billOrEntry.getValue().getDynamicObjectType().getName(), billOrEntry.getValue().getPkValue(), prop.getName(), pkId, newPk));
                        }
                    }
                }
            }
        });

        // 数据更新到数据库
        // 分录已合并到单据，仅按保存顺序保存单据
        try (TXHandle tx = TX.requiresNew("model_transfer_save")) {
            // Only non-entry components save, because entry rows now travel inside their parents.
            // Saves run in ascending save order, so components with a lower order are written
            // first.
            try {
                inComInstances.stream().filter(x -> !x.getEntityName().isBillEntry())
                        .sorted(Comparator.comparingInt(CommonBillInputComponent::getSaveOrder))
                        .forEach(CommonBillInputComponent::saveData);
            } catch (Exception e) {
                LOG.error("model_transfer save data, error:" + e.getMessage(), e);
                // Any save failure marks the whole transaction for rollback before rethrowing, so
                // no partial import is committed; closing the handle ends the transaction.
                tx.markRollback();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
            }
        }
    }

    @Override
    public void importModelOLAPData(TransferContext context, Optional<File> olapDataFile) {
        // The target model is found by its show number from the context, and its number is used as
        // the cube name.
        DynamicObject targetModelDy = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,name,datasource.id datasource_id", new QFilter("shownumber", "=", context.getTargetModelShowNumber()).toArray());

        String targetCubeName = targetModelDy.getString("number");
        if (olapDataFile.isPresent()) {
            // When a backup file is given it must exist, or an IllegalStateException stops the
            // restore before the cube is touched.
            Preconditions.checkState(olapDataFile.get().exists());
            // The restore needs the target model's data source id, so the cube is rebuilt on that
            // data source.
            long datasourceId = targetModelDy.getLong("datasource_id");
            // 从备份文件恢复多维模型
            OlapServiceHelper.restoreCubeFromFile(targetCubeName, datasourceId, olapDataFile.get());
            // 更新多维模型的显示名称
            String modelName = targetModelDy.getString("name");
            // After the restore, the cube caption is set from the target model's name and show
            // number.
            OlapServiceHelper.updateCubeCaption(targetCubeName, modelName, context.getTargetModelShowNumber());
            // Logs the restored cube and data source once both the restore and the caption update
            // have returned.
            LOG.info(String.format("model_transfer restore cube %s on datasource %s success.", targetCubeName, datasourceId));
        } else {
            // 无备份文件时，初始化多维模型
            ModelInitHelper.initOLAPBase(targetModelDy.getLong("id"));
        }
    }

    @Override
    public TransferContext getContext() {
        // Returns the context this service was built with.
        return transferContext;
    }

    /**
     * Builds one input component per accepted entity name, in the stream's order. With no
     * exchanger and no data it is used only for key exchange; with them it is used for import.
     */
    private List<CommonBillInputComponent> getBindInputComponents(Set<EntityName> entityNames, PKExchanger exchanger, Map<EntityName, List<DynamicObjWrap>> transferData) {
        Map<String, Class<? extends CommonBillInputComponent>> mainEntityComMap = new HashMap<>(entityNames.size());
        // Indexes input component classes by the annotated main entity number.
        IN_COMPONENTS.stream().forEach(c -> {
            TransferComponent componentInfo = c.getAnnotation(TransferComponent.class);
            if (Objects.isNull(componentInfo)) {
                throw new KDBizException(
                        String.format("class: %s requires @TransferComponent annotation.", c.getName()));
            }
            String mainEntityNumber = componentInfo.entityNumber();
            // Two input classes may not claim the same main entity, since the choice per entity
            // would be ambiguous.
            if (mainEntityComMap.containsKey(mainEntityNumber)) {
                throw new KDBizException(
                        String.format("Both classes %s and %s is driver by the same entity number.", c.getName(), mainEntityComMap.get(mainEntityNumber).getName()));
            }
            mainEntityComMap.put(mainEntityNumber, c);
        });

        // An entity is accepted only if it is bcm_-prefixed or in the base-data list, is not on
        // the ignore list, and has metadata in this environment; each rejection is logged with its
        // reason.
        return entityNames.stream().filter(entityName -> {
                    // bcm and bd
                    if (!entityName.getMainEntityName().startsWith("bcm_")
                            && !IN_ENTITIES_BD_LIST.contains(entityName.getMainEntityName())) {
                        LOG.info(String.format(
                                "model_transfer - Ignore main entity data %s for not starting with 'bcm' prefix. ",
                                entityName.getMainEntityName()));
                        return false;
                    }

                    if (IN_ENTITIES_IGNORE_LIST.contains(entityName.getMainEntityName())) {
                        LOG.info(String
                                .format("model_transfer - Ignore main entity data %s for hit ignore list. ",
                                        entityName.getMainEntityName()));
                        return false;
                    }

                    if (!EntityPropertyParseHelper.isExist(entityName.getMainEntityName())) {
                        LOG.info(String.format(
                                "model_transfer - Ignore main entity data %s for metadata is not exist. ",
                                entityName.getMainEntityName()));
                        return false;
                    }

                    return true;
                }).map(entityName -> {
                    // Entities without a dedicated class fall back to CommonBillInputComponent.
                    // Entry entities share their main entity's name, so a bill and its entries use
                    // the same class.
                    Class<? extends CommonBillInputComponent> inComClazz = mainEntityComMap.getOrDefault(entityName.getMainEntityName(), CommonBillInputComponent.class);
                    LOG.info(String.format("model_transfer - select input component type: %s on entity: %s", inComClazz, entityName));
                    // Without transfer data, or when the entity has no rows, the component gets an
                    // empty list, which importModel then filters out.
                    List<DynamicObjWrap> billOrEntrys = Collections.emptyList();
                    if (Objects.nonNull(transferData)) {
                        billOrEntrys = transferData.getOrDefault(entityName, Collections.emptyList());
                    }
                    // Every component receives this service's own context, whichever exchanger and
                    // row list were passed in.
                    return createInComponentInstance(inComClazz, transferContext, entityName, exchanger, billOrEntrys);
                }
        ).collect(Collectors.toList());
    }


    /**
     * Removes every index entry whose main entity name appears in the comma-separated filter list.
     * Removal goes through the key set iterator, so the map itself shrinks. Names are compared
     * exactly as split: "bcm_a,bcm_b" removes bcm_a and bcm_b, including their entry entities.
     */
    protected void checkEntityNum(Map<EntityName, Set<Object>> modelDataIndex) {
        String filterEntityNums = transferContext.getFilterEntityNums();
        // With an empty or null filter string, the index is left unchanged.
        if (StringUtils.isNotEmpty(filterEntityNums)) {
            List<String> entityNums = Arrays.asList(filterEntityNums.split(","));
            Iterator<EntityName> iterator = modelDataIndex.keySet().iterator();
            while (iterator.hasNext()) {
                EntityName entry = iterator.next();
                if (entityNums.contains(entry.getMainEntityName())) {
                    iterator.remove();
                }
            }
        }
    }
}
