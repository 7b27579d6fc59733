package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Base of the report plug-ins: a report is a template filled with the cube's data for one
 * organisation and period; it reads the report data of the template rather than its design.
 */
public abstract class AbstractReportBasePlugin extends AbstractTemplateBasePlugin implements HyperLinkClickListener {

    @Override
    protected boolean isTemplatePlugin() {
        return false;
    }

    /** The organisation the report is for: its id and number. */
    protected abstract Pair<Long, String> getCurrentOrgInfo();

    /** The organisation the data is kept under; the report's own organisation unless a subclass maps it. */
    protected Pair<Long, String> getRealOrgInfo() {
        return getCurrentOrgInfo();
    }

    protected abstract PeriodRelaMembSupplier getPeriodRelaMembSupplier();

    protected OrgRelaMembSupplier getOrgRelaMembSupplier() {
        Pair<Long, String> org = getRealOrgInfo();
        return new OrgRelaMembSupplier(org.p1, org.p2, getModelId());
    }

    /** The supplier for a report whose organisation comes from the viewpoint of the template. */
    protected OrgRelaMembSupplier getViewpointOrgRelaMembSupplier() {
        Pair<Long, String> org = getCurrentOrgInfo();
        return new OrgRelaMembSupplier(org.p1, org.p2, getModelId());
    }

    /**
     * Gives a spread without a filter view the template's: its viewpoint members; for page dimensions the
     * report's organisation, else the member chosen on the page, else the template's first; for filter
     * dimensions the template's first member. The filter dimensions are then applied to the spread.
     */
    protected void initSpreadFilter(SpreadManager spm) {
        if (spm.getFilter() == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            FilterDimDomain filter = new FilterDimDomain();
            for (ViewPointDimensionEntry v : getTemplateModel().getViewPointDimensionEntries()) {
                IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
                IDimMember member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                member.setId(v.getMember().getId());
                dim.addMember(member);
                view.addDimension(dim);
            }
            for (PageDimensionEntry v : getTemplateModel().getPageDimensionEntries()) {
                IDimension dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                IDimMember member;
                Object chosen = getModel().getDataEntityType().getProperties().containsKey(entityNumber) ? getModel().getValue(entityNumber) : null;
                if ("bcm_entitymembertree".equals(entityNumber)) {
                    member = initEntityMember(dim);
                } else if (chosen instanceof DynamicObject) {
                    member = ObjectConvertUtils.toDimMember((DynamicObject) chosen, dim);
                    member.setId(((DynamicObject) chosen).getLong("id"));
                } else {
                    Object[] found = getMember(v.getMembers().get(0), dim);
                    member = (IDimMember) found[0];
                    member.setId((Long) found[1]);
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            for (FilterDimensionEntry f : getTemplateModel().getFilterDimensionEntries()) {
                IDimension dim = ObjectConvertUtils.toIDimension(f.getDimension());
                Object[] found = getMember(f.getMembers().get(0), dim);
                IDimMember member = (IDimMember) found[0];
                member.setId((Long) found[1]);
                dim.addMember(member);
                filter.addDimension(dim);
            }
            spm.setFilter(new FilterView(view, page, filter));
        }
        for (IDimension d : spm.getFilter().getFilterDomain().getDimensions()) {
            spm.getFilter().changeFilterDim(d, spm);
        }
    }

    /**
     * Maps an organisation number to the number of its own currency in the report's year and period, for
     * saving data entered in the "EC" currency.
     */
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        DynamicObject year = (DynamicObject) getModel().getValue("bcm_fymembertree");
        DynamicObject period = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        Long yearId = year == null ? null : year.getLong("id");
        Long periodId = period == null ? null : period.getLong("id");
        Map<String, String> currencies = new HashMap<>(8);
        return orgNumber -> currencies.computeIfAbsent(orgNumber, number -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(getModelNumber(), number);
            DynamicObject currency = getCurrencyDynaObjByOrgId(org.getId(), yearId, periodId);
            return currency.getString("number");
        });
    }

    /** Reads the report's data cells from the cube, sends their values to the client, then runs {@link #afterRefreshData}. */
    protected void refreshReport() {
        SpreadManager sm = getSpreadModel();
        new ReportDataRefleshService().reflesh(sm, getModelNumber(), getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());
        List<Map<String, Object>> cellValues = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        invokeSpreadUpdateValueMethod(cellValues);
        afterRefreshData();
    }

    /** Keeps the refreshed spread in the page cache, then lets the page lay out its debit and credit columns. */
    protected void afterRefreshData() {
        cacheSpreadModel(getSpreadModel());
        handleDebitCreditColum();
    }

    /** Pages with debit and credit columns arrange them here after a refresh. */
    protected void handleDebitCreditColum() {
    }

    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
    }

    /** The report's member for the template's member of the dimension, and its id. */
    protected Object[] getMember(Member m, IDimension dim) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), dim.getNumber(), m.getNumber());
        return new Object[]{ObjectConvertUtils.toDimMember(node, dim), node.getId()};
    }

    /** Whether the key is one of the report's dimension fields, whose keys carry the prefix "bcm_". */
    protected boolean checkControlKeyPrefix(IFormView view, String key) {
        return key != null && key.startsWith(PREFIX);
    }

    /** Whether every viewpoint, page and filter dimension of the report has a member; tells the user of the first that has none. */
    protected boolean checkFilterConditionIsAllFilled() {
        FilterView filter = getSpreadModel().getFilter();
        for (Domain domain : new Domain[]{filter.getViewPointDomain(), filter.getPageDomain(), filter.getFilterDomain()}) {
            if (domain == null) {
                continue;
            }
            for (IDimension dim : domain.getDimensions()) {
                if (dim.getMembers().isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("维度%s未选择成员。",
                            "AbstractReportBasePlugin_0", "fi-bcm-formplugin"), dim.getName()));
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the entity dimension lies on the rows or columns of the report's template. */
    protected boolean isOrgInRanks() {
        String entity = DimTypesEnum.ENTITY.getNumber();
        return getTemplateModel().getAreaRangeEntries().stream().anyMatch(
                p -> p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getNumber().equals(entity))
                        || p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getNumber().equals(entity)));
    }

    /**
     * The number and name of the currency behind EC (the report org's own) or PC (its parent's) in the
     * report's year and period; null when that org has none.
     */
    protected String[] getECPCByNumber(String number) {
        long orgId = getCurrentOrgInfo().p1;
        Long yearId = MemberReader.findFyMemberByNum(getModelNumber(),
                SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.YEAR.getNumber())).getId();
        Long periodId = MemberReader.findPeriodMemberByNum(getModelNumber(),
                SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PERIOD.getNumber())).getId();
        DynamicObject currency;
        if (CurrencyEnum.PC.getNumber().equals(number)) {
            DynamicObject parent = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
            currency = parent == null ? null : OrgCurrencyServiceHelper.getCurrencyDynById(parent.getLong("id"), yearId, periodId);
        } else {
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        }
        return currency == null ? null : new String[]{currency.getString("number"), currency.getString("name")};
    }

    protected abstract long getTemplateId();

    public abstract String getCommonFilterDimensionInfo();

    protected abstract IDimMember initEntityMember(IDimension dim);

    protected abstract String getNumOfOrgWhenOnRowOrColDim();

    protected abstract DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId);

    public abstract Set<Long> unionPermEntityIds();

    protected abstract void setFloatF7Cell();

    protected abstract void enableControl();

    protected abstract void autoFloat();

    protected abstract void checkDimensionMembers();

    public abstract void insertRank(int start, int num, String range, boolean isCol);

    public abstract void deleteRank(int start, int num, boolean isCol);
}
