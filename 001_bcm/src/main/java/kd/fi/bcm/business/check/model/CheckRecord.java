/*
 * Holds one intercompany check record and its detail entries, and works out how the difference
 * between the AB and BA sides of a group of entries is eliminated. A caller passes a group key,
 * the summed amounts of the two sides and a diff mode to diffProcess. diffProcess tags the group's
 * entries and then does one of three things: it stops, it moves the difference into elimination
 * values of existing entries (modes 6 and 7), or it fills a pre-created difference row from the
 * template's difference items (modes 1 and 2). Groups are found by recomputing Entry.getGroup from
 * each entry's dimensions and the record's checkconfig, so entries and checkconfig must be set
 * before diffProcess runs. The single-debit/credit flag decides throughout whether the group
 * difference is abSum plus baSum or abSum minus baSum.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.diff.DiffHandler;
import kd.fi.bcm.business.check.diff.IDiff;
import kd.fi.bcm.business.check.diff.IDiffEntry;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * <p>
 * 描述：检查记录
 * </p>
 * 
 */
public class CheckRecord implements IDiff {

	/**
	 * Template whose formula, resolved formula and difference items drive diffProcess; it must be
	 * set before mode 4 with a formula runs or before a difference row is filled.
	 */
	private CheckTmpl tmpl;

	private Long id;

	private String number;

	private int elimType;

	/**
	 * Record-level mode kept for storage; diffProcess takes its mode as a parameter and does not
	 * read this field.
	 */
	private int diffMode;

	private int status;

	private Long modelid;

	private Long sceneid;

	private Long yearid;

	private Long periodid;

	private Long audittrailid;

	private Long currencyid;

	private Long processid;

	private Long multigaapid;

	private Long datasortid;

	private Long creatorid;

	private Date createtime;

	private Long modifierid;

	private Date modifytime;

	private Long entityid;

	/**
	 * Both difference amounts are read and written through IDiff; nothing in this class computes
	 * them.
	 */
	private BigDecimal difference;

	private BigDecimal difference2;

	/**
	 * Organisation-pair map read when a difference row is filled: only its first key is used,
	 * split on '&' into two numbers, and the value stored under "mine&theirs" becomes the row's
	 * organisation number when present.
	 */
	private Map<String, String> orgmap;

	/**
	 * Bracketed comma list of dimension slots, such as "[1,3,7]", that decides which dimensions
	 * make up the group key; see Entry.getGroup.
	 */
	private String checkconfig;

	/**
	 * Detail rows; diffProcess filters them by group key on every pass and may append a copied
	 * difference row in mode 6, so the list must be modifiable.
	 */
	private List<Entry> entries;

	// 币种转换模式字段
	// 我方公司
	private Long myentityid;

	private String myentityNum;

	// 对方公司
	private Long opentityid;

	private String opentityNum;

	// 我方企业本位币金额
	private BigDecimal myecmoney;

	// 对方企业本位币金额
	private BigDecimal opecmoney;

	// 我方折算路径
	private String mycvtpath;

	// 对方折算路径
	private String opcvtpath;

	// 我方汇率
	private BigDecimal myrate;

	// 对方汇率
	private BigDecimal oprate;

	// 我方折算后金额
	private BigDecimal mycvtmoney;

	// 对方折算后金额
	private BigDecimal opcvtmoney;

	// 折算后差额
	private BigDecimal cvtdifmoney;

	/**
	 * When true, the group difference is abSum + baSum and isDc is always false; when false it is
	 * abSum - baSum and isDc follows the sign of that difference.
	 */
	private boolean isSingleDC;

	@Override
	public boolean isSingleDC() {
		return isSingleDC;
	}

	@Override
	public void setSingleDC(boolean isSingleDC) {
		this.isSingleDC = isSingleDC;
	}

	public Long getMyentityid() {
		return myentityid;
	}

	public void setMyentityid(Long myentityid) {
		this.myentityid = myentityid;
	}

	public String getMyentityNum() {
		return myentityNum;
	}

	public void setMyentityNum(String myentityNum) {
		this.myentityNum = myentityNum;
	}

	public Long getOpentityid() {
		return opentityid;
	}

	public void setOpentityid(Long opentityid) {
		this.opentityid = opentityid;
	}

	public String getOpentityNum() {
		return opentityNum;
	}

	public void setOpentityNum(String opentityNum) {
		this.opentityNum = opentityNum;
	}

	public BigDecimal getMyecmoney() {
		return myecmoney;
	}

	public void setMyecmoney(BigDecimal myecmoney) {
		this.myecmoney = myecmoney;
	}

	public BigDecimal getOpecmoney() {
		return opecmoney;
	}

	public void setOpecmoney(BigDecimal opecmoney) {
		this.opecmoney = opecmoney;
	}

	public String getMycvtpath() {
		return mycvtpath;
	}

	public void setMycvtpath(String mycvtpath) {
		this.mycvtpath = mycvtpath;
	}

	public String getOpcvtpath() {
		return opcvtpath;
	}

	public void setOpcvtpath(String opcvtpath) {
		this.opcvtpath = opcvtpath;
	}

	public BigDecimal getMyrate() {
		return myrate;
	}

	public void setMyrate(BigDecimal myrate) {
		this.myrate = myrate;
	}

	public BigDecimal getOprate() {
		return oprate;
	}

	public void setOprate(BigDecimal oprate) {
		this.oprate = oprate;
	}

	public BigDecimal getMycvtmoney() {
		return mycvtmoney;
	}

	public void setMycvtmoney(BigDecimal mycvtmoney) {
		this.mycvtmoney = mycvtmoney;
	}

	public BigDecimal getOpcvtmoney() {
		return opcvtmoney;
	}

	public void setOpcvtmoney(BigDecimal opcvtmoney) {
		this.opcvtmoney = opcvtmoney;
	}

	public BigDecimal getCvtdifmoney() {
		return cvtdifmoney;
	}

	public void setCvtdifmoney(BigDecimal cvtdifmoney) {
		this.cvtdifmoney = cvtdifmoney;
	}

	public CheckTmpl getTmpl() {
		return tmpl;
	}

