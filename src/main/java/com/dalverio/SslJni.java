/*
 * Loads native libraries shipped inside the jar when the class is initialised, then exposes native
 * calls that work on a 16-byte context array the caller allocates: a handshake, signing,
 * verification, encryption, decryption and MAC. The static block picks the libraries by operating
 * system, and loadNative copies each one from a 64- or 32-bit resource folder into a local natives
 * directory before loading it. exchangeKey takes a client context and a server context through the
 * handshake, passing each step's output buffer and length to the other side's next call. main runs
 * that exchange, then encrypts a 16-byte string with a fresh server context and prints the result
 * as hex.
 */
package com.dalverio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SslJni {
	/**
	 * Role codes passed as nRole to JNI_SSL_Initialize; exchangeKey sets up one context for each
	 * role.
	 */
	public static final int SSL_SERVER = 1;
	public static final int SSL_CLIENT = 2;
	
	public static final int RSA_WITH_MD5_SIGN 		= 1; //RSA签名, MD5杂凑
	public static final int RSA_WITH_SHA1_SIGN 		= 2; //RSA签名, SHA1杂凑
	public static final int RSA_WITH_MD5_VERIFY 	= 3; //RSA验证, MD5杂凑
	public static final int RSA_WITH_SHA1_VERIFY	= 4; //RSA验证, SHA1杂凑
	public static final int ECC_WITH_SM3_SIGN 		= 11;	//ECC签名, SM3杂凑
	public static final int ECC_WITH_SM3_VERIFY     = 12;	//ECC验证, SM3杂凑
	
	/**
	 * main passes NEW_KEY as the type argument of JNI_SSL_Enc.
	 */
	public static final int NEW_KEY = 1;
	public static final int OLD_KEY = 0;
	
	static {
		// On Windows three libraries are loaded in this order, with SslJni last; on Linux only
		// SslJni is loaded.
		String systemType = System.getProperty("os.name");
		System.out.println("------>>systemType:" + systemType); 
		if(systemType.toLowerCase().indexOf("win") != -1) {
			loadNative("dtcsp");
			loadNative("dtssl");
			loadNative("SslJni");
		}
		if(systemType.toLowerCase().indexOf("linux") != -1) {
			loadNative("SslJni");
		}
	}
	
	private static void loadNative(String nativeName) {	
		String systemType = System.getProperty("os.name");
		// The same substring test as the static block: a name containing "win" gets .dll, and
		// every other system gets .so.
		String fileExt = systemType.toLowerCase().indexOf("win") != -1 ? ".dll" : ".so";
		// The value read here ("64" or "32") picks the resource folder below.
		String systemarch = System.getProperty("sun.arch.data.model");
		File path = new File(".");
		// new File(".").getAbsoluteFile() is the working directory followed by "/.", so
		// getParent() gives the working directory itself. For example, /srv/app gives
		// /srv/app/natives/SslJni.so.
		String sysUserTempDir = path.getAbsoluteFile().getParent() + File.separator + "natives";

		/* 要加载的文件名 */
		String fileName = nativeName + fileExt;
		System.out.println("------>>fileName: " + fileName);
		InputStream in = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;

		File tempFile = new File(sysUserTempDir + File.separator + fileName);
		if (!tempFile.getParentFile().exists()) {// 创建文件夹
			tempFile.getParentFile().mkdirs();
		}
		// Deleting any old copy means each class load writes a fresh copy of the library from the
		// jar.
		if (tempFile.exists()) {// 先删除已经存在的文件
			tempFile.delete();
		}
		try {
			// 通过流的方式来复制文件
			// 获取jar包中的自定义路径 + 文件名的输入流
			if(systemarch.toLowerCase().startsWith("64")){
				System.out.println("------>>64: ");
				in = SslJni.class.getResourceAsStream("native/64/" + fileName);
				if (in == null) {
					in = SslJni.class.getResourceAsStream("native/64/" + fileName);
					System.out.println("------>>getResourceAsStream == null: ");
				}
			}
			if(systemarch.toLowerCase().startsWith("32")){
				System.out.println("------>>32: ");
				in = SslJni.class.getResourceAsStream("native/32/" + fileName);
				if (in == null) {
					in = SslJni.class.getResourceAsStream("native/32/" + fileName);
					System.out.println("------>>getResourceAsStream == null: ");
				}
			}
			reader = new BufferedInputStream(in);
			writer = new FileOutputStream(tempFile);
			byte[] buffer = new byte[2048];
			int readlen = 0;
			// read returns -1 at end of stream, which stops the loop because of the > 0 test; each
			// chunk writes only readlen bytes.
			while ((readlen = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, readlen);
				buffer = new byte[2048];
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 关闭流
			try {
				if (in != null)
					in.close();
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("------>> tempFile.getPath():" + tempFile.getPath());
		// System.load needs an absolute path; this path is absolute because it is built from
		// getAbsoluteFile().
		System.load(tempFile.getPath());
		System.out.println("------>> 加载native文件 :" + tempFile + "成功!!");
	}
	
	/**
	 * Each native call returns an int. The sslContext array is allocated by the caller (16 bytes
	 * in exchangeKey and main), is set up by JNI_SSL_Initialize, and is released by
	 * JNI_SSL_Finalize. Output arrays are also allocated by the caller.
	 */
	public native int JNI_SSL_Initialize(byte[] sslContext, String szCfgFile, int nRole, int nKeyGroup);
	public native int JNI_SSL_Initialize_Ex(byte[] sslContext, String szCfgFile, String szAppID, int nRole, int nKeyGroup);	
	public native int JNI_SSL_Finalize(byte[] sslContext);
	
	public native int JNI_SSL_ClientHello(byte[] sslContext, byte[] clientId, int nClientIdLen, byte[] serverPublicKey, 
				int nServerPublicKeyLen, byte[]clientHello);
	
	public native int JNI_SSL_ServerHello(byte[] sslContext, byte[] serverId, int nServerIdLen, byte[] serverPublicKey, 
				int nServerPublicKeyLen, byte[]clientHello, int nClientHelloLen,byte[]serverHello);
	
	public native int JNI_SSL_ClientKeyExchange(byte[] sslContext, byte[] serverHello, int nServerHelloLen, byte[]clientKeyExchange);
	public native int JNI_SSL_ServerFinished(byte[] sslContext, byte[] clientKeyExchange, int nClientKeyExchangeLen, byte[]serverFinished);
	public native int JNI_SSL_ClientFinished(byte[] sslContext, byte[] serverFinished, int nServerFinishedLen);

	public native int JNI_SSL_SignInitialize(byte[] sslContext, int nSignType, int nKeyGroup);
	public native int JNI_SSL_SignUpdate(byte[] sslContext, byte[] data, int data_len );
	public native int JNI_SSL_SignFinalize(byte[] sslContext, byte[] signature);

	public native int JNI_SSL_VerifyInitialize(byte[] sslContext, int nSignType, byte[] sender_id, int sender_id_len);
	public native int JNI_SSL_VerifyUpdate(byte[] sslContext, byte[] data, int data_len );
	public native int JNI_SSL_VerifyFinalize(byte[] sslContext, byte[] signature, int signature_len);

	public native int JNI_SSL_EncInitialize(byte[] sslContext, byte[] data, int nKeyGroup);
	public native int JNI_SSL_EncUpdate(byte[] sslContext, byte[] data, int data_len, byte[] encData);
	public native int JNI_SSL_EncFinalize(byte[] sslContext, byte[] decKey);

	public native int JNI_SSL_DecInitialize(byte[] sslContext, int nSignType,byte[] data, int data_len);
	public native int JNI_SSL_DecUpdate(byte[] sslContext, byte[] encKey, int encKey_len, byte[] encTicket);
	public native int JNI_SSL_DecFinalize(byte[] sslContext, byte[] encData);

	public native int JNI_SSL_MacInitialize(byte[] sslContext, byte[] data, int data_len);
	public native int JNI_SSL_MacUpdate(byte[] sslContext, byte[] data, int data_len);
	public native int JNI_SSL_MacFinalize(byte[] sslContext, byte[] szMac);

	public native int JNI_SSL_Enc(byte[] sslContext, int type , byte[] id, int id_len, byte[] data, 
								  int data_len, byte[] encData);
	
	public native int JNI_SSL_Dec(byte[] sslContext, int signType, int type , byte[] id, int id_len, byte[] data, 
								  int data_len, byte[] decData);
	
	public native int JNI_SSL_Sign(byte[] sslContext, int nSignType, int type , byte[] data,
								   int data_len, byte[] signature);
	
	public native int JNI_SSL_Verify(byte[] sslContext, int nSignType, byte[] id, int id_len, byte[] data,
								   int data_len, byte[] signature, int signature_len);	

	public native int JNI_SSL_Enc_Ex(byte[] sslContext, byte[] id, int id_len, byte[] data, int data_len, byte[] encData);

	public native int JNI_SSL_Dec_Ex(byte[] sslContext, int type , byte[] id, int id_len, byte[] data,
			int data_len, byte[] decData);


	/**
	 * Runs both ends of the handshake in one process. The order is ClientHello, ServerHello,
	 * ClientKeyExchange, ServerFinished, ClientFinished, and each call reads the buffer and length
	 * returned by the step before it.
	 */
	public static void exchangeKey() {
		SslJni sslJni = new SslJni();
		int rv = 0;
		//初始化客户端、服务端的上下文
		byte[] sslContextClient = new byte[16];
		byte[] sslContextServer = new byte[16];

		rv = sslJni.JNI_SSL_Initialize(sslContextClient, "/opt/KeySyncTool_SUSE/sslDemo/dtcrypt.ini", sslJni.SSL_CLIENT, 101);
		rv = sslJni.JNI_SSL_Initialize(sslContextServer, "/opt/KeySyncTool_SUSE/sslDemo/dtcrypt.ini", sslJni.SSL_SERVER, 101);

		//读服务端公钥
		FileInputStream fis = null;
		byte[] serverPublicKey = null;
		try {
			fis = new FileInputStream("/opt/KeySyncTool_SUSE/sslDemo/Pub1.txt");
			// available() is used as the whole file size, and one read call fills the array.
			serverPublicKey = new byte[fis.available()];
			fis.read(serverPublicKey);
			fis.close();
		} catch (Exception e) {
		}

		//客户端进行握手，携带服务端公钥
		int clientHelloLen = 0;
		byte[] clientHello = new byte[1024 * 20];	
		try {
			// The ID is ASCII, so its length in characters matches its byte count: six for
			// "201804".
			clientHelloLen = sslJni.JNI_SSL_ClientHello(sslContextClient, "201804".getBytes(),
					"201804".length(), serverPublicKey, serverPublicKey.length, clientHello);

			// Here and in ClientKeyExchange only a negative result counts as an error. ServerHello
			// and ServerFinished also reject 0, and ClientFinished succeeds only when it returns
			// exactly 0.
			if (clientHelloLen < 0) {
				System.out.println("ClientHello error!  rv = " + clientHelloLen);
				// On failure only the context of the failing side is finalized before returning.
				sslJni.JNI_SSL_Finalize(sslContextClient);
				return;
			}
		} catch (Exception e) {
			sslJni.JNI_SSL_Finalize(sslContextClient);
			e.printStackTrace();
			return;
		}

		//服务端进行握手
		int serverHelloLen = 0;
		byte[] serverHello = new byte[1024 * 20];	
		try {
			serverHelloLen = sslJni.JNI_SSL_ServerHello(sslContextServer, "201807".getBytes(),
					"201807".length(), serverPublicKey, serverPublicKey.length, clientHello, clientHelloLen, serverHello);
			if (serverHelloLen <= 0) {
				System.out.println("ServerHello error!  rv = " + serverHelloLen);
				sslJni.JNI_SSL_Finalize(sslContextServer);
				return;
			}
		} catch (Exception e) {
			sslJni.JNI_SSL_Finalize(sslContextServer);
			e.printStackTrace();
			return;
		}

		//客户端Exchange Key
		int clientKeyExchangeLen = 0;
		byte[] clientKeyExchange = new byte[1024 * 20];
		try {
			clientKeyExchangeLen = sslJni.JNI_SSL_ClientKeyExchange(sslContextClient, serverHello, serverHelloLen, clientKeyExchange);
			if (clientKeyExchangeLen < 0) {
				System.out.println("ClientKeyExchange error!  rv = " + clientKeyExchangeLen);
				sslJni.JNI_SSL_Finalize(sslContextClient);
				return;
			}
		} catch (Exception e) {
			sslJni.JNI_SSL_Finalize(sslContextClient);
			e.printStackTrace();
			return;
		}

		//服务端Finished
		int serverFinishedLen = 0;
		byte[] serverFinished = new byte[1024 * 20];
		try {
			serverFinishedLen = sslJni.JNI_SSL_ServerFinished(sslContextServer, clientKeyExchange, clientKeyExchangeLen, serverFinished);
			if (serverFinishedLen <= 0) {
				System.out.println("serverFinished error!  rv = " + serverFinishedLen);
				sslJni.JNI_SSL_Finalize(sslContextServer);
				return;
			}
		} catch (Exception e) {
			sslJni.JNI_SSL_Finalize(sslContextServer);
			e.printStackTrace();
			return;
		}

		//客户端Finish
		try {
			rv = sslJni.JNI_SSL_ClientFinished(sslContextClient, serverFinished, serverFinishedLen);
			if (rv != 0) {
				System.out.println("ClientFinished error!  rv = " + rv);
				sslJni.JNI_SSL_Finalize(sslContextClient);
				return;
			}
		} catch (Exception e) {
			sslJni.JNI_SSL_Finalize(sslContextClient);
			e.printStackTrace();
			return;
		}

		// Both contexts are released only when every step has succeeded.
		sslJni.JNI_SSL_Finalize(sslContextClient);
		sslJni.JNI_SSL_Finalize(sslContextServer);
		System.out.println("Exchange Key success!");
	}
	
	public static void main(String[] args)
	{
		exchangeKey();
		SslJni sslJni = new SslJni();

		//初始化服务端上下文
		byte[] sslContext = new byte[16];

		int rv = sslJni.JNI_SSL_Initialize(sslContext, "/opt/KeySyncTool_SUSE/sslDemo/dtcrypt.ini", sslJni.SSL_SERVER, 101);
		byte dataToEnc[] = "1111222233334444".getBytes();
		byte encData[] = new byte[32];
		// The 16 plaintext bytes go into a 32-byte output buffer; encLen is the native result.
		int encLen = sslJni.JNI_SSL_Enc(sslContext, sslJni.NEW_KEY, "201804".getBytes(), "201804".length(),
				dataToEnc, dataToEnc.length, encData);
		// An Initialize error takes precedence; a negative encLen replaces rv only when Initialize
		// returned 0.
		if (rv == 0 && encLen < 0) {
			rv = encLen;
		}
		if (rv == 0) {
			// All 32 bytes of the buffer are printed whatever encLen is. For a Byte argument, %02x
			// prints a negative value as its unsigned form, so -1 prints as ff.
			for (byte b : encData) {
				System.out.printf("%02x", b);
			}
		} else {
			System.out.println("error " + rv);
		}
		System.out.println();

		// Frees the context set up by Initialize above.
		sslJni.JNI_SSL_Finalize(sslContext);
	}
}
