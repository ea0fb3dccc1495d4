/*
 * Finds and loads the platform's native cryptographic library, checks where it was installed and
 * which version it is, and declares the JNI entry points the provider calls for random numbers,
 * ciphers, GCM, RSA, DH, DSA, EC keys, digests, signatures and HMAC. Every property name, file
 * name and message comes from the strings table. The static initializer fills that table by
 * passing each masked entry through decode before anything reads it. The initializer then sets
 * required and runs loadNative inside a privileged action, so the library loads when the class is
 * first initialized. Later, checkInstall and checkVersion take an ICCContext and compare its
 * reported path and version with the install directory and a version file; both do nothing when
 * required is false.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProviderException;

/**
 * Holds only static members and is final and package-private, so only code in this package can
 * reach the native bridge, and the class can't be subclassed.
 */
final class NativeInterface {

	/**
	 * loadLibrary returns this value on success and its negation on failure, so callers read true
	 * as loaded.
	 */
	private static final boolean LOADED_FLAG = true;
	private static final boolean DEBUG_ENABLED = false;

	private static final String buildDate; 
	/**
	 * Lookup table of decoded text, filled once in the static initializer; every method reads
	 * fixed indices from it, so reordering the encoded array changes which property, file name or
	 * message each index gives.
	 */
	private static final String[] strings;

	/**
	 * Set from Debug.getInstance during static initialization; when non-null, load and install
	 * failures carry a longer message naming the platform or path instead of the short default.
	 */
	private static Debug debug = null;
	/**
	 * Controls strictness: when true, an unmatched platform or a failed load throws, and the
	 * install and version checks run; when false, all of these return quietly.
	 */
	private static boolean required = false;

	/**
	 * Joins a system property value with two fixed path segments using the platform separator; if
	 * the property is unset, getProperty gives null and concatenation puts the text "null" in the
	 * first segment instead of failing.
	 */
	static String installDir() {
		String root = System.getProperty(strings[49]);
		return root + File.separator + strings[48] + File.separator
				+ strings[50];
	}

	/**
	 * Picks at most one library file, first by OS name and then by architecture; the first
	 * matching branch wins, and an architecture not listed under a recognised OS leaves lib null,
	 * exactly like an unknown OS.
	 */
	static void loadNative() {
		final String osName = System.getProperty(strings[32]);
		final String osArch = System.getProperty(strings[24]);
		final String base = installDir();

		File lib = null;
		// Only this OS test uses startsWith, so any OS name beginning with the entry matches, and
		// its final else picks a default file for every architecture other than the one tested.
		if (osName.startsWith(strings[13])) {
			if (osArch.equals(strings[41])) {
				lib = new File(base, strings[33]);
			} else {
				lib = new File(base, strings[20]);
			}
		} else if (osName.equals(strings[30])) {
			if (osArch.equals(strings[34])) {
				lib = new File(base, strings[28]);
			} else if (osArch.equals(strings[25])
					|| osArch.equals(strings[36])) {
				// Two architecture values share this one library file.
				lib = new File(base, strings[29]);

			} else if (osArch.equals(strings[27])) {
				lib = new File(base, strings[10]);

			} else if (osArch.equals(strings[31])) {
				lib = new File(base, strings[9]);

			} else if (osArch.equals(strings[40])) {
				lib = new File(base, strings[35]);

			} else if (osArch.equals(strings[38])) {
				lib = new File(base, strings[21]);

			} else if (osArch.equals(strings[16])) {
				lib = new File(base, strings[37]);
			}
		} else if (osName.equals(strings[22])) {
			if (osArch.equals(strings[12])) {
				lib = new File(base, strings[15]);

			} else if (osArch.equals(strings[17])) {
				lib = new File(base, strings[19]);
			}
		} else if (osName.equals(strings[7])) {
			// Clearing required here means that on this OS a missing architecture match or a
			// failed load returns without error, and later checkInstall and checkVersion calls
			// return at once.
			required = false;
			if (osArch.equals(strings[23])) {
				lib = new File(base, strings[18]);
			}
		}

		// Reached when neither the OS nor the architecture matched a branch that names a file.
		if (lib == null) {
			if (required) {
				throw new ProviderException(strings[11] + osName
						+ strings[14]
						+ osArch);
			}

			// unknown platforms are tolerated when loading is not required
			return;
		}

		// True only when the file exists and System.load finished without throwing.
		if (loadLibrary(lib)) {
			return;
		}
		// In lenient mode a missing or unloadable file is ignored, and the native methods below
		// then throw UnsatisfiedLinkError when first called.
		if(!required){
			return;
		}

		// The default message leaves out platform details; with a debug instance present it is
		// replaced by one naming the OS and architecture.
		String reason = strings[26];
		if (debug != null) {
			reason = strings[8] + osName + strings[39]
					+ osArch;
		}
		throw new ProviderException(reason);
	}

