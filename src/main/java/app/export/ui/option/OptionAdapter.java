package app.export.ui.option;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellatia.mainscanner.R;

import app.export.ui.ExportFragment;
import app.export.ui.ExportOption;
import app.export.ui.ExportTask;
import app.model.FolderNode;
import app.settings.premium.dialog.LoadingDialogFragment;

import java.util.ArrayList;

/**
 * Lists the export options, a cell each with its icon and title. A click exports the fragment's
 * documents on a thread, behind the loading dialog, and hands the file URIs to the listener on the
 * main thread.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

    public ExportOption[] options;
    public ExportFragment fragment;
    public Context context;
    public LayoutInflater layoutInflater;

    public OptionAdapter(Context context, ExportOption[] options, ExportFragment fragment) {
        this.context = context;
        this.options = options;
        this.fragment = fragment;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.cell_export_option, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        switch (options[position]) {
            case open_as:
                holder.iconView.setImageResource(R.drawable.ic_export_open_as);
                holder.titleView.setText(R.string.general_open_as);
                break;

            case email:
                holder.iconView.setImageResource(R.drawable.ic_export_email);
                holder.titleView.setText(R.string.fm_export_option_email);
                break;

            case print:
                holder.iconView.setImageResource(R.drawable.ic_export_print);
                holder.titleView.setText(R.string.fm_export_option_print);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    public void onOptionClick(ExportOption option) {
        fragment.progressDialog = new LoadingDialogFragment();
        fragment.progressDialog.show(fragment.getParentFragmentManager(), LoadingDialogFragment.class.getName());

        ExportTask task = new ExportTask(fragment.outputType, fragment.password,
                uris -> fragment.handleOption(option, uris), context,
                fragment.documents.toArray(new FolderNode[0]));
        fragment.exportThread = new Thread(task);
        fragment.exportThread.start();
    }

    public interface OptionListener {
        void handleOption(ExportOption option, ArrayList<Uri> uris);
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView titleView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.imageView_export_option);
            titleView = itemView.findViewById(R.id.textView_export_option);
            itemView.setOnClickListener(v -> onOptionClick(options[getAdapterPosition()]));
        }
    }
}
