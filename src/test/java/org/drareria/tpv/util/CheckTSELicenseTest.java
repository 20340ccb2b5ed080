/*
 * Checks that CheckTSELicense refuses both when the licence folder holds no key file and when
 * license.key holds a key made for something else.
 */
package org.drareria.tpv.util;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckTSELicenseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wrongOrMissingKeyIsRefused() throws IOException, BasicException {
        File props = folder.newFile("tse_server.properties");
        // A minimal configuration pointing tse_server.licensePath at the temporary folder, with
        // slashes because Properties.load reads a backslash as an escape.
        Files.write(props.toPath(), ("tse_server.type=fake\ntse_server.licensePath="
                + folder.getRoot().getPath().replace('\\', '/')).getBytes(StandardCharsets.UTF_8));
        AppConfig.getInstance(props);
        // At this point the folder holds only the properties file, so this is the case of a
        // missing key.
        assertFalse(new CheckTSELicense().checkLicense());

        File key = new File(folder.getRoot(), "license.key");
        // A wrongly keyed file in Base64 with 60-character lines, so the refusal must come from
        // the key and not from an absent file.
        Files.write(key.toPath(), Base64.encode("not the key of this TSE".getBytes(), 60).getBytes());
        assertFalse(new CheckTSELicense().checkLicense());
    }
}
