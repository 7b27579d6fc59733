/*
 * Gives nested lookups read access to the calculation service's result map. get unwraps CalcQueue
 * entries to their value, while getOriginal returns the stored entry as is.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;

public class NestDataProvider implements INestDataProvider {
	
	final CalculateService service ;
	

	public NestDataProvider(CalculateService service) {
		this.service = service ;
	}
	


	@Override
	public Object get(String key) {
		return transVal(service.getResultMap().get(key));
	}

	@Override
	public boolean containsKey(String key) {
		return service.getResultMap().containsKey(key);
	}



	@Override
	public Object getOriginal(String key) {
		return service.getResultMap().get(key);
	}



	/**
	 * Any value that is not a CalcQueue, null included, is returned unchanged.
	 */
	public Object transVal(Object v) {
		if (v instanceof CalcQueue)
			return (CalcQueue.class.cast(v)).getValue();
		return v;
	}

}
