// Stand-in for the platform's IConfirmCallBack: who hears the answer to a confirmation.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
