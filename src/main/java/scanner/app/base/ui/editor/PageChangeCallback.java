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
        activity.thumbnailAdapter.currentPosition = position;
        activity.thumbnailAdapter.notifyDataSetChanged();
        activity.thumbnailList.scrollToPosition(position);
        ScanEditorActivity.refreshPageLabelOf(activity, position);
    }
}