	/**
	 * Checks that the file exists first, so a missing file returns false without calling
	 * System.load; any Throwable from loading, such as UnsatisfiedLinkError, is caught and turned
	 * into false, leaving the throw decision to loadNative.
	 */
	private static boolean loadLibrary(File lib) {
		String dll = lib.getAbsolutePath();
		if(!lib.exists()) return false;
		try {
			System.load(dll);
			return LOADED_FLAG;
		} catch (Throwable t) {
			return !LOADED_FLAG;
		}
	}

	/**
	 * Both directories are made canonical so links and relative segments are resolved before
	 * comparing; an IOException from that step becomes a ProviderException that keeps it as the
	 * cause.
	 */
	static void checkInstall(ICCContext context)
			throws ProviderException,
			ICCException {
		if(!required) return;
		String installBase;
		try {
			installBase = new File(installDir())
					.getCanonicalPath();
			String libBase = new File(context.
					getICCInstallPath())
					.getCanonicalPath();

			// The test is a plain string prefix on the canonical paths; for example, an install
			// base of /opt/x and a context path of /opt/x/lib pass, while /opt/y fails.
			if(!libBase.startsWith(installBase)) {
				String reason = strings[43];
				if(debug != null) {
					reason = strings[42]	+ libBase;
				}
				throw new ProviderException(
						reason);
			}
		} catch (IOException e) {
			throw new ProviderException(strings[44], e);
		}
	}

	/**
	 * Compares the version read from the install's version file with the one the context reports.
	 * A missing file or an unreadable line gives null and throws, and any difference throws a
	 * message naming both values. The comparison is exact and only the file's value is trimmed, so
	 * whitespace or case differences count as a mismatch.
	 */
	static void checkVersion(ICCContext context)
			throws ProviderException,
			ICCException {
		if(!required) return;
		String iversion = readVersion(context);
		String lversion = context.getICCVersion();
		if(iversion == null) {
			throw new ProviderException(strings[46]);
		}
		if(!iversion.equals(lversion)) {
			throw new ProviderException(strings[45] + iversion
					+ strings[47]
					+ lversion);
		}
	}

	/**
	 * Scans the chosen version file and returns the trimmed text after the prefix on the first
	 * line that starts with it; with prefix P, the line "P 1.2.3 " gives "1.2.3". Returns null
	 * when no line matches or when opening or reading throws.
	 */
	private static String readVersion(ICCContext context) {
		String base = installDir();
		String dir;
		// The FIPS and non-FIPS cases build different fixed paths under installDir from table
		// entries; the last segment is the file that gets opened.
		if (context.isFIPS()) {
			dir = base + File.separator
					+ strings[6]
					+ File.separator + strings[2]
					+ File.separator + strings[1];
		} else {
			dir = base + File.separator
					+ strings[5]
					+ File.separator + strings[4]
					+ File.separator + strings[0];
		}

		BufferedReader r = null;

		try {
			final String prefix = strings[3];

			r = new BufferedReader(
					new FileReader(dir));
			String l;
			String version = null;
			while((l = r.readLine()) != null) {
				if(l.startsWith(prefix)) {
					version = l.substring(prefix.length()).trim();
					break;
				}
			}
			return version;
		} catch (Exception e) {
			return null;
		} finally {
			// Closes the reader whether the scan returned or failed; a failure while closing is
			// ignored because the result is already settled.
			if (r != null) {
				try {
					r.close();
				} catch (Exception e) {
				}
			}
		}
	}

//Platform Native functions
	public static native String getLibraryBuildDate();

//ICC global context functions
	public static native long initializeICC(boolean fips)
		throws ICCException;

