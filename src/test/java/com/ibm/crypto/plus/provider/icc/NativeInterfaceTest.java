/*
 * Tests each native primitive against the JDK's own providers: digest, random, HMAC, AES-CBC and
 * GCM, RSA, DSA, DH and EC. All tests share one non-FIPS context whose handle h is passed to every
 * call. Native objects are created, used and deleted by handle. Bad names or inputs must throw
 * ICCException, and failed install or version checks must throw ProviderException.
 */
package com.ibm.crypto.plus.provider.icc;

import static com.ibm.crypto.plus.provider.icc.NativeInterface.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.interfaces.DSAKey;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.junit.Test;

public class NativeInterfaceTest {

	/**
	 * Built once at class load; a failure becomes an AssertionError, since a static initializer
	 * cannot throw the checked ICCException.
	 */
	static final ICCContext context = context();
	static final long h = context.getHandle();

	static ICCContext context() {
		try {
			return new ICCContext(false);
		} catch (ICCException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loadNativeRefusesUnknownPlatformsAndMissingLibraries() {
		// Saved so each property can be put back after its case.
		String arch = System.getProperty("os.arch"), home = System.getProperty("java.home");
		// An architecture loadNative does not support must make it throw ProviderException.
		System.setProperty("os.arch", "sparc");
		assertThrows(ProviderException.class, NativeInterface::loadNative);
		System.setProperty("os.arch", arch);
		System.setProperty("java.home", "/nonexistent");
		assertThrows(ProviderException.class, NativeInterface::loadNative);
		System.setProperty("java.home", home);
	}

	@Test
	public void contextChecksInstallAndVersion() throws Exception {
		// The reported install path must equal the canonical form of installDir().
		assertEquals(new File(installDir()).getCanonicalPath(), context.getICCInstallPath());
		assertNotNull(getLibraryBuildDate());
		checkInstall(context);
		checkVersion(context);
		// The overrides hand a wrong path and an old version to the checks without touching the
		// native context.
		ICCContext other = new ICCContext(false) {
			String getICCInstallPath() {
				return "/tmp";
			}

			String getICCVersion() {
				return "0.0.1";
			}
		};
		assertThrows(ProviderException.class, () -> checkInstall(other));
		assertThrows(ProviderException.class, () -> checkVersion(other));
		assertThrows(ICCException.class, () -> CTX_getValue(h, 99));
		assertThrows(ICCException.class, () -> new ICCContext(true));
	}

	@Test
	public void digestMatchesJdkMessageAfterMessage() throws Exception {
		long d = DIGEST_create(h, "SHA256");
		byte[] a = "abc".getBytes(), expected = MessageDigest.getInstance("SHA-256").digest(a);
		// "abc" goes in as 1 byte then 2, so split updates must match the JDK's one-shot SHA-256.
		DIGEST_update(h, d, a, 0, 1);
		DIGEST_update(h, d, a, 1, 2);
		assertArrayEquals(expected, DIGEST_digest(h, d));
		// This extra update must be discarded by the reset, or the second digest would differ.
		DIGEST_update(h, d, a, 1, 2);
		DIGEST_reset(h, d);
		DIGEST_update(h, d, a, 0, 3);
		assertArrayEquals(expected, DIGEST_digest(h, d));
		assertEquals(32, DIGEST_size(h, d));
		DIGEST_delete(h, d);
		assertThrows(ICCException.class, () -> DIGEST_create(h, "NOSUCH"));
	}

	@Test
	public void randomBytesDiffer() throws Exception {
		byte[] a = new byte[32], b = new byte[32];
		RAND_setSeed(h, a);
		// This fills a, so it must no longer equal b, which is still the freshly allocated array.
		RAND_generateSeed(h, a);
		assertFalse(Arrays.equals(a, b));
		RAND_nextBytes(h, a);
		RAND_nextBytes(h, b);
		assertFalse(Arrays.equals(a, b));
		long r = EXTRAND_create(h, "SHA512");
		EXTRAND_nextBytes(h, r, a);
		// Reseeding with the output just produced must still give different next bytes.
		EXTRAND_setSeed(h, r, a);
		EXTRAND_nextBytes(h, r, b);
		assertFalse(Arrays.equals(a, b));
		EXTRAND_delete(h, r);
		assertThrows(ICCException.class, () -> EXTRAND_create(h, "NOSUCH"));
	}

	@Test
	public void hmacMatchesJdkMessageAfterMessage() throws Exception {
		byte[] key = "key".getBytes();
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(new SecretKeySpec(key, "HmacSHA256"));
		long m = HMAC_create(h, "SHA256");
		HMAC_init(h, m, key);
		// Each round compares against the JDK MAC of that message alone, so HMAC_doFinal must
		// leave the MAC ready for a new message under the same key.
		for (String s : new String[] { "first", "second" }) {
			HMAC_update(h, m, s.getBytes(), 0, s.length());
			assertArrayEquals(jdk.doFinal(s.getBytes()), HMAC_doFinal(h, m));
		}
		assertEquals(32, HMAC_size(h, m));
		HMAC_delete(h, m);
		assertThrows(ICCException.class, () -> HMAC_create(h, "NOSUCH"));
	}

	@Test
	public void cbcDecryptsWithJdkAndRefusesBadPadding() throws Exception {
		// The zero key also serves as the IV. The 20 input bytes pad to two 16-byte blocks, which
		// is why out holds 32.
		byte[] key = new byte[16], in = new byte[20], out = new byte[32];
		long c = CIPHER_create(h, "AES-128-CBC");
		CIPHER_init(h, c, 1, key, key);
		// The first 17 bytes go through update, and the last 3 go through final at offset 17,
		// written after the n bytes already produced.
		int n = CIPHER_encryptUpdate(h, c, in, 0, 17, out, 0);
		n += CIPHER_encryptFinal(h, c, in, 17, 3, out, n);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
		assertArrayEquals(in, jdk.doFinal(out, 0, n));
		assertEquals(16, CIPHER_getKeyLength(h, c));
		CIPHER_init(h, c, 1, key, key);
		// With padding off, one 16-byte input block yields exactly 16 output bytes.
		CIPHER_setPadding(h, c, 0);
		assertEquals(16, CIPHER_encryptFinal(h, c, key, 0, 16, out, 0));
		CIPHER_clean(h, c);
		// Mode 0 decrypts. Decrypting a block that was encrypted without padding must then fail
		// the padding check.
		CIPHER_init(h, c, 0, key, key);
		assertThrows(ICCException.class, () -> CIPHER_decryptFinal(h, c, out, 0, 16, out, 0));
		CIPHER_delete(h, c);
	}

	@Test
	public void gcmMatchesJdkInBothFormsAndRefusesAChangedTag() throws Exception {
		byte[] key = new byte[16], iv = new byte[12], aad = "aad".getBytes(), in = "plain text".getBytes();
		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		jdk.updateAAD(aad);
		// The JDK output is 10 ciphertext bytes followed by a 16-byte tag, so out is sized 26.
		byte[] expected = jdk.doFinal(in), out = new byte[26], back = new byte[10];
		// The ciphertext goes to out at 0 and the tag to out at 10, giving the same layout as the
		// JDK output.
		assertEquals(10, do_GCM_encrypt(h, key, 0, iv, 0, aad, 3, 0, in, 10, out, 0, out, 10));
		assertArrayEquals(expected, out);
		do_GCM_decrypt(h, key, 0, iv, 0, aad, 3, 0, out, 10, back, 0, 10);
		assertArrayEquals(in, back);

		// The key buffer holds the 16-byte key, then the 12-byte IV.
		ByteBuffer k = ByteBuffer.allocateDirect(28).put(key).put(iv);
		// The data buffer holds the 10-byte plaintext at 0 and the 3-byte AAD at 26, after room
		// for ciphertext plus tag.
		ByteBuffer d = ByteBuffer.allocateDirect(29).put(0, in).put(26, aad);
		long engine = CIPHER_create(h, "AES-128-GCM"), kp = getByteBufferPointer(k), dp = getByteBufferPointer(d);
		// The arguments give the key length (16), the text length (10), the AAD length (3) at
		// offset 26, and the tag length (16) as plain numbers addressing the two direct buffers.
		// The result is read back from d.
		do_GCM_encryptFastJNI(h, 16, 10, 0, 3, 26, 10, 16, engine, kp, dp);
		d.get(0, out);
		assertArrayEquals(expected, out);
		do_GCM_decryptFastJNI(h, 16, 10, 0, 3, 26, 10, 16, engine, kp, dp);
		d.get(0, back);
		assertArrayEquals(in, back);

		// Flipping one bit of the last tag byte must make authentication fail.
		out[25] ^= 1;
		assertThrows(ICCException.class, () -> do_GCM_decrypt(h, key, 0, iv, 0, aad, 3, 0, out, 10, back, 0, 10));
	}

	static final byte[] msg = "message".getBytes();

	static PublicKey jdkPublic(String alg, byte[] x509) throws Exception {
		return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(x509));
	}

	static boolean jdkVerifies(String alg, PublicKey pub, byte[] data, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg);
		s.initVerify(pub);
		s.update(data);
		return s.verify(sig);
	}

