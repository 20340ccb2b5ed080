/*
 * Implements JTSEConnector as a lazily created singleton in which every operation except
 * loginAdmin throws UnsupportedOperationException. That exception is unchecked, so it passes
 * through handlers written for BasicException. Building an instance, whether through getInstance
 * or the public constructor, writes an error-level message to the class's log4j logger. Apart from
 * the cached instance the class holds no state, so the order of calls makes no difference to the
 * result.
 */
package org.drareria.tse;

import java.util.List;

import org.apache.log4j.Logger;
import org.drareria.basic.BasicException;

/**
 * The Epson connector class
 */
public class JTSEConnectorEpson implements JTSEConnector {

	/** instance variable */
	private static JTSEConnectorEpson instance;

	/**
	 * Public, so instances can also be made without getInstance, and each such construction logs
	 * the error message again.
	 */
	public JTSEConnectorEpson() {
		Logger.getLogger(this.getClass().getName()).error("Epson connector is not yet implemented");
	}

	/**
	 * @return singleton instance
	 */
	public static JTSEConnectorEpson getInstance() {
		// The first call builds and caches the instance. Every later call returns that same object
		// without logging again.
		if (JTSEConnectorEpson.instance == null)
			JTSEConnectorEpson.instance = new JTSEConnectorEpson();
		return JTSEConnectorEpson.instance;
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
	 * The only method here that returns normally. A caller that logs in first therefore meets the
	 * exception only at its next connector call.
	 */
	@Override
	public void loginAdmin() throws BasicException {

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
	 * Neither cmd nor params is read, so even an unknown command ends in the exception instead of
	 * a JSON error reply.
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
	 * BasicException is declared but never thrown here. Callers that catch only BasicException
	 * will see the UnsupportedOperationException propagate.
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

	@Override
	public void unblockUser(String userId, byte[] newPin) throws BasicException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
