/*
 * Drives the software TSE through its life on a fresh device per test: FirstBoot and then, in a
 * new session, Operational, after which a second FirstBoot must be refused. A second test checks
 * that Operational fails on a device that never had its first boot.
 */
package com.pelmera.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmera.SEAPI.TSE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.drareria.resources.AppConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs in target/test-run (see the pom), where Operational leaves its TAR files. */
public class FirstBootOperationalTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The repository's settings, with the device in a new temporary folder. */
    private String newDevice() throws Exception {
        File config = folder.newFile();
        String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                "tse_server.properties")), StandardCharsets.UTF_8);
        // Adds a path property naming a new empty folder, so TSE.getInstance finds no tse.state
        // and opens a factory-fresh device; backslashes become slashes because Properties.load
        // reads a backslash as an escape.
        String path = "\npath=" + folder.newFolder().getPath().replace('\\', '/') + "\n";
        Files.write(config.toPath(), (settings + path).getBytes(StandardCharsets.UTF_8));
        // Makes the same file the global AppConfig, so code that reads AppConfig sees the settings
        // of this device.
        AppConfig.getInstance(config);
        return config.getPath();
    }

    @Test
    public void firstBootThenOperational() throws Exception {
        String config = newDevice();
        TSE tse = TSE.getInstance(config);
        FirstBoot.test(tse);
        // close writes the device state to its folder, so the next getInstance reopens the device
        // as FirstBoot left it.
        tse.close();

        tse = TSE.getInstance(config);
        Operational.test(tse);
        tse.close();
        // The names are relative, so the TAR files are looked up in the working folder.
        for (String tar : new String[] {"certs.tar", "export1.tar", "export2.tar", "export3.tar", "export4.tar"}) {
            assertTrue(tar, new File(tar).length() > 0);
        }

        tse = TSE.getInstance(config);
        try {
            FirstBoot.test(tse);
            fail("a second first boot must be refused");
        } catch (RuntimeException ex) {
            assertEquals("wrong LCS, TSE already in use", ex.getMessage());
        }
    }

    @Test
    public void operationalNeedsFirstBoot() throws Exception {
        TSE tse = TSE.getInstance(newDevice());
        try {
            Operational.test(tse);
            fail("a fresh TSE has no TimeAdmin PIN");
        } catch (RuntimeException ex) {
            // No PINs are set on a fresh device, so authenticateUser compares against none and
            // returns failed, whose name is the expected message.
            assertEquals(TSE.AuthenticationResult.failed.toString(), ex.getMessage());
        }
    }
}
