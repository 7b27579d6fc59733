// Stand-in for the platform's ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, Floating, InCurrentForm, NewWindow
}
