package app.scanner.core.ui.listeners;

import android.view.ViewTreeObserver;

import com.ellatia.mainscanner.activity.scanner.ScanMiniEditorActivity;

/**
 * Sizes the mini editor's crop overlay once its photo view has been laid out.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public ScanMiniEditorActivity activity;

    public LayoutListener(ScanMiniEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.photoView.getWidth() == 0 || activity.photoView.getHeight() == 0) return;
        activity.photoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.updateCropOverlay();
    }
}
