/*
 * Resolves, for a disclosure data source, the dimension short-number mappings, the extension
 * models and the extension model fields. It reads from one of three places: local cube members,
 * local EPM dimensions, or another tenant reached over HTTP. Source type "1" reads the local model
 * directly. Source type "3" loads a bcm_isngmodel record, and checkIsSelfDataSource then decides
 * whether the record points at this tenant (local queries) or at another one (token login followed
 * by a JSON POST to the remote kapi). The remote helpers follow one pattern: decode the stored
 * password, obtain a login token, post the parameters, and turn any failure into a KDBizException.
 * No instance state is kept, and each call reloads what it needs.
 */
package kd.fi.bcm.business.disclosure;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class FIDMDimService {
    private static final Log log = LogFactory.getLog(FIDMDimService.class);

    /**
     * 判断是否为本系统数据源
     */
    public static boolean checkIsSelfDataSource(DynamicObject isNgmodel) {
        // True only when the record's datasource equals the current request's account id and
        // usertype is "1"; a different account or any other usertype counts as a remote source.
        String accountId = RequestContext.get().getAccountId();
        String userType = isNgmodel.getString("usertype");
        String dataSource = isNgmodel.getString("datasource");
        return accountId.equals(dataSource) && ("1").equals(userType);

    }

    /**
     * @param  isdetail 是否获取明细信息
     */
    public Map<String, String> getShortNumbers(Long datasetId, String isdetail) {
        // Looks up the single-dataset record for this dataset id and delegates with its source
        // type and source id, keeping only the third tuple item, the short-number map.
        QFilter qFilter = new QFilter("dataset", "in", datasetId);
        DynamicObject ds = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
            "dataset,datasrctype,datasrcid,extendsmodelid,expression,value,defvalue,groupby,orderby,asc,top",
            qFilter.toArray());
        String datasrctype = ds.getString("datasrctype");
        Long modelId = ds.getLong("datasrcid");
        return getShortNumbers(datasrctype, modelId, isdetail).p3;
    }

    /**
     * Item1-来源模型id，Item2-维度实体标识，Item3-简单编码和真实编码映射
     */
    public Tuple<Long, String, Map<String, String>> getShortNumbers(String datasrctype, Long modelId,
        String isdetail) {
        // LinkedHashMap keeps the insertion order of the member maps copied in below.
        // sourceModelId and entityname keep 0L and "" on any path that does not set them; every
        // non-self path leaves sourceModelId at 0L.
        Map<String, String> shortNumber2Num = new LinkedHashMap<>(16);
        String entityname = "";
        Long sourceModelId = 0L;
        if (("1").equals(datasrctype)) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
            String cube = model.getString("number");
            // isdetail "1" switches to the number-to-name map; otherwise keys are short numbers
            // and values are real numbers.
            if (Objects.equals("1", isdetail)) {
                shortNumber2Num.putAll(MemberReader.getDimensionNumber2nameMap(cube));
            } else {
                shortNumber2Num.putAll(MemberReader.getDimensionShortNumber2NumberMap(cube));
            }
            entityname = "bcm_dimension";
            sourceModelId = modelId;
        } else if (("2").equals(datasrctype)) {
        } else if (("3").equals(datasrctype)) {
            QFilter qf = new QFilter("id", "=", modelId);
            // All declared fields of bcm_isngmodel are selected because the code below reads
            // datasource, usertype, apptype and modelsource_id, and the remote calls read the
            // login fields.
            DynamicObject isNgModel =
                BusinessDataServiceHelper.loadSingle("bcm_isngmodel",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel")
                        .getAllFields().keySet()), new QFilter[] {qf});
            boolean isSelfDataSource = checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            // Same-tenant sources of app type "1" or "2" are rejected with a KDBizException; only
            // app type "3" is resolved locally, from the EPM dimensions of the dataset named by
            // modelsource_id.
            if (isSelfDataSource) {
                if (("1").equals(appType) || ("2").equals(appType)) {
                    throw new KDBizException(
                        ResManager.loadKDString("同租户请使用合并体系数据来源。", "VDsExCalculate_0", "fi-bcm-business", new Object[0]));
                } else if (("3").equals(appType)) {
                    shortNumber2Num.putAll(getShortNumber2NumSelfEpm(isNgModel.getLong("modelsource_id"), isdetail));
                    DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(isNgModel.getLong("modelsource_id"),
                        "eb_dataset");
                    entityname = "epm_dimension";
                    // The EPM model id comes from the dataset's model reference, the same lookup
                    // getShortNumber2NumSelfEpm performs.
                    sourceModelId = dataSet.getDynamicObject("model").getLong("id");
                }
            } else {
                if (("1").equals(appType)) {
                    shortNumber2Num.putAll(getShortNumber2NumOtherBcm(isNgModel, ApplicationTypeEnum.CM.index,
                        isdetail));
                } else if (("2").equals(appType)) {
                    shortNumber2Num.putAll(getShortNumber2NumOtherBcm(isNgModel, ApplicationTypeEnum.RPT.index,
                        isdetail));
                } else {
                    // Any remote app type other than "1" or "2" is treated as EB; isdetail is
                    // forced to "", so values are always plain numbers, never the detail form.
                    shortNumber2Num.putAll(getShortNumber2NumOtherBcm(isNgModel, ApplicationTypeEnum.EB.index, ""));
                    entityname = "epm_dimension";
                }
            }
        }
        // Raw Tuple built in the order documented above: source model id, dimension entity name,
        // short-number map.
        return new Tuple(sourceModelId, entityname, shortNumber2Num);
    }

    /**
     * Fetches dimension members from another tenant. It logs in with the stored credentials, then
     * posts number and reportType for CM and RPT, or modelNumber and dataSetNumber for EB. Each
     * returned row is keyed by its shortnumber, and a repeated shortnumber overwrites the earlier
     * entry.
     */
    private Map<String, String> getShortNumber2NumOtherBcm(DynamicObject isNgModel, String applicationType,
        String isdetail) {
        String dataSource = isNgModel.getString("datasource");
        String phoneNumber = isNgModel.getString("phonenumber");
        String userUrl = isNgModel.getString("userurl");
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        try {
            KAESEncrypter ken = new KAESEncrypter();
            // The stored password is decoded with KAESEncrypter and used to obtain the token sent
            // in the accessToken header.
            String password = ken.decode(isNgModel.getString("password"));
            String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
            Map<String, String> requestHeader = new HashMap<>(4);
            requestHeader.put("accessToken", loginToken);
            Map<String, Object> params = new HashMap<>();
            if (ApplicationTypeEnum.CM.index.equals(applicationType) || ApplicationTypeEnum.RPT.index
                .equals(applicationType)) {
                params.put("number", isNgModel.getString("number"));
                params.put("reportType", applicationType);
            } else if (ApplicationTypeEnum.EB.index.equals(applicationType)) {
                params.put("modelNumber",
                    isNgModel.getString("modelsourcenum"));
                params.put("dataSetNumber", isNgModel.getString("number"));
            }
            String fullUrl = userUrl + "/kapi/app/cm/dimensionInfo";
            // EB sources use the model member query endpoint; CM and RPT share the dimension info
            // endpoint.
            if (ApplicationTypeEnum.EB.index.equals(applicationType)) {
                fullUrl = userUrl + "/kapi/app/bgm/modelMemberQuery";
            }
            String paramStr = JSONObject.toJSONString(params);
            // The login and the POST run on every call; nothing is cached, so each lookup repeats
            // the token request.
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            // A reply with success false is logged and thrown here. Because the throw is inside
            // the try, the catch below logs again and replaces it with a new exception carrying
            // the same message.
            if (!res.getSuccess()) {
                log.error(String.format(
                    ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
                throw new KDBizException(
                    ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0]));
            }
            List<Map<String, Object>> data = (List) res.getData();
            if (data != null && data.size() > 0) {
                for (Map<String, Object> datum : data) {
                    // Detail form joins number, name and id with ";", leaving the id blank when it
                    // is absent. For example, shortnumber "A1", number "Acct", name "Cash" and id
                    // 7 give A1 -> "Acct;Cash;7". A row lacking shortnumber or number raises a
                    // NullPointerException, which the catch turns into the interface error.
                    if (Objects.equals("1", isdetail)) {
                        String id = Objects.isNull(datum.get("id")) ? "" : datum.get("id").toString();
                        shortNumber2Num.put(datum.get("shortnumber").toString(),
                            datum.get("number").toString() + ";" + datum.get("name")
                                .toString() + ";" + id);
                    } else {
                        shortNumber2Num.put(datum.get("shortnumber").toString(),
                            datum.get("number").toString());
                    }
                }
            }
            return shortNumber2Num;
        } catch (Exception e) {
            log.error(
                String.format(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
            throw new KDBizException(
                ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Resolves the EPM model behind the given eb_dataset id and maps every epm_dimension of that
     * model by short number. Detail mode produces "number;name;id", the same shape as the remote
     * form.
     */
    private Map<String, String> getShortNumber2NumSelfEpm(Long modelSourceID, String isdetail) {
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(modelSourceID, "eb_dataset");
        long epmModelId = dataSet.getDynamicObject("model").getLong("id");
        QFilter qf = new QFilter("model", "=", epmModelId);
        DynamicObject[] epmModels = BusinessDataServiceHelper
            .load("epm_dimension", "number,shortnumber,name", new QFilter[] {qf});
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        if (Objects.equals("1", isdetail)) {
            for (DynamicObject dynamicObject : epmModels) {
                shortNumber2Num.put(dynamicObject.getString("shortnumber"),
                    dynamicObject.getString("number") + ";" + dynamicObject
                        .getString("name") + ";" + dynamicObject
                        .getString("id"));
            }
        } else {
            for (DynamicObject dynamicObject : epmModels) {
                shortNumber2Num.put(dynamicObject.getString("shortnumber"),
                    dynamicObject.getString("number"));
            }
        }
        return shortNumber2Num;
    }

    /**
     * 获取拓展维模型字段number到字段name的映射关系
     */
    public Map<String, String> getExtendsFields(String dataSrcType, Long modelId, Long extendsmodelid,
        String isdetail) {
        // This ordered empty map is returned when either id is 0 or when no branch fills it. The
        // toMap branches return a collector-built map instead, so their order is not kept, and a
        // repeated extfield.number makes Collectors.toMap throw IllegalStateException.
        Map<String, String> data = new LinkedHashMap<>(8);
        if (modelId.longValue() == 0L || extendsmodelid.longValue() == 0L) {
            return data;
        }
        if (("1").equals(dataSrcType)) {
            QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodelid);
            DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield",
                "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray());
            // Detail mode appends the field's data type, giving number -> "name;datatype".
            if (Objects.equals("1", isdetail)) {
                return extmodelfield.stream()
                    .collect(Collectors.toMap(s1 -> s1.getString("extfield.number"),
                        s1 -> s1.getString("extfield.name") + ";" + s1.getString("extfield.datatype")));
            } else {
                return extmodelfield.stream()
                    .collect(Collectors.toMap(s1 -> s1.getString("extfield.number"),
                        s1 -> s1.getString("extfield.name")));
            }
        } else if (("2").equals(dataSrcType)) {

        } else if (("3").equals(dataSrcType)) {
            QFilter qf = new QFilter("id", "=", modelId);
            DynamicObject isNgModel =
                BusinessDataServiceHelper.loadSingle("bcm_isngmodel",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()),
                    new QFilter[] {qf});
            boolean isSelfDataSource = checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {
                if (("1").equals(appType)) {
                    // A same-tenant consolidation source reads extension fields with the same
                    // extmodelid query and value shapes as source type "1".
                    Long modelID = isNgModel.getLong("model.id");
                    BusinessDataServiceHelper.loadSingle(modelID, "bcm_model");
                    QFBuilder qb = new QFBuilder("extmodelid", "=", extendsmodelid);
                    DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield",
                        "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray());
                    if (Objects.equals("1", isdetail)) {
                        return extmodelfield.stream()
                            .collect(Collectors.toMap(s1 -> s1.getString("extfield.number"),
                                s1 -> s1.getString("extfield.name") + ";" + s1.getString("extfield.datatype")));
                    } else {
                        return extmodelfield.stream()
                            .collect(Collectors.toMap(s1 -> s1.getString("extfield.number"),
                                s1 -> s1.getString("extfield.name")));
                    }

                }
                if (("3").equals(appType)) {

                }
            } else {
                // Remote consolidation values may hold ";"-separated parts: the second part is the
                // name, and the third is appended in detail mode. For "10;Region;text" the entry
                // becomes "Region;text" with isdetail "1" and "Region" otherwise. A value without
                // ";" is copied unchanged.
                if (("1").equals(appType)) {
                    Map<String, String> result = getExtModelsFromOtherBcm(isNgModel, extendsmodelid);
                    for (Map.Entry<String, String> s : result.entrySet()) {
                        if (s.getValue().contains(";")) {
                            String[] d = s.getValue().split(";");
                            if (Objects.equals("1", isdetail)) {
                                data.put(s.getKey(), d[1] + ";" + d[2]);
                            } else {
                                data.put(s.getKey(), d[1]);
                            }

                        } else {
                            data.put(s.getKey(), s.getValue());
                        }
                    }
                }
            }
            return data;
        }
        return data;
    }

    /**
     * Copies number, name and id of each row into a Tuple in that order; a null collection gives
     * an empty list.
     */
    private List<Tuple<String, String, String>> dynamicObjects2Tuple(DynamicObjectCollection array) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        if (Objects.isNull(array)) {
            return data;
        }
        for (DynamicObject one : array) {
            Tuple<String, String, String> s =
                new Tuple(one.getString("number"), one.getString("name"), one.getString("id"));
            data.add(s);
        }
        return data;
    }

    /**
     * 获取指定模型下的拓展维模型【标识number，名称name，id】
     */
    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        // A model id of 0 short-circuits to an empty list before any query.
        if (modelId.longValue() == 0L) {
            return data;
        }
        String shownumber = "";
        if (("1").equals(dataSrcType)) {
            // Extension models of the model, sorted by number.
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection array =
                QueryServiceHelper.query("bcm_extendsmodel", "id,name,number", qFilter.toArray(), "number");
            return dynamicObjects2Tuple(array);
        } else if (("2").equals(dataSrcType)) {

        } else if (("3").equals(dataSrcType)) {
            QFilter qf = new QFilter("id", "=", modelId);
            DynamicObject isNgModel =
                BusinessDataServiceHelper.loadSingle("bcm_isngmodel",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()),
                    new QFilter[] {qf});
            boolean isSelfDataSource = checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {
                if (("1").equals(appType)) {
                    Long modelID = isNgModel.getLong("model.id");
                    BusinessDataServiceHelper.loadSingle(modelID, "bcm_model");
                    QFilter qFilter = new QFilter("model", "=", modelID);
                    DynamicObjectCollection array =
                        QueryServiceHelper.query("bcm_extendsmodel", "id,name,number", qFilter.toArray(), "number");
                    return dynamicObjects2Tuple(array);
                } else if (("3").equals(appType)) {

                }
            } else {
                if (("1").equals(appType)) {
                    // 0L is passed as the extension model id. It is sent only if
                    // LongUtil.isvalidLong accepts it, so otherwise the request is keyed by the
                    // model number alone.
                    Map<String, String> result = getExtModelsFromOtherBcm(isNgModel, 0L);
                    for (Map.Entry<String, String> s : result.entrySet()) {
                        Tuple<String, String, String> one = null;
                        String name = "";
                        // A value like "12;Sales" gives the tuple (key, "Sales", "12"), matching
                        // the number, name, id order of dynamicObjects2Tuple. A value without ";"
                        // becomes (key, value, "").
                        if (s.getValue().contains(";")) {
                            String[] d = s.getValue().split(";");
                            one = new Tuple(s.getKey(), d[1], d[0]);
                        } else {
                            one = new Tuple(s.getKey(), s.getValue(), "");
                        }
                        data.add(one);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Posts the model number, plus extendsmodelid when it is valid, to the remote extension-model
     * interface and returns its data map as is. A null or empty result falls through to an empty
     * LinkedHashMap. Any failure, including a success=false reply, ends as a KDBizException after
     * logging.
     */
    private Map<String, String> getExtModelsFromOtherBcm(DynamicObject isNgModel, Long extendsmodelid) {
        String dataSource = isNgModel.getString("datasource");
        String phoneNumber = isNgModel.getString("phonenumber");
        String userUrl = isNgModel.getString("userurl");
        KAESEncrypter ken = new KAESEncrypter();
        Map<String, String> extmodels = new LinkedHashMap<>(8);
        try {
            String password = ken.decode(isNgModel.getString("password"));
            String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
            Map<String, String> requestHeader = new HashMap<>(4);
            requestHeader.put("accessToken", loginToken);
            Map<String, Object> params = new HashMap<>();
            params.put("model", isNgModel.getString("number"));
            if (LongUtil.isvalidLong(extendsmodelid)) {
                params.put("extendsmodelid", extendsmodelid);
            }

            String fullUrl = userUrl + "/kapi//app/cm/getExtModelFields";
            String paramStr = JSONObject.toJSONString(params);
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            if (!res.getSuccess()) {
                log.error(String.format(
                    ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0])));
                throw new KDBizException(
                    ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0]));
            }
            Map<String, String> data = (Map) res.getData();
            if (data != null && data.size() > 0) {
                return data;
            }

        } catch (Exception e) {
            log.error(
                String.format(ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0])));
            throw new KDBizException(
                ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0]));
        }

        return extmodels;
    }

}
