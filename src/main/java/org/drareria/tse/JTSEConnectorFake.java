/*
 * Simulates a signing unit for tests. execCommand answers startTransaction, updateTransaction and
 * finishTransaction with fixed JSON whose only changing field is logTime, the current Unix time in
 * seconds, and answers exportData with a fixed tar path. selfTest assembles a status object from
 * private getters that return constants, plus the wear field, which stays 0 until initialize sets
 * it to 20. Lifecycle, client and admin calls do nothing, so they may be called in any order.
 * checkLicense consults the cfl configuration property each time it runs.
 */
package org.drareria.tse;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.basic.BasicException;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.Base64;
import org.drareria.tpv.util.CheckTSELicense;
import org.drareria.tpv.util.JsonUtils;
import org.drareria.webservice.resources.ReturnCodes;

/**
 * JTSE Fake implementation for testing
 */
public class JTSEConnectorFake implements JTSEConnector {

	/**
	 * Filled by the first getInstance call and returned by every later one.
	 */
	private static JTSEConnectorFake instance;
	/**
	 * Plain text rather than device data. getTSESerialNumber returns it Base64-encoded, and
	 * getUniqueTSEId returns that same encoding.
	 */
	private final String tseSerialNumber = "Ich bin keine Seriennummer, aber die Antwort ist 42";
	/**
	 * Read from the application configuration once, when the singleton is constructed.
	 */
	private final String tse_path = AppConfig.getInstance().getProperty("path");
	/**
	 * Starts at 0 and becomes 20 only after initialize. A selfTest run before initialize therefore
	 * reports wearIndicator 0.
	 */
	private int wear;
	
	
	/**
	 * Private, to be called by getInstance()
	 */
	private JTSEConnectorFake() {
		// kein Konstruktor notwendig
	}

	/** @return singleton instance */
	public static JTSEConnector getInstance() {
		// Unlike the other connectors' getInstance, this one is typed as the interface
		// JTSEConnector, so callers see only interface methods.
		if (JTSEConnectorFake.instance == null)
			JTSEConnectorFake.instance = new JTSEConnectorFake();
		return JTSEConnectorFake.instance;
	}

	/**
	 * handles all commands
	 * @param cmd the command string
	 * @param params parameters of the function as JSON encoded string
	 * @throws BasicException
	 * @return the result as JSON encoded string
	 */
	@Override
	public String execCommand(String cmd, String params) throws BasicException {
		// The try covers parsing and every case. Malformed params, or a missing or mistyped
		// processData or withDelete, raise JSONException, which is logged and rethrown as
		// BasicException carrying the raw params.
		try {
			// params must be JSON object text even for commands that ignore it, so a bad params
			// string fails for unknown commands too.
			JSONObject call_params = new JSONObject(params);
			// Only exportData uses this object. The transaction cases return their own literal
			// strings.
			JSONObject ret = JsonUtils.jsonReturnOk(cmd);
			// Matching is exact and case-sensitive. Any other name breaks out to the
			// command_not_found reply after the try.
			switch (cmd) {
				case "startTransaction":
					// transactionNumber 81 and signatureCounter 2186 are the same on every call.
					// logTime is milliseconds divided by 1000 with truncation, so 5999 ms gives 5.
					// The reply is returned compact, while the log gets an indented copy.
					String result = "{\"result\":\"OK\",\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\",\"transactionNumber\":81,\"signatureCounter\":2186,\"logTime\":"+Long.toString((new Date()).getTime()/1000)+",\"signatureValue\":\"Yadv/j6WE1F8PduNl9n7b2SWCApVTA+cz8N4Csk/gvuaJlCXN21c4geU/NIU/RViWvwiO5gxQgsY\\r\\niD6V+9xY0Q==\"},\"command\":\"startTransaction\"}";
					Logger.getLogger("output").info("** startTransaction **");
					// Reparsing the literal for the log also means malformed reply text would
					// surface as BasicException.
					Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
					
					return result;
				case "updateTransaction":
					// Same shape as startTransaction but without transactionNumber, and with the
					// same counter 2186.
					result = "{\"result\":\"OK\",\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\",\"signatureCounter\":2186,\"logTime\":"+Long.toString((new Date()).getTime()/1000)+",\"signatureValue\":\"Yadv/j6WE1F8PduNl9n7b2SWCApVTA+cz8N4Csk/gvuaJlCXN21c4geU/NIU/RViWvwiO5gxQgsY\\r\\niD6V+9xY0Q==\"},\"command\":\"updateTransaction\"}";
					Logger.getLogger("output").info("** updateTransaction **");
					// processData must be present. It is Base64-decoded and logged as text in the
					// platform default charset.
					Logger.getLogger("output").info(new String(Base64.decode(call_params.getString("processData"))));
					Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
					return result;
				case "finishTransaction":
					// signatureCounter here is 2187, one above the start and update replies, and
					// it carries a different signatureValue.
					result = "{\"result\":\"OK\",\"return-params\":{\"serialNumber\":\"nR1F/OXR5zvcUXf80+M5XAXoMvRK7iXYtLNbjBfnS5A=\",\"signatureCounter\":2187,\"logTime\":"+Long.toString((new Date()).getTime()/1000)+",\"signatureValue\":\"X0qKsjkKONUK3XcMX6CjjqPPEvh722zgFndeGkmj9HYaEGh6VRpKmuL2Ae6efLYBpH2GmMjc0u4Z\\r\\n/QAitjS8Ig==\"},\"command\":\"finishTransaction\"}";
					Logger.getLogger("output").info("** finishTransaction **");
					Logger.getLogger("output").info(new String(Base64.decode(call_params.getString("processData"))));
					Logger.getLogger("output").info(new JSONObject(result).toString(JsonUtils.INDENT));
					return result;
				case "exportData":
					// the value is unused, but a missing or invalid parameter still raises a JSONException
					call_params.getBoolean("withDelete");
					// The path does not depend on withDelete, and no file is written or removed.
					String file = "/home/user/mytarexport.tar";
					JSONObject ret_params = new JSONObject();
					ret_params.put("tarFilename", file);
					// Wraps the path under return-params of the OK object and returns it indented,
					// unlike the compact transaction replies.
					ret.put("return-params", ret_params);
					return ret.toString(JsonUtils.INDENT);
				default:
					Logger.getLogger(this.getClass().getName()).error("Unknown TSE command: "+cmd);
					break;
			}
		} 
                catch (JSONException ex) {
    		    Logger.getLogger(this.getClass().getName()).error("Invalid JSON command structure: "+params);
                    throw new BasicException("Invalid JSON command structure: "+params, ex);
                } 
                
		// Reached only after an unknown command. A JSON error code is returned instead of an
		// exception being thrown.
		return JsonUtils.jsonReturnString(cmd, ReturnCodes.command_not_found);
	}

