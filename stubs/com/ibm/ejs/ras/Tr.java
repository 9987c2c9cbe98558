/* Stand-in for the host server's trace facility: messages from the caller's bundle, logged through java.util.logging. */
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class Tr {

    public static TraceComponent register(Class<?> type, String group, String bundleName) {
        // The group argument is ignored in this stub, unlike the host, whose trace settings can
        // enable a whole group.
        return new TraceComponent(Logger.getLogger(type.getName()), ResourceBundle.getBundle(bundleName));
    }

    public static void warning(TraceComponent tc, String key, Object... args) {
        tc.logger.warning(message(tc, key, args));
    }

    public static void error(TraceComponent tc, String key, Object... args) {
        tc.logger.severe(message(tc, key, args));
    }

    public static void debug(TraceComponent tc, String text) {
        tc.logger.fine(text);
    }

    private static String message(TraceComponent tc, String key, Object[] args) {
        return key + ": " + MessageFormat.format(tc.bundle.getString(key), args);
    }
}
