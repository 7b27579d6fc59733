// Stand-in for the platform's LookUpDataArgs: a spreadsheet cell's F7 look-up (cell, typed text, its surroundings and the page wanted).
package kd.bos.form.spread;

public class LookUpDataArgs {
    private final int r;
    private final int c;
    private final String value;
    private final String left;
    private final String right;
    private int countStart;
    private int countEnd;

    public LookUpDataArgs(int r, int c, String value, String left, String right, int countStart, int countEnd) {
        this.r = r;
        this.c = c;
        this.value = value;
        this.left = left;
        this.right = right;
        this.countStart = countStart;
        this.countEnd = countEnd;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getValue() {
        return value;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public int getCountStart() {
        return countStart;
    }

    public void setCountStart(int countStart) {
        this.countStart = countStart;
    }

    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }
}