	/**
	 * Like every native declaration here, this binds to the library loaded by loadNative, and a
	 * call made before a successful load throws UnsatisfiedLinkError.
	 */
	public static native String CTX_getValue(long handle,
		int key) throws ICCException;

	static native long getByteBufferPointer(ByteBuffer buffer);

//RAND functions
	public static native void RAND_nextBytes(long handle,
		byte[] bytes) throws ICCException;

	public static native void RAND_setSeed(long handle,
		byte[] seed) throws ICCException;

	public static native void RAND_generateSeed(long contextHandle,
		byte[] seedBytes) throws ICCException;

//ExtendedRAND functions
	public static native long EXTRAND_create(long handle,
		String algorithmName) throws ICCException;
	
	public static native void EXTRAND_nextBytes(long handle,
		long extRand, byte[] bytes) throws ICCException;
	
	public static native void EXTRAND_setSeed(long handle,
		long extRand, byte[] seed) throws ICCException;

	public static native void EXTRAND_delete(long handle,
		long extRand) throws ICCException;

//Cipher functions
	public static native long CIPHER_create(long handle,
		String name) throws ICCException;

	public static native void CIPHER_init(long handle,
		long cipher,
		int mode,
		byte[] key,
		byte[] iv) throws ICCException;

	public static native void CIPHER_clean(long handle,
		long cipher) throws ICCException;

	public static native void CIPHER_setPadding(long handle,
		long cipher,
		int pad) throws ICCException;

	public static native int CIPHER_getBlockSize(long handle,
		long cipher);

	public static native int CIPHER_getKeyLength(long handle,
		long cipher);

	public static native int CIPHER_getIVLength(long handle,
		long cipher);

	public static native int CIPHER_getOID(long handle,
		long cipher);

	public static native int CIPHER_encryptUpdate(long handle,
		long cipher,
		byte[] in,
		int inOffset,
		int inLen,
		byte[] out,
		int outOffset
		) throws ICCException;

	public static native int CIPHER_decryptUpdate(long handle,
		long cipher,
		byte[] in,
		int inOffset,
		int inLen,
		byte[] out,
		int outOffset
		) throws ICCException;

	public static native int CIPHER_encryptFinal(long handle,
		long cipher,
		byte[] in,
		int inOffset,
		int inLen,
		byte[] out,
		int outOffset
		) throws ICCException;

	public static native int CIPHER_decryptFinal(long handle,
		long cipher,
		byte[] in,
		int inOffset,
		int inLen,
		byte[] out,
		int outOffset
		) throws ICCException;

	public static native void CIPHER_delete(long handle,
		long cipher) throws ICCException;

	/**
	 * Unlike do_GCM_encrypt, this variant takes the key and data as long values with offsets and
	 * lengths rather than as Java arrays.
	 */
	public static native int do_GCM_encryptFastJNI(long contextHandle,
		int keyLen,
		int inLen,
		int inOffset,
		int aadLen,
		int aadOffset,
		int tagOffset,
		int tagLen,
	    long engine,
		long keyBuffer,
		long dataBuffer)
		throws ICCException;
	
	public static native int do_GCM_decryptFastJNI(long contextHandle,
		int keyLen,
		int inLen,
		int inOffset,
		int aadLen,
		int aadOffset,
		int tagOffset,
		int tagLen,
	    long engine,
		long keyBuffer,
		long dataBuffer)
		throws ICCException;

	public static native int do_GCM_encrypt(long contextHandle,
		byte[] key,
		int keyOffset,
		byte[] iv,
		int ivOffset,
		byte[] aad,
		int aadLen,
		int aadOffset,
		byte[] in,
		int inLen,
		byte[] out,
		int outOffset,
		byte[] tag,
		int tagOffset)
		throws ICCException;

