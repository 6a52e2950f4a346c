package scanner.app.base.ui.editor.adapters;

import android.graphics.Bitmap;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;

import app.model.Document;
import app.model.ScanPage;

/**
 * The full-size pager's pages: each page of the document rendered as it is shown (crop, rotation
 * and signature applied). The listener is told each page's full size, which the editor keeps in
 * pageSizes.
 */
public class FullSizeAdapter extends RecyclerView.Adapter<FullSizeAdapter.PageHolder> {

    /**
     * Told the size of each page rendered, by page index.
     */
    public interface Listener {
        void onPageRendered(int position, Size size);
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        public ImageView pageView;

        public PageHolder(View itemView) {
            super(itemView);
            pageView = itemView.findViewById(R.id.imageView_full_size_page);
        }
    }

    public Document document;
    public Listener listener;

    public FullSizeAdapter(Document document, Listener listener) {
        this.document = document;
        this.listener = listener;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_full_size_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Rendered at full size, which is the size recorded, then shown scaled down
        Bitmap bitmap = document.getPage(position).render(false, true, true, true, false);
        if (bitmap == null) {
            holder.pageView.setImageBitmap(null);
            return;
        }
        listener.onPageRendered(position, new Size(bitmap.getWidth(), bitmap.getHeight()));
        holder.pageView.setImageBitmap(ScanPage.scaleDown(bitmap, ScanPage.PREVIEW_SIZE));
    }

    @Override
    public int getItemCount() {
        return document.getPageCount();
    }
}
