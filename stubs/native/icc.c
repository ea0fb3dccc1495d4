/*
 * Stand-in for the ICC native library: NativeInterface's natives over OpenSSL's libcrypto.
 * The first handle is an OSSL_LIB_CTX, the others OpenSSL's EVP contexts and EVP_PKEYs.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/dh.h>
#include <openssl/evp.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

typedef unsigned char u8;

#define F(r, n) JNIEXPORT r JNICALL Java_com_ibm_crypto_plus_provider_icc_NativeInterface_##n
#define A JNIEnv *e, jclass j, jlong h
#define CTX ((OSSL_LIB_CTX *)h)
#define P(x) ((void *)(x))
#define STR const char *n = (*e)->GetStringUTFChars(e, s, NULL)
#define UNSTR (*e)->ReleaseStringUTFChars(e, s, n)
#define UTF(k) OSSL_PARAM_construct_utf8_string(k, (char *)n, 0)
#define GET(n, f) F(jint, n)(A, jlong x) { return f(P(x)); }
#define R(e, a, p) W(e, a, p, 0, 0)
#define DEL(n, f) F(void, n)(A, jlong x) { f(P(x)); }
/* the bytes that f(o, &d) allocates, as a Java array */
#define DER(f, o) ({ u8 *d = NULL; int l = f(o, &d); \
	jbyteArray r = l > 0 ? J(e, d, l) : (fail(e, #f), NULL); OPENSSL_free(d); r; })

static jlong fail(JNIEnv *e, const char *m)
{
	(*e)->ThrowNew(e, (*e)->FindClass(e, "com/ibm/crypto/plus/provider/icc/ICCException"), m);
	return 0;
}

static u8 *B(JNIEnv *e, jbyteArray a) { return a ? (void *)(*e)->GetByteArrayElements(e, a, NULL) : NULL; }

/* writes p[o, o + n) back to a, then releases p, the elements of a */
static void W(JNIEnv *e, jbyteArray a, u8 *p, int o, int n)
{
	if (n > 0)
		(*e)->SetByteArrayRegion(e, a, o, n, (void *)(p + o));
	if (a)
		(*e)->ReleaseByteArrayElements(e, a, (void *)p, JNI_ABORT);
}

static jint L(JNIEnv *e, jbyteArray a) { return (*e)->GetArrayLength(e, a); }

static jbyteArray J(JNIEnv *e, const void *p, int n)
{
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, p);
	return a;
}

static jlong ok(JNIEnv *e, void *p, const char *m) { return p ? (jlong)p : fail(e, m); }

/* Platform and context */

F(jstring, getLibraryBuildDate)(JNIEnv *e, jclass j) { return (*e)->NewStringUTF(e, __DATE__); }

F(jlong, initializeICC)(JNIEnv *e, jclass j, jboolean fips)
{
	OSSL_LIB_CTX *x = OSSL_LIB_CTX_new();
	if (x && OSSL_PROVIDER_load(x, fips ? "fips" : "default"))
		return (jlong)x;
	OSSL_LIB_CTX_free(x);
	return fail(e, "cannot load the provider");
}

F(jstring, CTX_1getValue)(A, jint k)
{
	Dl_info d;
	char p[4096];
	if (k == 1)
		return (*e)->NewStringUTF(e, OpenSSL_version(OPENSSL_VERSION_STRING));
	if (k != 2 || !dladdr((void *)fail, &d))
		return fail(e, "unknown key"), NULL;
	*strrchr(strcpy(p, d.dli_fname), '/') = 0;
	return (*e)->NewStringUTF(e, p);
}

F(jlong, getByteBufferPointer)(JNIEnv *e, jclass j, jobject b) { return (jlong)(*e)->GetDirectBufferAddress(e, b); }

/* a context x for the algorithm named s, set up by init or freed */
#define NAMED(n, T, fetch, make, init, xfree, ffree) F(jlong, n)(A, jstring s) \
{ \
	STR; \
	T *f = fetch; \
	void *x = make; \
	OSSL_PARAM ps[] = { UTF("digest"), OSSL_PARAM_END }; \
	if (!(init)) \
		xfree(x), x = NULL; \
	ffree(f); \
	UNSTR; \
	return ok(e, x, "unknown algorithm"); \
}

NAMED(EXTRAND_1create, EVP_RAND, EVP_RAND_fetch(CTX, "HASH-DRBG", NULL),
	EVP_RAND_CTX_new(f, RAND_get0_primary(CTX)), EVP_RAND_instantiate(x, 0, 0, NULL, 0, ps),
	EVP_RAND_CTX_free, EVP_RAND_free)
NAMED(DIGEST_1create, EVP_MD, EVP_MD_fetch(CTX, n, NULL), EVP_MD_CTX_new(),
	EVP_DigestInit_ex(x, f, NULL), EVP_MD_CTX_free, EVP_MD_free)
NAMED(HMAC_1create, EVP_MAC, EVP_MAC_fetch(CTX, "HMAC", NULL), EVP_MAC_CTX_new(f),
	EVP_MAC_CTX_set_params(x, ps), EVP_MAC_CTX_free, EVP_MAC_free)
NAMED(CIPHER_1create, EVP_CIPHER, EVP_CIPHER_fetch(CTX, n, NULL), EVP_CIPHER_CTX_new(),
	EVP_CipherInit_ex(x, f, NULL, NULL, NULL, 1), EVP_CIPHER_CTX_free, EVP_CIPHER_free)

#define FILL(n, call, ...) F(void, n)(A, __VA_ARGS__ jbyteArray a) \
{ \
	jint l = L(e, a); \
	u8 *b = B(e, a); \
	int v = (call); \
	W(e, a, b, 0, l); \
	if (!v) \
		fail(e, #n); \
}

FILL(RAND_1nextBytes, RAND_bytes_ex(CTX, b, l, 0) > 0)
FILL(RAND_1setSeed, (RAND_seed(b, l), 1))
FILL(RAND_1generateSeed, RAND_priv_bytes_ex(CTX, b, l, 0) > 0)
FILL(EXTRAND_1nextBytes, EVP_RAND_generate(P(r), b, l, 0, 0, NULL, 0), jlong r,)
FILL(EXTRAND_1setSeed, EVP_RAND_reseed(P(r), 0, NULL, 0, b, l), jlong r,)

DEL(EXTRAND_1delete, EVP_RAND_CTX_free)

/* Digests and HMAC */

static void dreset(EVP_MD_CTX *x) { EVP_DigestInit_ex(x, EVP_MD_CTX_get0_md(x), NULL); }

#define UPDATE(n, f) F(void, n)(A, jlong x, jbyteArray a, jint o, jint l) \
{ \
	u8 *b = B(e, a); \
	if (!f(P(x), b + o, l)) \
		fail(e, #f); \
	R(e, a, b); \
}

UPDATE(DIGEST_1update, EVP_DigestUpdate)
UPDATE(HMAC_1update, EVP_MAC_update)

F(jbyteArray, DIGEST_1digest)(A, jlong x)
{
	u8 m[EVP_MAX_MD_SIZE];
	unsigned int l;
	int r = EVP_DigestFinal_ex(P(x), m, &l);
	dreset(P(x));
	return r ? J(e, m, l) : (fail(e, "digest"), NULL);
}

GET(DIGEST_1size, EVP_MD_CTX_get_size)
DEL(DIGEST_1reset, dreset)
DEL(DIGEST_1delete, EVP_MD_CTX_free)

F(void, HMAC_1init)(A, jlong x, jbyteArray k)
{
	u8 *b = B(e, k);
	if (!EVP_MAC_init(P(x), b, L(e, k), NULL))
		fail(e, "HMAC init");
	R(e, k, b);
}

F(jbyteArray, HMAC_1doFinal)(A, jlong x)
{
	u8 m[EVP_MAX_MD_SIZE];
	size_t l;
	if (!EVP_MAC_final(P(x), m, &l, sizeof m) || !EVP_MAC_init(P(x), NULL, 0, NULL))
		return fail(e, "HMAC final"), NULL;
	return J(e, m, l);
}

GET(HMAC_1size, EVP_MAC_CTX_get_mac_size)
DEL(HMAC_1delete, EVP_MAC_CTX_free)

/* Ciphers and AES-GCM */

F(void, CIPHER_1init)(A, jlong x, jint m, jbyteArray k, jbyteArray v)
{
	u8 *kb = B(e, k), *vb = B(e, v);
	if (!EVP_CipherInit_ex(P(x), NULL, NULL, kb, vb, m))
		fail(e, "cipher init");
	R(e, k, kb);
	R(e, v, vb);
}

/* wipes key and state, keeping the cipher */
F(void, CIPHER_1clean)(A, jlong x)
{
	EVP_CIPHER *c = (EVP_CIPHER *)EVP_CIPHER_CTX_get0_cipher(P(x));
	EVP_CIPHER_up_ref(c);
	EVP_CIPHER_CTX_reset(P(x));
	EVP_CipherInit_ex(P(x), c, NULL, NULL, NULL, 1);
	EVP_CIPHER_free(c);
}

F(void, CIPHER_1setPadding)(A, jlong x, jint p) { EVP_CIPHER_CTX_set_padding(P(x), p); }

GET(CIPHER_1getBlockSize, EVP_CIPHER_CTX_get_block_size)
GET(CIPHER_1getKeyLength, EVP_CIPHER_CTX_get_key_length)
GET(CIPHER_1getIVLength, EVP_CIPHER_CTX_get_iv_length)
GET(CIPHER_1getOID, EVP_CIPHER_CTX_get_nid)
DEL(CIPHER_1delete, EVP_CIPHER_CTX_free)

#define UPDATES(fn, fin) F(jint, fn)(A, jlong x, jbyteArray in, jint io, jint il, jbyteArray out, jint oo) \
{ \
	u8 *i = B(e, in), *o = B(e, out); \
	int n = 0, m = 0, r = EVP_CipherUpdate(P(x), o + oo, &n, i + io, il) \
		&& (!fin || EVP_CipherFinal_ex(P(x), o + oo + n, &m)); \
	R(e, in, i); \
	W(e, out, o, oo, r ? n + m : 0); \
	return r ? n + m : fail(e, "cipher failed"); \
}

UPDATES(CIPHER_1encryptUpdate, 0)
UPDATES(CIPHER_1decryptUpdate, 0)
UPDATES(CIPHER_1encryptFinal, 1)
UPDATES(CIPHER_1decryptFinal, 1)

/* AES-GCM in x, with cipher c or the one x already has */
static jint gcm(JNIEnv *e, EVP_CIPHER_CTX *x, const EVP_CIPHER *c, int enc, const u8 *k,
	const u8 *iv, int vl, const u8 *aad, int al,
	const u8 *in, int il, u8 *out, u8 *tag, int tl)
{
	int n = 0, m = 0, r = EVP_CipherInit_ex(x, c, NULL, NULL, NULL, enc)
		&& EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_SET_IVLEN, vl, NULL) > 0
		&& EVP_CipherInit_ex(x, NULL, NULL, k, iv, enc)
		&& EVP_CipherUpdate(x, NULL, &n, aad, al)
		&& EVP_CipherUpdate(x, out, &n, in, il)
		&& (enc || EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_SET_TAG, tl, tag) > 0)
		&& EVP_CipherFinal_ex(x, out + n, &m)
		&& (!enc || EVP_CIPHER_CTX_ctrl(x, EVP_CTRL_GCM_GET_TAG, tl, tag) > 0);
	return r ? n + m : (fail(e, "GCM failed"), -1);
}

/* key k[ko..], IV v[vo..], AAD a[ao, ao + al), input in[0, il), tag t[to..] */
#define GCM(n, enc, t, ...) F(jint, n)(A, jbyteArray k, jint ko, jbyteArray v, jint vo, jbyteArray a, \
	jint al, jint ao, jbyteArray in, jint il, jbyteArray out, jint oo, __VA_ARGS__ jint to) \
{ \
	char s[16]; \
	u8 *kb = B(e, k), *vb = B(e, v), *ab = B(e, a), *ib = B(e, in), *ob = B(e, out), *tb = B(e, t); \
	EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new(); \
	EVP_CIPHER *c; \
	jint r; \
	snprintf(s, sizeof s, "AES-%d-GCM", (L(e, k) - ko) * 8); \
	c = EVP_CIPHER_fetch(CTX, s, NULL); \
	r = gcm(e, x, c, enc, kb + ko, vb + vo, L(e, v) - vo, ab + ao, al, ib, il, ob + oo, tb + to, L(e, t) - to); \
	EVP_CIPHER_free(c); \
	EVP_CIPHER_CTX_free(x); \
	R(e, k, kb), R(e, v, vb), R(e, a, ab), R(e, in, ib); \
	W(e, out, ob, oo, r); \
	W(e, t, tb, to, enc && r >= 0 ? L(e, t) - to : 0); \
	return r; \
}