	/**
	 * returns the path of the TAR export file
	 */
	private String export(JSONObject call_params, String cmd, boolean withDelete) throws JSONException, BasicException,
			IOException, SEException {

		// None of the arguments affect the result, and the path differs from the one exportData
		// reports.
		String permFilename = "/home/user/tar-files/mytarexport.tar";

			return permFilename;
	}

	//------------------Start TSE Commands-----------------------

	@Override
	public void setup() throws BasicException {
		// do nothing
	}

	@Override
	public void initialize() throws BasicException {
		// Repeated calls leave the value at 20.
		wear = 20;
	}

	@Override
	public String selfTest() {

		JSONObject output = new JSONObject();

		output.put("tseStatus", getTSEStatus());
		output.put("publicKey", getPublicKey());
		output.put("manufacturer", getManufacturer());
		output.put("serialNumber",getTSESerialNumber());
		output.put("implementationVersion","Acme FakeSE-API v2.0.0");
		output.put("apiVersion","Acme FakeSE-API v2.0");
		// Bytes are divided by 1024*1024 to give MiB. Available memory is 1717986918 bytes, and
		// integer division gives 1638. Total memory of 2147483648 bytes gives 2048.
		output.put("availableLogMemory",getAvailableLogMemory()/(1024*1024));
		// Uses the current time in seconds, so the value changes with each selfTest.
		output.put("certificateExpirationDate",getCertificateExpirationDate());
		output.put("currentNumberOfClients",getCurrentNumberOfClients());
		output.put("currentNumberOfTransactions",getCurrentNumberOfTransactions());
		output.put("clients",getClients());
		output.put("maxNumberOfClients",getMaxNumberOfClients());
		output.put("maxNumberOfTransactions",getMaxNumberOfTransactions());
		output.put("openTransactions",getOpenTransactions());
		output.put("pinStatus",getPinStatus());
		output.put("signatureAlgorithm",getSignatureAlgorithm());
		output.put("signatureCounter",getSignatureCounter());
		output.put("totalLogMemory",getTotalLogMemory()/(1024*1024));
		output.put("transactionCounter",getTransactionCounter());
		output.put("wearIndicator",wear);
		output.put("certificationId", getCertificationId());

		JSONObject ret = JsonUtils.jsonReturnOk("selfTest");
		ret.put("return-params", output);
		// The status object sits under return-params and is serialized with indentation.
		return ret.toString(JsonUtils.INDENT);
	}
	