	public static native int do_GCM_decrypt(long contextHandle,
		byte[] key,
		int keyOffset,
		byte[] iv,
		int ivOffset,
		byte[] aad,
		int aadLen,
		int aadOffset,
		byte[] data,
		int dataLen,
		byte[] out,
		int outOffset,
		int tagOffset)
		throws ICCException;

//RSAcipher functions
	public static native int RSACIPHER_public_encrypt(long handle,
		long rsaKey,
		int padding,
		byte[] from,
		int fromOffset,
		int flen,
		byte[] to,
		int toOffset) throws ICCException;

	public static native int RSACIPHER_private_encrypt(long handle,
		long rsaKey,
		int padding,
		byte[] from,
		int fromOffset,
		int flen,
		byte[] to,
		int toOffset) throws ICCException;


	public static native int RSACIPHER_public_decrypt(long handle,
		long rsaKey,
		int padding,
		byte[] from,
		int fromOffset,
		int flen,
		byte[] to,
		int toOffset) throws ICCException;

	public static native int RSACIPHER_private_decrypt(long handle,
		long rsaKey,
		int padding,
		byte[] from,
		int fromOffset,
		int flen,
		byte[] to,
		int toOffset) throws ICCException;

//DH functions
	public static native long DHKEY_generate(long handle,
		int keyLength) throws ICCException;

	public static native byte[] DHKEY_generateParameters(long handle,
		int keyLength);

	/**
	 * An overload of DHKEY_generate that takes encoded parameters instead of a key length; Java
	 * picks the overload from the argument's static type.
	 */
	public static native long DHKEY_generate(long handle,
		byte[] parameters) throws ICCException;

//native key creation
	public static native long DHKEY_createPrivateKey(long handle,
		byte[] pkcs8) throws ICCException;

	public static native long DHKEY_createPublicKey(long handle,
		byte[] x509) throws ICCException;

//java key methods
	public static native byte[] DHKEY_getParameters(long handle,
		long dh);

	public static native byte[] DHKEY_getPrivateKeyBytes(long handle,
		long dh) throws ICCException;

	public static native byte[] DHKEY_getPublicKeyBytes(long handle,
		long dh) throws ICCException;

	public static native long DHKEY_createPKey(long handle,
		long dh) throws ICCException;

//key agreement function
	public static native byte[] DHKEY_computeDHSecret(long handle,
		long prvKey,
		long pubKey) throws ICCException;

	public static native void DHKEY_delete(long handle,
		long dh) throws ICCException;

//RSA functions
	public static native long RSAKEY_generate(long handle,
		int keysize,
		long publicExponent) throws ICCException;

	public static native long RSAKEY_createPrivateKey(long handle,
		byte[] pkcs8) throws ICCException;

	public static native long RSAKEY_createPublicKey(long handle,
		byte[] x509) throws ICCException;

	public static native byte[] RSAKEY_getPrivateKeyBytes(long handle,
		long rsaKey) throws ICCException;

	public static native byte[] RSAKEY_getPublicKeyBytes(long handle,
		long rsaKey) throws ICCException;

	public static native long RSAKEY_createPKey(long handle,
		long rsaKey) throws ICCException;

	public static native int RSAKEY_size(long handle,
		long rsaKey);

	public static native void RSAKEY_delete(long handle,
		long rsaKey);

//DSA functions
	public static native long DSAKEY_generate(long handle,
		int keyLength) throws ICCException;

	public static native byte[] DSAKEY_generateParameters(long handle,
		int keyLength);

	public static native long DSAKEY_generate(long handle,
		byte[] parameters) throws ICCException;

//native key creation
	public static native long DSAKEY_createPrivateKey(long handle,
		byte[] pkcs8) throws ICCException;

	public static native long DSAKEY_createPublicKey(long handle,
		byte[] x509) throws ICCException;

//java key methods
	public static native byte[] DSAKEY_getParameters(long handle,
		long dh);

	public static native byte[] DSAKEY_getPrivateKeyBytes(long handle,
		long dh) throws ICCException;

	public static native byte[] DSAKEY_getPublicKeyBytes(long handle,
		long dh) throws ICCException;

	public static native long DSAKEY_createPKey(long handle,
		long dh) throws ICCException;

	public static native void DSAKEY_delete(long handle,
		long dh) throws ICCException;

//EVP PKEY Methods
	public static native void PKEY_delete(long handle,
		long pkey) throws ICCException;

//Digest functions
	public static native long DIGEST_create(long handle,
		String name) throws ICCException;

