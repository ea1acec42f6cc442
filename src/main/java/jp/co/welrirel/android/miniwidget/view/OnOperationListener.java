/*
 * Callback pair marking the start and the end of a touch operation.
 */
package jp.co.welrirel.android.miniwidget.view;

public interface OnOperationListener {

    void onStartOperation();
    void onStopOperation();
}
