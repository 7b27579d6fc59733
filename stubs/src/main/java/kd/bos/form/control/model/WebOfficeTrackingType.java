// Stand-in for the platform's WebOfficeTrackingType: an online editor's revision tracking modes.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    NO_TRACE
}
