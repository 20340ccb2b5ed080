/*
 * Operations a TSE connection offers: lifecycle setup and close, admin login, client registration,
 * activation control, and identity queries such as serial number, manufacturer and unique id.
 */
package org.drareria.tse;

import java.util.List;

import org.drareria.basic.BasicException;

public interface JTSEConnector {

    /**
     * Generic dispatch that takes a command name together with its parameter string.
     */
    String execCommand(String command, String params) throws BasicException;

    void setup() throws BasicException;
    void initialize() throws BasicException;
    void registerClient(String client_id) throws BasicException;
    void deregisterClient(String client_id) throws BasicException;
    void close() throws BasicException;
    void tryRestartIfCommunincationFails();
    void loginAdmin() throws BasicException;
    void logoutAdmin() throws BasicException;
    void deactivate() throws BasicException;
    void activate() throws BasicException;
    void disableSE(String serial_number) throws BasicException;
    String selfTest();
    List<String> getClientList() throws BasicException;
    String getTSESerialNumber();

    /**
     * CheckTSELicense encrypts this id to build and verify its license key.
     */
    String getUniqueTSEId();

    String getManufacturer();

    String getSignatureAlgorithm();

    String getCertificationId();

    void unblockUser(String id, byte[] puk_1) throws BasicException;

    boolean checkLicense() throws BasicException;
}
