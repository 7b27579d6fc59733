/*
 * Base class for business-status checks that decide, cell by cell, whether a member combination
 * should be flagged, and that collect each flagged cell's key and optional colour. Subclasses
 * override doPrePareData and doCheckSingle. Callers run perPareData once and then checkSingle per
 * combination; a true result is recorded through mark. Helpers resolve members of the fixed
 * dimensions to tree nodes and ids through MemberReader, caching ids in ThreadCache. Subclasses
 * can call stopPreData to record on the shared context that pre-data should stop, and which status
 * code asked for it.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractBizStatusAccess implements IBizStatusAccess {

    /**
     * Shared with subclasses; it supplies the query command info, which holds the key packer, the
     * fixed dimensions and the model number.
     */
    protected BizStatusContext _ctx;

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    public AbstractBizStatusAccess(BizStatusContext ctx) {
        this._ctx = ctx;
    }

    /**
     * Created lazily on first access; a combination marked twice appears twice, because a list
     * does not drop duplicates.
     */
    private List<String> matchKey;
    private Map<String, String> specialColor;

    /**
     * The member map is packed into a key by the context's key packer; a null colour adds only the
     * key and leaves any colour already stored for it unchanged.
     */
    public void mark(Map<String, String> membs, String color) {
        String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
        getMatchKey().add(key);
        if (color != null) {
            getSpecialColor().put(key, color);
        }
    }

    public void mark(Map<String, String> membs) {
        mark(membs, null);
    }

    /**
     * Stores a colour without adding the key to the match keys; a later colour for the same key
     * replaces the earlier one.
     */
    public void setColor(Map<String, String> membs, String color) {
        String key = _ctx.getQueryCommandInfo().getKeyPacker().apply(membs);
        getSpecialColor().put(key, color);
    }

    @Override
    public List<String> getMatchKey() {
        if (matchKey == null) {
            matchKey = new ArrayList<>(10);
        }
        return matchKey;
    }

    @Override
    public Map<String, String> getSpecialColor() {
        if (specialColor == null) {
            specialColor = new HashMap<>(16);
        }

        return specialColor;
    }

    @Override
    public void perPareData() {
        doPrePareData();
    }

    protected void doPrePareData() {

    }

    /**
     * A true result from the subclass both records the cell's key, with no colour, and is returned
     * to the caller.
     */
    @Override
    public boolean checkSingle(Map<String, String> comb) {
        boolean mark = doCheckSingle(comb);
        if (mark) {
            mark(comb);
        }
        return mark;
    }

    /**
     * Default answer, so a subclass that does not override this never marks a cell.
     */
    protected boolean doCheckSingle(Map<String, String> comb) {
        return false;
    }

    @Override
    public void beforeCheckSingle(Map<String, String> comb) {
    }

    public Map<String, String> getFixDimension() {
        return _ctx.getQueryCommandInfo().getFixDimension();
    }

    /**
     * Returns null when the dimension is not fixed for the query.
     */
    protected String getMemberNumber(String dimNumber) {
        if (getFixDimension().containsKey(dimNumber)) {
            return getFixDimension().get(dimNumber);
        }

        return null;
    }

    protected long getMemberId(String dimNumber) {
        // The cache key combines the context's hash code with the dimension number; an unfixed
        // dimension yields 0, and a fixed one goes through the two-argument lookup, which has its
        // own cache entry.
        return ThreadCache.get(_ctx.hashCode() + "fixid" + dimNumber, () -> {
            if (getFixDimension().containsKey(dimNumber)) {
                return getMemberId(dimNumber, getFixDimension().get(dimNumber));
            }
            return 0L;
        });

    }

    protected long getMemberId(String dimNumber, String memNum) {
        return ThreadCache.get(_ctx.hashCode() + "mid" + dimNumber + "|" + memNum, () -> getMember(dimNumber, memNum).getId());
    }

    protected IDNumberTreeNode getMemberFromFixDim(String dimNumber) {
        if (getFixDimension().containsKey(dimNumber)) {
            return getMember(dimNumber, getFixDimension().get(dimNumber));
        }

        return null;
    }

    protected IDNumberTreeNode getMember(String dimNumber, String memNum) {
        return MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), dimNumber, memNum);
    }

    protected long getModelId() {
        return MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
    }

    public String getOrgRealNum(String par_sonNum) {
        // Cached under "on" plus the member number alone, so the key does not include the context.
        return ThreadCache.get("on" + par_sonNum, () -> MemberReader.findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum).getNumber());
    }

    public void stopPreData() {
        // Both values are written to the shared context; the status code comes from the concrete
        // subclass.
        _ctx.setStopPreData(true);
        _ctx.setStopBizCode(this.getStatusCode());
    }
}
