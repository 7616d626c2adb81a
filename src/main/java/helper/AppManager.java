/*
 * Holds one lazily created instance per process. The volatile field and the double-checked lock
 * make creation happen only once.
 */
package helper;

import android.content.Context;

public class AppManager {
    private static volatile AppManager instance;
    private Context context;

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        if (ctx != null) {
            // Stores the application context, so no Activity is kept alive. A null argument leaves
            // any earlier context in place.
            context = ctx.getApplicationContext();
        }
    }
}
