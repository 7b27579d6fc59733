/*
 * Contract for component calculations; the default calculate() returns null.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.util.Map;

public interface ICalculate {
	default Map<String, Object> calculate(){
		return null;
	}
}