	public static native void DIGEST_update(long handle,
		long digest,
		byte[] in,
		int offset,
		int len) throws ICCException;

	public static native byte[] DIGEST_digest(long handle,
		long digest) throws ICCException;

	public static native int DIGEST_size(long handle,
		long digest) throws ICCException;

	public static native void DIGEST_reset(long handle,
		long digest) throws ICCException;

	public static native void DIGEST_delete(long handle,
		long digest) throws ICCException;

//Signature functions
	public static native byte[] SIGNATURE_sign(long handle,
		long digest,
		long pkey
		) throws ICCException;

	public static native boolean SIGNATURE_verify(long handle,
		long digest,
		long pkey,
		byte[] signature) throws ICCException;

//Signature functions over precomputed digests
	public static native byte[] DSANONE_SIGNATURE_sign(long handle,
		byte[] digest, long pkey
		) throws ICCException;

	public static native boolean DSANONE_SIGNATURE_verify(long handle,
		byte[] digest,
		long pkey,
		byte[] signature) throws ICCException;

	public static native byte[] RSASSL_SIGNATURE_sign(long handle,
		byte[] digest, long pkey
		) throws ICCException;

	public static native boolean RSASSL_SIGNATURE_verify(long handle,
		byte[] digest,
		long pkey,
		byte[] signature) throws ICCException;


//HMAC functions
	public static native long HMAC_create(long handle,
		String hashName) throws ICCException;

	public static native void HMAC_init(long handle,
		long hmac,
		byte[] key) throws ICCException;

	public static native void HMAC_update(long handle,
		long hmac,
		byte[] in,
		int offset,
		int len) throws ICCException;

	public static native byte[] HMAC_doFinal(long handle,
		long hmac) throws ICCException;

	public static native int HMAC_size(long handle,
		long hmac) throws ICCException;

	public static native void HMAC_delete(long handle,
		long hmac) throws ICCException;

//ECKEY functions
	public static native long ECKEY_generate(long handle,
		int keyLength) throws ICCException;

	/**
	 * ECKEY_generate has int, String and byte[] overloads, so a bare null argument is ambiguous
	 * between the String and byte[] forms and won't compile without a cast.
	 */
	public static native long ECKEY_generate(long handle,
		String parameters) throws ICCException;

	public static native byte[] ECKEY_generateParameters(long handle,
		int keyLength) throws ICCException;

	public static native byte[] ECKEY_generateParameters(long handle,
		String parameters) throws ICCException;

	public static native long ECKEY_generate(long handle,
		byte[] parameters) throws ICCException;



//native key creation
	public static native long ECKEY_createPrivateKey(long handle,
		byte[] pkcs8) throws ICCException;

	public static native long ECKEY_createPublicKey(long handle,
		byte[] x962, byte[] x962params) throws ICCException;

//java key methods
	public static native byte[] ECKEY_getParameters(long handle,
		long ec);

	public static native byte[] ECKEY_getPrivateKeyBytes(long handle,
		long ec) throws ICCException;

	public static native byte[] ECKEY_getPublicKeyBytes(long handle,
		long ec) throws ICCException;

	public static native long ECKEY_createPKey(long handle,
		long ec) throws ICCException;

	public static native void ECKEY_delete(long handle,
		long ec) throws ICCException;

//ECDH and ECDSA functions
	public static native byte[] ECKEY_computeECDHSecret(long handle,
		long ecPrvKey,
		long ecPubKey) throws ICCException;

	public static native byte[] ECKEY_signDatawithECDSA(long handle,
		byte[] dgst, int dgst_len, long eckey) throws ICCException;

	public static native boolean ECKEY_verifyDatawithECDSA(long handle,
		byte[] dgst, int dgst_len,
		byte[] sigbuf, int sig_len, long eckey) throws ICCException;

	// the embedded strings are stored XOR-masked
	private static String decode(String encoded) {
		// XORs each char with a mask chosen by its index modulo 5, cycling 123, 69, 106, 125 and
		// 10; for example, index 7 gives 7 % 5 = 2 and mask 106. XOR undoes itself, so running
		// decode on its own output restores the input, and the result always has the same length
		// as the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 123;
					break;
			case 1: mask = 69;
					break;
			case 2: mask = 106;
					break;
			case 3: mask = 125;
					break;
			default: mask = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning returns the pooled instance, so equal decoded texts share one String object.
		return new String(chars).intern();
	}

