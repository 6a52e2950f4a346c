package docscan.app.main.data.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.model.page.PageFormat;
import app.util.AppUtils;

import java.security.MessageDigest;
import java.util.Date;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class AppSettings {

    /**
     * Numbered on/off flags: 1 a PIN is set, 2 the premium promo is due, 3 the rating was asked.
     */
    public static class Flags {
        public int bits;

        public Flags(int bits) {
            this.bits = bits;
        }

        public void setFlag(int n, boolean on) {
            if (on) bits |= 1 << n;
            else bits &= ~(1 << n);
        }

        public boolean getFlag(int n) {
            return (bits & (1 << n)) != 0;
        }
    }

    public static final String PREFS_NAME = "settings";

    public Flags flags;
    public byte[] pinSalt;
    public byte[] pinHash;
    public boolean premium;
    public String productId;
    public Date expirationDate;
    public boolean autoRenew;
    public boolean appRated;
    public PaperSize paperSize;

    public AppSettings(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A fresh install starts with flag 2 set: the promo is due
        flags = new Flags(prefs.getInt("flags", 1 << 2));
        pinSalt = Base64.decode(prefs.getString("pin_salt", ""), Base64.DEFAULT);
        pinHash = Base64.decode(prefs.getString("pin_hash", ""), Base64.DEFAULT);
        premium = prefs.getBoolean("premium", false);
        productId = prefs.getString("product_id", null);
        long expiration = prefs.getLong("expiration_date", -1);
        expirationDate = expiration < 0 ? null : new Date(expiration);
        autoRenew = prefs.getBoolean("auto_renew", false);
        appRated = prefs.getBoolean("app_rated", false);
        paperSize = new PaperSize(PageFormat.PaperSize.valueOf(prefs.getString("paper_size", "A4")));
    }

    public void save(Context ctx) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("flags", flags.bits)
                .putString("pin_salt", Base64.encodeToString(pinSalt, Base64.DEFAULT))
                .putString("pin_hash", Base64.encodeToString(pinHash, Base64.DEFAULT))
                .putBoolean("premium", premium)
                .putString("product_id", productId)
                .putLong("expiration_date", expirationDate == null ? -1 : expirationDate.getTime())
                .putBoolean("auto_renew", autoRenew)
                .putBoolean("app_rated", appRated)
                .putString("paper_size", paperSize.get().name())
                .apply();
    }

    // Premium holds until its expiration date
    public boolean isPremium() {
        return premium && expirationDate != null && expirationDate.after(new Date());
    }

    public boolean isLockSet() {
        return flags.getFlag(1);
    }

    // Derives and digests the PIN the way the lock screen stored it, and compares with pinHash
    public boolean checkPin(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(AppUtils.deriveKey(pin.toCharArray(), pinSalt).getEncoded());
            return MessageDigest.isEqual(digest.digest(), pinHash);
        } catch (Exception e) {
            return false;
        }
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public void setAppRated(Boolean appRated) {
        this.appRated = appRated;
    }

    // The promo is offered while flag 2 is set and premium is not bought
    public boolean isPromoDue() {
        return flags.getFlag(2) && !isPremium();
    }

    // Stores the prompt flags that the caller has just changed
    public void markShown(Context ctx) {
        save(ctx);
    }
}
