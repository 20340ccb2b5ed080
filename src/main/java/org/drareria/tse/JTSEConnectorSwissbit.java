/*
 * Implements JTSEConnector as a lazily created singleton in which every interface method,
 * loginAdmin included, throws UnsupportedOperationException without reading its arguments. The
 * constructor is private, so getInstance is the only way to obtain the object, and building it
 * writes an error-level message to the class's log4j logger. Besides that cached instance the
 * class keeps no state, so callers meet the same exception whatever order they call methods in.
 */
package org.drareria.tse;

import java.util.List;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;

/**
 * The Swissbit connector class
 */
public class JTSEConnectorSwissbit implements JTSEConnector {

	/** instance variable */
	private static JTSEConnectorSwissbit instance;

	/**
	 * Runs only from getInstance, so the error is logged when the instance is built and not on
	 * later lookups.
	 */
	private JTSEConnectorSwissbit() {
		Logger.getLogger(this.getClass().getName()).error("Swissbit connector is not yet implemented");
	}
	
	/**
	 * @return singleton instance
	 */
	public static JTSEConnectorSwissbit getInstance() {
		// The null check makes the first call create and store the instance. Later calls return
		// the stored object.
		if (JTSEConnectorSwissbit.instance == null)
			JTSEConnectorSwissbit.instance = new JTSEConnectorSwissbit();
		return JTSEConnectorSwissbit.instance;
	}

	@Override
	public void setup() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String selfTest() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void registerClient(String clientId) throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void close() throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void tryRestartIfCommunincationFails() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Throws like every other method here, so a sequence that logs in first fails at its very
	 * first call.
	 */
	@Override
	public void loginAdmin() throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void logoutAdmin() throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void deactivate() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void activate() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void disableSE(String security_string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * No command name is examined. Known and unknown commands alike end in the exception instead
	 * of a JSON reply.
	 */
	@Override
	public String execCommand(String cmd, String params) throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<String> getClientList() throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void deregisterClient(String clientId) throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getTSESerialNumber() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getManufacturer() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getSignatureAlgorithm() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The exception is unchecked, so handlers for the declared BasicException do not intercept it.
	 */
	@Override
	public boolean checkLicense() throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getUniqueTSEId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getCertificationId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * newPin is neither read nor cleared before the exception is thrown.
	 */
	@Override
	public void unblockUser(String userId, byte[] newPin) throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
