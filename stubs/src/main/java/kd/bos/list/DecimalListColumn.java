// Stand-in for the platform's DecimalListColumn: a list column of decimal values (how zero and scale show).
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow = true;
    private boolean noDisplayScaleZero;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
