/*
 * Marks combinations for which the user has no data permission and masks such cells in a
 * spreadsheet. Each check reduces a permission pack for the combination and reports whether the
 * result is NOPERM. encryptedSpreadModel first checks the viewpoint and page members together. It
 * masks every data cell when they already lack permission, and otherwise checks each data cell
 * against its own members.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * description:成员自环境管控-无数据访问权限
 */
public class NoPermAccess extends AbstractPermissionStatusAccess {

    public NoPermAccess(BizStatusContext ctx) {
        super(ctx);
    }



    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode();
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // With control switched off, nothing is reported as lacking permission.
        if(unControl) {
            return false;
        }
        // Each check works on the result of copyPack() instead of this.pack, which later checks
        // reuse.
        PermTypePack tempPack=this.pack.copyPack();
        cycleComparedPermType(comb, tempPack);
        return PermEnum.NOPERM == tempPack.permType;
    }


    public void encryptedSpreadModel(SpreadManager sm) {

        // Data is prepared here, before any doCheckSingle call in this method.
        this.doPrePareData();

        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();

        Map<String, String> commonFilter = new HashMap<>(16);

        if (viewPointDomain != null) {
            for (IDimMember member : viewPointDomain.getAllMembers()) {
                commonFilter.put(member.getDimension().getNumber(), member.getNumber());
            }
        }

        // Page members are added after viewpoint members, so a dimension present in both keeps its
        // page member.
        if (pageDomain != null) {
            for (IDimMember member : pageDomain.getAllMembers()) {
                commonFilter.put(member.getDimension().getNumber(), member.getNumber());
            }
        }

        boolean noPerm = this.doCheckSingle(commonFilter);

        // A missing permission on the shared members hides every data cell of the first sheet.
        if (noPerm) {
            sm.getBook().getSheet(0).iteratorCells(c -> {
                if (c.isMdDataDomain()) {
                    c.setValue("******");
                }
            });
        } else {
            // 逐个数据单元格按其关联的维度成员再做一次权限判断
            Map<String, String> crossFilter = new HashMap<>(16);
            // The per-cell filter holds only the cell's own members, not the shared viewpoint and
            // page members.
            sm.getBook().getSheet(0).iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getMemberFromUserObject() != null) {
                    for (IDimMember member1 : c.getMemberFromUserObject()) {
                        crossFilter.put(member1.getDimension().getNumber(), member1.getNumber());
                    }
                    boolean noPerm_cross = this.doCheckSingle(crossFilter);
                    if (noPerm_cross) {
                        c.setValue("******");
                    }
                }
                // Cleared after every cell so that members of one cell never carry over into the
                // check of the next.
                crossFilter.clear();
            });
        }

    }
}
