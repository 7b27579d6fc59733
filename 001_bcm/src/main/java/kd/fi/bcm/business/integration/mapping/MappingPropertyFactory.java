/*
 * Picks the MappingProperty for a source/target product pair by runtime type, testing in the order
 * written so that the first match wins. EASACC, EASREP, NGACC, MIDLIB and JQ products match with
 * an NGProduct on either side. The three model products and XExtend match only as the source, with
 * NGProduct as the target. Any other pair, including a model product as the target, gets a base
 * MappingProperty over the two runtime classes, with empty tables and no integrate services.
 */
package kd.fi.bcm.business.integration.mapping;

public class MappingPropertyFactory {

    public static MappingProperty getInstance(IProduct srcPro, IProduct targPro) {
        if ((srcPro instanceof EASACCProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof EASACCProduct)) {
            return new EASACC2NGMappingProperty();
        }
        if ((srcPro instanceof EASREPProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof EASREPProduct)) {
            return new EASREP2NGMappingProperty();
        }
        if ((srcPro instanceof NGACCProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof NGACCProduct)) {
            return new NGACC2NGMappingProperty();
        }
        if ((srcPro instanceof MIDLIBProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof MIDLIBProduct)) {
            return new MIDLIB2NGMappingProperty();
        }
        if ((srcPro instanceof JQProduct && targPro instanceof NGProduct)
                || (srcPro instanceof NGProduct && targPro instanceof JQProduct)) {
            return new JQ2NGMappingProperty();
        }
        // Each model source gets the same property class, distinguished by an int argument and the
        // model's class.
        if ((srcPro instanceof NGBGModelProduct && targPro instanceof NGProduct)) {
            return new Model2NGMappingProperty(3, NGBGModelProduct.class);
        }
        if ((srcPro instanceof NGFRModelProduct && targPro instanceof NGProduct)) {
            return new Model2NGMappingProperty(2, NGFRModelProduct.class);
        }
        if ((srcPro instanceof NGCMModelProduct && targPro instanceof NGProduct)) {
            return new Model2NGMappingProperty(1, NGCMModelProduct.class);
        }
        if (srcPro instanceof XExtendProduct && targPro instanceof NGProduct) {
            return new XExtend2NGMappingProperty();
        }
        // A null product fails every instanceof test and reaches this line, where getClass throws
        // NullPointerException.
        return new MappingProperty(srcPro.getClass(), targPro.getClass());
    }
}
