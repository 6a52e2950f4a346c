package scanner.app.core.ui.editor;

import com.ellatia.mainscanner.activity.editor.SignEditorActivity;

import image.edit.widget.EditorItem;
import image.edit.widget.TouchHandler;

/**
 * Marks the sign editor edited when the signature is moved or turned.
 */
public class ViewListener implements TouchHandler.Listener {
    public final SignEditorActivity activity;

    public ViewListener(SignEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemChanged(EditorItem item) {
        activity.isEdited = true;
    }
}
