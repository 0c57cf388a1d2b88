package com.calrelix.pekallandroidutility.Application;

import android.app.Application;
import android.content.Context;

/**
 * Application base class that keeps the app-wide Context reachable from static code.
 */
public class UtilApplication extends Application {

    private static UtilApplication sUtilApplication;

    /**
     * The running application. Set as early as attachBaseContext, so static initialisers of
     * classes loaded during onCreate already see it.
     */
    public static UtilApplication getUtilApplication() {
        return sUtilApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sUtilApplication = this;
    }
}