	/**
	 * Runs a single-phase JDK key agreement and returns the shared secret.
	 */
	static byte[] agree(String alg, PrivateKey prv, PublicKey pub) throws Exception {
		KeyAgreement a = KeyAgreement.getInstance(alg);
		a.init(prv);
		a.doPhase(pub, true);
		return a.generateSecret();
	}

	/**
	 * Signs the digest state of msg, whose length is 7. Verifying after re-adding msg succeeds
	 * only if signing left the digest empty. The tail "essage" alone must then fail.
	 */
	static void signsOverDigest(long pkey, PublicKey pub, String alg) throws Exception {
		long d = DIGEST_create(h, "SHA256");
		DIGEST_update(h, d, msg, 0, 7);
		byte[] sig = SIGNATURE_sign(h, d, pkey);
		assertTrue(jdkVerifies(alg, pub, msg, sig));
		DIGEST_update(h, d, msg, 0, 7);
		assertTrue(SIGNATURE_verify(h, d, pkey, sig));
		DIGEST_update(h, d, msg, 1, 6);
		assertFalse(SIGNATURE_verify(h, d, pkey, sig));
	}

	@Test
	public void rsaKeysSignAndEncryptForTheJdk() throws Exception {
		// A 1024-bit modulus gives the 128-byte size checked below.
		long k = RSAKEY_generate(h, 1024, 65537), pkey = RSAKEY_createPKey(h, k);
		PublicKey pub = jdkPublic("RSA", RSAKEY_getPublicKeyBytes(h, k));
		PrivateKey prv = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(RSAKEY_getPrivateKeyBytes(h, k)));
		// msg is not a DER public key, so parsing must fail.
		assertThrows(ICCException.class, () -> RSAKEY_createPublicKey(h, msg));
		assertEquals(128, RSAKEY_size(h, k));

