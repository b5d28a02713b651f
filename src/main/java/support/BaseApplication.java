package support;

/** The application base class; the app's Application extends it. */
public class BaseApplication extends android.app.Application {
}
