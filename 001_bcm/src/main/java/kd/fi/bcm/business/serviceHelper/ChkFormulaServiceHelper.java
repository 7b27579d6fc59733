/*
 * Converts check-formula expressions into display text or into a reduced reference form. An
 * expression holds V("...") cell references and X("...") custom formulas. The tran* methods scan a
 * whole expression for V( and X( pieces. Each piece is parsed by ExpressParser into an encoded
 * string plus IFormula factors, and each factor goes to a translateChkformla* method. That method
 * splits the factor with the nested Formula and DimFormula classes and marks the dimensions listed
 * in the semicolon-separated selectdims setting. Style 2 then rebuilds a V(...) keeping only those
 * dimensions; other styles print template, dimension and member names. The Quick variants use data
 * preloaded by the caller, while the others query the database on each call.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.script.XdmExpressionGenerator;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

public class ChkFormulaServiceHelper {
	/**
	 * Pairs each comparison code with its operator. Both lookup methods scan this list linearly,
	 * so a code or operator is only found if it appears here.
	 */
	public static final List<Pair<String,String>> SYMBOLS = Arrays.asList(Pair.onePair("1", "="),Pair.onePair("2", ">"),Pair.onePair("3", ">="),Pair.onePair("4", "<"),Pair.onePair("5", "<="),Pair.onePair("6", "<>"));
	
	/**
	 * Returns the operator for a code, so "3" gives ">=". Any code not in SYMBOLS gives "", and so
	 * does null, because equals(null) is false.
	 */
	public static String changeNum2Symbol(String Number) {
		for(Pair<String, String> symbol :SYMBOLS) {
			if(symbol.p1.equals(Number)) {
				return symbol.p2;
			}
		}
		return "";
	}
	
	/**
	 * Reverse lookup: "<>" gives "6", and unknown text gives "".
	 */
	public static String changeSymbol2Num(String sym) {
		for(Pair<String, String> symbol :SYMBOLS) {
			if(symbol.p2.equals(sym)) {
				return symbol.p1;
			}
		}
		return "";
	}
	
	
   /**
    * Reads the display setting for this model and style, then replaces each V( ... ") piece,
    * leftmost first, with its translation. After each replacement the search starts again from the
    * beginning of the string.
    */
   public static String tranFormulas(String formula, long modelid,int style) {
	    QFilter qFilter = new QFilter("model", "=", modelid);
		QFilter qFilter2 = new QFilter("type", "=", style);
		DynamicObject dot = QueryServiceHelper.queryOne("bcm_chkdisplaysetting", "selectdims", new QFilter[] { qFilter,qFilter2});
		// A selectdims value of a single space means no dimension is to be shown, so the whole
		// expression becomes "". A missing setting (dot null) is allowed, and the per-factor
		// translation then applies its own default.
		if(dot!=null&&dot.getString("selectdims").equals(" ")) {
			return "";
		}
		int beginPosition;
		int endPosition;
		String v;
		String tempFormula = ""+formula;
		try {
			// A piece runs from the first "V(" to the first `")` found after it. The whole loop is
			// inside the try, so any exception reaches the caller as a KDBizException carrying the
			// stack text.
			while (tempFormula.indexOf("V(") > -1 && tempFormula.indexOf("\")") > 0) {
				beginPosition = tempFormula.indexOf("V(");
				endPosition = tempFormula.indexOf("\")", beginPosition);
				v = tempFormula.substring(beginPosition, endPosition + 2);
				tempFormula =tempFormula.substring(0,beginPosition)+ tranSingleFormula(v, modelid,style)
						+ tempFormula.substring(endPosition + 2);
			}
		}catch(Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return tempFormula;
    }
   /**
    * Translates against the caller's preloaded setting, dimensions, templates and members.
    * Positions are tracked in two strings. tempFormula has each extracted piece cut out and is
    * only used to locate the next piece. resultFormula holds the translated text in its place. V
    * pieces are handled first, then X pieces, and V offsets are remembered so the X pass can map
    * its positions into resultFormula.
    */
   public static String tranFormulasQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember) {

		if(dot!=null&&dot.getString("selectdims").equals(" ")) {
			return "";
		}
		String tempFormula = ""+formula;
		String resultFormula = ""+formula;
		try {
			int beginPosition;
			int endPosition;
			String v;
			int newVLength = 0;
			String newV;
			List<int[]> vPositions = new ArrayList<>();
			// Pieces are taken leftmost first, so every earlier replacement lies before the
			// current one. Its position in resultFormula is therefore beginPosition plus the total
			// length of earlier replacements (newVLength).
			while (tempFormula.indexOf("V(") > -1 && tempFormula.indexOf("\")") > 0) {
				beginPosition = tempFormula.indexOf("V(");
				endPosition = tempFormula.indexOf("\")", beginPosition);
				v = tempFormula.substring(beginPosition, endPosition + 2);
				tempFormula =tempFormula.substring(0,beginPosition)+ tempFormula.substring(endPosition + 2);
				newV=tranSingleFormulaQuick(v, modelid,style,dot,dims,templates,allMember);
				resultFormula =resultFormula.substring(0,beginPosition+newVLength)+ newV
						+ resultFormula.substring(endPosition + newVLength + 2);
				newVLength+=newV.length();
				// Stores the piece's position in V-free tempFormula coordinates with its
				// replacement length. Later V removals all lie to the right, so this position
				// stays valid.
				vPositions.add(new int[] {beginPosition, newV.length()});
			}
			
			// From here newVLength sums only X replacement lengths. V replacements are added
			// separately through getVOffset.
			newVLength = 0;
			while (tempFormula.indexOf("X(") > -1 && tempFormula.indexOf("\")") > 0) {
				beginPosition = tempFormula.indexOf("X(");
				endPosition = tempFormula.indexOf("\")", beginPosition);
				// Example: for `V("a")+X("b")`, the V pass leaves tempFormula `+X("b")` and a
				// 5-character replacement recorded at [0,5]. The X piece starts at 1 and has
				// length 6. The offset is 5, so resultFormula is cut at 1+0+5=6, right after the V
				// replacement and the plus sign.
				int vOffset = getVOffset(vPositions, beginPosition, endPosition + 2 - beginPosition);
				v = tempFormula.substring(beginPosition, endPosition + 2);
				tempFormula =tempFormula.substring(0,beginPosition)+ tempFormula.substring(endPosition + 2);
				newV=tranSingleFormulaQuick(v, modelid,style,dot,dims,templates,allMember);
				resultFormula =resultFormula.substring(0,beginPosition+newVLength+vOffset)+ newV
						+ resultFormula.substring(endPosition + newVLength + vOffset + 2);
				newVLength+=newV.length();
			}
		}catch(Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return resultFormula;
	} 
   /**
    * Same two-pass position mapping as the overload above. V pieces are rendered through the
    * type-aware single-piece overload.
    */
   public static String tranFormulasQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember,String type) {

		if(dot!=null&&dot.getString("selectdims").equals(" ")) {
			return "";
		}
		String tempFormula = ""+formula;
		String resultFormula = ""+formula;
		try {
			int beginPosition;
			int endPosition;
			String v;
			int newVLength = 0;
			String newV;
			List<int[]> vPositions = new ArrayList<>();
			while (tempFormula.indexOf("V(") > -1 && tempFormula.indexOf("\")") > 0) {
				beginPosition = tempFormula.indexOf("V(");
				endPosition = tempFormula.indexOf("\")", beginPosition);
				v = tempFormula.substring(beginPosition, endPosition + 2);
				tempFormula =tempFormula.substring(0,beginPosition)+ tempFormula.substring(endPosition + 2);
				newV=tranSingleFormulaQuick(v, modelid,style,dot,dims,templates,allMember,type);
				resultFormula =resultFormula.substring(0,beginPosition+newVLength)+ newV
						+ resultFormula.substring(endPosition + newVLength + 2);
				newVLength+=newV.length();
				vPositions.add(new int[] {beginPosition, newV.length()});
			}
			
			newVLength = 0;
			while (tempFormula.indexOf("X(") > -1 && tempFormula.indexOf("\")") > 0) {
				beginPosition = tempFormula.indexOf("X(");
				endPosition = tempFormula.indexOf("\")", beginPosition);
				int vOffset = getVOffset(vPositions, beginPosition, endPosition + 2 - beginPosition);
				v = tempFormula.substring(beginPosition, endPosition + 2);
				tempFormula =tempFormula.substring(0,beginPosition)+ tempFormula.substring(endPosition + 2);
				// X pieces go to the overload without type, which is the one that decodes X("...")
				// formulas.
				newV=tranSingleFormulaQuick(v, modelid,style,dot,dims,templates,allMember);
				resultFormula =resultFormula.substring(0,beginPosition+newVLength+vOffset)+ newV
						+ resultFormula.substring(endPosition + newVLength + vOffset + 2);
				newVLength+=newV.length();
			}
		}catch(Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return resultFormula;
	}
	/**
	 * Adds up the replacement lengths of V pieces at or before the X position. A V recorded at the
	 * same position sat directly before the X piece, so it counts. V pieces further right are
	 * moved left by the removed X length, because tempFormula has just lost those characters. The
	 * list is changed in place and relies on being called in left-to-right X order.
	 */
	private static int getVOffset(List<int[]> vPositions, int position, int removedLength) {
		int offset = 0;
		for (int[] vp : vPositions) {
			if (vp[0] <= position) {
				offset += vp[1];
			} else {
				vp[0] -= removedLength;
			}
		}
		return offset;
	}
	/**
	 * Encodes one V piece, then rebuilds it character by character. Each uppercase letter for
	 * which checkFactorComplete holds consumes the next IFormula in list order and is replaced by
	 * its translation. Other uppercase letters are dropped, and all other characters are copied
	 * unchanged.
	 */
	private static String tranSingleFormula(String formula, long modelid,int style) {
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		Pair<String, List<IFormula>> pair;
		StringBuilder sb;
		int flag;
		try {
			pair = parser.parse(formula, coder);
			sb = new StringBuilder();
			flag = 0;
			for (int i = 0; i < pair.p1.length(); i++)
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
					if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1))
						sb.append(translateChkformla(pair.p2.get(flag++).toString(), modelid,style));
				} else
					sb.append(pair.p1.charAt(i));
		} catch (Exception e) {
			// Any parse or translation failure makes this piece translate to "" instead of
			// stopping the whole expression.
			return "";
		}
		return sb.toString();
	}
	
	private static String tranSingleFormulaQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember) {
		// Custom X(" formulas skip the parser: style 2 rebuilds the function text, and other
		// styles return the stored chinesename. This branch is outside the try, so deserialization
		// errors reach the caller's catch.
		if (isXdmFormula(formula)) {
			String xdmFormula = parseXdmFormula(formula);
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(xdmFormula);
			if (style == 2) {
				return XdmExpressionGenerator.generateFormulaFunction(xdmFormulaBuilder);
			} else {
				return (String) xdmFormulaBuilder.getCondition("chinesename");
			}
		}
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		Pair<String, List<IFormula>> pair;
		StringBuilder sb;
		int flag;
		try {
			pair = parser.parse(formula, coder);
			sb = new StringBuilder();
			flag = 0;
			for (int i = 0; i < pair.p1.length(); i++)
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
					if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1))
						sb.append(translateChkformlaQuick(pair.p2.get(flag++).toString(), modelid,style,dot,dims,templates,allMember));
				} else
					sb.append(pair.p1.charAt(i));
		} catch (Exception e) {
			return "";
		}
		return sb.toString();
	}
	/**
	 * Unlike the overload above, this one has no X(" branch. The type argument is only passed on
	 * to the per-factor translation.
	 */
	private static String tranSingleFormulaQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember,String type) {
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		Pair<String, List<IFormula>> pair;
		StringBuilder sb;
		int flag;
		try {
			pair = parser.parse(formula, coder);
			sb = new StringBuilder();
			flag = 0;
			for (int i = 0; i < pair.p1.length(); i++)
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
					if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1))
						sb.append(translateChkformlaQuick(pair.p2.get(flag++).toString(), modelid,style,dot,dims,templates,allMember,type));
				} else
					sb.append(pair.p1.charAt(i));
		} catch (Exception e) {
			return "";
		}
		return sb.toString();
	}
	/**
	 * Renders one V(...) factor. If no setting is passed, a default one is built: "account" for
	 * style 1 and "account;changetype" otherwise.
	 */
	public static String translateChkformlaQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember) {
		if(dot==null) {
			dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
			dot.set("selectdims", (style == 1 ? "account" : "account;changetype"));
		}
		if(dot.getString("selectdims").equals(" ")) {
			return "";
		}
		// Dimension numbers are lowercased in English before matching, so selectdims entries only
		// match when written in lowercase.
		List<String> selectdims = Arrays.asList(dot.getString("selectdims").split(";"));
		List<String> selectShort = new ArrayList<>();
		for(DynamicObject dy : dims) {
			if(selectdims.contains(dy.getString("number").toLowerCase(Locale.ENGLISH))) {
				selectShort.add(dy.getString("shortnumber"));
			}
		}
		Formula fm = new Formula(formula);
		for(ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
			if (selectShort.contains(df.getShortNum())) {
				df.setIsselect(true);
			}
		}
		StringBuffer result = new StringBuffer();
		// Style 2 keeps the template and the selected "short.member" entries only. With no
		// dimension selected, the result is V() or V(template!).
		if(style==2){
			result.append("V(");
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : fm.getTemplate() + '!');
			for (ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					result.append('"');
					result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
				}
			}
			if (result.charAt(result.length() - 1) == ',') {
				result.deleteCharAt(result.length() - 1);
			}
			result.append(')');
		}else {
			// The template number is shown as its name, or as an empty name if it is not in
			// templates. Each selected dimension adds "dimension name!member name|".
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : getTemplateName(fm.getTemplate(),templates)+ '!');
			for (ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					// allMember is keyed by dimension short number and then by member number, and
					// must contain every selected pair.
					String name = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("name");
					String dimname = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("dimension.name");
					
					result.append(dimname);
					result.append('!');
					result.append(name);
					
					result.append('|');
				}
			}
			// Removes the trailing separator. With a template but no selected dimension, this
			// removes the "!" after the template name. When nothing at all was written, a
			// localized hint asks the user to choose other dimensions.
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			} else {
				result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business", new Object[0]));
			}
		}
		return result.toString();
	}
	
	/**
	 * Same as the overload above, except that for non-2 styles type "name" prints names only and
	 * any other type prints "number-name" pairs.
	 */
	public static String translateChkformlaQuick(String formula, long modelid,int style,DynamicObject dot,DynamicObjectCollection dims,DynamicObjectCollection templates,Map<String,Map<String, DynamicObject>> allMember,String type) {
		if(dot==null) {
			dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
			dot.set("selectdims", (style == 1 ? "account" : "account;changetype"));
		}
		if(dot.getString("selectdims").equals(" ")) {
			return "";
		}
		List<String> selectdims = Arrays.asList(dot.getString("selectdims").split(";"));
		List<String> selectShort = new ArrayList<>(10);
		for(DynamicObject dy : dims) {
			if(selectdims.contains(dy.getString("number").toLowerCase(Locale.ENGLISH))) {
				selectShort.add(dy.getString("shortnumber"));
			}
		}
		Formula fm = new Formula(formula);
		for(ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
			if (selectShort.contains(df.getShortNum())) {
				df.setIsselect(true);
			}
		}
		StringBuffer result = new StringBuffer();
		if(style==2){
			result.append("V(");
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : fm.getTemplate() + '!');
			for (ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					result.append('"');
					result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
				}
			}
			if (result.charAt(result.length() - 1) == ',') {
				result.deleteCharAt(result.length() - 1);
			}
			result.append(')');
		}else {
			if("name".equals(type)) {
				result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : getTemplateName(fm.getTemplate(),templates)+ '!');
				for (ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
					if (df.isselect) {
						String name = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("name");
						String dimname = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("dimension.name");
						
						result.append(dimname);
						result.append('!');
						result.append(name);
						
						result.append('|');
					}
				}
			}else {
				// Example: template T1 named Sheet and member 1001 named Cash in dimension AC
				// named Account give "T1-Sheet!AC-Account!1001-Cash".
				result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : fm.getTemplate() + "-" +getTemplateName(fm.getTemplate(),templates)+ '!');
				for (ChkFormulaServiceHelper.DimFormula df : fm.getDimFormulas()) {
					if (df.isselect) {
						String name = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("name");
						String number = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("number");
						String dimname = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("dimension.name");
						String dimnumber = allMember.get(df.getShortNum()).get(df.getMemberNum()).getString("dimension.number");
						
						result.append(dimnumber).append("-").append(dimname);
						result.append('!');
						result.append(number).append("-").append(name);
						
						result.append('|');
					}
				}
			}
			
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			} else {
				result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business", new Object[0]));
			}
		}
		return result.toString();
	}
	/**
	 * Database-backed translation of one factor. It reads the setting, the dimension short-number
	 * map, templates and members itself instead of receiving them.
	 */
	public static String translateChkformla(String formula, long modelid,int style) {
		// 识别是否是自定义公式
		if (isXdmFormula(formula)) {

			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
					.deSerializedBytes(parseXdmFormula(formula));
			return (String) xdmFormulaBuilder.getCondition("chinesename");
		}
		
		QFilter qFilter = new QFilter("model", "=", modelid);
		QFilter qFilter2 = new QFilter("type", "=", style);
		DynamicObject dot = QueryServiceHelper.queryOne("bcm_chkdisplaysetting", "selectdims", new QFilter[] { qFilter,qFilter2});
		if(dot==null) {
			dot=new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
			// Without a stored setting, changetype is added to the default only for non-1 styles
			// and only when the model has a changetype dimension.
			dot.set("selectdims", (style == 1 || !MemberReader.isExistChangeTypeDimension(modelid) ? "account"
					: "account;changetype"));
		}
		if(dot.getString("selectdims").equals(" ")) {
			return "";
		}
		List<String> selectdims = Arrays.asList(dot.getString("selectdims").split(";"));
		List<String> selectShort = new ArrayList<>();
		Map<String,String> dimNumberMapNameById = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelid));
		dimNumberMapNameById.forEach((shortNumber,number)->{
		 if(selectdims.contains(number.toLowerCase(Locale.ENGLISH))) {
				selectShort.add(shortNumber);
			}
		});
		
		Formula fm = new Formula(formula);
		for(DimFormula df : fm.getDimFormulas()) {
			if (selectShort.contains(df.getShortNum())) {
				df.setIsselect(true);
			}
		}
		StringBuffer result = new StringBuffer();
		if(style==2){
			result.append("V(");
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : fm.getTemplate() + '!');
			for (DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					result.append('"');
					result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
				}
			}
			if (result.charAt(result.length() - 1) == ',') {
				result.deleteCharAt(result.length() - 1);
			}
			result.append(')');
		}else {
			// Only templates of this model are listed, excluding the MSN and OTHERWP template
			// types. qFilter still holds the model condition.
			QFilter tempType = new QFilter("templateType", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""));
			DynamicObjectCollection dycol = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { qFilter,tempType});
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : getTemplateName(fm.getTemplate(),dycol)+ '!');
			for (DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					String entityName = DimensionServiceHelper.getDimMembEntityNumByShortNum(df.getShortNum());
					DynamicObject mem = DimensionServiceHelper.queryDimensionMemberByNumber(entityName, modelid, df.getMemberNum());
					// Members that cannot be found are skipped silently, so they add nothing to
					// the text.
					if (mem != null) {
						result.append(mem.getString("dimension.name"));
						result.append('!');
						result.append(mem.getString("name"));
						result.append('|');
					}
				}
			}
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			} else {
				result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business", new Object[0]));
			}
		}
		return result.toString();
	}
	
	//判断是否是自定义公式
	public static boolean isXdmFormula(String formula) {
		// Only a string that begins exactly with X(" counts; leading characters such as spaces
		// make this false.
		return formula.startsWith("X(\"");
	}
	
	// 判断是否包含自定义公式
	public static boolean hasXdmFormula(String formula) {
		return formula.contains("X(\"");
	}
	/**
	 * Uses the explicit dims list instead of a stored setting, reads all templates of the model
	 * without a type filter, and prints member names without dimension names.
	 */
	public static String translateChkformla(String formula, long modelid,int style,String dims) {
		QFilter qFilter = new QFilter("model", "=", modelid);
		List<String> selectdims = Arrays.asList(dims.split(";"));
		List<String> selectShort = new ArrayList<>();
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[] { qFilter });
		for(DynamicObject dy : col) {
			if(selectdims.contains(dy.getString("number").toLowerCase(Locale.ENGLISH))) {
				selectShort.add(dy.getString("shortnumber"));
			}
		}
		Formula fm = new Formula(formula);
		for(DimFormula df : fm.getDimFormulas()) {
			if (selectShort.contains(df.getShortNum())) {
				df.setIsselect(true);
			}
		}
		StringBuffer result = new StringBuffer();
		if(style==2){
			result.append("V(");
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : fm.getTemplate() + '!');
			for (DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					result.append('"');
					result.append(df.getShortNum()).append('.').append(df.memberNum).append("\",");
				}
			}
			if (result.charAt(result.length() - 1) == ',') {
				result.deleteCharAt(result.length() - 1);
			}
			result.append(')');
		}else {
			DynamicObjectCollection dycol = QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] { qFilter});
			result.append(StringUtils.isEmpty(fm.getTemplate()) ? "" : getTemplateName(fm.getTemplate(),dycol)+ '!');
			for (DimFormula df : fm.getDimFormulas()) {
				if (df.isselect) {
					String entityName = DimensionServiceHelper.getDimMembEntityNumByShortNum(df.getShortNum());
					DynamicObject mem = DimensionServiceHelper.queryDimensionMemberByNumber(entityName, modelid, df.getMemberNum());
					if (mem != null) {
						result.append(mem.getString("name"));
						result.append('|');
					}
				}
			}
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			} else {
				result.append(ResManager.loadKDString("请选择其他可展示的维度", "ChkFormulaServiceHelper_0", "fi-bcm-business", new Object[0]));
			}
		}
		return result.toString();
	}
	
	
	
	/**
	 * Quotes are removed from the number first, because Formula keeps them around the template.
	 * Returns "" when no entry has that number.
	 */
	public static String getTemplateName(String templateNumber,DynamicObjectCollection col) {
		templateNumber = templateNumber.replaceAll(String.valueOf('"'), "");
		
		for(DynamicObject dot : col) {
			if(dot.getString("number").equals(templateNumber)) {
				return dot.getString("name");
			}
		}
		return "";
	}

	static class Formula{
		private List<DimFormula> formulas = new ArrayList<>(10);
		public Formula(String formula) {
			formula = formula.substring(2, formula.length() - 1);
			List<String> dims = new ArrayList<>();
			String[] temp = formula.split(",");
			boolean hasTemplate = false;
			if (temp[0].contains("@TMP")) {
				// replaceAll takes a regex, so "@TMP." removes @TMP and any one following
				// character. The surrounding quotes stay in the template.
				template = temp[0].replaceAll("@TMP.", "");
				hasTemplate = true;
			}
			Collections.addAll(dims, temp);
			if (hasTemplate)
				dims.remove(0);
			for (String s : dims)
				formulas.add(new DimFormula(s.replaceAll(String.valueOf('"'), "")));
		}
		public List<DimFormula> getDimFormulas(){
			return formulas;
		}
		public String getTemplate() {
			return template;
		}
		/**
		 * Field initializers run before the constructor body whatever their position in the
		 * source, so this "" does not overwrite the template set above.
		 */
		private String template = "";

	}
	/**
	 * One "shortNumber.memberNumber" entry of a factor. It is selected only after the caller
	 * matches its short number against the display setting.
	 */
	static class DimFormula {
		private String shortNum;
		private String memberNum;
		
		public DimFormula(String dimformula) {
			// Splits at the first dot only, so any later dots stay in the member number. An entry
			// with no dot makes substring throw.
			int pointIndex = dimformula.indexOf('.');
			shortNum = dimformula.substring(0, pointIndex);
			memberNum = dimformula.substring(pointIndex + 1, dimformula.length());
			isselect =false;
			
		}
		public String getShortNum() {
			return shortNum;
		}
		public String getMemberNum() {
			return memberNum;
		}
		public boolean isIsselect() {
			return isselect;
		}
		public void setIsselect(boolean isselect) {
			this.isselect = isselect;
		}
		private boolean isselect;
	}
	  /**
     * 展示账表规则公式中文
     */
  public static String transRptFormulaToCH(long modelid,DynamicObject chineseSetting,DynamicObjectCollection dims,DynamicObjectCollection templates,
		  Map<String,Map<String, DynamicObject>> allMember,String lformula, String rformula, String compareType) {
		// Builds left text, operator and right text using style 1 (names). An unknown compareType
		// adds "" between the two sides.
		return tranFormulasQuick(lformula, modelid, 1,chineseSetting, dims, templates, allMember)
				+ ChkFormulaServiceHelper.changeNum2Symbol(compareType)
				+ tranFormulasQuick(rformula, modelid, 1,chineseSetting, dims, templates, allMember);
	}
  
	
	/**
	 * 提取自定义公式X("...")中的序列化内容
	 */
	public static String parseXdmFormula(String extendsFormula) {
		// Returns the text between the first X(" and the next quote, so X("abc") gives "abc". The
		// serialized content therefore cannot contain a quote.
		int start = extendsFormula.indexOf("X(\"");
		int subStart = start + "X(\"".length();
		int end = extendsFormula.indexOf("\"", subStart);
		return extendsFormula.substring(subStart, end);
	}
	/**
	 * 反序列化自定义公式，style为2时返回扩展公式，否则返回中文名称
	 */
	public static String getXdmFormula(IFormula f,int style) {
		// The first parameter of the formula holds the serialized model. Style 2 returns its
		// extendsFormula condition, and other styles return chinesename.
		CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil
				.deSerializedBytes(f.getParamList().get(0).toString());
		if(style==2) {
			return (String) xdmFormulaBuilder.getCondition("extendsFormula");
		}else {
			return (String) xdmFormulaBuilder.getCondition("chinesename");
		}
	}
	public static String getXdmFormula(IFormula f) {
		// Defaults to style 2, returning the extended formula text.
		return getXdmFormula(f,2);
	}
}
