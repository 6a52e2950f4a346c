package app.data;

import android.content.Context;

import app.data.db.DatabaseHelper;
import app.model.Folder;
import app.model.FolderNode;
import app.util.AppUtils;
import docscan.app.main.data.model.AppSettings;

/**
 * The app's loaded state: the database, the settings and the folder tree.
 */
public class AppGlobals {

    // Least time between two interstitial ads
    public static final long AD_INTERVAL_MS = 60 * 1000;

    public static DatabaseHelper database;
    public static AppSettings settings;
    public static FolderNode rootNode;
    public static boolean appLocked;
    public static int adCounter;
    public static long lastInterstitialTime;

    public static void init(Context ctx) {
        database = new DatabaseHelper(ctx);
        settings = new AppSettings(ctx);
        // getRootFolder creates the root row on first run and loads the whole tree
        rootNode = new FolderNode(Folder.getRootFolder(ctx));
        rootNode.getChildren();
    }

    // An interstitial is due after an ad-worthy action, at most once per interval, never for premium
    public static boolean canShowAds() {
        return !settings.isPremium() && adCounter > 0 && AppUtils.now() - lastInterstitialTime >= AD_INTERVAL_MS;
    }
}
