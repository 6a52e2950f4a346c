/*
 * Dialog that lets the user draw a signature on a square transparent bitmap and returns it through
 * a DialogResultListener. Size and listener arrive through the second constructor, and size is
 * copied into the arguments so onCreate can restore it after recreation. Accept and delete stay
 * hidden until the first stroke, and delete returns the pad to that state. Both results carry the
 * tag 2, with the bitmap on accept and null on cancel.
 */
package app.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellatia.mainscanner.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import app.common.DialogResultListener;

public class SignatureDialogFragment extends androidx.fragment.app.DialogFragment {
    public SignaturePad signPad;
    public DialogResultListener callback;
    public Button deleteButton, acceptButton;
    public View divider;
    /**
     * Side length in pixels of the square signature bitmap.
     */
    public int size;

    // The fragment manager recreates a saved dialog through this constructor
    public SignatureDialogFragment() {
    }

    public SignatureDialogFragment(int size, DialogResultListener callback) {
        this.size = size;
        this.callback = callback;
        Bundle arguments = new Bundle();
        arguments.putInt("size", size);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog takes its size from the arguments and reports to its activity
        size = requireArguments().getInt("size");
        // The hosting activity must implement DialogResultListener, or this cast throws
        // ClassCastException.
        if (callback == null) callback = (DialogResultListener) getActivity();
        if ( getDialog() != null ) {
            if ( getDialog().getWindow() != null )
                getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_signature_creator, container, false);
        // A tap outside would otherwise cancel the dialog without reporting any result.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);

        Button cancelButton = root.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> {
            callback.onDialogResult(new Object[]{ (byte) 2, null });
            dismiss();
        });

        divider = root.findViewById(R.id.view_divider);

        signPad = root.findViewById(R.id.imageView_sign_area);
        deleteButton = root.findViewById(R.id.btn_delete);
        deleteButton.setVisibility(View.GONE);

        acceptButton = root.findViewById(R.id.btn_accept_signature);
        acceptButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        deleteButton.setOnClickListener(v -> {
            // Hiding the buttons again restores the state before the first stroke.
            signPad.clear();
            acceptButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        });

        // Blank size × size ARGB bitmap the pad draws on; size must be positive, because
        // createBitmap rejects zero or negative dimensions.
        Bitmap bitmapSign = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        signPad.setMaxWidth(signPad.getMinimumWidth());
        signPad.setSignatureBitmap(bitmapSign);
        signPad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            // The pad reports itself signed once it has drawn the blank bitmap, so the buttons
            // wait for the user's first stroke
            @Override
            public void onStartSigning() {
                acceptButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });

        acceptButton.setOnClickListener(view -> {
            if (callback != null) {
                // A null bitmap leaves the dialog open with nothing reported.
                Bitmap signature = signPad.getTransparentSignatureBitmap(false);
                if (signature != null) {
                    callback.onDialogResult(new Object[]{(byte) 2, signature});
                    dismiss();
                }
            }
        });
        return root;
    }
}
