/*
 * Builds everything a new extension-dimension integration scheme needs from its model and
 * extension model. The constructor keeps the scheme object. insertDimPerData first loads the
 * extension model's dimensions and fields into three shared maps, then runs four steps in one
 * transaction. The steps create the T_DS_ data table, the base-entry list, the dimension mappings
 * and the import mode, in that order. The dimension-mapping step reads ids the base-entry step
 * stored, so the order must be kept. The instance carries this state between calls, and the maps
 * are only added to.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class ExtendDim4ISSchemeService {

	/**
	 * The seven fixed dimensions always come first, ahead of the extension dimensions, as table
	 * columns, base entries and mappings.
	 */
	private static final List<String> fixedDimension  = Arrays.asList(
			"Entity", "Year", "Period", "Scenario", "Process",
			"Currency", "AuditTrail");
	/**
	 * Extension dimension number to name. A LinkedHashMap keeps the load order by sequence, which
	 * sets both the column order and the mapping sequence numbers.
	 */
	Map<String, String> dimNumber2Name = new LinkedHashMap<>();

	/**
	 * Field number to (p1 name, p2 data type index, p3 field id). For enum fields p2 is replaced
	 * by the enum item's data type, or by text.
	 */
	Map<String, Tuple<String, String,Long>> fieldNumber2Name_DT_ID = new LinkedHashMap<>();

	/**
	 * Filled by createBaseEntryList with base-entry number to saved id, and read by
	 * createDimMapping for its source entries.
	 */
	Map<String, Object> baseEntryNumber2Id = new HashMap<>();

	DynamicObject schemeDy ;

	public ExtendDim4ISSchemeService(DynamicObject schemeDy){
		this.schemeDy = schemeDy;
	}

	public void insertDimPerData() {

		// id and model.id come from the scheme object; enable is set only on this in-memory object
		// and is not saved by this class.
		Object id = schemeDy.get("id");
		Long modelId = schemeDy.getLong("model.id");
		schemeDy.set("enable",true);

		Long extendsmodelId = schemeDy.getLong("extendsmodel.id");
		// Runs outside the transaction and fills the maps that all four steps below read.
		initExtendFieldData(modelId, extendsmodelId);

		// create physical table.
		TXHandle tx = TX.required();
		try {
			// 1. create table.
			createTable("T_DS_".concat(schemeDy.getString("extendstable")));
			// 2. create 'baseentrylist' perData.
			createBaseEntryList(id);
			// 3. create 'dimmapping' perData.
			createDimMapping(id, modelId);
			// 4. create 'importmodel' perData.
			createImportModel(id, modelId);
		} catch (Exception e) {
			// Any failure rolls back the transaction and is rethrown as a KDBizException that
			// carries only the original message.
			tx.markRollback();
			throw new KDBizException(e.getMessage());
		} finally {
			tx.close();
		}

	}

	private void initExtendFieldData(Long modelId, Long extendsmodelId) {
		BusinessDataServiceHelper.loadFromCache("bcm_extmodeldim",
				"id,dimension.number,dimension.name",
				new QFilter("extmodelid", QCP.equals, extendsmodelId).toArray(), "sequence")
				.values().forEach(f ->{
					// Dimensions are read ordered by sequence, so map insertion order follows the
					// extension model's sequence.
					dimNumber2Name.put(f.getString("dimension.number"), f.getString("dimension.name"));
				});
		BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield",
				"id,extfield.number,extfield.name,extfield.datatype, extfield.id",
				new QFilter("extmodelid", QCP.equals, extendsmodelId).toArray(), "sequence")
				.values().forEach(f ->{
					fieldNumber2Name_DT_ID.put(f.getString("extfield.number"),
							Tuple.create(f.getString("extfield.name"), f.getString("extfield.datatype"), f.getLong("extfield.id")));
				});


		List<Long> enumFields = new ArrayList<>(4);
		for (Tuple<String, String, Long> entry : fieldNumber2Name_DT_ID.values()) {
			// Gathers the ids of fields whose data type is the enum type, so their real type can
			// be looked up in one query.
			if(entry.p2.equals(DataTypeEnum.ENUMTP.getOIndex()))
				enumFields.add(entry.p3);
		}

		// With no enum fields, the data types loaded above are kept as they are.
		if(enumFields.isEmpty())
			return;

		// enum fields take the data type of their enum item, or text if none
		BusinessDataServiceHelper.loadFromCache("bcm_structofextend",
				"number, enumitem",
				new QFilter("id", QCP.in, enumFields).toArray())
				.values().forEach(e ->{
					DynamicObject enumitem = e.getDynamicObject("enumitem");
					String field = e.getString("number");
					// Matches each loaded structure row back to its field by number, keeping its
					// name and id and replacing only the data type.
					Tuple<String, String, Long> tuple = fieldNumber2Name_DT_ID.get(field);

					if(enumitem != null){
						fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, enumitem.getString("datatype"), tuple.p3));
					}else
						fieldNumber2Name_DT_ID.put(field, Tuple.create(tuple.p1, DataTypeEnum.TXT.getOIndex(), tuple.p3));
				});

	}

	/**
	 * Builds and runs the DDL: FID, FSSID and FSOID first, then one VARCHAR(50) column per fixed
	 * and extension dimension, then one column per field by data type.
	 */
	private void createTable(String table) {
		String cont = "VARCHAR(50) ";
		String fMoneyCont = "decimal(34,15) ";
		String dateCont = "DATETIME";

		StringBuilder sbDDL = new StringBuilder();

		// The IF NOT EXISTS guard means a rerun against an existing table leaves it unchanged;
		// columns for new fields are not added.
		sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table).append("')   CREATE TABLE ").append(table)
				.append(" (FID BIGINT DEFAULT 0 NOT NULL,")
				.append(" FSSID BIGINT DEFAULT 0 NOT NULL,")
				.append(" FSOID VARCHAR(100) DEFAULT '' NOT NULL,");

		for (String s: fixedDimension) {
			// Example: "Entity" gives "FEntity VARCHAR(50) ,"; dimension names keep their case,
			// while field keys below are uppercased.
			sbDDL.append("F").append(s).append(" ").append(cont).append(",");
		}
		for (String s: dimNumber2Name.keySet()) {
			sbDDL.append("F").append(s).append(" ").append(cont).append(",");
		}

		for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
			String fileId = entry.getKey();
			String dataType = entry.getValue().p2;
			if(dataType.equals(DataTypeEnum.TXT.getOIndex())){
				// Example: text field "amt1" gives "FAMT1 VARCHAR(50) ,". Currency, non-currency,
				// proportion and default types get decimal(34,15), and dates get DATETIME.
				sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(cont).append(",");
			}else if(dataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
					|| dataType.equals(DataTypeEnum.PROPORTION.getOIndex()) || dataType.equals(DataTypeEnum.DEFAULT.getOIndex()))
				sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(fMoneyCont).append(",");
			else if(dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
				// A data type outside these branches adds no column for that field.
				sbDDL.append("F").append(fileId.toUpperCase(Locale.ENGLISH)).append(" ").append(dateCont).append(",");
			}
		}

			// Cuts the trailing comma left by the last column and closes the column list.
			DB.execute(new DBRoute("bcm"), sbDDL.substring(0, sbDDL.length() - 1) + ");");

		// Sets FID as the table's primary key through the P_ALTERPK procedure.
		DB.execute(new DBRoute("bcm"), "EXEC P_ALTERPK 'PK_" + table + "', '" + table + "', 'FID', '1';");

		// The existence check on the index name lets a rerun skip creating an index that is
		// already there.
		DB.execute(new DBRoute("bcm"), "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + table +
				"') CREATE INDEX IDX_" + table + " ON " + table
				+ " ( FENTITY,FYEAR,FPERIOD,FCURRENCY );");
	}

	/**
	 * Saves one bcm_isbaseentlist row per fixed dimension, per extension dimension and per
	 * extension field, all with issys false. It then records each saved row's id by number.
	 */
	private void createBaseEntryList(Object schemeId) {

		boolean isFalse = false;

		List<DynamicObject> dyList = new ArrayList<>(16);

		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		List<String> allDim = new ArrayList<>(fixedDimension.size());
		allDim.addAll(fixedDimension);
		allDim.addAll(dimNumber2Name.keySet());
		for (String number: allDim) {
			DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");

			baseEntry.set("number", number);
			// Uses the enum's name for the dimension number when it has one, and otherwise the
			// extension dimension's own name.
			String name = DimEntityNumEnum.getNameByNumber(number);
			if(StringUtils.isEmpty(name)){
				name = dimNumber2Name.get(number);
			}

			baseEntry.set("name", name);

			baseEntry.set("entitynumber", DimEntityNumEnum.getEntieyNumByNumber(number));
			baseEntry.set("scheme", schemeId);
			baseEntry.set("issys", isFalse);
			baseEntry.set("creator", currUserId);
			baseEntry.set("createtime", date);

			dyList.add(baseEntry);
		}

		// Field rows point at bcm_structofextend as their entity, unlike dimension rows, whose
		// entity comes from DimEntityNumEnum.
		for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
			DynamicObject baseEntry = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
			baseEntry.set("number", entry.getKey());
			baseEntry.set("name", entry.getValue().p1);
			baseEntry.set("entitynumber", "bcm_structofextend");
			baseEntry.set("scheme", schemeId);
			baseEntry.set("issys", isFalse);
			baseEntry.set("creator", currUserId);
			baseEntry.set("createtime", date);
			dyList.add(baseEntry);
		}

		SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
		// Ids are read from the objects after the save. If a field number equals a dimension
		// number, the later put wins.
		dyList.forEach(dy -> baseEntryNumber2Id.put(dy.getString("number"), dy.get("id")));

	}
	/**
	 * Saves one replace-mode import setting for the scheme, bound to the model's AuditTrail
	 * dimension, and then points the scheme object at it.
	 */
	private void createImportModel(Object schemeId, Long modelId) {
		DynamicObject importModelDy = BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode");
		QFilter atQf = new QFilter("model", "=", modelId);
		atQf.and("number", "=", "AuditTrail");
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		DynamicObject atDimension = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id", atQf.toArray());

		importModelDy.set("scheme", schemeId);
		importModelDy.set("importmode", ISImpModeEnum.REPLACEIMPORT.getCode());
		importModelDy.set("dimension", atDimension);
		importModelDy.set("creator", currUserId);
		importModelDy.set("createdate", date);
		importModelDy.set("modifier", currUserId);
		importModelDy.set("modifydate", date);
		importModelDy.set("model", modelId);

		SaveServiceHelper.save(new DynamicObject[]{importModelDy});
		schemeDy.set("importmodeid", importModelDy);

	}

	/**
	 * Saves one bcm_isdimmap row per fixed dimension, extension dimension and extension field,
	 * numbered from 1 in that order.
	 */
	private void createDimMapping(Object schemeId, Long modelId) {
		List<String> allDim = new ArrayList<>(10);
		allDim.addAll(fixedDimension);
		allDim.addAll(dimNumber2Name.keySet());
		allDim.addAll(fieldNumber2Name_DT_ID.keySet());
		// Collectors.toMap throws IllegalStateException if the model has two dimensions with the
		// same number.
		Map<String, Object> dimNumber2Id = QueryServiceHelper.query("bcm_dimension", "number,id",
				new QFilter("model", QCP.equals, modelId).toArray()).stream().collect(Collectors.toMap(
						f -> f.getString("number"), f -> f.get("id")));

		QFilter qfModel = new QFilter("model", QCP.equals, modelId);
		DynamicObject MRptDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree",
				"id, name, number", new QFilter("number", QCP.equals, "MRpt").and(qfModel).toArray());

		// Without an MRpt member, the scenario default falls back to the first leaf member ordered
		// by dseq. With no leaf at all, the step fails.
		if(MRptDy == null){
			DynamicObjectCollection  scenarios = QueryServiceHelper.query("bcm_scenemembertree",
					"id, name, number", new QFilter("isleaf", QCP.equals, "1")
							.and(qfModel).toArray(), "dseq");
			if(scenarios == null || scenarios.size() <=0) throw new KDBizException("Missing Scenario dimension member.");
			MRptDy = scenarios.get(0);
		}

		DynamicObject EIRptDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
				"id, name, number", new QFilter("number", QCP.equals, "EIRpt").and(qfModel).toArray());

		// Process and AuditTrail have no fallback: EIRpt and EntityInput must exist, or the whole
		// transaction rolls back.
		if(EIRptDy == null) throw new KDBizException("Missing Process dimension member: EIRpt.");

		DynamicObject EntityInputDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
				"id, name, number", new QFilter("number", QCP.equals, "EntityInput").and(qfModel).toArray());

		if(EntityInputDy == null) throw new KDBizException("Missing AuditTrial dimension member: EntityInput.");

		// Only these three dimensions get a fixed default target member instead of a
		// source-to-target mapping.
		Map<String, DynamicObject> targDefDim = new HashMap<>(3);
		targDefDim.put("Scenario", MRptDy);targDefDim.put("Process", EIRptDy);
		targDefDim.put("AuditTrail", EntityInputDy);
		// Example: the seven fixed dimensions take sequences 1 to 7, so the first extension
		// dimension gets 8.
		int seq = 1;
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();

		List<DynamicObject> dimMappings = new ArrayList<>(allDim.size());
		for (String dimNumber : allDim) {
			DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
			dimMapping.set("scheme", schemeId);
			dimMapping.set("sequence", seq++);
			dimMapping.set("creator", currUserId);
			dimMapping.set("createtime", date);

			DynamicObjectCollection targCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
			DynamicObject dimMappingtarg = targCollections.addNew();
			dimMappingtarg.set("tagbyfrom", "1");

			// Extension fields target their structure row by field id, and all other numbers
			// target the model dimension with that number; that id is null if the model has no
			// such dimension.
			if(fieldNumber2Name_DT_ID.containsKey(dimNumber)){
				dimMappingtarg.set("tagdimtype", "bcm_structofextend");
				dimMappingtarg.set("tagdimension", fieldNumber2Name_DT_ID.get(dimNumber).p3);
			} else {
				dimMappingtarg.set("tagdimtype", "bcm_dimension");
				dimMappingtarg.set("tagdimension", dimNumber2Id.get(dimNumber));
			}

			dimMappingtarg.set("seq", 1);
			String name;
			// The name comes from the enum for fixed dimensions, from dimNumber2Name for extension
			// dimensions, and from the field name otherwise.
			if(fixedDimension.contains(dimNumber)){
				name = DimEntityNumEnum.getNameByNumber(dimNumber);
			} else if(dimNumber2Name.containsKey(dimNumber)){
				name  = dimNumber2Name.get(dimNumber);
			}else{
				name = fieldNumber2Name_DT_ID.get(dimNumber).p1;
			}

			// Example: "Scenario" keeps its plain number, gets mappedtype "2" and gets one default
			// target holding the chosen member's name, id and number.
			if(targDefDim.containsKey(dimNumber)){
				dimMapping.set("number", dimNumber);
				dimMapping.set("name", name);
				dimMapping.set("mappedtype", "2");
				DynamicObjectCollection tagDefaultCollections = dimMappingtarg.getDynamicObjectCollection("isdimmaptargdefval");
				DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
				DynamicObject defDy = targDefDim.get(dimNumber);
				dimMappingDefaultTag.set("tagmemname", defDy.get("name"));
				dimMappingDefaultTag.set("tagmemb", defDy.get("id"));
				dimMappingDefaultTag.set("targetmemnum", defDy.get("number"));
				dimMappingDefaultTag.set("seq", 1);
			} else {
				// Example: "Entity" becomes number "Entity-Entity" with mappedtype "1". Its source
				// entry takes the id stored by createBaseEntryList, which must therefore have run
				// first.
				dimMapping.set("number", dimNumber +"-"+ dimNumber);
				dimMapping.set("name", name +"-"+ name);
				dimMapping.set("mappedtype", "1");
				DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
				DynamicObject dimMappingsrc = srcCollections.addNew();
				dimMappingsrc.set("srcbyfrom", "2");
				dimMappingsrc.set("srcdimension", baseEntryNumber2Id.get(dimNumber));
				dimMappingsrc.set("srcdimtype", "bcm_isbaseentlist");
				dimMappingsrc.set("seq", 1);
			}

			dimMappings.add(dimMapping);
		}

		// All mappings are saved in a single batch inside the caller's transaction.
		SaveServiceHelper.save(dimMappings.toArray(new DynamicObject[0]));

	}


}
