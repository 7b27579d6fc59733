package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.InvRelaTypeConfigUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import org.jetbrains.annotations.NotNull;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener,
        TreeNodeClickListener, IRefreshList, RowClickEventListener {

    /**
     * Carries a code naming the failed check: 1 duplicate pair, 2 stored relation gone, 3
     * non-independent org, 4 party missing in the stored relation, 5 rows with an empty party.
     */
    static class ValidateException extends RuntimeException {
        private int code;
        private String message;

        ValidateException(int code, String message) {
            super(message);
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Exports the merge structure of the selected org. With allchild the export also covers all
     * its descendants in the model, not just direct children. The first row is always the selected
     * org.
     */
    private void exportStructData(boolean allchild) {
        String selectedNodeId = getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        Long modelid = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("组织或筛选条件不能为空！", "InvRelationSearchPlugin_15", "fi-bcm-formplugin", new Object[0]));
        } else {
            IDataModel dataModel = this.getModel();
            DynamicObject model = (DynamicObject)dataModel.getValue("model");
            DynamicObject year = (DynamicObject)dataModel.getValue("year");
            DynamicObject scenario = (DynamicObject)dataModel.getValue("scenario");
            DynamicObject period = (DynamicObject)dataModel.getValue("period");
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
            String parentNumber = parent.getString("number");
            String selectStr = "id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, currencychangerds.currencyexpdate,longnumber,level,parent";
            // Exchange-rate members are never included in the export.
            QFBuilder qf = new QFBuilder("isexchangerate", "=", Boolean.valueOf(false));
            if(this.getModel().getValue("cslscheme") != null) {
                qf.add("cslscheme", "=", Long.valueOf(((DynamicObject)dataModel.getValue("cslscheme")).getLong("id")));
            }

            qf.add("parent", "=", selectedOrgId);
            if(allchild) {
                // The "!" separator in longnumber means this matches descendants at any depth,
                // limited to the current model.
                QFBuilder allqf = new QFBuilder("longnumber", "like", parent.getString("longnumber") + "!%");
                allqf.and("model", "=", modelid);
                qf.or(allqf);
            }

            // Sorting by longnumber puts every descendant after its ancestor, so the exported rows
            // follow tree order.
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", selectStr, qf.toArray(), "longnumber,level");
            if(orgs.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有查询到组织子级数据！", "InvRelationSearchPlugin_16", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Taken before version filtering, so the merge-structure query below also covers
                // orgs that filtering later drops.
                List<String> orgnumblst = Arrays.stream(orgs).map((t) -> {
                    return t.getString("number");
                }).collect(Collectors.toList());
                List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
                String showinvalidentity = this.getPageCache().get("showinvalidentity");
                // A blank cache entry means invalid orgs are hidden, so version filtering is
                // applied by default.
                boolean showFlag = StringUtils.isBlank(showinvalidentity)?false:Boolean.parseBoolean(showinvalidentity);
                if(!showFlag) {
                    String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
                    EntityVersioningUtil.filterVersionOrgTree(allorgs, Long.valueOf(model.getLong("id")), yearNum, Long.valueOf(period.getLong("id")), getOrgChangeRecords(allorgs));
                }

                List<String> orgnumbers = allorgs.stream().map((o) -> {
                    return o.getString("number");
                }).collect(Collectors.toList());
                Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"), orgnumbers, year.getString("number"), period.getString("number"));
                // The selected org goes in as the first row only after version filtering and name
                // lookup. So it is never filtered out, and its number is not among those sent to
                // the name lookup. Its indent is zero because its level equals plevel.
                allorgs.add(0, parent);
                String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
                QFilter dqf = this.getDimFilter(false);
                QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
                sqf.or("orgnumber", "=", parentNumber);
                if(allchild) {
                    sqf.or("orgnumber", "in", orgnumblst);
                }

                sqf.and(dqf);
                DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo", selectField, sqf.toArray());
                DynamicObjectType entityType = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo").getDynamicObjectType();
                // The key is "parent number|org number". On a duplicate key the first record is
                // kept, so toMap does not throw.
                Map<String, DynamicObject> mcMap = Arrays.stream(msis).collect(Collectors.toMap((m) -> {
                    return m.getString("orgpnumber") + "|" + m.getString("orgnumber");
                }, (t) -> {
                    return t;
                }, (t, o) -> {
                    return t;
                }));
                int sz = allorgs.size();
                DynamicObject[] results = new DynamicObject[sz];
                int plevel = parent.getInt("level");

                for(int i = 0; i < sz; ++i) {
                    String onumber = allorgs.get(i).getString("number");
                    // Rows are matched to merge info through the org's own parent number. The
                    // selected org's row is found through the orgnumber = parentNumber condition.
                    String opnumber = allorgs.get(i).getString("parent.number");
                    String orgname = orgNameByFYAndPeriod.get(onumber);
                    // The name valid for the chosen year and period is preferred. The stored name
                    // is used when the lookup gives nothing.
                    String oname = !StringUtils.isBlank(orgname)?orgname:allorgs.get(i).getString("name");
                    int level = allorgs.get(i).getInt("level");
                    DynamicObject rowobj = new DynamicObject(entityType);
                    String key = opnumber + "|" + onumber;
                    if(mcMap.containsKey(key)) {
                        DynamicObject msi = mcMap.get(key);
                        rowobj.set("ismerge", msi.get("ismerge"));
                        rowobj.set("mergemethod", msi.get("mergemethod"));
                        rowobj.set("userdefined1", msi.get("userdefined1"));
                        rowobj.set("userdefined2", msi.get("userdefined2"));
                        rowobj.set("userdefined3", msi.get("userdefined3"));
                    }

                    // indent number and name by the depth below the selected org
                    StringBuilder pre = new StringBuilder();

                    for(int j = 0; j < level - plevel; ++j) {
                        pre.append("  ");
                    }

                    rowobj.set("orgnumber", pre.append(onumber).toString());
                    // Removes the number just appended, leaving only the indent so it can be
                    // reused for the name. For example, level 4 under a selected org at level 2
                    // gives "    A01", then "    ", then "    name".
                    pre.delete(pre.length() - onumber.length(), pre.length());
                    rowobj.set("orgname", pre.append(oname).toString());
                    rowobj.set("orgpnumber", opnumber);
                    rowobj.set("model", model);
                    rowobj.set("scenario", scenario);
                    rowobj.set("year", year);
                    rowobj.set("period", period);
                    results[i] = rowobj;
                }

                this.exportAndLog(results, "bcm_mergestructinfo");
            }
        }
    }

    /**
     * Logs success only when a download URL was produced; an empty URL shows nothing and logs
     * nothing. Any failure during export is shown as a tip and logged as failed.
     */
    private void exportAndLog(DynamicObject[] results, String entityName) {
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(results, routeAppId, entityName);
            if(StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
                this.writeOperationLog(this.getOperationExportEquityTranslation(), this.getOperationStstusSuccess());
            }
        } catch (Exception e) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：%s", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), new Object[]{e.getMessage()}));
            this.writeOperationLog(this.getOperationExportEquityTranslation(), this.getOperationStstusFail());
        }

    }

    /**
     * Returns false when any row's proportions exceed 100 or when dataValidator rejects the
     * entries. In either case the reason is shown as a tip.
     */
    public boolean validatorProportion() {
        DynamicObjectCollection direct = this.getModel().getEntryEntity("entryentity2");
        DynamicObjectCollection direct_add = this.getModel().getEntryEntity("entryentity1");
        DynamicObjectCollection direct_multi = this.getModel().getEntryEntity("entryentity3");
        DynamicObjectCollection union_SameLv = this.getModel().getEntryEntity("entryentity5");
        DynamicObjectCollection crossLv = this.getModel().getEntryEntity("entryentity4");
        DynamicObjectCollection custom1 = this.getModel().getEntryEntity("entryentity6");
        DynamicObjectCollection custom2 = this.getModel().getEntryEntity("entryentity7");
        DynamicObjectCollection custom3 = this.getModel().getEntryEntity("entryentity8");
        // All eight checks run without short-circuit, so every grid gets its selection reset. Each
        // grid with a violation also has its first offending row selected.
        boolean isSave1 = this.validateRowData(direct, "entryentity2", "confirmscale2", "minconfirmscale2");
        boolean isSave2 = this.validateRowData(direct_add, "entryentity1", "confirmscale1", "minconfirmscale1");
        boolean isSave3 = this.validateRowData(direct_multi, "entryentity3", "confirmscale3", "minconfirmscale3");
        // For types 4 to 8 only the minimum confirmation scale counts towards the 100 limit. Types
        // 1 to 3 add both scales.
        boolean isSave4 = this.validateRowData(union_SameLv, "entryentity5", "minconfirmscale5");
        boolean isSave5 = this.validateRowData(crossLv, "entryentity4", "minconfirmscale4");
        boolean isSave6 = this.validateRowData(custom1, "entryentity6", "minconfirmscale6");
        boolean isSave7 = this.validateRowData(custom2, "entryentity7", "minconfirmscale7");
        boolean isSave8 = this.validateRowData(custom3, "entryentity8", "minconfirmscale8");
        if(isSave1 && isSave2 && isSave3 && isSave4 && isSave5 && isSave6 && isSave7 && isSave8) {
            try {
                this.dataValidator(new DynamicObjectCollection[]{direct, direct_add, direct_multi, union_SameLv, crossLv, custom1, custom2, custom3});
            } catch (ValidateException e) {
                this.getView().showTipNotification(e.getMessage());
                return Boolean.valueOf(false);
            }

            return Boolean.valueOf(true);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("持股比例总和不能大于100%", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
    }

    private boolean validateRowData(DynamicObjectCollection doc, String entity, String... keys) {
        if(doc != null && !doc.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entity);
            // Resets any earlier selection, so only the offending row stays highlighted after a
            // failed check.
            entryGrid.selectRows(-1);

            for(int i = 0; i < doc.size(); ++i) {
                DynamicObject dy = (DynamicObject)doc.get(i);
                long sum = 0L;

                for(String key : keys) {
                    sum += dy.getLong(key);
                }

                // select the first row whose proportions add up to more than 100
                if(sum > 100L) {
                    entryGrid.selectRows(i);
                    entryGrid.selectRows(i, true);
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Throws ValidateException on the first failing check rather than returning a result.
     */
    private void dataValidator(DynamicObjectCollection... entrys) {
        boolean isUnique = true;
        Set<String> shareholderNums = new HashSet<>();
        List<String> nonIndependentMsg = new ArrayList<>();
        List<String> notFindOrgMsg = new ArrayList<>();
        Map<String, String> shareholderType = new HashMap<>(16);
        String splt = "-->";
        Map<String, String> invRelation = InvRelaTypeConfigUtil.getInvrelatype(this.getModelId());
        StringJoiner msg = new StringJoiner("\n");

        for(DynamicObjectCollection entry : entrys) {
            if(!entry.isEmpty()) {
                // the last character of the third property name is the relation type
                String name = ((IDataEntityProperty)entry.getDynamicObjectType().getProperties().get(2)).getName();
                String type = name.substring(name.length() - 1);
                String typeName = invRelation.get(type);
                // Duplicates are detected only within one relation type. The same shareholder and
                // investee pair under two types is allowed.
                Set<String> uniqSet = new HashSet<>();
                int count = 0;

                for(DynamicObject dyn : entry) {
                    DynamicObject shareholder = dyn.getDynamicObject("shareholder" + type);
                    DynamicObject invCompany = dyn.getDynamicObject("investeecompany" + type);
                    Long pk = Long.valueOf(dyn.getLong("invrelation" + type + "_id"));
                    if(invCompany != null && shareholder != null) {
                        // Once one duplicate is found, keys are no longer collected, since the
                        // result can only be false.
                        if(isUnique) {
                            String shareholderNumber = shareholder.getString("number");
                            String invCompanyNumber = invCompany.getString("number");
                            String key = shareholderNumber + splt + invCompanyNumber;
                            if(!uniqSet.add(key)) {
                                isUnique = false;
                            }
                        }

                        String shareholderNum = shareholder.getString("number");
                        shareholderNums.add(shareholderNum);
                        // If a shareholder appears under several types, the last type seen names
                        // it in the independence message.
                        shareholderType.put(shareholderNum, type);
                        boolean isDep = invCompany.getBoolean("isindependentorg");
                        if(!isDep) {
                            String companyName = invCompany.getString("name");
                            nonIndependentMsg.add(this.getMsgIndependentInvCompany(typeName, companyName));
                            WatchLoggerUtil.debug(log, "---bcm--invest--independentorg--" + invCompany.getString("number"));
                        }
                        continue;
                    }

                    // Reached only when a party is empty. A saved row (non-zero pk) is checked
                    // against the stored relation. A stored relation that is gone throws code 2
                    // immediately, ahead of every other message.
                    notFindOrgMsg.addAll(this.DBOrgMissCheck(pk, invRelation));
                    // A zero pk is an unsaved row, so an empty party there is counted instead of
                    // looked up.
                    if(pk.longValue() == 0L) {
                        ++count;
                    }
                }

                if(count > 0) {
                    String errMsg = ResManager.loadKDString("%1$s 类型下，[%2$s]条数据存在投资单位或被投资单位为空，请检查！", "InvRelationSearchPlugin_43", "fi-bcm-formplugin", new Object[0]);
                    msg.add(String.format(errMsg, new Object[]{typeName, Integer.valueOf(count)}));
                }
            }
        }

        // All empty-party counts are reported together as code 5. This happens before the
        // uniqueness, missing-org and independence checks, which each stop at the first failure.
        KDAssert.assertTrue(msg.length() == 0, () -> {
            return new ValidateException(5, msg.toString());
        });
        if(!isUnique) {
            throw new ValidateException(1, this.getMsgUnique());
        } else {
            String notFindOrgMsgString = this.msgListToString(notFindOrgMsg);
            if(notFindOrgMsgString.length() > 0) {
                throw new ValidateException(4, notFindOrgMsgString);
            } else {
                // Finds shareholders in this model that are stored members and not independent
                // orgs. Each becomes a code 3 message, added after the investee messages.
                QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
                qfBuilder.add("number", "in", shareholderNums);
                qfBuilder.add("storagetype", "=", StorageTypeEnum.STORAGE.index);
                qfBuilder.add("isindependentorg", "=", Boolean.valueOf(false));
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "number,name", qfBuilder.toArray());
                StringBuilder nonIndependentOrgNum = new StringBuilder();

                for(DynamicObject org : orgs) {
                    String number = org.getString("number");
                    nonIndependentOrgNum.append(number);
                    String name = org.getString("name");
                    String type = shareholderType.get(number);
                    String typeName = invRelation.get(type);
                    nonIndependentMsg.add(this.getMsgIndependentShareholder(typeName, name));
                }

                if(nonIndependentOrgNum.length() != 0) {
                    WatchLoggerUtil.debug(log, "---bcm--shareholder--independentorg--" + nonIndependentOrgNum);
                }

                String nonIndependentMsgString = this.msgListToString(nonIndependentMsg);
                if(nonIndependentMsgString.length() > 0) {
                    throw new ValidateException(3, this.getMsgIndependent('\n' + nonIndependentMsgString));
                }
            }
        }
    }

    @NotNull
    private String msgListToString(List<String> msgList) {
        if(msgList.size() == 0) {
            return "";
        } else {
            StringJoiner msgJoin = new StringJoiner("\n");
            // only the first three messages are shown, followed by an ellipsis
            if(msgList.size() > 3) {
                for(int i = 0; i < 3; ++i) {
                    String msg = msgList.get(i);
                    msgJoin.add(msg);
                }

                msgJoin.add("…");
                return msgJoin.toString();
            } else {
                for(String msg : msgList) {
                    msgJoin.add(msg);
                }

                return msgJoin.toString();
            }
        }
    }

    /**
     * Returns the messages for missing parties of a stored relation. It returns none when the id
     * is zero, and throws code 2 when the relation no longer exists.
     */
    private List<String> DBOrgMissCheck(Long investId, Map<String, String> invRelation) {
        if(investId.longValue() == 0L) {
            return Collections.emptyList();
        } else {
            List<String> msg = new ArrayList<>();
            QFilter pkQf = new QFilter("id", "=", investId);
            // A record marked deleted counts as not found, so it yields the "data changed" error.
            QFilter qf = new QFilter("isdelete", "=", "0");
            QFilter[] qfs = new QFilter[]{pkQf, qf};
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_invrelation", "id,shareholder,investeecompany,invrelatype", qfs);
            if(dy == null) {
                throw new ValidateException(2, this.getMsgDataChanged());
            } else {
                DynamicObject shareholder = dy.getDynamicObject("shareholder");
                DynamicObject investCompany = dy.getDynamicObject("investeecompany");
                String invRelationType = dy.getString("invrelatype");
                String typeName = invRelation.get(invRelationType);
                if(shareholder == null) {
                    msg.add(this.getMsgShareholderNotFind(typeName));
                    WatchLoggerUtil.debug(log, "---bcm--shareholder--miss--" + investId);
                }

                if(investCompany == null) {
                    msg.add(this.getMsgInvCompanyNotFind(typeName));
                    WatchLoggerUtil.debug(log, "---bcm--investeecompany--miss--" + investId);
                }

                return msg;
            }
        }
    }

    /**
     * Opens the template list for the selected rows of one relation type's grid. At least one row
     * must be selected.
     */
    private void openTempList(String itemKey) {
        // itemKey must contain "btn_linktemp" followed by the type. For example, "btn_linktemp4"
        // gives key "4" and grid "entryentity4".
        String[] strs = itemKey.split("btn_linktemp");
        String key = strs[1];
        EntryGrid eg = (EntryGrid)this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        if(selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行分录。", "InvRelationSearchPlugin_20", "fi-bcm-formplugin", new Object[0]));
        } else {
            JSONArray ja = new JSONArray();

            for(int i : selectRows) {
                // The linked template ids are stored as one ";"-separated string per row. Each id
                // becomes its own {"id": ...} element.
                String ids = (String)this.getModel().getValue("linktempid" + key, i);
                if(StringUtils.isNotEmpty(ids)) {
                    String[] split = ids.split(";");

                    for(String id : split) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", id);
                        ja.add(jsonObject);
                    }
                }
            }

            // The selected rows and type are kept in the page cache so they are still available
            // when the modal list closes.
            this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
            this.getPageCache().put("linkTempSelectKey", key);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invtemplist");
            // The preselected value is passed only when at least one selected row has linked
            // templates.
            if(!ja.isEmpty()) {
                showParameter.setCustomParam("value", ja);
            }

            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_invtemplist"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("model", Long.valueOf(this.getModelId()));
            showParameter.setCustomParam("invrelatype", key);
            // Year and period must be set, since their ids are read without a null check.
            showParameter.setCustomParam("yearId", Long.valueOf(((DynamicObject)this.getModel().getValue("year")).getLong("id")));
            showParameter.setCustomParam("periodId", Long.valueOf(((DynamicObject)this.getModel().getValue("period")).getLong("id")));
            showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
            DynamicObject dyn = (DynamicObject)this.getModel().getValue("cslscheme");
            if(dyn != null) {
                showParameter.setCustomParam("cslscheme", Long.valueOf(dyn.getLong("id")));
            }

            DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
            if(scenario != null) {
                showParameter.setCustomParam("scenario", Long.valueOf(scenario.getLong("id")));
            }

            this.getView().showForm(showParameter);
        }

    }
}
