package kd.fi.bcm.formplugin.disclosure.util;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;

/** The OOXML values that differ between POI versions, in the form the POI on the class path takes. */
public class PoiOoxmlUpdateUtil {
    /** The "on" value of an on/off attribute (e.g. a field's dirty flag). */
    public static Object getOn() {
        return STOnOff1.ON;
    }
}
