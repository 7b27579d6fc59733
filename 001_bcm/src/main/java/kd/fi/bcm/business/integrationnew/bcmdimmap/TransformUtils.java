/*
 * Converts raw mapping values into mapping expressions and parses those expressions back.
 * transform picks a rule by key. For list-style keys it turns comma lists, all-star values, ">"
 * ranges and trailing-star values into in(...), *, between(...) and like(...). It also turns
 * changesign codes into "1" or "-1" and gives empty or NA values per-key defaults. analysisScope
 * reads such an expression into a map of scope, items and priority, in which only source-account
 * keys keep a real priority. The remaining helpers test for empty or NA values and trim or join
 * strings.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

public class TransformUtils {
	
	
	/**
	 * Key names are all lowercase because the four-argument transform lowercases its keys before
	 * comparing; the two-argument transform compares keys exactly as given.
	 */
	private static final String CHANGESIGN_NAME = "changesign";
	public static final String WORK_ACCOUNT_NAME = "workaccount";
	
	private static final String CUSTOM2_NAME= "custom2";
	private static final String CUSTOM3_NAME= "custom3";
	private static final String CUSTOM4_NAME= "custom4";
	private static final String SICP_CODE_NAME= "icpcode";
	private static final String MOVEMENT_ITEM_CODE_NAME= "movementitemcode";
	
	 public static final String REPORTITEMCODE_NAME = "reportitemcode";
	 private static final String SOURCE_ACCOUNT_NAME = "sourceaccount" ;
	 
	 public static final String SOURCE_C1_NAME = "sourcec1" ;
	 private static final String SOURCE_C2_NAME = "sourcec2" ;
	 private static final String SOURCE_C3_NAME = "sourcec3" ;
	 private static final String SOURCE_C4_NAME = "sourcec4" ;
	 private static final String SOURCE_ICP_NAME = "sourceicp" ;
	 public static final String location_NAME = "location" ;
	 
	 //value transform
	 private static final String C1NONE_VALUE = "C1None";
	 private static final String C2NONE_VALUE = "C2None";
	 private static final String C3NONE_VALUE = "C3None";
	 private static final String C4NONE_VALUE = "C4None";
	 private static final String ICNONE_VALUE = "ICNone";
	 
	 
	 
	 /**
	  * NA is compared case-sensitively, so "na" counts as a real value; STAR_VALUE is the
	  * match-all value returned for empty source keys.
	  */
	 private static final String NA_VALUE = "NA";
	 private static final String PR_VALUE = "PR";
	 private static final String AN_VALUE = "AN";
	 private static final String STAR_VALUE = "*";
	
	
	public static String transform(String key1, String value1, String key2, String value2)
	{
		key1 = toLowerCase(key1);
		key2 = toLowerCase(key2);
		
		// reportitemcode takes the work account value when one is given, sourcec1 is finished off
		// as * when empty, and every other key goes to the two-argument rules with value2 ignored.
		if( REPORTITEMCODE_NAME.equals(key1) )
		{
			return reportitemcodeTransform(key1, value1, key2, value2);
		}
		else if( SOURCE_C1_NAME.equals(key1) )
		{
			return sourceC1Transform( key1, value1, value2 );
		}
		else
		{
			return transform( key1, value1);
		}
	}
	
	public static String reportitemcodeTransform(String key, String value, String workAccounKey, String workAccounValue)
	{ 
		// The work account value wins unless it is null, blank or NA. For example, reportitemcode
		// "1001" with workaccount "2001" gives "2001", while workaccount "NA" gives "1001". Only
		// the chosen pair is transformed, so its key decides which rules apply.
		if( isEmptyOrNa( workAccounValue ) )
		{
			return transform(key, value );
		}
		else
		{
			return transform( workAccounKey, workAccounValue );
		}
	}
	
	public static String sourceC1Transform(String key, String value, String locationValue)
	{
		// The shared rules run first, so a multi-value or wildcard input has already become an
		// in(...) or like(...) expression and is kept unchanged here.
		String result = transform( key, value );
		
		//source c1 为空、NA 或 * 时统一取 *
		if( isEmptyOrNaOrStar( result ) )
		{
			result = STAR_VALUE;
		}
		return result;
		
	}
	
	
	
	public static String transform(String key, String value) 
	{
		StringBuilder result = new StringBuilder();
		
		//处理 In
		List<String> list = Arrays.asList(WORK_ACCOUNT_NAME, CUSTOM2_NAME, CUSTOM3_NAME, CUSTOM4_NAME, SICP_CODE_NAME,
				MOVEMENT_ITEM_CODE_NAME, REPORTITEMCODE_NAME, SOURCE_ACCOUNT_NAME,
				SOURCE_C1_NAME, SOURCE_C2_NAME, SOURCE_C3_NAME, SOURCE_C4_NAME, SOURCE_ICP_NAME);
		// Checks run in a fixed order and the first match returns. A comma wins over everything
		// else, so "1001, 1002*" gives "in(1001,1002*)", with each part trimmed.
		if (list.contains(key) && value != null && value.contains(",")) {
			String[] strs = value.split(",");
			result.append("in(");
			for (int i = 0; i < strs.length; i++) {
				String str = strs[i].trim();
				if (i != (strs.length - 1)) {
					result.append(str).append(",");
				} else {
					result.append(str); 
				}
			}  
			result.append(")");
			return result.toString();
		}
		
		//处理*  
		String regex = "^\\*+$";
		// A value made only of stars, such as "***", collapses to a single *. This must come
		// before the like rule, which would otherwise turn it into "like(%)%)%)".
		if (list.contains(key) && value != null && Pattern.matches(regex, value)) {
			return STAR_VALUE;
		}
		
		//处理between
		if (list.contains(key) && value != null && (value.contains(">"))) {
			// Splits on ">" and uses the first two parts; for example, "1001 > 1999" gives
			// "between(1001,1999)".
			String[] strs = value.split(">");
			result.append("between(").append(strs[0].trim()).append(",").append(strs[1].trim()).append(")");
			return result.toString();
		}
		
		//处理like
		regex = ".*\\*$";
		if (list.contains(key) && value != null && Pattern.matches(regex, value)) {
			result.append("like(");
			// Every * is replaced by "%)", which also closes the bracket; for example, "60*" gives
			// "like(60%)".
			result.append(value.replace(STAR_VALUE, "%)"));
			return result.toString();
		}
		
		//处理反向公式
		if( CHANGESIGN_NAME.equals( key ) )
		{
			if (isEmptyOrNa(value)) 
			{
				return null;
			}
			else if( "CS01".equalsIgnoreCase( value ) || "FALSE".equalsIgnoreCase( value ) )
			{
				return "1";
			}
			else if( "CS02".equalsIgnoreCase( value ) || "TRUE".equalsIgnoreCase( value ) )
			{
				return "-1";
			}
			else
			{
				return value;
			}
		}
		
		// For these source keys, an empty or NA value means match everything.
		List<String> list1 = Arrays.asList(SOURCE_ACCOUNT_NAME,SOURCE_C2_NAME, SOURCE_C3_NAME, SOURCE_C4_NAME, SOURCE_ICP_NAME);
		
		if( list1.contains( key  ) )
		{
			if (isEmptyOrNa(value)) 
			{
				return STAR_VALUE;
			}
		}
		
		
		// These target-side keys get their dimension's None member when empty or NA; workaccount
		// and reportitemcode have no default and pass through unchanged.
		if( MOVEMENT_ITEM_CODE_NAME.equals( key  ) )
		{
			if( isEmptyOrNa(value))
			{
				return C1NONE_VALUE;
			}
		}
		
		if( CUSTOM2_NAME.equals( key  ) )
		{
			if( isEmptyOrNa(value))
			{
				return C2NONE_VALUE;
			}
		}
		
		if( CUSTOM3_NAME.equals( key  ) )
		{
			if( isEmptyOrNa(value))
			{
				return C3NONE_VALUE;
			}
		}
		
		if( CUSTOM4_NAME.equals( key  ) )
		{
			if( isEmptyOrNa(value))
			{
				return C4NONE_VALUE;
			}
		}
		
		
		
		if( SICP_CODE_NAME.equals( key  ) )
		{
			if( isEmptyOrNa(value))
			{
				return ICNONE_VALUE;
			}
		}
				
		
		// Every branch that writes to result has already returned, so here the input value comes
		// back as it was given.
		if (result.length() == 0) {
			return value;
		}
		return result.toString();
	}
	
	
	/**
	 * Empty means null or whitespace only, while NA must match exactly.
	 */
	public static boolean isEmptyOrNa(String value)
	{
		boolean flag = false;
		if( isEmpty( value ) || NA_VALUE.equals( value ) )
		{
			flag = true;
		}
		return flag;
	}
	
	public static boolean isEmptyOrNaOrStar(String value)
	{
		boolean flag = false;
		if( isEmpty( value ) || NA_VALUE.equals( value ) || STAR_VALUE.equals( value ) )
		{
			flag = true;
		}
		return flag;
	}
	
	public static boolean isEmpty(String value)
	{
		boolean flag = false;
		if( value == null || value.trim().length() == 0 )
		{
			flag = true;
		}
		return flag;
	}
	
	
	
	 /**
	  * Uses Locale.ENGLISH so lowercasing does not depend on the default locale; null and blank
	  * keys are returned as they are.
	  */
	 public static String toLowerCase(String key )
	 { 
		 if( isEmpty(key))
		 {
			 return  key;
		 }
		 return  key.toLowerCase(Locale.ENGLISH);
	 }
	 
	 /**
	  * Reads an expression built by transform into scope, items and priority; a null or empty
	  * value gives an empty map.
	  */
	 public static Map<String, Object> analysisScope(String key, Object value) {
			Map<String, Object> result = new HashMap<>(16);
			if (value == null || !StringUtils.isNotEmpty((String) value)) {
				return result;
			}
			String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
			//匹配正则:取括号里面的内容
			Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
			Matcher matcher = pattern.matcher((String) value);
			String content = "";
			while (matcher.find()) {
				//获取括号里面的内容
				content = matcher.group();
			}
			// For example, "between(1001,1999)" gives RANGE with items [1001, 1999], and "in(a,b)"
			// later gives INCLUDE with items [a, b].
			if (str.contains("BETWEEN(")) {
				result.put("scope", MapScopeEnum.RANGE.getIndex());
				//BETWEEN(xxx,yyy)
				result.put("items", Arrays.asList(content.split(",")));
				result.put("priority", getPriority(key, 999));
				return result;
			}
			if (str.contains("LIKE(")) {
				result.put("scope", MapScopeEnum.LIKE.getIndex());
				//LIKE（xxxx%）
				String contentnew = content.replace("%", "");
				result.put("items", Collections.singletonList(contentnew));
				// The like priority is the prefix length, so "like(6001%)" on a source-account key
				// gets 4, and longer prefixes get larger numbers.
				result.put("priority", getPriority(key, contentnew.length()));
				return result;
			}
			if (str.contains("IN(")) {
				result.put("scope", MapScopeEnum.INCLUDE.getIndex());
				result.put("items", Arrays.asList(content.split(",")));
				result.put("priority", getPriority(key, 999));
				return result;
			}
			// A value without any keyword is an exact match on the whole value; for account keys a
			// lone * gets -1, below the 999 of concrete values.
			result.put("scope", MapScopeEnum.EQUALS.getIndex());
			result.put("items", Collections.singletonList(value)); 
			//值为 * 时优先级取 -1
			if( "*".equals( value ))
			{
				result.put("priority", getPriority(key, -1));
			}
			else
			{
				result.put("priority", getPriority(key, 999));
			}
			return result;
		}
		
		/**
		 * Only source-account keys keep the priority passed in; for example,
		 * getPriority("custom2", 999) returns -2.
		 */
		public static Integer getPriority( String key , Integer priority)
		{
			if( isSrcAccount( key ) )
			{
				return  priority;
			}
			//除源科目外，优先级统一设置为-2
			return - 2;
		}
		
		
		
		public static boolean isSrcAccount( String key )
		{
			// sourceaccount must match exactly, while account and AccountView match ignoring case.
			return  SOURCE_ACCOUNT_NAME.equals( key  ) || "account".equalsIgnoreCase(key)|| "AccountView".equalsIgnoreCase(key);
		}
	   
	   	/**
	   	 * Joins the items with tag between them; for example, [a, b, c] with "," gives "a,b,c",
	   	 * and a null list gives null.
	   	 */
	   	public static String toString(List<String> list, String tag) 
	   	{
			if (list != null) {
				StringBuilder sb = new StringBuilder(list.get(0));
				for (int i = 1; i < list.size(); i++) {
					sb.append(tag);
					sb.append(list.get(i));
				}
	
				return sb.toString();
			}
			return null;
		}
	   	
	   	public static String removeIllegalConform(String str) {
			if (null == str) {
				return str;
			}
			// Skips the regex when the string contains no space and no ASCII or full-width
			// parentheses. Otherwise all whitespace and those brackets are removed; for example,
			// "Cash (HK)" gives "CashHK".
			if (!str.contains(" ") && !str.contains("(") && !str.contains(")") && !str.contains("（") && !str.contains("）")) {
				return str;
			}
			return str.replaceAll("[\\s\\(\\（\\)\\）]", "");
		}
		
		public static String subString(String str) {
			// Keeps at most the first 50 characters; null and shorter strings come back unchanged.
			if (null != str && str.length() > 50) {
				return str.substring(0, 50);
			}
			return str;
		}
	   
	
}