	public void setTmpl(CheckTmpl tmpl) {
		this.tmpl = tmpl;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getElimType() {
		return elimType;
	}

	public void setElimType(int elimType) {
		this.elimType = elimType;
	}

	public int getDiffMode() {
		return diffMode;
	}

	public void setDiffMode(int diffMode) {
		this.diffMode = diffMode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public Long getModelid() {
		return modelid;
	}

	public void setModelid(Long modelid) {
		this.modelid = modelid;
	}

	public Long getSceneid() {
		return sceneid;
	}

	public void setSceneid(Long sceneid) {
		this.sceneid = sceneid;
	}

	public Long getYearid() {
		return yearid;
	}

	public void setYearid(Long yearid) {
		this.yearid = yearid;
	}

	public Long getPeriodid() {
		return periodid;
	}

	public void setPeriodid(Long periodid) {
		this.periodid = periodid;
	}

	public Long getAudittrailid() {
		return audittrailid;
	}

	public void setAudittrailid(Long audittrailid) {
		this.audittrailid = audittrailid;
	}

	public Long getCurrencyid() {
		return currencyid;
	}

	public void setCurrencyid(Long currencyid) {
		this.currencyid = currencyid;
	}

	public Long getProcessid() {
		return processid;
	}

	public void setProcessid(Long processid) {
		this.processid = processid;
	}

	public Long getMultigaapid() {
		return multigaapid;
	}

	public void setMultigaapid(Long multigaapid) {
		this.multigaapid = multigaapid;
	}

	public Long getCreatorid() {
		return creatorid;
	}

	public void setCreatorid(Long creatorid) {
		this.creatorid = creatorid;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Long getModifierid() {
		return modifierid;
	}

	public void setModifierid(Long modifierid) {
		this.modifierid = modifierid;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	public Long getEntityid() {
		return entityid;
	}

	public void setEntityid(Long entityid) {
		this.entityid = entityid;
	}

	public Long getDatasortid() {
		return datasortid;
	}

	public void setDatasortid(Long datasortid) {
		this.datasortid = datasortid;
	}

	@Override
	public BigDecimal getDifference() {
		return difference;
	}

	@Override
	public void setDifference(BigDecimal difference) {
		this.difference = difference;
	}

	@Override
	public BigDecimal getDifference2() {
		return difference2;
	}

	@Override
	public void setDifference2(BigDecimal difference2) {
		this.difference2 = difference2;
	}

	@Override
	public List<Entry> getEntries() {
		return entries;
	}

	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}

	public Map<String, String> getOrgmap() {
		return orgmap;
	}

	public void setOrgmap(Map<String, String> orgmap) {
		this.orgmap = orgmap;
	}

	public String getCheckconfig() {
		return checkconfig;
	}

	public void setCheckconfig(String checkconfig) {
		this.checkconfig = checkconfig;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * Handles one group. It first stamps every entry in the group with the mode and a diff type: 3
	 * when both sums are equal, else 2. In mode 4 with a template formula, the formula result can
	 * replace the mode. The final mode then picks the branch: equal sums (except in mode 7), mode
	 * 5 and mode 3 end here; modes 6 and 7 go to diffProcessAbsBigOrAbsSmall; modes 1 and 2 go to
	 * diffProcessBigOrSmall. Any other mode stops after the stamping.
	 */
	@Override
	public void diffProcess(String groupKey, BigDecimal abSum, BigDecimal baSum,
			int diffMode) {
		// Stays empty unless the mode-4 formula runs; the difference-row step reads diffitem and
		// dc from it, so with an empty map both are null and the default choices apply.
		Map<String, String> param = new HashMap<String, String>(16);
		setEntryDiffMode(groupKey, diffMode,
				abSum.compareTo(baSum) == 0 ? "3" : "2");
		// Without a formula on the template, mode 4 does nothing beyond the stamping above.
		if (diffMode == 4) {
            String diffModeFormula = getTmpl().getDiffModeFormula();
            if (StringUtils.isNotEmpty(diffModeFormula)) {
                // Per-side OC totals from DiffHandler, keyed TRUE for the AB side and FALSE for
                // the BA side; both keys are dereferenced below, so the map must hold each of
                // them.
                Map<Boolean, BigDecimal> ocValueMap = calculateOcValue(groupKey);
                BigDecimal myocMoney = ocValueMap.get(Boolean.TRUE);
                BigDecimal opocMoney = ocValueMap.get(Boolean.FALSE);
                BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
                // The BA-side OC amount is negated before it goes to the formula, so equal and
                // opposite amounts compare as equal; the diff-type test below uses the same
                // negation.
                param = DiffModeFormulaHelper.calculateDiffModeByFormal(value,
                        getTmpl().getResolvedFormula(), myocMoney, opocMoney.negate());
                // The formula's diffmode wins, else default_diffmode is used; one of the two keys
                // must exist or parseInt fails on null. The entries then keep mode 4 when only a
                // default came back, and they get diff type 1 when the OC amounts differ, else 3
                // or 2 as before.
                diffMode = Integer.parseInt(
                        param.get(param.containsKey("diffmode") ? "diffmode" : "default_diffmode"));
                // 按公式计算结果重设明细的差异模式和差异类型
                setEntryDiffMode(groupKey, param.get("diffmode") == null ? 4 : diffMode,
                        myocMoney.compareTo(opocMoney.negate()) != 0 ? "1" : abSum.compareTo(baSum) == 0 ? "3" : "2");
            }
        }
        // Early-exit test. Example: abSum 100 and baSum 100 in mode 1 stop here, while the same
        // sums in mode 7 go on to diffProcessAbsBigOrAbsSmall.
        if ((abSum.compareTo(baSum) == 0
                && diffMode != 7
                || diffMode == 5)
                || diffMode == 3) {
            // A null diff type keeps the type set above and only rewrites the mode, which matters
            // when the formula switched the mode to 5 or 3.
            if (diffMode == 5 || diffMode == 3) {
                setEntryDiffMode(groupKey, diffMode, null);
            }
            // Mode 5 marks the whole group merged without changing any amount.
            if (diffMode == 5) {
                List<Entry> groupEntrties = getEntries().stream()
                        .filter(e -> groupKey.equals(e.getGroup()))
                        .collect(Collectors.toList());
                groupEntrties.forEach(e -> e.setMerge(true));
            }
            return;
        }
        if (diffMode == 7
                || diffMode == 6) {
            diffProcessAbsBigOrAbsSmall(groupKey, abSum, baSum, diffMode, param);
        } else if (diffMode == 1
                || diffMode == 2) {
            diffProcessBigOrSmall(groupKey, abSum, baSum, diffMode, param);
        }
    }

	/**
	 * Collects the group's entries for DiffHandler, which returns the OC totals used by the mode-4
	 * formula.
	 */
	private Map<Boolean, BigDecimal> calculateOcValue(String groupKey) {
        List<IDiffEntry> groupEntrties = getEntries().stream().filter(e -> groupKey.equals(e.getGroup())).collect(Collectors.toList());
        return DiffHandler.calculateOcValue(groupEntrties);
    }

	/**
	 * Modes 6 and 7, applied to entries that are not difference rows. After dropping AB/BA pairs
	 * whose values cancel exactly, it picks the entry with the largest absolute value on the side
	 * chosen by getGroupDataAbAndDc. It moves the group difference into that entry's elimination
	 * value and treats the other remaining entries as fully eliminated. Edge cases instead fall
	 * back to diffProcessBigOrSmall, add a copied difference row (mode 6), or zero the
	 * eliminations (mode 7).
	 */
	private void diffProcessAbsBigOrAbsSmall(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode,
			Map<String, String> param) {
		// These lists are the map's own values, so the pair removal below also takes those entries
		// out of groupEntries; the later forEach calls over groupEntries reach only unmatched
		// entries.
		Map<Boolean, List<Entry>> groupEntries = getEntries().stream().filter(e -> !e.isDi() && groupKey.equals(e.getGroup()))
				.collect(Collectors.groupingBy(e -> e.isAb()));
		// A missing side gets a fresh empty list that is not in the map.
		List<Entry> abEntries = groupEntries.get(true) == null ? new ArrayList<>(1)
				: groupEntries.get(true);
		List<Entry> baEntries = groupEntries.get(false) == null ? new ArrayList<>(1)
				: groupEntries.get(false);

		// Mode 7 with either sum zero: every non-difference entry of the group, matched or not,
		// gets zero elimination and is merged.
		if (diffMode == 7
				&& (abSum.compareTo(BigDecimal.ZERO) == 0 || baSum.compareTo(BigDecimal.ZERO) == 0)) {
			groupEntries.values().forEach(l -> l.forEach(e -> {
				e.setEntrydebelimvalue(BigDecimal.ZERO);
				e.setEntrycreelimvalue(BigDecimal.ZERO);
				e.setMerge(true);
			}));
			return;
		}

		// A pair cancels when an AB value equals the negated BA value; each AB entry takes at most
		// one partner, the first found. Example: AB values 100 and 50 with BA values -100 and -30
		// leave AB [50] and BA [-30].
		if (!CollectionUtils.isEmpty(abEntries) && !CollectionUtils.isEmpty(baEntries)) {
            Iterator<Entry> abIterator = abEntries.iterator();
            while (abIterator.hasNext()) {
                Entry abNext = abIterator.next();
                Iterator<Entry> baIterator = baEntries.iterator();
                while (baIterator.hasNext()) {
                    Entry baNext = baIterator.next();
                    if (abNext.getValue().compareTo(baNext.getValue().negate()) == 0) {
                        abIterator.remove();
                        baIterator.remove();
                        break;
                    }
                }
            }
        }

		// Computed from the caller's sums, not from the lists left after cancellation.
		BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
		// Null values count as zero when ranking by absolute amount.
		Optional<Entry> abmax = abEntries.stream()
				.max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
		Optional<Entry> bamax = baEntries.stream()
				.max(Comparator.comparing(e -> e.getValue() == null ? BigDecimal.ZERO : e.getValue().abs()));
		Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode);
		boolean isAb = abAndDc.p1;
		boolean isDc = abAndDc.p2;

		// After this flip, in two-sided mode the value is never negative in modes 1 and 6 and
		// never positive in mode 7; in single mode isDc is false and the value is unchanged.
		value = isDc ? value.negate() : value;

		// Stays null when the chosen side has no entries left after cancellation.
		Entry entry = null;
		if (isAb && abmax.isPresent()) {
			entry = abmax.get();
		}
		if (!isAb && bamax.isPresent()) {
			entry = bamax.get();
		}

		if (diffMode == 6) {

			// Chosen side empty: fill the difference row as in mode 1 instead.
			if (entry == null) {
				diffProcessBigOrSmall(groupKey, abSum, baSum, 1, param);
				return;
			}

			// Exactly one entry on the chosen side and none on the other: that entry is left alone
			// and a copy flagged as a difference row carries the group difference on its own dc
			// side. The sign is flipped when the copy's debit flag disagrees with isDc. The copy
			// is appended to entries with merge false.
			if ((isAb && abEntries.size() == 1 && baEntries.size() == 0)
					|| (!isAb && baEntries.size() == 1 && abEntries.size() == 0)) {
				Entry copyEntity = entry.copyEntity(groupKey);
				copyEntity.setDi(true);
				if (isDc == (copyEntity.getDc() == 1)) {
					copyEntity.setElimValue(value);
					copyEntity.setValue(value);
				} else {
					copyEntity.setElimValue(value.negate());
					copyEntity.setValue(value.negate());
				}
				getEntries().add(copyEntity);
				return;
			}
		}
		// Mode 7 with one side empty: if the chosen side still has entries, all remaining entries
		// are zero-eliminated and merged; otherwise the difference row is filled as in mode 2.
		if ((diffMode == 7) && (CollectionUtils.isEmpty(abEntries)
				|| CollectionUtils.isEmpty(baEntries))) {
			if ((isAb && !CollectionUtils.isEmpty(abEntries)) || (!isAb && !CollectionUtils.isEmpty(baEntries))) {
				groupEntries.values().forEach(l -> l.forEach(e -> {
					e.setEntrydebelimvalue(BigDecimal.ZERO);
					e.setEntrycreelimvalue(BigDecimal.ZERO);
					e.setMerge(true);
				}));
				return;
			}
			diffProcessBigOrSmall(groupKey, abSum, baSum, 2, param);
			return;
		}

		// The target entry absorbs the difference: its own amount plus value when its debit flag
		// agrees with isDc, minus value otherwise. Example, two-sided mode 7: abSum 300 and baSum
		// 200 give value 100, isAb true, isDc true, so value becomes -100, and an AB debit entry
		// of 300 gets elimination 200.
		if (entry != null) {
			BigDecimal entryValue = entry.getDc() == 1 ? entry.getEntrydebit() : entry.getEntrycredit();
			if (isDc == (entry.getDc() == 1)) {
				BigDecimal elimValue = entryValue.add(value);
				entry.setElimValue(elimValue);
			} else {
				BigDecimal elimValue = entryValue.subtract(value);
				entry.setElimValue(elimValue);
			}

			entry.setMerge(true);
			// Every other remaining entry on both sides is eliminated at its full debit and credit
			// and merged; entries removed earlier as cancelling pairs keep whatever they had.
			Long entryId = entry.getId();
			groupEntries.values().forEach(l -> l.forEach(e -> {
				if (!e.getId().equals(entryId)) {
					e.setEntrydebelimvalue(e.getEntrydebit());
					e.setEntrycreelimvalue(e.getEntrycredit());
					e.setMerge(true);
				}
			}));
		}

	}

	/**
	 * Returns the side to post to (p1, true for AB) and the isDc flag (p2). Modes 1 and 6 pick AB
	 * when its absolute sum is smaller and set p2 when the two-sided difference is negative. Every
	 * other mode picks AB when its absolute sum is larger and sets p2 when the difference is
	 * positive. Equal absolute sums choose BA, and single mode always gives p2 false. Example,
	 * mode 1, two-sided: abSum 80 and baSum 120 give p1 true and value -40, so p2 is true.
	 */
	private Pair<Boolean, Boolean> getGroupDataAbAndDc(BigDecimal abSum, BigDecimal baSum, int diffMode) {
		boolean isAb;
		boolean isDc;
		BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);
		if (diffMode == 1 || diffMode == 6) {
			isAb = abSum.abs().compareTo(baSum.abs()) < 0;
			if (isSingleDC()) {
				isDc = false;
			} else {
				isDc = value.compareTo(BigDecimal.ZERO) < 0;
			}
		} else {
			isAb = abSum.abs().compareTo(baSum.abs()) > 0;
			if (isSingleDC()) {
				isDc = false;
			} else {
				isDc = value.compareTo(BigDecimal.ZERO) > 0;
			}
		}
		return Pair.onePair(isAb, isDc);
	}

	/**
	 * Writes the mode to every entry of the group; the diff type is parsed and written only when a
	 * non-empty string is given, so such a string must hold an integer.
	 */
	private void setEntryDiffMode(String groupKey, int diffMode, String diffType) {
		List<Entry> groupEntrties = getEntries().stream().filter(e -> groupKey.equals(e.getGroup()))
				.collect(Collectors.toList());
		groupEntrties.forEach(e -> e.setEntryDiffMode(diffMode));
		if (StringUtils.isNotEmpty(diffType)) {
            groupEntrties.forEach(e -> e.setDiffType(Integer.parseInt(diffType)));
        }
    }

	/**
	 * Fills the group's pre-created difference row, the first entry with dc -1 that is flagged as
	 * a difference row; without such a row nothing happens. The template's difference items,
	 * sorted by seq, decide the posting. One item is used as is. With two items, the formula's
	 * diffitem (1001 for the first) or a matching debit flag picks one. With none, or more than
	 * two, the method returns without change. The row then receives its direction, amount,
	 * companies, account and dimensions.
	 */
	private void diffProcessBigOrSmall(String groupKey, BigDecimal abSum, BigDecimal baSum, int diffMode, Map<String, String> param) {
        // Both come from the mode-4 formula result and are null when the map is empty.
        String diffItem = param.get("diffitem");
        String dc = param.get("dc");

		Optional<Entry> recEntries = getEntries().stream().filter(e -> e.getDc() == -1 && e.isDi() && groupKey.equals(e.getGroup())).findFirst();
		if (recEntries.isPresent()) {
			CheckTmpl.Entry tmplEntry = null;
			List<CheckTmpl.Entry> tmplList = getTmpl().getEntries().stream().filter(CheckTmpl.Entry::isDiffitem).collect(Collectors.toList());
			tmplList.sort(Comparator.comparing(CheckTmpl.Entry::getSeq));

			Pair<Boolean, Boolean> abAndDc = getGroupDataAbAndDc(abSum, baSum, diffMode);
			boolean isAb = abAndDc.p1;
			boolean isDc = abAndDc.p2;
			BigDecimal value = isSingleDC() ? abSum.add(baSum) : abSum.subtract(baSum);

			// Every path that continues replaces this with the item's dc or its flip; the flips
			// use 1 - dc, which assumes dc is 0 or 1.
			int entryDc = -1;
			if (!isSingleDC()) {
				value = isDc ? value.negate() : value;
				// One item: the value keeps its sign when the item's debit flag equals isDc and is
				// negated otherwise.
				if (tmplList.size() == 1) {
					tmplEntry = tmplList.get(0);
					value = (tmplEntry.getDc() == 1) == isDc ? value : value.negate();
				} else if (tmplList.size() == 2) {
					if (StringUtils.isNotEmpty(diffItem)) {
						tmplEntry = "1001".equals(diffItem) ? tmplList.get(0) : tmplList.get(1);
						// Named item: negate when its debit flag is the opposite of isDc.
						if (tmplEntry.getDc() == 1 == !isDc) {
							value = value.negate();
						}
					} else {
						// No diffitem: take the first item whose debit flag equals isDc; if none
						// does, the value is negated and an item of the other kind is taken.
						Optional<CheckTmpl.Entry> entryOptional = tmplList.stream()
								.filter(e -> e.getDc() == 1 == isDc).findFirst();
						if (entryOptional.isPresent()) {
							tmplEntry = entryOptional.get();
						} else {
							value = value.negate();
							Optional<CheckTmpl.Entry> entryOptional2 = tmplList.stream()
									.filter(e -> (e.getDc() == 1) == !isDc).findFirst();
							if (entryOptional2.isPresent()) {
								tmplEntry = entryOptional2.get();
							} else {
								return;
							}
						}
					}
				} else {
					return;
				}
				// Final direction. Mode 1 with a negative value, mode 2 with a positive value and
				// mode 3 with a negative value post to the side opposite the item and flip the
				// sign; otherwise the item's side is used. Example, mode 1: value -50 on a debit
				// item (dc 1) becomes a credit row (dc 0) of 50.
				if (((tmplList.size() == 1 || tmplList.size() == 2) && value.doubleValue() < 0)
						&& diffMode == 1) {
					entryDc = 1 - tmplEntry.getDc();
					value = value.negate();
				} else if (((tmplList.size() == 1 || tmplList.size() == 2) && value.doubleValue() > 0)
						&& diffMode == 2) {
					entryDc = 1 - tmplEntry.getDc();
					value = value.negate();
				} else if (diffMode == 3 && value.doubleValue() < 0) {
					entryDc = 1 - tmplEntry.getDc();
					value = value.negate();
				} else {
					entryDc = tmplEntry.getDc();
				}
			} else {
				// Single mode picks the item the same way but skips the isDc pre-flip; since isDc
				// is false here, the matching search prefers an item whose dc is not 1.
				if (tmplList.size() == 1) {
					tmplEntry = tmplList.get(0);
				} else if (tmplList.size() == 2) {
					if (StringUtils.isNotEmpty(diffItem)) {
						tmplEntry = "1001".equals(diffItem) ? tmplList.get(0) : tmplList.get(1);
					} else {
						Optional<CheckTmpl.Entry> entryOptional = tmplList.stream()
								.filter(e -> e.getDc() == 1 == isDc).findFirst();
						if (entryOptional.isPresent()) {
							tmplEntry = entryOptional.get();
						} else {
							value = value.negate();
							Optional<CheckTmpl.Entry> entryOptional2 = tmplList.stream()
									.filter(e -> (e.getDc() == 1) == !isDc).findFirst();
							if (entryOptional2.isPresent()) {
								tmplEntry = entryOptional2.get();
							} else {
								return;
							}
						}
					}
				} else {
					return;
				}
				entryDc = tmplEntry.getDc();
				// With isDc always false in single mode, this negates the value whenever the item
				// is on the debit side.
				if (entryDc == 1 && !isDc) {
					value = value.negate();
				}
			}

			// Formula dc override: 101 forces the credit side (dc 0) and 102 the debit side (dc
			// 1), negating the value when the row moves.
			if ("101".equals(dc)) {
				if (entryDc == 1) {
					entryDc = 1 - entryDc;
					value = value.negate();
				}
			} else if ("102".equals(dc)) {
				if (entryDc == 0) {
					entryDc = 1 - entryDc;
					value = value.negate();
				}
			}

			// Everything below writes into the placeholder row; scene, year, period and process
			// come from the record itself.
			Entry entry = recEntries.get();
			entry.setTmplEntry(tmplEntry);
			entry.setSeq(0);
			entry.setDc(entryDc);
			entry.setAb(isAb);
			entry.setEntryscene(getSceneid());
			entry.setEntryyear(getYearid());
			entry.setEntryperiod(getPeriodid());
			entry.setEntryprocess(getProcessid());
			// 从组织对中取出编码较小和较大的一方
			String small = null;
			String big = null;
			// Only the first orgmap key is read, split on '&' into two numbers ordered by string
			// comparison; each key must contain '&'. Example: key "B02&A01" gives small A01 and
			// big B02.
			if (orgmap != null && orgmap.size() > 0) {
				String pair = orgmap.keySet().iterator().next();
				String[] ps = pair.split(String.valueOf('&'));
				if (ps[0].compareTo(ps[1]) < 0) {
					small = ps[0];
					big = ps[1];
				} else {
					big = ps[0];
					small = ps[1];
				}
			}
			// Org and my-company ids start at 0; the internal company id comes from the item's
			// internal-company dimension, with 0 as the fallback argument.
			entry.setEntryorg(0L);
			entry.setEntrymycompany(0L);
			entry.setEntrycompany(getUserDefineDimId(tmplEntry, PresetConstant.INTERNALCOMPANY_DIM, 0L));
			// AB rows use the smaller number as mine and the larger as the counterparty, BA rows
			// the reverse; the org number is orgmap's value for "mine&theirs" when present, else
			// mine.
			String mycompany = isAb ? small : big;
			String company = !isAb ? small : big;
			String entity = orgmap.get(mycompany + '&' + company);
			entry.setEntryorgnumber(entity == null ? mycompany : entity);
			// 优先获取模板中的值 模板中没有的 再基于需冲规则的值
			if (tmplEntry.getMycompany() != null && tmplEntry.getMycompany() != 0L) {
				entry.setEntrymycompany(tmplEntry.getMycompany());
				entry.setEntrymycompanynumber(tmplEntry.getMycompanyNumber());
			} else {
				entry.setEntrymycompanynumber(mycompany);
			}
			entry.setEntrycompanynumber(company);
			// Resolves the item's first account number in the record's model. The id goes on the
			// debit account when the item's dc is 1 and on the credit account when it is 0,
			// following the item rather than the row's final dc.
			Long acctId = MemberReader
					.findMemberByNumber(MemberReader.findModelNumberById(modelid), PresetConstant.ACCOUNT_DIM,
							tmplEntry.getAccountNumbers().iterator().next())
					.getId();
			entry.setEntrydebitaccout(tmplEntry.getDc() == 1 ? acctId : 0L);
			entry.setEntrycreditaccout(tmplEntry.getDc() == 0 ? acctId : 0L);
			entry.setEntrychangetype(tmplEntry.getChangetype());
			entry.setEntrymultigaap(tmplEntry.getRule());
			entry.setEntrydatasort(tmplEntry.getDatasort());
			entry.setEntrycurrency(getCurrencyid());
			// Each dimension, and the audit trail below, goes through CheckRecordHelper with the
			// row's current value passed as the fallback argument.
			entry.setEntrydim1(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(0), entry.getEntrydim1()));
			entry.setEntrydim2(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(1), entry.getEntrydim2()));
			entry.setEntrydim3(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(2), entry.getEntrydim3()));
			entry.setEntrydim4(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(3), entry.getEntrydim4()));
			entry.setEntrydim5(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(4), entry.getEntrydim5()));
			entry.setEntrydim6(
					getUserDefineDimId(tmplEntry, CheckConstant.PRESET_DIMFIELDS.get(5), entry.getEntrydim6()));
			entry.setEntryaudittrail(getUserDefineDimId(tmplEntry, "audittrail", entry.getEntryaudittrail()));
			// The amount goes on the row's final side; the other side and both eliminations are
			// zero.
			entry.setEntrydebit(entryDc == 1 ? value : BigDecimal.ZERO);
			entry.setEntrycredit(entryDc == 1 ? BigDecimal.ZERO : value);
			entry.setEntrydebelimvalue(BigDecimal.ZERO);
			entry.setEntrycreelimvalue(BigDecimal.ZERO);
		}
	}

	/**
	 * Delegates to CheckRecordHelper.getMemberOrDefault; callers pass the row's current value, or
	 * 0L, as the third argument.
	 */
	private Long getUserDefineDimId(CheckTmpl.Entry tmplEntry, String sign, Long orginal) {
		return CheckRecordHelper.getMemberOrDefault(tmplEntry, sign , orginal);
    }

	/**
	 * One detail row of the record. Its signed value is the debit when dc is 1 and the negated
	 * credit otherwise. Its group key comes from the owning record's checkconfig, so an Entry is
	 * created through a CheckRecord instance.
	 */
	public class Entry implements IDiffEntry, Comparable<Entry> {

		private CheckTmpl.Entry tmplEntry;
		private Long id;
		private int seq;
		private Long entrymodel;
		/**
		 * 1 reads and writes the debit, any other value the credit; dc -1 together with the
		 * difference-row flag marks the row that diffProcessBigOrSmall fills.
		 */
		private int dc;
		private int accountdc;
		/**
		 * Set on difference rows, which diffProcessAbsBigOrAbsSmall skips and genSortKey sorts
		 * after debit and credit rows.
		 */
		private boolean di;
		/**
		 * Which side of the pair the row belongs to; the diff methods split groups by it.
		 */
		private boolean ab;
		private Long entryscene;
		private Long entryyear;
		private Long entryperiod;
		private Long entryprocess;
		private Long entryaudittrail;
		private Long entryorg;
		private Long entrymycompany;
		private Long entrycompany;
		private String entryorgnumber;
		private String entrymycompanynumber;
		private String entrycompanynumber;
		private Long entrydebitaccout;
		private Long entrycreditaccout;
		private Long entrychangetype;
		private Long entrymultigaap;
		private Long entrydatasort;
		private Long entrycurrency;
		private Long entrydim1;
		private Long entrydim2;
		private Long entrydim3;
		private Long entrydim4;
		private Long entrydim5;
		private Long entrydim6;
		private BigDecimal entrydebit;
		private BigDecimal entrycredit;
		/**
		 * Two accessor pairs reach each elimination field: getEntrydebelimval and
		 * getEntrydebelimvalue here, and likewise for credit.
		 */
		private BigDecimal entrydebelimval;
		private BigDecimal entrycreelimval;
		/** 排序key **/
		private String sortKey;
		// 我方企业本位币金额
		private BigDecimal myecmoney;
		// 对方企业本位币金额
		private BigDecimal opecmoney;
		// 我方折算路径
		private String mycvtpath;
		// 对方折算路径
		private String opcvtpath;
		// 我方汇率
		private BigDecimal myrate;
		// 对方汇率
		private BigDecimal oprate;
		// 我方折算后金额
		private BigDecimal mycvtmoney;
		// 对方折算后金额
		private BigDecimal opcvtmoney;
		// 折算后差额
		private BigDecimal cvtdifmoney;
		// 我方需冲账户
		private Long myaccount;
		// 对方需冲账户
		private Long opaccount;

		/**
		 * Set once the diff step has decided this row's elimination; copies start with false.
		 */
		private boolean merge;

		// 明细的差异模式
		private int entryDiffMode;

		/**
		 * Written by diffProcess: 3 for equal sums, 2 for unequal, 1 when the mode-4 OC amounts
		 * differ.
		 */
		private int diffType;
		
		/**
		 * OC amount read by getOCValue, which signs it by dc; it must be set when dc is not 1.
		 */
		private BigDecimal ocmoney;

		public BigDecimal getEntrydebelimval() {
			return entrydebelimval;
		}

		public void setEntrydebelimval(BigDecimal entrydebelimval) {
			this.entrydebelimval = entrydebelimval;
		}

		public BigDecimal getEntrycreelimval() {
			return entrycreelimval;
		}

		public void setEntrycreelimval(BigDecimal entrycreelimval) {
			this.entrycreelimval = entrycreelimval;
		}

		public BigDecimal getMyecmoney() {
			return myecmoney;
		}

		public void setMyecmoney(BigDecimal myecmoney) {
			this.myecmoney = myecmoney;
		}

		public BigDecimal getOpecmoney() {
			return opecmoney;
		}

		public void setOpecmoney(BigDecimal opecmoney) {
			this.opecmoney = opecmoney;
		}

		public String getMycvtpath() {
			return mycvtpath;
		}

		public void setMycvtpath(String mycvtpath) {
			this.mycvtpath = mycvtpath;
		}

		public String getOpcvtpath() {
			return opcvtpath;
		}

		public void setOpcvtpath(String opcvtpath) {
			this.opcvtpath = opcvtpath;
		}

		public BigDecimal getMyrate() {
			return myrate;
		}

		public void setMyrate(BigDecimal myrate) {
			this.myrate = myrate;
		}

		public BigDecimal getOprate() {
			return oprate;
		}

		public void setOprate(BigDecimal oprate) {
			this.oprate = oprate;
		}

		public BigDecimal getMycvtmoney() {
			return mycvtmoney;
		}

		public void setMycvtmoney(BigDecimal mycvtmoney) {
			this.mycvtmoney = mycvtmoney;
		}

		public BigDecimal getOpcvtmoney() {
			return opcvtmoney;
		}

		public void setOpcvtmoney(BigDecimal opcvtmoney) {
			this.opcvtmoney = opcvtmoney;
		}

		public BigDecimal getCvtdifmoney() {
			return cvtdifmoney;
		}

		public void setCvtdifmoney(BigDecimal cvtdifmoney) {
			this.cvtdifmoney = cvtdifmoney;
		}

		public Long getMyaccount() {
			return myaccount;
		}

		public void setMyaccount(Long myaccount) {
			this.myaccount = myaccount;
		}

		public Long getOpaccount() {
			return opaccount;
		}

		public void setOpaccount(Long opaccount) {
			this.opaccount = opaccount;
		}

		public CheckTmpl.Entry getTmplEntry() {
			return tmplEntry;
		}

		public void setTmplEntry(CheckTmpl.Entry tmplEntry) {
			this.tmplEntry = tmplEntry;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public int getSeq() {
			return seq;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public Long getEntrymodel() {
			return entrymodel;
		}

		public void setEntrymodel(Long entrymodel) {
			this.entrymodel = entrymodel;
		}

		public int getDc() {
			return dc;
		}

		@Override
		public boolean isAccountDc() {
			// accountdc is kept apart from dc; only the value 1 counts as true.
			return accountdc == 1;
		}

		public void setAccountdc(int accountdc) {
			this.accountdc = accountdc;
		}

		public Long getEntryscene() {
			return entryscene;
		}

		public void setEntryscene(Long entryscene) {
			this.entryscene = entryscene;
		}

		public Long getEntryyear() {
			return entryyear;
		}

		public void setEntryyear(Long entryyear) {
			this.entryyear = entryyear;
		}

		public Long getEntryperiod() {
			return entryperiod;
		}

		public void setEntryperiod(Long entryperiod) {
			this.entryperiod = entryperiod;
		}

		public Long getEntryprocess() {
			return entryprocess;
		}

		public void setEntryprocess(Long entryprocess) {
			this.entryprocess = entryprocess;
		}

		public Long getEntryaudittrail() {
			return entryaudittrail;
		}

		public void setEntryaudittrail(Long entryaudittrail) {
			this.entryaudittrail = entryaudittrail;
		}

		public Long getEntryorg() {
			return entryorg;
		}

		public void setEntryorg(Long entryorg) {
			this.entryorg = entryorg;
		}

		public Long getEntrycompany() {
			return entrycompany;
		}

		public void setEntrycompany(Long entrycompany) {
			this.entrycompany = entrycompany;
		}

		public Long getEntrydebitaccout() {
			return entrydebitaccout;
		}

		public void setEntrydebitaccout(Long entrydebitaccout) {
			this.entrydebitaccout = entrydebitaccout;
		}

		public Long getEntrycreditaccout() {
			return entrycreditaccout;
		}

		public void setEntrycreditaccout(Long entrycreditaccout) {
			this.entrycreditaccout = entrycreditaccout;
		}

		public Long getEntrychangetype() {
			return entrychangetype;
		}

		public void setEntrychangetype(Long entrychangetype) {
			this.entrychangetype = entrychangetype;
		}

		public Long getEntrymultigaap() {
			return entrymultigaap;
		}

		public void setEntrymultigaap(Long entrymultigaap) {
			this.entrymultigaap = entrymultigaap;
		}

		public Long getEntrycurrency() {
			return entrycurrency;
		}

		public void setEntrycurrency(Long entrycurrency) {
			this.entrycurrency = entrycurrency;
		}

		public Long getEntrydim1() {
			return entrydim1;
		}

		public void setEntrydim1(Long entrydim1) {
			this.entrydim1 = entrydim1;
		}

		public Long getEntrydim2() {
			return entrydim2;
		}

		public void setEntrydim2(Long entrydim2) {
			this.entrydim2 = entrydim2;
		}

		public Long getEntrydim3() {
			return entrydim3;
		}

		public void setEntrydim3(Long entrydim3) {
			this.entrydim3 = entrydim3;
		}

		public Long getEntrydim4() {
			return entrydim4;
		}

		public void setEntrydim4(Long entrydim4) {
			this.entrydim4 = entrydim4;
		}

		public Long getEntrydim5() {
			return entrydim5;
		}

		public void setEntrydim5(Long entrydim5) {
			this.entrydim5 = entrydim5;
		}

		public Long getEntrydim6() {
			return entrydim6;
		}

		public void setEntrydim6(Long entrydim6) {
			this.entrydim6 = entrydim6;
		}

		public BigDecimal getEntrydebit() {
			return entrydebit;
		}

		public void setEntrydebit(BigDecimal entrydebit) {
			this.entrydebit = entrydebit;
		}

		public BigDecimal getEntrycredit() {
			return entrycredit;
		}

		public void setEntrycredit(BigDecimal entrycredit) {
			this.entrycredit = entrycredit;
		}

		public BigDecimal getEntrydebelimvalue() {
			return entrydebelimval;
		}

		public void setEntrydebelimvalue(BigDecimal entrydebelimval) {
			this.entrydebelimval = entrydebelimval;
		}

		public BigDecimal getEntrycreelimvalue() {
			return entrycreelimval;
		}

		public void setEntrycreelimvalue(BigDecimal entrycreelimval) {
			this.entrycreelimval = entrycreelimval;
		}

		public Long getEntrymycompany() {
			return entrymycompany;
		}

		public void setEntrymycompany(Long entrymycompany) {
			this.entrymycompany = entrymycompany;
		}

		public String getEntryorgnumber() {
			return entryorgnumber;
		}

		public void setEntryorgnumber(String entryorgnumber) {
			this.entryorgnumber = entryorgnumber;
		}

		public String getEntrymycompanynumber() {
			return entrymycompanynumber;
		}

		public void setEntrymycompanynumber(String entrymycompanynumber) {
			this.entrymycompanynumber = entrymycompanynumber;
		}

		public String getEntrycompanynumber() {
			return entrycompanynumber;
		}

		public void setEntrycompanynumber(String entrycompanynumber) {
			this.entrycompanynumber = entrycompanynumber;
		}

		public Long getEntrydatasort() {
			return entrydatasort;
		}

		public void setEntrydatasort(Long entrydatasort) {
			this.entrydatasort = entrydatasort;
		}

		public boolean isMerge() {
			return merge;
		}

		public void setMerge(boolean merge) {
			this.merge = merge;
		}

		public int getEntryDiffMode() {
			return entryDiffMode;
		}

		@Override
		public void setEntryDiffMode(int entryDiffMode) {
			this.entryDiffMode = entryDiffMode;
		}

		public int getDiffType() {
			return diffType;
		}

		@Override
		public void setDiffType(int diffType) {
			this.diffType = diffType;
		}

		public BigDecimal getOcmoney() {
			return ocmoney;
		}

		public void setOcmoney(BigDecimal ocmoney) {
			this.ocmoney = ocmoney;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("seq=").append(seq).append(',');
			sb.append("entrymodel=").append(entrymodel).append(',');
			sb.append("dc=").append(dc).append(',');
			sb.append("entryscene=").append(entryscene).append(',');
			sb.append("entryyear=").append(entryyear).append(',');
			sb.append("entryperiod=").append(entryperiod).append(',');
			sb.append("entryprocess=").append(entryprocess).append(',');
			sb.append("entryaudittrail=").append(entryaudittrail).append(',');
			sb.append("entryorg=").append(entryorg).append(',');
			sb.append("entrymycompany=").append(entrymycompany).append(',');
			sb.append("entrycompany=").append(entrycompany).append(',');
			sb.append("entrydebitaccout=").append(entrydebitaccout).append(',');
			sb.append("entrycreditaccout=").append(entrycreditaccout).append(',');
			sb.append("entrychangetype=").append(entrychangetype).append(',');
			sb.append("entrymultigaap=").append(entrymultigaap).append(',');
			sb.append("entrycurrency=").append(entrycurrency).append(',');
			sb.append("entrydim1=").append(entrydim1).append(',');
			sb.append("entrydim2=").append(entrydim2).append(',');
			sb.append("entrydim3=").append(entrydim3).append(',');
			sb.append("entrydim4=").append(entrydim4).append(',');
			sb.append("entrydim5=").append(entrydim5).append(',');
			sb.append("entrydim6=").append(entrydim6).append(',');
			sb.append("entrydebit=").append(entrydebit).append(',');
			sb.append("entrycredit=").append(entrycredit).append(',');
			sb.append("entrydebelimval=").append(entrydebelimval).append(',');
			sb.append("entrycreelimval=").append(entrycreelimval);
			return sb.toString();
		}

		@Override
		public BigDecimal getValue() {
			// Example: dc 0 with credit 70 returns -70; the credit must not be null when dc is not
			// 1.
			return dc == 1 ? entrydebit : entrycredit.negate();
		}

		@Override
		public BigDecimal getOCValue() {
			return dc == 1 ? ocmoney : ocmoney.negate();
		}

		@Override
		public void setValue(BigDecimal v) {
			// Writes only the dc side; the other amount is left as it was.
			if (dc == 1) {
				setEntrydebit(v);
			} else {
				setEntrycredit(v);
			}
		}

		/**
		 * Writes the elimination on the dc side and zeroes the other side.
		 */
		public void setElimValue(BigDecimal v) {
			if (dc == 1) {
				setEntrydebelimvalue(v);
				setEntrycreelimvalue(BigDecimal.ZERO);
			} else {
				setEntrydebelimvalue(BigDecimal.ZERO);
				setEntrycreelimvalue(v);
			}
		}

		@Override
		public boolean isAb() {
			return ab;
		}

		public void setAb(boolean ab) {
			this.ab = ab;
		}

		@Override
		public boolean isDi() {
			return di;
		}

		public void setDi(boolean di) {
			this.di = di;
		}

		/**
		 * True when exactly one of isAb and isDc holds.
		 */
		public boolean isAbDc() {
			return isAb() ^ isDc();
		}

		@Override
		public String getGroup() {
			// Recomputed on every call from the outer record's checkconfig. The text between the
			// first and last characters is split on commas without trimming, so "[1,7]" selects
			// slot 7 but "[1, 7]" does not. Slots 1 to 6 are dimensions 1 to 6 and slot 7 is the
			// audit trail; a slot not listed, or holding null, prints a single space. Example:
			// "[1,7]" with dim1 10 and audittrail 5 gives "10& & & & & &5".
			String checkConfig = CheckRecord.this.getCheckconfig();
			Set<String> dimSets = null;
			// A null or empty config, or one of two characters or fewer, gives an empty set, so
			// every slot is a space and all entries share one group.
			if (StringUtils.isEmpty(checkConfig) || checkConfig.length() <= 2) {
				dimSets = new HashSet<>(16);
			} else {
				dimSets = Stream.of(checkConfig.substring(1, checkConfig.length() - 1).split(","))
						.collect(Collectors.toSet());
			}
			StringBuilder sb = new StringBuilder();
			sb.append((getEntrydim1() == null || !dimSets.contains("1")) ? " " : getEntrydim1().toString());
			sb.append('&');
			sb.append((getEntrydim2() == null || !dimSets.contains("2")) ? " " : getEntrydim2().toString());
			sb.append('&');
			sb.append((getEntrydim3() == null || !dimSets.contains("3")) ? " " : getEntrydim3().toString());
			sb.append('&');
			sb.append((getEntrydim4() == null || !dimSets.contains("4")) ? " " : getEntrydim4().toString());
			sb.append('&');
			sb.append((getEntrydim5() == null || !dimSets.contains("5")) ? " " : getEntrydim5().toString());
			sb.append('&');
			sb.append((getEntrydim6() == null || !dimSets.contains("6")) ? " " : getEntrydim6().toString());
			sb.append('&');
			sb.append((getEntryaudittrail() == null || !dimSets.contains("7")) ? " " : getEntryaudittrail().toString());
			return sb.toString();
		}

		@Override
		public boolean isDc() {
			return dc == 1;
		}

		public void setDc(int dc) {
			this.dc = dc;
		}

		@Override
		public int compareTo(Entry o) {
			// Both rows need a sort key set through setSortKey before sorting.
			return getSortKey().compareTo(o.getSortKey());
		}

		public String getSortKey() {
			return sortKey;
		}

		public void setSortKey(String sortKey) {
			this.sortKey = sortKey;
		}

		public String genSortKey() {
			return genSortKey(getGroup());
		}

		/**
		 * Group, then '1' for debit rows, '2' for credit rows or '3' for difference rows, then the
		 * item's seq padded to five digits (empty without an item). Example: a debit row with item
		 * seq 12 gets group + "100012", so within a group debit rows come before credit rows and
		 * difference rows.
		 */
		public String genSortKey(String group) {
			String tmplEntrySeq = tmplEntry == null ? "" : String.format("%05d", tmplEntry.getSeq());
			char seq = isDi() ? '3' : (isDc() ? '1' : '2');
			return group + seq + tmplEntrySeq;
		}

		/**
		 * Builds a new row with a fresh global id that repeats this row's dimensions, accounts,
		 * companies, side flags, diff mode, diff type and OC amount. Conversion figures are
		 * zeroed, paths emptied, seq set to 0 and merge set to false. The sort key is built from
		 * the given group key rather than recomputed.
		 */
		public Entry copyEntity(String groupKey) {
			Entry entry = new Entry();
			entry.setEntrydebelimval(BigDecimal.ZERO);
			entry.setEntrycreelimval(BigDecimal.ZERO);
			// 币种转换字段赋值
			entry.setMyecmoney(BigDecimal.ZERO);
			entry.setOpecmoney(BigDecimal.ZERO);
			entry.setMycvtpath("");
			entry.setOpcvtpath("");
			entry.setMyrate(BigDecimal.ZERO);
			entry.setOprate(BigDecimal.ZERO);
			entry.setMycvtmoney(BigDecimal.ZERO);
			entry.setOpcvtmoney(BigDecimal.ZERO);
			entry.setCvtdifmoney(BigDecimal.ZERO);
			entry.setMyaccount(myaccount);
			entry.setOpaccount(opaccount);
			entry.setTmplEntry(tmplEntry);
			entry.setId(GlobalIdUtil.genGlobalLongId());
			entry.setSeq(0);
			entry.setEntrymodel(entrymodel);
			entry.setAccountdc(accountdc);
			entry.setEntryscene(entryscene);
			entry.setEntryyear(entryyear);
			entry.setEntryperiod(entryperiod);
			entry.setEntryprocess(entryprocess);
			entry.setEntryaudittrail(entryaudittrail);
			entry.setEntryorg(entryorg);
			entry.setEntrycompany(entrycompany);
			entry.setEntrydebitaccout(entrydebitaccout);
			entry.setEntrycreditaccout(entrycreditaccout);
			entry.setEntrychangetype(entrychangetype);
			entry.setEntrymultigaap(entrymultigaap);
			entry.setEntrycurrency(entrycurrency);
			entry.setEntrydim1(entrydim1);
			entry.setEntrydim2(entrydim2);
			entry.setEntrydim3(entrydim3);
			entry.setEntrydim4(entrydim4);
			entry.setEntrydim5(entrydim5);
			entry.setEntrydim6(entrydim6);
			entry.setEntrydebit(entrydebit);
			entry.setEntrycredit(entrycredit);
			entry.setEntrydebelimvalue(entrydebelimval);
			entry.setEntrycreelimvalue(entrycreelimval);
			entry.setEntrymycompany(entrymycompany);
			entry.setEntryorgnumber(entryorgnumber);
			entry.setEntrymycompanynumber(entrymycompanynumber);
			entry.setEntrycompanynumber(entrycompanynumber);
			entry.setEntrydatasort(entrydatasort);
			entry.setMerge(false);
			entry.setValue(BigDecimal.ZERO);
			entry.setElimValue(BigDecimal.ZERO);
			entry.setAb(ab);
			entry.setDi(di);
			entry.setDc(dc);
			entry.setSortKey(entry.genSortKey(groupKey));
			entry.setEntryDiffMode(entryDiffMode);
			entry.setDiffType(diffType);
			entry.setOcmoney(ocmoney);
			return entry;
		}

	}

}
