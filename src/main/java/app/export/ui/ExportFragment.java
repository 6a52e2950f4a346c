/*
 * Shows an export sheet where the user picks PDF or JPG output, can set a password while PDF is
 * chosen, and picks a target from a horizontal options list. The options adapter reports back
 * through handleOption with URIs of the files to send. handleOption closes any progress dialog,
 * hands the URIs to open-with sharing, email or printing, and then closes the sheet. outputType
 * and password are shared state: the share and print paths read them, and switching to JPG clears
 * the password. Both share paths start a chooser whose pick is reported to ExportChoiceReceiver,
 * and they grant read access on every URI.
 */
package app.export.ui;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.ellatia.mainscanner.R;
import com.ellatia.mainscanner.activity.editor.receiver.ExportChoiceReceiver;

import app.export.ui.option.OptionAdapter;
import app.model.FolderNode;
import app.settings.premium.dialog.LoadingDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportFragment extends DialogFragment implements OptionAdapter.OptionListener {

    /**
     * Context given at construction, used for intents, resources, the cache directory and
     * FileProvider URIs instead of the fragment's own.
     */
    public Context context;

    /**
     * Its size is sent as export_count to the choice receiver, whatever number of URIs is actually
     * shared.
     */
    public ArrayList<FolderNode> documents;

    // 0 - PDF; 1 - JPG
    public byte outputType;

    /**
     * When set, handleOption dismisses it and clears it before it looks at the result.
     */
    public LoadingDialogFragment progressDialog;

    /**
     * Tapping it toggles the password; updateTypeSelection shows it only while PDF is selected.
     */
    public ImageView lockIcon;

    public TextView pdfTypeText;
    public TextView jpgTypeText;

    public View pdfTypeSelector;
    public View jpgTypeSelector;

    /**
     * onDestroyView interrupts it if it is still set and not already interrupted.
     */
    public Thread exportThread;

    /**
     * An empty string means no lock; any other value goes to printing and is cleared by a second
     * tap on the lock or by choosing JPG.
     */
    public String password = "";

    public ExportFragment(Context context, ArrayList<FolderNode> documents) {
        // A copy, so later additions or removals in the caller's list do not change what this
        // sheet counts.
        this.documents = new ArrayList<>(documents);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDialog() can be null before the dialog exists, and its window can be null too, so both are
        // checked before setting the animation.
        if (this.getDialog() != null && this.getDialog().getWindow() != null) {
            this.getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.layout_export, container, false);

        // Each new view starts on PDF, whatever type was chosen before.
        outputType = 0;

        // Handle options
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Fixed space to the right of every item
                outRect.set(0, 0, 0, 0);
                // Offsets are in pixels, so the gap is 48 px at any screen density.
                outRect.right += 48;
            }
        };
        RecyclerView recyclerView = fragment.findViewById(R.id.recyclerView_options);

        recyclerView.setHasFixedSize(false);

        // Set layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(itemDecoration);

        // Only these three targets go to the adapter, and this fragment is passed as its listener.
        ExportOption options[] = {ExportOption.open_as, ExportOption.email, ExportOption.print};
        recyclerView.setAdapter(new OptionAdapter(context, options, this));

        // Set output type
        fragment.findViewById(R.id.layout_pdf_type).setOnClickListener(v -> {
            // outputType is set before updateTypeSelection runs because that method reads it to
            // choose the look.
            outputType = 0;
            updateTypeSelection();
        });
        pdfTypeText = fragment.findViewById(R.id.textView_pdf_type);
        pdfTypeSelector = fragment.findViewById(R.id.view_pdf_selector);
        fragment.findViewById(R.id.layout_jpg_type).setOnClickListener(v -> {
            outputType = 1;
            updateTypeSelection();
        });
        jpgTypeText = fragment.findViewById(R.id.textView_jpg_type);
        jpgTypeSelector = fragment.findViewById(R.id.view_jpg_selector);

        // Handle cancel
        fragment.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        // Handle password lock
        lockIcon = fragment.findViewById(R.id.imageView_set_scan_lock);
        // The handler gets the tapped view, which is lockIcon itself, and later passes it on to
        // applyPassword.
        lockIcon.setOnClickListener(this::onLockClick);

        /* Update type selections */
        updateTypeSelection();

        return fragment;
    }

    @Override
    public void handleOption(ExportOption option, final ArrayList<Uri> imageUris) {

        // Cleared first, so the spinner goes away even when the empty-result return below is
        // taken.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        /* Nothing to share */
        if (imageUris.size() == 0) {
            // An empty result leaves this sheet open. Only a non-empty result reaches the
            // dismiss below.
            return;
        }

        // The chosen target decides which path gets the URIs; every case except an empty list ends
        // at the dismiss below.
        switch (option) {
            case open_as:
                shareByOpenWith(imageUris);
                break;

            case email:
                shareByEmail(imageUris);
                break;

            case print:
                printExport(imageUris);
                break;

            // The cloud targets fall through with nothing shared, but the sheet still closes.
            case icloud:
                break;

            case gdrive:
                break;

            case dropbox:
                break;

            case box:
                break;
        }

        // The chooser or print job is already started, so closing the sheet here does not stop it.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a running export when the view goes away; the thread is not joined.
        if (exportThread != null && !exportThread.isInterrupted()) {
            exportThread.interrupt();
        }
    }

    /**
     * Shares every URI in one ACTION_SEND_MULTIPLE intent whose MIME type follows outputType, for
     * example 1 gives image/jpeg. The chooser gets an IntentSender, so the receiver hears which
     * target was picked.
     */
    public final void shareByOpenWith(final ArrayList<Uri> imageUris) {

        // The receiver is told about the chosen target
        Intent receiverIntent = new Intent(context, ExportChoiceReceiver.class);
        receiverIntent.putExtra("export_count", documents.size());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // export_count with the newest value; the email path uses the same one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setType(outputType == 0 ? "application/pdf" : "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);

        // Set activity
        Intent dialogIntent = Intent.createChooser(intent, getString(R.string.general_open_as), pendingIntent.getIntentSender());
        // Each package that resolves the chooser intent is granted read access to every URI, on
        // top of the flag set on the inner intent.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(dialogIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (Uri uri : imageUris) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        context.startActivity(dialogIntent);
    }

    /**
     * Sends the files as email attachments. The subject is the root folder name, and
     * message/rfc822 limits the chooser to mail apps whatever outputType is.
     */
    public final void shareByEmail(final ArrayList<Uri> imageUris) {

        // The receiver is told about the chosen target
        Intent receiverIntent = new Intent(context, ExportChoiceReceiver.class);
        receiverIntent.putExtra("export_count", documents.size());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, receiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.root_folder_name));
        intent.putExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType("message/rfc822");

        // Set activity
        Intent dialogIntent = Intent.createChooser(intent, context.getString(R.string.fm_export_email_throw_title), pendingIntent.getIntentSender());
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(dialogIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (Uri uri : imageUris) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        context.startActivity(dialogIntent);
    }

    public final void printExport(ArrayList<Uri> imageUris) {
        // Taken from the host activity, so printing needs the fragment to still be attached.
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

        // JPG pages go to print as one job: a PDF made of them
        if (outputType == 1) {
            File file = new File(context.getCacheDir(), getString(R.string.app_name) + ".pdf");
            // A fresh ExportTask is built with no listener because only createPdf is used, and run
            // is never called.
            PdfDocument pdfDocument = new ExportTask(outputType, password, null, context).createPdf(imageUris);
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdfDocument.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // Closed whether the write succeeds or fails; on failure nothing is printed.
                pdfDocument.close();
            }
            // The image list is replaced by the single combined PDF, so the loop below starts one
            // job for all pages.
            imageUris = new ArrayList<>();
            imageUris.add(FileProvider.getUriForFile(context, "com.ellatia.mainscanner.fileprovider", file));
        }

        // A PDF goes to print as it is, one job a file, named after it
        for (Uri uri : imageUris) {
            // Jobs are named by the URI's last path segment, for example a URI ending in
            // Report.pdf gives a job called Report.pdf.
            printManager.print(uri.getLastPathSegment(), new PdfPrintAdapter(context, uri, password), null);
        }
    }

    /**
     * Acts as a toggle. A set password is cleared and the icon goes back to unlocked; with no
     * password, a dialog asks for one.
     */
    public void onLockClick(View view) {

        /* If already locked unlock */
        if (!password.isEmpty()) {
            lockIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_unlocked_shape));
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_unlocked));
            lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));

            password = "";

            return;
        }

        EditText edittext = new EditText(context);
        edittext.setTextSize(17);
        edittext.setTextColor(Color.BLACK);
        // The web-password variation masks the typed characters.
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 16 dp margins on both sides keep the field away from the dialog edges.
        int padding = AppUtils.dpToPx(16);
        params.setMargins(padding, 0, padding, 0);
        edittext.setLayoutParams(params);
        layout.addView(edittext);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.fm_export_set_lock_title)
                .setMessage(R.string.fm_export_set_lock_message)
                .setView(layout)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_save, (dialog, which) -> applyPassword(edittext, view, dialog, which))
                .create()
                .show();
    }

    /**
     * Empty input changes nothing, so the lock stays open. view is the tapped lockIcon, so the
     * background and image change on the same icon.
     */
    public void applyPassword(EditText edittext, View view, DialogInterface dialog, int which) {
        if (!edittext.getText().toString().isEmpty()) {
            password = edittext.getText().toString();

            view.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_locked_shape));
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_locked));
            lockIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        }
    }

    /**
     * Brings the selectors, text colours and lock icon in line with outputType. PDF shows the
     * lock; any other value hides it, puts its unlocked look back and drops any password, so JPG
     * output carries none.
     */
    public final void updateTypeSelection() {
        if (outputType == 0) {
            pdfTypeSelector.setVisibility(View.VISIBLE);
            pdfTypeText.setTextColor(Color.BLACK);

            jpgTypeSelector.setVisibility(View.INVISIBLE);
            jpgTypeText.setTextColor(Color.LTGRAY);

            lockIcon.setVisibility(View.VISIBLE);
        }
        else {
            pdfTypeSelector.setVisibility(View.INVISIBLE);
            pdfTypeText.setTextColor(Color.LTGRAY);

            jpgTypeSelector.setVisibility(View.VISIBLE);
            jpgTypeText.setTextColor(Color.BLACK);

            lockIcon.setVisibility(View.GONE);
            lockIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.ui_set_scan_lock_unlocked_shape));
            lockIcon.setImageDrawable(context.getDrawable(R.drawable.ic_lock_unlocked));
            lockIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)));

            password = "";
        }
    }
}
