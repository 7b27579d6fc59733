// Stand-in for the platform's IFormView: an open form as its plug-ins see it (controls, model, params, what it shows).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T> void addService(Class<T> type, T service);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void addCustomControls(String... keys);

    void setFormTitle(LocaleString title);

    void showForm(FormShowParameter parameter);

    void close();

    void activate();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void sendFormAction(IFormView view);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrorMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons);

    void showConfirm(String msg, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void showLoading(LocaleString text, int delay);

    void hideLoading();

    OperationResult invokeOperation(String operationKey);

    void openUrl(String url);

    void download(String url);

    void executeClientCommand(String command, Object... args);
}
