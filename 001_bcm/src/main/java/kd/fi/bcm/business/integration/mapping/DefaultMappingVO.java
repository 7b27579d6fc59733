/*
 * Reads a loaded bcm_isdimmap into a serializable value holding its id, its mapped type and the
 * dimensions of its source and target entries as Node lists. Node.getEntityName finds where
 * members are stored. For a scheme base data list it queries the record, and for any other
 * dimension it asks DimensionServiceHelper by number.
 */
package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A dimension mapping (bcm_isdimmap) as source and target dimensions. */
public class DefaultMappingVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A dimension of one side of a mapping. */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Long id;
        private final String number;
        private final String name;
        /** Entity the dimension is a record of. */
        private final String dimType;

        public Node(Long id, String number, String name, String dimType) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.dimType = dimType;
        }

        public Long getId() { return id; }
        public String getNumber() { return number; }
        public String getName() { return name; }
        public String getDimType() { return dimType; }
        /** The entity the members of the dimension are stored in: a scheme base data list names it, a model dimension by its number. */
        public String getEntityName() {
            if ("bcm_isbaseentlist".equals(dimType)) {
                // This queries the database on every call and returns null when the record no
                // longer exists.
                DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne(dimType, "entitynumber",
                        new kd.bos.orm.query.QFilter("id", "=", id).toArray());
                return row == null ? null : row.getString("entitynumber");
            }
            // Any other dimType, including null, is looked up by the dimension number.
            return kd.fi.bcm.business.serviceHelper.DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        }

        @Override
        public String toString() {
            // Printing a list of nodes shows only numbers, for example [a, b].
            return number;
        }
    }

    private Long mappingId;
    private String mappedType;
    private final List<Node> sourcePro = new ArrayList<>(2);
    private final List<Node> targetPro = new ArrayList<>(2);

    public DefaultMappingVO() {
    }

    /** Reads the dimensions of both entries of a loaded mapping. */
    public DefaultMappingVO(DynamicObject dimmapping) {
        this.mappingId = dimmapping.getLong("id");
        this.mappedType = dimmapping.getString("mappedtype");
        // Source and target use different entry and field names, so each side passes its own
        // names.
        read(dimmapping.getDynamicObjectCollection("isdimmapsrcentry"), "srcdimension", "srcdimtype", sourcePro);
        read(dimmapping.getDynamicObjectCollection("isdimmaptargentry"), "tagdimension", "tagdimtype", targetPro);
    }

    private static void read(DynamicObjectCollection rows, String dimField, String typeField, List<Node> to) {
        // A missing collection leaves that side's list empty.
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject dim = row.getDynamicObject(dimField);
            // Rows with no dimension chosen are skipped, so a list can be shorter than its entry.
            if (dim != null) {
                to.add(new Node(dim.getLong("id"), dim.getString("number"), dim.getString("name"), row.getString(typeField)));
            }
        }
    }

    public Long getMappingId() { return mappingId; }
    public void setMappingId(Long mappingId) { this.mappingId = mappingId; }
    public String getMappedType() { return mappedType; }
    public void setMappedType(String mappedType) { this.mappedType = mappedType; }
    /**
     * Returns the live list, which callers can change. No setter replaces it.
     */
    public List<Node> getSourcePro() { return sourcePro; }
    public List<Node> getTargetPro() { return targetPro; }

    @Override
    public String toString() {
        // For type "1" with one source a and one target b, this gives "1:[a]->[b]". A null type
        // prints as "null".
        return mappedType + ":" + sourcePro + "->" + targetPro;
    }
}
