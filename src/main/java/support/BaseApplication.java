package support;

import app.res.ApiConfig;

/** The application base class: reads the server settings before anything runs. */
public class BaseApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so every screen sees the
        // loaded settings.
        ApiConfig.load(this);
    }
}
