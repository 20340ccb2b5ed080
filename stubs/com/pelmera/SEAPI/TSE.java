/*
 * Keeps all lasting device data in a serializable State that getInstance reads from tse.state and
 * close writes back, while logins live only in the session's loggedIn set. The life cycle goes
 * from notInitialized to noTime through initialize, which needs an Admin login and makes an EC key
 * pair and self-signed certificate, then to active through updateTime by TimeAdmin; deactivateTSE
 * and activateTSE switch between active and deactivated. Transaction steps and, once a key exists,
 * most admin steps append a log message signed under the next signature counter. Exports write the
 * certificate and chosen messages as TAR and mark those messages exported; deleteStoredData
 * refuses while any is unexported.
 */
package com.pelmera.SEAPI;

import com.pelmera.SEAPI.exceptions.ErrorTimeNotSet;
import com.pelmera.SEAPI.exceptions.ErrorUnexportedStoredData;
import com.pelmera.SEAPI.exceptions.ErrorUserIdNotManaged;
import com.pelmera.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the SE-API of a TSE device, which cannot be had here: it simulates one device in
 * software and keeps the device's state in the file tse.state inside the folder named by the
 * property {@code path} of the configuration file. It holds only the members that the programs of
 * this project call.
 */
public class TSE {

  public enum LCS {
    notInitialized, noTime, active, deactivated
  }

  public enum AuthenticationResult {
    ok, failed, pinIsBlocked
  }

  public enum UpdateVariants {
    signed
  }

  public enum SyncVariants {
    unixTime
  }

  public static class AuthenticateUserResult {
    public final AuthenticationResult authenticationResult;

    AuthenticateUserResult(AuthenticationResult authenticationResult) {
      this.authenticationResult = authenticationResult;
    }
  }

  public static class StartTransactionResult {
    public final long transactionNumber;

    StartTransactionResult(long transactionNumber) {
      this.transactionNumber = transactionNumber;
    }
  }

