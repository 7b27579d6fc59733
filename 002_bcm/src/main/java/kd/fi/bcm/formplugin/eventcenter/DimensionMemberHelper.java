/*
 * Turns one imported base-data record into a dimension member of a consolidation model, or renames
 * the matching member when only its name has changed. saveOrUpdateDim is the single entry point:
 * it fills number, name and modelNumber from the record, reads the target dimension's member tree
 * entity, and then creates a member, renames the existing one, or records an error. Each create
 * method finds a parent, builds the tree node through createCommonMemberTree and saves it inside a
 * transaction. It then writes a modification log and, in most cases, registers the member with the
 * OLAP service. Failures collect in a shared StringBuilder that updateBdImport writes back to the
 * import record.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.imp.AccountImportPlugin;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * [EN]  Creates or updates dimension members from imported base data
 * [CN]  根据导入的基础资料新增或更新维度成员
 */
public class DimensionMemberHelper {

    private static final Log logger = LogFactory.getLog(DimensionMemberHelper.class);

    /**
     * Model the member is created in; saveOrUpdateDim does nothing when it is null.
     */
    private Long modelId;

    /**
     * Filled by saveOrUpdateDim from modelId and passed to the currency member helpers.
     */
    private String modelNumber;

    /**
     * Id of the target dimension; its membermodel field decides which member tree entity is read
     * and written.
     */
    private Long dimension;

    /**
     * Entity scheme id from the config entry; only the entity tree needs it, and there a null or 0
     * value stops processing with an error.
     */
    private Long cslscheme;

    /**
     * number and name are copied from baseData at the start of saveOrUpdateDim and used by every
     * create and update path, so no other method may run before it.
     */
    private String number;

    private String name;

    /**
     * Number of a configured parent member; when non-empty, the parent lookups try it before any
     * other source.
     */
    private String member;

    /**
     * Imported record; besides number and name the code reads simplename, isintercompany, type,
     * basedataid and id from it.
     */
    private DynamicObject baseData;

    /**
     * Columns loaded for every parent candidate; createCommonMemberTree reads id, level and
     * longnumber from them.
     */
    private static final String PARENT_FIELDS = "id,number,name,longnumber,model,level,isleaf";


