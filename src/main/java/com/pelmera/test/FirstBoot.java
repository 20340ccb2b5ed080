package com.pelmera.test;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.ErrorTimeNotSet;
import com.pelmera.SEAPI.exceptions.ErrorUserIdNotManaged;
import com.pelmera.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.drareria.resources.AppConfig;

public class FirstBoot {

	public static void test(TSE tse) throws SEException, IOException, InterruptedException {
		byte[] pin = AppConfig.getInstance().getPropertyAsBytes("tse_server.pin");
		byte[] puk = AppConfig.getInstance().getPropertyAsBytes("tse_server.puk");
		byte[] timepin = AppConfig.getInstance().getPropertyAsBytes("tse_server.timepin");
		byte[] timepuk = AppConfig.getInstance().getPropertyAsBytes("tse_server.timepuk");
		
		// Only a factory-fresh TSE passes; a second run on the same device always stops here.
		if (tse.getLifeCycleState() != TSE.LCS.notInitialized) // 1. Start: the TSE is expected to be not initialized
			throw new RuntimeException("wrong LCS, TSE already in use");
		boolean[] ps = tse.getPinStatus();
		// The first PIN status flag must be set, otherwise the TSE is refused as in use.
		if (!ps[0])
			throw new RuntimeException("TSE already in use!");
		
		// PINs must be set before anything authenticates, since the Admin login below uses the
		// same pin.
		tse.initializePinValues(pin, puk, timepin, timepuk);
		
		// we need to authenticate into TSE (user PIN) in order to initialize it
		TSE.AuthenticateUserResult res = tse.authenticateUser("Admin", pin);
		if (res.authenticationResult != TSE.AuthenticationResult.ok)
			throw new RuntimeException(res.authenticationResult.toString());
		
		tse.initialize();
		// from now on lcs is noTime
		
		byte[] sns = tse.exportSerialNumbers();
		// Copies 32 bytes, indices 6 through 37. If sns is shorter than 38 bytes, copyOfRange pads
		// with zeros instead of failing.
		byte[] icsn = Arrays.copyOfRange(sns, 6, 32 + 6);
		
		// Before the time is set, mapping must fail with ErrorTimeNotSet. The RuntimeException
		// thrown inside the try is not of that type, so success also ends the test.
		try {
			tse.mapERStoKey("clientId", icsn);
			throw new RuntimeException("must fail");
		} catch (ErrorTimeNotSet eTns) {
			// expected: the time has not been set yet
		}
				
		if (tse.getLifeCycleState() != TSE.LCS.noTime) // 2. step: the TSE is initialized but has no time yet
			throw new RuntimeException("wrong LCS");
		
		res = tse.authenticateUser("TimeAdmin", timepin);
		if (res.authenticationResult != TSE.AuthenticationResult.ok)
			throw new RuntimeException(res.authenticationResult.toString());
		
		if (tse.getTimeSyncInterval() != 1800) // check the expected time sync interval
			throw new RuntimeException();
		
		if (tse.getWearIndicator() != 0)
			throw new RuntimeException();
			
		// Time is passed in whole seconds; the milliseconds are truncated, for example 5999 ms
		// becomes 5.
		tse.updateTime(System.currentTimeMillis() / 1000);
				
		// after this step LCS is operational
		tse.logOut("TimeAdmin");
		
		// A second logout must fail, which shows the first one really ended the TimeAdmin session.
		try {
			tse.logOut("TimeAdmin");
			throw new RuntimeException("must fail");
		} catch (ErrorUserNotAuthenticated eUna) {
		}
		
		// All remaining checks run only inside this catch, so they need logOut of an unknown user
		// to throw ErrorUserIdNotManaged.
		try {
			tse.logOut("someone");
			throw new RuntimeException("must fail");
		} catch (ErrorUserIdNotManaged eUinm) {
			// 5. step (maybe only optional) just check the applications current values!
			// TSE claims to 'support' 128 transaction clients and up to 512 simultaneous transactions
			final long maxNumberOfClients = tse.getMaxNumberOfClients();
			if (128L != maxNumberOfClients)
				throw new RuntimeException("maxNumberOfClients: " + maxNumberOfClients);
			final long maxNumberOfTransactions = tse.getMaxNumberOfTransactions();
			if (512L != maxNumberOfTransactions)
				throw new RuntimeException("maxNumberOfTransactions: " + maxNumberOfTransactions);
			final TSE.UpdateVariants updateVariants = tse.getSupportedTransactionUpdateVariants();
			if (TSE.UpdateVariants.signed != updateVariants)
				throw new RuntimeException("getSupportedTransactionUpdateVariants: " + updateVariants);
			final TSE.SyncVariants sv = tse.getTimeSyncVariant();
			if (sv != TSE.SyncVariants.unixTime)
				throw new RuntimeException("unknown time format");
			{
				final byte[] signAlgo = tse.getSignatureAlgorithm();
				ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(signAlgo));
				System.out.println(ASN1Dump.dumpAsString(bIn.readObject(), true));
			}			
			final long certEOL = tse.getCertificateExpirationDate(icsn);
			long signCtr = tse.getSignatureCounter(icsn);
			signCtr = tse.getTransactionCounter();
			{
				final byte[] ersMappings = tse.getERSMappings();
				ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(ersMappings));
				System.out.println(ASN1Dump.dumpAsString(bIn.readObject(), true));				
			}
			// map the clientId onto the ICS
			tse.mapERStoKey("clientId", icsn);
			{
				final byte[] ersMappings = tse.getERSMappings();
				ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(ersMappings));
				System.out.println(">> " + ASN1Dump.dumpAsString(bIn.readObject(), true));				
			}
			tse.deactivateTSE();
			tse.activateTSE();
			// 6. step (important!) leave tse in controlled state by logging out from Admin
			tse.logOut("Admin");			
		}
	}
	
	/**
	 *  Runs the first boot sequence against the TSE configured in the application properties.
	 * @param args
	 * @throws IOException 
	 * @throws SEException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws SEException, IOException, InterruptedException {
		
		TSE tse = TSE.getInstance(AppConfig.getInstance().getPropFile());
		// The TSE is closed whether or not the test passes. Throwable is caught, so a failure is
		// printed and main still returns normally.
		try {
			test(tse);
			System.out.println("first boot test successful");
		} catch (Throwable thr) {
			thr.printStackTrace();
		} finally {
			tse.close();
		}
	}

}