  private static final long MAX_WRONG_PINS = 3;
  private static final long TOTAL_LOG_MEMORY = 32L * 1024 * 1024;
  private static final long CERTIFICATE_VALIDITY = 8L * 365 * 24 * 3600;
  private static final AlgorithmIdentifier SIGNATURE_ALGORITHM =
      new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);

  /** A signed log message as the device stores it until it is deleted. */
  private static class LogMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    String clientId;
    long transactionNumber;
    long signatureCounter;
    long logTime;
    String fileName;
    byte[] der;
    boolean exported;
  }

  /** Everything that the device keeps between two sessions. */
  private static class State implements Serializable {
    private static final long serialVersionUID = 1L;
    LCS lcs = LCS.notInitialized;
    Map<String, byte[]> pins = new HashMap<>();
    Map<String, byte[]> puks = new HashMap<>();
    Map<String, Integer> wrongPins = new HashMap<>();
    byte[] privateKey;
    byte[] publicKey;
    byte[] serialNumber;
    byte[] certificate;
    long keyCreated;
    Long timeOffset;
    long signatureCounter;
    long transactionCounter;
    Map<Long, String> openTransactions = new TreeMap<>();
    Map<String, byte[]> ersMappings = new LinkedHashMap<>();
    List<LogMessage> logMessages = new ArrayList<>();
    byte[] lastLogMessage = new byte[0];
  }

  private final File stateFile;
  private final State state;
  private final Set<String> loggedIn = new HashSet<>();

  private TSE(File stateFile, State state) {
    this.stateFile = stateFile;
    this.state = state;
  }

  /**
   * Opens the device whose folder the property {@code path} of the given file names; a folder
   * without a state file holds a factory-fresh device.
   */
  public static TSE getInstance(String configFile) throws IOException, SEException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(configFile)) {
      props.load(in);
    }
    String path = props.getProperty("path");
    if (path == null)
      throw new IOException("no property path in " + configFile);
    File dir = new File(path);
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("cannot create the device folder " + dir);
    File stateFile = new File(dir, "tse.state");
    if (!stateFile.exists())
      return new TSE(stateFile, new State());
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stateFile))) {
      return new TSE(stateFile, (State) in.readObject());
    } catch (ClassNotFoundException e) {
      throw new IOException("unreadable device state " + stateFile, e);
    }
  }

  /** Writes the device's state back to its folder. */
  public void close() throws IOException, SEException {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile))) {
      out.writeObject(state);
    }
  }

  // ------------------------------ users ------------------------------

  public boolean[] getPinStatus() {
    boolean transport = state.pins.isEmpty();
    return new boolean[] {transport, transport, transport, transport};
  }

  public void initializePinValues(byte[] adminPin, byte[] adminPuk, byte[] timeAdminPin, byte[] timeAdminPuk) {
    if (!state.pins.isEmpty())
      throw new IllegalStateException("the PINs are already set");
    state.pins.put("Admin", adminPin.clone());
    state.puks.put("Admin", adminPuk.clone());
    state.pins.put("TimeAdmin", timeAdminPin.clone());
    state.puks.put("TimeAdmin", timeAdminPuk.clone());
  }

  public AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException {
    checkUser(userId);
    int wrong = state.wrongPins.getOrDefault(userId, 0);
    if (wrong >= MAX_WRONG_PINS)
      return new AuthenticateUserResult(AuthenticationResult.pinIsBlocked);
    if (!Arrays.equals(state.pins.get(userId), pin)) {
      state.wrongPins.put(userId, wrong + 1);
      return new AuthenticateUserResult(AuthenticationResult.failed);
    }
    state.wrongPins.remove(userId);
    loggedIn.add(userId);
    return new AuthenticateUserResult(AuthenticationResult.ok);
  }

  /** Sets a new PIN and lifts the block when the PUK is right. */
  public AuthenticationResult unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException, IOException {
    checkUser(userId);
    if (!Arrays.equals(state.puks.get(userId), puk))
      return AuthenticationResult.failed;
    state.pins.put(userId, newPin.clone());
    state.wrongPins.remove(userId);
    systemLog("unblockUser", userId);
    return AuthenticationResult.ok;
  }

  public void logOut(String userId) throws SEException {
    checkUser(userId);
    if (!loggedIn.remove(userId))
      throw new ErrorUserNotAuthenticated(userId + " is not logged in");
  }

  private void checkUser(String userId) throws ErrorUserIdNotManaged {
    if (!"Admin".equals(userId) && !"TimeAdmin".equals(userId))
      throw new ErrorUserIdNotManaged(userId);
  }

  private void requireLogin(String userId) throws ErrorUserNotAuthenticated {
    if (!loggedIn.contains(userId))
      throw new ErrorUserNotAuthenticated(userId + " must be logged in");
  }

  // ------------------------------ life cycle ------------------------------

  public LCS getLifeCycleState() {
    return state.lcs;
  }

  private void changeState(LCS from, LCS to) {
    if (state.lcs != from)
      throw new IllegalStateException("wrong life cycle state " + state.lcs + ", expected " + from);
    state.lcs = to;
  }

  private void requireActive() throws ErrorTimeNotSet {
    if (state.timeOffset == null)
      throw new ErrorTimeNotSet("the time has not been set");
    if (state.lcs != LCS.active)
      throw new IllegalStateException("the TSE is " + state.lcs);
  }

  /** Makes the device's key pair and its self-signed certificate. */
  public void initialize() throws SEException, IOException {
    requireLogin("Admin");
    changeState(LCS.notInitialized, LCS.noTime);
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair keys = generator.generateKeyPair();
      state.privateKey = keys.getPrivate().getEncoded();
      state.publicKey = keys.getPublic().getEncoded();
      state.serialNumber = MessageDigest.getInstance("SHA-256").digest(state.publicKey);
    } catch (GeneralSecurityException e) {
      throw new IOException("cannot make the key pair", e);
    }
    state.keyCreated = System.currentTimeMillis() / 1000;
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    X500Name name = new X500Name("CN=" + Hex.toHexString(state.serialNumber));
    tbs.setSerialNumber(new ASN1Integer(state.keyCreated));
    tbs.setIssuer(name);
    tbs.setSubject(name);
    tbs.setStartDate(new Time(new Date(state.keyCreated * 1000)));
    tbs.setEndDate(new Time(new Date(getCertificateExpirationDate(state.serialNumber) * 1000)));
    tbs.setSignature(SIGNATURE_ALGORITHM);
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(state.publicKey));
    TBSCertificate certificate = tbs.generateTBSCertificate();
    ASN1EncodableVector signed = new ASN1EncodableVector();
    signed.add(certificate);
    signed.add(SIGNATURE_ALGORITHM);
    signed.add(new DERBitString(sign(certificate.getEncoded())));
    state.certificate = new DERSequence(signed).getEncoded();
    systemLog("initialize", "Admin");
  }

  public void updateTime(long unixTime) throws SEException, IOException {
    requireLogin("TimeAdmin");
    if (state.lcs == LCS.notInitialized)
      throw new IllegalStateException("the TSE is not initialized");
    state.timeOffset = unixTime - System.currentTimeMillis() / 1000;
    if (state.lcs == LCS.noTime)
      state.lcs = LCS.active;
    systemLog("updateTime", "TimeAdmin");
  }

  public void deactivateTSE() throws SEException, IOException {
    requireLogin("Admin");
    changeState(LCS.active, LCS.deactivated);
    systemLog("deactivateTSE", "Admin");
  }

  public void activateTSE() throws SEException, IOException {
    requireLogin("Admin");
    changeState(LCS.deactivated, LCS.active);
    systemLog("activateTSE", "Admin");
  }

  // ------------------------------ clients ------------------------------

  public byte[] exportSerialNumbers() throws IOException {
    ASN1EncodableVector serials = new ASN1EncodableVector();
    if (state.serialNumber != null)
      serials.add(new DERSequence(new ASN1Encodable[] {
          new DEROctetString(state.serialNumber), ASN1Boolean.TRUE, ASN1Boolean.TRUE}));
    return new DERSequence(serials).getEncoded();
  }

  private void checkSerial(byte[] serialNumber) {
    if (state.serialNumber == null || !Arrays.equals(state.serialNumber, serialNumber))
      throw new IllegalArgumentException("unknown serial number " + Hex.toHexString(serialNumber));
  }

  public void mapERStoKey(String clientId, byte[] serialNumber) throws SEException, IOException {
    requireActive();
    requireLogin("Admin");
    checkSerial(serialNumber);
    state.ersMappings.put(clientId, serialNumber.clone());
    systemLog("mapERStoKey", clientId);
  }

  public byte[] getERSMappings() throws IOException {
    ASN1EncodableVector mappings = new ASN1EncodableVector();
    for (Map.Entry<String, byte[]> m : state.ersMappings.entrySet())
      mappings.add(new DERSequence(new DERUTF8String(m.getKey()), new DEROctetString(m.getValue())));
    return new DERSequence(mappings).getEncoded();
  }

  // ------------------------------ figures ------------------------------

  public long getMaxNumberOfClients() {
    return 128;
  }

  public long getMaxNumberOfTransactions() {
    return 512;
  }

  public long getTimeSyncInterval() {
    return 1800;
  }

  public long getWearIndicator() {
    return 0;
  }

  public UpdateVariants getSupportedTransactionUpdateVariants() {
    return UpdateVariants.signed;
  }

  public SyncVariants getTimeSyncVariant() {
    return SyncVariants.unixTime;
  }

  public byte[] getSignatureAlgorithm() throws IOException {
    return SIGNATURE_ALGORITHM.getEncoded();
  }

  public long getCertificateExpirationDate(byte[] serialNumber) {
    checkSerial(serialNumber);
    return state.keyCreated + CERTIFICATE_VALIDITY;
  }

  public long getSignatureCounter(byte[] serialNumber) {
    checkSerial(serialNumber);
    return state.signatureCounter;
  }

  public long getTransactionCounter() {
    return state.transactionCounter;
  }

  public long getCurrentNumberOfClients() {
    return new HashSet<>(state.openTransactions.values()).size();
  }

  public long getCurrentNumberOfTransactions() {
    return state.openTransactions.size();
  }

  public long[] getOpenTransactions() {
    return state.openTransactions.keySet().stream().mapToLong(Long::longValue).toArray();
  }

  public long getTotalLogMemory() {
    return TOTAL_LOG_MEMORY;
  }

  public long getAvailableLogMemory() {
    return TOTAL_LOG_MEMORY - state.logMessages.stream().mapToLong(m -> m.der.length).sum();
  }

  // ------------------------------ transactions ------------------------------

  public StartTransactionResult startTransaction(String clientId, byte[] processData, String processType,
      byte[] additionalData) throws SEException, IOException {
    requireActive();
    if (!state.ersMappings.containsKey(clientId))
      throw new IllegalArgumentException("client " + clientId + " is not mapped");
    long transactionNumber = ++state.transactionCounter;
    state.openTransactions.put(transactionNumber, clientId);
    log("startTransaction", clientId, processData, processType, additionalData, transactionNumber);
    return new StartTransactionResult(transactionNumber);
  }

  public void updateTransaction(String clientId, long transactionNumber, byte[] processData, String processType)
      throws SEException, IOException {
    requireOpen(clientId, transactionNumber);
    log("updateTransaction", clientId, processData, processType, null, transactionNumber);
  }

  public void finishTransaction(String clientId, long transactionNumber, byte[] processData, String processType,
      byte[] additionalData) throws SEException, IOException {
    requireOpen(clientId, transactionNumber);
    state.openTransactions.remove(transactionNumber);
    log("finishTransaction", clientId, processData, processType, additionalData, transactionNumber);
  }

  private void requireOpen(String clientId, long transactionNumber) throws ErrorTimeNotSet {
    requireActive();
    if (!clientId.equals(state.openTransactions.get(transactionNumber)))
      throw new IllegalArgumentException("no open transaction " + transactionNumber + " of " + clientId);
  }

  // ------------------------------ log messages ------------------------------

  private byte[] sign(byte[] data) throws IOException {
    try {
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(state.privateKey)));
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException e) {
      throw new IOException("cannot sign", e);
    }
  }

  private void systemLog(String operation, String subject) throws IOException {
    if (state.privateKey != null)
      log(operation, subject, new byte[0], "", null, 0);
  }

  /** Writes a log message, signed with the device key under the next signature counter. */
  private void log(String operation, String clientId, byte[] data, String processType, byte[] additionalData,
      long transactionNumber) throws IOException {
    LogMessage m = new LogMessage();
    m.clientId = clientId;
    m.transactionNumber = transactionNumber;
    m.signatureCounter = ++state.signatureCounter;
    m.logTime = state.timeOffset == null ? 0 : System.currentTimeMillis() / 1000 + state.timeOffset;
    ASN1EncodableVector fields = new ASN1EncodableVector();
    fields.add(new DERUTF8String(operation));
    fields.add(new DERUTF8String(clientId));
    fields.add(new DEROctetString(data == null ? new byte[0] : data));
    fields.add(new DERUTF8String(processType));
    fields.add(new DEROctetString(additionalData == null ? new byte[0] : additionalData));
    fields.add(new ASN1Integer(transactionNumber));
    fields.add(new DEROctetString(state.serialNumber));
    fields.add(SIGNATURE_ALGORITHM);
    fields.add(new ASN1Integer(m.signatureCounter));
    fields.add(new ASN1Integer(m.logTime));
    fields.add(new DEROctetString(sign(new DERSequence(fields).getEncoded())));
    m.der = new DERSequence(fields).getEncoded();
    m.fileName = "Unixt_" + m.logTime + "_Sig-" + m.signatureCounter + "_Log-" + operation + ".log";
    state.logMessages.add(m);
    state.lastLogMessage = m.der;
  }

  public byte[] readLogMessage() {
    return state.lastLogMessage;
  }

  // ------------------------------ export ------------------------------

  /** Writes the certificate and the given log messages, at most maxRecords of them, as a TAR archive. */
  private void writeTar(List<LogMessage> messages, Long maxRecords, OutputStream os) throws IOException {
    TarArchiveOutputStream tar = new TarArchiveOutputStream(os);
    if (state.certificate != null)
      addEntry(tar, Hex.toHexString(state.serialNumber) + "_X509.cer", state.certificate);
    for (LogMessage m : messages) {
      if (maxRecords != null && maxRecords-- <= 0)
        break;
      addEntry(tar, m.fileName, m.der);
      m.exported = true;
    }
    tar.finish();
  }

  private static void addEntry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
    TarArchiveEntry entry = new TarArchiveEntry(name);
    entry.setSize(content.length);
    tar.putArchiveEntry(entry);
    tar.write(content);
    tar.closeArchiveEntry();
  }

  /** Exports the log messages that match every filter that is not null. */
  public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxRecords, OutputStream os)
      throws SEException, IOException {
    List<LogMessage> selected = new ArrayList<>();
    for (LogMessage m : state.logMessages) {
      if ((clientId == null || clientId.equals(m.clientId))
          && (transactionNumber == null || transactionNumber == m.transactionNumber)
          && (startTransactionNumber == null || m.transactionNumber >= startTransactionNumber)
          && (endTransactionNumber == null || m.transactionNumber <= endTransactionNumber)
          && (startDate == null || m.logTime >= startDate) && (endDate == null || m.logTime <= endDate))
        selected.add(m);
    }
    writeTar(selected, maxRecords, os);
  }

  public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxRecords, String fileName)
      throws SEException, IOException {
    try (OutputStream os = new FileOutputStream(fileName)) {
      exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
          maxRecords, os);
    }
  }

  public byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxRecords) throws SEException, IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
        maxRecords, bos);
    return bos.toByteArray();
  }

  /** Exports the log messages after the given signature counter. */
  public void exportMoreData(byte[] serialNumber, Long previousSignatureCounter, Long maxRecords, OutputStream os)
      throws SEException, IOException {
    checkSerial(serialNumber);
    List<LogMessage> selected = new ArrayList<>();
    for (LogMessage m : state.logMessages) {
      if (m.signatureCounter > previousSignatureCounter)
        selected.add(m);
    }
    writeTar(selected, maxRecords, os);
  }

  public byte[] exportCertificates() throws SEException, IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    writeTar(new ArrayList<>(), null, bos);
    return bos.toByteArray();
  }

  public byte[] exportPublicKey(byte[] serialNumber) {
    checkSerial(serialNumber);
    return state.publicKey.clone();
  }

  public void deleteStoredData() throws SEException {
    requireLogin("Admin");
    for (LogMessage m : state.logMessages) {
      if (!m.exported)
        throw new ErrorUnexportedStoredData("log message " + m.signatureCounter + " is not exported");
    }
    state.logMessages.clear();
  }
}
