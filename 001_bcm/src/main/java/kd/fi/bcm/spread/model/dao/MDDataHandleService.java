package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.fi.bcm.business.data.verify.VerifyResult;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/** Reads and writes the multi-dimensional data of a spread's data cells in the model's cube. */
public class MDDataHandleService {

    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /** (dimension number, member number) of each member of the domain. */
    public static List<Tuple<String, String>> genTuples(Domain domain) {
        List<Tuple<String, String>> tuples = new ArrayList<>();
        for (IDimMember m : domain.getAllMembers()) {
            if (m != null) {
                tuples.add(new Tuple<>(m.getDimension().getNumber(), m.getNumber()));
            }
        }
        return tuples;
    }

    /** The view point's tuple of the dimension, else the page's; null when neither has it. */
    public static Tuple<String, String> getTupleDim(List<Tuple<String, String>> viewTuples, List<Tuple<String, String>> pageTuples, String dim) {
        for (Tuple<String, String> t : viewTuples) {
            if (t.k.equals(dim)) {
                return t;
            }
        }
        for (Tuple<String, String> t : pageTuples) {
            if (t.k.equals(dim)) {
                return t;
            }
        }
        return null;
    }

    /** True when the dimension is one of the view point or page dimensions. */
    public static boolean isViewDim(ViewPointDimDomain view, PageDimDomain page, String dim) {
        return view.containsDimension(dim) || page.containsDimension(dim);
    }

    /** Dimension number -> member number of the spread's view point and page members. */
    public static Map<String, String> getCommonMembers(SpreadManager sm) {
        Map<String, String> common = new LinkedHashMap<>();
        FilterView filter = sm.getFilter();
        if (filter != null) {
            for (Tuple<String, String> t : genTuples(filter.getViewPointDomain())) {
                common.put(t.k, t.v);
            }
            for (Tuple<String, String> t : genTuples(filter.getPageDomain())) {
                common.put(t.k, t.v);
            }
        }
        return common;
    }

    /** The cube coordinates of a data cell: the common members, the cell's own, the entity and EC currency as the suppliers relate them. */
    public static Map<String, String> getCellCoordinates(Map<String, String> common, Cell cell, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> ecSupplier) {
        Map<String, String> coordinates = new LinkedHashMap<>(common);
        coordinates.putAll(cell.getMemberFromUserObjectDimNumbers());
        String entity = coordinates.get(PresetConstant.ENTITY_DIM);
        if (ecSupplier != null && entity != null && "EC".equals(coordinates.get(PresetConstant.CURRENCY_DIM))) {
            coordinates.put(PresetConstant.CURRENCY_DIM, ecSupplier.access(entity));
        }
        if (orgSupplier != null && entity != null) {
            coordinates.put(PresetConstant.ENTITY_DIM, orgSupplier.access(entity));
        }
        return coordinates;
    }

    /** Writes the changed data cells of the first sheet to the cube; a value that is no number is reported and left out. */
    public static VerifyResult save(SpreadManager sm, String modelNumber, IRelaMembSupplier<String, String> orgSupplier,
            IRelaMembSupplier<String, String> ecSupplier) {
        VerifyResult result = new VerifyResult();
        Map<String, String> common = getCommonMembers(sm);
        List<Cell> cells = new ArrayList<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.isChangeVal() && cell.getMemberFromUserObject() != null) {
                if (cell.getValue() != null && !cell.getVariant().isNumber()) {
                    result.add(cell.getExcelAxis() + ": " + cell.getValue());
                } else {
                    cells.add(cell);
                }
            }
        });
        try (OlapConnection connection = new OlapConnection(modelNumber)) {
            for (Cell cell : cells) {
                Map<String, String> coordinates = getCellCoordinates(common, cell, orgSupplier, ecSupplier);
                write(connection, coordinates, cell.getValue() == null ? null : cell.getVariant().toBigDecimal());
                cell.setChangeVal(false);
            }
        }
        return result;
    }

    /**
     * Clears in the cube the float member combinations of the rows (one member per float dimension, in
     * floatNumbers' order), each with the base point's fixed members and the spread's common members.
     */
    public static VerifyResult saveDimensionData(SpreadManager sm, List<Row> rows, List<String> floatNumbers,
            Map<Integer, List<IDimMember>> fixedDimensions, String modelNumber, IRelaMembSupplier<String, String> orgSupplier) {
        VerifyResult result = new VerifyResult();
        Map<String, String> common = getCommonMembers(sm);
        try (OlapConnection connection = new OlapConnection(modelNumber)) {
            for (Row row : rows) {
                List<Map<String, String>> fixes = new ArrayList<>();
                if (fixedDimensions.isEmpty()) {
                    fixes.add(new LinkedHashMap<>());
                }
                for (List<IDimMember> members : fixedDimensions.values()) {
                    Map<String, String> fix = new LinkedHashMap<>();
                    for (IDimMember m : members) {
                        fix.put(m.getDimension().getNumber(), m.getNumber());
                    }
                    fixes.add(fix);
                }
                for (Map<String, String> fix : fixes) {
                    Map<String, String> coordinates = new LinkedHashMap<>(common);
                    coordinates.putAll(fix);
                    for (String dim : floatNumbers) {
                        coordinates.put(dim, row.getString(dim));
                    }
                    String entity = coordinates.get(PresetConstant.ENTITY_DIM);
                    if (orgSupplier != null && entity != null) {
                        coordinates.put(PresetConstant.ENTITY_DIM, orgSupplier.access(entity));
                    }
                    write(connection, coordinates, null);
                }
            }
        }
        return result;
    }

    private static void write(OlapConnection connection, Map<String, String> coordinates, BigDecimal value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(new ArrayList<>(coordinates.keySet()));
        info.setMeasures(new String[]{MEASURE});
        try (OlapDataWriter writer = new OlapCommand(connection, info).CreateWriter()) {
            writer.write(new MembersKey(coordinates.values().toArray(), StringMetadataBuilder.INSTANCE), MEASURE, value);
        }
    }
}
