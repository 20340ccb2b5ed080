/*
 * Checks a license by encrypting the TSE's unique id with a passphrase built from a fixed long,
 * then comparing the result with the Base64 text stored in license.key under the configured
 * directory. checkLicense reads the file through showLicense, which first regenerates a
 * placeholder file, then recomputes the key with makeKey and compares the bytes. writeLicenseFile
 * stores that recomputed key as Base64 text. A missing TSE surfaces as an IOException from
 * getUniqueId, which checkLicense turns into a BasicException.
 */
package org.drareria.tpv.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bouncycastle.util.Arrays;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tse.TSEConnectorFactory;

public class CheckTSELicense implements CheckLicense {
    private final long L = -3730517313520994177L;
    private final String keydir = AppConfig.getInstance().getProperty("tse_server.licensePath");
    /**
     * Hex text of L, the same for every instance, so every key is made with one passphrase.
     */
    private final String passPhrase = new StringBuilder(Long.toHexString(L)).toString();

    @Override
    public void writeLicenseFile() throws IOException {
        Path pathname = Paths.get(keydir, "license.key");
        Files.write(pathname, Base64.encode(makeKey(),60).getBytes());
    }

    @Override
    public String showLicense() {
        try {
            // A newline is appended here and to the error message below, so callers always get
            // newline-terminated text.
            String license_string = new String(Files.readAllBytes(Paths.get(keydir, "license.key")))+'\n';
            // a placeholder license file is replaced by a freshly generated key
            if (license_string.contains("Marla") && license_string.contains("Corvina")) {
                writeLicenseFile();
                license_string = new String(Files.readAllBytes(Paths.get(keydir, "license.key")))+'\n';
            }
            return license_string;
        } catch (IOException ex) {
            return ex.getMessage()+'\n';
        }
    }

    @Override
    public byte[] makeKey() throws IOException {
        return AltEncrypter.encrypt(getUniqueId(), passPhrase);
    }

    @Override
    public boolean checkLicense() throws BasicException {
        try {
            byte[] akey = Base64.decode(showLicense());
            byte[] bkey = makeKey();
            // Compares the decoded file bytes with the freshly computed key byte by byte.
            return Arrays.areEqual(akey, bkey);
        } catch (IOException e) {
            throw new BasicException("License verification failed");
        }
    }


    private String getUniqueId() throws IOException {
        try {
            // The BasicException is wrapped so that methods declaring only IOException can pass a
            // missing TSE on to their callers.
            return TSEConnectorFactory.getInstance().getUniqueTSEId();
        } catch (BasicException ex) {
            throw new IOException("no tse instance", ex);
        }

    }
}
