/*
 * Starts a Jersey web service on a Grizzly container in front of the TSE connector. main reads
 * key=value command-line options for logging, the property file location and the server URI. It
 * then loads AppConfig, may set the JNA library path, checks the connector's license, initializes
 * the connector and finally calls start with the chosen URI. start and stop share the static
 * selector thread, so stop only works after start has succeeded. Exit codes are 2 for a missing
 * config file, 3 for a license or connector failure and 4 for a failed container start.
 */
package org.drareria.webservice;

import com.sun.grizzly.http.SelectorThread;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AppLogLevel;
import org.drareria.tse.TSEConnectorFactory;

public class MobileServer extends PackagesResourceConfig {
    public MobileServer() {
        super();
    }

    private static final Logger logger = Logger.getLogger("org.drareria.webservice.MobileServer");

    public static void main(final String[] args) {
        for (String a : args) {
            // An option without "=" splits into a single element, so arg[1] throws and value stays
            // empty; for example "--logToFile" alone gives key "--logToFile" and value "".
            String[] arg = a.split("=");
            String key = arg[0];
            String value = "";
            try {
                value = arg[1];
            } catch (IndexOutOfBoundsException e) {
            }
            switch (key) {
                case "--logToFile":
                    // An existing properties file given as the value is used and re-read every
                    // 60000 ms (60 s); otherwise the bundled log4jToFile.properties is loaded.
                    if (value.length() > 1 && new File(value).exists()) {
                        PropertyConfigurator.configureAndWatch(value, 60000);
                    } else {
                        PropertyConfigurator.configure(
                                MobileServer.class.getResource("/log4jToFile.properties"));

                        String logdir = System.getenv("DRARERIA_LOGDIR");
                        if (logdir != null) {
                            logger.info("Logging to file (see log4jToFile.properties) in " + logdir);
                            File log_dir = new File(logdir);
                            try {
                                // An existing directory is reused, otherwise mkdir creates only
                                // its last path element; if neither holds, the appender keeps the
                                // file set by the bundled config.
                                if ((log_dir.exists() && log_dir.isDirectory()) || log_dir.mkdir()) {
                                    // Relies on the bundled config defining an appender named
                                    // "file" that is a FileAppender.
                                    FileAppender drareria_log = (FileAppender) Logger.getRootLogger()
                                            .getAppender("file");
                                    // Only the file name of the configured file is kept and placed
                                    // in logdir, e.g. logdir "/var/log/tse" and file
                                    // "logs/tse.log" give "/var/log/tse/tse.log"; activateOptions
                                    // reopens the appender at that path.
                                    drareria_log.setFile(
                                            logdir + "/" + new File(drareria_log.getFile()).getName());
                                    drareria_log.activateOptions();
                                }
                            } catch (SecurityException e) {
                                logger.warn("Cannot create log directory: " + logdir);
                            }
                        } else {
                            logger.info("Logging to standard output (see log4j.properties)");
                        }
                    }
                    break;
                case "--propLoc":
                    if (!value.isEmpty()) {
                        logger.info("Using property file from --propLoc:" + value);
                        // Replaces the default tse_server.properties in the user's home directory.
                        propFilePath = Paths.get(value);
                    }
                    break;
                case "--serverURI":
                case "--webServiceUri":
                    // Both option names set the same URI; a bare option stores an empty string,
                    // which is not null, so the property-file URI below is then not used.
                    server_uri = value;
                    break;
                default:
                    break;
            }
            logger.info("TSE server is starting.");
        } // end foreach
        // Checked only after every option is read, so --propLoc works in any position.
        if (!propFilePath.toFile().exists()) {
            logger.fatal("No config file: " + propFilePath);
            System.exit(2);
        } else {
            m_props = AppConfig.getInstance(propFilePath.toFile());
        }
        System.out.println(System.getProperty("jna.library.path"));
        // The JNA search path is overridden only for a non-empty property, and this happens before
        // the TSE connector is first fetched.
        if (!m_props.getProperty("tse_server.jna_library_path").isEmpty()) {
            System.setProperty("jna.library.path",
                    AppConfig.getInstance().getProperty("tse_server.jna_library_path"));
        }

        AppLogLevel.resetLogLevel();

        if (server_uri == null) {
            // Take the server URI from props file
            server_uri = m_props.getServerURI();
        }

        try {
            // The license is checked before initialize; a false result and a BasicException from
            // either call both end with exit code 3.
            if (TSEConnectorFactory.getInstance().checkLicense()) {
                TSEConnectorFactory.getInstance().initialize();
            } else {
                logger.warn("Server license for TSE is wrong or missing. Must exit.");
                System.exit(3);
            }
        } catch (BasicException ex) {
            handleException(ex, "Cannot instantiate TSE connector. See log message.");
            logger.error("Cannot find license key: " + ex.getMessage());
            System.exit(3);
        }
        start(server_uri);
    }

    /**
     * Logs at warn level the given message and the exception message, plus the cause's toString on
     * a new line when there is a cause.
     */
    private static void handleException(Exception ex, String message) {

        StringBuilder msg = new StringBuilder();
        msg.append(message).append(" ").append(ex.getMessage());
        if (ex.getCause() != null) {
            msg.append("\n- ").append(ex.getCause().toString());
        }
        logger.warn(msg.toString());
    }
    private static String server_uri = null; // coming from command line option
    private static AppConfig m_props;
    /**
     * Set by start and read by stop.
     */
    private static SelectorThread m_threadSelector;

    private static Path propFilePath = Paths.get(System.getProperty("user.home"), "tse_server.properties");

    public static void start(String baseUri) {
        final Map<String, String> initParams = new HashMap<>();

        initParams.put("com.sun.jersey.config.property.packages", "org.drareria.webservice.resources");
        int port = 0;
        try {
            // A trailing "/" is appended to form the base URI; a URI without a port gives getPort
            // -1, which makes the ServerSocket constructor throw IllegalArgumentException and
            // leads to exit 4.
            URI uri = new URI(baseUri + "/");
            port = uri.getPort();
            // make sure the port is free before starting the container
            ServerSocket testsock = new ServerSocket(port);
            // The probe socket is closed right away so the container can bind the same port; if
            // the port is taken, the bind throws IOException and the process exits with code 4.
            testsock.close();
            m_threadSelector = GrizzlyWebContainerFactory.create(uri, initParams);
        } catch (IOException | IllegalArgumentException | URISyntaxException ex) {
            logger.error("Starting TSE server on port " + port + " failed: " + ex.getMessage());
            System.exit(4);
        }
        logger.info("TSE Server started on: " + baseUri);
    }

    public static void stop() {
        try {
            TSEConnectorFactory.getInstance().close();
        } catch (BasicException ex) {
            handleException(ex, "Error closing TSE.");
        }
        // Needs start to have set m_threadSelector; the connector is closed first, and a failure
        // there is only logged before the endpoint stops.
        m_threadSelector.stopEndpoint();
        logger.info("TSE Server stopped: " + m_threadSelector.getWebAppRootPath());
    }
}
