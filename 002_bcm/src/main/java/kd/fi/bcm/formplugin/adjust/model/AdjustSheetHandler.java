/*
 * Builds and edits an adjustment spreadsheet in two places at once: the server-side spread model
 * held by the SpreadManager (always sheet 0), and the browser spread control named by spreadkey.
 * Every edit changes the model at once but only records the matching client command in one of four
 * pending buffers: column inserts, a queue of style, lock, width and visibility actions keyed by
 * client method name, and per-cell value and formula maps. Nothing reaches the client until
 * invokeCommands flushes the buffers in a fixed order and empties them. The indexMap links an
 * entity sign or dimension number to its column, and new columns are placed by reading it.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class AdjustSheetHandler {
	
	/**
	 * Names the client spread control; every client call made by the flush methods passes it.
	 */
	private final String spreadkey;
	
	private final IFormView view;
	
	private final SpreadManager spreadManager;
	
	private final AdjustModel adjust;
	
	/**
	 * Maps an entity sign or dimension number to its column index; addColumn adds entries and
	 * getCurrentMaxCol reads the largest value.
	 */
	private final Map<String, Integer> indexMap;
	
	/**
	 * Set by any flush step that actually sent something, and cleared again by invokeCommands once
	 * it has reported that.
	 */
	private boolean needInvoke = false;
	
	/**
	 * Column indexes whose insertion must still be sent to the client, in the order they were
	 * queued.
	 */
	private final List<Integer> insertColList =  new ArrayList<>( 10 );
	
	/**
	 * Pending client actions keyed by method name; each key holds a list of parameter maps, and
	 * since LinkedHashMap keeps the order in which keys were first added, methods are replayed in
	 * that order.
	 */
	private final Map<String, List<Object>> commonActionQuene = new LinkedHashMap<>( 50 );
	
	/**
	 * Pending client value updates keyed by the position string from ExcelUtils.xy2Pos; a second
	 * write to the same cell replaces the first, so only the latest value is sent.
	 */
	private final Map<String, Object> toUpValueMap = new HashMap<>( 60 );
	
	/**
	 * Pending client formula updates, keyed and overwritten the same way as toUpValueMap.
	 */
	private final Map<String, Object> toUpFormulaMap = new HashMap<>( 60 );
	
	/**
	 * Base row count; getMaxRow adds 200 to it to size column-wide style, lock and F7 ranges.
	 */
	private int maxRow = 0;
	
	public AdjustSheetHandler( IFormView view, AdjustModel adjust, SpreadManager spreadManager, String spreadkey) {
		this.spreadManager = spreadManager;
		this.spreadkey = spreadkey;
		this.adjust = adjust;

		this.indexMap = AdjustModelUtil.createOrGetIndexMap( spreadManager.getBook().getSheet( 0 ) );
		this.view= view;
	}
	
	public boolean invokeCommands() {
		return this.invokeCommands( true );
	}

	/**
	 * Flushes column inserts first, then queued actions, then formulas and values, so later
	 * commands refer to columns that already exist on the client. Only when at least one step sent
	 * something does it store the serialized spread manager in the page cache under
	 * KEY_SPREAD_MODEL (if needCache is true) and return true; with all buffers empty it returns
	 * false and caches nothing.
	 */
	public boolean invokeCommands(Boolean needCache) {
		invokeAskExcuteCommand();
		invokeCommonCommand();
		invokeUpdateCellCommand();
		if ( needInvoke ) {
			if (needCache) {
				this.view.getPageCache().put( "KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized( getSpreadManager() ) );
			}
			setNeedInvoke( false );
			return true;
		}
		return false;
	}

	/**
	 * Sends all queued column indexes in one insert call as the "data" list, copied into a new
	 * list so that clearing insertColList afterwards does not empty what was sent.
	 */
	private void invokeAskExcuteCommand() {
		IClientViewProxy clientViewProxy = view.getService( IClientViewProxy.class );
		if( insertColList.size()>0 ) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put( "data", new ArrayList<>( insertColList ) );
			SpreadClientInvoker.invokeInsertCol( clientViewProxy, this.spreadkey,  map );
			insertColList.clear();
			setNeedInvoke( true);
		}
	}
	
	private void invokeCommonCommand() {
		IClientViewProxy clientViewProxy = view.getService( IClientViewProxy.class );
		if( commonActionQuene.size()>0 ) {
			commonActionQuene.forEach( (methodname, parameters) -> {
				// These four methods take one parameter map per client call, so each queued entry
				// is sent on its own; every other method, such as cell style or lock, gets its
				// whole list of entries in a single call.
				if ( SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k().equals( methodname ) ||
						SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k().equals( methodname ) ||
						SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k().equals( methodname ) ||
						SpreadProperties.ResetCellMethod.RESETCELL.k().equals( methodname ) ){
					
					parameters.forEach(
							parameter ->
							SpreadClientInvoker.invokeMethod( clientViewProxy, methodname, this.spreadkey, parameter )
							);
				} else {
					SpreadClientInvoker.invokeMethod( clientViewProxy, methodname, this.spreadkey, parameters );
				}
			} );
			
			commonActionQuene.clear();
			setNeedInvoke( true);
		}
	}
	
	
	/**
	 * Formulas are sent before values, each cell position string is turned back into a Point, and
	 * y (the row) is passed ahead of x (the column), matching how setFormula and setCellValue
	 * built the key from column then row.
	 */
	private void invokeUpdateCellCommand() {
		IClientViewProxy clientViewProxy = view.getService( IClientViewProxy.class );
		if( toUpFormulaMap.size()>0 ) {
			SpreadClientInvoker.invokeSetFormulaMethod( clientViewProxy, this.spreadkey,
					toUpFormulaMap.entrySet().stream().map( p -> {
						Point point = ExcelUtils.pos2Point( p.getKey() );
						return SpreadEasyInvoker.packedFormulaCellMap( point.y, point.x, p.getValue() );
					}).collect( Collectors.toList() ) );
			toUpFormulaMap.clear();
			setNeedInvoke( true);
		}
		if ( toUpValueMap.size()>0) {
			SpreadClientInvoker.invokeUpdataValueMethod( clientViewProxy, this.spreadkey,
					toUpValueMap.entrySet().stream().map( p -> {
						Point point = ExcelUtils.pos2Point( p.getKey() );
						return AdjustModelUtil.packedUpdateCellMap( point.y, point.x, p.getValue() );
					}).collect( Collectors.toList() ) );
			toUpValueMap.clear();
			setNeedInvoke( true);
		}
	}

	/**
	 * Reads from the server model, not the client. A null value returns null; String uses
	 * toString; Integer parses the text, so a value such as "1.5" throws NumberFormatException;
	 * Double takes doubleValue from a BigDecimal or else uses InvestUtils; BigDecimal converts
	 * only when the value is not one already. Any other class is cast unchanged, so a type
	 * mismatch throws ClassCastException.
	 */
	public <T> T getCellValue(int r, int c, Class<T> clazz) {
		Object value = getEffectSheet().getCell( r, c ).getValue();
		if(value==null){
			return null;
		}
		if (clazz == String.class) {
			value = value.toString();
		} else if (clazz == Integer.class) {
			value = Integer.parseInt(value.toString());
		} else if (clazz == Double.class) {
			if(value instanceof BigDecimal){
				value = ((BigDecimal) value).doubleValue();
			} else {
				value = InvestUtils.convertToDouble( value );
			}

		}else if (clazz == BigDecimal.class && !( value instanceof BigDecimal )) {
			value = InvestUtils.convertToBigDecimal( value );
		}
		// Re-checked because the InvestUtils conversions may yield null.
		return value==null ? null: clazz.cast(value);
	}

    /**
     * Writes the formula to the model cell and queues it for the client under the same position
     * key the value map uses.
     */
    public void setFormula(int r, int c, String formulaStr) {
		getEffectSheet().getCell( r, c ).setFormula( formulaStr );
		toUpFormulaMap.put( ExcelUtils.xy2Pos( c, r ), formulaStr );
    }

	
	public Cell setCellValue( Integer row, Integer col, Object value) {
		return setCellValue( row, col, value, false );
	}
	
	/**
	 * Returns null without doing anything if row or col is null. When isOnlyChangeFront is true
	 * the model is left alone and only the client update and alignment are queued. Otherwise a
	 * null value clears both the cell value and its "realvalue" user object, and a BigDecimal
	 * equal to zero is turned into null, so 0 or 0.00 shows as an empty cell on both sides.
	 */
	public Cell setCellValue( Integer row, Integer col, Object value, Boolean isOnlyChangeFront) {
		if ( row == null || col == null ) {
			return null;
		}
		
		Cell selectCell = getEffectSheet().getCell( row, col );
		if ( !isOnlyChangeFront ) {
			if ( value == null ) {
				selectCell.setValue( null );
				selectCell.removeUserObject( "realvalue" );
			} else if ( value instanceof BigDecimal ) {
				if ( BigDecimal.ZERO.compareTo( (BigDecimal) value ) == 0 ) {
					value = null;
				}
				AdjustModelUtil.setBigDecimalValue( selectCell, (BigDecimal) value );
			} else {
				selectCell.setValue( value );
			}
		}
		
		
		// Queued after any zero-to-null change, so the client receives the same value the model
		// holds.
		toUpValueMap.put( ExcelUtils.xy2Pos( col, row ), value );
		// Every cell write also queues a one-cell style action with horizontal align 0, so each
		// write adds one entry to the SETCELLSTYLE list.
		setAlign( row, 1, col, 1, 0 );
		return selectCell;
	}

	/**
	 * Queues a cell style action for a block starting at row r and column col, spanning rc rows
	 * and cc columns; for example setAlign(3, 1, 5, 1, 0) covers only cell (3, 5).
	 */
	public void setAlign(int r, int rc, int col, int cc, int horizontalAlign){
		Map<String,Object> features = new HashMap<>( 16 );
		List<Map<String, Object>> rangeList = new ArrayList<>( 10 );
		Map<String,Object> rangeMap = new HashMap<>( 16 );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.R.k(), r);
		rangeMap.put( SpreadProperties.SetCellStyleMethod.C.k(), col );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.RC.k(), rc );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.CC.k(), cc);
		rangeList.add( rangeMap );
		Map<String,Object> styleMap = new HashMap<>( 16 );
		styleMap.put( SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), horizontalAlign );

		features.put( SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList );
		features.put( SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap );
		joinActionQuene( SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), features );
	}

	/**
	 * Finds the column from indexMap by entitysign and returns null if it is not mapped. Without a
	 * dimension the value is written as is; with one, the value must be a Long member id, which is
	 * unboxed to look up the member.
	 */
	public Cell setCellValue(int row, String entitysign, Dimension dimension, Object value, Map<String, Object> userObject) {
		Integer col = getIndexMap().get( entitysign );
		return col != null ? ( dimension == null ? setCellValue( row, col, value )
				: setDimensionCellValue( row, col, dimension, (Long) value, userObject ) ) : null;
	}
	
	/**
	 * Looks up the member by model id, member entity number and id, and writes "name|number" as
	 * the visible text; a member named Cash with number 1001 shows as "Cash|1001". The cell's
	 * dimensions are replaced by this one dimension.
	 */
	public Cell setDimensionCellValue(int row, int col, Dimension dimension, long memberid, Map<String, Object> userObject) {
		IDNumberTreeNode treeNode = MemberReader.findMemberById( getAdjust().getModelId(), dimension.getMemberEntityNumber(), memberid );
		Cell dimCell = setCellValue( row, col, treeNode.getName() + "|" + treeNode.getNumber() );
		dimCell.getDimensions().clear();
		dimCell.addDimension( ObjectConvertUtils.toIDimension( dimension ) );
		if ( userObject != null ) {
			// Caller entries go in first, so the fixed keys set below overwrite any caller entries
			// with the same names.
			userObject.forEach( dimCell::setUserObject );
		}
		dimCell.setUserObject( "entitysign", dimension.getMemberEntityNumber() );
		dimCell.setUserObject( "membid", treeNode.getId() );
		dimCell.setUserObject( "membname", treeNode.getName() );
		dimCell.setUserObject( "membnumber", treeNode.getNumber() );
		dimCell.setUserObject( "isleaf", treeNode.isLeaf() );
		dimCell.addDim2UserObject( new DimMember(treeNode.getName(), treeNode.getNumber(), null, ObjectConvertUtils.toIDimension( dimension )) );
		// Only account tree members carry the debit/credit direction, and only entity tree members
		// carry the long number; other trees get no extra key.
		switch ( dimension.getMemberEntityNumber() ) {
		case "bcm_accountmembertree":
			dimCell.setUserObject( "drcrdirect", treeNode.getProperty("drcrdirect") );
			break;
		case "bcm_entitymembertree":
			dimCell.setUserObject( "longnumber", treeNode.getLongNumber() );
			break;
		default:
			break;
		}
		return dimCell;
	}

	/**
	 * Returns the organisation's base currency number unless a currency change record covers
	 * periodLastDate. A record matches when its effective time is at or before that date and it
	 * has no expiry, or its expiry is at or after that date; both ends count, so a record running
	 * from time 100 to 200 matches a period ending at 200. When several records match, the first
	 * in collection order wins.
	 */
	public static String resolveEc(DynamicObject orgMember, Date periodLastDate){
		String currencyNumber = orgMember.getString("currency.number");// 本位币
		if(periodLastDate==null){
			return currencyNumber;// 返回本位币
		}
		DynamicObjectCollection currencychangerds = orgMember.getDynamicObjectCollection( "currencychangerds" );
		if( currencychangerds.isEmpty() ){
			return currencyNumber;// 返回本位币
		}
		Optional<DynamicObject> currencyDy = currencychangerds.stream().filter( currRecord ->
				currRecord.getDate( "currencyeffdate" ).getTime() <= periodLastDate.getTime() &&
						( currRecord.get( "currencyexpdate" ) == null ||
								currRecord.getDate( "currencyexpdate" ).getTime() >= periodLastDate.getTime() ) ).findFirst();
		if(currencyDy.isPresent()){
			currencyNumber = currencyDy.get().getString("currencyrds.number"); // 匹配上有效期的币别
		}
		return currencyNumber;
	}
	
	/**
	 * Queues a number format for cc columns from col, starting at row 0 so the header row is
	 * included, and covering getMaxRow() rows.
	 */
	public void setColumnFormat(int col, int cc, String style) {
		List<Map<String, Object>> rangeList = new ArrayList<>( 10 );
		Map<String,Object> rangeMap = new HashMap<>( 16 );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.R.k(), 0);
		rangeMap.put( SpreadProperties.SetCellStyleMethod.C.k(), col );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.RC.k(), getMaxRow() );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.CC.k(), cc);
		rangeList.add( rangeMap );
		Map<String,Object> features = new HashMap<>( 16 );
		Map<String,Object> styleMap = new HashMap<>( 16 );
		styleMap.put( SpreadProperties.SetCellStyleMethod.FORMAT.k(), style);
		features.put( SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList );
		features.put( SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap );
		joinActionQuene( SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), features );
	}

    public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
    }
	
	/**
	 * Adds 200 rows beyond the recorded maximum, so column-wide ranges also cover rows added
	 * later; with maxRow 50 ranges span 250 rows.
	 */
	public Integer getMaxRow() {
		return maxRow + 200;
	}
	
	/**
	 * Queues an F7 picker style from row 1, leaving the header row out, for cc columns from col,
	 * with the given display style and select type 0.
	 */
	public void setColumnF7Style(int col, int cc, int dst) {
		Map<String, Object> feature = new HashMap<>(16);
	    feature.put( SpreadProperties.SetF7TypeCellMethod.R.k(),
	            1);
	    feature.put( SpreadProperties.SetF7TypeCellMethod.C.k(),
	            col);
	    feature.put( SpreadProperties.SetF7TypeCellMethod.RC.k(),
	            getMaxRow() );
	    feature.put( SpreadProperties.SetF7TypeCellMethod.CC.k(),
	            cc);
	
	    List<Map<String, Object>> items = new ArrayList<>();
	    items.add( feature );
	
	    Map<String, Object> features = new HashMap<>();
	    features.put( SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items );
	    features.put( SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
	    features.put( SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
	    
	    joinActionQuene( SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), features );
	}	


	/**
	 * Queues a reset of cell styles for cc columns from col over getMaxRow() rows from row 0.
	 */
	public void resetColumnStyle( int col,int cc,int dst) {
		Map<String, List<Map<String, Object>>> features = new HashMap<>(16);
		List<Map<String, Object>> cellFeatures = new ArrayList<>(10);
		Map<String, Object> cellAxis = new HashMap<>(16);
		cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), 0);
		cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), col);
		cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), getMaxRow());
		cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), cc);
		cellFeatures.add(cellAxis);
		features.put(SpreadProperties.ResetCellMethod.RANGE.k(), cellFeatures);
	
		joinActionQuene(SpreadProperties.ResetCellMethod.RESETCELL.k(), features);
	}

	/**
	 * Locks the whole column block from row 0 over getMaxRow() rows, header included.
	 */
	public void setColumnLock( int col,int cc) {
		setCellLock( 0, getMaxRow(), col, cc );
	}
	
	public void setCellLock( int row, int rc,int col,int cc) {
		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), row);
		cel.put(SpreadProperties.LockCellMethod.C.k(), col);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		joinActionQuene( SpreadProperties.LockCellMethod.LOACKCELL.k(), cel );
	}
	
	/**
	 * Queues one width action per column; the client receives the index as a one-element array.
	 */
	public void setColumnWidth( int col, int width ) {
		Map<String,Object> map =new HashMap<>( 16 );
		map.put( "index", new int[] { col } );
		map.put( "num", width );
		joinActionQuene( SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), map );
	}
	
	public void setColumnVisible( int[] colArray, boolean visible ) {
		Map<String,Object> features = new HashMap<>( 16 );
		features.put( SpreadProperties.SetColumnsVisible.COLS.k(), colArray );
		features.put( SpreadProperties.SetColumnsVisible.VALUE.k(), visible );
		joinActionQuene( SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), features );
	}

	/**
	 * Appends a column right after the highest mapped column; with an empty indexMap
	 * getCurrentMaxCol returns -1, so the first column lands at 0.
	 */
	public int addColumnAutoCalColNum( String entitysign, String name, boolean isLock, Dimension dimension ) {
		return addColumn( getCurrentMaxCol() + 1, entitysign, name, isLock, dimension );
	}

	/**
	 * Queues two separate style actions, background colour then alignment, over the same block.
	 */
	public void setCellColorStyle(int rowindex, int rowNum , int colIndex, int colNum ,String bgColor, int horizontalAlign){
		Map<String,Object> features= new HashMap<>( 16 );
		List<Map<String, Object>> rangeList= new ArrayList<>( 10 );
		Map<String,Object> rangeMap= new HashMap<>( 16 );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.R.k(), rowindex );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.C.k(), colIndex );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.RC.k(), rowNum );
		rangeMap.put( SpreadProperties.SetCellStyleMethod.CC.k(), colNum );
		rangeList.add(rangeMap);
		Map<String,Object> styleMap= new HashMap<>( 16 );
		styleMap.put( SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),bgColor );
		features.put( SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList );
		features.put( SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap );
		joinActionQuene( SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), features );
		setAlign( rowindex, rowNum, colIndex, colNum, horizontalAlign );

	}

	/**
	 * Passes isCreateColumn as false, so the column is inserted in the model only and no insert
	 * command is queued for the client.
	 */
	public int addColumn( int col, String entitysign, String name, boolean isLock, Dimension dimension) {
		return addColumn(col,entitysign,name,isLock,dimension,false);
	}

	/**
	 * Inserts the column in the model and writes name into header row 0, which queues a client
	 * value update. Only when isCreateColumn is true is the insert also queued for the client,
	 * together with a style reset of that column. For a dimension column the header gets the
	 * dimension, an F7 style and width 150, and the column is registered under the dimension
	 * number rather than entitysign, except for "bcm_mergenode". The header's "entitysign" user
	 * object keeps the value passed in, even when the map key changes. Returns col.
	 */
	public int addColumn( int col,String entitysign, String name,boolean isLock, Dimension dimension, boolean isCreateColumn) {
		spreadManager.getBook().getSheet( 0 ).insertColumn( col );
		if (isCreateColumn) {
			// 插入的列先缓存，统一发送到前端
			insertColList.add( col );
			resetColumnStyle( col, 1, 1 );
		}
		setCellValue( 0, col, name );
		
		Cell selectcell = spreadManager.getBook().getSheet( 0 ).getCell( 0, col );
		selectcell.setUserObject( "entitysign", entitysign );
		
		if ( dimension != null ) {
			selectcell.getDimensions().clear();
			selectcell.addDimension( ObjectConvertUtils.toIDimension( dimension ) );
			setColumnF7Style( col, 1, 0 );
			setColumnWidth( col, 150 );
			if (!"bcm_mergenode".equals( entitysign )  ) {
				entitysign = dimension.getNumber();
			}
		}

		if ( isLock ) {
			setColumnLock( col, 1 );
		}
		
		indexMap.put( entitysign, col );
		return col;
	}

	/**
	 * Adds three pre-conversion columns (debit, credit, amount) at col+1, col+2 and col+3; a
	 * non-null currname is appended to each localized label in parentheses. All three get width
	 * 100 and two-decimal format, and alignment is set for 2000 rows from row 1.
	 */
	public void addBeforeCvtMoneyColumn(int col, String currname) {
		int startcol = col + 1;
		int addColmns = 0;
			String cvtBeforeDebitName = ResManager.loadKDString( "折算前借方", "AdjustCheckFrontModel_0",
					"fi-bcm-formplugin", new Object[0] );

			addColumn( startcol + addColmns, "cvtbeforedebit",
					currname == null ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + currname + ")", false, null );
			setColumnWidth( startcol + addColmns, 100 );
			addColmns++;
			String cvtBeforeCreditName = ResManager.loadKDString( "折算前贷方", "AdjustCheckFrontModel_1",
					"fi-bcm-formplugin", new Object[0] );
			addColumn( startcol + addColmns, "cvtbeforecredit",
					currname == null ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + currname + ")", false, null );
			setColumnWidth( startcol + addColmns, 100 );
			addColmns++;
			String cvtBeforeSumMoney = ResManager.loadKDString( "折算前金额", "AdjustCheckFrontModel_2",
					"fi-bcm-formplugin", new Object[0] );
			addColumn( startcol + addColmns, "cvtbeforesummoney",
					currname == null ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + currname + ")", false, null );
			setColumnWidth( startcol + addColmns, 100 );
			addColmns++;
			setColumnFormat( startcol, addColmns, "#,##0.00" );
			setAlign( 1, 2000, startcol, addColmns, 0 );
		}

	/**
	 * Appends four columns after the current last one: rate, debit, credit and amount. A non-null
	 * currencyNumber is added to each key as "_number", so each target currency gets its own
	 * columns; the "(source->target)" label suffix appears only when both currency names are
	 * given. With startcol 5 the rate sits at column 5 with four decimals, and columns 6 to 8 get
	 * two-decimal format through startcol + 1 over addColmns - 1 columns.
	 */
	public void addCvtMoneyColumn( String srcCurrencyName, String currencyNumber, String currencyName) {
		boolean isMutiCurrName =  currencyName!=null && srcCurrencyName !=null;
		boolean isMutiCurrNumber =  currencyNumber !=null;
		int startcol = getCurrentMaxCol() + 1;
		int addColmns = 0;
		String rateName = ResManager.loadKDString( "汇率", "AdjustCheckFrontModel_3", "fi-bcm-formplugin",
				new Object[0] );
		addColumn( startcol + addColmns, "rate"+(isMutiCurrNumber?"_"+currencyNumber:""),
				rateName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false,
				null );
		setColumnFormat( startcol + addColmns, 1, "#,##0.0000" );
		setColumnWidth( startcol + addColmns, 100 );
		addColmns++;

		String debitName = ResManager.loadKDString( "借方", "AdjustCheckFrontModel_4", "fi-bcm-formplugin",
				new Object[0] );
		addColumn( startcol + addColmns, "debit"+(isMutiCurrNumber?"_"+currencyNumber:""),
				debitName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false,
				null );
		setColumnWidth( startcol + addColmns, 100 );
		addColmns++;
		String creditName = ResManager.loadKDString( "贷方", "AdjustCheckFrontModel_5", "fi-bcm-formplugin",
				new Object[0] );
		addColumn( startcol + addColmns, "credit"+(isMutiCurrNumber?"_"+currencyNumber:""),
				creditName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false,
				null );
		setColumnWidth( startcol + addColmns, 100 );
		addColmns++;
		String sumMoneyName = ResManager.loadKDString( "金额", "AdjustCheckFrontModel_6", "fi-bcm-formplugin",
				new Object[0] );
		addColumn( startcol + addColmns, "summoney"+(isMutiCurrNumber?"_"+currencyNumber:""),
				sumMoneyName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false,
				null );
		setColumnWidth( startcol + addColmns, 100 );
		addColmns++;
		setColumnFormat( startcol + 1, addColmns - 1, "#,##0.00" );
		setAlign( 1, 2000, startcol, addColmns, 0 );
	}

	/**
	 * Appends the parameter map to the list for this method name, creating the list on first use;
	 * putting an existing key again does not change its place in the LinkedHashMap.
	 */
	private void joinActionQuene(String methodname, Object packedUpdateCellMap) {
		List<Object> cellvalues = commonActionQuene.get( methodname );
		if ( cellvalues == null ) {
			cellvalues = new ArrayList<>( 30 );
		}
		cellvalues.add( packedUpdateCellMap );
		commonActionQuene.put( methodname, cellvalues);
	}
	
	/**
	 * Sorts a copy of the mapped column indexes and returns the largest, or -1 when none are
	 * mapped; columns that are not in indexMap are not counted.
	 */
	public int getCurrentMaxCol() {
		List<Integer> indexList = new ArrayList<>( indexMap.values() );
		Collections.sort( indexList );
		return indexList.isEmpty() ? -1 : indexList.get( indexList.size() - 1 );
	}
	
	public String getSpreadkey() {
		return spreadkey;
	}
	
	public SpreadManager getSpreadManager() {
		return spreadManager;
	}
	
	public AdjustModel getAdjust() {
		return adjust;
	}
	
	public Map<String, Integer> getIndexMap() {
		return indexMap;
	}

	public void setNeedInvoke( boolean needInvoke ) {
		this.needInvoke = needInvoke;
	}

	/**
	 * Every read and write in this class targets sheet 0 of the book.
	 */
	private Sheet getEffectSheet(){
		return getSpreadManager().getBook().getSheet( 0 );
	}

}