GCM(do_1GCM_1encrypt, 1, t, jbyteArray t,)
GCM(do_1GCM_1decrypt, 0, in)

/* the key and a 12-byte IV in one direct buffer; input, AAD and tag in another */
#define FAST(n, enc) F(jint, n)(A, jint kl, jint il, jint io, jint al, jint ao, jint to, jint tl, \
	jlong x, jlong kb, jlong db) \
{ \
	u8 *k = P(kb), *d = P(db); \
	return gcm(e, P(x), NULL, enc, k, k + kl, 12, d + ao, al, d + io, il, d + io, d + to, tl); \
}

FAST(do_1GCM_1encryptFastJNI, 1)
FAST(do_1GCM_1decryptFastJNI, 0)

/* Keys: a private key (id < 0), a public key (id 0) or the parameters of key type id */
static EVP_PKEY *decode(JNIEnv *e, jlong h, jbyteArray a, int id)
{
	u8 *b = B(e, a);
	const u8 *p = b;
	long l = L(e, a);
	EVP_PKEY *k = id < 0 ? d2i_AutoPrivateKey_ex(NULL, &p, l, CTX, NULL)
		: id ? d2i_KeyParams(id, NULL, &p, l) : d2i_PUBKEY_ex(NULL, &p, l, CTX, NULL);
	R(e, a, b);
	return (EVP_PKEY *)ok(e, k, "not a key");
}

