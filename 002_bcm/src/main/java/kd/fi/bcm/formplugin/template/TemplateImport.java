/*
 * Seeds a consolidation model with preset report templates read from classpath resources.
 * importTemplate builds balance sheet, cash flow and profit templates, and importExtTemplate
 * builds internal purchase and sales data-area templates plus an inner-trade paper template inside
 * one new transaction. Both paths walk the model's dimensions other than Account and ChangeType,
 * tie each one to a fixed preset member as a page or viewpoint entry, attach area ranges and
 * serialized spread data, and turn the template model into a bcm_templateentity record. They save
 * the records, then query them back by number to write distribution records against the model's
 * Entity member. Resource files are chosen by application type and by whether the current language
 * is Chinese or English.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.DebugHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

import org.apache.commons.io.IOUtils;

/**
 * Holds no instance state: every method works only from its arguments, the request context and
 * database queries, so one instance can be reused across models.
 */
public final class TemplateImport {
    /**
     * Preset member numbers that the page and viewpoint entries look up by number inside each
     * dimension's member tree; getMember picks each page member's scope from this value.
     */
    private static final String SCENARIO_MEMBER_NUMBER_CM = "MRpt";
    private static final String SCENARIO_MEMBER_NUMBER = "Actual";
    private static final String INTERCOMPANY_MEMBER_NUMBER = "ICNone";
    private static final String MYCOMPANY_MEMBER_NUMBER = "MCNone";
    private static final String ORG_MEMBER_NUMBER = "";
    private static final String FY_MEMBER_NUMBER = "AllYear";
    private static final String PERIOD_MEMBER_NUMBER = "Period";
    private static final String CURRENCY_MEMBER_NUMBER = "Currency";
    private static final String PROCESS_MEMBER_NUMBER = "Process";
    /**
     * Second Process-dimension member; importTemplate adds it as an extra page entry next to
     * PROCESS_MEMBER_NUMBER, while importExtTemplate does not.
     */
    private static final String PROCESS_MEMBER_NUMBER_2 = "EIRpt";
    private static final String AUDITTRIAL_MEMBER_NUMBER = "AuditTrail";
    private static final String MULTIGAAP_MEMBER_NUMBER = "PRCGAAP";
    /**
     * Holds the same text as SCENARIO_MEMBER_NUMBER, so in getMember a data-sort member reaches
     * the SCENARIO_MEMBER_NUMBER case and gets scope VALUE_10.
     */
    private static final String DATASORT_MEMBER_NUMBER = "Actual";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    /**
     * Map key for the resource base name; it stays the plain preset number even when the saved
     * number is given a suffix to avoid a clash.
     */
    private static final String PRENUMBER = "pre_number";
    private static final String MODEL = "model";
    private static final String XINTERNALPURCHASE = "XInternalPurchase";
    private static final String XINTERNALSALES = "XInternalSales";
    private static final String XINTERNALCONSOL = "XInternalConsol";
    /**
     * Fixed sheet areas for the two extension templates; the part before the colon becomes the
     * start position, so "A4:L13" starts at "A4".
     */
    private static final String XP_AREARANAGE = "A4:L13";
    private static final String XS_AREARANAGE = "A4:E13";
    /**
     * Extension data-model numbers in bcm_extendsmodel; each template is linked to one of them by
     * saveExtModelRefTemplate and saveInnerTradeTpl.
     */
    private static final String EXTMODEL_INTR_SALE = "INTR_SALE";
    private static final String EXTMODEL_INTR_PURCHASE = "INTR_PURCHASE";
    private static final String EXTMODEL_INTR_CONSOL = "INTR_CONSOL";

    /**
     * Builds the internal purchase and sales templates for the given model, saves them, and then
     * adds distribution records, extension-model links and the inner-trade paper template, all
     * inside one new transaction. The model object must carry its id and whatever
     * EntityVersioningUtil needs to derive the begin date.
     */
    public void importExtTemplate(DynamicObject model) {
        Long modelId = model.getLong("id");

        // 模板保存时应用的参数
        List<DynamicObject> list = new ArrayList<DynamicObject>(10);
        // One map per template with number, name and pre_number; the number may already carry a
        // suffix here if the model has a template with the same number.
        List<Map<String, String>> templateInfo = new ArrayList<>();
        this.addExtTemplateInfo(templateInfo, XINTERNALPURCHASE, modelId);
        this.addExtTemplateInfo(templateInfo, XINTERNALSALES, modelId);
        // One timestamp is shared by every template created in this call, so creation and
        // modification times match across them.
        Date time = new Date();

        // 获取多个预制动态对象
        String algoKey = this.getClass().getName();
        QFilter filterModel = new QFilter(MODEL, "=", modelId);
        // Account and ChangeType are left out here, so neither of them gets a page or viewpoint
        // entry in the templates built below.
        QFilter filterNumber = new QFilter(NUMBER, "not in",
                new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()});

        DynamicObjectCollection collection =
                QueryServiceHelper.query(algoKey, "bcm_dimension", "id", new QFilter[] {filterModel, filterNumber}, "id");

        // The ids come back in ascending id order because of the "id" order-by passed to the
        // query.
        List<Long> ids = new ArrayList();
        collection.forEach(e -> ids.add(e.getLong("id")));

