package base;

import android.app.Application;

/**
 * Base of the app's Application class; APP extends it.
 */
public class ApplicationBase extends Application {
}
