/*
 * Holds the left and right expressions of one check rule, evaluates each side through a
 * CalculateService, and decides whether the pair passes. The two
 * setLeftresult/setRightresult(CalculateService) calls must run before isPass, getBalance or
 * getResult. Each evaluation can store a numeric result, a text value (which switches the whole
 * model to text comparison) or an error message. isPass compares left minus right against zero
 * using the operator, with allowamount as a tolerance for the equality-style operators. getResult
 * then maps pass or fail to a result kind according to the check effect.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * ClassName: ChkResultModel
 */
public class ChkResultModel {

	private ExpressStatus leftstatus;
	private ExpressStatus rightstatus;
	private BigDecimal leftresult;
	private BigDecimal rightresult;
	private long setid;
	private long tmpid; //模板ID
	private String leftformla;
	private String rightformula;
	private String leftformlatemp;
	private String rightformulatemp;
	private CHKCheckEffectEnum checkEffect;
	private CHKTypeEnum opera;
	/**
	 * Tolerance for EQUAL, LARGE_EQUALS and LESS_EQUALS only; its absolute value is used, so its
	 * sign makes no difference.
	 */
	private double allowamount;
	private ChkFormulaModel ckm;
	private String lefttext;
	private String righttext;
	/**
	 * Set by either evaluation when its value is not a number; once set, isPass and getBalance
	 * ignore the numeric results.
	 */
	private boolean isText;
	/**
	 * When true, isPass returns true before any other test, even if evaluation failed.
	 */
	private boolean forcePass;
	private String leftFormulaErr;
	private String rightFormulaErr;	
	private String process;       //流程
	private String currency;      //币种
	private String fulllformula; //左公式全称
	private String fullrformula;  //右公式全称

	/**
	 * Unlike the other constructor, this one also keeps the template forms of both formulas, which
	 * otherwise stay null.
	 */
	public ChkResultModel(ExpressStatus leftstatus, ExpressStatus rightstatus, String leftformlatemp,
			String rightformulatemp, String leftformla, String rightformula, int opera, long setid){
		super();
		this.leftstatus = leftstatus;
		this.rightstatus = rightstatus;
		this.leftformlatemp = leftformlatemp;
		this.rightformulatemp = rightformulatemp;
		this.leftformla = leftformla;
		this.rightformula = rightformula;
		// The int is mapped to an operator by index; isPass and isTextPass both switch on the
		// result.
		this.opera = CHKTypeEnum.getCHKTypeEnumByIndex(opera);
		this.setid = setid;
	}
	
	public ChkResultModel(ExpressStatus leftstatus, ExpressStatus rightstatus, String leftformla, String rightformula, int opera, long setid){
		super();
		this.leftstatus = leftstatus;
		this.rightstatus = rightstatus;
		this.leftformla = leftformla;
		this.rightformula = rightformula;
		this.opera = CHKTypeEnum.getCHKTypeEnumByIndex(opera);
		this.setid = setid;
	}
	
	public CHKCheckEffectEnum getCheckEffect() {
		return checkEffect;
	}

	public void setCheckEffect(CHKCheckEffectEnum checkEffect) {
		this.checkEffect = checkEffect;
	}
	
	public String getLeftformlatemp() {
		return leftformlatemp;
	}

	public String getRightformulatemp() {
		return rightformulatemp;
	}
	
