/*
 * Drives a TSE through a scripted test: it checks capacity values, sets the time as TimeAdmin,
 * tries wrong PINs and unblocks, and runs one transaction from start through update to finish. It
 * then exports certificates and data to tar files in several ways and, as Admin, deletes stored
 * data. main opens the TSE from config.txt, runs the test and closes it in a finally block.
 */
package com.pelmera.test;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.ErrorUnexportedStoredData;
import com.pelmera.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.util.encoders.Hex;

public class Operational {

  /**
   * Prints the log message twice, first as hex and then as an ASN.1 dump; readObject parses only
   * the first ASN.1 object in the bytes.
   */
  public static void decodeLog(TSE tse) throws SEException, IOException {
    byte[] log = tse.readLogMessage();
    Hex.encode(log, System.out);
    System.out.println();
    ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(log));
    System.out.println(ASN1Dump.dumpAsString(bIn.readObject(), true));
  }

  /**
   * Any exception ends the test, and a failed authentication check throws a RuntimeException that
   * carries the result name.
   */
  public static void test(TSE tse) throws SEException, IOException, InterruptedException {
    byte[] timepin = "22222222".getBytes();
    // Each mismatch aborts the test with a RuntimeException that names the value read.
    final long maxNumberOfClients = tse.getMaxNumberOfClients();
    if (128L != maxNumberOfClients)
      throw new RuntimeException("maxNumberOfClients: " + maxNumberOfClients);
    final long maxNumberOfTransactions = tse.getMaxNumberOfTransactions();
    if (512L != maxNumberOfTransactions)
      throw new RuntimeException("maxNumberOfTransactions: " + maxNumberOfTransactions);
    final TSE.UpdateVariants updateVariants = tse.getSupportedTransactionUpdateVariants();
    if (TSE.UpdateVariants.signed != updateVariants)
      throw new RuntimeException("getSupportedTransactionUpdateVariants: " + updateVariants);
    TSE.AuthenticateUserResult res = tse.authenticateUser("TimeAdmin", timepin);
    if (res.authenticationResult != TSE.AuthenticationResult.ok)
      throw new RuntimeException(res.authenticationResult.toString());
    decodeLog(tse);
    // The session can lapse between login and these calls; ErrorUserNotAuthenticated is rethrown
    // unchecked and keeps the original as its cause.
    try {
      // Converts milliseconds to whole seconds by integer division, e.g. 5999 ms becomes 5 s.
      tse.updateTime(System.currentTimeMillis() / 1000);
      tse.logOut("TimeAdmin");
    } catch (ErrorUserNotAuthenticated eUna) {
      // timeadmin timeout
      throw new RuntimeException("TimeAdmin authentication has a timeout of 2 seconds", eUna);
    }

    // Each result overwrites res and none is checked, so the test goes on whatever these attempts
    // return.
    res = tse.authenticateUser("TimeAdmin", "falsch".getBytes());
    res = tse.authenticateUser("TimeAdmin", "mal raten".getBytes());
    res = tse.authenticateUser("TimeAdmin", "keine Ahnung".getBytes()); // 3rd try
    res = tse.authenticateUser("TimeAdmin", timepin);
    // An exception here propagates and ends the test.
    tse.unblockUser("TimeAdmin", "something!".getBytes(), timepin);
    // n is overwritten each time and never read; these calls only exercise the count queries.
    long n = tse.getCurrentNumberOfClients();
    n = tse.getCurrentNumberOfTransactions();
    // The returned transactionNumber ties the update and finish below to this transaction under
    // the same clientId.
    final TSE.StartTransactionResult r
        = tse.startTransaction("clientId", "processData".getBytes(), "whateverProcessType", "additionalData".getBytes());
    n = tse.getCurrentNumberOfTransactions();
    // Sends 7996 zero bytes as the update payload.
    tse.updateTransaction("clientId", r.transactionNumber, new byte[7996], "anyProcessTypeString");
    n = tse.getCurrentNumberOfTransactions();
    tse.getOpenTransactions();
    tse.finishTransaction("clientId", r.transactionNumber, "lastData".getBytes(), "maybeYetAnotherProcessType", null);
    n = tse.getCurrentNumberOfTransactions();
    {
      final byte[] certs = tse.exportCertificates();
      FileOutputStream fos = new FileOutputStream("certs.tar");
      fos.write(certs);
      fos.close();
    }
    byte[] buf;
    {
      FileOutputStream fos = new FileOutputStream("export1.tar");
      // Exports with all filters null in three forms: a returned array, a file name and a
      // caller-owned stream.
      buf = tse.exportData(null, null, null, null, null, null, null);
      fos.write(buf);
      fos.close();
    }
    {
      tse.exportData(null, null, null, null, null, null, null, "export2.tar");
    }
    {
      OutputStream os = new FileOutputStream("export3.tar");
      tse.exportData(null, null, null, null, null, null, null, os);
      os.close();
    }

    final byte[] icsn;
    {
      OutputStream os = new FileOutputStream("export4.tar");
      byte[] sn = tse.exportSerialNumbers();
      // copyOfRange excludes its end index, so bytes 6 to 37 of the serial-number export form the
      // 32-byte key id used below.
      icsn = Arrays.copyOfRange(sn, 6, 32 + 6);
      tse.exportMoreData(icsn, 0L, null, os);
      os.close();
    }

    {
      // discards all exported data
      OutputStream os = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
        }

        @Override
        public void write(byte[] b) throws IOException {
        }
      };
      tse.exportMoreData(icsn, 0L, null, os);
      os.close();
    }

    {
      // The returned key is ignored.
      tse.exportPublicKey(icsn);
    }
    // as admin
    final byte[] pin = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
    res = tse.authenticateUser("Admin", pin);
    if (res.authenticationResult != TSE.AuthenticationResult.ok)
      throw new RuntimeException(res.authenticationResult.toString());
    // Only this first delete swallows ErrorUnexportedStoredData; the second delete below is
    // unguarded.
    try {
      tse.deleteStoredData();
    } catch (ErrorUnexportedStoredData eUsd) {
      // really ignore this one!
    }
    {
      OutputStream os = new FileOutputStream("export5.tar");
      tse.exportMoreData(icsn, 25L, 100L, os);
      os.close();
    }
    // Memory is read before and after the second delete, but the values are discarded.
    long mem = tse.getTotalLogMemory();
    mem = tse.getAvailableLogMemory();
    tse.deleteStoredData();
    mem = tse.getAvailableLogMemory();

    tse.logOut("Admin"); // 6. step (important!) leave tse in controlled state (Admin-logged out)
  }

  /**
   * Runs the operational test against the TSE configured in config.txt.
   *
   * @param args
   */
  public static void main(String[] args) {
    // getInstance failures exit with code 1 for SEException or 2 for IOException, so tse is set
    // past this point.
    TSE tse = null;
    try {
      tse = TSE.getInstance("config.txt");
    } catch (SEException eSE) {
      System.exit(1);
    } catch (IOException eIo) {
      System.exit(2);
    }
    try {
      // RuntimeExceptions from test are not caught here; they propagate after the finally block
      // closes the TSE.
      test(tse);
      tse.close();
      System.out.println("operational test successful");
    } catch (SEException eSE) {
      eSE.printStackTrace();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      // Close failures are only printed.
      try {
        tse.close();
      } catch (IOException eIo) {
        eIo.printStackTrace();
      } catch (SEException eSE) {
        eSE.printStackTrace();
      }
    }
  }

}
