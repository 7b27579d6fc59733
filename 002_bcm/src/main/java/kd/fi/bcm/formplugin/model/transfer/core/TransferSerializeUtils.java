/*
 * Converts platform DynamicObject records (bills and their entry rows) to and from text files for
 * model transfer, and back again. Each file is named after the entity identifier plus ".csv". Its
 * first line holds the column names joined by "||", and each later line is a JSON array of string
 * values in the same column order; entry rows carry one extra trailing column with the parent bill
 * pk. Export loads records by primary key in batches and either builds the whole file in memory or
 * appends it batch by batch. Import splits the header, maps each value onto a new DynamicObject by
 * property type and wraps it in a DynamicObjWrap. A separate meta file records, per identifier,
 * the exported property list.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumericConstant;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 解析工具类
 *
 */
public class TransferSerializeUtils {

    /**
     * 默认基础资料主子分录下父id标志
     */
    public static final String COLUMN_ENTRY_PARENT_ID = "_entryparent";

    /**
     * Logs pull sizes, write failures and deserialization failures.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(TransferSerializeUtils.class);

    private static final String ENCODE = "UTF-8";

    /**
     * Header-only separator; data lines are JSON arrays, so values may themselves contain "||"
     * without breaking columns.
     */
    private static final String COLUMN_DELIMITER = "||";

    /**
     * Regex form of the separator, needed because String.split takes a pattern in which an
     * unescaped "|" means alternation.
     */
    private static final String COLUMN_DELIMITER_REGEX = "\\|\\|";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Column that is dropped from bcm_reportentity output when the caller passes flag = true,
     * together with FSPREAD_JSON.
     */
    private static final String FDATA = "data";

    private static final String FSPREAD_JSON = "spreadjson";


    /**
     * Holds only static helpers, so it is not instantiated.
     */
    private TransferSerializeUtils() {
    }

    /**
     * 数据批量序列化到文件
     *
     * @param outDirectory       输出目录
     * @param entityNameDysMap   数据Map
     * @return {@link List< File >}
     */
    public static List<File> batchSerializeToFile(File outDirectory, Map<EntityName, List<DynamicObject>> entityNameDysMap) {
        // Precondition: the output directory must be a non-null existing directory, otherwise no
        // file is written at all.
        boolean valid = Objects.nonNull(outDirectory) && outDirectory.isDirectory() && outDirectory.exists();
        if (!valid) {
            throw new IllegalArgumentException("param outDirectory is null or not exists");
        }

        // One file per map entry, processed by BatchProcessHelper in groups of 100; flag is false
        // here, so bcm_reportentity keeps its data and spreadjson columns.
        return BatchProcessHelper.handle(new ArrayList<>(entityNameDysMap.entrySet()),
                entry -> singleSerializeToFile(outDirectory, entry.getKey(), entry.getValue(), false), 100);
    }

    /**
    * 数据序列化到文件
    *
    * @param outDirectory       输出目录
    * @param entityName         实体名称
    * @param billOrEntries      单据或分录数据
    * @param flag               报表实体是否排除data、spreadjson列
    * @return {@link File}
    */
    public static File singleSerializeToFile(File outDirectory, EntityName entityName, List<DynamicObject> billOrEntries, boolean flag) {
        // The identifier becomes the file name and is parsed back by EntityName.parseFrom on
        // import, so both sides must agree on its format.
        String fileName = entityName.buildIdentifier();
        File targetFile = new File(outDirectory, String.format("%s.csv", fileName));

        // Header plus every row is built in memory first; writeLines without the append flag
        // replaces any existing file of the same name.
        List<String> content = serialize(billOrEntries, entityName, flag);
        try {
            FileUtils.writeLines(targetFile, ENCODE, content);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            // I/O failures are logged and rethrown as KDBizException, so the caller never gets a
            // partial file silently.
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }

        return targetFile;
    }
    /**
     * 数据序列化到文件（根据pk查询序列化）
     *
     * @param outDirectory       输出目录
     * @param entityName         实体名称
     * @param pks                数据pk
     * @param flag               报表实体是否排除data、spreadjson列
     */
    public static void singleSerializeToFile(File outDirectory, EntityName entityName, Object[] pks, boolean flag) {
        String fileName = entityName.buildIdentifier();
        File targetFile = new File(outDirectory, String.format("%s.csv", fileName));

        // Buffer shared with pullDataAndWrite; the header placed here is written by its first
        // batch flush, which puts it at the top of the file.
        List<String> lines = new ArrayList<>(10);
        List<String> columnNames = buildFileHeader(entityName, flag);
        lines.add(String.join(COLUMN_DELIMITER, columnNames));

        // Rows are fetched and appended batch by batch, keeping memory bounded by the page size
        // instead of the whole record set.
        pullDataAndWrite(entityName, pks, lines, targetFile);
    }


