package kd.fi.bcm.business.convert.factor;

/** A conversion equation: the cell written (left) and the expression giving its value (right, may be null to clear it). */
public class CvtEquation {
    private final CvtFactor leftEquation;
    private final CvtFactorExpress rightEquation;

    public CvtEquation(CvtFactor leftEquation, CvtFactorExpress rightEquation) {
        this.leftEquation = leftEquation;
        this.rightEquation = rightEquation;
    }

    public CvtFactor getLeftEquation() {
        return leftEquation;
    }

    public CvtFactorExpress getRightEquation() {
        return rightEquation;
    }

    @Override
    public String toString() {
        return leftEquation + " = " + rightEquation;
    }
}
