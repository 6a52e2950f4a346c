package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ellatia.mainscanner.R;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.common.DialogResultListener;
import app.data.AppGlobals;
import app.model.Document;
import app.model.Folder;
import billing.iab.BillingManager;
import billing.iab.TransactionDetails;

/**
 * Helpers shared by the screens: dialogs, toasts, billing, keys and geometry.
 */
public class AppUtils {
    public static Toast makeToast(Context ctx, int res, int length) {
        return Toast.makeText(ctx, res, length);
    }

    public static Toast makeTextToast(Context ctx, String text, int length) {
        return Toast.makeText(ctx, text, length);
    }

    // The current time in ms
    public static Long now() {
        return System.currentTimeMillis();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Scales the rect by scale around the point (px, py)
    public static void scaleRect(Rect rect, float scale, float px, float py) {
        rect.left = (int) (px + (rect.left - px) * scale);
        rect.top = (int) (py + (rect.top - py) * scale);
        rect.right = (int) (px + (rect.right - px) * scale);
        rect.bottom = (int) (py + (rect.bottom - py) * scale);
    }

    // Turns the point (x, y) by degrees around (px, py) into out, and returns out
    public static PointF rotatePoint(PointF out, int degrees, float x, float y, float px, float py) {
        double rad = Math.toRadians(degrees);
        out.x = (float) ((x - px) * Math.cos(rad) - (y - py) * Math.sin(rad) + px);
        out.y = (float) ((x - px) * Math.sin(rad) + (y - py) * Math.cos(rad) + py);
        return out;
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    // A copy of the drawable that can be tinted without changing the shared one
    public static Drawable wrapDrawable(Drawable drawable) {
        return DrawableCompat.wrap(drawable).mutate();
    }

    /**
     * Asks a folder's name: a null folder gives a new folder's name as {(byte) 0, name}, a folder
     * its new name as {(byte) 1, name}.
     */
    public static void showFolderDialog(Activity activity, Folder folder, DialogResultListener listener) {
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine();
        if (folder != null) nameInput.setText(folder.name);
        new AlertDialog.Builder(activity)
                .setTitle(folder == null ? R.string.folder_dialog_new_title : R.string.folder_dialog_rename_title)
                .setView(nameInput)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> listener.onDialogResult(
                        new Object[]{folder == null ? (byte) 0 : (byte) 1, nameInput.getText().toString()}))
                .show();
    }

    // Asks a document's new name, given as {(byte) 1, name}
    public static void showDocumentDialog(Activity activity, Document document, DialogResultListener listener) {
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine();
        nameInput.setText(document.name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.document_dialog_rename_title)
                .setView(nameInput)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> listener.onDialogResult(
                        new Object[]{(byte) 1, nameInput.getText().toString()}))
                .show();
    }

    // Asks to confirm, then gives {(byte) -1, position...}
    public static void deleteItems(Activity activity, ArrayList<Integer> positions, DialogResultListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_dialog_title)
                .setMessage(R.string.delete_dialog_message)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_delete, (dialog, which) -> {
                    Object[] result = new Object[positions.size() + 1];
                    result[0] = (byte) -1;
                    for (int i = 0; i < positions.size(); i++) result[i + 1] = positions.get(i);
                    listener.onDialogResult(result);
                })
                .show();
    }

    public static byte[] generateSalt(int length) {
        byte[] salt = new byte[length];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    // The key a PIN gives with PBKDF2 over the salt
    public static SecretKey deriveKey(char[] pin, byte[] salt) throws GeneralSecurityException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(pin, salt, 1000, 256));
    }

    /**
     * Stores premium for a subscription that the billing client reports purchased: the product id
     * and the expiration date, the purchase time plus the subscription's period. Else the settings
     * stay as they are.
     */
    public static void applySubscription(Context ctx, BillingManager billing, String sku) {
        TransactionDetails details = billing.subscriptionCache.purchases.get(sku);
        if (details == null) return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(details.purchaseInfo.purchaseData.purchaseTime);
        if (sku.equals("com.ellatia.mainscanner.year")) calendar.add(Calendar.DAY_OF_YEAR, 360);
        else if (sku.equals("com.ellatia.mainscanner.three_months")) calendar.add(Calendar.DAY_OF_YEAR, 90);
        else calendar.add(Calendar.DAY_OF_YEAR, 30);

        AppGlobals.settings.setPremium(true);
        AppGlobals.settings.productId = sku;
        AppGlobals.settings.setExpirationDate(calendar.getTime());
        AppGlobals.settings.save(ctx);
    }

    // Brings the stored premium state in line with the subscriptions the billing client owns
    public static void prepareBilling(Context ctx, BillingManager billing) {
        List<String> owned = billing.getOwnedSubscriptions();
        if (owned.size() == 0) {
            AppGlobals.settings.setPremium(false);
            AppGlobals.settings.productId = null;
            AppGlobals.settings.setExpirationDate(null);
            AppGlobals.settings.save(ctx);
        } else
            for (String sku : owned)
                applySubscription(ctx, billing, sku);
    }

    // Subscribes for a month unless premium is already held
    public static void startMonthPurchase(Activity activity, BillingManager billing) {
        prepareBilling(activity, billing);
        if (!AppGlobals.settings.isPremium())
            billing.subscribe(activity, "com.ellatia.mainscanner.month");
        else {
            makeToast(activity, R.string.premium_already_subscribed, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }
}
