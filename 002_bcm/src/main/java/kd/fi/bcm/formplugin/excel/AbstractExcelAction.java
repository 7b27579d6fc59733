/*
 * Base for Excel actions: wraps a parameter map and reads model, entity, period and other ids or
 * numbers from fixed keys. getReportTemplate copies a TemplateModel's header, page and filter
 * dimensions into ReportTemplate DTOs. initSpreadFilter builds a SpreadManager filter view once.
 * Viewpoint members come from the template; page and filter members come first from the parameters
 * and otherwise from the template's first member, resolved by range in getMember. Each call then
 * reapplies every filter dimension to the manager, and execute returns null unless overridden.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public abstract class AbstractExcelAction implements IExcelAction{
	/**
	 * Read directly by every getter; the no-arg constructor leaves it null until a subclass
	 * assigns it.
	 */
	protected Map<String, Object> param;
	
	public AbstractExcelAction() {
	}

	public AbstractExcelAction(Map<String, Object> param) {
		super();
		this.param = param;
	}

	@Override
	public Object execute() {
		return null;
	}
	
	/**
	 * The Long getters cast directly, so the stored value must already be a Long; templateId and
	 * reportId go through LongUtil.toLong instead.
	 */
	protected Long getModelId() {
		return (Long) param.get("modelId");
	}
	
	protected Long getEntityId() {
		return (Long) param.get("entityId");
	}
	
	protected Long getYearId() {
		return (Long) param.get("yearId");
	}
	
	protected Long getScenarioId() {
		return (Long) param.get("scenarioId");
	}
	
	protected Long getPeriodId() {
		return (Long) param.get("periodId");
	}
	
	protected Long getCurrencyId() {
		return (Long) param.get("currencyId");
	}
	
	protected Long getTemplateId() {
		return LongUtil.toLong(param.get("templateId"));
	}
	
	protected Long getProcessId() {
		return (Long) param.get("processId");
	}
	
	protected Long getAudittrailId() {
		return (Long) param.get("audittrailId");
	}
	
	protected Long getReportId() {
		return LongUtil.toLong(param.get("reportId"));
	}
	
	/**
	 * The String getters call toString on the value, so each key must be present.
	 */
	protected String getEntityNumber() {
		return param.get("entityNumber").toString();
	}
	
	protected String getYearNumber() {
		return param.get("yearNumber").toString();
	}
	
	protected String getScenarioNumber() {
		return param.get("scenarioNmber").toString();
	}
	
	protected String getCurrencyNumber() {
		return param.get("currencyNumber").toString();
	}
	
	protected String getPeriodNumber() {
		return param.get("periodNumber").toString();
	}
	
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getExtraDimensions(){
		return (Map<String, Object>) param.get("extraDimensions");
	}
	
	/**
	 * Copies the header fields plus the page and filter dimensions; each member records its scope
	 * and its dimension's id, and viewpoint dimensions are not copied.
	 */
	protected ReportTemplate getReportTemplate(TemplateModel model) {
		ReportTemplate doc = new ReportTemplate();

		// 模板信息
		doc.setId(model.getId());
		doc.setNumber(model.getNumber());

		doc.setTemplateType(model.getTemplateType());
		doc.setName(model.getName());
		doc.setAutoCalculate(model.isAutoCalculate());
		doc.setSaveByDim(model.isSaveByDim());
		// The catalog name is read from the catalog's Name property, so the template catalog must
		// be set.
		doc.setTemplateCatalogName(model.getTemplateCatalog().get("Name").toString());
		doc.setTemplateCatalogId( LongUtil.toLong(model.getTemplateCatalog().getId()));

		List<Dimension> pageDimension = new ArrayList<>(16);
		List<Dimension> filterDimension = new ArrayList<>(16);
		// Page and filter dimensions use the same mapping, in the model's entry order, with the
		// entry seq stored as dseq.
		for (PageDimensionEntry entry : model.getPageDimensionEntries()) {
			Dimension dimension = new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			dimension.setName(entry.getDimension().getName());
			dimension.setDseq(entry.getSeq());
			dimension.setId(entry.getDimension().getId());
			for (Member member : entry.getMembers()) {
				DimMember dimMember = new DimMember();
				dimMember.setNumber(member.getNumber());
				dimMember.setScope(member.getScope());
				dimMember.setName(member.getName());
				dimMember.setId(member.getId());
				dimMember.setDimensionId(dimension.getId());
				dimension.addMember(dimMember);
			}
			pageDimension.add(dimension);
		}
		doc.setPagedimension(pageDimension);

		for (FilterDimensionEntry entry : model.getFilterDimensionEntries()) {
			Dimension dimension = new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			dimension.setName(entry.getDimension().getName());
			dimension.setDseq(entry.getSeq());
			dimension.setId(entry.getDimension().getId());
			for (Member member : entry.getMembers()) {
				DimMember dimMember = new DimMember();
				dimMember.setNumber(member.getNumber());
				dimMember.setScope(member.getScope());
				dimMember.setName(member.getName());
				dimMember.setId(member.getId());
				dimMember.setDimensionId(dimension.getId());
				dimension.addMember(dimMember);
			}
			filterDimension.add(dimension);
		}
		doc.setFilterDimension(filterDimension);
		return doc;
	}
	
	protected void initSpreadFilter(SpreadManager spm, TemplateModel template) {
		// Built only when the manager has no filter yet; an existing filter is kept and only
		// refreshed by the loop at the end.
		if (spm.getFilter() == null) {
			ViewPointDimDomain view = new ViewPointDimDomain();
			PageDimDomain page = new PageDimDomain();
			FilterDimDomain filter = new FilterDimDomain();
			
			IDimension dim = null;
			IDimMember member = null;
			
			// Each viewpoint dimension takes its single template member together with that
			// member's id.
			for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
				dim = ObjectConvertUtils.toIDimension(v.getDimension());
				member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
				member.setId(v.getMember().getId());
				dim.addMember(member);
				view.addDimension(dim);
			}
			for (PageDimensionEntry v : template.getPageDimensionEntries()) {
				dim = ObjectConvertUtils.toIDimension(v.getDimension());
				String entityNumber = v.getDimension().getMemberEntityNumber();
				// An entity dimension with no template members uses the entityId parameter;
				// otherwise the parameters are tried first, and the template's first member is the
				// fallback.
				if(v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
					member = queryMemberById(entityNumber, getEntityId(), dim);
				} else {
					member = initDimMembersFromExcelParam(dim, entityNumber);
					if(member == null) {
						// The fallback needs at least one template member; get(0) on an empty list
						// throws.
						Member m = v.getMembers().get(0);
						Object[] obj = getMember(m, dim);
						member = (IDimMember) obj[0];
						member.setId((Long)obj[1]);
					}
				}
				dim.addMember(member);
				page.addDimension(dim);
			}
			for (FilterDimensionEntry f : template.getFilterDimensionEntries()) {
				dim = ObjectConvertUtils.toIDimension(f.getDimension());
				String entityNumber = f.getDimension().getMemberEntityNumber();
				member = initDimMembersFromExcelParam(dim, entityNumber);
				if(member == null) {
					Object[] obj = getMember(f.getMembers().get(0), dim);
					member = (IDimMember) obj[0];
					member.setId((Long)obj[1]);
				}
				dim.addMember(member);
				filter.addDimension(dim);
			}
			spm.setFilter(new FilterView(view, page, filter));
		}
		// Runs on every call, for a new or an existing filter, and applies each filter dimension's
		// current member to the manager.
		for(IDimension d : spm.getFilter().getFilterDomain().getDimensions()) {
			spm.getFilter().changeFilterDim(d, spm);
		}
	}
	
	protected IDimMember initDimMembersFromExcelParam(IDimension dim, String entityNumber) {
		IDimMember member = null;
		// Known member trees read their own parameter; for example, bcm_periodmembertree queries
		// periodId in the current model. Any other entity number looks up extraDimensions by
		// dimension number. The method returns null when nothing matches, which makes the caller
		// fall back to the template.
		switch (entityNumber) {
			case "bcm_processmembertree":
				// Each of these ids must be present in param, because queryMemberById takes a
				// primitive long and the Long is unboxed.
				member = queryMemberById(entityNumber, getProcessId(), dim);
				break;
			case "bcm_audittrialmembertree":
				member = queryMemberById(entityNumber, getAudittrailId(), dim);
				break;
			case "bcm_scenemembertree":
				member = queryMemberById(entityNumber, getScenarioId(), dim);
				break;
			case "bcm_fymembertree":
				member = queryMemberById(entityNumber, getYearId(), dim);
				break;
			case "bcm_periodmembertree":
				member = queryMemberById(entityNumber, getPeriodId(), dim);
				break;
			case "bcm_currencymembertree":
				member = queryMemberById(entityNumber, getCurrencyId(), dim);
				break;
			default:
				// 其它维度按维度编码从扩展维度参数中取维度成员ID
				Map<String, Object> extraDimensions = getExtraDimensions();
				if (extraDimensions != null && extraDimensions.size() > 0) {
					Map<String, Object> dimMemObj = (Map<String, Object>)extraDimensions.get(dim.getNumber());
					if (dimMemObj != null) {
						member = queryMemberById(entityNumber, (Long)dimMemObj.get("Id"), dim);
					}
				}
				break;
		}
		return member;
	}

	/**
	 * Looks the member up by id within the current model and builds a spread member from its name
	 * and number; the query must find a row.
	 */
	protected IDimMember queryMemberById(String entityNumber, long dimId, IDimension dim) {
		long modelId = getModelId();
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("id","=",dimId);
        
		DynamicObject dobject = QueryServiceHelper.queryOne(entityNumber, "id,number,name", new QFilter[] {qf, qf2});
		Member m = new Member();
		m.setName(dobject.getString("name"));
		m.setNumber(dobject.getString("number"));
		IDimMember member = ObjectConvertUtils.toDimMember(m, dim);
		member.setId(dobject.getLong("id"));
		return member;
	}
	/**
     * 按成员范围获取维度成员及其id
     * 
     * @param m
     * @param dim
     */
    protected Object[] getMember(Member m, IDimension dim) {
        // Returns a two-element array of the spread member and its id; no sort order is given to
        // the queries, so for ranges with several candidates the query decides which row comes
        // back.
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        // Picks one row whose parent is memberid, so the member must have at least one child.
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            // 取该成员的下级成员
            QFilter qf = new QFilter("parent", "=", memberid);// parent 指memberid
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf });
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            // 取同一上级下的其它成员
            QFilter qf = new QFilter("id", "=", memberid);
            // First reads the member's parent, then one other row under that parent. Example:
            // parent 7 with children 11 and 12, given member 11, returns 12.
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "parent", new QFilter[] { qf });
            long parentid = dot.getLong("parent");
            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);
            dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf1, qf2 });
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
            
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
        	// 在当前成员及其下级中取一个成员，按范围区分是否叶子节点
            String pLongNum = BusinessDataServiceHelper.loadSingle(m.getId(), m.getDataEntityNumber(), "longnumber").getString("longnumber");
            // Matches the member itself or any row whose longnumber starts with its longnumber
            // plus '!', within the model; isleaf is true for VALUE_90 and false for VALUE_110.
            // Example: longnumber A!B matches A!B and A!B!C.
            DynamicObject dot = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "id,name,number,simpleName",
                    new QFilter[] {
                            new QFilter("longnumber", "like", pLongNum + '!' + "%").or("longnumber", "=", pLongNum),//长编码 like  pLongNum!%   or 长编码 = pLongNum
                            new QFilter("model", "=", getModelId()), 
                            new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())
                    });
            List<String> items = new ArrayList<>();
            // 取范围内的成员编码
            new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, getModelId())
                    .matchItems(c -> {
                        items.add(c.number);
                    });
            member = new kd.fi.bcm.spread.model.DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else {
            // Any other scope uses the template member and its own id with no query.
            member = new kd.fi.bcm.spread.model.DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[]{member, memberid};
        }
        
    }
}
