// Stand-in for the platform's ConfirmTypes: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail, Success
}
