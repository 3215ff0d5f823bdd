/*
 * Receives broadcasts, logs each action together with the package name, and acts only when the
 * action matches one of two fixed action strings. For those, it reads the shared configuration to
 * decide whether to restart the scheduler, tracking, or both, through the geolocation singleton.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

public class BootReceiver extends BroadcastReceiver {
    private void handleBoot(Context context, Intent intent) {
        TSConfig config = TSConfig.getInstance(context.getApplicationContext());
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // Stop-on-terminate takes priority over start-on-boot: when it is set, nothing is
        // restarted and only a warning is logged.
        if (config.getStopOnTerminate()) {
            TSLog.logger.warn(StringDecryptor.decrypt(StringCipher.apply("")));
        } else if (config.getStartOnBoot()) {
            // Scheduler and tracking are checked separately, so both start when both flags are
            // set.
            if (config.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            }

            if (config.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Creates the configuration singleton, bound to the application context, before anything
        // is logged or handled.
        TSConfig.getInstance(context.getApplicationContext());
        String action = intent.getAction();

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(StringDecryptor.decrypt(StringCipher.apply("")) + context.getPackageName()));
        sb.append(TSLog.boxRow(action));
        TSLog.logger.info(sb.toString());

        // Both matched actions lead to the same handling; any other action is only logged.
        if (action.equalsIgnoreCase(StringDecryptor.decrypt(StringCipher.apply("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(StringDecryptor.decrypt(StringCipher.apply("")))) {
            handleBoot(context, intent);
        }
    }
}
