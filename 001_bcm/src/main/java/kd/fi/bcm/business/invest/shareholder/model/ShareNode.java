package kd.fi.bcm.business.invest.shareholder.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** A company in the shareholding graph: links to the companies it invests in and to those holding it. */
public class ShareNode {
    private final long id;
    private final String number;
    private boolean out;
    private boolean holder;
    private final Set<ShareNode> invChildren = new LinkedHashSet<>();
    private final Set<ShareNode> holders = new LinkedHashSet<>();

    public ShareNode(long id, String number) { this.id = id; this.number = number; }

    /** Links investee below this node and records this node as one of its holders. */
    public void addInvestee(ShareNode investee) {
        invChildren.add(investee);
        investee.holders.add(this);
    }

    public Set<ShareNode> getInvChildren() { return invChildren; }
    public Set<ShareNode> getHolders() { return holders; }
    public long getId() { return id; }
    public String getNumber() { return number; }
    /** The segment this node contributes to a "->" walk path. */
    public String packNode() { return number; }
    public boolean isOut() { return out; }
    public void setOut(boolean out) { this.out = out; }
    public boolean isHolder() { return holder; }
    public void setHolder(boolean holder) { this.holder = holder; }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ShareNode && Objects.equals(number, ((ShareNode) o).number));
    }
    @Override public int hashCode() { return Objects.hashCode(number); }
    @Override public String toString() { return number; }
}
