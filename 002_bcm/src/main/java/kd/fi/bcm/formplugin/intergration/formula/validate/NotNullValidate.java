/*
 * Rejects a null value or an empty character sequence, and names the field in the message through
 * its ticket's tips.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import kd.bos.dataentity.resource.ResManager;

/** The parameter must be given. */
public class NotNullValidate<T> implements IValidate<T> {
    private static final long serialVersionUID = 1L;

    @Override
    public String validate(FTicket<T> ticket, T value) {
        // A string of spaces has a length above zero and passes; only length 0 counts as empty.
        if (value == null || value instanceof CharSequence && ((CharSequence) value).length() == 0) {
            return String.format(ResManager.loadKDString("%s不能为空。", "NotNullValidate_0", "fi-bcm-formplugin", new Object[0]),
                    ticket.getTips());
        }
        return null;
    }
}
