package app.common;

/**
 * Receives what a dialog returns.
 */
public interface DialogResultListener {
    void onDialogResult(Object[] result);
}
