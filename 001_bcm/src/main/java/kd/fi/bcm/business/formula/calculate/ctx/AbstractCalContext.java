/*
 * Holds the state shared by one formula calculation: a fixed cube number, a string-keyed property
 * map, and the data providers and handles that calculators read back through the getters. Callers
 * set the nested and external providers and the formula, default-parameter and collect-result
 * handles before evaluation, and each getter returns null until its setter has run. The calculate
 * service has no field of its own but is read from the property map, so it must be stored with
 * setProperty first. Subclasses supply the dimension accessors the interface still declares.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.common.util.ToStringHelper;

public abstract class AbstractCalContext implements ICalContext {
    
    private final String cubeNumber;
    /**
     * Created empty in the constructor and never replaced; putting an existing key again
     * overwrites the earlier value.
     */
    private final Map<String, Object> properties;
    private INestDataProvider provider;
    private IExternalDataProvider externalProvider;
    private IFormulaHandle fhandle;
    private IFormulaHandle defaultParamHandle;
    private ICollectResultHandle collectResultHandle;
    
    
    public AbstractCalContext(String cubeNumber) {
        this.cubeNumber = cubeNumber;
        this.properties = new HashMap<String, Object>();
    }

    @Override
    public String getCubeNumber() {
        return this.cubeNumber;
    }

    @Override
    public <T> T getProperty(String key) {
        // Unchecked cast: a mismatched type argument fails with ClassCastException where the
        // caller uses the result, not here, and a missing key yields null.
        return (T) this.properties.get(key);
    }

    @Override
    public <T> void setProperty(String key, T val) {
        this.properties.put(key, val);
    }
    
    public String toString(){
        return ToStringHelper.deepToString(this);
    }

    @Override
    public void setNestDataProvider(INestDataProvider ndp) {
        this.provider = ndp;
    }

    @Override
    public INestDataProvider getNestDataProvider() {
        return this.provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return this.externalProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider ndp) {
        this.externalProvider = ndp;
    }

    @Override
    public CalculateService getCalculateService() {
        // Returns null unless some caller stored the service under exactly the key
        // "calculateService".
        return this.getProperty("calculateService");
    }


    @Override
    public void setFormulaHandle(IFormulaHandle handle) {
        this.fhandle = handle;
    }


    @Override
    public IFormulaHandle getFormulaHandle() {
        return this.fhandle;
    }

    @Override
    public void setDefaultParamHandle(IFormulaHandle handle) {
        this.defaultParamHandle = handle;
    }
    
    @Override
    public IFormulaHandle getDefaultParamHandle() {
        return this.defaultParamHandle;
    }
    
    /**
     * @return the properties
     */
    public Map<String, Object> getProperties() {
        // Returns the live map rather than a copy, so entries put through it are visible to
        // getProperty.
        return properties;
    }

	@Override
	public void setCollectResultHandle(ICollectResultHandle handle) {
		this.collectResultHandle = handle;
	}

	@Override
	public ICollectResultHandle getCollectResultHandle() {
		return this.collectResultHandle;
	}

}
