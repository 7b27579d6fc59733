/*
 * Holds the rates read from one rate row for a conversion: the six named rates as fields, all 26
 * rates by key in rateMap, a direction flag, the currency precision and the owning entity number.
 * The constructor fills every field once, and setters can replace some of them later; the map
 * itself has no setter.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 汇率模型类
 */
public class RateModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
    //期初汇率
    private BigDecimal beginyearRate;
    
    //期初平均汇率
    private BigDecimal beginyearAvgRate;
    
    //期初自定义汇率
    private BigDecimal beginyearUfRate;

	/**
     * 本期期末汇率
     */
    private BigDecimal periodendRate;
    
    /**
     * 平均汇率
     */
    private BigDecimal averageRate;
    
    /**
     * 用户定义汇率
     */
    private BigDecimal userdefineRate;

	/**
	 * Keyed by names such as ClosingRate or UserdefinedRate3; the constructor keeps the caller's
	 * map instead of copying it.
	 */
	private Map<String, BigDecimal> rateMap;

    /**
     * 正向还是反向
     */
    private boolean isMultiply = false;

    /**
     * 货币精度
     */
    private int precision;
    
    /**
     * 所有者
     */
    private String entityNum;
    
    /**
     * Values are stored as given, without null checks or copies.
     */
    public RateModel(BigDecimal beginyearRate,BigDecimal beginyearAvgRate, BigDecimal beginyearUfRate, BigDecimal periodendRate,
                     BigDecimal averageRate, BigDecimal userdefineRate, Map<String, BigDecimal> rateMap, boolean isMultiply, int precision, String entityNum) {
        this.beginyearRate = beginyearRate;
        this.beginyearAvgRate = beginyearAvgRate;
        this.beginyearUfRate = beginyearUfRate;
        this.periodendRate = periodendRate;
        this.averageRate = averageRate;
        this.userdefineRate = userdefineRate;
        this.rateMap = rateMap;
        this.isMultiply=isMultiply;
        this.precision=precision;
        this.entityNum=entityNum;
    }

	/**
	 * Returns zero rather than null when the map is absent or lacks the key, so an unknown rate
	 * name silently yields a zero rate.
	 */
	public BigDecimal getRateByNumber(String rateNumber) {
		if(rateMap != null) {
			BigDecimal bigDecimal = rateMap.get(rateNumber);
			if(bigDecimal != null){
				return bigDecimal;
			}
		}
		return BigDecimal.ZERO;
	}

    public BigDecimal getBeginyearRate() {
        return beginyearRate;
    }

    public void setBeginyearRate(BigDecimal beginyearRate) {
        this.beginyearRate = beginyearRate;
    }


    public BigDecimal getPeriodendRate() {
        return periodendRate;
    }

    public void setPeriodendRate(BigDecimal periodendRate) {
        this.periodendRate = periodendRate;
    }

    public BigDecimal getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(BigDecimal averageRate) {
        this.averageRate = averageRate;
    }

    public BigDecimal getUserdefineRate() {
        return userdefineRate;
    }


	public BigDecimal getBeginyearAvgRate() {
		return beginyearAvgRate;
	}

	public BigDecimal getBeginyearUfRate() {
		return beginyearUfRate;
	}

	public void setUserdefineRate(BigDecimal userdefineRate) {
        this.userdefineRate = userdefineRate;
    }

    public boolean isMultiply() {
		return isMultiply;
	}

	public void setMultiply(boolean isMultiply) {
		this.isMultiply = isMultiply;
	}
	
	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}

	/**
	 * toString and hashCode defer to Object, so output and hashing are identity-based; equals is
	 * not overridden either, which keeps hashing and equality consistent.
	 */
	@Override
	public String toString() {
	
		return super.toString();
	}

	@Override
	public int hashCode() {
	
		return super.hashCode();
	}


    
}
