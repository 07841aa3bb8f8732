package de.dordaren.couplarsdk;

import android.content.Context;

import de.dordaren.couplarsdk.access.CouplARLocalStatesHandler;
import de.dordaren.couplarsdk.access.ICouplARLocalStatesHandler;
import de.dordaren.couplarsdk.access.cloud.CouplARRequestHandler;
import de.dordaren.couplarsdk.access.cloud.ICouplARRequestHandler;
import de.dordaren.couplarsdk.access.db.CouplARDBHandler;
import de.dordaren.couplarsdk.access.files.CouplARFileHandler;

/**
 * Entry point of the SDK: one instance joining the file, request, database and local states
 * handlers.
 */
public class CouplARSDK {

    private static volatile CouplARSDK instance;

    public ICouplARLocalStatesHandler couplARLocalStatesHandler;
    public ICouplARRequestHandler couplARRequestHandler;
    public CouplARFileHandler couplARFileHandler;

    private CouplARSDK(Context context) {
        Context appContext = context.getApplicationContext();
        couplARFileHandler = CouplARFileHandler.newInstance();
        couplARRequestHandler = new CouplARRequestHandler();
        CouplARDBHandler couplARDBHandler = new CouplARDBHandler(appContext);
        couplARLocalStatesHandler = CouplARLocalStatesHandler.newInstance(couplARRequestHandler, couplARDBHandler, appContext);
    }

    /**
     * Creates the instance on the first call; later calls return it whatever context they pass.
     */
    public static synchronized CouplARSDK getInstance(Context context) {
        if (instance == null) {
            instance = new CouplARSDK(context);
        }
        return instance;
    }

    /**
     * The instance, or null before getInstance(Context) has created it.
     */
    public static CouplARSDK getInstance() {
        return instance;
    }
}
