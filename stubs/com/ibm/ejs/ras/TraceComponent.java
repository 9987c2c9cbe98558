/* Stand-in for the host server's trace component: the logger and the message bundle that Tr.register gives a class. */
package com.ibm.ejs.ras;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {

    final Logger logger;
    final ResourceBundle bundle;

    TraceComponent(Logger logger, ResourceBundle bundle) {
        this.logger = logger;
        this.bundle = bundle;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
