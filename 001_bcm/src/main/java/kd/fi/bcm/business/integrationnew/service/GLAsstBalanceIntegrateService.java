/*
 * Matches assist-balance ledger rows against mapped rows and turns each matched row into a value
 * item in the context's result map. For each row, detailMatch first runs the source filters. Rows
 * whose mapping has more than two source items are then checked against the row's parsed assist
 * group. Any other row gets a value built from its follow-value mappings. getServiceMappedGroup
 * decides which mapped rows reach this path, and getDataProvider supplies the rows.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLAsstBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceRowImpl;

public class GLAsstBalanceIntegrateService extends AbstractGLBalanceIntegrateService{

	public GLAsstBalanceIntegrateService(IIntegrateContext ctx) {
		super(ctx);
	}

    @Override
    protected void detailMatch(GLBalanceRowImpl.RealRow resultRow, MappedRow mappedRow) {
        // The single-element arrays let the lambdas below change the match flag and record the
        // change type. Once the flag turns false it stays false for the rest of the row.
        boolean flag[] = new boolean[] { true };
        String changeType[] = new String[1];
        matchCommonItem(resultRow, mappedRow, flag, changeType);
        // A value is produced only when every filter passed and an AccessType mapping named the
        // amount column. The branch size mirrors getServiceMappedGroup, which never passes rows
        // with exactly two source items.
        if (flag[0] && changeType.length > 0 && StringUtils.isNotEmpty(changeType[0])) {
            if (mappedRow.getSrcMapped().size() > 2) {
                matchICItem(resultRow, mappedRow, flag, changeType);
            } else {
                geneDefaultValueItem(resultRow, mappedRow, changeType);
            }
        }
    }

	/**
	 * Reuses the ValueList already stored for this mapped row, or creates and stores one, so
	 * several matched ledger rows add to the same list.
	 */
	private void geneDefaultValueItem(GLBalanceRowImpl.RealRow resultRow, MappedRow mappedRow, String changeType[]) {
		Map<MappedRow, ValueList> result = this._ctx.getResult();
		ValueList valueList = result.get(mappedRow);
		if(valueList == null) {
			valueList = new ValueList();
			result.put(mappedRow, valueList);
		}
		ValueItem valueItem = new ValueItem();
		valueList.addValue(valueItem);
		// Only follow-value source items put a member on the item, and each uses its own mapped
		// number.
		mappedRow.srcMappediterator().forEachRemaining(v -> {
			MappedSourceItem mappedDim = v.getValue();
			if(mappedDim.isFollowValue()) {
				valueItem.addMappedMemb(mappedDim.getMappedDim(), mappedDim.getNumber());
			}
		});
		// The AccessType number chosen in matchCommonItem names the amount column. Negated
		// mappings multiply it by the inherited negtiveOne.
		BigDecimal amount = (BigDecimal) resultRow.get(changeType[0]);
		if(mappedRow.isNegate()) {
			valueItem.setValue(amount.multiply(negtiveOne));
		}else {
			valueItem.setValue(amount);
		}
	}

	private void matchICItem(GLBalanceRowImpl.RealRow resultRow, MappedRow mappedRow, boolean flag[], String changeType[]) {
        Map<String, String> assts = new HashMap<>();
        getAsstGRP(resultRow, assts);
        matchAssetGRP(mappedRow, flag, assts);
        if (flag[0]) {
            generateGRPValueItem(resultRow, mappedRow, changeType, assts);
        }
    }

    /**
     * Builds the value item like geneDefaultValueItem, except that member numbers come from the
     * assist group.
     */
    private void generateGRPValueItem(GLBalanceRowImpl.RealRow resultRow, MappedRow mappedRow, String changeType[], Map<String, String> assts) {
        Map<MappedRow, ValueList> result = this._ctx.getResult();
        ValueList valueList = result.get(mappedRow);
        if(valueList == null) {
            valueList = new ValueList();
            result.put(mappedRow, valueList);
        }
        ValueItem valueItem = new ValueItem();
        valueList.addValue(valueItem);
        mappedRow.srcMappediterator().forEachRemaining(v -> {
            MappedSourceItem mappedItem = v.getValue();
            if(mappedItem.isFollowValue()) {
                MappedDimItem mappedDim = mappedItem.getMappedDim();
                // The assist map is keyed by assist type, looked up here by the mapped dimension's
                // number. If nothing is found, the source item's own number is used. When both are
                // empty, that dimension is left off the item.
                String membNum = assts.get(mappedDim.getNumber());
                if(StringUtils.isEmpty(membNum)) {
                    membNum = mappedItem.getNumber();
                }
                if(!StringUtils.isEmpty(membNum)) {
                    valueItem.addMappedMemb(mappedDim, membNum);
                }
            }
        });
        BigDecimal amount = (BigDecimal) resultRow.get(changeType[0]);
        if(mappedRow.isNegate()) {
            valueItem.setValue(amount.multiply(negtiveOne));
        }else {
            valueItem.setValue(amount);
        }
    }

    /**
     * Only fixed (non-follow-value) source items are checked, other than Account and AccessType.
     * The first mismatch clears the flag and stops further checks.
     */
    private void matchAssetGRP(MappedRow mappedRow, boolean[] flag, Map<String, String> assts) {
        Map<String, MappedSourceItem> srcMapped = mappedRow.getSrcMapped();
        srcMapped.forEach((sk, sv) -> {
            if (flag[0] && !sk.equalsIgnoreCase("Account") && !sk.equalsIgnoreCase("AccessType") && !sv.isFollowValue()) {
                String assitNumber = assts.get(sk);
                
                // A type missing from the assist map gives null, which fails the match. For
                // example, "1001!01" matches the assist number "1001.01".
                String number = sv.getNumber().replaceAll("!", ".");
                flag[0] = number.equals(assitNumber);
            }
        });
    }

    // Parses "type_!...:number_!...;" pairs of the assist group into type -> number
    private void getAsstGRP(GLBalanceRowImpl.RealRow resultRow, Map<String, String> assts) {
        // For example, "A_!x:101_!y;B_!z:202_!w;" becomes {A=101, B=202}. If a type repeats, the
        // later pair overwrites the earlier one.
        String asst = (String) resultRow.get("assistgrpid");
        if (!StringUtils.isEmpty(asst) && asst.contains("_!")) {
            if (asst.endsWith(";")) {
                asst = asst.substring(0, asst.length() - 1);
            }
            Stream.of(asst.split(";")).forEach(e -> {
                String[] pairs = e.split(":");
                assts.put(pairs[0].split("_!")[0], pairs[1].split("_!")[0]);
            });
        }
    }
    
	/**
	 * Every source item is filtered against the row column named by its mapped key. An empty
	 * column counts as a pass.
	 */
	private void matchCommonItem(GLBalanceRowImpl.RealRow resultRow, MappedRow mappedRow, boolean flag[], String changeType[]) {
		mappedRow.srcMappediterator().forEachRemaining(s -> {
			if(flag[0]) {
				MappedSourceItem value = s.getValue();
				String mappedKey = value.getMappedDim().getMappedKey();
				// The AccessType number is recorded whether or not its filter matches. That number
				// names the amount column read later.
				if("AccessType".equalsIgnoreCase(mappedKey)) {
					changeType[0] = value.getNumber();
				}
				String val = (String) resultRow.get(mappedKey);
				if(!StringUtils.isEmpty(val)) {
					IFilter<String> filter = FilterFactory.getFilter(value, this._ctx);
					flag[0] = filter.isMatched(value, val, this._ctx);
				}
			}
		});
	}

	@Override
	protected IDataProvider<IDataSet<IRow>> getDataProvider() {
		return new GLAsstBalanceDataProvider(this._ctx);
	}

	@Override
	public List<MappedGroup> getServiceMappedGroup() {
		
		// A null or empty combined list gives an empty result.
		List<MappedGroup> combineMappedGroup = this._ctx.getCombineMappedGroup();
		List<MappedGroup> result = new ArrayList<>();
		if(combineMappedGroup !=null && combineMappedGroup.size() > 0) {
			combineMappedGroup.forEach(group -> {
				MappedGroup gtemp = new MappedGroup();
				group.forEach(row ->{
					// Rows with exactly two source items are left out. Groups with no rows left
					// are dropped.
					if(row.getSrcMapped().size() !=2){
			            gtemp.addMappedRow(row);
			        }
				});
				if(gtemp.rowSize() > 0){
					result.add(gtemp);
				}
			});
		}
		
		return result;
	}

}
