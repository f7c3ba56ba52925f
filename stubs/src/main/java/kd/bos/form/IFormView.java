// Stand-in of the host platform: a form view: its model, controls, page cache, and what it shows.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    PageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void addItemClickListener(String toolbarKey, ItemClickListener listener);

    void invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void sendFormAction(IFormView view);

    void setEnable(boolean enable, String... keys);

    void setEnable(boolean enable, int rowIndex, String... keys);

    void setVisible(boolean visible, String... keys);

    void showMessage(String msg);

    void showErrMessage(String msg, String title);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showTipNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonCaptions, String customValue);

    void showForm(FormShowParameter param);

    void download(String url);
}
