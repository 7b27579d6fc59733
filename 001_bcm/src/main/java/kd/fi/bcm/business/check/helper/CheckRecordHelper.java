/*
 * Builds intercompany reconciliation records from reconciliation templates and report data, and
 * turns them into bcm_checkrecord, bcm_rptadjust and bcm_rptadjustdata dynamic objects.
 * newCheckTmpl first fills each template entry with member number sets resolved through
 * getMembersByRange, and these resolved ranges are cached in the context properties
 * "TmplCellMemberRangeMap" and "TmplSingleMemberRangeMap". newCheckRecord then uses
 * matchReportDataAndCheckTmplEntry to match ReportData rows against those sets. It creates entries
 * through newCheckRecordEntry, and setEntry adds each entry's amounts onto the record's my-side
 * and opposite-side totals. The buildCheckDynamicObject and buildElim* methods map finished
 * records onto persistent objects, with numbers coming from batchQueryCheckNumber,
 * batchQueryElimNumber or the code rule service. Account debit/credit direction is memoized per
 * thread under "acctDcMap" by isDc.
 */
package kd.fi.bcm.business.check.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.ReportData;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.CheckTmpl.EntryDetailWithSign;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Holds only static methods and no fields; any state it relies on lives in the ICheckContext
 * properties or the thread cache, so results depend on what earlier calls in the same context or
 * thread have stored there.
 */
public class CheckRecordHelper {

	/**
	 * 填充对账模板数据
	 */
	public static CheckTmpl newCheckTmpl(ICheckContext ctx, String elimType, String tmplNumber,
			CheckTmplDetailBatchModel checkTmplBatchModel) {
		// Callers must handle a null result, which is returned when any argument is missing or the
		// batch model holds no details.
		if (elimType == null || tmplNumber == null || checkTmplBatchModel == null || checkTmplBatchModel.isEmpty()) {
			return null;
		}

		// fieldMapped maps preset user-dimension fields such as dim1 to dimension numbers; a field
		// that is missing from it is skipped in the user-defined loop below.
		Map<String, String> fieldMapped = ctx.getFieldMapped();
		int userDefineSize = ctx.getUserDefineDims().size();

		// p1 of the model pair is the model id passed to the range lookups, while p2 is what
		// MemberReader.findMemberByNumber/findMemberById receive further down.
		long modelId = ctx.getModel().p1;
		// The template returned by the batch model is filled in place entry by entry, and that
		// same object is returned at the end.
		CheckTmpl checkTmpl = checkTmplBatchModel.getCheckImpl(elimType, tmplNumber);

		Set<String> accountSet;
		for (CheckTmpl.Entry entry : checkTmpl.getEntries()) {
			Long entryId = entry.getEntryId();

			// dims collects the ranges that select report data, and elims collects the
			// elimination-side ranges; the last argument of getDetailByEntryAndDimKey is false for
			// the first kind and true for the second.
			List<EntryDetailWithSign> dims = new ArrayList<>(10);
			List<EntryDetailWithSign> elims = new ArrayList<>(10);

			// Company details are added under the INTERNALCOMPANY_DIM sign, so
			// matchReportDataAndCheckTmplEntry later tests them against the report row's internal
			// company.
			List<CheckTmplEntryDetail> companyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
					tmplNumber, entryId, "company", false);
			if (!companyResult.isEmpty())
				getMembersByRange(dims, PresetConstant.INTERNALCOMPANY_DIM, companyResult, modelId, ctx);

			// Audit trail ranges are read only when the model actually has an audit trail
			// dimension; otherwise the entry carries no audit trail range at all.
			if (MemberReader.isExistAuditTrailDimension(modelId)) {
				List<CheckTmplEntryDetail> audittrailResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
						tmplNumber, entryId, "audittrail", false);
				if (!audittrailResult.isEmpty()) {
					getMembersByRange(dims, "audittrail", audittrailResult, modelId, ctx);
				}
			}

