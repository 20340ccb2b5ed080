package org.drareria.tpv.util;

import java.io.IOException;

import org.drareria.basic.BasicException;

/**
 * A licence check: the licence file holds a key that is made for this installation.
 */
public interface CheckLicense {

    void writeLicenseFile() throws IOException;

    String showLicense();

    byte[] makeKey() throws IOException;

    boolean checkLicense() throws BasicException;
}
