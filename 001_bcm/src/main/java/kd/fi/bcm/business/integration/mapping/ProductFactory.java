/*
 * Turns a product number into a new IProduct for that system. It scans IntegrateProductEnum for
 * the constant whose number equals the argument and maps that constant to a product class, and two
 * pairs of constants share one class.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/** The product of a scheme's source or target system, by its number (IntegrateProductEnum). */
public class ProductFactory {
    private ProductFactory() {
    }

    public static IProduct getInstance(String number) {
        for (IntegrateProductEnum e : IntegrateProductEnum.values()) {
            if (!e.getNumber().equals(number)) {
                continue;
            }
            // JQONLINEProduct falls through to JQProduct and EXCELIMPORTProduct to MIDLIBProduct,
            // so those numbers get the same product behaviour.
            switch (e) {
                case NGProduct: return new NGProduct();
                case NGACCProduct: return new NGACCProduct();
                case EASACCProduct: return new EASACCProduct();
                case EASREPProduct: return new EASREPProduct();
                case JQProduct:
                case JQONLINEProduct: return new JQProduct();
                case MIDLIBProduct:
                case EXCELIMPORTProduct: return new MIDLIBProduct();
                case NGBGMODELProduct: return new NGBGModelProduct();
                case NGFRMODELProduct: return new NGFRModelProduct();
                case NGCMMODELProduct: return new NGCMModelProduct();
                case XExtendProduct: return new XExtendProduct();
                default: break;
            }
        }
        // Reached for a null or unmatched number, and also when the matched constant has no case
        // above, since its break only leaves the switch and the loop runs on.
        throw new IllegalArgumentException("unknown integration product: " + number);
    }
}
