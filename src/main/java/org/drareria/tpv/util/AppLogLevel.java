package org.drareria.tpv.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.resources.AppConfig;

public class AppLogLevel {

    /** Sets the root logger's level from the property tse_server.loglevel. */
    public static void resetLogLevel() {
        Logger root = Logger.getRootLogger();
        root.setLevel(Level.toLevel(AppConfig.getInstance().getProperty("tse_server.loglevel"), root.getLevel()));
    }
}