static int i2d_PKCS8(const EVP_PKEY *k, u8 **d)
{
	PKCS8_PRIV_KEY_INFO *p = EVP_PKEY2PKCS8(k);
	int n = p ? i2d_PKCS8_PRIV_KEY_INFO(p, d) : 0;
	PKCS8_PRIV_KEY_INFO_free(p);
	return n;
}

/* parameters (para) or a key of type t or of the template p (freed) */
static EVP_PKEY *gen(JNIEnv *e, jlong h, const char *t, EVP_PKEY *p, int para, OSSL_PARAM *ps)
{
	EVP_PKEY *k = NULL;
	EVP_PKEY_CTX *x = p ? EVP_PKEY_CTX_new_from_pkey(CTX, p, NULL) : EVP_PKEY_CTX_new_from_name(CTX, t, NULL);
	if (!x || (para ? EVP_PKEY_paramgen_init(x) : EVP_PKEY_keygen_init(x)) <= 0
			|| (ps && !EVP_PKEY_CTX_set_params(x, ps)) || EVP_PKEY_generate(x, &k) <= 0)
		fail(e, "cannot generate");
	EVP_PKEY_CTX_free(x);
	EVP_PKEY_free(p);
	return k;
}

static jlong keygen(JNIEnv *e, jlong h, EVP_PKEY *p) { return p ? (jlong)gen(e, h, NULL, p, 0, NULL) : 0; }

