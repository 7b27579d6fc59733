package kd.fi.bcm.formplugin.report.style;

/** The business layer's permission pack as the report styles use it: a copy is again of this type. */
public class PermTypePack extends kd.fi.bcm.business.bizstatus.access.PermTypePack {

    @Override
    public PermTypePack copyPack() {
        PermTypePack copy = new PermTypePack();
        copy.permType = this.permType;
        return copy;
    }
}