    /**
     * 批量从文件提取pk
     *
     * @param entityFiles 实体文件
     * @return {@link Map}
     */
    public static Map<EntityName, Set<String>> batchExtractPkFromFile(List<File> entityFiles) {
        Map<EntityName, Set<String>> entityPkMap = new HashMap<>(8);
        for (File csvFile : entityFiles) {
            // Strips the extension, e.g. "abc.csv" gives "abc"; a name with no dot makes
            // lastIndexOf return -1 and substring throw.
            String fileName = csvFile.getName().substring(0, csvFile.getName().lastIndexOf("."));
            EntityName entityName = EntityName.parseFrom(fileName);

            // 确认导入实体存在，不存在则跳过
            if (!EntityPropertyParseHelper.isExist(entityName)) {
                continue;
            }
            // 基础资料/业务类实体分录应该在主表类查询中附加，所以跳过
            if (EntityGroup.isSalveEntity(entityName.getMainEntityName())) {
                continue;
            }

            List<String> lines = null;
            try {
                lines = FileUtils.readLines(csvFile, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("读取数据文件失败%s", "TransferSerializeUtils_0", FI_BCM_FORMPLUGIN), csvFile.getAbsolutePath())));
            }

            // 提取Pk
            String header = lines.get(0);
            // Requires a non-empty file: lines.get(0) throws on an empty one. Column names come
            // from the header, split on the escaped separator.
            String[] propNames = header.split(COLUMN_DELIMITER_REGEX);
            // The main entity's primary key property must appear among the header columns; its
            // position is used to pick the pk from each row.
            String pkPropName = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getPrimaryKey().getName();
            int pkIndex = Arrays.asList(propNames).indexOf(pkPropName);
            // indexOf yields -1 when the pk column is missing from the header.
            if (pkIndex < 0) {
                // 不应该发生
                throw new IllegalStateException(ResManager.loadKDString("逻辑异常", "TransferSerializeUtils_1", FI_BCM_FORMPLUGIN));
            }
            // A set, so rows repeating the same pk collapse to one entry.
            Set<String> pkSets = new HashSet<>(lines.size() - 1);
            for (int i = 1; i < lines.size(); i++) {
                String dataLine = lines.get(i);
                // Each data line is a JSON array in header order, so index pkIndex in it is the pk
                // value, e.g. header "id||number" with line ["5","A"] gives "5".
                String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
                }).toArray(new String[0]);
                pkSets.add(propValues[pkIndex]);
            }

            entityPkMap.put(entityName, pkSets);
        }
        return entityPkMap;
    }

    /**
     * 根据文件反序列化为dynamicObject
     *
     * @param entityFiles 实体文件
     * @param isForceMetaConsistent 是否强制元数据一致
     * @return {@link Map}
     */
    @Deprecated
    public static Map<EntityName, List<DynamicObjWrap>> batchDeserializeFromFile(List<File> entityFiles, boolean isForceMetaConsistent) {
        // Files are deserialized by BatchProcessHelper in groups of 300; Collectors.toMap throws
        // IllegalStateException if two files parse to the same EntityName.
        List<Pair<EntityName, List<DynamicObjWrap>>> dataList = BatchProcessHelper.handle(entityFiles,
                file -> singleDeserializeFromFile(file, isForceMetaConsistent), 300);
        return dataList.stream().collect(Collectors.toMap(x -> x.p1, x -> x.p2));
    }


    /**
     * 从文件反序列化为dynamicObject
     *
     * @param entityFile 实体文件
     * @param isForceMetaConsistent 是否强制元数据一致
     * @return {@link Pair}
     */
    public static Pair<EntityName, List<DynamicObjWrap>> singleDeserializeFromFile(File entityFile,
                                                                                   boolean isForceMetaConsistent) {
        // Same name-to-EntityName rule as batchExtractPkFromFile: the text before the last dot is
        // the identifier.
        String fileName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
        EntityName entityName = EntityName.parseFrom(fileName);

        // 确认导入实体存在，不存在则跳过
        if (EntityPropertyParseHelper.isExist(entityName)) {
            // 基础资料/业务类实体分录应该在主表类附加，所以跳过
            if (EntityGroup.isSalveEntity(entityName.getMainEntityName())) {
                // Entry entities of base data or business entities are attached through the main
                // table, so an existing one returns an empty list here.
                return new Pair<>(entityName, Collections.emptyList());
            }
        } else {
            // A missing entity is an error only when metadata must match; otherwise the file is
            // skipped with an empty list.
            if (isForceMetaConsistent) {
                throw new KDBizException(TransferMsgUtils.missingEntityNames(Collections.singletonList(entityName.getMainEntityName())));
            } else {
                return new Pair<>(entityName, Collections.emptyList());
            }
        }

        List<String> lines = null;
        try {
            // Read fully into memory as UTF-8, matching the ENCODE used on export.
            lines = FileUtils.readLines(entityFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("读取数据文件失败%s", "TransferSerializeUtils_0", FI_BCM_FORMPLUGIN), entityFile.getAbsolutePath())));
        }

        // 第一行数据为列名,其他行数据为dynamicObject数据
        String headline = lines.get(0);
        // Requires at least the header line; each following line yields exactly one wrapped
        // object.
        List<DynamicObjWrap> deserializedDys = new ArrayList<>(lines.size() - 1);
        for (int i = 1; i < lines.size(); i++) {
            String dataLine = lines.get(i);
            // 该类中包含entityName及entry信息
            DynamicObjWrap deserializedDataWrap = deserialize(entityName, headline, dataLine, i, isForceMetaConsistent);
            deserializedDys.add(deserializedDataWrap);
        }

        return new Pair<>(entityName, deserializedDys);
    }


    /**
     * 拉数据
     *
     * @param entityName 实体名称
     * @param pks        数据pk
     * @return {@link List< DynamicObject >}
     */
    public static List<DynamicObject> pullData(EntityName entityName, Object[] pks) {
        // Loads the records whose main-bill pk is in pks, either as whole bills or as the entry
        // rows of those bills, using only exported properties.
        LOG.info(String.format("model_transfer_pulldata entity: %s pk size: %s", entityName, pks.length));

        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();

        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            String selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
            String selectFilterFields;
            // For bcm_reportentity the data and spreadjson fields are removed from the select
            // list, unlike serialize, which drops them only when flag is true.
            if (entityName.getMainEntityName().equals("bcm_reportentity")){
                selectFilterFields = replaceCols(selectFields);
            } else {
                selectFilterFields = selectFields;
            }
            String pkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();
            // Results from every batch callback are gathered into a synchronized list.
            List<DynamicObject> result = Collections.synchronizedList(new ArrayList<>(16));
            // pks are queried in chunks of NumericConstant.TEN_THOUSAND to keep each "in" filter
            // bounded.
            BatchProcessHelper.batchConsume(Arrays.asList(pks), NumericConstant.TEN_THOUSAND, temp -> {
                DynamicObject[] entities = BusinessDataServiceHelper.load(mainEntityName, selectFilterFields, new QFilter(pkField, "in", temp).toArray());
                result.addAll(Arrays.asList(entities));
            });
            return result;
        }

        // Entry type is looked up by entry name among all entities of the main type, and the bill
        // pk is the filter key.
        DynamicObjectType entryType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        String entrySelectProps = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
        String billPkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();

        // 多层级分录
        if (entryType instanceof SubEntryType) {
            IDataEntityType parentEntryType = ((SubEntryType) entryType).getParent();
            // Sub-entries are filtered by bill pk with all pks in one query, without batching.
            DynamicObject[] taskEntities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps, new QFilter(billPkField, "in", pks).toArray());
            // Flattens bill to parent entry to sub-entry, e.g. two bills with three parent rows
            // holding two sub-rows each yield six objects.
            return Arrays.stream(taskEntities)
                    .flatMap(x -> x.getDynamicObjectCollection(parentEntryType.getName()).stream()
                            .flatMap(y -> y.getDynamicObjectCollection(entryType.getName()).stream())
                    ).collect(Collectors.toList());
            // 单层级分录
        } else {
            // Single-level entries: bills are loaded in chunks, then each bill's entry collection
            // is flattened into one list.
            List<DynamicObject> result = new ArrayList<>(16);
            BatchProcessHelper.batchConsume(Arrays.asList(pks), NumericConstant.TEN_THOUSAND, temp -> {
                DynamicObject[] entities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps, new QFilter(billPkField, "in", temp).toArray());
                result.addAll(Arrays.asList(entities));
            });
            return result.stream().flatMap(x -> x.getDynamicObjectCollection(entryName).stream()).collect(Collectors.toList());
        }
    }


    /**
     * 在分批拉取数据中逐批次写入文件
     * @param entityName  实体名
     * @param pks   查询的pk
     * @param lines 单个批次待写入数据
     * @param targetFile 待写入文件
     */
    public static void pullDataAndWrite(EntityName entityName, Object[] pks, List<String> lines, File targetFile) {
        // Same selection rules as pullData, but each batch is serialized, appended to targetFile
        // and cleared right away; lines must hold what should precede the first batch, such as the
        // header.
        LOG.info(String.format("model_transfer_pulldata entity: %s pk size: %s lines：%s", entityName, pks.length, lines.size()));

        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();

        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            String selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
            String selectFilterFields;
            if (entityName.getMainEntityName().equals("bcm_reportentity")){
                selectFilterFields = replaceCols(selectFields);
            } else {
                selectFilterFields = selectFields;
            }
            String pkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();

            // Page size is the number of pks per query and per append.
            Integer pageSize = NumericConstant.TEN_THOUSAND; // 默认1万条批量拉取数据写入文件
            // Only an entry name equal to bcm_templatetree switches to NumericConstant.TWENTY pks
            // per batch.
            if (entryName.equals("bcm_templatetree")) {
                pageSize = NumericConstant.TWENTY;
            }

            BatchProcessHelper.batchConsume(Arrays.asList(pks), pageSize, temp -> {
                QFilter qf = new QFilter(pkField, "in", temp);
                // Lets specific entities narrow the pk filter before loading.
                getQfilters(qf,mainEntityName);
                DynamicObject[] entities = BusinessDataServiceHelper.load(mainEntityName, selectFilterFields, qf.toArray());
                // isBillEntry() is false on this path, so rows get no parent pk column.
                lines.addAll(Arrays.stream(entities).map(e -> TransferSerializeUtils.serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
                // Appends, then clears, so the next batch does not rewrite rows already in the
                // file.
                writeDataToFile(targetFile, lines);
                lines.clear();
            });
        } else {
            DynamicObjectType entryType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
            String entrySelectProps = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
            String billPkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();

            // 多层级分录
            if (entryType instanceof SubEntryType) {
                IDataEntityType parentEntryType = ((SubEntryType) entryType).getParent();
                // Sub-entries are loaded with all pks in one query, flattened through their parent
                // entries and written in a single append.
                DynamicObject[] taskEntities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps, new QFilter(billPkField, "in", pks).toArray());
                List<DynamicObject> datas =  Arrays.stream(taskEntities)
                        .flatMap(x -> x.getDynamicObjectCollection(parentEntryType.getName()).stream()
                                .flatMap(y -> y.getDynamicObjectCollection(entryType.getName()).stream())
                        ).collect(Collectors.toList());
                // isBillEntry() is true here, so each row ends with its parent's pk, matching the
                // _entryparent header column.
                lines.addAll(datas.stream().map(e -> TransferSerializeUtils.serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
                writeDataToFile(targetFile, lines);
                // 单层级分录
            } else {
                // Single-level entries are written per chunk of pks, flushing and clearing the
                // buffer after each one.
                BatchProcessHelper.batchConsume(Arrays.asList(pks), NumericConstant.TEN_THOUSAND, temp -> {
                    DynamicObject[] entities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps, new QFilter(billPkField, "in", temp).toArray());
                    List<DynamicObject> datas = Arrays.stream(entities).flatMap(x -> x.getDynamicObjectCollection(entryName).stream()).collect(Collectors.toList());
                    lines.addAll(datas.stream().map(e -> TransferSerializeUtils.serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
                    writeDataToFile(targetFile, lines);
                    lines.clear();
                });
            }
        }
    }

    /**
     * Only bcm_invchangetype gets the extra isdefault = "0" condition, added through qf.and onto
     * the filter the caller then turns into an array.
     */
    private static void getQfilters(QFilter qf, String mainEntityName) {
        if (mainEntityName.equals("bcm_invchangetype")){
            qf.and(new QFilter("isdefault","=","0"));
        }
    }

    /**
     * 生成元数据文件
     *
     * @param entityNames 实体名称
     * @param file        文件
     */
    public static void generateModelMetaFile(Collection<EntityName> entityNames, File file) {
        // One line per entity in the form "identifier:prop1,prop2", e.g. an entity with props id
        // and number gives "<identifier>:id,number".
        List<String> lines = entityNames.stream()
                .map(x -> String.format("%s:%s", x.buildIdentifier(), String.join(",", listExportProps(x))))
                .collect(Collectors.toList());
        try {
            FileUtils.writeLines(file, ENCODE, lines);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    /**
     * 根据元数据文件构建实体名称及其导出属性
     *
     * @param file 文件
     * @return {@link Map}
     */
    public static Map<EntityName, List<String>> buildEntityNameFromMetaFile(File file) {
        try {
            // Reads the format written by generateModelMetaFile.
            List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
            Map<EntityName, List<String>> result = new HashMap<>(8);
            lines.stream().forEach(x -> {
                // Each line must contain a colon; without one parts[1] does not exist and the read
                // fails. If a value also contains a colon, only the text up to the second colon is
                // taken as properties.
                String[] parts = x.split(":");
                EntityName entityName = EntityName.parseFrom(parts[0]);
                // StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; the result is a
                // fixed-size list.
                List<String> props = Arrays.asList(StringUtils.split(parts[1], ","));
                // A repeated identifier keeps the props of its last line.
                result.put(entityName, props);
            });
            return result;
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }


    /**
     * 获取实体导出属性
     *
     * @param entityName 实体名称
     * @return {@link List< String >}
     */
    public static List<String> listExportProps(EntityName entityName) {
        // Bill entities use the main entity's exported props; entry entities use those of the
        // entry type looked up under the main entity.
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityPropertyParseHelper.listExportProps(mainEntityName);
        }
        EntityType entryEntityType = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        return EntityPropertyParseHelper.listExportProps(entryEntityType);
    }

    /**
     * 根据实体名称获取实体类型
     *
     * @param entityName 实体名称
     * @return {@link EntityType}
     */
    public static EntityType getEntityTypeByEntityName(EntityName entityName) {
        // Returns the main entity type for a bill, otherwise the entry type found by name among
        // all of its entities.
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityMetadataCache.getDataEntityType(mainEntityName);
        }
        return EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
    }

    /**
     * 序列化
     *
     * @param billOrEntryList    dynamicObjectList
     * @param entityName     实体名称
     * @param flag           报表实体是否排除data、spreadjson列
     * @return {@link List<String>}
     */
    public static List<String> serialize(List<DynamicObject> billOrEntryList, EntityName entityName, boolean flag) {
        // Builds the full file content: header line first, then one JSON-array line per record.
        boolean isBill = !entityName.isBillEntry();
        List<String> lines = new ArrayList<>(10);
        List<String> columnNames = null;
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            // Entry files gain a trailing parent-pk column, filled by the private serialize when
            // isEntry is true.
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        // With flag true, bcm_reportentity headers leave out data and spreadjson.
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            columnNames = columnNames.stream().filter(x -> !x.equals(FDATA) && !x.equals(FSPREAD_JSON)).collect(Collectors.toList());
        }
        lines.add(String.join(COLUMN_DELIMITER, columnNames));

        // A null or empty list yields a file with only the header line.
        if (CollectionUtils.isNotEmpty(billOrEntryList)) {
            lines.addAll(billOrEntryList.stream().map(e -> serialize(e, entityName.isBillEntry())).collect(Collectors.toList()));
        }
        return lines;
    }

    /**
     * Same header rules as serialize(List, EntityName, boolean), used where rows are streamed in
     * batches instead of built together.
     */
    private static List<String> buildFileHeader(EntityName entityName, boolean flag) {
        boolean isBill = !entityName.isBillEntry();
        List<String> columnNames = null;
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            columnNames = columnNames.stream().filter(x -> !x.equals(FDATA) && !x.equals(FSPREAD_JSON)).collect(Collectors.toList());
        }
        return columnNames;
    }

    /**
     * 序列化
     *
     * @param entity    实体
     * @param entryName 分录编号
     * @return {@link List< String >}
     */
    public static List<String> serialize(DynamicObject entity, String entryName) {
        // Rejects a null entity with IllegalArgumentException.
        if (Objects.isNull(entity)) {
            throw new IllegalArgumentException("param entity is null");
        }else if (entity == null) {
            throw new KDBizException("param entity is null");
        }

        // With an entry name, returns one line per entry row, each ending with the parent pk;
        // otherwise a single line for the entity itself.
        if (!StringUtils.isEmpty(entryName)) {
            // The entry must be a property of the entity's type, otherwise
            // IllegalArgumentException names both.
            if (Objects.isNull(entity.getDynamicObjectType().getProperty(entryName))) {
                throw new IllegalArgumentException(entity.getDynamicObjectType().getName() +  " does not include entry: " + entryName);
            }

            return entity.getDynamicObjectCollection(entryName).stream().map(x -> serialize(x, true)).collect(Collectors.toList());
        } else {
            return Collections.singletonList(serialize(entity, false));
        }
    }

    /**
     * 序列化
     *
     * @param billEntity 单据或分录实体
     * @param isEntry    是否分录，分录时附加父pk
     * @return {@link String}
     */
    private static String serialize(DynamicObject billEntity, boolean isEntry) {
        // Rejects a null object before reading any property.
        if (Objects.isNull(billEntity)) {
            throw new IllegalArgumentException("param billEntity is null");
        }else if (billEntity == null) {
            throw new KDBizException("param billEntity is null");
        }
        // Values follow the order of listExportProps for the object's own type, which is the order
        // the header uses.
        List<String> propVals = EntityPropertyParseHelper.listExportProps(billEntity.getDynamicObjectType()).stream().map(p -> {
            Object propValue = billEntity.get(p);
            if (Objects.isNull(propValue)) {
                // Null becomes an empty string, which deserialize skips, leaving the property at
                // its default.
                return "";
            } else if (propValue instanceof String) {
                // Strings are stored as-is, not JSON-quoted; deserialize sets String properties
                // directly, so the pair stays symmetric.
                return ((String) propValue);
            } else if (propValue instanceof DynamicObjectCollection) {
                // 多选基础资料/成员类型
                Preconditions.checkState(billEntity.getDynamicObjectType().getProperty(p) instanceof MulBasedataProp);
                return String.join(",", ((DynamicObjectCollection) propValue).stream()
                        .map(x -> x.getString("fbasedataid_id"))
                        .collect(Collectors.toList()));
            }
            // Everything else is JSON-encoded, and deserialize parses it back with the property's
            // declared type.
            return JacksonUtils.toJson(propValue);
        }).collect(Collectors.toList());

        if (isEntry) {
            // The parent pk is appended only when a parent exists; without one the row has one
            // value fewer than an entry header, which deserialize rejects as a size mismatch.
            Object entryParent = billEntity.getParent();
            if (Objects.nonNull(entryParent)) {
                DynamicObject parent = (DynamicObject) entryParent;
                propVals.add(parent.getPkValue().toString());
            }
        }

        // The whole row becomes one JSON array, e.g. ["1001","A",""].
        return JacksonUtils.toJson(propVals);
    }


    /**
     * 反序列化
     *
     * @param entityName            实体名称
     * @param headerLine         标头行
     * @param dataLine           数据行
     * @param lineIndex          行索引
     * @param isForceMetaConsistent 是否强制元数据一致
     * @return {@link DynamicObjWrap}
     */
    public static DynamicObjWrap deserialize(EntityName entityName, String headerLine, String dataLine,
                                             int lineIndex, boolean isForceMetaConsistent) {
        // Both the header and the data line must be non-empty.
        boolean valid = StringUtils.isNotEmpty(headerLine) && StringUtils.isNotEmpty(dataLine);
        if (!valid) {
            throw new IllegalArgumentException("param headerLine or dataLine is null");
        }

        // Header names and data values must line up one-to-one; a differing count throws with the
        // entity, both lines and the line index.
        String[] propNames = headerLine.split(COLUMN_DELIMITER_REGEX);
        String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
        }).toArray(new String[0]);
        if (propNames.length != propValues.length) {
            throw new IllegalStateException(String.format(
                    "On %s, header column size is inconsistent with data column size: [header] %s [data] %s on line:%s.",
                    entityName, headerLine, dataLine, lineIndex));
        }

        // Entry files build objects of the entry type found under the main entity, bills of the
        // main type.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        if (entityName.isBillEntry()) {
            dynamicObjectType = (DynamicObjectType) ((MainEntityType) dynamicObjectType).getAllEntities().get(entityName.getEntryName());
        }

        // A fresh object of that type is filled and wrapped; the wrap also carries the parent pk
        // and multi-select values.
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        DynamicObjWrap result = new DynamicObjWrap(dynamicObject);

        for (int j = 0; j < propNames.length; j++) {
            // Empty values and the literal text "null" are skipped, so those properties keep their
            // defaults.
            if (StringUtils.isEmpty(propValues[j]) || "null".equals(propValues[j])) {
                continue;
            }

            final String propName = propNames[j];

            // 附带父分录
            if (COLUMN_ENTRY_PARENT_ID.equals(propName)) {
                result.setParentPk(propValues[j]);
                continue;
            }

            // A column unknown to current metadata is an error when consistency is forced,
            // otherwise it is ignored.
            IDataEntityProperty entityProp = dynamicObjectType.getProperty(propName);
            if (Objects.isNull(entityProp) && isForceMetaConsistent) {
                throw new KDBizException(TransferMsgUtils.missingEntityProp(entityName.toString(), propName));
            } else if (Objects.isNull(entityProp)) {
               continue;
            }

            // 多选基础资料/成员类型
            try {
                // Comma-separated ids become a list handed to the wrap, e.g. "11,12" gives
                // ["11","12"].
                if (entityProp instanceof MulBasedataProp) {
                    if (StringUtils.isNotEmpty(propValues[j])) {
                        List<String> basedataIds = Arrays.asList(propValues[j].split(","));
                        result.addMultiPropEntry((MulBasedataProp) entityProp, basedataIds);
                    }
                } else {
                    // Any other property must be an ISimpleProperty; a different kind fails the
                    // cast and ends in the catch below.
                    Class<?> propertyType = ((ISimpleProperty) entityProp).getPropertyType();
                    if (String.class == propertyType) {
                        dynamicObject.set(propNames[j], propValues[j]);
                    } else if (ILocaleString.class == propertyType){
                        LocaleString localeString =null;
                        // Tries the value as a JSON LocaleString first; if that throws
                        // KDBizException, the raw text is wrapped as a LocaleString and
                        // round-tripped through JSON.
                        try {
                            localeString = JacksonUtils.fromJson(propValues[j], LocaleString.class);
                        }catch (KDBizException e){
                            localeString = JacksonUtils.fromJson(JSONObject.toJSONString(new LocaleString(propValues[j])), LocaleString.class);
                        }
                        // When none of zh_CN, zh_TW or en_US is set but GLang is, the GLang text
                        // is copied into zh_CN.
                        if (localeString.getItem(Lang.zh_CN.getLangTag()) == null
                                && localeString.getItem(Lang.zh_TW.getLangTag())==null
                                && localeString.getItem(Lang.en_US.getLangTag())==null
                                && localeString.getItem("GLang")!=null ){
                            localeString.setItem(Lang.zh_CN.getLangTag(),localeString.getItem("GLang"));
                        }
                        dynamicObject.set(propNames[j], localeString);
                    }else {
                        // Non-string values are parsed from JSON into the property's declared
                        // type, e.g. "5" into a Long.
                        dynamicObject.set(propNames[j], JacksonUtils.fromJson(propValues[j], propertyType));
                    }
                }
            } catch (Exception e) {
                LOG.error(String.format("deserialize_data_failed, cur prop: %s, value: %s, entity - %s, headerLine - %s, dataLine - %s, msg: %s",
                        propName, propValues[j], entityName, headerLine, dataLine, e.getMessage(), e));
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }

        return result;
    }

    /**
     * Removes every ",data" and ",spreadjson" occurrence, e.g. "id,number,data,spreadjson" gives
     * "id,number"; a field listed first, with no comma before it, is left in.
     */
    private static String replaceCols(String selectFields) {
        if (selectFields.contains(",data")){
           selectFields =  selectFields.replace(",data","");
        }
        if (selectFields.contains(",spreadjson")){
            selectFields =  selectFields.replace(",spreadjson","");
        }
        return selectFields;
    }

    /**
     * Returns the version of the first product whose number starts with "constellation_", or an
     * empty string if none matches.
     */
    public static String getVersionOfConstellation() {
        List<Version> versions = VersionService.getVersionInfos();
        for (Version version : versions) {
            if (version.getProductNumber().startsWith("constellation_")) {
                return version.getVersion();
            }
        }
        return StringUtils.EMPTY;
    }


    /**
     * 数据追加写入文件
     *
     * @param targetFile 待写入文件
     * @param lines      待写入数据
     */
    public static void writeDataToFile(File targetFile, List<String> lines) {
        // Append mode: lines go after existing content, and the file is created if it does not
        // exist yet.
        try {
            FileUtils.writeLines(targetFile, ENCODE, lines, true);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }
}
