/*
 * Receives activity-recognition results from Google Play Services as intents, keeps the latest
 * accepted one in a static field, and republishes it on the default EventBus. startUpdates
 * registers a PendingIntent that targets this service, and stopUpdates removes a matching
 * PendingIntent. The intents then reach onHandleIntent on the IntentService worker thread. The
 * service registers with EventBus while it exists, so it hears when a posted event had no
 * subscriber and then stops itself.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Service for activity recognition
 */
public class ActivityRecognitionService extends IntentService {
    /**
     * Each constant is computed once when the class loads, from a literal passed through
     * StringCipher.apply and then StringDecryptor.decrypt. apply keys its output on the class and
     * method name of a call-stack frame, so moving these initialisers into another method can
     * change the text they produce.
     */
    public static final String TEXT_A = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_B = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_C = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_D = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_E = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_F = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_G = StringDecryptor.decrypt(StringCipher.apply(""));
    public static final String TEXT_H = StringDecryptor.decrypt(StringCipher.apply(""));
    private static final String TEXT_I = StringDecryptor.decrypt(StringCipher.apply(""));

    /**
     * Both PendingIntents come from createPendingIntent with this request code and the same
     * component intent, so the one built in stopUpdates matches the one registered in
     * startUpdates.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Static, so the latest accepted result outlives the short-lived service instances and can be
     * read without one; it stays null until onHandleIntent accepts a result.
     */
    private static ActivityRecognitionResult lastResult = null;

    public static ActivityRecognitionResult getLastResult() {
        return lastResult;
    }

    public ActivityRecognitionService() {
        super(StringDecryptor.decrypt(StringCipher.apply("")));
    }

    /**
     * Maps a DetectedActivity type constant to a label, with a final fallback label for any
     * integer outside the eight listed cases.
     */
    private String getActivityName(int detectedActivityType) {
        switch(detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.ON_BICYCLE:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.ON_FOOT:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.RUNNING:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.STILL:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.TILTING:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.WALKING:
                return StringDecryptor.decrypt(StringCipher.apply(""));
            case DetectedActivity.UNKNOWN:
                return StringDecryptor.decrypt(StringCipher.apply(""));
        }
        return StringDecryptor.decrypt(StringCipher.apply(""));
    }

    /**
     * The interval from TSConfig is passed unchanged as the detection interval; each result then
     * arrives as an intent handled by onHandleIntent.
     */
    public static void startUpdates(Context context) {
        PendingIntent intent = createPendingIntent(context);
        long interval = TSConfig.getInstance(context).getActivityRecognitionInterval();
        TSLog.logger.info(TSLog.on(StringDecryptor.decrypt(StringCipher.apply("")) + interval));
        ActivityRecognition.getClient(context).requestActivityUpdates(interval, intent);
    }
    /**
     * Gives null before any result has been accepted; otherwise the most probable activity of the
     * stored result, which onHandleIntent only stores for six activity types.
     */
    public static DetectedActivity getLastActivity() {
        if (lastResult != null) {
            return lastResult.getMostProbableActivity();
        }
        return null;
    }

    public static void stopUpdates(Context context) {
        TSLog.logger.info(TSLog.off(StringDecryptor.decrypt(StringCipher.apply(""))));
        ActivityRecognition.getClient(context).removeActivityUpdates(createPendingIntent(context));
    }

    /**
     * FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras,
     * rather than creating a second one.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        return PendingIntent.getService(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be paired with the unregister in onDestroy, or the default EventBus would keep
        // delivering to a destroyed service.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus posts a NoSubscriberEvent when an event it delivers finds no subscriber, for
     * example a result posted by onHandleIntent that nothing listens to; the service then warns
     * and stops itself.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent e) {
        TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(StringCipher.apply(""))));
        this.stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored. TILTING, UNKNOWN and any other type
        // fall through the switch, so lastResult stays as it was and nothing is posted.
        if(ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult rs = ActivityRecognitionResult.extractResult(intent);
            switch(rs.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                    lastResult = rs;
                    EventBus.getDefault().post(rs);
                    break;
            }
        }
    }
}