	@Override
	public void tryRestartIfCommunincationFails() {
		// do nothing
	}


	@Override
	public void loginAdmin() throws BasicException {
		// do nothing
	}

	@Override
	public void logoutAdmin() throws BasicException {
		// do nothing
	}

	@Override
	public void registerClient(String clientId) throws BasicException {
		// do nothing
	}

	@Override
	public void deregisterClient(String clientId) throws BasicException {
		// do nothing
	}

	@Override
	public void close() throws BasicException {
		// do nothing
	}

	@Override
	public void deactivate() throws BasicException {
		// do nothing
	}

	@Override
	public void activate() throws BasicException {
		// do nothing
	}

	@Override
	public void disableSE(String security_token) throws BasicException {
		// do nothing
	}

	//----------------Get TSE Descriptive Data Fields---------------------------

	@Override
	public String getTSESerialNumber() {
		// The text is all ASCII, so the bytes are the same under any ASCII-compatible default
		// charset.
		return Base64.encode(tseSerialNumber.getBytes());
	}

	@Override
	public String getManufacturer() {
		return "Acme Test Division";
	}

	private String getTSEStatus() {
		// name() yields the enum constant's identifier, here "active".
		return TSE.LCS.active.name();
	}

	private String getPublicKey() {
		return Base64.encode("This is a fake and does not represent a key".getBytes());
	}

	private long getAvailableLogMemory() {
		// The cast truncates: 0.8 × 2147483648 = 1717986918.4, which becomes 1717986918.
		return (long)(0.8*getTotalLogMemory());
	}

	private long getCertificateExpirationDate() {
		return (new Date()).getTime()/1000;
	}

	private long getCurrentNumberOfClients() {
		return 1;
	}

	private JSONArray getClients() {
		try {
			// On BasicException the failure is logged at info level and an empty array is
			// reported, so selfTest still completes.
			return new JSONArray(getClientList());
		} catch (BasicException ex) {
			Logger.getLogger(this.getClass().getName()).info("Cannot retrieve client list:" + ex.getMessage());
			return new JSONArray();        }
	}

	private long getCurrentNumberOfTransactions() {
		return 4;
	}

	private long getMaxNumberOfClients() {
		return 50;
	}

	private long getMaxNumberOfTransactions() {
		return 1024;
	}

	private JSONArray getOpenTransactions() {
		// Parsed from JSON text on every call. The space inside is ignored by the parser.
		return new JSONArray("[1,2,3,7,8,9, 46,47]");
	}

	private JSONArray getPinStatus() {
		return new JSONArray("[false,false,false,false]");
	}

	@Override
	public String getSignatureAlgorithm() {
		return "ecdsa-plain-SHA256";
	}

	private long getSignatureCounter() {
		return 2019;
	}

	private long getTotalLogMemory() {
		// The long literals keep the product in long. 2048*1024*1024 in int arithmetic is 2^31 and
		// would wrap to -2147483648.
		return 2048L * 1024L * 1024L;
	}

	private long getTransactionCounter() {
		return 333;
	}

	@Override
	public List<String> getClientList() throws BasicException {
		// A new list is built on each call, so a caller that modifies it affects no later result.
		List<String> client_list = new ArrayList<>();
		client_list.add("ks01");
		client_list.add("ks02");
		return client_list;
	}

	/**
	 * checks if valid license exists
	 * @throws BasicException
	 * @return true if a valid license has been found. False otherwise
	 */
	@Override
	public boolean checkLicense() throws BasicException {
		// Only the exact string "false" skips the check and returns true. A missing property
		// (null), "False" or any other value runs CheckTSELicense.
		if ("false".equals(AppConfig.getInstance().getProperty("cfl"))) {
			return true;
		} else {
			return new CheckTSELicense().checkLicense();
		}
	}

	@Override
	public String getUniqueTSEId() {
		// Returns the same Base64 serial as getTSESerialNumber.
		return getTSESerialNumber();
	}

	/**
	 * Returns the certification identifier
	 *
	 * @return the certification identifier
	 */
	@Override
	public String getCertificationId() {
		return "BSI-faKe-TR-0001-2020";
	}

	/**
	 * The userId and newPin are ignored, and nothing is unblocked or stored.
	 */
	@Override
	public void unblockUser(String userId, byte[] newPin) throws BasicException {
		// do nothing
	}
}