	static {
		buildDate = decode("");

		// Each entry is decoded in place by the loop below, and its position becomes the index
		// used throughout the class; some entries repeat, so different indices can give the same
		// text.
		String[] encodes = {
			") \013\031G\036k\036\005~",
			") \013\031G\036k\036\005~",
			"\022&\011\021c\031",
			"2\006)]\134\0367\031\024e\025\177",
			"\022&\011\021c\031",
			"\025*\004\033c\0136",
			"\035,\032\016",
			":\0142",
			"8$\004\023e\017e\006\022k\037e\004\034~\0223\017]f\022'\030\034x\002e\005\023*",
			"\027,\010\024i\030\032\134I$\010*",
			"\027,\010\024i\030\032\134I$\010*",
			".+\031\010z\013*\030\011o\037e\032\021k\017#\005\017gAe",
			"\003}\134\042<O",
			",,\004\031e\0146",
			"T",
			"\027,\010\024i\030\032\134I$\037<\006\024h",
			"\0327\007",
			"\032$\030\036bMq",
			"\027,\010\024i\030\032\134I$\010*",
			"\027,\010\024i\030\032\134I$\037<\006\024h",
			"\022&\011Sn\027)",
			"\027,\010\024i\030\032\134I$\010*",
			"6$\011]E(e2",
			"\0135\011K>",
			"\0246D\034x\030-",
			"\032(\016K>",
			"8$\004\023e\017e\006\022k\037e\004\034~\0223\017]f\022'\030\034x\002",
			"\032$\030\036bMq",
			"\027,\010\024i\030k\031\022",
			"\027,\010\024i\030\032\134I$\010*",
			"7,\004\010r",
			"\0135\011K>",
			"\0246D\023k\026 ",
			"\022&\011\042<Ok\016\021f",
			"\022vRK",
			"\027,\010\024i\030\032\134I$\010*",
			"\003}\134\042<O",
			"\027,\010\024i\030k\031\022",
			"\010vSMr",
			"T",
			"\0135\011K>\027 ",
			"\032(\016K>",
			"2\006)]e\0161\031\024n\036e\003\023y\017$\006\021*\037,\030\030i\017*\030\0040[",
			"2\006)]e\0161\031\024n\036e\003\023y\017$\006\021*\037,\030\030i\017*\030\004",
			"8$\004\023e\017e\030\030y\024)\034\030*\022+\031\011k\027)J\031c\011 \011\011e\011<",
			"2\006)]|\0367\031\024e\025e\007\024y\026$\036\036bAe\003\023y\017$\006\021o\037e",
			"8$\004\023e\017e\030\030k\037e\003\023y\017$\006\021o\037e#>I[3\017\017y\022*\004",
			"We\006\022k\037 \016]",
			"\027,\010",
			"\021$\034\034$\023*\007\030",
			"\022&\011",
		};
		for (int i = 0; i < encodes.length; i++) {
			encodes[i] = decode(encodes[i]);
		}
		// Assigned only after every entry is decoded, so no method ever reads a masked value.
		strings = encodes;

		// Looked up before the load so that loadNative's failure paths can already choose the
		// detailed messages.
		debug = Debug.getInstance(decode("\022&\011"));
		// Set after strings and debug and before the load, so loadNative starts strict unless one
		// of its own branches clears the flag.
		required = true;

		// Runs loadNative with this class's privileges; a ProviderException thrown there escapes
		// the initializer, so class initialization fails with ExceptionInInitializerError and
		// later uses of the class fail too.
		AccessController.doPrivileged(new LoadAction());
	}

	// loads the platform library inside a privileged block
	private static class LoadAction implements PrivilegedAction<Void> {
		/**
		 * Returns null because Void has no other value; the load result shows only through
		 * exceptions, or not at all in lenient mode.
		 */
		public Void run() {
			NativeInterface.loadNative();
			return null;
		}
	}
}
