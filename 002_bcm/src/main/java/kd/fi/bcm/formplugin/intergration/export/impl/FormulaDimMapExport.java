/*
 * Exports member-combination mappings whose source type is "2" into an Excel sheet, adding a
 * formula column to the parent group export's layout. buildSheetHead extends the inherited header
 * rows. writeData then appends one row per mapping from the inherited rowNum onward, so the header
 * must be built first, and both methods share rowNum, dimIndex and dimSign with the parent. Each
 * data row holds an empty first cell, the template number, one "number|name" cell per target
 * dimension and, last, the expression text.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FormulaDimMapExport extends GroupFormulaDimMapExport {

    @Override
    public String getSheetName(DynamicObject dimMapping) {
        // Fills the localized "%s(取数公式)" pattern with the mapping's name, so a mapping named A
        // gets the sheet title A(取数公式).
        return String.format(ResManager.loadKDString("%s(取数公式)", "ISDimMemberAndComSettingPlugin_20",
                "fi-bcm-formplugin", new Object[0]), dimMapping.getString("name"));
    }

    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        super.buildSheetHead(workBook, sheet, dimMapping);
        // When there is more than one target column, the group row is merged from column 2 across
        // tar.size() columns. For example, 3 targets merge columns 2 to 4, and a single column
        // needs no merge.
        if (tar.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(GROUP_ROW, GROUP_ROW, 2, 2 + tar.size() - 1));
        }
        // Header rows are found relative to rowNum as the parent left it, three rows back and one
        // row back. The formula label goes on the latter and the key "expressions" on the former,
        // and each write advances its own column counter.
        XSSFRow headRow1 = sheet.getRow(rowNum - 3);
        XSSFRow headRow2 = sheet.getRow(rowNum - 1);
        setCellValueAndStyle(headRow2.createCell(dimIndex++), ResManager.loadKDString("取数公式",
                "ISDimMemberAndComSettingPlugin_21", "fi-bcm-formplugin", new Object[0]), headerStyle);
        headRow1.createCell(dimSign++).setCellValue("expressions");


    }

    @Override
    public String getExportFlat() {
        return ResManager.loadKDString("成员组合映射成员明细 # bcm_isgroupmapfomula",
                "ISDimMemberAndComSettingPlugin_15", "fi-bcm-formplugin", new Object[0]);

    }

    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
        String selectField = "srctype,dseq,computeoprt,templateid,templateid.number,isgrouptargmapentry,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,"
                + "isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,isgroupsrcexprentry.expressions";
        // Loads only this scheme's rows for this dimension mapping with source type "2", sorted by
        // dseq so the sheet rows keep that order.
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and("srctype", "=", "2");
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        DynamicObject[] groupMapping = BusinessDataServiceHelper.load(getEntityNum(), selectField,
                new QFilter[]{qf}, "dseq asc");
        if (groupMapping.length == 0) {
            return;
        }
        memAndComVO = MappingService.generateMemAndComVO(dimMappingId);
        Objects.requireNonNull(memAndComVO);
        // Keys target dimensions by number. Collectors.toMap throws IllegalStateException if two
        // dimensions share a number.
        Map<String, Long> tarDimIDAndNums = memAndComVO.getTargetPro().stream()
                .collect(Collectors.toMap(MemAndComVO.Node::getNumber, MemAndComVO.Node::getId));
        Map<Long, Set<Long>> tarDimAndMemberIds = new HashMap<>(16);
        // Gathers the distinct target member ids for each dimension across all mappings, so each
        // dimension's members are fetched in one query below.
        for (DynamicObject group : groupMapping) {
            for (DynamicObject isgrouptargmapentry : group.getDynamicObjectCollection("isgrouptargmapentry")) {
                Long dimId = isgrouptargmapentry.getLong("tardimension");
                Long memberId = isgrouptargmapentry.getLong("tarmember");
                Set<Long> memberIds;
                if (tarDimAndMemberIds.get(dimId) != null) {
                    memberIds = tarDimAndMemberIds.get(dimId);
                } else {
                    memberIds = new HashSet<>(16);
                    tarDimAndMemberIds.put(dimId, memberIds);
                }
                memberIds.add(memberId);
            }
        }
        Map<Long, Map<String, String>> tarDimAndMemberInfo = new HashMap<>(16);
        memAndComVO.getTargetPro().forEach(tarDim -> {
            Long dimId = tarDim.getId();
            Set<Long> memberIds = tarDimAndMemberIds.get(dimId);
            if (!CollectionUtils.isEmpty(memberIds)) {
                DynamicObject[] tarMembers = BusinessDataServiceHelper.load(tarDim.getEntityName(),
                        "number,name", new QFilter[]{new QFilter("id", "in", memberIds)});
                // Builds a number-to-name map for each dimension. A repeated number or a null name
                // makes Collectors.toMap throw.
                Map<String, String> memNumAndName = Stream.of(tarMembers).collect(
                        Collectors.toMap(t -> t.getString("number"), t -> t.getString("name")));
                tarDimAndMemberInfo.put(dimId, memNumAndName);
            }
        });
        for (DynamicObject group : groupMapping) {
            XSSFRow row = sheet.createRow(rowNum++);
            int columnNum = 0;
            row.createCell(columnNum++).setCellValue("");
            String tempNum = group.getDynamicObject("templateid") == null ? "" :
                    group.getDynamicObject("templateid").getString("number");
            row.createCell(columnNum++).setCellValue(tempNum);
            DynamicObjectCollection tarMember = group.getDynamicObjectCollection("isgrouptargmapentry");
            for (int i = 0; i < tar.size(); i++) {
                // The dimension for each target column is read back from the key header row at the
                // same column. An unknown number falls back to id 0.
                String tarDimNumber = sheet.getRow(KEY_ROW).getCell(columnNum).getStringCellValue();
                long dimId = tarDimIDAndNums.get(tarDimNumber) == null ? 0L : tarDimIDAndNums.get(tarDimNumber);
                Optional<DynamicObject> tm = tarMember.stream().filter(t -> dimId == t.getLong("tardimension")).findAny();
                if (tm.isPresent()) {
                    DynamicObject t = tm.get();
                    Map<String, String> memNumAndName = tarDimAndMemberInfo.get(dimId);
                    String tarmembnumber = t.getString("tarmembnumber");
                    // The name is blank when the member was not loaded, giving cells like "1001|"
                    // instead of a failure.
                    String tarmembname = (memNumAndName == null || memNumAndName.get(tarmembnumber) == null) ? "" : memNumAndName.get(tarmembnumber);
                    row.createCell(columnNum++).setCellValue(tarmembnumber + "|" + tarmembname);
                } else {
                    // When there is no entry for this dimension, the cell is not created, but the
                    // column still advances so later columns stay aligned.
                    columnNum++;
                }
            }
            DynamicObjectCollection isgroupsrcexprentry = group.getDynamicObjectCollection("isgroupsrcexprentry");
            // Only the first expression entry is written; if there is none, the cell is empty.
            String expressions = CollectionUtils.isEmpty(isgroupsrcexprentry) ? "" : isgroupsrcexprentry.get(0).getString("expressions");
            row.createCell(columnNum).setCellValue(expressions);
        }
    }
}
