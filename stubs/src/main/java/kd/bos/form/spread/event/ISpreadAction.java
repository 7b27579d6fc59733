// Stand-in for the platform's ISpreadAction: the service a view holds for its spreadsheet control's actions.
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
