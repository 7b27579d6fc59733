/*
 * Builds query filters and combo lists for consolidation models. queryApp resolves the application
 * from the form's app id, and getModelQfilterByApp turns that application into a ReportType
 * filter. getModelFilter then adds upgrade and permission filters that depend on the parent form
 * and the current form. The other helpers read a model's year and period members into ComboItem
 * lists through DynamicEnum, test whether a year is the model's earliest, and load a model by its
 * show number. Every method is static and keeps no state.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 模型过滤条件
 */
public class ModelUtil {

    /**
     * Falls back to CM when the show parameter carries no app id. Otherwise the result is whatever
     * getEnumByNumber returns for that number.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        ApplicationTypeEnum application = ApplicationTypeEnum.CM;
        String appnumber = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appnumber)) {
            return application;
        }
        return ApplicationTypeEnum.getEnumByNumber(appnumber);
    }

    /**
     * Returns a list of separate filter conditions. Element 0 is always the application's
     * model-type filter. With no parent view, nothing else is added.
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        queryApp(view).getAppnum();
        QFilter qf = getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);

        if (view.getParentView() != null) {
            // Unless the form was opened from the card-value or upgrade-management forms, only
            // models listed by UpgradeStatusUtil.getUpgradesModelIds are kept.
            if (!"bcm_card_myvalue".equals(view.getParentView().getEntityId())
                    && !"bcm_upgrademanage".equals(view.getParentView().getEntityId())) {
                QFilter upgradedid = new QFilter("id", QCP.in, UpgradeStatusUtil.getUpgradesModelIds());
                modelQFilters.add(upgradedid);
            }
            // From the user permission-assignment form, only the models the current user is
            // limited to are allowed, with no functional-permission alternative.
            if ("bcm_user_assignperm".equals(view.getParentView().getEntityId())) {
                Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
                modelQFilters.add(new QFilter("id", QCP.in, ids));
            } else {
                QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
                // The member-permission view uses the user's model restriction alone and returns
                // early, so the two permission queries below are skipped.
                if ("bcm_memberperm_view".equals(view.getEntityId())) {
                    modelQFilters.add(superid);
                    return modelQFilters;
                }

                // Models on which the current form has effective functional permission for this
                // application.
                QFilter haspermid =
                        new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), queryApp(view)));
                // Models granted through the user's roles on bcm_model for the current form. The
                // request context's user id string is parsed as a long, so a non-numeric id throws
                // NumberFormatException.
                QFilter perRoleids = new QFilter("id", QCP.in, BcmFunPermissionHelper.getRoleModel(
                        Long.parseLong(RequestContext.get().getUserId()), "bcm_model", queryApp(view), view.getEntityId(),
                        "47150e89000000ac"));
                // The three id sets are joined with OR, so a model passes if any one of them
                // contains it.
                modelQFilters.add(superid.or(haspermid).or(perRoleids));
            }
        }
        return modelQFilters;
    }

    /**
     * @param modelId
     * @return
     * @Description : 根据模型ID获取文本年list
     */
    public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId) {
        // Reads only FY-prefixed year members of the model, ordered by dseq, so the items follow
        // tree order.
        QFilter qcf = new QFilter("model", QCP.equals, modelId);
        qcf.and("number", QCP.like, "FY%");
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[] {qcf}, "dseq");

        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>(mcs.size());
        // The flag is true for non-Chinese locales. Simplified and traditional Chinese both get
        // the 年 suffix on the display text.
        boolean language = !(Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW));
        for (int i = 0; i < mcs.size(); i++) {
            // substring(2) drops the two-character prefix, so FY2023 becomes 2023. The FY% filter
            // guarantees at least two characters.
            String number = mcs.get(i).getString("number").substring(2);
            String[] keysAndValue = new String[2];
            // In zh_CN, 2023 is shown as 2023年 while the value stays 2023.
            keysAndValue[0] = language ? number : number + "年";
            keysAndValue[1] = number;
            keysAndValues.add(keysAndValue);
        }
        // Each [text, value] pair goes to a DynamicEnum built over items, and that same list is
        // returned.
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }

    /**
     * @param modelId
     * @return
     * @Description : 根据模型获取期间list
     */
    public static List<ComboItem> getPeriodComboItemByModel(Object modelId) {
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>();
        QFilter qcf = new QFilter("model", QCP.equals, modelId);
        // Matches monthly, quarterly and half-year members. The three LIKE tests are ORed inside
        // qcf2, which is passed next to the model filter.
        QFilter qcf2 = new QFilter("number", QCP.like, "M_M%");
        qcf2.or("number", QCP.like, "Q_Q%");
        qcf2.or("number", QCP.like, "HF_HF%");
        // Rows are sorted by number as text, not by calendar order.
        DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_periodmembertree", "number,name", new QFilter[] {qcf, qcf2}, "number");
        try {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                String[] keysAndValue = new String[2];
                keysAndValue[0] = row.getString("name");
                keysAndValue[1] = getPeriodValue(row.getString("number"));
                keysAndValues.add(keysAndValue);
            }
        } finally {
            // The DataSet is closed in finally, so an error while reading rows still releases it.
            ds.close();
        }
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }

    /**
     * Builds the combo value from a period number. Months get no prefix, quarters get Q and
     * half-years get HF, followed by the second part of PeriodUtils.splitPeriod with one leading
     * zero removed. For example, a second part of "03" gives "3", and a quarter whose second part
     * is "02" gives "Q2".
     */
    private static String getPeriodValue(String number) {
        String pre = "";
        if (number.startsWith("Q_Q")) {
            pre = "Q";
        } else if (number.startsWith("HF_HF")) {
            pre = "HF";
        }
        String temp = PeriodUtils.splitPeriod(number)[1];
        if (temp.startsWith("0")) {
            temp = temp.substring(1);
        }
        return pre + temp;
    }

    /**
     * @param view
     * @return
     * @Description 根据页面所属应用获取模型类型过滤条件
     */
    public static QFilter getModelQfilterByApp(IFormView view) {
        // The default is ReportType equal to the application's own OIndex. The switch replaces it
        // for applications whose models are stored under another type.
        ApplicationTypeEnum application = queryApp(view);
        QFilter qcf = new QFilter("ReportType", QCP.equals, application.getOIndex());
        switch (application) {
        case RPT:
            // RPT ignores ReportType and uses the report-admin model filter instead.
            qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
            break;
        case IEP:
            // IEP reads CM models, BGM reads BGMD models, and EB keeps EB.
            qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
            break;
        case BGM:
            qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.BGMD.getOIndex());
            break;
        case EB:
            qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex());
            break;
        case BGC:
            // Both BGC and BGBD accept models of type EB or BGMD.
            qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex()).or("ReportType", QCP.equals,
                    ApplicationTypeEnum.BGMD.getOIndex());
            break;
        case BGBD:
            qcf = new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.EB.getOIndex()).or("ReportType", QCP.equals,
                    ApplicationTypeEnum.BGMD.getOIndex());
            break;
        // Any other application, including CM, keeps the default filter.
        default:
            break;
        }
        return qcf;
    }

    /**
     * 判断年度是不是模型的第一个年
     *
     * @param modelId       模型
     * @param currentYearId 当前选择的年度
     * @return 是否为第一个年
     */
    public static boolean isFirstYear(Long modelId, Long currentYearId) {
        // currentYearId must exist in bcm_fymembertree, because the result is dereferenced without
        // a null check.
        DynamicObject yearObject = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id", QCP.equals, currentYearId)});
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("dseq", QCP.less_than, yearObject.get("dseq")).and("number", QCP.like, "FY%");
        // Fetches at most one FY member of the same model with a smaller dseq. The year is the
        // first year exactly when no such member exists, for example a year with the lowest dseq.
        DynamicObjectCollection beforeYears = QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] {qFilter}, "dseq desc", 1);
        if (CollectionUtils.isEmpty(beforeYears)) {
            return true;
        } else {
            return false;
        }
    }

    public static DynamicObject getModel(String showNumber) {
        QFilter qFilter = new QFilter("shownumber", QCP.equals, showNumber);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter[] {qFilter});
        // Throws KDException when no model has this show number or the cached row has a
        // non-positive id.
        if (model == null || model.getLong("id") <= 0) {
            throw new KDException(null, new Object[] {"model is not exist"});
        }
        return model;
    }
}
