/*
 * Stands in for the image-editor library's touch gesture listener (not served). In edit mode a
 * touch selects the item under it, a drag moves the selected item, and a drag that starts on its
 * rotation handle turns it around its pivot; in draw mode a drag draws a stroke.
 */
package image.edit.widget;

/**
 * Acts on the gestures of a {@link TouchDetector} for one editor view.
 */
public class TouchHandler {

    /** Told whenever a drag has moved or turned an item. */
    public interface Listener {
        void onItemChanged(EditorItem item);
    }

    public final ImageEditorView view;
    public final Listener listener;
    public EditorItem selectedItem;
    public boolean moving;
    /** The selected item's start point and the picture point where the drag began. */
    public float startX, startY, downX, downY;
    /** The item's angle minus the handle's angle when the turn began. */
    public float rotateDiff;

    public TouchHandler(ImageEditorView view, Listener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void setSelectedItem(EditorItem item) {
        if (selectedItem != null) selectedItem.isSelected = false;
        selectedItem = item;
        if (item != null) item.isSelected = true;
        view.invalidate();
    }

    public void onDown(float viewX, float viewY) {
        float x = view.toX(viewX), y = view.toY(viewY);
        moving = false;
        if (!view.editMode) {
            view.startStroke(x, y);
            return;
        }
        if (selectedItem != null && selectedItem.canRotate(x, y)) {
            selectedItem.setRotating(true);
            rotateDiff = selectedItem.rotationDegrees - angle(x, y);
            return;
        }
        if (selectedItem == null || !selectedItem.contains(x, y)) {
            EditorItem hit = null;
            for (int i = view.items.size() - 1; i >= 0 && hit == null; i--) {
                if (view.items.get(i).contains(x, y)) hit = view.items.get(i);
            }
            setSelectedItem(hit);
        }
        if (selectedItem != null) {
            moving = true;
            startX = selectedItem.position.x;
            startY = selectedItem.position.y;
            downX = x;
            downY = y;
        }
    }

    public void onScroll(float viewX, float viewY) {
        float x = view.toX(viewX), y = view.toY(viewY);
        if (!view.editMode) {
            view.continueStroke(x, y);
            return;
        }
        if (selectedItem == null) return;
        if (selectedItem.isRotating()) {
            selectedItem.rotationDegrees = rotateDiff + angle(x, y);
        } else if (moving) {
            selectedItem.moveTo(startX + x - downX, startY + y - downY);
        } else {
            return;
        }
        view.invalidate();
        if (listener != null) listener.onItemChanged(selectedItem);
    }

    public void onUp() {
        if (selectedItem != null && selectedItem.isRotating()) selectedItem.setRotating(false);
        moving = false;
    }

    /** The angle in degrees of the line from the selected item's pivot to a picture point. */
    private float angle(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - selectedItem.pivotY, x - selectedItem.pivotX));
    }
}