	/**
	 * Returns null for text results, or the left error message in preference to the right one, or
	 * else left minus right in plain notation; for example, 1E+2 minus 30 gives "70".
	 */
	public String getBalance() {
		if(isText){
			return null;
		}
		if(StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)){
			return StringUtils.isNotEmpty(leftFormulaErr) ? leftFormulaErr : rightFormulaErr;
		}
		BigDecimal re = leftresult.subtract(rightresult);
		return re.toPlainString();
	}
	
	/**
	 * Only TipAndReport turns a failure into REMIND; TipAndNotReport and NoteAndReport report
	 * FAIL, and any other or unset effect yields null.
	 */
	public CheckResultenum getResult(){
		if(CHKCheckEffectEnum.TipAndNotReport == getCheckEffect()){
			if(isPass()){
				return CheckResultenum.SUCCESS;
			}else{
				return CheckResultenum.FAIL;
			}
		}else if(CHKCheckEffectEnum.TipAndReport == getCheckEffect()){
			if(isPass()){
				return CheckResultenum.SUCCESS;
			}else{
				return CheckResultenum.REMIND;
			}
		}else if(CHKCheckEffectEnum.NoteAndReport == getCheckEffect()){
			if(isPass()){
				return CheckResultenum.SUCCESS;
			}else{
				return CheckResultenum.FAIL;
			}
		}
		return null;
	}
	
	public void setForcePass(boolean forcePass) {
		this.forcePass = forcePass;
	}

	public boolean isForcePass() {
		return this.forcePass;
	}
	
	public boolean isPass(){
		if(forcePass){
			return true;
		}
		if(isText){
			return isTextPass();
		}
		// A failed evaluation on either side fails the check, whatever the operator.
		if(StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)){
			return false;
		}
		boolean is = false;
		// re is left minus right, so for left 100 and right 100.4 it is -0.4 and sub is -1.
		BigDecimal re = leftresult.subtract(rightresult);
		int sub = re.compareTo(BigDecimal.ZERO);
		switch (opera){
		case LARGE_THAN:
			if(sub > 0){
				is = true;
			}
			break;
		case LESS_THAN:
			if(sub < 0){
				is = true;
			}
			break;
		// Continuing the example, LARGE_EQUALS fails the sign test with -0.4, but passes when
		// allowamount is 0.5, since 0.5 >= 0.4.
		case LARGE_EQUALS:
			if(sub >= 0){
				is = true;
			}else{
				sub = BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs());
				if(sub >= 0){
					is = true;
				}
			}
			break;
		case EQUAL:
			if(sub == 0){
				is = true;
			}else{
				sub = BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs());
				if(sub >= 0){
					is = true;
				}
			}
			break;
		case LESS_EQUALS:
			if(sub <= 0){
				is = true;
			}else{
				sub = BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs());
				if(sub >= 0){
					is = true;
				}
			}
			break;
		// NOT_EQUALS, like LARGE_THAN and LESS_THAN, gets no tolerance.
		case NOT_EQUALS:
			if(sub != 0){
				is = true;
			}
			break;
		}
		return is;
	}

	/**
	 * Text sides pass only when both texts are present and identical, the text is not an
	 * InvalidParamException message, and the operator allows equality. If only one side was text,
	 * the other text is null, so the check fails.
	 */
	private boolean isTextPass(){
		if(lefttext == null || !lefttext.equals(righttext)){
			return false;
		}
		if(lefttext.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")){
			return false;
		}
		switch (opera){
		case EQUAL:
		case LESS_EQUALS:
		case LARGE_EQUALS:
			return true;
		default:
			return false;
		}
	}
	
	public long getSetid() {
		return setid;
	}
	
	public CHKTypeEnum getOpera() {
		return opera;
	}

	/**
	 * Returns false when evaluation yields an Exception object, whose message is kept as the
	 * error, or throws a division ArithmeticException. A non-numeric value switches to text mode
	 * and still returns true. A NullPointerException, such as from a null value, records zero.
	 */
	public boolean setRightresult(CalculateService service) {
		boolean is = true;
		Object express = null;
		try {
			express = service.evalExpress(rightstatus);
			if (express instanceof Exception) {
				rightFormulaErr = ((Exception) express).getMessage();
				return false;
			}
			this.rightresult = new BigDecimal(express.toString());
		} catch (NumberFormatException e){
			isText = true;
			righttext = String.valueOf(express);
		} catch (ArithmeticException e){
			// Any other arithmetic failure returns true but leaves rightresult unset.
			if(e.getMessage().contains("Division")){
				is = false;
			}
		} catch (NullPointerException e){
			this.rightresult = BigDecimal.ZERO;
		}
		return is;
	}

	public void setRightresult(BigDecimal rightresult) {
		this.rightresult = rightresult;
	}

	/**
	 * Mirrors setRightresult for the left side, filling leftresult, lefttext or leftFormulaErr.
	 */
	public boolean setLeftresult(CalculateService service) {
		boolean is = true;
		Object express = null;
		try {
			express = service.evalExpress(leftstatus);
			if (express instanceof Exception) {
				leftFormulaErr = ((Exception) express).getMessage();
				return false;
			}
			this.leftresult = new BigDecimal(express.toString());
		}  catch (NumberFormatException e){
			isText = true;
			lefttext = String.valueOf(express);
		} catch (ArithmeticException e){
			if(e.getMessage().contains("Division")){
				is = false;
			}
		} catch (NullPointerException e){
			this.leftresult = BigDecimal.ZERO;
		}
		return is;
	}

	public void setLeftresult(BigDecimal leftresult) {
		this.leftresult = leftresult;
	}

	public BigDecimal getLeftresult() {
		return leftresult;
	}

	public BigDecimal getRightresult() {
		return rightresult;
	}

	public ExpressStatus getLeftstatus() {
		return leftstatus;
	}

	public ExpressStatus getRightstatus() {
		return rightstatus;
	}

	public String getLeftformla() {
		return leftformla;
	}

	public String getRightformula() {
		return rightformula;
	}

	public void setAllowamount(double allowamount) {
		this.allowamount = allowamount;
	}

	public double getAllowamount() {
		return allowamount;
	}

	public long getTmpid() {
		return tmpid;
	}

	public void setTmpid(long tmpid) {
		this.tmpid = tmpid;
	}

	public ChkFormulaModel getCkm() {
		return ckm;
	}

	public void setCkm(ChkFormulaModel ckm) {
		this.ckm = ckm;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getProcess() {
		return process;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public String getFulllformula() {
		return fulllformula;
	}

	public void setFulllformula(String fulllformula) {
		this.fulllformula = fulllformula;
	}

	public String getFullrformula() {
		return fullrformula;
	}

	public void setFullrformula(String fullrformula) {
		this.fullrformula = fullrformula;
	}
}