		signsOverDigest(pkey, pub, "SHA256withRSA");
		// Signs msg with no digest step, which is why the JDK check uses NONEwithRSA.
		byte[] sig = RSASSL_SIGNATURE_sign(h, msg, pkey);
		assertTrue(jdkVerifies("NONEwithRSA", pub, msg, sig));
		assertTrue(RSASSL_SIGNATURE_verify(h, msg, pkey, sig));
		assertFalse(RSASSL_SIGNATURE_verify(h, sig, pkey, sig));
		PKEY_delete(h, pkey);

		byte[] out = new byte[128], back = new byte[128];
		// Padding mode 1 must be PKCS#1, since the JDK decrypts with PKCS1Padding.
		int n = RSACIPHER_public_encrypt(h, k, 1, msg, 0, 7, out, 0);
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(Cipher.DECRYPT_MODE, prv);
		assertArrayEquals(msg, jdk.doFinal(out, 0, n));
		assertEquals(7, RSACIPHER_private_decrypt(h, RSAKEY_createPrivateKey(h, prv.getEncoded()), 1, out, 0, n, back, 0));
		n = RSACIPHER_private_encrypt(h, k, 1, msg, 0, 7, out, 0);
		// The output is written at offset 1 of back, hence the copy of bytes 1 to 7.
		assertEquals(7, RSACIPHER_public_decrypt(h, RSAKEY_createPublicKey(h, pub.getEncoded()), 1, out, 0, n, back, 1));
		assertArrayEquals(msg, Arrays.copyOfRange(back, 1, 8));
		RSAKEY_delete(h, k);
	}

	@Test
	public void dsaSignsDigestsForTheJdk() throws Exception {
		long k = DSAKEY_generate(h, 1024), pkey = DSAKEY_createPKey(h, k);
		PublicKey pub = jdkPublic("DSA", DSAKEY_getPublicKeyBytes(h, k));
		// A 1024-bit key is expected to carry a 160-bit q.
		assertEquals(160, ((DSAKey) pub).getParams().getQ().bitLength());
		signsOverDigest(pkey, pub, "SHA256withDSA");
		// The prehashed 20-byte SHA-1 digest matches the 160-bit q that NONEwithDSA takes.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(msg);
		byte[] sig = DSANONE_SIGNATURE_sign(h, digest, pkey);
		assertTrue(jdkVerifies("NONEwithDSA", pub, digest, sig));
		assertTrue(DSANONE_SIGNATURE_verify(h, digest, pkey, sig));
		assertFalse(DSANONE_SIGNATURE_verify(h, sig, pkey, sig));
	}

	@Test
	public void dhAgreesWithTheJdk() throws Exception {
		// The JDK parses the native DER parameters, so both sides share one group.
		byte[] params = DHKEY_generateParameters(h, 512);
		AlgorithmParameters ap = AlgorithmParameters.getInstance("DH");
		ap.init(params);
		KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
		g.initialize(ap.getParameterSpec(DHParameterSpec.class));
		KeyPair jdk = g.generateKeyPair();
		long k = DHKEY_generate(h, params);
		// The JDK's secret from the native public key must equal the native secret from the JDK
		// public key.
		assertArrayEquals(agree("DH", jdk.getPrivate(), jdkPublic("DH", DHKEY_getPublicKeyBytes(h, k))),
				DHKEY_computeDHSecret(h, k, DHKEY_createPublicKey(h, jdk.getPublic().getEncoded())));
		assertThrows(ICCException.class, () -> DHKEY_generate(h, msg));
	}

	@Test
	public void ecdhAndEcdsaMatchTheJdk() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair jdk = g.generateKeyPair();
		byte[] x509 = jdk.getPublic().getEncoded();
		long prv = ECKEY_createPrivateKey(h, jdk.getPrivate().getEncoded());
		// In the P-256 X.509 encoding, bytes 26 to 90 are the 65-byte uncompressed point and bytes
		// 13 to 22 are the curve OID.
		long pub = ECKEY_createPublicKey(h, Arrays.copyOfRange(x509, 26, 91), Arrays.copyOfRange(x509, 13, 23));
		long k = ECKEY_generate(h, "prime256v1");
		byte[] params = ECKEY_getParameters(h, k), point = ECKEY_getPublicKeyBytes(h, k);
		// Parameters taken from a prime256v1 key must equal those generated for 256 bits.
		assertArrayEquals(params, ECKEY_generateParameters(h, 256));
		// The native point is written into the JDK's encoding, which has the same P-256 header, to
		// make a JDK public key.
		System.arraycopy(point, 0, x509, 26, 65);
		byte[] secret = agree("ECDH", jdk.getPrivate(), jdkPublic("EC", x509));
		// ECDH is checked in both directions: native private with JDK public, then JDK private
		// with native public.
		assertArrayEquals(secret, ECKEY_computeECDHSecret(h, k, pub));
		assertArrayEquals(secret, ECKEY_computeECDHSecret(h, prv, ECKEY_createPublicKey(h, point, params)));

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(msg);
		// Signs a precomputed SHA-256 digest; the JDK verifies it from the message itself.
		byte[] sig = ECKEY_signDatawithECDSA(h, digest, 32, prv);
		assertTrue(jdkVerifies("SHA256withECDSA", jdk.getPublic(), msg, sig));
		assertTrue(ECKEY_verifyDatawithECDSA(h, digest, 32, sig, sig.length, pub));
		// A digest length of 31 instead of 32 must fail verification.
		assertFalse(ECKEY_verifyDatawithECDSA(h, digest, 31, sig, sig.length, pub));
		// An unknown curve name and an unsupported size of 100 bits must both be refused.
		assertThrows(ICCException.class, () -> ECKEY_generateParameters(h, "nosuchcurve"));
		assertThrows(ICCException.class, () -> ECKEY_generate(h, 100));
	}
}
