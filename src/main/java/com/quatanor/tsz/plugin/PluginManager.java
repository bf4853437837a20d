package com.quatanor.tsz.plugin;

import android.app.Activity;

/**
 * Hook that RootActivity calls as each screen resumes and is destroyed, so that add-on modules
 * can attach to it. This build ships no plugins, so both calls have nothing to do.
 */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void onActivityCreated(Activity activity) {
        // no plugins installed
    }

    public void onActivityDestroyed(Activity activity) {
        // no plugins installed
    }
}