    /**
     * Only copies the config values; number, name and modelNumber stay null until saveOrUpdateDim
     * runs.
     */
    public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, DynamicObject baseData) {
        this.modelId = modelId;
        this.dimension = configEntry.getDimension();
        this.baseData = baseData;
        this.cslscheme = configEntry.getCslscheme();
        this.member = configEntry.getMember();
    }

    /**
     * Returns quietly on a missing model, dimension or record. Every message collected below, plus
     * any exception thrown outside the create and update methods' own catch blocks, reaches the
     * finally block, which marks the import row with status 2 and the text, provided that row is
     * still at execstatus -1.
     */
    public void saveOrUpdateDim() {
        StringBuilder errorMsg = new StringBuilder();
        try {
            if (modelId == null) {
                return;
            }
            if (dimension == null) {
                return;
            }
            if (baseData == null) {
                return;
            }
            number = baseData.getString("number");
            name = baseData.getString("name");
            modelNumber = MemberReader.findModelNumberById(modelId);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
            // Loaded from cache by id; a missing dimension is reported rather than thrown.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache(dimension, dataEntityType);
            if (Objects.isNull(dimObj)) {
                errorMsg.append(String.format("Dimension[%s] is not found.", dimension));
                return;
            }
            String memberModel = dimObj.getString("membermodel");
            // Intercompany base data is refused for the intercompany tree; the check needs both
            // that tree model and the flag value "1".
            String isInternal = baseData.getString("isintercompany");
            if ("bcm_icmembertree".equals(memberModel) && "1".equals(isInternal)) {
                errorMsg.append("Base data is internal company.");
                return;
            }
            // Columns for the existing-member check; simplename and modifytime are loaded because
            // updateDim sets them on this same object.
            String fields = "id,number,name,simplename,modifytime";
            if ("bcm_entitymembertree".equals(memberModel)) {
                // 主体维度，要获取主体方案信息
                if(cslscheme == null || cslscheme == 0L){
                    errorMsg.append("Entity scheme is null.");
                    return;
                }
                // Entity members also need the org flags read by updateDim and the scheme id
                // compared below.
                fields = fields + ",isinnerorg,isouterorg,cslscheme.id";
            }

            // Matches an active, non-shared member of this model and dimension with the imported
            // number, so shared copies never count as an existing match.
            QFilter qFilter = getQFilter(number);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(memberModel,
                fields, new QFilter[] {qFilter});
            // 维度明细未查询到，表示新增
            if (dynamicObjects.length == 0) {
                // Zero matches means create; each create method appends its own failures to
                // errorMsg.
                createDim(memberModel, errorMsg);
            } else if (dynamicObjects.length == 1) {
                // 判断是否为同一主体方案，只有主体方案相同时，才更新名称
                if ("bcm_entitymembertree".equals(memberModel)
                    && cslscheme.longValue() != dynamicObjects[0]
                    .getLong("cslscheme.id")) {
                    // A match under a different entity scheme is reported instead of renamed;
                    // cslscheme is non-zero here because the entity check above returns otherwise.
                    errorMsg.append("Config scheme not equals entity scheme.");
                    return;
                }
                // 判断名称是否一致，若不一致表示修改了名称
                if (StringUtils.isNotEmpty(name) && !name
                    .equals(dynamicObjects[0].getString("name"))) {
                    // Only a non-empty, different name triggers an update; a changed simplename
                    // alone leaves the member untouched. Example: stored name "A" and imported "B"
                    // updates, while imported "A" or an empty name does nothing.
                    updateDim(memberModel, dynamicObjects[0], errorMsg);
                }
                return;
            } else {
                // More than one non-shared match is ambiguous, so nothing is written and the error
                // goes to the import row.
                errorMsg.append("Found multi record.");
            }
        } catch (Exception ex) {
            errorMsg.append(ThrowableHelper.toString(ex));
        } finally {
            // An empty buffer means success or a silent skip, and the import row is left as it is.
            if(errorMsg.length()>0){
                updateBdImport(baseData.getLong("id"), 2, errorMsg.toString());
            }
        }
    }

    /**
     * Renames an existing member inside a transaction: the member row first, then for entity
     * members its name history, its shared copies and the matching intercompany and my-company
     * members, and finally a log entry. Any exception marks the transaction for rollback and is
     * appended to errorMsg instead of propagating.
     */
    private void updateDim(String memberModel, DynamicObject dynamicObject, StringBuilder errorMsg) {
        try (TXHandle tx = TX.required()) {
            try {
                // Old name is kept for the name history, for matching shared nodes that still
                // carry it, and for the log.
                String oldName = dynamicObject.getString("name");
                dynamicObject.set("name", name);
                dynamicObject.set("simplename", baseData.getString("simplename"));
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.update(new DynamicObject[] {dynamicObject});

                //主体维度
                if("bcm_entitymembertree".equals(memberModel)){
                    //改名变更记录
                    updateNameRecord(memberModel, dynamicObject.getLong("id"), oldName);
                    //内部单位(合作单位)共享节点名称同步更新
                    boolean isInnerOrg = dynamicObject.getBoolean("isinnerorg");
                    boolean isOuterOrg = dynamicObject.getBoolean("isouterorg");
                    // Counterpart members in the other trees are matched by model and number only,
                    // without a dimension filter.
                    QFilter filter = new QFilter("model", QCP.equals, modelId);
                    filter.and(new QFilter("number", QCP.equals, number));
                    // The intercompany counterpart is renamed only when the entity is flagged as
                    // inner or outer org; the my-company counterpart below is tried in every case.
                    if(isInnerOrg || isOuterOrg){
                        DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name", new QFilter[]{filter});
                        // A missing counterpart is not an error; the rename simply skips that
                        // tree.
                        if(Objects.nonNull(icObj)){
                            icObj.set("name", name);
                            SaveServiceHelper.update(icObj);
                        }
                    }
                    //我的公司
                    DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,name", new QFilter[]{filter});
                    if(Objects.nonNull(myCompanyObj)){
                        myCompanyObj.set("name", name);
                        SaveServiceHelper.update(myCompanyObj);
                    }
                }
                // 记录成员修改日志
                modifyLog(modelId, dimension, number, oldName, name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Dispatches on the member tree entity; any other tree model creates nothing and leaves
     * errorMsg empty, so the import row is not touched.
     */
    private void createDim(String memberModel, StringBuilder errorMsg) {
        switch (memberModel) {
            case "bcm_entitymembertree":
                // 先获取默认货币，若没有就不做处理
                createEntityDim(errorMsg);
                break;
            case "bcm_currencymembertree":
                createCurrencyDim(errorMsg);
                break;
            case "bcm_userdefinedmembertree":
                createUserDefinedDim(errorMsg);
                break;
            case "bcm_icmembertree":
                createICOEntityDim(errorMsg);
                break;
            case "bcm_accountmembertree":
                createAccountDim(errorMsg);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an unsaved tree node under parent. Two saves happen first: newMember saves the member
     * record and resetParentIsleaf saves the parent as non-leaf, so callers run this inside their
     * transaction and must save the returned node after adding tree-specific fields.
     */
    private DynamicObject createCommonMemberTree(String memberModel, String memberTreeModel, DynamicObject parent) {
        // 创建维度成员
        DynamicObject member = newMember(memberModel);
        long parentId = parent.getLong("id");
        // 创建维度成员树
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(memberTreeModel);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(memberTree);
        memberTree.set("member", member);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimension);
        memberTree.set("number", number);
        memberTree.set("name", name);
        memberTree.set("isleaf", Boolean.TRUE);
        // One level below the parent, e.g. parent level 2 gives 3.
        memberTree.set("level", parent.getLong("level") + 1);
        memberTree.set("storagetype", StorageTypeEnum.STORAGE.index);
        memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
        memberTree.set("issysmember", 2);
        // Path of numbers joined by '!': parent longnumber "P!Q" and number "X" give "P!Q!X".
        memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
        memberTree.set("parent", parentId);
        // Appends after the last sibling: with sibling dseq values 3 and 7 the new node gets 8;
        // under a childless parent it gets 1.
        memberTree.set("dseq", getMaxDseq(memberTreeModel, modelId, parentId) + 1);
        // Runs here so the parent loses its leaf flag in the same transaction that adds its child.
        resetParentIsleaf(memberTreeModel, parentId);
        return memberTree;
    }

    /**
     * Writes a status and message to the base-data import row. The execstatus -1 filter means only
     * the first call for a row has effect: once the status changes, later calls load nothing and
     * return.
     */
    private void updateBdImport(long id, int status, String errorMsg){
        QFilter filter = new QFilter("id", QCP.equals, id);
        QFilter qFilter = new QFilter("execstatus", QCP.equals, -1);
        filter.and(qFilter);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport",
            "id,execstatus,errormsg", new QFilter[] {filter});
        if(dynamicObject != null){
            // The message is cut to its first 200 characters, e.g. a 350-character stack trace
            // keeps characters 0 to 199.
            errorMsg = errorMsg.length() > 200 ? errorMsg.substring(0, 200) : errorMsg;
            dynamicObject.set("execstatus", status);
            dynamicObject.set("errormsg", errorMsg);
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 主体维度
     */
    private void createEntityDim(StringBuilder errorMsg){
        // Entity members need a base currency from the org's accounting system; without one the
        // member is not created.
        DynamicObject defaultCur = getOrgDefaultCur();
        if (defaultCur == null) {
            errorMsg.append("Not config default currency.");
            // This sets execstatus 0 first; because updateBdImport matches only rows still at -1,
            // the status-2 call in saveOrUpdateDim's finally block then finds no row.
            updateBdImport(baseData.getLong("id"), 0, errorMsg.toString());
            return;
        }
        // Parent is resolved before the transaction, so an exception here propagates to
        // saveOrUpdateDim's catch.
        DynamicObject parent = getEntityParent();
        // 创建组织数据
        try (TXHandle tx = TX.required()) {
            try {
                // 创建主体维度默认货币综合货币成员
                createCurrencyMember(defaultCur.getString("basecurrrency.number"), defaultCur.getString("basecurrrency.name"));
                //创建主体维度成员树
                DynamicObject memberTree = createCommonMemberTree("bcm_entitymember", "bcm_entitymembertree", parent);
                // Entity-specific fields: scheme, shown number and the base currency id that also
                // goes into the currency history below.
                memberTree.set("simplename", baseData.getString("simplename"));
                memberTree.set("cslscheme", cslscheme);
                memberTree.set("shownumber", number);
                memberTree.set("isclearorg", "0");
                memberTree.set("isinnerorg", "1");
                memberTree.set("currency", defaultCur.getLong("basecurrrency.id"));
                //名称变更记录
                Date nowTime = TimeServiceHelper.now();
                // One timestamp and user id are shared by the three history rows so they carry
                // identical modifier data.
                String userId = RequestContext.get().getUserId();
                // Each history collection starts with one row at seq 1, effective today, holding
                // the initial name, the newly-added change type and the starting currency.
                DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
                DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
                nameRecord.set("namerds", memberTree.get("name"));
                nameRecord.set("simplenamerds", memberTree.get("simplename"));
                nameRecord.set("nameeffdate", TimeServiceHelper.today());
                nameRecord.set("namemodifier", userId);
                nameRecord.set("namemodifytime", nowTime);
                nameRecord.set("seq", 1);
                nameRecords.add(nameRecord);
                //主体业务变动记录
                DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
                bizRecord.set("bizeffdate", TimeServiceHelper.today());
                bizRecord.set("bizmodifier", userId);
                bizRecord.set("bizmodifytime", nowTime);
                bizRecord.set("seq", 1);
                bizRecords.add(bizRecord);
                //货币变动记录
                DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
                DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
                currencyRecord.set("currencyrds", Long.valueOf(defaultCur.getLong("basecurrrency.id")));
                currencyRecord.set("currencyeffdate", TimeServiceHelper.today());
                currencyRecord.set("currencymodifier", userId);
                currencyRecord.set("currencymodifytime", nowTime);
                currencyRecord.set("seq", 1);
                currencyRecords.add(currencyRecord);
                // Saving the node also saves the three history rows added to its collections.
                SaveServiceHelper.save(new DynamicObject[] {memberTree});
                // 新增主体维度后，同步生成我的公司和内部公司组织
                createICMember();
                // Both counterparts are skipped quietly when their root node is absent; they run
                // in this transaction, so a failure there rolls back the entity as well.
                createMyCompanyMember();

                modifyLog(modelId, dimension, number, null, name);
                // Model number comes from the parent row; the OLAP calls register the member under
                // its parent in the entity dimension and under ICEntity in the intercompany
                // dimension.
                String modelNum = parent.getString("model.number");
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), number, Integer.parseInt(AggOprtEnum.ADD.sign), parent.getString("number"));
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number, Integer.parseInt(AggOprtEnum.ADD.sign), "ICEntity");
                // A third entity member is named from parent and child numbers joined by '_', e.g.
                // parent "P" and number "X" give "P_X".
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), parent.getString("number") + "_" + number);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
            // Runs after the inner try whether or not it failed, still inside the transaction
            // scope.
            ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimension);
        }
    }

    /**
     * 会计科目维度
     */
    private void createAccountDim(StringBuilder errorMsg){
        // The bd_accountview record is found through basedataid; its debit/credit flag, account
        // type and parent drive the new member.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(Long.valueOf(baseData.getLong("basedataid")), dataEntityType);
        if(Objects.isNull(account)){
            errorMsg.append("Base data account is not found.");
            return;
        }
        // Parent resolution happens outside the transaction, so its exceptions reach
        // saveOrUpdateDim's catch.
        DynamicObject parent = getAccountParent(account);
        try (TXHandle tx = TX.required()) {
            try {
                // 创建科目成员树
                DynamicObject memberTree = createCommonMemberTree("bcm_accountmember", "bcm_accountmembertree", parent);
                memberTree.set("simplename", baseData.getString("simplename"));
                memberTree.set("accountuse", "1");
                memberTree.set("datatype", "1");
                memberTree.set("isparticipmerge", "1");
                memberTree.set("isrelateorg", "0");
                memberTree.set("isyearendcarried", "0");
                // dc "1" maps to drcrdirect "1"; any other value, including null, maps to "2".
                if("1".equals(account.getString("dc"))){
                    memberTree.set("drcrdirect", "1");
                }else{
                    memberTree.set("drcrdirect", "2");
                }
                // The base account type is turned into a name and then into this module's account
                // type index.
                String accountType = AccountImportPlugin.getBaseAccountTypeName(account.getString("accounttype.accounttype"));
                String accountIndex = AccountImportPlugin.AccountType.getIndexByName(accountType);
                memberTree.set("accounttype", accountIndex);
                // exchange defaults to "0"; types ZC, FZ and QY set "1"; SY and XJLL set "2".
                memberTree.set("exchange", "0");
                if(AccountImportPlugin.AccountType.ZC.getIndex().equals(accountIndex) || AccountImportPlugin.AccountType.FZ.getIndex().equals(accountIndex) || AccountImportPlugin.AccountType.QY.getIndex().equals(accountIndex)){
                    memberTree.set("exchange", "1");
                }else if(AccountImportPlugin.AccountType.SY.getIndex().equals(accountIndex) || AccountImportPlugin.AccountType.XJLL.getIndex().equals(accountIndex)){
                    memberTree.set("exchange", "2");
                }
                SaveServiceHelper.save(new DynamicObject[] {memberTree});
                modifyLog(modelId, dimension, number, null, name);
                // Registers the account under its parent's number in the OLAP account dimension
                // after the database save.
                String modelNum = parent.getString("model.number");
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.ACCOUNT.getNumber(), number, Integer.parseInt(AggOprtEnum.ADD.sign), parent.getString("number"));
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * 添加内部单位
     */
    private void createICMember(){
        // 创建公司成员树
        DynamicObject parent = getICParent("ICEntity");
        // No ICEntity root in this model means no intercompany counterpart; the entity itself is
        // still created.
        if (Objects.isNull(parent)) {
            return;
        }
        // Built like the entity node but stored as unshared and moved to the InternalCompany
        // dimension looked up by number.
        DynamicObject memberTree = createCommonMemberTree("bcm_intercompanymember", "bcm_icmembertree", parent);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", MemberReader.getDimensionIdByNum(modelId, "InternalCompany"));
        SaveServiceHelper.save(new DynamicObject[] {memberTree});
    }

    /**
     * 添加我的公司
     */
    private void createMyCompanyMember(){
        // 创建公司成员树
        DynamicObject parent = getICParent("MyCompany");
        if (Objects.isNull(parent)) {
            return;
        }
        // Same pattern as createICMember, but under the MyCompany root of the my-company tree and
        // in the MyCompany dimension.
        DynamicObject memberTree = createCommonMemberTree("bcm_mycompanymember", "bcm_mycompanymembertree", parent);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", MemberReader.getDimensionIdByNum(modelId, "MyCompany"));
        SaveServiceHelper.save(new DynamicObject[] {memberTree});
    }

    /**
     * 币种维度
     */
    private void createCurrencyDim(StringBuilder errorMsg){
        // Currency members go through DimensionServiceHelper rather than createCommonMemberTree;
        // the log entry is written first, within the same transaction handle.
        try (TXHandle tx = TX.required()) {
            try {
                modifyLog(modelId, dimension, number, null, name);
                createCurrencyMember(number, name);
            }catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Parameters shadow the fields so the entity path can create a currency member from the org's
     * base currency instead of the imported record. A process member is added only when the helper
     * returns a currency member.
     */
    private void createCurrencyMember(String number, String name){
        DynamicObject currencyMember = DimensionServiceHelper.createCurrencyMember(modelId, modelNumber, number, name, this.getClass().getName());
        // 创建流程成员
        if (currencyMember != null) {
            DimensionServiceHelper.createProcessMember(modelId, currencyMember, modelNumber, this.getClass().getName());
        }
    }

    /**
     * 自定义维度
     */
    private void createUserDefinedDim(StringBuilder errorMsg){
        // 获取父节点
        DynamicObject root = getUserDefinedMember(true);
        // Root is the level-1 node with parent 0; parent is the configured member, or null when
        // none is configured or found.
        DynamicObject parent = getUserDefinedMember(false);
        // Without a root nothing is created and errorMsg stays empty, so the import row is not
        // updated.
        if (Objects.isNull(root)) {
            return;
        }
        if(Objects.isNull(parent)){
            // With no usable configured member the new node sits directly below the root, at level
            // 2.
            parent = root;
        }
        // 创建自定义维度成员树
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject memberTree = createCommonMemberTree("bcm_userdefinedmember", "bcm_userdefinedmembertree", parent);
                memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
                // source is the index of the record's type as returned by
                // DimensionImportHelper.getIndex.
                memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getString("type"))));
                SaveServiceHelper.save(new DynamicObject[] {memberTree});
                // The root's number names the OLAP dimension for this user-defined tree.
                String dimNumber = root.getString("number");
                String parentNumber = parent.getString("number");
                OlapServiceHelper.createMember(root.getString("model.number"), dimNumber, number, Integer.parseInt(AggOprtEnum.ADD.sign), parentNumber);
                modifyLog(modelId, dimension, number, null, name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Adds an intercompany member below the ICOEntity root; a missing root ends quietly with no
     * error recorded.
     */
    private void createICOEntityDim(StringBuilder errorMsg){
        DynamicObject parent = getICParent("ICOEntity");
        if (Objects.isNull(parent)) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject memberTree = createCommonMemberTree("bcm_intercompanymember", "bcm_icmembertree", parent);
                memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getString("type"))));
                SaveServiceHelper.save(new DynamicObject[] {memberTree});
                // Registered in the OLAP intercompany dimension directly under ICOEntity.
                OlapServiceHelper.createMember(parent.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(), number, Integer.parseInt(AggOprtEnum.ADD.sign), "ICOEntity");
                modifyLog(modelId, dimension, number, null, name);
            } catch (Exception e) {
                tx.markRollback();
                errorMsg.append(ThrowableHelper.toString(e));
                logger.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Creates and immediately saves the member record that the tree node points to, with the same
     * model, dimension, number and names as the node.
     */
    private DynamicObject newMember(String entityName) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entityName);
        member.set("model", modelId);
        member.set("dimension", dimension);
        member.set("number", number);
        member.set("simplename", baseData.getString("simplename"));
        member.set("name", name);
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        SaveServiceHelper.save(new DynamicObject[] {member});
        return member;
    }

    /**
     * Keeps the dated name history of an entity member and passes it to shared nodes. Expects at
     * least one history row. If the last row took effect today it is overwritten; otherwise it is
     * closed the day before today and a new row with the next seq starts today.
     */
    private void updateNameRecord(String memberModel, long entityId, String oldName){
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(entityId, memberModel);
        DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
        DynamicObject lastRecord = record.get(record.size()-1);
        Date lastEffDate = lastRecord.getDate("nameeffdate");
        Date effDate = TimeServiceHelper.today();
        if(DateTimeUtils.dayEquals(effDate, lastEffDate)){
            lastRecord.set("namerds", name);
            lastRecord.set("simplenamerds", baseData.getString("simplename"));
            lastRecord.set("namemodifier", RequestContext.get().getCurrUserId());
            lastRecord.set("namemodifytime", TimeServiceHelper.now());
        }else{
            // Example: last row effective day 10, today day 15: it expires on day 14 and the new
            // row starts on day 15. If the last row starts on day 20, the expiry is held at day 20
            // so it never precedes its own start.
            Date expDate = DateTimeUtils.getDayBefore(effDate);
            if(expDate.before(lastEffDate)){
                expDate = lastEffDate;
            }
            lastRecord.set("nameexpdate", expDate);
            DynamicObject newRecord = new DynamicObject(lastRecord.getDynamicObjectType());
            newRecord.set("namerds", name);
            newRecord.set("simplenamerds", baseData.getString("simplename"));
            newRecord.set("nameeffdate", effDate);
            newRecord.set("namemodifier", RequestContext.get().getCurrUserId());
            newRecord.set("namemodifytime", TimeServiceHelper.now());
            newRecord.set("seq", lastRecord.getInt("seq")+1);
            record.add(newRecord);
        }
        SaveServiceHelper.save(new DynamicObject[] {entity});
        // Shared nodes receive copies of this same in-memory collection, including any row just
        // added.
        syncShareNode(memberModel, entityId, record, oldName);
    }

    /**
     * 主体成员共享节点名称及名称变更记录同步更新
     */
    private void syncShareNode(String memberModel, long copyFrom, DynamicObjectCollection storageRecord, String oldName){
        // Shared copies are rows of the same tree with this model and number whose copyfrom points
        // at the storage member.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("number", QCP.equals, number));
        filter.and(new QFilter("copyfrom", QCP.equals, copyFrom));
        Set<Long> shareNodeIds = QueryServiceHelper.query(memberModel, "id", new QFilter[]{ filter }).stream()
            .map(s->s.getLong("id")).collect(Collectors.toSet());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(memberModel);
        List<DynamicObject> nodes = new ArrayList<>(shareNodeIds.size());
        shareNodeIds.forEach(id -> {
            DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
            String name = node.getString("name");
            // Only copies still named oldName are renamed; a copy whose name was changed on its
            // own keeps it. Example: storage renamed from "A" to "B"; copies named "A" become "B",
            // a copy named "C" stays.
            if(name.equals(oldName)){
                node.set("name", this.name);
                node.set("simplename", this.baseData.getString("simplename"));
                node.set("modifytime", TimeServiceHelper.now());
                // Each renamed copy gets a new collection filled with OrmUtils.clone results of
                // the storage rows, replacing its own history.
                DynamicObjectCollection nameRecords = new DynamicObjectCollection();
                storageRecord.forEach(s->nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
                node.set("namechangerds", nameRecords);
                nodes.add(node);
            }
        });
        // One batch save for all renamed copies; when none match, nothing is saved.
        if(!nodes.isEmpty()){
            SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Looks up a root node by number with status "C"; "MyCompany" reads the my-company tree, every
     * other value reads the intercompany tree.
     */
    private DynamicObject getICParent(String icType){
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("number", QCP.equals, icType);
        filter.and("status", QCP.equals, "C");
        return BusinessDataServiceHelper.loadSingleFromCache("MyCompany".equals(icType) ? "bcm_mycompanymembertree" : "bcm_icmembertree", PARENT_FIELDS, new QFilter[] {filter});
    }

    /**
     * Returns the root when isRoot is true; otherwise the configured non-shared member, or null
     * when member is empty or not found.
     */
    private DynamicObject getUserDefinedMember(boolean isRoot) {
        QFilter filter = getQFilter();
        if(isRoot){
            filter.and(new QFilter("parent", QCP.equals, 0));
            filter.and(new QFilter("level", QCP.equals, 1));
            return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", PARENT_FIELDS, new QFilter[] {filter});
        }else{
            // 配置了上级成员编码时，根据上级成员获取父级
            if(StringUtils.isNotEmpty(member)){
                filter.and(new QFilter("number", QCP.equals, member));
                filter.and(new QFilter("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index));
                return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", PARENT_FIELDS, new QFilter[] {filter});
            }
        }
        return null;
    }

    /**
     * Tries three parents in order within the configured scheme: the configured member, the member
     * numbered like the org's parent in the org structure, then a member whose parent is numbered
     * "Entity". Each step falls through when nothing is found.
     */
    private DynamicObject getEntityParent() {
        // 配置了上级成员编码时，根据上级成员获取父级
        if(StringUtils.isNotEmpty(member)){
            QFilter filter = getQFilter();
            filter.and(new QFilter("cslscheme", QCP.equals, cslscheme));
            filter.and(new QFilter("number", QCP.equals, member));
            filter.and(new QFilter("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index));
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[] { filter });
            if(Objects.nonNull(parent)){
                return parent;
            }
        }
        // 根据组织数据查询上级
        String parentNumber = getOrgParentNumber();
        // getQFilter(parentNumber) also excludes shared nodes.
        if(StringUtils.isNotEmpty(parentNumber)){
            QFilter pFilter = getQFilter(parentNumber);
            pFilter.and(new QFilter("cslscheme", QCP.equals, cslscheme));
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[] { pFilter });
            if(Objects.nonNull(parent)){
                return parent;
            }
        }
        
        // Last fallback; if it returns null, reading the parent in createCommonMemberTree throws
        // inside the transaction, which is rolled back and reported.
        QFilter filter = getQFilter();
        filter.and(new QFilter("parent.number", QCP.equals, "Entity"));
        filter.and(new QFilter("cslscheme", QCP.equals, cslscheme));
        return BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[] { filter });
    }

    /**
     * Same order for accounts: configured member, then the member matching the account's parent
     * number from bd_accountview, then the member numbered "Account".
     */
    private DynamicObject getAccountParent(DynamicObject account) {
        // 配置了上级成员编码时，根据上级成员获取父级
        if(StringUtils.isNotEmpty(member)){
            QFilter filter = getQFilter();
            filter.and(new QFilter("number", QCP.equals, member));
            filter.and(new QFilter("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index));
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[] { filter });
            if(Objects.nonNull(parent)){
                return parent;
            }
        }
        String parentNumber = account.getString("parent.number");
        if(StringUtils.isNotEmpty(parentNumber)){
            QFilter pFilter = getQFilter(parentNumber);
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[] { pFilter });
            if(Objects.nonNull(parent)){
                return parent;
            }
        }

        QFilter filter = getQFilter();
        filter.and("number", QCP.equals, "Account");
        return BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[] { filter });
    }

    /**
     * Sorts siblings by dseq descending and takes the first, so the result is the largest dseq, or
     * 0 when the parent has no children.
     */
    private int getMaxDseq(String entityName, long modelId, long parentId) {
        String selectFields = "dseq";
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("parent", QCP.equals, parentId);
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, selectFields, new QFilter[] {filter}, "dseq desc");
        int result = 0;
        if (!dcs.isEmpty()) {
            result = dcs.get(0).getInt("dseq");
        }
        return result;
    }

    /**
     * Matches an active, non-shared member by number within this model and dimension.
     */
    private QFilter getQFilter(String qNumber){
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("dimension", QCP.equals, dimension);
        filter.and("number", QCP.equals, qNumber);
        filter.and("status", QCP.equals, "C");
        filter.and("storagetype", QCP.not_equals, StorageTypeEnum.SHARE.index);
        return filter;
    }

    /**
     * Model, dimension and status only; callers add number, parent or scheme conditions and, where
     * needed, the shared-node exclusion.
     */
    private QFilter getQFilter(){
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("dimension", QCP.equals, dimension);
        filter.and("status", QCP.equals, "C");
        return filter;
    }

    /**
     * Loads the parent only while it is still flagged as leaf, so an existing branch is not saved
     * again.
     */
    private void resetParentIsleaf(String entityName, long pid) {
        QFilter idFilter = new QFilter("id", QCP.equals, pid);
        QFilter filter = new QFilter("isleaf", QCP.equals, "1");
        DynamicObject dync = BusinessDataServiceHelper.loadSingle(entityName, "isleaf", new QFilter[] {idFilter, filter});
        if (Objects.nonNull(dync)) {
            dync.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[] {dync});
        }
    }

    /**
     * Writes one modification-log row typed as a system import; beforeName is null for creations
     * and the old name for renames, and the dimension name is passed as null.
     */
    private void modifyLog(long modelId, long dimension, String number, String beforeName, String name) {
        String dimName = null;
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, dimName, number, name,
            DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), beforeName, name,
                RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
    }

    /**
     * Walks the org's structure rows and returns the first non-empty viewparent.number; if none is
     * non-empty it returns the last value read, or null with no rows, and the caller treats both
     * as no parent.
     */
    private String getOrgParentNumber(){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(baseData.getLong("basedataid")), dataEntityType);
        DynamicObjectCollection docs = (DynamicObjectCollection) parentObj.get("structure");
        String parentNumber = null;
        for (DynamicObject d : docs) {
            parentNumber = d.getString("viewparent.number");
            if(StringUtils.isNotEmpty(parentNumber)){
                break;
            }
        }
        return parentNumber;
    }

    /**
     * Finds the accounting-system row whose base accounting org is the imported org; null when
     * none exists, which createEntityDim reports as a missing default currency.
     */
    private DynamicObject getOrgDefaultCur() {
        return BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "basecurrrency", new QFilter[] {new QFilter("baseacctorg.id", QCP.equals, baseData.getLong("basedataid"))});
    }

}
