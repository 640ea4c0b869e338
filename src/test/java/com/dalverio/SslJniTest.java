/*
 * Tests the SslJni key exchange and main program by what they print to standard output. Before
 * each test, fresh copies of dtcrypt.ini and Pub1.txt go into a fixed demo directory, because some
 * tests change those files. The `run` helper captures output in this JVM, and `lastLine` picks out
 * the final result. One test starts a separate Java process instead.
 */
package com.dalverio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class SslJniTest {
	/**
	 * An absolute path, so the directory must be writable by the user running the tests.
	 */
	private static final Path DEMO = Paths.get("/opt/KeySyncTool_SUSE/sslDemo");

	@Before
	public void copySettings() throws Exception {
		Files.createDirectories(DEMO);
		// REPLACE_EXISTING overwrites files left by an earlier test, including a replaced Pub1.txt
		// or a deleted dtcrypt.ini.
		for (String name : new String[] { "dtcrypt.ini", "Pub1.txt" }) {
			Files.copy(Paths.get("sslDemo", name), DEMO.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The `finally` puts the real stdout back even if the program throws, so later tests and JUnit
	 * print normally.
	 */
	private static String run(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static String lastLine(String printed) {
		// `trim` drops the trailing newline first, so the last element is the last non-empty line.
		String[] lines = printed.trim().split("\n");
		return lines[lines.length - 1];
	}

	@Test
	public void exchangeKeySucceeds() {
		assertTrue(run(SslJni::exchangeKey).contains("Exchange Key success!"));
	}

	@Test
	public void mainEncryptsUnderANewSessionKeyEachRun() {
		String first = lastLine(run(() -> SslJni.main(new String[0])));
		String second = lastLine(run(() -> SslJni.main(new String[0])));
		// 64 lowercase hex digits stand for 32 bytes. An all-zero line fails, and a second run
		// must print a different value.
		assertTrue(first, first.matches("[0-9a-f]{64}"));
		assertFalse(first.matches("0+"));
		assertTrue(second, second.matches("[0-9a-f]{64}"));
		assertNotEquals(first, second);
	}

	private static void writeAnotherServerKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// `getEncoded` gives the X.509 DER form, which is then Base64-encoded without line breaks.
		byte[] otherKey = generator.generateKeyPair().getPublic().getEncoded();
		Files.write(DEMO.resolve("Pub1.txt"), Base64.getEncoder().encode(otherKey));
	}

	@Test
	public void exchangeKeyFailsWithAnotherServerKey() throws Exception {
		writeAnotherServerKey();
		String printed = run(SslJni::exchangeKey);
		assertTrue(printed, printed.contains("serverFinished error!"));
		assertFalse(printed.contains("Exchange Key success!"));
	}

	@Test
	public void mainReportsAFailedEncryption() throws Exception {
		writeAnotherServerKey();
		// a fresh process, so that no earlier test's session key for peer 201804 is at hand
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.dalverio.SslJni").start();
		// `readAllBytes` blocks until the child closes its stdout, and only stdout is read.
		String printed = new String(program.getInputStream().readAllBytes());
		assertTrue(printed, lastLine(printed).startsWith("error"));
	}

	@Test
	public void mainReportsAMissingConfigFile() throws Exception {
		// This file exists because `copySettings` ran first, so `delete` won't throw here.
		Files.delete(DEMO.resolve("dtcrypt.ini"));
		String printed = run(() -> SslJni.main(new String[0]));
		assertTrue(printed, lastLine(printed).startsWith("error"));
		assertFalse(printed.contains("Exchange Key success!"));
	}
}