			List<CheckTmplEntryDetail> elimCompanyResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
					tmplNumber, entryId, "elimcompany", true);
			if (!elimCompanyResult.isEmpty())
				getMembersByRange(elims, "elimcompany", elimCompanyResult, modelId, ctx);

			if (MemberReader.isExistAuditTrailDimension(modelId)) {
				List<CheckTmplEntryDetail> elimAudittrailResult = checkTmplBatchModel.getDetailByEntryAndDimKey(
						elimType, tmplNumber, entryId, "elimaudittrail", true);
				// For a difference item, the first elimination audit trail member becomes the
				// template's diff audit trail, which newCheckRecord copies into the record's
				// audittrailid. When several difference items exist, the last one processed wins.
				if (entry.isDiffitem() && !elimAudittrailResult.isEmpty()) {
					checkTmpl.setDiffAuditTrail(elimAudittrailResult.get(0).getMemberTreeId());
				}
				if (!elimAudittrailResult.isEmpty()) {
					getMembersByRange(elims, "elimaudittrail", elimAudittrailResult, modelId, ctx);
				}
			}

			List<CheckTmplEntryDetail> accountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
					tmplNumber, entryId, "accounttree", false);
			if (!accountResult.isEmpty()) {
				// The returned set is the same object that getMembersByRange stored on the account
				// detail, so this removal also narrows that detail's number set. Only leaf
				// accounts whose isaccountoffset flag is true or absent survive. For example, from
				// a non-leaf A1, leaf A11 (flag true), leaf A12 (flag false) and leaf A13 (no
				// flag), the set ends up as A11 and A13.
				accountSet = getMembersByRange(dims, PresetConstant.ACCOUNT_DIM, accountResult, modelId, ctx);
				accountSet.removeIf(e -> {

					IDNumberTreeNode acct = MemberReader.findMemberByNumber(ctx.getModel().p2,
							PresetConstant.ACCOUNT_DIM, e);
					boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? true
							: (Boolean) acct.getProperty("accountpart.isaccountoffset");
					if (!acct.isLeaf()) {
						return true;
					}
					if (isaccountoffset) {
						return false;
					}
					return true;
				});
			} else {
				accountSet = new HashSet<>();
			}
			entry.setAccountNumbers(accountSet);
			// A difference item needs at least one account, because the direction and the
			// elimination account are derived from it; an empty set aborts the whole template
			// build.
			if (entry.isDiffitem() && CollectionUtils.isEmpty(accountSet)) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("对账模板“%s”差额项的科目为空，请检查模板的配置。",
								"CheckRecordHelper_4", "fi-bcm-business", new Object[]{}),
						tmplNumber));
			}
			List<CheckTmplEntryDetail> elimAccountResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
					tmplNumber, entryId, "elimaccounttree", true);
			// An elimination account is honoured only when exactly one non-custom detail exists.
			// It is kept only if it is a leaf with isaccountoffset true; a missing flag counts as
			// false here, unlike the account filter above. In every other case the entry reuses
			// the same account set object for elimination.
			if (!elimAccountResult.isEmpty() && elimAccountResult.size() == 1 && !elimAccountResult.get(0).isCust()) {

				IDNumberTreeNode acct = MemberReader.findMemberById(ctx.getModel().p2,
						DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM),
						elimAccountResult.get(0).getMemberTreeId());
				boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? false
						: (Boolean) acct.getProperty("accountpart.isaccountoffset");
				Set<String> set = new HashSet<>();
				entry.setElimAccountNumbers(set);
				if (acct.isLeaf() && isaccountoffset)
					set.add(acct.getNumber());
			} else {
				entry.setElimAccountNumbers(accountSet);
			}
			// 存在差额项时 按照抵消科目集合的第一个科目计算模板的借贷方向
			if (entry.isDiffitem() && !CollectionUtils.isEmpty(entry.getElimAccountNumbers())) {
				// The set has no defined order, so "first" means whichever element the iterator
				// yields. dc becomes 0 when that account's drcrdirect satisfies
				// DrCRDirectEnum.isDc, and 1 otherwise.
				String elimAcct = entry.getElimAccountNumbers().iterator().next();
				entry.setDc(DrCRDirectEnum.isDc(
						(String) MemberReader
								.findMemberByNumber(ctx.getModel().p2, PresetConstant.ACCOUNT_DIM, elimAcct)
								.getProperty("drcrdirect")) ? 0 : 1);
			}
			// 自定义维度
			if (userDefineSize > 0) {
				// Each mapped preset field is loaded twice, once as the plain field and once with
				// the "elim" prefix, so user-defined dimensions can be narrowed separately on the
				// data side and the elimination side.
				for (String currentDim : CheckConstant.PRESET_DIMFIELDS) {
					if (fieldMapped.containsKey(currentDim)) {
						List<CheckTmplEntryDetail> result = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
								tmplNumber, entryId, currentDim, false);
						// getMembersByRange itself returns early on an empty list without adding
						// anything, so a field with no details adds no range.
						if (result != null) {
							getMembersByRange(dims, currentDim, result, modelId, ctx);
						}

						String elimCurrentDim = "elim" + currentDim;
						List<CheckTmplEntryDetail> elimResult = checkTmplBatchModel.getDetailByEntryAndDimKey(elimType,
								tmplNumber, entryId, elimCurrentDim, true);
						if (elimResult != null) {
							getMembersByRange(elims, elimCurrentDim, elimResult, modelId, ctx);
						}
					}
				}
			}
			// The lists are assigned only when non-empty; otherwise the entry keeps whatever it
			// already held, which getMemberOrDefault checks for null.
			if (!dims.isEmpty()) {
				entry.setDims(dims);
			}
			if (!elims.isEmpty()) {
				entry.setElimDims(elims);
			}

		}
		return checkTmpl;
	}

	/**
	 * 获取所有符合条件的维度成员编码
	 */
	@SuppressWarnings("unchecked")
	private static Set<String> getMembersByRange(List<EntryDetailWithSign> dims, String sign,
			List<CheckTmplEntryDetail> details, Long modelId, ICheckContext ctx) {
		// Empty input yields a fresh empty set and leaves dims untouched, so callers can always
		// use the returned set.
		if (details == null || details.isEmpty()) {
			return new HashSet<>(0);
		}
		Set<String> numberSet = new HashSet<>(16);
		// <number, leaf & id>
		Map<String, Pair<Boolean, Long>> numberIdMap = new HashMap<>(16);

		// Two caches live in the context for the whole check run. The cell cache is keyed by the
		// combined key of all details, and the single cache by one MembRangeItem key; both map a
		// member number to a leaf flag and member id.
		Map<String, Map<String, Pair<Boolean, Long>>> tmplCellMemberRangeMap = (Map<String, Map<String, Pair<Boolean, Long>>>) ctx
				.getProperty("TmplCellMemberRangeMap");
		if (tmplCellMemberRangeMap == null) {
			tmplCellMemberRangeMap = new HashMap<>(16);
			ctx.putProperty("TmplCellMemberRangeMap", tmplCellMemberRangeMap);
		}
		String cellCacheKey = getDetailsKey(details);
		// On a cell hit, the returned number set is the key view of the cached map, so later
		// changes to it, such as the account filter in newCheckTmpl, act on the cached map itself.
		if (tmplCellMemberRangeMap.containsKey(cellCacheKey)) {
			// 优先判断合并结果集是否存在，如果存在则直接获取
			numberIdMap = tmplCellMemberRangeMap.get(cellCacheKey);
			numberSet = numberIdMap.keySet();
		} else {

			Map<String, Map<String, Pair<Boolean, Long>>> tmplSingleMemberRangeMap = (Map<String, Map<String, Pair<Boolean, Long>>>) ctx
					.getProperty("TmplSingleMemberRangeMap");
			if (tmplSingleMemberRangeMap == null) {
				tmplSingleMemberRangeMap = new HashMap<>(16);
				ctx.putProperty("TmplSingleMemberRangeMap", tmplSingleMemberRangeMap);
			}

			for (CheckTmplEntryDetail detail : details) {
				MembRangeItem membRangeItem = new MembRangeItem(CheckUtil.getEntityBySign(detail.getSign()),
						detail.getMemberTreeId(), detail.getNumber(), RangeEnum.getRangeByVal(detail.getScope()),
						detail.isCust(), modelId);
				String cacheKey = membRangeItem.genKey(null);
				// On a single-cache hit, only the numbers present in the cached map are added;
				// numbers that were collected without a leaf/id pair are not recovered from it.
				if (tmplSingleMemberRangeMap.containsKey(cacheKey)) {
					// 如果单个缓存存在则直接获取
					Map<String, Pair<Boolean, Long>> map = tmplSingleMemberRangeMap.get(cacheKey);
					numberIdMap.putAll(map);
					numberSet.addAll(map.keySet());
				} else {
					Set<String> finalNumberSet = new HashSet<>(16);
					Map<String, Pair<Boolean, Long>> finalNumberIdMap = new HashMap<>(16);
					// matchItems calls back once for each member that falls within the range.
					// Every number goes into the set, but a leaf/id pair is recorded only when the
					// detail's dimension id is mapped in the context; that pair is what
					// getInternalcompany and getMemberOrDefault later read.
					membRangeItem.matchItems(e -> {
						String number = e.getNumber();
						finalNumberSet.add(number);
						if (ctx.getAllDimIdNumberMapped().containsKey(detail.getDimensionId())) { // 维度已映射时记录叶子标识与ID
							finalNumberIdMap.put(number, Pair.onePair(
									MemberReader.findMemberByNumber(
											MemberReader.findModelNumberById(modelId),
											ctx.getAllDimIdNumberMapped().get(detail.getDimensionId()),
											number).isLeaf(),
									e.getId()));
						}
					});
					numberIdMap.putAll(finalNumberIdMap);
					numberSet.addAll(finalNumberSet);
					// The per-detail result is cached before the loop moves on, so a later detail
					// with the same range key reuses it within this and later calls.
					tmplSingleMemberRangeMap.put(cacheKey, finalNumberIdMap);
				}
			}
			// The cell cache stores the id map rather than numberSet, so later hits on this key
			// derive their numbers from the map's keys.
			tmplCellMemberRangeMap.put(cellCacheKey, numberIdMap);
		}
		// The resolved numbers and ids are attached to a new EntryDetailWithSign under the given
		// sign, which is how later matching and elimination defaults find them.
		EntryDetailWithSign detailWithSign = new EntryDetailWithSign(sign, details);
		detailWithSign.setNumberSet(numberSet);
		detailWithSign.setNumberIdMap(numberIdMap);
		dims.add(detailWithSign);
		return numberSet;
	}

	/**
	 * Concatenates member tree id, scope and custom flag for each detail with no separator; for
	 * example, ids 1001 and 2002 with scope 10 and no custom flag give "100110false200210false".
	 * The key depends on the order of details and does not include the sign.
	 */
	private static String getDetailsKey(List<CheckTmplEntryDetail> details) {
		StringBuilder cacheKey = new StringBuilder();
		for (CheckTmplEntryDetail detail : details) {
			cacheKey.append(detail.getMemberTreeId()).append(detail.getScope()).append(detail.isCust());
		}
		return cacheKey.toString();
	}

	/**
	 * 构建对账记录及其分录
	 */
	public static CheckRecord newCheckRecord(ICheckContext ctx, String number, String currency, EntityKey entityKey,
			CheckTmpl tmpl, List<ReportData> datas, boolean isAbDc) {
		// Returns null when required inputs are missing or there are no report rows, and again
		// further down when no row produces an entry.
		if (currency == null || entityKey == null || tmpl == null || datas == null || datas.size() == 0) {
			return null;
		}

		CheckRecord checkRecord = new CheckRecord();
		checkRecord.setOrgmap(new HashMap<>(16));
		checkRecord.setSingleDC(tmpl.isSingleDc());
		checkRecord.setCheckconfig(tmpl.getCheckconfig());
		checkRecord.setTmpl(tmpl);
		// Usually a new global id, but an existing id is reused when the check parameters request
		// a rerun; see getCheckRecordId.
		checkRecord.setId(getCheckRecordId(ctx));
		checkRecord.setNumber(number);
		checkRecord.setElimType(tmpl.getElimType());
		checkRecord.setDiffMode(tmpl.getDiffMode());
		// Records built here start with status 1, whereas toCheckDynamicObject writes status 2
		// when rebuilding a stored record.
		checkRecord.setStatus(1);

		checkRecord.setModelid(ctx.getModel().p1);
		checkRecord.setSceneid(ctx.getCheckParam().getScene().p1);
		checkRecord.setYearid(ctx.getCheckParam().getYear().p1);
		checkRecord.setPeriodid(ctx.getCheckParam().getPeriod().p1);

		checkRecord.setAudittrailid(tmpl.getDiffAuditTrail());
		checkRecord.setCurrencyid(getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, currency));

		// 抵消与调整抵消分录时分开
		String ProcessNum = ctx.getCheckParam().isIncludeAdj()
				? "TADJ".equals(datas.get(0).getProcess()) ? "ADJ"
						: "ARPT"
				: "Rpt";
		checkRecord.setProcessid(getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM, ProcessNum));

		Date nowTime = TimeServiceHelper.now();
		// Multi-GAAP and data sort are also taken from the first row alone, so all rows passed in
		// are expected to share them.
		checkRecord.setMultigaapid(getMembIdFromCache(ctx, PresetConstant.RULE_DIM, datas.get(0).getMultigaap()));
		checkRecord.setDatasortid(getMembIdFromCache(ctx, PresetConstant.DATASORT_DIM, datas.get(0).getDatasort()));

		checkRecord.setCreatorid(Long.valueOf(RequestContext.get().getUserId()));
		checkRecord.setCreatetime(nowTime);
		checkRecord.setModifierid(Long.valueOf(RequestContext.get().getUserId()));
		checkRecord.setModifytime(nowTime);

		Pair<Long, String> entity = ctx.getCheckParam().getEntity();
		// In company mode the record belongs to the common parent that the context's parent map
		// holds for this entity pair; otherwise it belongs to the entity in the check parameters.
		checkRecord.setEntityid(!ctx.isCompany() ? entity.p1 : getCommonParent(ctx, entityKey));
		String myCom = entity.p2;

		String interCom;

		// In company mode the parameter entity is always the my side, and the opposite side is
		// whichever key company differs from it. For example, with entity C1 and key (C1, C2), the
		// opposite side is C2.
		if (ctx.isCompany()) {
			interCom = entity.p2.equals(entityKey.getMycompany()) ? entityKey.getCompany() : entityKey.getMycompany();
			checkRecord.setMyentityid(entity.p1);
			checkRecord.setMyentityNum(entity.p2);
			checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
			checkRecord.setOpentityNum(interCom);
		} else {
			interCom = "";
			// Without company mode the lexically smaller company number becomes the my side: for
			// key (B, A), myCom is A and interCom is B. If either number is null, the key's
			// company goes to the my side.
			if (entityKey.getMycompany() != null && entityKey.getCompany() != null
					&& entityKey.getMycompany().compareTo(entityKey.getCompany()) < 0) {
				myCom = entityKey.getMycompany();
				interCom = entityKey.getCompany();
			} else {
				myCom = entityKey.getCompany();
				interCom = entityKey.getMycompany();
			}
			checkRecord.setMyentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, myCom));
			checkRecord.setMyentityNum(myCom);
			checkRecord.setOpentityid(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM, interCom));
			checkRecord.setOpentityNum(interCom);
		}

		List<CheckRecord.Entry> entries = new ArrayList<>(10);
		int seq = 0;
		for (ReportData data : datas) {
			// Each row is matched to the first template entry that accepts it; rows with no
			// matching entry, or with a null value, produce nothing.
			Optional<CheckTmpl.Entry> opt = tmpl.getEntries().stream().filter(te -> {
				return matchReportDataAndCheckTmplEntry(data, te);
			}).findFirst();
			if (opt.isPresent() && data.getValue() != null) {
				// In group mode every matched row is kept, and accountdc is then set by the ab
				// flag, which replaces the account-based value set in newCheckRecordEntry.
				if (tmpl.isGroupDC()) {
					CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, opt.get(), data, seq++, myCom);
					entry.setAccountdc(entry.isAb() ? 0 : 1);
					entries.add(entry);
				} else {
					// ab is true when the row's own company number sorts before its internal
					// company, and isDc is true when the account is not debit-direction. A row is
					// kept when isAbDc XOR ab XOR isDc is true. For example, with isAbDc false, ab
					// true and isDc false, the row is kept; the same row with isDc true is
					// dropped.
					boolean ab = ((ctx.isSpptMyCompany() ? data.getMycompany() : data.getEntity())
							.compareTo(data.getInternalcompany()) < 0);
					boolean isDc = !isDc(ctx.getModel().p1,
							getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, data.getAccount()));
					if (isAbDc ^ (ab ^ isDc)) {
						// seq advances only for kept rows, so the data entries are numbered 0..n-1
						// without gaps.
						CheckRecord.Entry entry = newCheckRecordEntry(ctx, checkRecord, opt.get(), data, seq++, myCom);
						entries.add(entry);
					}
				}
			}
		}
		if (entries.isEmpty()) {
			return null;
		}
		checkRecord.setEntries(entries);
		// The distinct groups are collected into a set before anything is added, so appending one
		// difference entry per group does not disturb the stream. Difference entries therefore
		// always follow the data entries.
		entries.stream().map(IDiffEntry::getGroup).collect(Collectors.toSet())
				.forEach(k -> entries.add(newCheckRecordEntry(ctx, checkRecord, k)));
		return checkRecord;
	}

	private static Long getCheckRecordId(ICheckContext ctx) {
		@SuppressWarnings("unchecked")
		Set<Long> checkRecordIds = (Set<Long>) ctx.getCheckParam().get("checkRecordIds");
		// When a diff action carries existing record ids, the first id in set iteration order is
		// reused, so the record replaces an earlier one instead of getting a new id.
		if (ctx.getCheckParam().get("actionDiffFlag") != null && !CollectionUtils.isEmpty(checkRecordIds)) {
			return new ArrayList<>(checkRecordIds).get(0);
		} else {
			return GlobalIdUtil.genGlobalLongId();
		}
	}

	public static CheckRecord newCheckRecord(ICheckContext ctx, String currency, EntityKey entityKey, CheckTmpl tmpl,
			List<ReportData> datas, boolean isAbDc) {
		// Uses the template number as the record number.
		return newCheckRecord(ctx, tmpl.getNumber(), currency, entityKey, tmpl, datas, isAbDc);
	}

	/**
	 * 填充对账记录动态实体
	 * 
	 * @param numbers
	 *            key为对账记录id，value为新生成的编码
	 */
	public static DynamicObject buildCheckDynamicObject(ICheckContext ctx, CheckRecord data,
			Map<Long, String> numbers) {
		DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
		checkRecord.set("id", data.getId());
		// In batch diff mode the record keeps its own number; otherwise the number must already be
		// in the map that batchQueryCheckNumber returns, keyed by record id.
		checkRecord.set("number", ctx.isBatchDiff() ? data.getNumber() : numbers.get(data.getId()));
		checkRecord.set("diffmode", data.getDiffMode());
		checkRecord.set("elimtype", data.getElimType());
		checkRecord.set("checktmpl", data.getTmpl().getId());
		checkRecord.set("status", data.getStatus());

		checkRecord.set("creator", data.getCreatorid());
		checkRecord.set("createtime", data.getCreatetime());
		checkRecord.set("modifier", data.getModifierid());
		checkRecord.set("modifytime", data.getModifytime());

		checkRecord.set("createorg", data.getCreatorid());

		checkRecord.set("model", data.getModelid());
		checkRecord.set("scene", data.getSceneid());
		checkRecord.set("year", data.getYearid());
		checkRecord.set("period", data.getPeriodid());
		checkRecord.set("currency", data.getCurrencyid());
		checkRecord.set("audittrail", data.getAudittrailid());
		checkRecord.set("process", data.getProcessid());
		checkRecord.set("multigaap", data.getMultigaapid());
		checkRecord.set("datasort", data.getDatasortid());

		checkRecord.set("entity", data.getEntityid());
		checkRecord.set("difference", data.getDifference());
		checkRecord.set("difference2", data.getDifference2());
		// Records not built in batch diff mode are flagged for automatic elimination.
		checkRecord.set("isautoelim", !ctx.isBatchDiff());

		checkRecord.set("myentity", data.getMyentityid());
		checkRecord.set("oppositeentity", data.getOpentityid());
		checkRecord.set("myecmoney", data.getMyecmoney());
		checkRecord.set("opecmoney", data.getOpecmoney());
		checkRecord.set("mycvtpath", data.getMycvtpath());
		checkRecord.set("opcvtpath", data.getOpcvtpath());
		checkRecord.set("myrate", data.getMyrate());
		checkRecord.set("oprate", data.getOprate());
		checkRecord.set("mycvtmoney", data.getMycvtmoney());
		checkRecord.set("opcvtmoney", data.getOpcvtmoney());
		checkRecord.set("cvtdifmoney", data.getCvtdifmoney());
		// Falls back to CHECK_CREATE when the check parameters carry no create type.
		checkRecord.set("createtype",
				ctx.getCheckParam().getCreateTypeEnum() == null ? CheckCreateTypeEnum.CHECK_CREATE.value
						: ctx.getCheckParam().getCreateTypeEnum().value);
		DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");
		int seq = 0;
		// Entries are written in list order with seq counting from 0, so the difference entries
		// appended by newCheckRecord come last.
		for (CheckRecord.Entry entry : data.getEntries()) {
			DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
			dynaObj.set("id", entry.getId());
			dynaObj.set("seq", seq++);
			dynaObj.set("entrymodel", entry.getEntrymodel());
			dynaObj.set("checktmplentry", entry.getTmplEntry().getEntryId());
			dynaObj.set("dc", entry.getDc());
			dynaObj.set("entryscene", entry.getEntryscene());
			dynaObj.set("entryyear", entry.getEntryyear());
			dynaObj.set("entryperiod", entry.getEntryperiod());
			dynaObj.set("entryprocess", entry.getEntryprocess());
			dynaObj.set("entryaudittrail", entry.getEntryaudittrail());
			dynaObj.set("entryorg", entry.getEntryorg());
			dynaObj.set("entrymycompany", entry.getEntrymycompany());
			dynaObj.set("entrycompany", entry.getEntrycompany());
			dynaObj.set("entrydebitaccout", entry.getEntrydebitaccout());
			dynaObj.set("entrycreditaccout", entry.getEntrycreditaccout());
			dynaObj.set("entrychangetype", entry.getEntrychangetype());
			dynaObj.set("entrymultigaap", entry.getEntrymultigaap());
			dynaObj.set("entrydatasort", entry.getEntrydatasort());
			dynaObj.set("entrycurrency", entry.getEntrycurrency());

			dynaObj.set("entrydim1", entry.getEntrydim1());
			dynaObj.set("entrydim2", entry.getEntrydim2());
			dynaObj.set("entrydim3", entry.getEntrydim3());
			dynaObj.set("entrydim4", entry.getEntrydim4());
			dynaObj.set("entrydim5", entry.getEntrydim5());
			dynaObj.set("entrydim6", entry.getEntrydim6());
			dynaObj.set("entrydebit", entry.getEntrydebit());
			dynaObj.set("entrycredit", entry.getEntrycredit());
			dynaObj.set("entrydebelimval", entry.getEntrydebelimvalue());
			dynaObj.set("entrycreelimval", entry.getEntrycreelimvalue());
			dynaObj.set("isdiffitem", entry.isDi() ? "1" : "0");
			dynaObj.set("entrymyecmoney", entry.getMyecmoney());
			dynaObj.set("entryopecmoney", entry.getOpecmoney());
			dynaObj.set("entrymycvtpath", entry.getMycvtpath());
			dynaObj.set("entryopcvtpath", entry.getOpcvtpath());
			dynaObj.set("entrymyrate", entry.getMyrate());
			dynaObj.set("entryoprate", entry.getOprate());
			dynaObj.set("entrymycvtmoney", entry.getMycvtmoney());
			dynaObj.set("entryopcvtmoney", entry.getOpcvtmoney());
			dynaObj.set("entrycvtdifmoney", entry.getCvtdifmoney());
			dynaObj.set("entrymyaccount", entry.getMyaccount());
			dynaObj.set("entryopaccount", entry.getOpaccount());
			dynaObj.set("merge", entry.isMerge());
			// Entries with entry diff mode 5 are always stored as merged, whatever their own merge
			// flag says.
			if (entry.getEntryDiffMode() == 5) {
				dynaObj.set("merge", true);
			}
			dynaObj.set("entryocmoney", entry.getOcmoney());
			dynaObj.set("entrydiffmode", entry.getEntryDiffMode());
			dynaObj.set("difftype", entry.getDiffType());

			doc.add(dynaObj);
		}
		return checkRecord;
	}

	/**
	 * 填充对账记录动态实体
	 * 
	 * @param head
	 *            原对账记录
	 * @param rows
	 *            分录行
	 */
	public static DynamicObject toCheckDynamicObject(DynamicObject head, DynamicObjectCollection rows) {
		// Rebuilds a stored record under the same id from its header and the given rows. Each row
		// gets a new global id, the status becomes 2, and the modifier and modify time become the
		// current user and time while creator data is kept.
		DynamicObject checkRecord = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
		checkRecord.set("id", head.getLong("id"));

		checkRecord.set("diffmode", head.getInt("diffmode"));
		checkRecord.set("checktmpl", head.get("checktmpl"));
		checkRecord.set("status", 2);

		checkRecord.set("creator", head.get("creator.id"));
		checkRecord.set("createtime", head.getDate("createtime"));
		checkRecord.set("modifier", RequestContext.get().getUserId());
		checkRecord.set("modifytime", TimeServiceHelper.now());

		checkRecord.set("createorg", head.get("createorg.id"));

		checkRecord.set("model", head.get("model.id"));
		checkRecord.set("scene", head.get("scene.id"));
		checkRecord.set("year", head.get("year.id"));
		checkRecord.set("period", head.get("period.id"));
		checkRecord.set("currency", head.get("currency.id"));
		checkRecord.set("audittrail", head.get("audittrail.id"));
		checkRecord.set("process", head.get("process.id"));
		checkRecord.set("multigaap", head.get("multigaap.id"));
		checkRecord.set("datasort", head.get("datasort.id"));

		checkRecord.set("entity", head.get("entity.id"));
		checkRecord.set("number", head.get("number"));

		checkRecord.set("elimtype", head.get("elimtype"));
		checkRecord.set("myentity", head.get("myentity"));
		checkRecord.set("oppositeentity", head.get("oppositeentity"));
		checkRecord.set("myecmoney", head.get("myecmoney"));
		checkRecord.set("opecmoney", head.get("opecmoney"));
		checkRecord.set("mycvtpath", head.get("mycvtpath"));
		checkRecord.set("opcvtpath", head.get("opcvtpath"));
		checkRecord.set("myrate", head.get("myrate"));
		checkRecord.set("oprate", head.get("oprate"));
		checkRecord.set("mycvtmoney", head.get("mycvtmoney"));
		checkRecord.set("opcvtmoney", head.get("opcvtmoney"));
		checkRecord.set("cvtdifmoney", head.get("cvtdifmoney"));
		checkRecord.set("mark", head.get("mark"));

		DynamicObjectCollection doc = checkRecord.getDynamicObjectCollection("entryentity");
		int seq = 0;
		BigDecimal difference = BigDecimal.ZERO;
		BigDecimal difference2 = BigDecimal.ZERO;
		DynamicObjectCollection checkRecordEntries = head.getDynamicObjectCollection("entryentity");
		// Multi-GAAP and data sort for every new row are taken from the stored record's first
		// entry, so the stored record must have at least one entry.
		DynamicObject checkRecordEntry = checkRecordEntries.get(0);
		for (DynamicObject row : rows) {
			// Direction is read from the debit account, or from the credit account when no debit
			// account is set.
			DynamicObject account = row.getDynamicObject("entrydebitaccout") != null
					? row.getDynamicObject("entrydebitaccout")
					: row.getDynamicObject("entrycreditaccout");
			boolean dc = getDC(account);
			DynamicObject dynaObj = new DynamicObject(doc.getDynamicObjectType());
			dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
			dynaObj.set("seq", seq++);
			dynaObj.set("entrymodel", head.get("model.id"));
			dynaObj.set("dc", dc ? 1 : 0);
			dynaObj.set("entryscene", head.get("scene.id"));
			dynaObj.set("entryyear", head.get("year.id"));
			dynaObj.set("entryperiod", head.get("period.id"));
			dynaObj.set("entryprocess", head.get("process.id"));
			dynaObj.set("entryaudittrail", row.get("entryaudittrail.id"));
			dynaObj.set("entrymultigaap", checkRecordEntry.get("entrymultigaap.id"));
			dynaObj.set("entrydatasort", checkRecordEntry.get("entrydatasort.id"));
			dynaObj.set("entrycurrency", head.get("currency.id"));

			dynaObj.set("entryorg", row.get("entryorg.id"));
			dynaObj.set("entrycompany", row.get("entrycompany.id"));
			dynaObj.set("entrymycompany", row.get("entrymycompany.id"));

			dynaObj.set("entrydebitaccout", row.get("entrydebitaccout.id"));
			dynaObj.set("entrycreditaccout", row.get("entrycreditaccout.id"));
			dynaObj.set("entrychangetype", row.get("entrychangetype.id"));
			for (String field : CheckConstant.PRESET_DIMFIELDS) {
				dynaObj.set("entry" + field, row.get("entry" + field + ".id"));
			}

			BigDecimal debit = row.getBigDecimal("entrydebit");
			BigDecimal credit = row.getBigDecimal("entrycredit");
			BigDecimal debitelim = row.getBigDecimal("entrydebelimval");
			BigDecimal creditelim = row.getBigDecimal("entrycreelimval");

			dynaObj.set("entrydebit", debit);
			dynaObj.set("entrycredit", credit);
			dynaObj.set("entrydebelimval", debitelim);
			dynaObj.set("entrycreelimval", creditelim);
			DynamicObject entry0 = null;
			// Template link, difference flag and conversion fields are copied only from the stored
			// entry whose id equals the row id; rows without such a match leave them unset.
			for (DynamicObject entry : checkRecordEntries) {
				if (entry.getLong("id") == row.getLong("id")) {
					entry0 = entry;
					break;
				}
			}
			if (entry0 != null) {
				dynaObj.set("isdiffitem", entry0.get("isdiffitem"));
				dynaObj.set("entrymyecmoney", entry0.get("entrymyecmoney"));
				dynaObj.set("entryopecmoney", entry0.get("entryopecmoney"));
				dynaObj.set("entrymycvtpath", entry0.get("entrymycvtpath"));
				dynaObj.set("entryopcvtpath", entry0.get("entryopcvtpath"));
				dynaObj.set("entrymyrate", entry0.get("entrymyrate"));
				dynaObj.set("entryoprate", entry0.get("entryoprate"));
				dynaObj.set("entrymycvtmoney", entry0.get("entrymycvtmoney"));
				dynaObj.set("entryopcvtmoney", entry0.get("entryopcvtmoney"));
				dynaObj.set("entrycvtdifmoney", entry0.get("entrycvtdifmoney"));
				dynaObj.set("entrymyaccount", entry0.get("entrymyaccount"));
				dynaObj.set("entryopaccount", entry0.get("entryopaccount"));
				dynaObj.set("checktmplentry", entry0.get("checktmplentry"));
			}
			doc.add(dynaObj);
			// Debit, credit and both elimination values must be non-null. For example, rows (100,
			// 0, 80, 0) and (0, 30, 0, 30) as debit, credit, debit elim, credit elim give
			// difference 70 and difference2 50.
			difference = difference.add(debit.subtract(credit));
			difference2 = difference2.add(debitelim.subtract(creditelim));
		}
		checkRecord.set("difference", difference);
		checkRecord.set("difference2", difference2);
		return checkRecord;
	}

	/**
	 * True only when the account's drcrdirect equals the BORROW_PLUS_lOAN_MINUS index; any other
	 * value, including null, gives false.
	 */
	public static boolean getDC(DynamicObject account) {
		String direct = account.getString("drcrdirect");
		if (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(direct)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requests all numbers in one call so that each record in recs receives exactly one; number i
	 * goes to the record at index i.
	 */
	public static Map<Long, String> batchQueryCheckNumber(ICheckContext ctx, List<CheckRecord> recs) {
		Map<Long, String> result = new HashMap<>(recs.size());
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");

		// 编码规则需要创建时间
		dy.set("createtime", TimeServiceHelper.now());

		String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_checkrecord", dy, null, recs.size());
		// A missing or short number batch aborts the whole run, so no record ends up without a
		// number.
		if (number == null || number.length != recs.size()) {
			throw new KDBizException(
					ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[]{}));
		}

		for (int i = 0; i < recs.size(); i++) {
			result.put(recs.get(i).getId(), number[i]);
		}
		return result;
	}

	public static Map<String, String> batchQueryElimNumber(ICheckContext ctx, List<CheckRecord> recs) {
		Map<String, String> result = new HashMap<>(16);
		// Records are grouped by entity, elimination type number and template id joined with "&";
		// records that share a key share one adjustment number. For example, three records where
		// two share all three parts yield two keys and two numbers.
		recs.forEach(
				r -> result.put(r.getEntityid() + "&" + ElimTypeEnum.getEnum(r.getElimType()).getNumber() + "&"
						+ r.getTmpl().getId(), null));
		int nullSize = result.size();
		if (nullSize > 0) {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");

			// 编码规则需要创建时间
			dy.set("createtime", TimeServiceHelper.now());

			String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null, nullSize);
			if (number == null || number.length != nullSize) {
				throw new KDBizException(
						ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[]{}));
			}
			// Numbers are assigned in the map's key iteration order, which is not the order of
			// recs.
			ArrayList<String> keys = Lists.newArrayList(result.keySet());
			for (int i = 0; i < nullSize; i++) {
				result.put(keys.get(i), number[i]);
			}
		}
		return result;
	}

	/**
	 * 组成冲销实体
	 * 
	 * @param source
	 *            对账record
	 */
	public static DynamicObject buildElimDynamicObject(ICheckContext ctx, DynamicObject source) {
		// Creates an audited adjustment header from a stored check record. The link type follows
		// the template's islinkage value: 1 is auto-created, 0 is manual, anything else is a
		// common adjustment.
		DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		Long modelid = source.getLong("model_id");
		elimInfo.set("id", GlobalIdUtil.genGlobalLongId());

		elimInfo.set("model", modelid);
		elimInfo.set("name", source.get("checktmpl.name"));
		elimInfo.set("scenario", source.getLong("scene_id"));
		elimInfo.set("year", source.getLong("year_id"));
		elimInfo.set("period", source.getLong("period_id"));
		elimInfo.set("audittrail", source.getLong("audittrail_id"));
		elimInfo.set("modifier", RequestContext.get().getUserId());
		elimInfo.set("modifytime", TimeServiceHelper.now());
		elimInfo.set("creator", RequestContext.get().getUserId());
		elimInfo.set("createtime", TimeServiceHelper.now());
		elimInfo.set("spreadjson", null);
		elimInfo.set("data", null);
		elimInfo.set("iscontinuous", null);
		elimInfo.set("process", ElimTypeEnum.getEnum((source.getInt("elimtype"))).getNumber());
		elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status());
		elimInfo.set("journaltype", 1);
		elimInfo.set("balancetype", 1);
		if (source.getInt("checktmpl.islinkage") == 1) {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
		} else if (source.getInt("checktmpl.islinkage") == 0) {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
		} else {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
		}
		elimInfo.set("description", ResManager.loadKDString("自动生成", "CheckRecordHelper_0",
				"fi-bcm-business", new Object[]{}));
		elimInfo.set("entity", source.getLong("entity_id"));
		elimInfo.set("extend", null);
		elimInfo.set("checkrecord", source.getLong("id"));
		elimInfo.set("belongorg", source.getLong("entity_id"));
		elimInfo.set("bussnesstype", AdjustBusinessTypeUtil
				.getBusinessTypeByProcess(ElimTypeEnum.getEnum((source.getInt("elimtype"))).getNumber()));
		elimInfo.set("entrysource", "0");
		elimInfo.set("linkagelinksource", 0);
		elimInfo.set("multiplecurrency", "0");
		elimInfo.set("cvtbeforecurrency", 0L);
		elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
		elimInfo.set("submitter", RequestContext.get().getUserId());
		elimInfo.set("submittime", TimeServiceHelper.now());
		elimInfo.set("ratifier", RequestContext.get().getUserId());
		elimInfo.set("ratifytime", TimeServiceHelper.now());
		DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
		int seq = 0;
		DynamicObjectType type = commembentry.getDynamicObjectType();
		// 组成commembentry要用的维度成员
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM)
				, source.getLong("year_id"), seq++));
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM)
				, source.getLong("period_id"), seq++));
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM)
				, source.getLong("scene_id"), seq++));
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM),
				getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM,
						ElimTypeEnum.getEnum((source.getInt("elimtype"))).getNumber()),
				seq++));
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM)
				, source.getLong("currency_id"), seq++));
		if (ctx.isSpptDataSort() && source.getLong("datasort_id") != 0L) {
			commembentry.add(getCommonDimDynamicObject(type,
					ctx.getAllDimNumberIdMapped().get(PresetConstant.DATASORT_DIM), source.getLong("datasort_id"),
					seq++));
		}

		DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
		DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
		// 组成spreadmembentry要用的维度成员
		List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
				PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM,
				PresetConstant.DATASORT_DIM);
		int seqspread = 0;
		// Every dimension not listed as common goes into the spread entries with no member, in the
		// context's dimension order.
		for (String dim : ctx.getAllDims()) {
			if (!commonDims.contains(dim)) {
				spreadmembentry
						.add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null,
								seqspread++));
			}
		}
		// The number is requested only after the object is filled, because the object itself is
		// passed to the code rule.
		String number = CodeRuleServiceHelper.getNumber("bcm_rptadjust", elimInfo, null);

		elimInfo.set("number", number);

		return elimInfo;
	}

	/**
	 * Turns a stored check record's elimination values into adjustment detail rows. Entries with
	 * the same dimension string are merged into one row, and the rows are returned in first-seen
	 * order numbered from 1.
	 */
	public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject source, DynamicObject elim,
			EntrySourceEnum elimentrytype, ICheckContext ctx) {
		long elimid = elim.getLong("id");
		DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		DynamicObjectCollection col = new DynamicObjectCollection(template.getDynamicObjectType(), null);
		Map<String, DynamicObject> sumDynaObj = new HashMap<>(16);
		int dseq = 1;
		Long modelid = source.getLong("model_id");
		for (DynamicObject entry : source.getDynamicObjectCollection("entryentity")) {
			BigDecimal debitLimVal = entry.getBigDecimal("entrydebelimval");
			BigDecimal creditLimVal = entry.getBigDecimal("entrycreelimval");

			// Entries with both elimination values at zero produce no detail row.
			if (debitLimVal.compareTo(BigDecimal.ZERO) == 0 && creditLimVal.compareTo(BigDecimal.ZERO) == 0)
				continue;
			boolean isDc = entry.getBoolean("dc");
			String dimstr = getAllDimStr(entry);
			// summoney is signed by the entry's dc flag: with debit elim 100 and credit elim 30 it
			// is 70 when dc is true and -70 when it is false.
			BigDecimal sumMoney = isDc ? debitLimVal.subtract(creditLimVal) : creditLimVal.subtract(debitLimVal);
			DynamicObject obj = sumDynaObj.get(dimstr);
			// A repeat of a key adds its debit, credit and summoney into the first row; the
			// remaining fields of that first row stay as they were.
			if (null != obj) {
				BigDecimal creditValue = (BigDecimal) obj.get("credit");
				BigDecimal debitValue = (BigDecimal) obj.get("debit");
				obj.set("credit", creditValue.add(creditLimVal));
				obj.set("debit", debitValue.add(debitLimVal));
				obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
			} else {
				DynamicObject dynaObj = new DynamicObject(template.getDynamicObjectType(), null);
				if (elimid == 0L) {
					throw new KDBizException("Elimid is null, must have a parent entry!");
				}
				dynaObj.set("adjust", elimid);
				dynaObj.set("model", modelid);
				dynaObj.set("scenario", source.getLong("scene_id"));
				dynaObj.set("year", source.getLong("year_id"));
				dynaObj.set("period", source.getLong("period_id"));
				dynaObj.set("process", CheckUtil.getMemberId("bcm_processmembertree", modelid,
						ElimTypeEnum.getEnum((source.getInt("elimtype"))).getNumber()));
				// The audit trail may be replaced by the elimination audit trail of the matching
				// template entry; see getElimAudittrail.
				dynaObj.set("audittrail", getElimAudittrail(ctx, entry, entry.getLong("entryaudittrail_id")));
				dynaObj.set("entity", entry.getLong("entryorg_id"));
				dynaObj.set("mycompany", entry.getLong("entrymycompany_id"));
				dynaObj.set("internalcompany", entry.get("entrycompany_id"));

				long debitAccountId = entry.getLong("entrydebitaccout_id");
				long creditAccountId = entry.getLong("entrycreditaccout_id");
				// The debit account is used when present, and the credit account otherwise.
				Object account = debitAccountId != 0 ? debitAccountId : creditAccountId;
				dynaObj.set("account", account);
				dynaObj.set("changetype", entry.get("entrychangetype_id"));
				dynaObj.set("currency", entry.get("entrycurrency_id"));
				dynaObj.set("multigaap", entry.get("entrymultigaap_id"));
				dynaObj.set("datasort", entry.get("entrydatasort_id"));
				for (String field : CheckConstant.PRESET_DIMFIELDS) {
					if (entry.get("entry" + field) != null) {
						dynaObj.set(field, entry.get("entry" + field));
					} else {
						dynaObj.set(field, null);
					}
				}
				// dseq records the order in which keys were first seen, because the map's values
				// come back in no useful order; the sort below restores that order before
				// renumbering.
				dynaObj.set("dseq", dseq++);

				dynaObj.set("description", source.get("checktmpl.name"));
				dynaObj.set("entrysource", elimentrytype.getValue());
				dynaObj.set("checkrecordentry", entry.getLong("id"));
				dynaObj.set("groupnum", source.get("number"));
				dynaObj.set("debit", entry.getBigDecimal("entrydebelimval"));
				dynaObj.set("credit", entry.getBigDecimal("entrycreelimval"));
				dynaObj.set("summoney", sumMoney);
				dynaObj.set("differ", Double.valueOf(0.0));
				dynaObj.set("isdefaultcurrency", "1");

				sumDynaObj.put(dimstr, dynaObj);
			}
		}
		Collection<DynamicObject> c = sumDynaObj.values();
		List<DynamicObject> sortList = c.stream()
				.sorted(Comparator.comparingInt(a -> a.getInt("dseq"))).collect(Collectors.toList());
		int seq = 1;
		for (DynamicObject d : sortList) {
			d.set("dseq", seq++);
			d.set("merge", source.getLong("entity_id"));
			col.add(d);
		}
		// Display sequence is derived from the sorted list, so it must run after dseq has been
		// reassigned.
		AdjustConvertUtil.setAdjustDataShowSeq(sortList);
		return col;

	}

	/**
	 * Joins org, company, debit and credit accounts, change type and any present user dimensions
	 * with "@". Absent user dimensions are skipped rather than left empty, so entries that differ
	 * only in which user dimension is set can still produce different strings.
	 */
	private static String getAllDimStr(DynamicObject entry) {
		List<String> dims = new ArrayList<>(10);
		dims.add(entry.getString("entryorg"));
		dims.add(entry.getString("entrycompany"));
		dims.add(entry.getString("entrydebitaccout") == null ? "" : entry.getString("entrydebitaccout"));
		dims.add(entry.getString("entrycreditaccout") == null ? "" : entry.getString("entrycreditaccout"));
		dims.add(entry.getString("entrychangetype"));
		for (String dimNumber : CheckConstant.PRESET_DIMFIELDS) {
			if (entry.get("entry" + dimNumber) != null) {
				dims.add(entry.get("entry" + dimNumber).toString());
			}
		}
		return String.join(String.valueOf('@'), dims);
	}

	/**
	 * 组成冲销实体
	 * 
	 * @param data
	 *            对账record
	 * @param checkRecordId
	 *            对账recordid
	 * @param elimNumber
	 *            冲销分录号
	 * @param sourceInfo
	 *            来源冲销 信息
	 */
	public static DynamicObject buildElimDynamicObject(ICheckContext ctx, CheckRecord data, Long checkRecordId,
			String elimNumber, DynamicObject sourceInfo) {
		// Creates an audited adjustment header for an in-memory record. Its number comes from the
		// caller, normally from batchQueryElimNumber, instead of from the code rule. Submitter,
		// ratifier and reviewer are all set to the record's creator and create time.
		DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
		elimInfo.set("name", data.getTmpl().getName());
		elimInfo.set("model", data.getModelid());
		elimInfo.set("scenario", data.getSceneid());
		elimInfo.set("year", data.getYearid());
		elimInfo.set("period", data.getPeriodid());
		elimInfo.set("audittrail", data.getAudittrailid());
		elimInfo.set("modifier", data.getModifierid());
		elimInfo.set("modifytime", data.getModifytime());
		elimInfo.set("creator", data.getCreatorid());
		elimInfo.set("createtime", data.getCreatetime());
		elimInfo.set("submitter", data.getCreatorid());
		elimInfo.set("submittime", data.getCreatetime());
		elimInfo.set("ratifier", data.getCreatorid());
		elimInfo.set("ratifytime", data.getCreatetime());
		elimInfo.set("reviewer", data.getCreatorid());
		elimInfo.set("reviewtime", data.getCreatetime());
		elimInfo.set("spreadjson", null);
		elimInfo.set("data", null);
		elimInfo.set("iscontinuous", null);
		elimInfo.set("process", ElimTypeEnum.getEnum((data.getElimType())).getNumber());
		elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status());
		elimInfo.set("journaltype", 1);
		elimInfo.set("balancetype", 1);
		if (data.getTmpl().isLinkage() == 1) {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
		} else if (data.getTmpl().isLinkage() == 0) {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
		} else {
			elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
		}
		elimInfo.set("description", ResManager.loadKDString("自动生成", "CheckRecordHelper_0",
				"fi-bcm-business", new Object[]{}));
		elimInfo.set("entity", data.getEntityid());
		elimInfo.set("extend", null);
		elimInfo.set("checkrecord", checkRecordId);
		elimInfo.set("belongorg", data.getEntityid());
		elimInfo.set("bussnesstype",
				AdjustBusinessTypeUtil.getBusinessTypeByProcess(ElimTypeEnum.getEnum((data.getElimType())).getNumber()));
		elimInfo.set("templatecatalog", data.getTmpl().getTemplatecatalogId());
		elimInfo.set("checkstatus", "1");
		elimInfo.set("multiplecurrency", "0");
		elimInfo.set("cvtbeforecurrency", 0L);
		elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
		// With a source adjustment, this becomes its linked counterpart: the number gets a "-1"
		// suffix, entrysource is "2", and both headers point at each other through
		// linkagelinksource, so sourceInfo is modified here as well.
		if (sourceInfo == null) {
			elimInfo.set("number", elimNumber);
			elimInfo.set("entrysource", "0");
			elimInfo.set("linkagelinksource", 0);
		} else {
			elimInfo.set("number", elimNumber + "-1");
			elimInfo.set("entrysource", "2");
			elimInfo.set("linkagelinksource", sourceInfo.getLong("id"));
			sourceInfo.set("linkagelinksource", elimInfo.getLong("id"));
		}

		DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
		int seq = 0;
		DynamicObjectType type = commembentry.getDynamicObjectType();
		// 组成commembentry要用的维度成员
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.FY_DIM),
				data.getYearid(), seq++));
		commembentry
				.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PERIOD_DIM),
						data.getPeriodid(), seq++));
		commembentry.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.SCENE_DIM),
				data.getSceneid(), seq++));
		commembentry
				.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.PROCESS_DIM),
						getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM,
								ElimTypeEnum.getEnum(data.getElimType()).getNumber()),
						seq++));
		commembentry
				.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.CURRENCY_DIM),
						data.getCurrencyid(), seq++));
		// The data sort member is added only when the context supports data sort and the record
		// has a non-zero data sort id, matching the other header builder.
		if (ctx.isSpptDataSort() && data.getDatasortid() != 0L) {
			commembentry
					.add(getCommonDimDynamicObject(type, ctx.getAllDimNumberIdMapped().get(PresetConstant.DATASORT_DIM),
							data.getDatasortid(), seq++));
		}

		DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
		DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
		// 组成spreadmembentry要用的维度成员
		List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
				PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM,
				PresetConstant.DATASORT_DIM);
		int seqspread = 0;
		for (String dim : ctx.getAllDims()) {
			if (!commonDims.contains(dim)) {
				spreadmembentry
						.add(getSpreadDimDynamicObject(typespread, ctx.getAllDimNumberIdMapped().get(dim), null,
								seqspread++));
			}
		}
		return elimInfo;
	}

	/**
	 * 组成冲销明细实体
	 * 
	 * @param data
	 *            对账record
	 */
	public static DynamicObjectCollection buildElimDataDynamicObject(ICheckContext ctx, CheckRecord data,
			DynamicObject elimInfo, String checkNumber, EntrySourceEnum elimentrytype, Map<String, Integer> countMap) {
		// Builds adjustment detail rows for an in-memory record and groups its entries by
		// CheckUtil.genElimDimKey. countMap carries the next dseq per adjustment number, so
		// several calls for the same adjustment continue one sequence.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
		DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
		Map<String, DynamicObject> sumDynaObj = new HashMap<>(16);
		for (CheckRecord.Entry entry : data.getEntries()) {
			CheckTmpl.Entry tmplEntry = entry.getTmplEntry();
			String groupKey = CheckUtil.genElimDimKey(ctx, entry);
			// A template with exactly one elimination account replaces the entry's own account;
			// otherwise the credit account is used when non-zero, and the debit account when it is
			// not.
			Long accoutId = getElimAcctMemberIdOrDefault(ctx, tmplEntry,
					entry.getEntrycreditaccout() != 0 ? entry.getEntrycreditaccout() : entry.getEntrydebitaccout());
			boolean isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
					.equals(MemberReader
							.findMemberById(ctx.getModel().p1.longValue(), "bcm_accountmembertree", accoutId)
							.getProperty("drcrdirect"));
			// 不抵消的分录也要增加数据
			BigDecimal entrydebelimvalue = entry.isMerge() ? entry.getEntrydebelimvalue() : entry.getEntrydebit();
			BigDecimal entrycreelimvalue = entry.isMerge() ? entry.getEntrycreelimvalue() : entry.getEntrycredit();

			if (entrydebelimvalue.compareTo(BigDecimal.ZERO) == 0
					&& entrycreelimvalue.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// Sign follows the chosen account's direction: with debit 100 and credit 40, summoney
			// is 60 for a BORROW_PLUS_lOAN_MINUS account and -60 otherwise.
			BigDecimal sumMoney = isDc ? entrydebelimvalue.subtract(entrycreelimvalue)
					: entrycreelimvalue.subtract(entrydebelimvalue);
			DynamicObject obj = sumDynaObj.get(groupKey);
			if (null != obj) {
				BigDecimal creditValue = (BigDecimal) obj.get("credit");
				BigDecimal debitValue = (BigDecimal) obj.get("debit");
				obj.set("credit", creditValue.add(entrycreelimvalue));
				obj.set("debit", debitValue.add(entrydebelimvalue));
				obj.set("summoney", sumMoney.add(obj.getBigDecimal("summoney")));
			} else {
				DynamicObject dyn = new DynamicObject(entityType, null);
				// The header is checked only when the first row of a group is about to be created.
				if (elimInfo == null) {
					throw new KDBizException("Elimid is null, must have a parent entry!");
				}
				// The first entry's seq is kept as a provisional dseq, so that sorting later
				// restores the record's entry order.
				dyn.set("dseq", entry.getSeq());
				dyn.set("adjust", elimInfo.getLong("id"));
				dyn.set("model", entry.getEntrymodel());
				dyn.set("scenario", entry.getEntryscene());
				dyn.set("year", entry.getEntryyear());
				dyn.set("period", entry.getEntryperiod());
				dyn.set("process", getMembIdFromCache(ctx, PresetConstant.PROCESS_DIM,
						ElimTypeEnum.getEnum(data.getElimType()).getNumber()));
				// The template's elimination ranges may override the entry's audit trail and user
				// dimensions; each user dimension is then replaced by its default None member
				// unless it is an existing leaf.
				dyn.set("audittrail", getElimMemberOrDefault(tmplEntry, "elimaudittrail", entry.getEntryaudittrail()));
				dyn.set("entity", entry.getEntryorg());
				dyn.set("merge", data.getEntityid());
				dyn.set("mycompany", entry.getEntrymycompany());
				dyn.set("internalcompany",
						getInternalcompany(ctx, tmplEntry, entry.getEntrycompany()));
				dyn.set("account", accoutId);
				dyn.set("changetype", tmplEntry.getElimChangetype());
				dyn.set("currency", entry.getEntrycurrency());
				dyn.set("multigaap", entry.getEntrymultigaap());
				dyn.set("datasort", entry.getEntrydatasort());
				dyn.set("dim1", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(0), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(0), entry.getEntrydim1())));
				dyn.set("dim2", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(1), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(1), entry.getEntrydim2())));
				dyn.set("dim3", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(2), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(2), entry.getEntrydim3())));
				dyn.set("dim4", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(3), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(3), entry.getEntrydim4())));
				dyn.set("dim5", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(4), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(4), entry.getEntrydim5())));
				dyn.set("dim6", checkElimUserDefineMember(ctx, CheckConstant.PRESET_DIMFIELDS.get(5), getElimMemberOrDefault(tmplEntry,
						CheckConstant.PRESET_ELIM_DIMFIELDS.get(5), entry.getEntrydim6())));
				dyn.set("description", data.getTmpl().getName());
				dyn.set("entrysource", elimentrytype.getValue());
				dyn.set("checkrecordentry", entry.getId());
				dyn.set("groupnum", checkNumber);
				dyn.set("debit", entrydebelimvalue);
				dyn.set("credit", entrycreelimvalue);
				dyn.set("summoney", sumMoney);
				dyn.set("differ", Double.valueOf(0.0));
				dyn.set("isdefaultcurrency", "1");
				dyn.set("linksource", 0);
				sumDynaObj.put(groupKey, dyn);
			}
		}
		// Groups whose summed debit and credit are both zero are dropped.
		sumDynaObj.values().forEach(e -> {
			if (e.getBigDecimal("credit").compareTo(BigDecimal.ZERO) != 0
					|| e.getBigDecimal("debit").compareTo(BigDecimal.ZERO) != 0) {
				col.add(e);
			}
		});
		col.sort(Comparator.comparing(e -> e.getInt("dseq")));
		int seq = 1;
		// Numbering continues from the stored count for this adjustment number: if countMap holds
		// 4 and two rows remain, they get 4 and 5, and 6 is stored.
		if (countMap.get(elimInfo.getString("number")) != null) {
			seq = countMap.get(elimInfo.getString("number"));
		}
		for (DynamicObject d : col) {
			d.set("dseq", seq++);
		}
		countMap.put(elimInfo.getString("number"), seq);
		return col;
	}

	/**
	 * Keeps the id only when it resolves to an existing leaf user-defined member; otherwise it
	 * falls back to the default None member of the field's dimension, and null input stays null.
	 */
	private static Long checkElimUserDefineMember(ICheckContext ctx, String field, Long memberId) {
		if (memberId == null) {
			return null;
		}
		IDNumberTreeNode member = MemberReader.findMemberById(ctx.getModel().p2,
				"bcm_userdefinedmembertree", memberId);
		// 成员存在且为叶子时直接使用，否则取默认成员
		if (member != null && !IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(member.getNumber())
				&& member.isLeaf()) {
			return memberId;
		}
		return getUserDefineDimId(ctx, null, field);
	}

	/**
	 * Uses the template's elimination company only when its range holds exactly one number and
	 * that number was recorded as a leaf; otherwise it returns the entry's company. The template
	 * entry must have its elimination dims set.
	 */
	private static Long getInternalcompany(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultCompany) {
		Optional<EntryDetailWithSign> elimOpt = tmplEntry.getElimDims().stream()
				.filter(e -> "elimcompany".equals(e.getSign())).findFirst();
		if (elimOpt.isPresent() && elimOpt.get().getNumberSet().size() == 1) {
			String number = elimOpt.get().getNumberSet().stream().findFirst().orElse(null);
			Pair<Boolean, Long> pair = elimOpt.get().getNumberIdMap().get(number);
			if (pair != null && pair.p1) {
				return pair.p2;
			}
		}
		return defaultCompany;
	}

	public static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
		return getMemberOrDefault(tmplEntry, sign, defaultId, false);
	}

	private static Long getElimMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId) {
		return getMemberOrDefault(tmplEntry, sign, defaultId, true);
	}

	/**
	 * A single elimination account overrides the given id; with zero or several, the given id is
	 * returned unchanged.
	 */
	private static Long getElimAcctMemberIdOrDefault(ICheckContext ctx, CheckTmpl.Entry tmplEntry, Long defaultId) {
		Set<String> accounts = tmplEntry.getElimAccountNumbers();
		if (accounts.size() == 1) {
			return getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, accounts.iterator().next());
		}
		return defaultId;
	}

	private static Long getMemberOrDefault(CheckTmpl.Entry tmplEntry, String sign, Long defaultId, boolean isElim) {
		// Null elimination dims return the default even for a non-elimination lookup.
		if (tmplEntry.getElimDims() == null) {
			return defaultId;
		}
		Optional<EntryDetailWithSign> opt;
		if (isElim) {
			opt = tmplEntry.getElimDims().stream().filter(e -> sign.equals(e.getSign())).findFirst();
		} else {
			opt = tmplEntry.getDims().stream().filter(e -> sign.equals(e.getSign())).findFirst();
		}
		if (opt.isPresent()) {
			EntryDetailWithSign dimWithIndex = opt.get();
			if (dimWithIndex == null) {
				return defaultId;
			}
			// Elimination signs in PRESET_ELIM_DIMFIELDS are resolved from the range's number set,
			// which must hold exactly one number flagged as a leaf.
			if (isElim && CheckConstant.PRESET_ELIM_DIMFIELDS.contains(sign)) {
				if (dimWithIndex.getNumberSet() != null && dimWithIndex.getNumberSet().size() == 1) {
					String number = dimWithIndex.getNumberSet().stream().findFirst().orElse(null);
					Pair<Boolean, Long> pair = dimWithIndex.getNumberIdMap().get(number);
					if (pair != null && pair.p1) {
						return pair.p2;
					}
				}
			} else {
				// All other signs, such as elimaudittrail or non-elimination lookups, use the
				// detail itself, which must be one non-custom detail with scope VALUE_10; its
				// member tree id is then returned.
				List<CheckTmplEntryDetail> detail = dimWithIndex.getDetails();
				if (detail != null && detail.size() == 1 && detail.get(0).getScope() == RangeEnum.VALUE_10.getValue()
						&& !detail.get(0).isCust()) {
					return detail.get(0).getMemberTreeId();
				}
			}
		}
		return defaultId;
	}

	private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
			int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("comdimension", dimid);
		dynaObj.set("commembid", membid);
		dynaObj.set("seq", seq);
		return dynaObj;
	}

	private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
			int seq) {
		DynamicObject dynaObj = new DynamicObject(objType);
		dynaObj.set("spreaddimension", dimid);
		dynaObj.set("spreadmembid", membid);
		dynaObj.set("seq", seq);
		return dynaObj;
	}

	/**
	 * True as soon as any entry of the template accepts the row.
	 */
	public static boolean matchReportDataAndCheckTmpl(ReportData data, CheckTmpl tmpl) {
		for (CheckTmpl.Entry entry : tmpl.getEntries()) {
			if (matchReportDataAndCheckTmplEntry(data, entry)) {
				return true;
			}
		}
		return false;
	}

	public static boolean matchReportDataAndCheckTmplEntry(ReportData data, CheckTmpl.Entry entry) {
		// The account must be in the entry's filtered account set. A change type is compared only
		// when the row has one, so rows without a change type pass that test.
		if (!entry.getAccountNumbers().contains(data.getAccount())) {
			return false;
		}
		if (data.getChangetype() != null && !data.getChangetype().equals(entry.getChangetypeNumber())) {
			return false;
		}
		// 差额项不参与取数匹配
		if (entry.isDiffitem()) {
			return false;
		}
		List<CheckTmpl.EntryDetailWithSign> dims = entry.getDims();
		String udValue;
		String sign;
		Set<String> dimSet;
		String interloping;
		if (dims != null && dims.size() > 0) {
			for (EntryDetailWithSign detailWithSign : dims) {
				sign = detailWithSign.getSign();
				dimSet = detailWithSign.getNumberSet();
				// Internal company and audit trail ranges are strict: an empty set rejects every
				// row.
				if (PresetConstant.INTERNALCOMPANY_DIM.equals(sign)) {
					interloping = data.getInternalcompany();
					if (!dimSet.contains(interloping)) {
						return false;
					}
				} else if (PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(sign)) {
					interloping = data.getAudittrail();
					if (!dimSet.contains(interloping)) {
						return false;
					}
				} else {
					for (int i = 0; i < CheckConstant.PRESET_DIMFIELDS.size(); i++) {
						if (CheckConstant.PRESET_DIMFIELDS.get(i).equals(sign)) {
							switch (i) {
							case 0:
								udValue = data.getDim1();
								break;
							case 1:
								udValue = data.getDim2();
								break;
							case 2:
								udValue = data.getDim3();
								break;
							case 3:
								udValue = data.getDim4();
								break;
							case 4:
								udValue = data.getDim5();
								break;
							case 5:
								udValue = data.getDim6();
								break;
							default:
								udValue = data.getDim1();
							}
							if (dimSet.size() != 0 && !dimSet.contains(udValue)) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	protected static Long getCommonParent(ICheckContext ctx, EntityKey e) {
		Map<EntityKey, Pair<Long, String>> parentMap = ctx.getParentMap();
		// Returns null when the context has no parent map; when a map exists, it must contain the
		// key.
		if (parentMap == null) {
			return null;
		}
		return parentMap.get(e).p1;
	}

	protected static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
		return CheckUtil.getMembIdFromCache(ctx, dimNumber, membNumber);
	}

	/**
	 * Builds one data entry from a report row and adds its amounts onto the record through
	 * setEntry. ab is true when the row's own company, or its entity when my-company is not
	 * supported, sorts before its internal company.
	 */
	protected static CheckRecord.Entry newCheckRecordEntry(ICheckContext ctx, CheckRecord checkRecord,
			CheckTmpl.Entry tmplEntry, ReportData data, int seq, String mycompany) {
		CheckRecord.Entry entry = checkRecord.new Entry();
		entry.setTmplEntry(tmplEntry);
		entry.setId(GlobalIdUtil.genGlobalLongId());
		entry.setSeq(seq);
		entry.setEntrymodel(ctx.getModel().p1);

		entry.setDi(false);
		entry.setAb((ctx.isSpptMyCompany() ? data.getMycompany() : data.getEntity())
				.compareTo(data.getInternalcompany()) < 0);

		entry.setEntryscene(checkRecord.getSceneid());
		entry.setEntryyear(checkRecord.getYearid());
		entry.setEntryperiod(checkRecord.getPeriodid());
		entry.setEntryprocess(checkRecord.getProcessid());
		entry.setEntryaudittrail(
				getMembIdFromCache(ctx, PresetConstant.AUDITTRIAL_DIM, data.getAudittrail()));

		// The org id comes from the raw row's ENTITY_DIM string, while the stored org number comes
		// from the row's entity.
		entry.setEntryorg(getMembIdFromCache(ctx, PresetConstant.ENTITY_DIM,
				data.getRow().getString(PresetConstant.ENTITY_DIM)));
		entry.setEntryorgnumber(data.getEntity());
		entry.setEntrymycompany(getMembIdFromCache(ctx, PresetConstant.MYCOMPANY_DIM, data.getMycompany()));
		entry.setEntrycompany(
				getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, data.getInternalcompany()));
		entry.setEntrymycompanynumber(data.getMycompany());
		entry.setEntrycompanynumber(data.getInternalcompany());

		Long accountId = getMembIdFromCache(ctx, PresetConstant.ACCOUNT_DIM, data.getAccount());

		// The local flag is the inverse of isDc: for an account that is not
		// BORROW_PLUS_lOAN_MINUS, the account and value go on the debit side with dc 1. For
		// example, 500 on a BORROW_PLUS_lOAN_MINUS account becomes credit 500, debit 0 and dc 0.
		boolean isDc = !isDc(ctx.getModel().p1, accountId);

		entry.setEntrydebitaccout(isDc ? accountId : 0L);
		entry.setEntrycreditaccout(isDc ? 0L : accountId);
		entry.setDc(isDc ? 1 : 0);
		entry.setAccountdc(isDc ? 1 : 0);
		entry.setEntrychangetype(
				getMembIdFromCache(ctx, PresetConstant.CHANGETYPE_DIM, data.getChangetype()));
		entry.setEntrymultigaap(
				getMembIdFromCache(ctx, PresetConstant.RULE_DIM, data.getMultigaap()));
		entry.setEntrydatasort(
				getMembIdFromCache(ctx, PresetConstant.DATASORT_DIM, data.getDatasort()));
		entry.setEntrycurrency(
				getMembIdFromCache(ctx, PresetConstant.CURRENCY_DIM, data.getCurrency()));

		entry.setEntrydim1(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim1"), data.getDim1()));
		entry.setEntrydim2(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim2"), data.getDim2()));
		entry.setEntrydim3(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim3"), data.getDim3()));
		entry.setEntrydim4(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim4"), data.getDim4()));
		entry.setEntrydim5(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim5"), data.getDim5()));
		entry.setEntrydim6(getMembIdFromCache(ctx, ctx.getFieldMapped().get("dim6"), data.getDim6()));

		entry.setEntrydebit(isDc ? data.getValue() : BigDecimal.ZERO);
		entry.setEntrycredit(!isDc ? data.getValue() : BigDecimal.ZERO);
		entry.setEntrydebelimvalue(BigDecimal.ZERO);
		entry.setEntrycreelimvalue(BigDecimal.ZERO);

		entry.setOcmoney(data.getOcValue());

		// setEntry runs after the account and values are set, because it reads the row's amounts
		// and adds into the record's totals.
		setEntry(ctx, checkRecord, data, entry, mycompany, accountId);

		// orgmap maps "company&internalcompany" to the row's entity number, with the row's own
		// company used only when my-company is supported.
		if (ctx.isSpptMyCompany()) {
			checkRecord.getOrgmap()
					.put(data.getMycompany() + '&' + data.getInternalcompany(),
							data.getEntity());
		} else {
			checkRecord.getOrgmap()
					.put(data.getEntity() + '&' + data.getInternalcompany(),
							data.getEntity());
		}
		// The sort key is generated last, once every field it may read is set.
		entry.setSortKey(entry.genSortKey());
		return entry;
	}

	/**
	 * Builds the difference entry for one group. The group must split on "&" into at least seven
	 * parts: six user-dimension ids followed by an audit trail id. For example, "&&&&&&123" gives
	 * default None members and audit trail 123.
	 */
	protected static CheckRecord.Entry newCheckRecordEntry(ICheckContext ctx, CheckRecord checkRecord, String group) {
		String[] dims = group.split(String.valueOf('&'));
		CheckRecord.Entry entry = checkRecord.new Entry();
		entry.setTmplEntry(null);
		entry.setId(GlobalIdUtil.genGlobalLongId());
		entry.setSeq(0);
		entry.setEntrymodel(ctx.getModel().p1);

		// dc -1 together with the difference flag marks this entry as computed rather than taken
		// from data; its amounts start at zero.
		entry.setDc(-1);
		entry.setDi(true);
		entry.setAb(false);

		entry.setEntryscene(checkRecord.getSceneid());
		entry.setEntryyear(checkRecord.getYearid());
		entry.setEntryperiod(checkRecord.getPeriodid());
		entry.setEntryprocess(checkRecord.getProcessid());

		// The org is 0 when my-company is supported and null otherwise, and the internal company
		// is always the ICNone member.
		entry.setEntryorg(ctx.isSpptMyCompany() ? Long.valueOf(0L) : null);
		entry.setEntrymycompany(null);

		entry.setEntrycompany(
				getMembIdFromCache(ctx, PresetConstant.INTERNALCOMPANY_DIM, "ICNone"));

		entry.setEntryorgnumber(null);
		entry.setEntrymycompanynumber(null);
		entry.setEntrycompanynumber(null);
		entry.setEntrydebitaccout(null);
		entry.setEntrycreditaccout(null);
		entry.setEntrychangetype(null);
		entry.setEntrymultigaap(checkRecord.getMultigaapid());
		entry.setEntrydatasort(checkRecord.getDatasortid());
		entry.setEntrycurrency(checkRecord.getCurrencyid());
		entry.setEntrydim1(getUserDefineDimId(ctx, dims[0], CheckConstant.PRESET_DIMFIELDS.get(0)));
		entry.setEntrydim2(getUserDefineDimId(ctx, dims[1], CheckConstant.PRESET_DIMFIELDS.get(1)));
		entry.setEntrydim3(getUserDefineDimId(ctx, dims[2], CheckConstant.PRESET_DIMFIELDS.get(2)));
		entry.setEntrydim4(getUserDefineDimId(ctx, dims[3], CheckConstant.PRESET_DIMFIELDS.get(3)));
		entry.setEntrydim5(getUserDefineDimId(ctx, dims[4], CheckConstant.PRESET_DIMFIELDS.get(4)));
		entry.setEntrydim6(getUserDefineDimId(ctx, dims[5], CheckConstant.PRESET_DIMFIELDS.get(5)));
		entry.setEntryaudittrail(
				StringUtils.isEmpty(dims[6]) ? checkRecord.getAudittrailid() : Long.valueOf(dims[6]));

		entry.setEntrydebit(BigDecimal.ZERO);
		entry.setEntrycredit(BigDecimal.ZERO);
		entry.setEntrydebelimvalue(BigDecimal.ZERO);
		entry.setEntrycreelimvalue(BigDecimal.ZERO);

		entry.setSortKey(entry.genSortKey(group));
		entry.setOcmoney(BigDecimal.ZERO);
		return entry;
	}

	/**
	 * 获取自定义维度member id
	 */
	protected static Long getUserDefineDimId(ICheckContext ctx, String dimid, String field) {
		// A non-empty id string is parsed as the member id. Otherwise the default member is looked
		// up by the mapped dimension's prefix plus "None": a prefix P gives member PNone. An
		// unmapped field returns null.
		if (!StringUtils.isEmpty(dimid)) {
			return Long.valueOf(dimid);
		}
		String number = ctx.getFieldMapped().get(field);
		if (!StringUtils.isEmpty(number)) {
			return getMembIdFromCache(ctx, number,
					ctx.getUserDefineNumberMap().get(number) + "None");
		}
		return null;
	}

	private static void setEntry(ICheckContext ctx, CheckRecord checkRecord, ReportData data, CheckRecord.Entry entry,
			String company, Long accountId) {
		// Unlike the flag in newCheckRecordEntry, this flag is not inverted and means the account
		// is BORROW_PLUS_lOAN_MINUS.
		boolean isDc = isDc(ctx.getModel().p1, accountId);
		String ec = data.getEc();
		String tc = data.getTc();
		String path;
		// The path is the target currency alone when both currencies are equal, and "ec -> tc"
		// otherwise; ec must be non-null.
		if (ec.equals(tc)) {
			path = tc;
		} else {
			path = ec + " -> " + tc;
		}

		// 交易币金额为0
		if (BigDecimal.ZERO.compareTo(data.getValue() == null ? BigDecimal.ZERO : data.getValue()) == 0
				// 折本位币金额为0;
				&& BigDecimal.ZERO
						.compareTo(data.getEcValue() == null ? BigDecimal.ZERO : data.getEcValue()) == 0) {
			// 金额均为0时不记录折算路径
			path = "";
		}

		// A row whose internal company differs from the record's my company fills the my side; any
		// other row fills the opposite side. Only that side's fields are set on the fresh entry.
		if (!company.equals(data.getInternalcompany())) {
			entry.setMyrate(BigDecimal.ONE);
			entry.setMycvtmoney(data.getValue());
			entry.setMyecmoney(data.getEcValue());
			entry.setMycvtpath(path);
			entry.setMyaccount(accountId);

			// Debit-direction amounts are added to the side totals and other amounts subtracted.
			// For example, 100 on a debit-direction my side plus 100 on a credit-direction
			// opposite side gives mycvtmoney 100, opcvtmoney -100 and cvtdifmoney 0.
			if (isDc) {
				entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));

				checkRecord.setMyecmoney(add(checkRecord.getMyecmoney(), entry.getMyecmoney()));
				checkRecord.setMycvtmoney(add(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
			} else {
				entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));

				checkRecord.setMyecmoney(subtract(checkRecord.getMyecmoney(), entry.getMyecmoney()));
				checkRecord.setMycvtmoney(subtract(checkRecord.getMycvtmoney(), entry.getMycvtmoney()));
			}

			// The first non-empty path is kept, while the rate is overwritten on every row.
			if (StringUtils.isEmpty(checkRecord.getMycvtpath())) {
				checkRecord.setMycvtpath(entry.getMycvtpath());
			}

			checkRecord.setMyrate(entry.getMyrate());

		} else {
			entry.setOprate(BigDecimal.ONE);
			entry.setOpcvtmoney(data.getValue());
			entry.setOpecmoney(data.getEcValue());
			entry.setOpcvtpath(path);
			entry.setOpaccount(accountId);

			if (isDc) {
				entry.setCvtdifmoney(add(entry.getMycvtmoney(), entry.getOpcvtmoney()));

				checkRecord.setOpecmoney(add(checkRecord.getOpecmoney(), entry.getOpecmoney()));
				checkRecord.setOpcvtmoney(add(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
			} else {
				entry.setCvtdifmoney(subtract(entry.getMycvtmoney(), entry.getOpcvtmoney()));

				checkRecord.setOpecmoney(subtract(checkRecord.getOpecmoney(), entry.getOpecmoney()));
				checkRecord.setOpcvtmoney(subtract(checkRecord.getOpcvtmoney(), entry.getOpcvtmoney()));
			}

			if (StringUtils.isEmpty(checkRecord.getOpcvtpath())) {
				checkRecord.setOpcvtpath(entry.getOpcvtpath());
			}

			checkRecord.setOprate(entry.getOprate());
		}

		// The record's conversion difference is recomputed after every row as the sum of both
		// signed side totals.
		checkRecord.setCvtdifmoney(add(checkRecord.getMycvtmoney(), checkRecord.getOpcvtmoney()));

	}

	/**
	 * 科目是否为借方余额方向，结果按线程缓存
	 */
	public static boolean isDc(Long modelId, Long acctId) {
		// The cache lives for the current thread and is keyed by account id only, so modelId
		// matters only the first time a given id is looked up in that thread.
		@SuppressWarnings("unchecked")
		Map<Long, Boolean> acctDcMap = (Map<Long, Boolean>) ThreadCache.get("acctDcMap",
				() -> new HashMap<Long, Boolean>());
		Boolean isDc = acctDcMap.get(acctId);
		if (isDc == null) {
			isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
					.equals(MemberReader.findMemberById(modelId.longValue(), "bcm_accountmembertree", acctId)
							.getProperty("drcrdirect"));
			acctDcMap.put(acctId, isDc);
		}
		return acctDcMap.get(acctId).booleanValue();
	}

	/**
	 * Null counts as zero unless both operands are null, in which case null is returned: add(null,
	 * 5) is 5.
	 */
	public static BigDecimal add(BigDecimal b1, BigDecimal b2) {
		if (b1 == null && b2 == null) {
			return null;
		}
		BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
		BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
		return t1.add(t2);
	}

	/**
	 * Same null rules as add: subtract(null, 5) is -5, and two nulls give null.
	 */
	public static BigDecimal subtract(BigDecimal b1, BigDecimal b2) {
		if (b1 == null && b2 == null) {
			return null;
		}
		BigDecimal t1 = b1 == null ? BigDecimal.ZERO : b1;
		BigDecimal t2 = b2 == null ? BigDecimal.ZERO : b2;
		return t1.subtract(t2);
	}

	/**
	 * Searches every template in the context for the entry whose id equals the stored entry's
	 * checktmplentry. The first match may override the audit trail with its elimaudittrail range;
	 * with no match, the given id is returned.
	 */
	private static Long getElimAudittrail(ICheckContext ctx, DynamicObject entry, Long elimAudittraiId) {
		for (Map.Entry<String, List<CheckTmpl>> check : ctx.getCheckTmplMap().entrySet()) {
			Optional<CheckTmpl.Entry> checktmplentry = check.getValue().stream().flatMap(a -> a.getEntries().stream())
					.filter(p -> p.getEntryId().longValue() == entry.getLong("checktmplentry")).findFirst();
			if (checktmplentry.isPresent()) {
				return CheckRecordHelper.getElimMemberOrDefault(checktmplentry.get(),
						"elimaudittrail", elimAudittraiId);
			}
		}
		return elimAudittraiId;
	}

}
