/*
 * Decides whether the app may use the plugin by comparing an application meta-data value with a
 * digest built from a key and the package name, with a flag from ApplicationInfo as a second way
 * to pass. configurePlugin stores a plugin name for type 1 in TSConfig and then calls
 * checkIntegrity. checkIntegrity asks TSConfig for the plugin type, picks the key for it, and
 * calls verify, which uses readMetaData and MessageDigest. A pass is kept in the shared
 * singleton's verified field so later calls return at once, while a failure is retried on each
 * call. Every literal string is produced at run time by passing it through StringDecryptor and
 * then StringDecryptorFallback.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Verifies plugin for proper configuration
 *
 */
public class IntegrityChecker
{
    // Singleton instance.
    private static IntegrityChecker instance;

    // Plugins
    static public final int PLUGIN_TYPE               = 1;

    // keys
    private static final String mk            = StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""));
    /**
     * The keys are decrypted once, while the class is being initialized, and then kept for the
     * life of the process.
     */
    private static final String dk            = StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""));
    private static final String sk            = StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""));


    /**
     * Becomes true after the first passing check and is never reset, so checkIntegrity returns
     * early from then on; a false value is worked out again on every call.
     */
    private Boolean verified                  = false;
    /**
     * Null means the flag has not been looked up yet; after the first lookup it holds the result,
     * including false when the lookup failed.
     */
    private Boolean applicationFlagSet        = null;

    /**
     * This null test takes no lock; createInstance repeats it under the class lock, so threads
     * that both see null on their first call still share one object.
     */
    public static IntegrityChecker getInstance()
    {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    /**
     * Joins prefix, a decrypted header and key into one warning logged through TSLog.
     */
    private void warn(String prefix, String key) {
        String header = StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""));
        TSLog.logger.warn(TSLog.error(prefix + header + key));
    }
    /**
     * Returns true only when the meta-data stored under mk matches the digest string computed
     * below; every other path logs a warning and returns false.
     */
    private boolean verify(Context context, String mk) {
        String packageName = context.getPackageName();
        String sh = readMetaData(context, mk);
        // Disallow use without the expected meta-data entry.
        if (sh == null) {
            warn(StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")) + mk, StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))+mk+StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")));
            return false;

        }
        // The meta-data value must equal a hex digest built from the key and the package name.
        MessageDigest md;

        // A failed algorithm lookup counts as a failed check, and no exception leaves this method.
        try {
            md = MessageDigest.getInstance(StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")));
        } catch (Exception e) {
            warn(StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))+mk, packageName);
            return false;
        }

        try {
            // The hashed text joins mk, the package name and decrypted parts in that order and is
            // encoded with a decrypted charset name, so one key gives a different expected value
            // for each package.
            byte[] digest = md.digest((mk + StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")) + packageName + StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")) + StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))).getBytes(StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))));
            // BigInteger(1, digest) reads the bytes as a non-negative number, so a first byte such
            // as 0xF0 does not make it negative; the width digest.length*2 gives two digits per
            // byte, for example 64 for a 32-byte digest.
            String signature = String.format(StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))+digest.length*2+StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")), new BigInteger(1, digest));
            // Case is ignored, so an upper-case value in the meta-data also matches.
            if (signature.equalsIgnoreCase(sh)) { return true; }
        } catch (Exception e) {
            // An encoding or formatting failure is only logged; control falls through to the
            // warning and the false result below.
            TSLog.logger.error(TSLog.error(StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))));
        }

        warn(StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""))+mk, packageName);

        return false;
    }
    /**
     * @return Singleton instance of this class
     */
    private static synchronized IntegrityChecker createInstance() {
        // Checked again under the lock, so a thread that waited here gets the object the first
        // thread built.
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    /**
     * Returns null when the package is not found, when the app has no meta-data bundle, or when
     * nothing is stored under key; verify treats all three as a missing entry.
     */
    private String readMetaData(Context context, String key) {
        try {
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (bundle == null) {
                return null;
            }
            String value = bundle.getString(key);
            return value != null ? value : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    /**
     * Reads a mask by reflection from a static int field of ApplicationInfo whose name is
     * decrypted at run time, then tests it against this app's flags.
     */
    private boolean hasApplicationFlag(Context context) {
        if (applicationFlagSet != null) {
            return applicationFlagSet;
        }

        String packageName = context.getPackageName();
        boolean d = false;
        try {
            Field f = ApplicationInfo.class.getDeclaredField(StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // For a static field, getInt ignores its object argument, so passing f still reads the
            // constant.
            int mask = f.getInt(f);
            d = (0 != (flags & mask));
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException ignore) {}

        // The result is stored even when a lookup failed, so the reflection is not tried again and
        // the flag counts as unset for the life of the instance.
        this.applicationFlagSet = d;
        return d;
    }
    /**
     * Only type 1 is handled: it stores a decrypted plugin name for that type in TSConfig and runs
     * the check at once; any other type does nothing.
     */
    public void configurePlugin(Context context, int type) {
        switch(type) {
            case PLUGIN_TYPE:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_TYPE, StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")));
                checkIntegrity(context);
                break;
        }
    }
    public boolean checkIntegrity(Context context) {
        if (verified) { return verified; }

        // TSConfig returns the plugin type stored under a decrypted event name; a value of zero or
        // below skips the key check.
        int plugin = TSConfig.getInstance(context).getPluginForEvent(StringDecryptorFallback.decrypt(StringDecryptor.decrypt("")));
        // Only plugin type 1 has a key to verify; other types skip the check.
        if (plugin > 0) {
            String key = null;
            switch(plugin) {
                case PLUGIN_TYPE:
                    key = StringDecryptorFallback.decrypt(StringDecryptor.decrypt(""));
                    break;
            }
            // Stays null for any type other than 1, which leaves verified false unless the
            // application flag below is set.
            if (key != null) {
                this.verified = verify(context, key);
            }
        }

        // If the meta-data check failed, a set application flag still marks the instance as
        // verified.
        if (!this.verified && hasApplicationFlag(context)) {
            this.verified = true;
        }
        return verified;
    }
}
