package scanner.app.base.ui.editor;

import androidx.viewpager2.widget.ViewPager2;

import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;

/**
 * Keeps the editor in step with the full-size pager: a swipe sets the current page, the thumbnail
 * selection and the page label.
 */
public class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public final ScanEditorActivity activity;

    public PageChangeCallback(ScanEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentPage = position;
        int previous = activity.thumbnailAdapter.currentPosition;
        activity.thumbnailAdapter.currentPosition = position;
        activity.thumbnailAdapter.notifyItemChanged(previous);
        activity.thumbnailAdapter.notifyItemChanged(position);
        activity.thumbnailList.scrollToPosition(position);
        activity.updatePageLabel(position);
    }
}
