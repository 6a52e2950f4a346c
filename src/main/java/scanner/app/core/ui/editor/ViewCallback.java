package scanner.app.core.ui.editor;

import android.graphics.Rect;

import com.ellatia.mainscanner.activity.editor.SignEditorActivity;

import app.ui.annotations.SignOverlay;
import image.edit.widget.ImageEditorView;

/**
 * Places the signature once the sign editor's view is ready: a selected SignOverlay at the saved
 * bounds and rotation, kept as the activity's overlay.
 */
public class ViewCallback implements ImageEditorView.Listener {
    public final SignEditorActivity activity;

    public ViewCallback(SignEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady(ImageEditorView view) {
        SignOverlay overlay = new SignOverlay(activity, view, activity.signatureBitmap,
                new Rect(activity.boundsLeft, activity.boundsTop, activity.boundsRight, activity.boundsBottom), activity.rotation);
        view.addItem(overlay);
        activity.touchHandler.setSelectedItem(overlay);
        activity.overlay = overlay;
    }
}