/* the parameters of a b-bit group (DSA's q: 160 or 256 bits), or of the curve n (or P-b) */
static EVP_PKEY *group(JNIEnv *e, jlong h, const char *t, int b, const char *n)
{
	char s[16];
	int q = b < 2048 ? 160 : 256;
	if (!n)
		snprintf(s, sizeof s, "P-%d", b), n = s;
	OSSL_PARAM ps[] = { *t == 'E' ? UTF("group") : OSSL_PARAM_construct_int("pbits", &b),
		OSSL_PARAM_construct_int("qbits", &q), OSSL_PARAM_END };
	if (strcmp(t, "DSA"))
		ps[1] = ps[2];
	return gen(e, h, t, NULL, 1, ps);
}

static jbyteArray params(JNIEnv *e, jlong h, EVP_PKEY *p)
{
	jbyteArray r = p ? DER(i2d_KeyParams, p) : NULL;
	EVP_PKEY_free(p);
	return r;
}

#define KEYS(X) \
F(jlong, X##_1createPrivateKey)(A, jbyteArray a) { return (jlong)decode(e, h, a, -1); } \
F(jbyteArray, X##_1getPrivateKeyBytes)(A, jlong k) { return DER(i2d_PKCS8, P(k)); } \
F(jlong, X##_1createPKey)(A, jlong k) { EVP_PKEY_up_ref(P(k)); return k; } \
DEL(X##_1delete, EVP_PKEY_free)

#define PUBLIC(X) KEYS(X) \
F(jlong, X##_1createPublicKey)(A, jbyteArray a) { return (jlong)decode(e, h, a, 0); } \
F(jbyteArray, X##_1getPublicKeyBytes)(A, jlong k) { return DER(i2d_PUBKEY, P(k)); }

#define GROUP(X, T, ID, S) \
F(jbyteArray, X##_1generateParameters##S)(A, jint b) { return params(e, h, group(e, h, T, b, NULL)); } \
F(jlong, X##_1generate__JI)(A, jint b) { return keygen(e, h, group(e, h, T, b, NULL)); } \
F(jlong, X##_1generate__J_3B)(A, jbyteArray a) { return keygen(e, h, decode(e, h, a, ID)); } \
F(jbyteArray, X##_1getParameters)(A, jlong k) { return DER(i2d_KeyParams, P(k)); }

PUBLIC(RSAKEY)
PUBLIC(DSAKEY)
PUBLIC(DHKEY)
KEYS(ECKEY)
GROUP(DSAKEY, "DSA", EVP_PKEY_DSA, )
GROUP(DHKEY, "DH", EVP_PKEY_DH, )
GROUP(ECKEY, "EC", EVP_PKEY_EC, __JI)
DEL(PKEY_1delete, EVP_PKEY_free)
GET(RSAKEY_1size, EVP_PKEY_get_size)

F(jlong, RSAKEY_1generate)(A, jint b, jlong x)
{
	OSSL_PARAM ps[] = { OSSL_PARAM_construct_int("bits", &b),
		OSSL_PARAM_construct_uint64("e", (uint64_t *)&x), OSSL_PARAM_END };
	return (jlong)gen(e, h, "RSA", NULL, 0, ps);
}

/* from the curve named s */
#define CURVE(fn, T, f) F(T, fn##__JLjava_lang_String_2)(A, jstring s) \
{ \
	STR; \
	T r = f(e, h, group(e, h, "EC", 0, n)); \
	UNSTR; \
	return r; \
}

CURVE(ECKEY_1generateParameters, jbyteArray, params)
CURVE(ECKEY_1generate, jlong, keygen)

F(jbyteArray, ECKEY_1getPublicKeyBytes)(A, jlong k) { return DER(EVP_PKEY_get1_encoded_public_key, P(k)); }

F(jlong, ECKEY_1createPublicKey)(A, jbyteArray q, jbyteArray a)
{
	EVP_PKEY *k = decode(e, h, a, EVP_PKEY_EC);
	u8 *b;
	if (!k)
		return 0;
	b = B(e, q);
	if (!EVP_PKEY_set1_encoded_public_key(k, b, L(e, q)))
		EVP_PKEY_free(k), k = NULL;
	R(e, q, b);
	return ok(e, k, "not a point");
}

static jbyteArray derive(JNIEnv *e, jlong h, jlong a, jlong b, int pad)
{
	EVP_PKEY_CTX *x = EVP_PKEY_CTX_new_from_pkey(CTX, P(a), NULL);
	u8 s[1024];
	size_t n = sizeof s;
	int r = x && EVP_PKEY_derive_init(x) > 0 && (!pad || EVP_PKEY_CTX_set_dh_pad(x, 1) > 0)
		&& EVP_PKEY_derive_set_peer(x, P(b)) > 0 && EVP_PKEY_derive(x, s, &n) > 0;
	EVP_PKEY_CTX_free(x);
	return r ? J(e, s, n) : (fail(e, "cannot derive"), NULL);
}

F(jbyteArray, DHKEY_1computeDHSecret)(A, jlong a, jlong b) { return derive(e, h, a, b, 1); }

F(jbyteArray, ECKEY_1computeECDHSecret)(A, jlong a, jlong b) { return derive(e, h, a, b, 0); }

/* Raw RSA and signatures */

/* the operation f of key k, with the RSA padding pad unless < 0 */
static int op(jlong h, jlong k, int (*init)(EVP_PKEY_CTX *),
	int (*f)(EVP_PKEY_CTX *, u8 *, size_t *, const u8 *, size_t),
	int pad, u8 *out, size_t *n, const u8 *in, size_t l)
{
	EVP_PKEY_CTX *x = EVP_PKEY_CTX_new_from_pkey(CTX, P(k), NULL);
	int r = x && init(x) > 0 && (pad < 0 || EVP_PKEY_CTX_set_rsa_padding(x, pad) > 0) && f(x, out, n, in, l) > 0;
	EVP_PKEY_CTX_free(x);
	return r;
}

#define RSA(X, f) F(jint, RSACIPHER_1##X)(A, jlong k, jint pad, jbyteArray a, jint ao, jint al, jbyteArray b, jint bo) \
{ \
	u8 *i = B(e, a), *o = B(e, b); \
	size_t n = L(e, b) - bo; \
	int r = op(h, k, EVP_PKEY_##f##_init, EVP_PKEY_##f, pad, o + bo, &n, i + ao, al); \
	R(e, a, i); \
	W(e, b, o, bo, r ? n : 0); \
	return r ? n : fail(e, #X " failed"); \
}

RSA(public_1encrypt, encrypt)
RSA(private_1encrypt, sign)
RSA(public_1decrypt, verify_recover)
RSA(private_1decrypt, decrypt)

/* a signature of the bytes d as they are */
static jbyteArray sign(JNIEnv *e, jlong h, jlong k, jbyteArray d, int l)
{
	u8 *m = B(e, d), s[EVP_PKEY_get_size(P(k))];
	size_t n = sizeof s;
	int r = op(h, k, EVP_PKEY_sign_init, EVP_PKEY_sign, -1, s, &n, m, l);
	R(e, d, m);
	return r ? J(e, s, n) : (fail(e, "cannot sign"), NULL);
}

static jboolean verify(JNIEnv *e, jlong h, jlong k, jbyteArray d, int l, jbyteArray s, int sl)
{
	EVP_PKEY_CTX *x = EVP_PKEY_CTX_new_from_pkey(CTX, P(k), NULL);
	u8 *m = B(e, d), *g = B(e, s);
	int r = x && EVP_PKEY_verify_init(x) > 0 && EVP_PKEY_verify(x, g, sl, m, l) == 1;
	EVP_PKEY_CTX_free(x);
	R(e, d, m);
	R(e, s, g);
	return r;
}

#define SIGN(X) \
F(jbyteArray, X##_1SIGNATURE_1sign)(A, jbyteArray d, jlong k) { return sign(e, h, k, d, L(e, d)); } \
F(jboolean, X##_1SIGNATURE_1verify)(A, jbyteArray d, jlong k, jbyteArray s) \
{ \
	return verify(e, h, k, d, L(e, d), s, L(e, s)); \
}

SIGN(DSANONE)
SIGN(RSASSL)

F(jbyteArray, ECKEY_1signDatawithECDSA)(A, jbyteArray d, jint l, jlong k) { return sign(e, h, k, d, l); }

F(jboolean, ECKEY_1verifyDatawithECDSA)(A, jbyteArray d, jint l, jbyteArray s, jint sl, jlong k) { return verify(e, h, k, d, l, s, sl); }

/* signatures of what the digest took in, leaving it ready for new data */
F(jbyteArray, SIGNATURE_1sign)(A, jlong d, jlong k)
{
	u8 s[EVP_PKEY_get_size(P(k))];
	unsigned int n;
	int r = EVP_SignFinal_ex(P(d), s, &n, P(k), CTX, NULL);
	dreset(P(d));
	return r ? J(e, s, n) : (fail(e, "cannot sign"), NULL);
}

F(jboolean, SIGNATURE_1verify)(A, jlong d, jlong k, jbyteArray a)
{
	u8 *s = B(e, a);
	int r = EVP_VerifyFinal_ex(P(d), s, L(e, a), P(k), CTX, NULL);
	dreset(P(d));
	R(e, a, s);
	return r == 1;
}
