/*
 * Stand-in for the vendor's native SSL library (SslJni, with dtssl and dtcsp behind it), which can't be had.
 * stubs/SslJni.c hands each native that com.dalverio.SslJni calls on to the static method of the same name
 * here, which does the work with the JDK's own crypto. An exception thrown here comes back as -1.
 * The session keys live in memory for the life of the process, shared by all contexts, as in a crypto device.
 */
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.dalverio.SslJni;

public class DtSsl {
	private static final String RSA = "RSA/ECB/OAEPPadding";
	private static final Map<byte[], DtSsl> contexts = new IdentityHashMap<>();
	private static final Map<String, byte[]> newKeys = new HashMap<>();
	private static final Map<String, byte[]> oldKeys = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	private PrivateKey privateKey;
	private PublicKey serverPublicKey;
	private byte[] clientRandom;
	private byte[] serverRandom;
	private String peerId;
	private byte[] sessionKey;

	public static int Initialize(byte[] sslContext, String szCfgFile, int nRole, int nKeyGroup) throws Exception {
		Properties cfg = new Properties();
		try (FileInputStream in = new FileInputStream(szCfgFile)) {
			cfg.load(in);
		}
		DtSsl ctx = new DtSsl();
		byte[] der = Base64.getMimeDecoder().decode(cfg.getProperty(String.valueOf(nKeyGroup)));
		ctx.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		contexts.put(sslContext, ctx);
		return 0;
	}

	public static int Finalize(byte[] sslContext) {
		contexts.remove(sslContext);
		return 0;
	}

	public static int ClientHello(byte[] sslContext, byte[] clientId, int nClientIdLen, byte[] serverPublicKey,
			int nServerPublicKeyLen, byte[] clientHello) throws Exception {
		DtSsl ctx = contexts.get(sslContext);
		byte[] der = Base64.getMimeDecoder().decode(Arrays.copyOf(serverPublicKey, nServerPublicKeyLen));
		ctx.serverPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		ctx.clientRandom = draw();
		return hello(ctx.clientRandom, clientId, nClientIdLen, clientHello);
	}

	public static int ServerHello(byte[] sslContext, byte[] serverId, int nServerIdLen, byte[] serverPublicKey,
			int nServerPublicKeyLen, byte[] clientHello, int nClientHelloLen, byte[] serverHello) {
		DtSsl ctx = contexts.get(sslContext);
		ctx.clientRandom = Arrays.copyOf(clientHello, 16);
		ctx.peerId = new String(clientHello, 16, nClientHelloLen - 16);
		ctx.serverRandom = draw();
		return hello(ctx.serverRandom, serverId, nServerIdLen, serverHello);
	}

	public static int ClientKeyExchange(byte[] sslContext, byte[] serverHello, int nServerHelloLen, byte[] clientKeyExchange) throws Exception {
		DtSsl ctx = contexts.get(sslContext);
		ctx.serverRandom = Arrays.copyOf(serverHello, 16);
		ctx.peerId = new String(serverHello, 16, nServerHelloLen - 16);
		byte[] secret = draw();
		ctx.deriveSessionKey(secret);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.ENCRYPT_MODE, ctx.serverPublicKey);
		return rsa.doFinal(secret, 0, secret.length, clientKeyExchange, 0);
	}

	public static int ServerFinished(byte[] sslContext, byte[] clientKeyExchange, int nClientKeyExchangeLen, byte[] serverFinished) throws Exception {
		DtSsl ctx = contexts.get(sslContext);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.DECRYPT_MODE, ctx.privateKey);
		ctx.deriveSessionKey(rsa.doFinal(clientKeyExchange, 0, nClientKeyExchangeLen));
		keepNewKey(ctx.peerId, ctx.sessionKey);
		byte[] mac = ctx.finishedMac();
		System.arraycopy(mac, 0, serverFinished, 0, mac.length);
		return mac.length;
	}

	public static int ClientFinished(byte[] sslContext, byte[] serverFinished, int nServerFinishedLen) throws Exception {
		DtSsl ctx = contexts.get(sslContext);
		if (!MessageDigest.isEqual(ctx.finishedMac(), Arrays.copyOf(serverFinished, nServerFinishedLen))) {
			return -1;
		}
		keepNewKey(ctx.peerId, ctx.sessionKey);
		return 0;
	}

	public static int Enc(byte[] sslContext, int type, byte[] id, int id_len, byte[] data, int data_len, byte[] encData) throws Exception {
		byte[] key = (type == SslJni.NEW_KEY ? newKeys : oldKeys).get(new String(id, 0, id_len));
		if (key == null) {
			return -1;
		}
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return aes.doFinal(data, 0, data_len, encData, 0);
	}

	private static byte[] draw() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	private static int hello(byte[] helloRandom, byte[] id, int idLen, byte[] out) {
		System.arraycopy(helloRandom, 0, out, 0, 16);
		System.arraycopy(id, 0, out, 16, idLen);
		return 16 + idLen;
	}

	private static void keepNewKey(String id, byte[] key) {
		oldKeys.put(id, newKeys.put(id, key));
	}

	private void deriveSessionKey(byte[] secret) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(clientRandom);
		sha.update(serverRandom);
		sessionKey = Arrays.copyOf(sha.digest(secret), 16);
	}

	private byte[] finishedMac() throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
		hmac.update(clientRandom);
		return hmac.doFinal(serverRandom);
	}
}
