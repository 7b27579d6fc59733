// Stand-in for the platform's SplitDirection: which panel of a split container is meant.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left
}
