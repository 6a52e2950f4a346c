/*
 * Binds a FolderNode's children to grid cells and keeps one selection flag per child position in
 * selected, rebuilt empty by refresh. A click in selection mode flips that flag and the cell's box
 * and tells the listener; otherwise a folder opens as a new MainActivity with its id added to the
 * path, and a document opens in ScanEditorActivity. A long press stores the position on the
 * activity before opening its context menu.
 */
package scan.app.core.ui.files.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.editor.ScanEditorActivity;
import com.ellatia.mainscanner.activity.fm.MainActivity;
import com.ellatia.mainscanner.util.checkbox.CircleCheckBox;

import java.util.ArrayList;

import app.model.FolderNode;
import app.model.ScanPage;

/**
 * The grid of a folder's children: a cell a folder or document, opened by a click, or, in
 * selection mode, selected with its check box.
 */
public class NodeAdapter extends RecyclerView.Adapter<NodeAdapter.NodeHolder> {

    /**
     * Hears that the selection has changed.
     */
    public interface SelectionListener {
        void updateActionButtons();
    }

    /**
     * Listeners are set once per holder and read the adapter position when the event happens,
     * since a recycled holder moves between positions.
     */
    public class NodeHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameView;
        public final CircleCheckBox checkBox;

        public NodeHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView_node_icon);
            nameView = itemView.findViewById(R.id.textView_node_name);
            checkBox = itemView.findViewById(R.id.checkBox_node);
            // Touches on the box go to the cell, which keeps the selection
            checkBox.setClickable(false);
            itemView.setOnClickListener(v -> onNodeClick(this));
            itemView.setOnLongClickListener(v -> {
                // Stored before the menu opens, as openContextMenu is handed only the view.
                activity.contextPosition = getAdapterPosition();
                activity.openContextMenu(v);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }

    public final MainActivity activity;
    public final FolderNode node;
    public final SelectionListener listener;
    /**
     * Read when binding and clicking; a change shows or hides the boxes only on cells bound
     * afterwards.
     */
    public boolean selectionMode;
    /**
     * Empty until the constructor's refresh; its length is the child count at the last refresh.
     */
    public boolean[] selected = new boolean[0];

    public NodeAdapter(MainActivity activity, FolderNode node, SelectionListener listener) {
        this.activity = activity;
        this.node = node;
        this.listener = listener;
        refresh();
    }

    // Re-reads the children and starts an empty selection as long as they
    public void refresh() {
        // Drops every earlier selection, even for children still present; e.g. five children give
        // five false flags.
        selected = new boolean[node.getChildren().size()];
        notifyDataSetChanged();
    }

    public void clearSelection(int position) {
        // Positions past the array are ignored; the cell's box is not redrawn here.
        if (position < selected.length) selected[position] = false;
    }

    /**
     * Positions come out in ascending order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) positions.add(i);
        }
        return positions;
    }

    public void onNodeClick(NodeHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION (-1) while an adapter update is pending; the click is then ignored.
        if (position == RecyclerView.NO_POSITION) return;
        FolderNode child = node.getChildren().get(position);
        if (selectionMode) {
            selected[position] = !selected[position];
            holder.checkBox.setChecked(selected[position]);
            listener.updateActionButtons();
        } else if (child.isFolder()) {
            // One level down: the folder ids so far plus this one
            ArrayList<Integer> path = new ArrayList<>(activity.nodePath);
            // E.g. path [3, 7] and child 12 give [3, 7, 12]; the copy leaves activity.nodePath
            // unchanged.
            path.add(child.getId());
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putIntegerArrayListExtra("node_path", path);
            intent.putExtra("node_id", child.getId());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, ScanEditorActivity.class);
            intent.putExtra("node_for_edit", child.getId());
            activity.startActivity(intent);
        }
    }

    @Override
    public NodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_node, parent, false));
    }

    @Override
    public void onBindViewHolder(NodeHolder holder, int position) {
        FolderNode child = node.getChildren().get(position);
        holder.nameView.setText(child.getName());
        Bitmap thumbnail = null;
        if (child.isDocument()) {
            // The first page of the child's first document; a null page leaves the document icon.
            ScanPage firstPage = child.documents.get(0).getPage(0);
            if (firstPage != null) thumbnail = firstPage.getThumbnail();
        }
        if (thumbnail != null) {
            holder.iconView.setImageBitmap(thumbnail);
        } else {
            holder.iconView.setImageResource(child.isFolder() ? R.drawable.ic_folder : R.drawable.ic_document);
        }
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // A bound cell shows its state at once, without the animation
        holder.checkBox.checked = position < selected.length && selected[position];
        holder.checkBox.animating = false;
        // Redrawn by hand because checked and animating were set as fields, not through
        // setChecked.
        holder.checkBox.invalidate();
    }

    @Override
    public int getItemCount() {
        // Read live from the node, so it can differ from selected.length until refresh is called.
        return node.getChildren().size();
    }
}
