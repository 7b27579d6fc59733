// Stand-in for the platform's WebOfficeFileType: the kinds of document an online editor opens.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word
}
