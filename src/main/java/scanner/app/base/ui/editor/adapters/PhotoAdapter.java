package scanner.app.base.ui.editor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;

import app.model.ScanPage;

import java.util.ArrayList;

/**
 * The filmstrip: a thumbnail for each page of a document, then an item that adds pages. A click
 * selects a page, a long press without a drag asks the listener to delete it (PhotoTouchCallback),
 * a drag reorders the pages.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

    /**
     * What the screen showing the filmstrip does with it.
     */
    public interface PhotoListener {
        void onPageClick(View v, int position);

        void onPageLongClick(View v, int position);

        void onAddPage(View v, int position);

        void onPhotoMoved(int from, int to);
    }

    public static class PhotoHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView numberView;

        public PhotoHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.imageView_thumbnail);
            numberView = itemView.findViewById(R.id.textView_page_number);
        }
    }

    public static final int TYPE_PAGE = 0, TYPE_ADD = 1;

    public Context context;
    public ArrayList<ScanPage> pages;
    public PhotoListener listener;
    public int currentPosition = 0; // Selected page

    public PhotoAdapter(Context context, ArrayList<ScanPage> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getItemViewType(int position) {
        return position < pages.size() ? TYPE_PAGE : TYPE_ADD;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(context).inflate(
                viewType == TYPE_PAGE ? R.layout.item_photo : R.layout.item_photo_add, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.itemView.setOnClickListener(v -> listener.onAddPage(v, holder.getAdapterPosition()));
            return;
        }
        holder.thumbnailView.setImageBitmap(pages.get(position).getThumbnail());
        holder.numberView.setText(String.valueOf(position + 1));
        holder.itemView.setSelected(position == currentPosition);
        holder.itemView.setOnClickListener(v -> {
            int old = currentPosition;
            currentPosition = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(currentPosition);
            listener.onPageClick(v, currentPosition);
        });
    }

    // The pages and the add item
    @Override
    public int getItemCount() {
        return pages.size() + 1;
    }
}
