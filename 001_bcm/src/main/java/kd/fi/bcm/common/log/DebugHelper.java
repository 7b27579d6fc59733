/*
 * For each entity number given, loads its metadata type and writes one info line with the number
 * followed by its property names.
 */
package kd.fi.bcm.common.log;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Logs the properties of entity types, to see what a failed load was working with. */
public class DebugHelper {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DebugHelper.class);

    /**
     * Numbers are handled in the order given, and no arguments means nothing is logged.
     */
    public static void debugDataObjectType(String... entityNumbers) {
        for (String number : entityNumbers) {
            DynamicObjectType type = MetadataServiceHelper.getDataEntityType(number);
            StringBuilder sb = new StringBuilder(number).append(':');
            // Each property adds a space and its name, so a type "t" with properties id and name
            // gives "t: id name".
            for (IDataEntityProperty p : type.getProperties()) {
                sb.append(' ').append(p.getName());
            }
            log.info(sb.toString());
        }
    }
}
