package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements  IIncreaseReportTab, IActiveReportTab ,BeforeF7SelectListener {

	private ReportCacheService cacheService;

	private ReportTabManager manager ;

	private boolean isMockCreateNewData = false;

	private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	private Map<String, Set<String>> inScopeMember ;

	private List<Integer> updateenumindex;

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// The float display pattern is shifted by one so that 0 can mean "no pattern". For
		// example, a pattern with ordinal 2 is passed on as 3.
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel() , arg.getR() , arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern  = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel() , arg.getR() , arg.getC());
		int ordinal = pattern == null ?0 : pattern.ordinal()+1;
		// A cell inside a floating inner-line setting takes the pick as a dimension member. Any
		// other cell stores the picked name as a plain value.
		if(innerInfo != null && innerInfo.length!=0  ){
			// Keeps the member numbers the cell held before this pick. controlFloatStyle later
			// compares locked cells against them.
			List<String> numbers = new ArrayList<>(16);
			Cell  cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
			List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
			if(memberFromUserObject !=  null ){
				for(IDimMember m:memberFromUserObject){
					if(m!= null){
						numbers.add(m.getNumber());
					}
				}
			}
			if(StringUtils.isEmpty(arg.getNumber())){
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
			}else {
				// Only the dimension of the first inner info is used, even when several are
				// configured.
				QFilter numberFilter = new QFilter("number","=", innerInfo[0].getDimension().getNumber());
				DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel" , new QFilter[]{getQFilterByModelID() , numberFilter});
				IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
				IDimMember member = new DimMember(arg.getName(),arg.getNumber(),arg.getName(),dimension);
				// Members are cleared before the add, so the cell ends up holding exactly the one
				// picked member.
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
			}
			invokeJsupdateCellValues(arg.getR(),arg.getC(), ordinal);
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel() ,arg.getR(),arg.getC());
			// Clearing the pick also clears the dependent cells, starting from the selector start
			// cell.
			if (arg.getName().isEmpty()) {
				List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, getSelectorStartRow(), getSelectorStartCol(),true,true,true);
				if(cells.size()>0){
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report", Lists.newArrayList(cells));
				}
			}
            TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), arg.getR(), arg.getC(), null, false, true);
			//设置枚举列
			setEnumStyle(arg, ps);
			RangeModel rangeModel;
			// A horizontal float takes its effective range from the column, and a vertical float
			// takes it from the row.
			if (isDirectHoriz()) {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));
			} else {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
			}
			controlFloatStyle(numbers, rangeModel);

			// The pending update commands go to the client in one call. The model is cached
			// afterwards so the server copy matches what the client was sent.
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),getSpreadKey(), commands);
			cacheSpreadModel();
		}else{
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
			// The name is first tried as a number. Text that cannot be parsed falls into the catch
			// and is stored as text. For example, "12.50" becomes a BigDecimal and "Cash" stays a
			// string.
			try {
				BigDecimal va = new BigDecimal(arg.getName());
				if (cell.setValue(va)){
					setModified(true);
				}
			}catch (Exception e){
				cell.setValue(arg.getName());
				PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(arg.getR(), arg.getC());
				if(posInfo != null && posInfo.getExtendInfo() != null){
					String dimNumber = getExtColNumber(arg.getR(), arg.getC());

					// Only float dims whose number equals the extension column's number trigger
					// the fill-back. The fill-back runs once for each matching dim.
					for(FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()){
						if(!floatdim.getDimension().getNumber().equals(dimNumber)){
							continue;
						}
						ListSelectedRowCollection resulst = new ListSelectedRowCollection();
						// arg.getId() must parse as a long. Otherwise the NumberFormatException is
						// thrown from inside this catch block.
						ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
						selectedRow.setName(arg.getName());
						selectedRow.setNumber(arg.getNumber());
						resulst.add(selectedRow);
						fillF7callBack(false , resulst);
					}
				}
			}
			// The cell is flagged as changed on both the numeric and the text path.
			cell.setChangeVal(true);
			cacheSpreadModel();
			invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(),arg.getC(), cell.getValue())));
		}
	}

	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps) {
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null, Collections.singletonList(arg.getC()), ps.getAreaRange());
		} else {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null, ps.getAreaRange());
		}
	}

	public boolean isUsageQueryTemplate() {
		return TemplateUsageEnum.FORQUERY.getValue().equals(getTemplateModel().getUsage());

	}
	public boolean isOnlyReadTemplate() {
		return getTemplateModel().getIsOnlyRead();
	}

	/**
	 * Returns true for non-leaf members and for label-storage members. A member not found in the
	 * cache returns false.
	 */
	public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
		String dimNumber = iDimMember.getDimension().getNumber();
		String number = iDimMember.getNumber();
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(),dimNumber, number);
		if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
		}
		return false;
	}

	/**
	 * Page members are put after viewpoint members, so a page member overrides a viewpoint member
	 * of the same dimension. Members with no tree node are skipped.
	 */
	public Map<String,Pair<Long, String>> getPageViewMember(){
		String modelNum =MemberReader.findModelNumberById( getModelId());
		Map<String,Pair<Long, String>> map = new HashMap<>(16);
		getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e->{
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum,dimNum, number);
			if(numberTreeNode !=null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});

		getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e->{
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum,dimNum, number);
			if(numberTreeNode !=null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		return map;
	}

	/**
	 * statusControl(false) returns the lockable cells, keyed as "row:<r>col:<c>".
	 */
	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		reportStyleHandle.setRangeModel(rangeModel);
		Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false);
		clearNeedToLockCell(map, numbers);
	}

	/**
	 * 清除浮动维被锁定的单元格
	 */
	private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers) {
		// A null list clears nothing. An empty list clears every locked, changed data cell.
		if(numbers!=null) {
			getEffectiveSheet().iteratorCells(cell -> {
				if (cell.isMdDataDomain()) {
					// This key must match the format returned by statusControl. For example, row
					// 3, col 5 gives "row:3col:5".
					String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
					if (map.containsKey(keyMap) && cell.isChangeVal()) {
						List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						List<String> cellNumbers = new ArrayList<>(10);
						if (memberFromUserObject != null) {
							for (IDimMember m : memberFromUserObject) {
								if (m != null) {
									cellNumbers.add(m.getNumber());
								}
							}
						}
						// A locked, changed cell keeps its value only if exactly one member was
						// picked before and the cell still carries it. For example, [A] against
						// [A,B] is kept, while [A,B] against anything is cleared.
						if (numbers.size() != 1 || !cellNumbers.contains(numbers.get(0))) {
							mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
						}
					}
				}
			});
		}

	}

	/**
	 * Parses the text typed into a float cell into dimension members, then pushes the display text
	 * or the clears to the client.
	 */
	private void handleUpdateValueEvent(Cell cell) {
		boolean isOnRowOrColSetting = true;
		BasePointInnerLineInfo[] innerInfo  = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel() , cell.getRow() , cell.getCol());
		PositionInfo positionInfo = getSpreadModel().getInAreaPositionByXY(cell.getRow(),cell.getCol());
		if( positionInfo != null && positionInfo.getExtendInfo() != null || innerInfo != null && innerInfo.length != 0 ){
			// Members and flags are reset before parsing, so a failed parse leaves no stale member
			// behind.
			cell.clearMembersOfUserObject();
			cell.setUserObject("floatmember",false);
			cell.removeUserObject("entity");
			String input = cell.getValue() == null ? "" : cell.getValue().toString();
			boolean isValidate = true;
			boolean isExtArea = false;
			if(isOnRowOrColSetting){
				String[] membArrs = RegexUtils.resolveInput(input);
				Recorder<String[]> entitys = new Recorder(new String[innerInfo.length]);
				Recorder<String[]> dimNums = new Recorder(new String[innerInfo.length]);
				for(int i =0 ; i<innerInfo.length ; i++){
					dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
					entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
				}
				// In an extension area, the single dimension is read from the header row just
				// above the area, which is the area's Y start minus 1.
				if (positionInfo != null && positionInfo.getExtendInfo() != null) {
					RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
					int headRow = rangeModel.getY_start() -1;
					String dimNum = getEffectiveSheet().getCell(headRow,cell.getCol()).getEXTColNumber();
					dimNums.setRecord(new String[]{dimNum});
					entitys.setRecord(new String[]{DimEntityNumEnum.getEntieyNumByNumber(dimNum)});
				}
				// Structured input needs one segment per dimension.
				if(entitys.getRecord().length > 0 && membArrs.length > 0 && entitys.getRecord().length == membArrs.length && StringUtils.isNotEmpty(input)&& RegexUtils.isMatches(input) ){
					int idx =0;
					for(String entity : entitys.getRecord()){
						String combine = membArrs[idx++];
						// In each segment, the text before '!' is the dimension name and the text
						// between '!' and the first '|' is the member name. For example,
						// "Account!Cash|x" looks up "Account" and "Cash". The loop stops at the
						// first failure.
						isValidate = buildDimMemberGroup(()-> new QFilter("name","=", combine.split("!")[0]).and(getQFilterByModelID()),()-> new QFilter("name","=",combine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),entity ,cell) ;
						if(!isValidate){
							break;
						}

					}
				}else{
					//行列指定浮动效验
					if(entitys.getRecord().length >=1 && StringUtils.isNotEmpty(input)&& !RegexUtils.isMatches(input) ) {
						// This pattern accepts one or more "dim!code|name" segments joined by ';',
						// optionally wrapped in brackets.
						String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
						if (entitys.getRecord().length == 1) {
							// Everything from the first '|' on is dropped. For example,
							// "Cash|note" becomes "Cash".
							String input1 = input.indexOf('|') != -1 ? input.substring(0, input.indexOf('|')) : input;
							if (innerInfo.length > 0) {
								isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember, dimNums.getRecord()[0], input1, cell, getModelId(), innerInfo[0], new ArrayList<>());
							} else {
								isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, dimNums.getRecord()[0], input1, cell, getModelId(), new ArrayList<>());
								isExtArea = true;
								isOnRowOrColSetting = false;
							}
						} else if (Pattern.matches(moreDimension, input)) {
							String[] input2 = input.split(";");
							// Segments are matched by position: segment i is looked up in
							// dimension dimNums[i] by member name or number. A count mismatch
							// makes the input invalid.
							if (input2.length == entitys.getRecord().length) {
								for (int i = 0; i < input2.length; i++) {
									String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
									String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0, nodimen.indexOf('|')) : nodimen;
									// A copy of i is needed because the lambda captures only
									// effectively final variables.
									int ii = i;
									// The && short-circuits, so lookups stop after the first
									// failure. Members added by earlier segments stay on the cell.
									isValidate = isValidate && buildDimMemberGroup(()-> new QFilter("number","=",dimNums.getRecord()[ii]).and(getQFilterByModelID()),(()-> new QFilter("name","=",temp).or(new QFilter("number","=",temp)).and(getQFilterByModelID())), entitys.getRecord()[ii], cell);
								}
							}else{
								isValidate = false;
							}
						}else{
							isValidate = false;
						}
					}else {
						isValidate = false;
					}
				}
			}
			// On invalid input, the value is cleared on both the server cell and the client.
			if (!isValidate){
				cell.setValue(null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), null)));
			}else{
				PositionInfo.FloatMemDisplayPattern pattern  = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel() , cell.getRow(), cell.getCol());
				int ordinal = pattern == null ?0 : pattern.ordinal()+1;
				PositionInfo ps = getSpreadModel().getInAreaPositionByXY(cell.getRow(),cell.getCol());
				// In an extension area, the display text is sent only for columns that have
				// extension float dim info.
				if(!isExtArea|| getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol())){
					mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), cell.displayDimMsg(ordinal))));
				}
				// Outside an extension area, a cell that resolved no member loses its value.
				if(cell.getMemberFromUserObject()==null && !isExtArea){
					cell.setValue(null);
				}
			}
			// When the value is cleared, formulas starting with "acct" are kept and all others are
			// removed.
			if(cell.getValue()==null && cell.getFormula()!=null  && !cell.getFormula().startsWith("acct") ){
				cell.setFormula(null);
			}
			if(isOnRowOrColSetting){
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread , cell.getRow(),cell.getCol());
				if (cell.getValue() == null) {
					if(positionInfo!=null && positionInfo.getExtendInfo() != null) {
						collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol());
					}else{
						collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol());
					}
				}

				//设置浮动内维父节点提醒
				cacheOrgNum();
                TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol(), null, false, true);

				boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result , null);
				if (cell.getValue() == null) {
					if(positionInfo!=null && positionInfo.getExtendInfo() != null) {
						List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol(),false,!unleaf,true);
						mergeInvokeUpdateValueCommands(delcells);
					}else{
						List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol(),false,!unleaf,true);
						mergeInvokeUpdateValueCommands(delcells);
					}
				}
				if(ps!=null){
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
				}
			}
		}else{
			isOnRowOrColSetting = false;
			Variant val = cell.getVariant();
			// For a cell outside any float area, only a null or empty value is echoed back to the
			// client.
			if(val.isNull() || val.isEmpty()){
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), cell.getValue())));
			}
		}
	}

	/**
	 * Returns true only when the dimension filter matches exactly one row and the member filter
	 * matches exactly one row within that dimension. Zero or several matches clear every member on
	 * the cell.
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter > dimFilter,Supplier<QFilter> membFilter,String entityNum,Cell cell){
		boolean isValidate =true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
		if(dimDyna ==null || dimDyna.length !=1){
			isValidate = false;
			cell.clearMembersOfUserObject();
		}else{
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name", new QFilter[]{membFilter.get(), new QFilter("dimension.id","=",dimDyna[0].get("id"))});
			if(membDyna ==null || membDyna.length !=1 ){
				isValidate = false;
				cell.clearMembersOfUserObject();
			}else {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			}
		}
		return  isValidate;
	}

	protected void setMockCreateNewData(boolean isMock){
		this.isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData(){
		return this.isMockCreateNewData;
	}

	/**
	 * 获取当前页签的模版模型
	 */
	@Override
	public TemplateModel getTemplateModel() {
        // The template is loaded once from the current tab and then reused.
        if (template == null) {
			template = getCurrentTabModel().getTemplateModel();
		}
		return template;
	}

    @Override
    public SpreadManager getSpreadModel() {
		if (spread == null) {
            spread = getCurrentTabModel().getSpreadModel();
			// The filter is initialised only on first load.
			initSpreadFilter(spread);
        }
        return spread;
    }

	protected ReportTabManager getReportTabInfoManager() {
		if (manager != null) {
			return manager;
		}else{
			// The cached manager is reused. When the cache has none, a new manager is created and
			// kept only in this field.
			if ((manager = cacheService.getReportTabInfoManager()) == null)
				manager = new ReportTabManager();
		}
		return manager;
	}

}