        DynamicObject[] dimensionDyObjArray = null;
        try {
            // The third argument is passed as true to the reader. If loading fails, DebugHelper
            // logs diagnostics for the two entity types before the error is wrapped in an
            // unchecked exception.
            dimensionDyObjArray = BusinessDataReader.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("bcm_dimension"), true);
        } catch (Exception e) {
            DebugHelper.debugDataObjectType("bcm_dimension", "bcm_model");
            throw new RuntimeException(e);
        }
        //初始化关联的集团
        QFilter numberFilter = new QFilter("number", "=", "ICEntity");
        // Needs an ICEntity member in this model's intercompany tree; its id is written into every
        // dynamic member scope of the templates' serialized data by getDataSerialforExtTemplate.
        long icId = QueryServiceHelper.queryOne("bcm_icmembertree", "id", new QFilter[] {filterModel, numberFilter}).getLong("id");
        // 获取预置的目录
        TemplateCatalog catalog = this.getTemplateCatalog(filterModel);
        //记录模板编码
        List<String> numberList = new ArrayList<>(16);
        for (Map<String, String> map : templateInfo) {
            String spreadJson = null;
            // The spread JSON comes from the resource named by pre_number, not by the possibly
            // suffixed number, so a renamed template still loads the preset file.
            spreadJson = this.getTemplateSpreadJsonFromResources(ApplicationTypeEnum.CM, map.get(PRENUMBER));
            // 获取 TemplateModle对象
            TemplateModel template = new TemplateModel();
            template.setSpreadJson(spreadJson);
            template.setNumber(map.get(NUMBER));
            template.setName(map.get("name"));
            template.setTemplateCatalog(catalog);
            template.setUsage(TemplateUsageEnum.FORWEAVE.getValue());
            template.setVersionNumber(new BigDecimal("1.0"));
            template.setVersionStatus("1");
            template.setModelId(modelId);
            // Each template gets a fresh global id as its group, and starts at version 1.0 with
            // version status and status both "1".
            template.setGroup(DBServiceHelper.genGlobalLongId());
            template.setTemplateType(TemplateTypeEnum.FIX.getType());
            template.setIsOnlyRead(false);
            template.setIsOldTemplate(false);
            // The request context's user id string must parse as a long, or NumberFormatException
            // ends the whole import before anything is saved.
            template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
            template.setCreateTime(time);
            template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
            template.setModifyTime(time);
            template.setCreateOrgId(RequestContext.get().getOrgId());
            template.setStatus("1");
            template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(model));

            List<ViewPointDimensionEntry> viewPointDimensionEntryList = new ArrayList<>();
            List<PageDimensionEntry> pageDimensionEntryList = new ArrayList<>();

            // The page and viewpoint lists are rebuilt for every template, so each template gets
            // its own entry objects bound to it.
            for (DynamicObject dimensionDyObj : dimensionDyObjArray) {
                String dimensionNumber = dimensionDyObj.getString("number");
                long dimensionId = dimensionDyObj.getLong("id");
                QFilter filterDimension = new QFilter("dimension", "=", dimensionId);

                DimTypesEnum dimEnum = getDimTypesEnum(dimensionNumber);

                // A dimension number that matches no DimTypesEnum value is treated as
                // user-defined: its member is looked up in the user-defined tree as the
                // dimension's shortnumber followed by "None", so shortnumber AB would look for
                // ABNone.
                if (null == dimEnum) {
                    ViewPointDimensionEntry userPageEntry =
                            getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_userdefinedmembertree",
                                    dimensionDyObj.getString("shortnumber") + "None");
                    viewPointDimensionEntryList.add(userPageEntry);
                    continue;
                }
                switch (dimEnum) {
                    // 场景维
                    case SCENARIO:
                        // Scenario, Year, Period, Currency, Process, AuditTrial, MultiGAAP and
                        // DataSort dimensions become page entries, each with one preset member
                        // whose scope comes from getMember. InterCompany, MyCompany and Version
                        // become viewpoint entries with scope 10.
                        PageDimensionEntry scenePageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_scenemembertree",
                                        SCENARIO_MEMBER_NUMBER_CM);
                        pageDimensionEntryList.add(scenePageEntry);
                        break;
                    // 内部公司
                    case INTERCOMPANY:
                        ViewPointDimensionEntry intercompanyPageEntry =
                                this.getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_icmembertree",
                                        INTERCOMPANY_MEMBER_NUMBER);
                        viewPointDimensionEntryList.add(intercompanyPageEntry);
                        break;
                    // 组织
                    case ENTITY:
                        // The Entity page entry is built with ORG_MEMBER_NUMBER as its member
                        // name; getPageDimensionEntry returns an entry with no members when that
                        // name is blank.
                        PageDimensionEntry orgPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_entitymembertree",
                                        ORG_MEMBER_NUMBER);
                        pageDimensionEntryList.add(orgPageEntry);
                        break;
                    // 本公司
                    case MYCOMPANY:
                        ViewPointDimensionEntry mycompanyPageEntry = this
                                .getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_mycompanymembertree",
                                        MYCOMPANY_MEMBER_NUMBER);
                        viewPointDimensionEntryList.add(mycompanyPageEntry);
                        break;
                    // 会计年度
                    case YEAR:
                        PageDimensionEntry fyPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_fymembertree",
                                        FY_MEMBER_NUMBER);
                        pageDimensionEntryList.add(fyPageEntry);
                        break;
                    // 会计期间
                    case PERIOD:
                        PageDimensionEntry periodPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_periodmembertree",
                                        PERIOD_MEMBER_NUMBER);
                        pageDimensionEntryList.add(periodPageEntry);
                        break;
                    // 币别
                    case CURRENCY:
                        PageDimensionEntry currencyPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_currencymembertree",
                                        CURRENCY_MEMBER_NUMBER);
                        pageDimensionEntryList.add(currencyPageEntry);
                        break;
                    // 流程
                    case PROCESS:
                        PageDimensionEntry processPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_processmembertree",
                                        PROCESS_MEMBER_NUMBER);
                        pageDimensionEntryList.add(processPageEntry);
                        break;
                    // 审计追踪
                    case AUDITTRIAL:
                        PageDimensionEntry auditTrialPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_audittrialmembertree",
                                        AUDITTRIAL_MEMBER_NUMBER);
                        pageDimensionEntryList.add(auditTrialPageEntry);
                        break;
                    // 多准则
                    case MULTIGAAP:
                        PageDimensionEntry multiGapPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_rulemembertree",
                                        MULTIGAAP_MEMBER_NUMBER);
                        pageDimensionEntryList.add(multiGapPageEntry);
                        break;
                    // 版本
                    case VERSION:
                        ViewPointDimensionEntry versionViewEntry =
                                this
                                        .getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
                                                "bcm_eb_versionmember",
                                                dimEnum.getShortNumber() + "None");
                        viewPointDimensionEntryList.add(versionViewEntry);
                        break;
                    // 数据排序
                    case DATASORT:
                        PageDimensionEntry dataSortPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_datasortmembertree",
                                        DATASORT_MEMBER_NUMBER);
                        pageDimensionEntryList.add(dataSortPageEntry);
                        break;
                    // Enum values without a case here, such as Account or ChangeType if they were
                    // ever loaded, get no entry at all.
                    default:
                        break;
                }
            }

            // 添加区域范围实体
            AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
            // startsWith rather than equals, so a suffixed number such as XInternalPurchase1 still
            // gets the purchase area. A number that matches neither prefix leaves the area entry
            // without a range.
            if (map.get(NUMBER).startsWith(XINTERNALPURCHASE)) {
                areaRangeEntry.setAreaRange(XP_AREARANAGE);
                areaRangeEntry.setStartPosition(XP_AREARANAGE.split(":")[0]);
            } else if (map.get(NUMBER).startsWith(XINTERNALSALES)) {
                areaRangeEntry.setAreaRange(XS_AREARANAGE);
                areaRangeEntry.setStartPosition(XS_AREARANAGE.split(":")[0]);
            }
            // 设置维度实体,区域实体，各种模板 json 值)
            template.getPageDimensionEntries().addAll(pageDimensionEntryList);
            template.getViewPointDimensionEntries().addAll(viewPointDimensionEntryList);
            template.getAreaRangeEntries().add(areaRangeEntry);
            // rptdata and data are loaded from the serial resources with the model's ICEntity id
            // written in; rptspreadjson is loaded as is.
            template.setRptData(this.getDataSerialforExtTemplate(ApplicationTypeEnum.CM, map
                    .get(PRENUMBER) + "_rptdata", icId));
            template
                    .setData(this.getDataSerialforExtTemplate(ApplicationTypeEnum.CM, map.get(PRENUMBER) + "_data", icId));
            template.setRptSpreadJson(
                    this.getTemplateSpreadJsonFromResources(ApplicationTypeEnum.CM, map.get(PRENUMBER) + "_rptspreadjson"));

            // 生成模板数据体 加入List
            DynamicObject dynamicObject = template.genDynamicObject();
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            // Translations are looked up under "TemplateImport_" plus the saved number, so a
            // suffixed number such as XInternalPurchase1 uses a different key than the preset one.
            Map<Lang, String> transName = LanguageUtil.getTranslate(name, "TemplateImport_" + number, "fi-bcm-business");
            dynamicObject.set("name", LanguageUtil.getName(name, transName));
            list.add(dynamicObject);
            numberList.add(number);
        }
        // 保存模板数据体.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_templateentity");
        // Everything below runs in its own new transaction. Any exception marks it for rollback
        // and is rethrown, so neither the templates nor the links and distribution records stay
        // half-written.
        try (TXHandle tx = TX.requiresNew("ext_template_pre_save");) {
            try {
                // The templates must be saved first: the distribution and link steps that follow
                // find them again by querying bcm_templateentity by number within the model.
                BusinessDataWriter.save(dataEntityType, list.toArray());
                // 预制分发模板到第一个个体下
                this.importTemplateDistribution(modelId, numberList);
                //保存模板模型拓展引用模板关系
                this.saveExtModelRefTemplate(modelId, numberList);
                // The inner-trade paper template is created last, in the same transaction, so a
                // failure there also rolls back the two data-area templates.
                this.saveInnerTradeTpl(model);
            } catch (Exception e) {
                // 预制拓展数据区域模板失败回滚
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds the inner-trade paper template from the XInternalConsol serial resource, links it to
     * the three extension data models, scopes it to the model's Entity member when that member
     * exists, saves it and writes one assignment record for it.
     */
    private void saveInnerTradeTpl(DynamicObject model) {
        if (Objects.isNull(model)) {
            return;
        }
        // 获得模板
        InnerTradeTemplateModel innerModel = this.bulidInnerModel(model);
        Long modelId = model.getLong("id");
        //关联拓展模板
        QFilter filterModel = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "in", Arrays.asList(EXTMODEL_INTR_PURCHASE, EXTMODEL_INTR_SALE, EXTMODEL_INTR_CONSOL));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number", new QFilter[] {filterModel, numberFilter});
        // Maps extension-model number to id. A number missing from the model gives null for that
        // role, and two rows with the same number would make toMap throw IllegalStateException.
        Map<String, Long> extDataModelmap = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getLong("id")));
        innerModel.setSeller(extDataModelmap.get(EXTMODEL_INTR_SALE));
        innerModel.setPurchaser(extDataModelmap.get(EXTMODEL_INTR_PURCHASE));
        innerModel.setMergeNode(extDataModelmap.get(EXTMODEL_INTR_CONSOL));
        // 单位为当前实体
        QFilter filterNumber = new QFilter("number", "=", "Entity");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, name", new QFilter[] {filterModel, filterNumber});
        if (Objects.nonNull(org)) {
            // The effective scope is stored as text: the entity member name, a comma, then the
            // range name of VALUE_110. Without an Entity member it keeps whatever the deserialized
            // template held.
            innerModel.setEffectivescope(org.getString("name") + "," + RangeEnum.VALUE_110.getName());
        }
        DynamicObject t = innerModel.genDynamicObject();
        // Saved through the entity type of the generated object itself, so the id read from it
        // afterwards is the one set by bulidInnerModel.
        BusinessDataWriter.save(t.getDataEntityType(), new Object[] {t});
        // 分发模板
        this.distributeInnerTpl(modelId, org, t.getLong("id"));
    }

    /**
     * Deserializes the preset inner-trade template and re-homes it in this model: new id and
     * group, current user and time, the inner-trade catalog, the MRpt scenario member, and field
     * entries re-pointed at this model's INTR_CONSOL extension fields. The scenario dimension, its
     * MRpt member and the INTR_CONSOL model must exist, or the getLong calls on null query results
     * fail.
     */
    private InnerTradeTemplateModel bulidInnerModel(DynamicObject model) {
        Long modelId = model.getLong("id");
        QFilter filterModel = new QFilter("model", "=", modelId);
        Date time = new Date();
        String templateData = this.getTemplateSpreadModelSerial(ApplicationTypeEnum.CM, "XInternalConsol_data");
        // The cast needs the serial resource to hold a serialized InnerTradeTemplateModel;
        // anything else ends in ClassCastException.
        InnerTradeTemplateModel template = (InnerTradeTemplateModel) ObjectSerialUtil.deSerializedBytes(templateData);
        // 设置目录
        PaperTemplateCatalog catalog = this.getPaperTemplateCatalog(modelId);
        template.setTemplateCatalog(catalog);
        template.setModelId(modelId);
        template.setGroup(DBServiceHelper.genGlobalLongId());
        template.setId(DBServiceHelper.genGlobalLongId());
        template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
        template.setCreateTime(time);
        template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
        template.setModifyTime(time);
        template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(model));
        //场景MRpt
        QFilter filterNumber = new QFilter("number", "=", DimTypesEnum.SCENARIO.getNumber());
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] {filterModel, filterNumber});
        long dimensionId = scene.getLong("id");
        // The member query filters only by dimension id and member number, which is enough because
        // the dimension id already belongs to this model.
        QFilter filterDimension = new QFilter("dimension", "=", dimensionId).and("number", "=", SCENARIO_MEMBER_NUMBER_CM);
        DynamicObject mrpt = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[] {filterDimension});
        template.setScenario(mrpt.getLong("id"));
        // 获取模板字段信息
        QFilter numberFilter = new QFilter("number", "=", "INTR_CONSOL");
        DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number", new QFilter[] {filterModel, numberFilter});
        QFilter idfilter = new QFilter("extmodelid", "in", extmodel.getLong("id"));
        DynamicObjectCollection extfields =
                QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.id,extfield.number,extfield.name", new QFilter[] {idfilter});
        // Keys are extension field numbers and values are bcm_extmodelfield row ids (the "id"
        // column, not extfield.id); copyPaperField uses this map to resolve each entry's field.
        Map<String, Long> number2id = extfields.stream().collect(Collectors.toMap(s -> s.getString("extfield.number"), s -> s.getLong("id")));
        return this.copyPaperField(template, number2id, extmodel.getLong("id"));
    }

    /**
     * Writes one bcm_templateassignrecord for the template with range VALUE_110; entity and text
     * name are filled only when the Entity member was found.
     */
    private void distributeInnerTpl(Long modelId, DynamicObject org, long templateId) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
        t.set("model", modelId);
        t.set("template", templateId);
        t.set("range", RangeEnum.VALUE_110.getValue());
        if(Objects.nonNull(org)){
            t.set("entity", org.getLong("id"));
            t.set("textname", org.get("name"));
        }
        BusinessDataWriter.save(t.getDataEntityType(), new DynamicObject[] {t});
    }

    /**
     * Re-points each serialized field entry to this model: the extension field id is looked up by
     * the entry's stored field number, giving null when that number has no field here. The
     * extension model id is replaced, and entry id and id are set to 0 so none of the ids from the
     * serialized source are kept.
     */
    private InnerTradeTemplateModel copyPaperField(InnerTradeTemplateModel template, Map<String, Long> number2id, Long extmodelId) {
        List<PaperTemplateFieldEntry> formulas = new ArrayList<>(template.getPaperTemplateField().size());
        for (PaperTemplateFieldEntry one : template.getPaperTemplateField()) {
            one.setExtModelField(number2id.get(one.getExtModelFieldNumber()));
            // 重置为预制模板
            one.setExtModelId(extmodelId);
            one.setEntryId(0L);
            one.setId(0L);
            formulas.add(one);
        }
        template.setPaperTemplateField(formulas);
        return template;
    }

    /**
     * Links each saved purchase or sales template of the model to its extension data model by
     * writing bcm_extmodelref records. It throws KDBizException when none of the three extension
     * models exist, or when the one a template needs is missing.
     */
    private void saveExtModelRefTemplate(long modelId, List<String> templateList) {
        // Matches every template of the model whose number is in the list, so the numbers passed
        // in must be the ones actually saved, suffix included.
        QFilter templateFilter = new QFilter(NUMBER, "in", templateList);
        QFilter filterModel = new QFilter("model", "=", modelId);
        //获取拓展模型 id
        QFilter numberFilter = new QFilter("number", "in", Arrays.asList(EXTMODEL_INTR_PURCHASE, EXTMODEL_INTR_SALE, EXTMODEL_INTR_CONSOL));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number", new QFilter[] {filterModel, numberFilter});
        if (dynamicObjects.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%1$s在当前体系不存在，%2$s。", "TemplateExtendModelRefUtil_3", FI_BCM_FORMPLUGIN, new Object[0]),
                    Arrays.asList(EXTMODEL_INTR_PURCHASE, EXTMODEL_INTR_SALE, EXTMODEL_INTR_CONSOL).toString(), ResManager.loadKDString("预制拓展数据区域模板失败。", "TemplateImport_13", FI_BCM_FORMPLUGIN, new Object[0])));
        }
        Map<String, Long> extDataModelmap = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getLong("id")));

        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[] {filterModel, templateFilter});
        List<DynamicObject> ds = new ArrayList<>(3);
        for (DynamicObject template : templates) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelref");
            t.set(MODEL, modelId);
            t.set("template", template.getLong("id"));
            // 设置关联数据模型
            String extModelNumber = template.getString(NUMBER).startsWith("XInternalPurchase") ? EXTMODEL_INTR_PURCHASE : EXTMODEL_INTR_SALE;
            if (!extDataModelmap.containsKey(extModelNumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型%1$s在当前体系不存在，%2$s。", "TemplateExtendModelRefUtil_3", FI_BCM_FORMPLUGIN, new Object[0]),
                        extModelNumber, ResManager.loadKDString("预制拓展数据区域模板失败。", "TemplateImport_13", FI_BCM_FORMPLUGIN, new Object[0])));
            }
            t.set("extmodel", extDataModelmap.get(extModelNumber));
            ds.add(t);
        }
        // The save takes its entity type from the first record, so at least one template must
        // match the filter.
        BusinessDataWriter.save(ds.get(0).getDataEntityType(), ds.toArray());
    }

    /**
     * Appends one info map for the given preset number, giving it the localized name. When the
     * model already has a template of a common type with that number, the saved number is replaced
     * by a free suffixed one.
     */
    private void addExtTemplateInfo(List<Map<String, String>> templateInfo, String templateNumber, long modelId) {
        Map<String, String> baseInfoMap = new HashMap<>(16);

        QFilter qFilter = new QFilter(MODEL, "=", modelId);
        // Only templates whose type is in TemplateTypeEnum.getCommonTemplateType() count when
        // checking for an existing number.
        qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        List<String> numberList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", NUMBER, qFilter.toArray());
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> {
                numberList.add(dyo.getString(NUMBER));
            });
        }
        switch (templateNumber) {
            case XINTERNALPURCHASE:
                baseInfoMap
                        .put("name", ResManager.loadKDString("内部采购数据表", "TemplateImport_11", FI_BCM_FORMPLUGIN, new Object[0]));
                baseInfoMap.put(NUMBER, XINTERNALPURCHASE);
                baseInfoMap.put("pre_number", XINTERNALPURCHASE);
                break;
            case XINTERNALSALES:
                baseInfoMap.put("name", ResManager.loadKDString("内部销售数据表", "TemplateImport_12", FI_BCM_FORMPLUGIN, new Object[0]));
                baseInfoMap.put(NUMBER, XINTERNALSALES);
                baseInfoMap.put("pre_number", XINTERNALSALES);
                break;
            default:
                break;
        }
        if (numberList.contains(templateNumber)) {
            // pre_number keeps the preset name, so resources are still found under it after the
            // number changes.
            baseInfoMap.put(NUMBER, getAutoDeTemplateNumber(numberList, templateNumber));
        }
        templateInfo.add(baseInfoMap);
    }

    /**
     * Appends the character '1' until the result is not in the list. For example, with
     * XInternalPurchase and XInternalPurchase1 both taken, the result is XInternalPurchase11. A
     * null number is returned unchanged.
     */
    private String getAutoDeTemplateNumber(List<String> numberList, String number) {
        if (Objects.nonNull(number)) {
            number = number + '1';
            if (numberList.contains(number)) {
                number = getAutoDeTemplateNumber(numberList, number);
            }
        }
        return number;
    }

    /**
     * Builds the three preset financial statements (BS, CF, PL) for the given application type,
     * adds area ranges with Account rows and ChangeType columns, runs the spread builder and
     * member scan on each one, saves them, then distributes BS, PL and CF to the Entity member.
     */
    public void importTemplate(DynamicObject model, ApplicationTypeEnum app) {
        Long modelId = model.getLong("id");

        // 模板保存时应用的参数
        List<DynamicObject> list = new ArrayList<DynamicObject>(10);
        List<Map<String, Object>> templateInfo = new ArrayList<>();
        // Fills the list in the order BS, CF, PL; the names depend on whether app is RPT.
        insertBasicData(templateInfo, app);
        Date time = new Date();

        // 获取多个预制动态对象
        String algoKey = this.getClass().getName();
        QFilter filterModel = new QFilter(MODEL, "=", modelId);
        QFilter filterNumber = new QFilter(NUMBER, "not in",
                new String[] {DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()});

        DynamicObjectCollection collection =
                QueryServiceHelper.query(algoKey, "bcm_dimension", "id", new QFilter[] {filterModel, filterNumber}, "id");

        List<Long> ids = new ArrayList();
        collection.forEach(e -> ids.add(e.getLong("id")));

        DynamicObject[] dimensionDyObjArray = null;
        try {
            dimensionDyObjArray = BusinessDataReader.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("bcm_dimension"), true);
        } catch (Exception e) {
            DebugHelper.debugDataObjectType("bcm_dimension", "bcm_model");
            throw new RuntimeException(e);
        }

        // 获取预置的目录
        TemplateCatalog catalog = this.getTemplateCatalog(filterModel);

        for (Map<String, Object> map : templateInfo) {
            String spreadJson = null;
            // Resource names are the template numbers themselves, such as BS.ssjson,
            // BS_rptdata.serial, BS_data.serial and BS_rptspreadjson.ssjson.
            spreadJson = this.getTemplateSpreadJsonFromResources(app, map.get(NUMBER).toString());
            // 获取 TemplateModle对象
            TemplateModel template = new TemplateModel();
            template.setSpreadJson(spreadJson);
            template.setNumber(map.get(NUMBER).toString());
            template.setName(map.get("name").toString());
            template.setTemplateCatalog(catalog);
            template.setUsage(TemplateUsageEnum.FORWEAVE.getValue());
            template.setVersionNumber(new BigDecimal("1.0"));
            template.setVersionStatus("1");
            template.setModelId(modelId);
            template.setGroup(DBServiceHelper.genGlobalLongId());
            template.setTemplateType(TemplateTypeEnum.FIX.getType());
            template.setIsOnlyRead(false);
            template.setIsOldTemplate(false);
            template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
            template.setCreateTime(time);
            template.setModifierId(Long.parseLong(RequestContext.get().getUserId()));
            template.setModifyTime(time);
            template.setCreateOrgId(RequestContext.get().getOrgId());
            template.setStatus("1");
            template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(model));

            List<ViewPointDimensionEntry> viewPointDimensionEntryList = new ArrayList<>();
            List<PageDimensionEntry> pageDimensionEntryList = new ArrayList<>();

            for (DynamicObject dimensionDyObj : dimensionDyObjArray) {
                String dimensionNumber = dimensionDyObj.getString(NUMBER);
                long dimensionId = dimensionDyObj.getLong("id");
                QFilter filterDimension = new QFilter("dimension", "=", dimensionId);

                DimTypesEnum dimEnum = getDimTypesEnum(dimensionNumber);

                // Unlike importExtTemplate, a dimension number that matches no enum value stops
                // the import with KDBizException instead of being treated as user-defined.
                if (dimEnum == null) {
                    throw new KDBizException(ResManager.loadKDString("维度枚举类出错。", "TemplateImport_0", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                switch (dimEnum) {
                    // 场景维
                    case SCENARIO:
                        // When the model's default scenario number is "Actual", the scenario
                        // becomes a viewpoint entry on Actual with scope 10. Otherwise it becomes
                        // a page entry on MRpt with scope VALUE_10.
                        String defaultScenarioNumber = DimensionServiceHelper.getDefaultScenarioNumber(modelId, 0L);
                        if (SCENARIO_MEMBER_NUMBER.equals(defaultScenarioNumber)) {
                            ViewPointDimensionEntry sceneViewPointEntry =
                                    this.getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_scenemembertree",
                                            SCENARIO_MEMBER_NUMBER);
                            viewPointDimensionEntryList.add(sceneViewPointEntry);
                            break;
                        } else {
                            PageDimensionEntry scenePageEntry =
                                    this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_scenemembertree",
                                            SCENARIO_MEMBER_NUMBER_CM);
                            pageDimensionEntryList.add(scenePageEntry);
                            break;
                        }
                        // 内部公司
                    case INTERCOMPANY:
                        ViewPointDimensionEntry intercompanyPageEntry =
                                this.getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_icmembertree",
                                        INTERCOMPANY_MEMBER_NUMBER);
                        viewPointDimensionEntryList.add(intercompanyPageEntry);
                        break;
                    // 组织
                    case ENTITY:
                        PageDimensionEntry orgPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_entitymembertree",
                                        ORG_MEMBER_NUMBER);
                        pageDimensionEntryList.add(orgPageEntry);
                        break;
                    // 本公司
                    case MYCOMPANY:
                        ViewPointDimensionEntry mycompanyPageEntry = this
                                .getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_mycompanymembertree",
                                        MYCOMPANY_MEMBER_NUMBER);
                        viewPointDimensionEntryList.add(mycompanyPageEntry);
                        break;
                    // 会计年度
                    case YEAR:
                        PageDimensionEntry fyPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_fymembertree",
                                        FY_MEMBER_NUMBER);
                        pageDimensionEntryList.add(fyPageEntry);
                        break;
                    // 会计期间
                    case PERIOD:
                        // The rpt cash-flow template leaves Period off the page dimensions;
                        // getAreaRangeEntry adds Period as a second column dimension for that same
                        // rpt and CF pair.
                        if ("rpt".equals(app.appnum)
                                && "CF".equals(map.get(NUMBER).toString())) {
                            break;
                        } else {
                            PageDimensionEntry periodPageEntry =
                                    this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_periodmembertree",
                                            PERIOD_MEMBER_NUMBER);
                            pageDimensionEntryList.add(periodPageEntry);
                            break;
                        }
                        // 币别
                    case CURRENCY:
                        PageDimensionEntry currencyPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_currencymembertree",
                                        CURRENCY_MEMBER_NUMBER);
                        pageDimensionEntryList.add(currencyPageEntry);
                        break;
                    // 流程
                    case PROCESS:
                        // Two page entries are added for the same Process dimension: Process with
                        // scope VALUE_50, then EIRpt with scope VALUE_10.
                        PageDimensionEntry processPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_processmembertree",
                                        PROCESS_MEMBER_NUMBER);
                        pageDimensionEntryList.add(processPageEntry);
                        PageDimensionEntry processPageEntry2 =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_processmembertree",
                                        PROCESS_MEMBER_NUMBER_2);
                        pageDimensionEntryList.add(processPageEntry2);
                        break;
                    // 审计追踪
                    case AUDITTRIAL:
                        PageDimensionEntry auditTrialPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_audittrialmembertree",
                                        AUDITTRIAL_MEMBER_NUMBER);
                        pageDimensionEntryList.add(auditTrialPageEntry);
                        break;
                    // 多准则
                    case MULTIGAAP:
                        PageDimensionEntry multiGapPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_rulemembertree",
                                        MULTIGAAP_MEMBER_NUMBER);
                        pageDimensionEntryList.add(multiGapPageEntry);
                        break;
                    // 版本
                    case VERSION:
                        ViewPointDimensionEntry versionViewEntry =
                                this
                                        .getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension,
                                                "bcm_eb_versionmember",
                                                dimEnum.getShortNumber() + "None");
                        viewPointDimensionEntryList.add(versionViewEntry);
                        break;
                    // 数据排序
                    case DATASORT:
                        PageDimensionEntry dataSortPageEntry =
                                this.getPageDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_datasortmembertree",
                                        DATASORT_MEMBER_NUMBER);
                        pageDimensionEntryList.add(dataSortPageEntry);
                        break;
                    // Enum values without their own case fall through to a user-defined viewpoint
                    // entry whose member number is the enum's short number plus "None"; that
                    // member must exist in the user-defined member tree.
                    default:
                        ViewPointDimensionEntry userPageEntry =
                                this.getViewPointDimensionEntry(template, dimensionDyObj, filterModel, filterDimension, "bcm_userdefinedmembertree",
                                        dimEnum.getShortNumber() + "None");
                        viewPointDimensionEntryList.add(userPageEntry);
                        break;
                }
            }

            // 添加区域范围实体
            List<AreaRangeEntry> areaRangeEntryList = new ArrayList<>();
            // Picks the sheet areas by template number and application type. For example, BS
            // outside RPT gets C4:D40 starting at C4 and G4:H40 starting at G4. Numbers not listed
            // here get no area range.
            switch (map.get(NUMBER).toString()) {
                case "BS":
                    if (app == ApplicationTypeEnum.RPT) {
                        AreaRangeEntry areaRangeBSEntry = this.getAreaRangeEntry(template, filterModel, "B4:C44", "B4", app);
                        areaRangeEntryList.add(areaRangeBSEntry);
                        AreaRangeEntry areaRangeBSEntryAdd = this.getAreaRangeEntry(template, filterModel, "E4:F44", "E4", app);
                        areaRangeEntryList.add(areaRangeBSEntryAdd);
                    } else {
                        AreaRangeEntry areaRangeBSEntry = this.getAreaRangeEntry(template, filterModel, "C4:D40", "C4", app);
                        areaRangeEntryList.add(areaRangeBSEntry);
                        AreaRangeEntry areaRangeBSEntryAdd = this.getAreaRangeEntry(template, filterModel, "G4:H40", "G4", app);
                        areaRangeEntryList.add(areaRangeBSEntryAdd);
                    }
                    break;
                case "PL":
                    if (app == ApplicationTypeEnum.RPT) {
                        AreaRangeEntry areaRangePLEntry = this.getAreaRangeEntry(template, filterModel, "B4:C47", "B4", app);
                        areaRangeEntryList.add(areaRangePLEntry);
                    } else {
                        AreaRangeEntry areaRangeBSEntry = this.getAreaRangeEntry(template, filterModel, "C4:D36", "C4", app);
                        areaRangeEntryList.add(areaRangeBSEntry);
                    }
                    break;
                case "CF":
                    if (app == ApplicationTypeEnum.RPT) {
                        AreaRangeEntry areaRangePLEntry = this.getAreaRangeEntry(template, filterModel, "B4:C41", "B4", app);
                        areaRangeEntryList.add(areaRangePLEntry);
                    } else {
                        AreaRangeEntry areaRangePLEntry = this.getAreaRangeEntry(template, filterModel, "C4:D42", "C4", app);
                        areaRangeEntryList.add(areaRangePLEntry);
                        AreaRangeEntry areaRangePLEntryAdd = this.getAreaRangeEntry(template, filterModel, "G4:H42", "G4", app);
                        areaRangeEntryList.add(areaRangePLEntryAdd);
                    }
                    break;
                case "BS_FORMULA_EXECUTE":
                    AreaRangeEntry areaRangeBSEntryX = this.getAreaRangeEntry(template, filterModel, "C6:D43", "C6", app);
                    areaRangeEntryList.add(areaRangeBSEntryX);
                    AreaRangeEntry areaRangeBSEntryXAdd = this.getAreaRangeEntry(template, filterModel, "F6:G43", "F6", app);
                    areaRangeEntryList.add(areaRangeBSEntryXAdd);
                    break;
                case "BS_FORMULA_UNEXECUTE":
                    AreaRangeEntry areaRangeBSEntry = this.getAreaRangeEntry(template, filterModel, "C6:D42", "C6", app);
                    areaRangeEntryList.add(areaRangeBSEntry);
                    AreaRangeEntry areaRangeBSEntryAdd = this.getAreaRangeEntry(template, filterModel, "F6:G42", "F6", app);
                    areaRangeEntryList.add(areaRangeBSEntryAdd);
                    break;
                case "CF_FORMULA":
                    AreaRangeEntry areaRangeBSEntryCF = this.getAreaRangeEntry(template, filterModel, "C6:D43", "C6", app);
                    areaRangeEntryList.add(areaRangeBSEntryCF);
                    break;
                case "PL_FORMULA_EXECUTE":
                    AreaRangeEntry areaRangeBSEntryPL = this.getAreaRangeEntry(template, filterModel, "C6:D48", "C6", app);
                    areaRangeEntryList.add(areaRangeBSEntryPL);
                    break;
                case "PL_FORMULA_UNEXECUTE":
                    AreaRangeEntry areaRangeBSEntryPLX = this.getAreaRangeEntry(template, filterModel, "C6:D43", "C6", app);
                    areaRangeEntryList.add(areaRangeBSEntryPLX);
                    break;
                default:
                    break;
            }

            // 设置维度实体,区域实体，各种模板 json 值)
            template.getPageDimensionEntries().addAll(pageDimensionEntryList);
            template.getViewPointDimensionEntries().addAll(viewPointDimensionEntryList);
            template.getAreaRangeEntries().addAll(areaRangeEntryList);
            // These are read as they are from the resources; unlike the extension path, no member
            // id is written into them.
            template.setRptData(this.getTemplateSpreadModelSerial(app, map.get(NUMBER).toString() + "_rptdata"));
            template.setData(this.getTemplateSpreadModelSerial(app, map.get(NUMBER).toString() + "_data"));
            template.setRptSpreadJson(this.getTemplateSpreadJsonFromResources(app, map.get(NUMBER).toString() + "_rptspreadjson"));
            //添加初始化计算维度
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getData());
            FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(sm, template);
            TemplateScanMemberService service = new TemplateScanMemberService(sm, template);
            builder.doBuildReport(true, false);
            service.scan();
            service.updaterule(sm);
            // 生成模板数据体 加入List
            DynamicObject dynamicObject = template.genDynamicObject();
            // 标签国际化
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            Map<Lang, String> transName = LanguageUtil.getTranslate(name, "TemplateImport_" + number, "fi-bcm-business");
            dynamicObject.set("name", LanguageUtil.getName(name, transName));
            list.add(dynamicObject);
        }
        // 保存模板数据体.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_templateentity");
        // Saved without the new-transaction wrapper used in importExtTemplate; the distribution
        // that follows relies on this save having run so the query can find the templates.
        BusinessDataWriter.save(dataEntityType, list.toArray());

        // 预制分发模板到第一个个体下
        this.importTemplateDistribution(modelId, Arrays.asList("BS", "PL", "CF"));
    }

    /**
     * Linear search over DimTypesEnum by number; returns null when no value matches, and each
     * caller decides how to handle that.
     */
    private DimTypesEnum getDimTypesEnum(String dimensionNumber) {
        DimTypesEnum[] dimTypesEnumArray = DimTypesEnum.values();
        for (DimTypesEnum dimTypesEnum : dimTypesEnumArray) {
            if (dimTypesEnum.getNumber().equals(dimensionNumber)) {
                return dimTypesEnum;
            }
        }
        return null;
    }

    /**
     * Creates one bcm_distributionentity per model template whose number is in the list, each
     * pointing at the Entity member with memrangdecombo 50. When the model has no Entity member it
     * returns without writing anything.
     */
    private void importTemplateDistribution(long modelId, List<String> templateList) {

        QFilter filterModel = new QFilter(MODEL, "=", modelId);
        QFilter filterNumber = new QFilter(NUMBER, "=", "Entity");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, name", new QFilter[] {filterModel, filterNumber});
        if (null == org) {
            return;
        }

        QFilter templateFilter = new QFilter(NUMBER, "in", templateList);
        // Any template of the model with a listed number counts, so templates saved earlier under
        // the same number are distributed as well.
        DynamicObjectCollection templates = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity", "id",
                new QFilter[] {filterModel, templateFilter}, null);

        List<DynamicObject> ds = new ArrayList<>(3);
        for (DynamicObject template : templates) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
            t.set("model", modelId);
            t.set("template", template.getLong("id"));
            t.set("memrangdecombo", 50);
            t.set("entity", org.getLong("id"));
            t.set("textname", org.get("name"));
            ds.add(t);
        }
        // Takes the entity type from the first record, so at least one listed template must
        // already be saved in this model.
        BusinessDataWriter.save(ds.get(0).getDataEntityType(), ds.toArray());
    }

    /**
     * Adds the BS, CF and PL info maps in that order. Only the names depend on app: RPT uses the
     * names with the 2021 edition label, every other app uses the plain ones.
     */
    private void insertBasicData(List<Map<String, Object>> templateInfo, ApplicationTypeEnum app) {
        HashMap<String, Object> bs = new HashMap<String, Object>(16);
        HashMap<String, Object> cf = new HashMap<String, Object>(16);
        HashMap<String, Object> pl = new HashMap<String, Object>(16);

        if (app != ApplicationTypeEnum.RPT) {
            bs.put("name", ResManager.loadKDString("资产负债表", "TemplateImport_1", FI_BCM_FORMPLUGIN, new Object[0]));
            bs.put(NUMBER, "BS");
            templateInfo.add(bs);
            cf.put("name", ResManager.loadKDString("现金流量表", "TemplateImport_2", FI_BCM_FORMPLUGIN, new Object[0]));
            cf.put(NUMBER, "CF");
            templateInfo.add(cf);
            pl.put("name", ResManager.loadKDString("利润表", "TemplateImport_3", FI_BCM_FORMPLUGIN, new Object[0]));
            pl.put(NUMBER, "PL");
            templateInfo.add(pl);
        } else {
            bs.put("name", ResManager.loadKDString("资产负债表（2021版）", "TemplateImport_4", FI_BCM_FORMPLUGIN, new Object[0]));
            bs.put(NUMBER, "BS");
            templateInfo.add(bs);
            cf.put("name", ResManager.loadKDString("现金流量表（2021版）", "TemplateImport_5", FI_BCM_FORMPLUGIN, new Object[0]));
            cf.put(NUMBER, "CF");
            templateInfo.add(cf);
            pl.put("name", ResManager.loadKDString("利润表（2021版）", "TemplateImport_6", FI_BCM_FORMPLUGIN, new Object[0]));
            pl.put(NUMBER, "PL");
            templateInfo.add(pl);
        }
    }

    /**
     * 获取 bcm_templatecatalog 对象接口
     *
     * @param filterModel
     */
    private TemplateCatalog getTemplateCatalog(QFilter filterModel) {
        // The root catalog is the model's catalog whose parent is 0; if none exists, the getLong
        // call on the null result fails.
        QFilter filterParent = new QFilter("parent", "=", 0);
        DynamicObject catalogDynaObj =
                QueryServiceHelper.queryOne("bcm_templatecatalog", "id,name", new QFilter[] {filterModel, filterParent});
        TemplateCatalog catalog = new TemplateCatalog();
        catalog.setId(catalogDynaObj.getLong("id"));
        catalog.setName(catalogDynaObj.getString("name"));
        return catalog;
    }

    /**
     * 获取 bcm_papertemplatecatalog 对象接口
     *
     * @param modelId
     */
    private PaperTemplateCatalog getPaperTemplateCatalog(Long modelId) {
        QFilter filterModel = new QFilter("model", "=", modelId);
        // 初始化目录
        PaperTemplateService.initPresetCatalog(String.valueOf(modelId));
        QFilter filter = new QFilter("longnumber", "=", TemplateCatalogEnum.INNERTRADE.getLongnumber());
        DynamicObject catalogDynaObj =
                QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,name", new QFilter[] {filterModel, filter});
        PaperTemplateCatalog catalog = new PaperTemplateCatalog();
        catalog.setId(catalogDynaObj.getLong("id"));
        catalog.setName(catalogDynaObj.getString("name"));
        return catalog;
    }

    /**
     * 根据传入的 区域值， 锁定行维 （科目），列维 (变动类型)，分别设置成 RowDimensionEntry 和 ColDimensionEntry 对象
     *
     * @param template
     * @param filterModel
     * @param areaRange
     * @param startPosition
     * @return
     */
    private AreaRangeEntry getAreaRangeEntry(TemplateModel template, QFilter filterModel, String areaRange, String startPosition,
                                             ApplicationTypeEnum app) {
        // Account is always the row dimension and ChangeType the first column dimension, which is
        // why importTemplate leaves both out of the page and viewpoint lists.
        String rowDimNumber = DimTypesEnum.ACCOUNT.getNumber();
        String colDimNumber = DimTypesEnum.CHANGETYPE.getNumber();
        String colDimNumberPeriod = DimTypesEnum.PERIOD.getNumber();

        AreaRangeEntry areaRangeEntry = new AreaRangeEntry(template);
        areaRangeEntry.setAreaRange(areaRange);
        areaRangeEntry.setStartPosition(startPosition);

        // 设置行维
        DynamicObject rowDimDynaObj = getDimensionDynaObj(filterModel, rowDimNumber);
        // A dimension missing from the model is skipped silently rather than failing, so an area
        // can end up with no row or column dimension.
        if (rowDimDynaObj != null) {
            Dimension dimension = convertDynaObj2Dimension(rowDimDynaObj);
            RowDimensionEntry rowDimensionEntry = new RowDimensionEntry(areaRangeEntry);
            rowDimensionEntry.setDimension(dimension);
            areaRangeEntry.addRowDimEntry(rowDimensionEntry);
        }

        // 设置列维
        DynamicObject colDimDynaObj = getDimensionDynaObj(filterModel, colDimNumber);
        DynamicObject colDimDynaObjPeriod = null;
        // For example, the rpt CF area B4:C41 ends up with ChangeType then Period as its column
        // dimensions, in that order.
        if ("rpt".equals(app.appnum)
                && "CF".equals(template.getNumber())) {
            colDimDynaObjPeriod = getDimensionDynaObj(filterModel, colDimNumberPeriod);
        }
        if (colDimDynaObj != null) {
            Dimension dimension = convertDynaObj2Dimension(colDimDynaObj);
            ColDimensionEntry colDimensiobEntry = new ColDimensionEntry(areaRangeEntry);
            colDimensiobEntry.setDimension(dimension);
            areaRangeEntry.addColDimEntry(colDimensiobEntry);
        }
        if (colDimDynaObjPeriod != null) {
            Dimension dimensionPeriod = convertDynaObj2Dimension(colDimDynaObjPeriod);
            ColDimensionEntry colDimensiobEntryPeriod = new ColDimensionEntry(areaRangeEntry);
            colDimensiobEntryPeriod.setDimension(dimensionPeriod);
            areaRangeEntry.addColDimEntry(colDimensiobEntryPeriod);
        }
        return areaRangeEntry;
    }

    /**
     * 获取 bcm_dimension 对象接口
     *
     * @param filterModel
     * @param number
     * @return
     */
    private DynamicObject getDimensionDynaObj(QFilter filterModel, String number) {
        // Selects membermodel so that convertDynaObj2Dimension can fill the dimension's member
        // entity number.
        QFilter filterNumber = new QFilter(NUMBER, "=", number);
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", new QFilter[] {filterModel, filterNumber});
        return dynamicObject;
    }

    /**
     * 获取 ViewPointDimensionEntry 对象接口
     *
     * @param template
     * @param dimensionDyObj
     * @param filterModel
     * @param filterDimension
     * @param entityName
     * @param memberName
     * @return
     */
    private ViewPointDimensionEntry getViewPointDimensionEntry(TemplateModel template, DynamicObject dimensionDyObj, QFilter filterModel,
                                                               QFilter filterDimension, String entityName, String memberName) {

        // Builds a viewpoint entry holding exactly one member, looked up by number in the given
        // member entity within the model and dimension; that member must exist. Scope is fixed at
        // 10 regardless of the member.
        ViewPointDimensionEntry viewEntry = new ViewPointDimensionEntry(template);
        Dimension dim = convertDynaObj2Dimension(dimensionDyObj);
        viewEntry.setDimension(dim);

        QFilter filterMember = new QFilter(NUMBER, "=", memberName);
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne(entityName, "id, name, number", new QFilter[] {filterModel, filterDimension, filterMember});
        Member member = convertDynaObj2Member(dynamicObject);
        member.setDimension(dim);
        // 设置成员范围
        member.setScope(10);
        viewEntry.setMember(member);
        return viewEntry;
    }

    /**
     * 获取 PageDimensionEntry 对象接口
     *
     * @param template
     * @param dimensionDyObj
     * @param filterModel
     * @param filterDimension
     * @param entityName
     * @param memberName
     * @return
     */
    private PageDimensionEntry getPageDimensionEntry(TemplateModel template, DynamicObject dimensionDyObj, QFilter filterModel,
                                                     QFilter filterDimension, String entityName, String memberName) {

        PageDimensionEntry pageEntry = new PageDimensionEntry(template);
        Dimension dim = convertDynaObj2Dimension(dimensionDyObj);
        pageEntry.setDimension(dim);

        // A blank member name yields an entry with the dimension only and no members, and no query
        // is run.
        if (StringUtils.isEmpty(memberName)) {
            return pageEntry;
        }

        Member member = this.getMember(filterModel, filterDimension, entityName, memberName);
        // Member names that getMember does not know return null, and Guava's checkNotNull then
        // throws NullPointerException carrying the localized message.
        Preconditions.checkNotNull(member,
                ResManager.loadKDString("预置的维度成员有误。", "TemplateImport_9", FI_BCM_FORMPLUGIN, new Object[0]));
        if (member != null) {
            member.setDimension(dim);
        }

        pageEntry.getMembers().add(member);
        return pageEntry;
    }

    /**
     * 获取 Member 对象信息, 并且设成默认值
     *
     * @param filterModel
     * @param filterDimension
     * @param entityName
     * @param memberName
     * @return
     */
    private Member getMember(QFilter filterModel, QFilter filterDimension, String entityName, String memberName) {
        // Maps each preset member number to its scope: MRpt, EIRpt, PRCGAAP and Actual get
        // VALUE_10; AllYear, Period and Currency get VALUE_40; Process and AuditTrail get
        // VALUE_50.
        switch (memberName) {
            case SCENARIO_MEMBER_NUMBER_CM:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_10.getValue());
            case FY_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_40.getValue());
            case PERIOD_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_40.getValue());
            case CURRENCY_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_40.getValue());
            case PROCESS_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_50.getValue());
            case PROCESS_MEMBER_NUMBER_2:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_10.getValue());
            case AUDITTRIAL_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_50.getValue());
            case MULTIGAAP_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_10.getValue());
            case SCENARIO_MEMBER_NUMBER:
                return getMemberAndSetScope(filterModel, filterDimension, entityName, memberName, RangeEnum.VALUE_10.getValue());
            default:
                return null;
        }
    }

    /**
     * 根据成员编码和模型 id， 维度 id 获取成员 对象，并且设置上范围值。
     *
     * @param filterModel
     * @param filterDimension
     * @param entityName
     * @param memberName
     * @param scope
     * @return
     */
    private Member getMemberAndSetScope(QFilter filterModel, QFilter filterDimension, String entityName, String memberName, int scope) {
        // Queries the member by number within the given model and dimension; the member must
        // exist, because the conversion reads fields from the query result.
        QFilter fiterMember = new QFilter(NUMBER, "=", memberName);
        DynamicObject memberDynaObj =
                QueryServiceHelper.queryOne(entityName, "id, name, number", new QFilter[] {filterModel, filterDimension, fiterMember});

        Member member = convertDynaObj2Member(memberDynaObj);
        member.setScope(scope);
        return member;
    }

    /**
     * 读取 ssjson 资源文件内容
     *
     * @param app
     * @param name
     * @return
     */
    private String getTemplateSpreadJsonFromResources(ApplicationTypeEnum app, String name) {

        // 确定模板体系属于英文体系还是中文体系
        InputStream in = null;
        // Only zh_CN and zh_TW use the Chinese resource folder; any other current language reads
        // from the folder with the "_en" suffix.
        boolean isEN = !(Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW));
        // The path is built from the lower-cased app.toString(), so an app printing as CM with
        // name BS resolves to template/fi/cm/BS.ssjson, or to template/fi/cm_en/BS.ssjson for
        // English.
        if (isEN) {
            in = getClass().getClassLoader()
                    .getResourceAsStream("template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "_en/" + name + ".ssjson");
        } else {
            in = getClass().getClassLoader()
                    .getResourceAsStream("template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "/" + name + ".ssjson");
        }

        // An IOException while reading becomes a localized KDBizException; the finally block
        // closes the stream whether the read succeeds or fails.
        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "TemplateImport_10", FI_BCM_FORMPLUGIN, new Object[0]));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 获取 serial 资源文件内容
     *
     * @param app
     * @param name
     * @return
     */
    private String getTemplateSpreadModelSerial(ApplicationTypeEnum app, String name) {

        // 确定模板体系属于英文体系还是中文体系
        InputStream in = null;
        // Same folder and language rule as getTemplateSpreadJsonFromResources, but reads the
        // ".serial" file with the given name, for example
        // template/fi/cm/XInternalConsol_data.serial.
        boolean isEN = !(Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW));
        if (isEN) {
            in = getClass().getClassLoader()
                    .getResourceAsStream("template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "_en/" + name + ".serial");
        } else {
            in = getClass().getClassLoader()
                    .getResourceAsStream("template/fi/" + app.toString().toLowerCase(Locale.ENGLISH) + "/" + name + ".serial");
        }

        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "TemplateImport_10", FI_BCM_FORMPLUGIN, new Object[0]));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 获取 serial 资源文件内容 并替换成当前集团内部公司id
     *
     * @param app
     * @param name
     * @return
     */
    private String getDataSerialforExtTemplate(ApplicationTypeEnum app, String name, long icId) {

        // Parses the serial data, writes icId as the member id in every dynamic member scope of
        // every floating dimension under each position's extend info, and serializes the result
        // back to JSON. Positions with no extend info are left as they are.
        String templateSpreadModelSerial = this.getTemplateSpreadModelSerial(app, name);
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateSpreadModelSerial);
        Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        if (!postionInfoSet.isEmpty()) {
            postionInfoSet.forEach(ps -> {
                ExtendInfo extendInfo = ps.getExtendInfo();
                if (Objects.nonNull(extendInfo)) {
                    List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
                    if (!floatdims.isEmpty()) {
                        floatdims.forEach(floatDimInfo -> {
                            List<DynaMembScopeInfo> dynaMembScopes = floatDimInfo.getDynaMembScopes();
                            if (!dynaMembScopes.isEmpty()) {
                                dynaMembScopes.forEach(dynaMembScopeInfo -> {
                                    // Only the member id changes; the member's number and name
                                    // from the resource stay as they were.
                                    dynaMembScopeInfo.getMember().setId(icId);
                                });
                            }
                        });
                    }
                }
            });
        }
        return JsonSerializerUtil.toJson(spreadManager);
    }

    /**
     * DynamicObject 转 Member
     *
     * @param dynaObj
     * @return
     */
    private Member convertDynaObj2Member(DynamicObject dynaObj) {
        // Reads id, number and name, and records the data entity type name of the row that was
        // passed in; that row must not be null.
        Member member = new Member();
        member.setId(dynaObj.getLong("id"));
        member.setNumber(dynaObj.getString(NUMBER));
        member.setName(dynaObj.getString("name"));
        member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        return member;
    }

    /**
     * DynamicObject 转 Dimension
     *
     * @param dynaObj
     * @return
     */
    private Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        // Besides id, number and name, it copies membermodel as the member entity number, so the
        // row passed in must include that field.
        Dimension dim = new Dimension();
        dim.setId(dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString(NUMBER));
        dim.setName(dynaObj.getString("name"));
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        return dim;
    }

}
