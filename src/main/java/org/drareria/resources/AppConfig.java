package org.drareria.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The settings of the TSE server, read from a properties file.
 */
public class AppConfig {

    private static AppConfig instance;
    private final Properties props = new Properties();
    private final File propFile;

    private AppConfig(File file) {
        propFile = file;
        try (InputStream in = new FileInputStream(file);
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException ex) {
            Logger.getLogger(AppConfig.class.getName()).error("Cannot read " + file + ": " + ex.getMessage());
        }
    }

    /** @return the settings loaded last, else those of tse_server.properties in the home folder */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig(Paths.get(System.getProperty("user.home"), "tse_server.properties").toFile());
        }
        return instance;
    }

    /** Loads the given file; getInstance() returns these settings from now on. */
    public static synchronized AppConfig getInstance(File file) {
        instance = new AppConfig(file);
        return instance;
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public byte[] getPropertyAsBytes(String key) {
        return getProperty(key).getBytes(StandardCharsets.UTF_8);
    }

    public String getPropFile() {
        return propFile.getPath();
    }

    public String getServerURI() {
        return getProperty("tse_server.uri");
    }
}
