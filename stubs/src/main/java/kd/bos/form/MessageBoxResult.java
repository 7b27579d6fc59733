// Stand-in for the platform's MessageBoxResult: the button a user pressed in a message box, with its code.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7), CUSTOM(8);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
