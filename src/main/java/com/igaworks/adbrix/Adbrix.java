/*
 * Acts as the single process-wide entry point of the SDK: public calls either go straight to a
 * controller as numbered tasks or, until initialization finishes, wait in a queue. initializeSdk
 * builds the preference store, providers, event handler, session manager and controller once,
 * applies logging and advertising-id options from the config, and wipes stored data when the app
 * key changes. It then dispatches an init task whose callback sets isInitCompleted and hands the
 * queued tasks to the controller. Lifecycle callbacks feed pause and resume here, and
 * activateDebugMode can persist a debug flag after checking a minute-bound hash carried in the
 * launching intent.
 */
package com.igaworks.adbrix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.igaworks.adbrix.constants.AB;
import com.igaworks.adbrix.internal.callback.FinishedCallback;
import com.igaworks.adbrix.internal.controller.Controller;
import com.igaworks.adbrix.internal.controller.Task;
import com.igaworks.adbrix.internal.controller.DefaultController;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.crypto.HashUtils;
import com.igaworks.adbrix.internal.device.AdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.DeviceIdProvider;
import com.igaworks.adbrix.internal.device.DeviceProfile;
import com.igaworks.adbrix.internal.device.DeviceProfileProvider;
import com.igaworks.adbrix.internal.device.GoogleAdvertisingIdProvider;
import com.igaworks.adbrix.internal.device.IdentityProvider;
import com.igaworks.adbrix.internal.device.InstallReferrerProvider;
import com.igaworks.adbrix.internal.device.PlayInstallReferrerProvider;
import com.igaworks.adbrix.internal.device.StoreHolder;
import com.igaworks.adbrix.internal.device.UserPropertyProvider;
import com.igaworks.adbrix.internal.dispatch.DelayedExecutor;
import com.igaworks.adbrix.internal.dispatch.Dispatcher;
import com.igaworks.adbrix.internal.event.EventHandler;
import com.igaworks.adbrix.internal.events.EventsDao;
import com.igaworks.adbrix.internal.events.EventsSqliteOpenHelper;
import com.igaworks.adbrix.internal.json.LimitedLinkedList;
import com.igaworks.adbrix.internal.json.ValueChecks;
import com.igaworks.adbrix.internal.listener.Component;
import com.igaworks.adbrix.internal.listener.ListenerHolder;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.storage.KeyValueStore;
import com.igaworks.adbrix.internal.storage.PreferenceStore;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.DateUtils;
import com.igaworks.adbrix.internal.util.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Adbrix {
    private static final String TAG = "Adbrix";

    private static final int MAX_POSTPONED_JOBS = 100;

    /**
     * this variable is used to specify option to SDK.
     **/
    private boolean collectGoogleAdvertisingId = false;



    // Listener
    private AdbrixDeferredDeepLinkListener deepLinkListener;

    // Providers
    private DeviceProfile deviceProfileProvider;
    private IdentityProvider identityProvider;
    private InstallReferrerProvider playInstallReferrerProvider;
    private StoreHolder remoteConfigsProvider;
    private AdvertisingIdProvider googleAdvertisingIdProvider;

    private UserPropertyProvider userPropertyProvider;

    // Services
    private Dispatcher executor;

    // Controller
    private Controller controller;

    // Components
    private SessionManager sessionManager;
    private EventHandler eventHandler;
    private Component clientManager;

    /**
     * Holds tasks issued before initialization completes; the init callback passes it to the
     * controller as task 1 and then clears it, so calls made before init are replayed later rather
     * than dropped.
     */
    private final LimitedLinkedList postponedJobQueue;


    /**
     * Set only inside the init task's completion callback; while false, enableSDK, disableSDK,
     * logEvent, pauseActivity and resumeActivity queue their tasks instead of dispatching them.
     */
    private boolean isInitCompleted;
    /**
     * Guards init so that repeated calls register the lifecycle callbacks with the application
     * only once.
     */
    private boolean isActivityLifecycleCallbacksRegistered;
    /**
     * Set by resumeActivity and cleared by pauseActivity before either checks init state, so it
     * follows the latest lifecycle event even while tasks are still queued.
     */
    private boolean isInForeground;
    private boolean isDeferredDeepLinkLaunchBlocked;

    private Logger logger = new AdbrixLogger();

    private EventsDao eventsDao;
    private KeyValueStore preference;
    private String appKey;
    private String secretKey;

    /**
     * Logging starts enabled until initializeSdk applies a config; the executor is started only
     * when getThreadName returns an empty value, and then the empty postponed-task queue is
     * created.
     */
    public Adbrix() {
        this.logger.setEnable(true);
        this.executor = new DelayedExecutor(this.logger);

        if (StringUtils.isEmpty(((DelayedExecutor)this.executor).getThreadName()) == true) {
            this.executor.start();
        }

        this.postponedJobQueue = new LimitedLinkedList();
    }

    /**
     * Returns the instance created when the nested Singleton class is first loaded, so every
     * caller shares one SDK state.
     */
    public static Adbrix getInstance() {
        return Singleton.instance;
    }

    public static class Singleton {
        public static final Adbrix instance = new Adbrix();
    }

    /**
     * Sends task 10 to the controller, or queues it while init has not finished; disableSDK below
     * follows the same pattern with task 9.
     */
    public void enableSDK() {
        if (this.isInitCompleted == false) {
            this.postponedJobQueue.add(new Task(10));
            return ;
        }

        ((DefaultController)this.controller).dispatch(new Task(10));
        return ;
    }

    public void disableSDK() {
        if (this.isInitCompleted == false) {
            this.postponedJobQueue.add(new Task(9));
            return ;
        }

        ((DefaultController)this.controller).dispatch(new Task(9));
        return ;
    }

    public void logEvent(String event) {
        this.logEvent(event, null);
        return ;
    }

    /**
     * A null or empty name is rejected with a warning before touching the queue; otherwise name
     * and properties go into task 5. userProperties may be null, as the one-argument overload
     * passes.
     */
    public void logEvent(String event, JSONObject userProperties) {
        if (StringUtils.isEmpty(event) == true) {
            this.getLogger().w(TAG, "event's name cannot be null or empty", false);
            return ;
        }

        if (this.isInitCompleted == false) {
            this.postponedJobQueue.add(new Task(5, event, userProperties));
            return ;
        }

        ((DefaultController)this.controller).dispatch(new Task(5, event, userProperties));
        return ;
    }

    public final Dispatcher getExecutor() {
        return this.executor;
    }

    public final AdbrixDeferredDeepLinkListener getDeepLinkListener() {
        return this.deepLinkListener;
    }

    public final boolean isDeferredDeepLinkLaunchBlocked() {
        return this.isDeferredDeepLinkLaunchBlocked;
    }

    public final String getSecretKey() {
        return this.secretKey;
    }

    public final String getAppKey() {
        return this.appKey;
    }

    public final boolean isCollectGoogleAdvertisingId() {
        return this.collectGoogleAdvertisingId;
    }

    public boolean isInForeground() {
        return this.isInForeground;
    }

    public Logger getLogger() {
        return this.logger;
    }

    /**
     * Does nothing before initializeSdk has created the listener holder, so a listener set earlier
     * is not kept.
     */
    public void setNetworkRequestListener(NetworkRequestListener listener) {
        if (this.clientManager != null)
            ((ListenerHolder)this.clientManager).listener = listener;
    }

    /**
     * @param application this argument is your application
     * @param appKey this argument is your App Key
     * @param secretKey this argument is your Secret Key
     */
    public void init(Application application, String appKey, String secretKey) {
        this.init(application, appKey, secretKey, null);
        return ;
    }

    /**
     * Lifecycle callbacks are registered before initializing, so resume and pause tasks start
     * queuing even if initializeSdk returns early on an invalid key.
     */
    public void init(Application application, String appKey, String secretKey, AdbrixConfig config) {
        if (this.isActivityLifecycleCallbacksRegistered == false) {
            application.registerActivityLifecycleCallbacks(new AdbrixActivityLifecycleCallbacks());
            this.isActivityLifecycleCallbacksRegistered = true;
        }

        // Every component built in initializeSdk receives this application context rather than an
        // activity.
        Context context = application.getApplicationContext();
        this.initializeSdk(context, appKey, secretKey, config);
        return ;
    }

    /**
     * Only records the flag and listener; they are read through isDeferredDeepLinkLaunchBlocked
     * and getDeepLinkListener.
     */
    public void blockDeferredDeepLinkLaunch(AdbrixDeferredDeepLinkListener deepLinkListener) {
        this.isDeferredDeepLinkLaunchBlocked = true;
        this.deepLinkListener = deepLinkListener;
        return;
    }

    /**
     * Returns early if debug mode is already on; otherwise the launching intent must carry the
     * debug action or the MAIN action, plus a DEBUG_MODE_AUTHORIZATION extra equal to a hash
     * computed here.
     */
    public final void activateDebugMode(Activity activity) {
        if (this.logger.isDebugMode() == true)
            return ;
        else if (activity == null)
            return ;

        Intent intent = activity.getIntent();
        if (intent == null)
            return ;

        this.logger.d(TAG, StringUtils.concat("activateDebugMode. intent: ", intent.toString()), true);
        String action = intent.getAction();
        if (StringUtils.isEmpty(action) == true)
            return ;
        else if ("com.igaworks.dfinery.intent.DEBUG".equals(action) == false
                && "android.intent.action.MAIN".equals(action) == false)
            return ;

        // The extra must be present and non-empty; its value is compared with the hash built
        // below.
        String authentication = intent.getStringExtra("DEBUG_MODE_AUTHORIZATION");
        if (StringUtils.isEmpty(authentication) == true)
            return ;

        String authenticationKey = null;
        Reference<Activity> activityRef = new WeakReference<>(activity);

        if (activityRef.get() != null) {
            // the expected value is derived from the package name, the current minute, the activity class and the app key
            String packageName = activityRef.get().getApplicationContext().getPackageName();
            String canonicalName = activityRef.get().getClass().getCanonicalName();
            // Because the timestamp has minute precision in the default time zone, a key made for
            // another minute or another time zone fails the comparison below.
            DateFormat format = DateUtils.getDateFormat("yyyyMMddHHmm");
            format.setTimeZone(TimeZone.getDefault());
            int timeHash = format.format(new Date()).hashCode();
            authenticationKey = HashUtils.hash(StringUtils.concat(packageName, timeHash),
                    StringUtils.concat(canonicalName, AdbrixProperties.getApplicationKey()));

            activityRef.clear();
        }

        // A null or empty computed key, for example when the weak reference was already cleared,
        // ends the method without enabling anything.
        if (StringUtils.isEmpty(authenticationKey) == true)
            return ;
        else if (authenticationKey.equals(authentication) == false)
            return ;

        Context context = activity.getApplicationContext();

        // Creates the preference store lazily the same way initializeSdk does, so debug mode can
        // be turned on before init; with a null context, store stays null.
        KeyValueStore store = this.preference;
        if (store == null) {
            if (context == null) {
                getInstance().getLogger().i(TAG, "context is null", false);
            } else {
                this.preference = new PreferenceStore(context);
                getInstance().getLogger().v(TAG, "preference init", false);
                store = this.preference;
            }
        }

        ((PreferenceStore)store).putBoolean("Qk9PTEVBTl9ERUJVR19NT0RFX0VOQUJMRUQ=", true);

        // Only an AdbrixLogger exposes the debugMode field, so other Logger implementations keep
        // their state.
        Logger logger = this.logger;
        if (logger instanceof AdbrixLogger)
            ((AdbrixLogger)logger).debugMode = true;

        getInstance().getLogger().i(TAG, "Debug mode is enabled.", false);
    }

    public final KeyValueStore getPreference() {
        return this.preference;
    }

    /**
     * Stores the keys first and aborts on an empty one, leaving isInitCompleted false so queued
     * tasks keep waiting. Each component is created only when its field is null, so a repeated
     * call reuses the existing objects and mainly reapplies the config and the app-key check.
     */
    public final void initializeSdk(Context context, String appKey, String secretKey, AdbrixConfig config) {
        this.appKey = appKey;
        this.secretKey = secretKey;

        if (StringUtils.isEmpty(this.appKey) == true) {
            this.logger.e(TAG, "App Key is invalid. App Key cannot be null or empty", false);
            return;
        }

        if (StringUtils.isEmpty(this.secretKey) == true) {
            this.logger.e(TAG, "Secret Key is invalid. Secret Key cannot be null or empty", false);
            return;
        }


        if (this.preference == null) {
            if (context == null) {
                getInstance().getLogger().i(TAG, "context is null", false);
            } else {
                this.preference = new PreferenceStore(context);
                getInstance().getLogger().v(TAG, "preference init", false);
            }
        }

        // Reads the debug flag that activateDebugMode persists, so debug mode set in an earlier
        // run is restored here.
        boolean isDebugModeEnabled = PreferenceStore.preferences.getBoolean("Qk9PTEVBTl9ERUJVR19NT0RFX0VOQUJMRUQ=", false);
        Logger logger = this.logger;
        if (logger instanceof AdbrixLogger)
            ((AdbrixLogger)logger).debugMode = isDebugModeEnabled;

        if (isDebugModeEnabled)
            this.logger.i(TAG, "Debug Mode is enabled.", true);

        // Construction order matters: the event handler needs the DAO and providers, the session
        // manager needs the event handler, and the controller needs everything built above it.
        if (this.clientManager == null)
            this.clientManager = new ListenerHolder();

        if (this.deviceProfileProvider == null)
            this.deviceProfileProvider = new DeviceProfileProvider(context);

        if (this.identityProvider == null)
            this.identityProvider = new DeviceIdProvider(this.preference);

        if (this.playInstallReferrerProvider == null)
            this.playInstallReferrerProvider = new PlayInstallReferrerProvider(context, this.preference, this.executor);

        if (this.remoteConfigsProvider == null)
            this.remoteConfigsProvider = new StoreHolder(this.preference);

        if (this.eventsDao == null)
            this.eventsDao = new EventsDao(new EventsSqliteOpenHelper(context));

        if (this.userPropertyProvider == null)
            this.userPropertyProvider = new UserPropertyProvider(this.preference);

        if (this.eventHandler == null) {
            this.eventHandler = new EventHandler(
                    this.preference,
                    this.eventsDao,
                    this.executor,
                    this.clientManager,
                    this.deviceProfileProvider,
                    this.identityProvider
            );
        }

        if (this.sessionManager == null) {
            this.sessionManager = new SessionManager(
                    this.executor,
                    this.preference,
                    this.clientManager,
                    this.eventHandler,
                    this.deviceProfileProvider,
                    this.userPropertyProvider,
                    this.identityProvider
            );
        }

        if (this.googleAdvertisingIdProvider == null)
            this.googleAdvertisingIdProvider = new GoogleAdvertisingIdProvider(context, this.executor);

        if (this.controller == null) {
            this.controller = new DefaultController(
                    context,
                    this.executor,
                    this.preference,
                    this.clientManager,
                    this.deviceProfileProvider,
                    this.userPropertyProvider,
                    this.identityProvider,
                    this.playInstallReferrerProvider,
                    this.googleAdvertisingIdProvider,
                    this.sessionManager,
                    this.eventHandler,
                    this.remoteConfigsProvider
            );
        }

        // With a null context the config is ignored, so logging and advertising-id options keep
        // their earlier values.
        if (context == null)
            this.logger.w(TAG, "context is null", false);
        else {
            // A null config is replaced by a default built one, so the option checks below run on
            // an object.
            if (config == null) {
                this.logger.w(TAG, "config is null", false);
                config = new AdbrixConfig.Builder()
                        .build();
            }

            // An invalid log option disables logging; a valid one enables it only when it equals
            // Integer.MAX_VALUE, so any other valid value also turns logging off.
            if (ValueChecks.isValid(config.logEnableOption) == false)
                this.logger.setEnable(false);
            else
                this.logger.setEnable(config.logEnableOption == Integer.MAX_VALUE);

            // An invalid level leaves the logger's current level unchanged.
            if (ValueChecks.isValid(config.logLevel))
                this.logger.setLogLevel(config.logLevel);

            // An invalid option keeps the previous setting; otherwise Integer.MAX_VALUE turns
            // collection on and any other value turns it off.
            if (ValueChecks.isValid(config.googleAdvertisingIdOption))
                this.collectGoogleAdvertisingId = (config.googleAdvertisingIdOption == Integer.MAX_VALUE);
        }

        // Compares the app key saved by an earlier init with the new one: saved key A and new key
        // B deletes all stored events and clears the preferences, while no saved key skips the
        // wipe. The new key is then written in every case.
        String prevAppKey = ((PreferenceStore)this.preference).getString("U1URNZ4WV6QBPW1CRVc=");
        if (StringUtils.isEmpty(prevAppKey) == false && this.appKey.equals(prevAppKey) == false) {
            this.eventHandler.eventsDao.deleteAllEvents();
            ((PreferenceStore)this.preference).clearStoredValues();

            this.logger.i(TAG,"It is different from the application ID you were saving. Remove existing data.",false);
        }

        ((PreferenceStore)this.preference).putString("U1URNZ4WV6QBPW1CRVc=", this.appKey);

        // Checked after the key comparison, so a repeated init with a different key still wipes
        // and rewrites data but dispatches no second init task.
        if (this.isInitCompleted == true) {
            this.logger.v(TAG, "sdk initialization is already completed", false);
            return ;
        }

        this.logger.i(TAG, "Adbrix SDK " + AB.SDK_VERSION, false);
        ((DefaultController)this.controller).dispatch(new Task(2, new FinishedCallback() {
            @Override
            public void onFinished() {
                // The flag is set first so that later calls dispatch directly; the queue is then
                // passed to the controller as task 1 and cleared.
                Adbrix.this.isInitCompleted = true;
                ((DefaultController)Adbrix.this.controller).dispatch(new Task(1, Adbrix.this.postponedJobQueue));
                Adbrix.this.postponedJobQueue.clear();

                return ;
            }
        }));
        return ;
    }

    /**
     * Marks the app as in the background before queuing or dispatching task 4 with the activity.
     */
    public final void pauseActivity(Activity activity) {
        this.isInForeground = false;

        if (this.isInitCompleted == false) {
            this.postponedJobQueue.add(new Task(4, activity));
            return ;
        }

        ((DefaultController)this.controller).dispatch(new Task(4, activity));
        return ;
    }

    /**
     * intent may be null when the lifecycle callback holds no intent from onActivityCreated.
     */
    public final void resumeActivity(Activity activity, Intent intent) {
        this.isInForeground = true;

        if (this.isInitCompleted == false) {
            this.postponedJobQueue.add(new Task(3, activity, intent));
            return ;
        }

        ((DefaultController)this.controller).dispatch(new Task(3, activity, intent));
        return ;
    }
}
