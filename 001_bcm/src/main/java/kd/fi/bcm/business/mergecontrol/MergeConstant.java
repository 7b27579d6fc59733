/*
 * Gathers string constants for merge control: column names of merge status data, one-letter status
 * codes, auto-calculation and include-scope flags, and toolbar item keys. It also offers
 * comma-separated field lists for queries. Status values are compared as strings, so a code must
 * match exactly, including case.
 */
package kd.fi.bcm.business.mergecontrol;

/**
 * 合并常量
 */
public class MergeConstant {

	/** 合并数据源 */
	public static final String col_mergedatasource = "mergedatasource";
	/** 计算状态 */
	public static final String col_calculatestatus = "calculatestatus";
	/** 规则检查状态 */
	public static final String col_chkstatus = "chkstatus";
	/** 折算处理状态 */
	public static final String col_pccalculatestatus = "pccalculatestatus";
	/** 流程状态 */
	public static final String col_flowstatus = "flowstatus";
	/** 折算流程状态 */
	public static final String col_pcflowstatus = "pcflowstatus";
	/** 归档状态 */
	public static final String col_archivestatus = "archivestatus";
	/** 调整状态 */
	public static final String col_adjuststatus = "adjuststatus";
	/** 开始时间 */
	public static final String col_begintime = "begintime";
	/** 结束时间 */
	public static final String col_endtime = "endtime";
	/** 币别 */
	public static final String col_currencynumber = "currencynumber";
	/** 进度ID */
	public static final String col_progressid = "progressid";
	/** 是否合并单位 */
	public static final String col_ismerge = "ismerge";

	/** 未处理 */
	public static final String STATUS_NONE = "";
	/** 待处理 */
	public static final String STATUS_PENDING = "A";
	/** 处理中 */
	public static final String STATUS_UNDONE = "B";
	/** 已完成 */
	public static final String STATUS_SUCCESS = "C";
	/** 已归档 */
	public static final String STATUS_ARCHIVE = "D";
	/** 正在去重  */
	public static final String STATUS_PROCESSING = "Z";
	/** 归档已完成 */
	public static final String STATUS_FINISH= "F";
	/** 审批未通过 */
	public static final String STATUS_UNPASS = "U";
	/**
	 * Auto-calculation flags, kept as the strings "0" to "2" rather than ints.
	 */
	public static final String AUTOCALFLAG_ALL = "0";
	public static final String AUTOCALFLAG_EC = "1";
	public static final String AUTOCALFLAG_PC = "2";

	/**
	 * Scope codes, kept as the strings "1" to "3".
	 */
	public static final String INCLUDE_SELF = "1";
	public static final String INCLUDE_SUB = "2";
	public static final String INCLUDE_ALLSUB = "3";

	/** 按钮标识-执行计算 */
	public static final String ITEM_CAL = "execcalculate";
	/** 按钮标识-执行折算 */
	public static final String ITEM_CONVERT = "execconvert";
	/** 按钮标识-权益结转 */
	public static final String ITEM_CONTRIBUTE = "execcontribution";

	/**
	 * Aliases give each row both the member id (memberid) and the referenced currency's number and
	 * name. The currency name alias is written without "as", unlike the others.
	 */
	public static String getOrgSelectFields() {
		return "id,id as memberid,name,number,longnumber,isleaf,level,currency,"
				+ "currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype";
	}

	/**
	 * Fields for reading a merge status row. The list mixes several col_ names above with flowtask
	 * and orgnumber.
	 */
	public static String getSelectFields() {
		return "id,calculatestatus,flowstatus,archivestatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber";
	}

	public static String getRelFields() {
		// Reference id paths with no trailing comma, so they can be joined to the other lists with
		// one comma.
		return "model.id,scenario.id,year.id,period.id";
	}

}
