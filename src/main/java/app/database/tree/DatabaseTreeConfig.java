package app.database.tree;

import android.content.Context;

/**
 * Holds the database tree prefix (e.g. "v1") set at application start.
 */
public class DatabaseTreeConfig {

    private static Context context;
    private static String treePrefix;

    public static void init(Context context, String treePrefix) {
        DatabaseTreeConfig.context = context.getApplicationContext();
        DatabaseTreeConfig.treePrefix = treePrefix;
    }
}
