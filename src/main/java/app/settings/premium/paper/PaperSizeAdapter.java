/*
 * Lists every PaperSize in a RecyclerView, one row per enum constant in declaration order, showing
 * its localized title and dimension text. Titles are resolved once in the constructor into an
 * array indexed like paperSizes. Each bind compares the row's size with
 * AppGlobals.settings.paperSize to mark the selected row. Row clicks are forwarded, with the
 * adapter position, to itemClickListener.
 */
package app.settings.premium.paper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;

import app.data.AppGlobals;
import app.model.page.PageFormat.PaperSize;

public class PaperSizeAdapter extends RecyclerView.Adapter<PaperSizeAdapter.PaperSizeViewHolder> {

    /**
     * This array runs parallel to paperSizes: paperSizeTitles[i] is the title of paperSizes[i].
     */
    public String[] paperSizeTitles;
    public PaperSize[] paperSizes;
    /**
     * May be null, in which case clicks are ignored.
     */
    public OnItemClickListener itemClickListener;
    /**
     * Loaded once and set as the background of whichever row is selected.
     */
    public Drawable selectedIcon;
    public LayoutInflater layoutInflater;

    // data is passed into the constructor
    public PaperSizeAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);

        // values() follows declaration order, so an adapter position is directly an index into
        // paperSizes.
        paperSizes = PaperSize.values();
        paperSizeTitles = new String[paperSizes.length];
        selectedIcon = context.getDrawable(R.drawable.ui_paper_size_selected);

        for (int i = 0; i < paperSizes.length; i++) {
            paperSizeTitles[i] = context.getString(paperSizes[i].getTitleRes());
        }
    }

    @Override
    public PaperSizeAdapter.PaperSizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.cell_paper_size, parent, false);
        return new PaperSizeAdapter.PaperSizeViewHolder(view);
    }

    // binds the data to the textview of each row
    @Override
    public void onBindViewHolder(PaperSizeAdapter.PaperSizeViewHolder holder, int position) {
        // Only the selected row shows the marker and the selected background. A recycled holder
        // loses the background of the row it showed before.
        holder.strokeLayout.setBackground(null);
        // Enum constants are compared by identity. The selection is read only at bind time, so the
        // marker moves only when rows are bound again.
        if (paperSizes[position] == AppGlobals.settings.paperSize.get()) {
            holder.selectorView.setVisibility(View.VISIBLE);
            holder.strokeLayout.setBackground(selectedIcon);
        } else
            holder.selectorView.setVisibility(View.INVISIBLE);

        holder.titleView.setText(paperSizeTitles[position]);
        holder.sizeView.setText(paperSizes[position].getDimensionsText());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return paperSizes.length;
    }

    // stores and recycles views as they are scrolled off screen
    public class PaperSizeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView selectorView;
        public LinearLayout strokeLayout;
        public TextView titleView;
        public TextView sizeView;

        public PaperSizeViewHolder(View itemView) {
            super(itemView);
            strokeLayout = itemView.findViewById(R.id.layout_stroke);
            titleView = itemView.findViewById(R.id.textView_paper_size_title);
            sizeView = itemView.findViewById(R.id.textView_paper_size);
            selectorView = itemView.findViewById(R.id.imageView_selector);
            // Hidden until onBindViewHolder shows it for the selected row.
            selectorView.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the holder is not
            // bound to an item, and that value is passed on unchanged.
            if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // receives clicks on a paper size cell
    public interface OnItemClickListener {
        /**
         * position is the index into paperSizes of the clicked row.
         */
        void onItemClick(View view, int position);
    }
}
