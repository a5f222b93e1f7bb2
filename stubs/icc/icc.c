/*
 * Stand-in for the ICC native crypto library: the natives of
 * com.ibm.crypto.plus.provider.icc.NativeInterface on OpenSSL 3's libcrypto.
 * Handles are raw pointers; a failure throws ICCException with OpenSSL's error text.
 * The two *FastJNI natives are not written.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <jni.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_ibm_crypto_plus_provider_icc_NativeInterface_##name
#define ARGS JNIEnv *e, jclass cls, jlong xctx
#define P(h) ((void *)(intptr_t)(h))
#define H(p) ((jlong)(intptr_t)(p))
#define LEN(a) (*e)->GetArrayLength(e, a)

static void fail(JNIEnv *e) {
    char msg[256] = "ICC operation failed";
    unsigned long code = ERR_get_error();
    if (code) ERR_error_string_n(code, msg, sizeof msg);
    ERR_clear_error();
    (*e)->ThrowNew(e, (*e)->FindClass(e, "com/ibm/crypto/plus/provider/icc/ICCException"), msg);
}

static unsigned char *in(JNIEnv *e, jbyteArray a) {
    return a ? (unsigned char *)(*e)->GetByteArrayElements(e, a, NULL) : NULL;
}

static void rel(JNIEnv *e, jbyteArray a, unsigned char *p, int mode) {
    if (a) (*e)->ReleaseByteArrayElements(e, a, (jbyte *)p, mode);
}

static jbyteArray arr(JNIEnv *e, const unsigned char *p, jsize n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a) (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
    return a;
}

static const char *str(JNIEnv *e, jstring s, char buf[64]) {
    memset(buf, 0, 64);
    if ((*e)->GetStringUTFLength(e, s) < 64) (*e)->GetStringUTFRegion(e, s, 0, (*e)->GetStringLength(e, s), buf);
    return buf;
}

/* A native's body: runs call on the bytes p of array a, releases them with mode, throws when the call fails */
#define ON_BYTES(a, mode, call) { \
    unsigned char *p = in(e, a); \
    int ok = (call) > 0; \
    rel(e, a, p, mode); \
    if (!ok) fail(e); }

J(jstring, getLibraryBuildDate)(JNIEnv *e, jclass cls) { return (*e)->NewStringUTF(e, __DATE__); }

J(jlong, initializeICC)(JNIEnv *e, jclass cls, jboolean initMutex) { return H(OSSL_LIB_CTX_get0_global_default()); }

J(jstring, CTX_1getValue)(ARGS, jint type) {
    Dl_info info;
    char dir[PATH_MAX];
    if (type == 1) return (*e)->NewStringUTF(e, OpenSSL_version(OPENSSL_VERSION_STRING));
    if (type == 2 && dladdr((void *)fail, &info)) {
        snprintf(dir, sizeof dir, "%s", info.dli_fname);
        return (*e)->NewStringUTF(e, dirname(dir));
    }
    fail(e);
    return NULL;
}

J(jlong, getByteBufferPointer)(JNIEnv *e, jclass cls, jobject bb) { return H((*e)->GetDirectBufferAddress(e, bb)); }

/* Random */

J(void, RAND_1nextBytes)(ARGS, jbyteArray a) ON_BYTES(a, 0, RAND_bytes(p, LEN(a)))

J(void, RAND_1setSeed)(ARGS, jbyteArray a) ON_BYTES(a, JNI_ABORT, (RAND_seed(p, LEN(a)), 1))

J(void, RAND_1generateSeed)(ARGS, jbyteArray a) ON_BYTES(a, 0, RAND_priv_bytes(p, LEN(a)))

J(jlong, EXTRAND_1create)(ARGS, jstring alg) {
    char n[64];
    EVP_RAND *rand = EVP_RAND_fetch(NULL, "HASH-DRBG", NULL);
    EVP_RAND_CTX *r = rand ? EVP_RAND_CTX_new(rand, RAND_get0_primary(NULL)) : NULL;
    OSSL_PARAM ps[] = { OSSL_PARAM_construct_utf8_string(OSSL_DRBG_PARAM_DIGEST, (char *)str(e, alg, n), 0),
                        OSSL_PARAM_construct_end() };
    int ok = r && EVP_RAND_instantiate(r, 0, 0, NULL, 0, ps);
    EVP_RAND_free(rand);
    return ok ? H(r) : (EVP_RAND_CTX_free(r), fail(e), 0);
}

J(void, EXTRAND_1nextBytes)(ARGS, jlong r, jbyteArray a)
ON_BYTES(a, 0, EVP_RAND_generate(P(r), p, LEN(a), 0, 0, NULL, 0))

J(void, EXTRAND_1setSeed)(ARGS, jlong r, jbyteArray a)
ON_BYTES(a, JNI_ABORT, EVP_RAND_reseed(P(r), 0, NULL, 0, p, LEN(a)))

J(void, EXTRAND_1delete)(ARGS, jlong r) { EVP_RAND_CTX_free(P(r)); }

/* Symmetric ciphers */

J(jlong, CIPHER_1create)(ARGS, jstring alg) {
    char n[64];
    EVP_CIPHER *ci = EVP_CIPHER_fetch(NULL, str(e, alg, n), NULL);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = ci && EVP_CipherInit_ex2(c, ci, NULL, NULL, 1, NULL);
    EVP_CIPHER_free(ci);
    return ok ? H(c) : (EVP_CIPHER_CTX_free(c), fail(e), 0);
}

J(void, CIPHER_1init)(ARGS, jlong c, jint mode, jbyteArray key, jbyteArray iv) {
    unsigned char *k = in(e, key), *v = in(e, iv);
    int ok = EVP_CipherInit_ex2(P(c), NULL, k, v, mode, NULL);
    rel(e, key, k, JNI_ABORT);
    rel(e, iv, v, JNI_ABORT);
    if (!ok) fail(e);
}

J(void, CIPHER_1clean)(ARGS, jlong c) { if (!EVP_CipherInit_ex2(P(c), NULL, NULL, NULL, -1, NULL)) fail(e); }

J(void, CIPHER_1setPadding)(ARGS, jlong c, jint padding) { EVP_CIPHER_CTX_set_padding(P(c), padding); }

#define CIPHER_GET(name, f) J(jint, CIPHER_1##name)(ARGS, jlong c) { return f(P(c)); }
CIPHER_GET(getBlockSize, EVP_CIPHER_CTX_get_block_size)
CIPHER_GET(getKeyLength, EVP_CIPHER_CTX_get_key_length)
CIPHER_GET(getIVLength, EVP_CIPHER_CTX_get_iv_length)
CIPHER_GET(getOID, EVP_CIPHER_CTX_get_nid)

/* Update on in[io..+il) into out[oo..), then the final block when final; returns the bytes written */
static jint crypt(JNIEnv *e, jlong c, jbyteArray in_, jint io, jint il, jbyteArray out, jint oo, int final) {
    unsigned char *i = in(e, in_), *o = in(e, out);
    int n = 0, m = 0;
    int ok = (il == 0 || EVP_CipherUpdate(P(c), o + oo, &n, i + io, il))
        && (!final || EVP_CipherFinal_ex(P(c), o + oo + n, &m));
    rel(e, in_, i, JNI_ABORT);
    rel(e, out, o, 0);
    return ok ? n + m : (fail(e), 0);
}

#define CIPHER_CRYPT(name, final) \
J(jint, CIPHER_1##name)(ARGS, jlong c, jbyteArray i, jint io, jint il, jbyteArray o, jint oo) { \
    return crypt(e, c, i, io, il, o, oo, final); }
CIPHER_CRYPT(encryptUpdate, 0)
CIPHER_CRYPT(decryptUpdate, 0)
CIPHER_CRYPT(encryptFinal, 1)
CIPHER_CRYPT(decryptFinal, 1)

J(void, CIPHER_1delete)(ARGS, jlong c) { EVP_CIPHER_CTX_free(P(c)); }

/* AES-GCM on in[io..+il) into out[oo..); the tag goes to tag[0..tl), or is read after the input when tag is NULL */
static jint gcm(JNIEnv *e, int enc, jbyteArray key, jint kl, jbyteArray iv, jint vo, jbyteArray aad, jint ao,
                jint al, jbyteArray in_, jint io, jint il, jbyteArray out, jint oo, jbyteArray tag, jint tl) {
    char name[16];
    unsigned char *k = in(e, key), *v = in(e, iv), *a = in(e, aad), *i = in(e, in_), *o = in(e, out);
    unsigned char *t = tag ? in(e, tag) : i + io + il;
    int n = 0, m = 0, z = 0, ok;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    EVP_CIPHER *ci;
    snprintf(name, sizeof name, "AES-%d-GCM", kl * 8);
    ci = EVP_CIPHER_fetch(NULL, name, NULL);
    ok = ci && EVP_CipherInit_ex2(c, ci, NULL, NULL, enc, NULL)
        && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_IVLEN, LEN(iv) - vo, NULL)
        && EVP_CipherInit_ex2(c, NULL, k, v + vo, enc, NULL)
        && (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, tl, t))
        && (al == 0 || EVP_CipherUpdate(c, NULL, &z, a + ao, al))
        && (il == 0 || EVP_CipherUpdate(c, o + oo, &n, i + io, il))
        && EVP_CipherFinal_ex(c, o + oo + n, &m)
        && (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, tl, t));
    EVP_CIPHER_free(ci);
    EVP_CIPHER_CTX_free(c);
    rel(e, key, k, JNI_ABORT);
    rel(e, iv, v, JNI_ABORT);
    rel(e, aad, a, JNI_ABORT);
    rel(e, in_, i, JNI_ABORT);
    rel(e, out, o, 0);
    rel(e, tag, t, 0);
    return ok ? n + m : (fail(e), 0);
}

J(jint, do_1GCM_1encrypt)(ARGS, jbyteArray k, jint kl, jbyteArray iv, jint vo, jbyteArray aad, jint ao, jint al,
                          jbyteArray i, jint io, jbyteArray o, jint oo, jbyteArray tag, jint tl) {
    return gcm(e, 1, k, kl, iv, vo, aad, ao, al, i, io, LEN(i) - io, o, oo, tag, tl);
}

J(jint, do_1GCM_1decrypt)(ARGS, jbyteArray k, jint kl, jbyteArray iv, jint vo, jbyteArray aad, jint ao, jint al,
                          jbyteArray i, jint io, jbyteArray o, jint oo, jint ctTagLen) {
    return gcm(e, 0, k, kl, iv, vo, aad, ao, al, i, io, ctTagLen - 16, o, oo, NULL, 16);
}

/* Digests and HMAC */

J(jlong, DIGEST_1create)(ARGS, jstring alg) {
    char n[64];
    EVP_MD *md = EVP_MD_fetch(NULL, str(e, alg, n), NULL);
    EVP_MD_CTX *d = EVP_MD_CTX_new();
    int ok = md && EVP_DigestInit_ex2(d, md, NULL);
    EVP_MD_free(md);
    return ok ? H(d) : (EVP_MD_CTX_free(d), fail(e), 0);
}

/* Finishes digest d into h and restarts it; returns the length, 0 on a failure */
static unsigned finish(jlong d, unsigned char *h) {
    unsigned n = 0;
    return EVP_DigestFinal_ex(P(d), h, &n) && EVP_DigestInit_ex2(P(d), NULL, NULL) ? n : 0;
}

J(void, DIGEST_1update)(ARGS, jlong d, jbyteArray a, jint off, jint len)
ON_BYTES(a, JNI_ABORT, EVP_DigestUpdate(P(d), p + off, len))

J(jbyteArray, DIGEST_1digest)(ARGS, jlong d) {
    unsigned char h[EVP_MAX_MD_SIZE];
    unsigned n = finish(d, h);
    return n ? arr(e, h, n) : (fail(e), NULL);
}

J(jint, DIGEST_1size)(ARGS, jlong d) { return EVP_MD_CTX_get_size(P(d)); }

J(void, DIGEST_1reset)(ARGS, jlong d) { if (!EVP_DigestInit_ex2(P(d), NULL, NULL)) fail(e); }

J(void, DIGEST_1delete)(ARGS, jlong d) { EVP_MD_CTX_free(P(d)); }

J(jlong, HMAC_1create)(ARGS, jstring alg) {
    char n[64];
    EVP_MAC *mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    EVP_MAC_CTX *h = mac ? EVP_MAC_CTX_new(mac) : NULL;
    OSSL_PARAM ps[] = { OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *)str(e, alg, n), 0),
                        OSSL_PARAM_construct_end() };
    int ok = h && EVP_MAC_CTX_set_params(h, ps);
    EVP_MAC_free(mac);
    return ok ? H(h) : (EVP_MAC_CTX_free(h), fail(e), 0);
}

J(void, HMAC_1init)(ARGS, jlong h, jbyteArray key)
ON_BYTES(key, JNI_ABORT, EVP_MAC_init(P(h), p, key ? LEN(key) : 0, NULL))

J(void, HMAC_1update)(ARGS, jlong h, jbyteArray a, jint off, jint len)
ON_BYTES(a, JNI_ABORT, EVP_MAC_update(P(h), p + off, len))

J(jbyteArray, HMAC_1doFinal)(ARGS, jlong h) {
    unsigned char m[EVP_MAX_MD_SIZE];
    size_t n = 0;
    return EVP_MAC_final(P(h), m, &n, sizeof m) && EVP_MAC_init(P(h), NULL, 0, NULL) ? arr(e, m, n) : (fail(e), NULL);
}

J(jint, HMAC_1size)(ARGS, jlong h) { return EVP_MAC_CTX_get_mac_size(P(h)); }

J(void, HMAC_1delete)(ARGS, jlong h) { EVP_MAC_CTX_free(P(h)); }

/* Keys: every family is one EVP_PKEY */

static jlong key(JNIEnv *e, EVP_PKEY *k) { return k ? H(k) : (fail(e), 0); }

/* A key from DER: PKCS#8 (kind 0), X.509 (kind 1) or parameters of type id (kind 2) */
static EVP_PKEY *load(JNIEnv *e, jbyteArray v, int kind, int id) {
    unsigned char *b = in(e, v);
    const unsigned char *p = b;
    EVP_PKEY *k = kind == 0 ? d2i_AutoPrivateKey(NULL, &p, LEN(v))
                : kind == 1 ? d2i_PUBKEY(NULL, &p, LEN(v)) : d2i_KeyParams(id, NULL, &p, LEN(v));
    rel(e, v, b, JNI_ABORT);
    return k;
}

static int i2d_pkcs8(const EVP_PKEY *k, unsigned char **out) {
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(k);
    int n = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, out) : 0;
    PKCS8_PRIV_KEY_INFO_free(p8);
    return n;
}

static jbyteArray der(JNIEnv *e, jlong k, int (*i2d)(const EVP_PKEY *, unsigned char **)) {
    unsigned char *b = NULL;
    int n = i2d(P(k), &b);
    jbyteArray r = n > 0 ? arr(e, b, n) : (fail(e), NULL);
    OPENSSL_free(b);
    return r;
}

/* A key (params 0) or parameters (params 1) made by c with the settings ps; frees c */
static EVP_PKEY *make(EVP_PKEY_CTX *c, int params, const OSSL_PARAM *ps) {
    EVP_PKEY *k = NULL;
    if (c && (params ? EVP_PKEY_paramgen_init(c) : EVP_PKEY_keygen_init(c)) > 0
        && (!ps || EVP_PKEY_CTX_set_params(c, ps) > 0))
        EVP_PKEY_generate(c, &k);
    EVP_PKEY_CTX_free(c);
    return k;
}

/* DSA or DH parameters of bits (DSA's subprime by size), or EC's of the curve, or of P-<bits> */
static EVP_PKEY *params(const char *type, int bits, const char *curve) {
    char name[64];
    size_t pbits = bits, qbits = bits <= 1024 ? 160 : bits <= 2048 ? 224 : 256;
    if (curve) snprintf(name, sizeof name, "%s", curve);
    else snprintf(name, sizeof name, "P-%d", bits);
    OSSL_PARAM ps[] = { OSSL_PARAM_construct_size_t(OSSL_PKEY_PARAM_FFC_PBITS, &pbits),
                        OSSL_PARAM_construct_size_t(OSSL_PKEY_PARAM_FFC_QBITS, &qbits), OSSL_PARAM_construct_end() };
    if (!strcmp(type, "EC")) ps[0] = OSSL_PARAM_construct_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, name, 0);
    if (strcmp(type, "DSA")) ps[1] = OSSL_PARAM_construct_end();
    return make(EVP_PKEY_CTX_new_from_name(NULL, type, NULL), 1, ps);
}

static jlong generate(JNIEnv *e, EVP_PKEY *p) {
    EVP_PKEY *k = p ? make(EVP_PKEY_CTX_new(p, NULL), 0, NULL) : NULL;
    EVP_PKEY_free(p);
    return key(e, k);
}

static jbyteArray paramsBytes(JNIEnv *e, EVP_PKEY *p) {
    jbyteArray r = p ? der(e, H(p), i2d_KeyParams) : (fail(e), NULL);
    EVP_PKEY_free(p);
    return r;
}

/* The natives of every key family */
#define KEYS(F) \
J(jlong, F##_1createPrivateKey)(ARGS, jbyteArray v) { return key(e, load(e, v, 0, 0)); } \
J(jbyteArray, F##_1getPrivateKeyBytes)(ARGS, jlong k) { return der(e, k, i2d_pkcs8); } \
J(jlong, F##_1createPKey)(ARGS, jlong k) { EVP_PKEY_up_ref(P(k)); return k; } \
J(void, F##_1delete)(ARGS, jlong k) { EVP_PKEY_free(P(k)); }

/* X.509 public keys of RSA, DSA and DH */
#define PUBLIC_KEYS(F) \
J(jlong, F##_1createPublicKey)(ARGS, jbyteArray v) { return key(e, load(e, v, 1, 0)); } \
J(jbyteArray, F##_1getPublicKeyBytes)(ARGS, jlong k) { return der(e, k, i2d_PUBKEY); }

/* Parameters of DSA, DH and EC */
#define PARAMS(F, type, id) \
J(jlong, F##_1generate__JI)(ARGS, jint bits) { return generate(e, params(type, bits, NULL)); } \
J(jlong, F##_1generate__J_3B)(ARGS, jbyteArray v) { return generate(e, load(e, v, 2, id)); } \
J(jbyteArray, F##_1generateParameters__JI)(ARGS, jint bits) { return paramsBytes(e, params(type, bits, NULL)); } \
J(jbyteArray, F##_1getParameters)(ARGS, jlong k) { return der(e, k, i2d_KeyParams); }

KEYS(RSAKEY)
KEYS(DSAKEY)
KEYS(DHKEY)
KEYS(ECKEY)
PUBLIC_KEYS(RSAKEY)
PUBLIC_KEYS(DSAKEY)
PUBLIC_KEYS(DHKEY)
PARAMS(DSAKEY, "DSA", EVP_PKEY_DSA)
PARAMS(DHKEY, "DH", EVP_PKEY_DH)
PARAMS(ECKEY, "EC", EVP_PKEY_EC)

J(void, PKEY_1delete)(ARGS, jlong k) { EVP_PKEY_free(P(k)); }

J(jlong, RSAKEY_1generate)(ARGS, jint bits, jlong pubExp) {
    size_t b = bits;
    unsigned long x = pubExp;
    OSSL_PARAM ps[] = { OSSL_PARAM_construct_size_t(OSSL_PKEY_PARAM_RSA_BITS, &b),
                        OSSL_PARAM_construct_ulong(OSSL_PKEY_PARAM_RSA_E, &x), OSSL_PARAM_construct_end() };
    return key(e, make(EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL), 0, ps));
}

J(jint, RSAKEY_1size)(ARGS, jlong k) { return EVP_PKEY_get_size(P(k)); }

J(jlong, ECKEY_1generate__JLjava_lang_String_2)(ARGS, jstring curve) {
    char n[64];
    return generate(e, params("EC", 0, str(e, curve, n)));
}

J(jbyteArray, ECKEY_1generateParameters__JLjava_lang_String_2)(ARGS, jstring curve) {
    char n[64];
    return paramsBytes(e, params("EC", 0, str(e, curve, n)));
}

J(jlong, ECKEY_1createPublicKey)(ARGS, jbyteArray w, jbyteArray curve) {
    EVP_PKEY *k = load(e, curve, 2, EVP_PKEY_EC);
    unsigned char *p = in(e, w);
    if (k && !EVP_PKEY_set1_encoded_public_key(k, p, LEN(w))) {
        EVP_PKEY_free(k);
        k = NULL;
    }
    rel(e, w, p, JNI_ABORT);
    return key(e, k);
}

J(jbyteArray, ECKEY_1getPublicKeyBytes)(ARGS, jlong k) { return der(e, k, i2d_PublicKey); }

/* RSA encryption, signatures and key agreement */

static EVP_PKEY_CTX *pctx(JNIEnv *e, jlong k, int (*init)(EVP_PKEY_CTX *), const EVP_MD *md) {
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(P(k), NULL);
    if (c && init(c) > 0 && (!md || EVP_PKEY_CTX_set_signature_md(c, md) > 0)) return c;
    EVP_PKEY_CTX_free(c);
    fail(e);
    return NULL;
}

static jint rsa(JNIEnv *e, jlong k, jint len, jbyteArray in_, jint io, jint padding, jbyteArray out,
                int (*init)(EVP_PKEY_CTX *),
                int (*op)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t)) {
    EVP_PKEY_CTX *c = pctx(e, k, init, NULL);
    unsigned char *i = in(e, in_), *o = in(e, out);
    size_t n = LEN(out);
    int ok = c && EVP_PKEY_CTX_set_rsa_padding(c, padding) > 0 && op(c, o, &n, i + io, len) > 0;
    rel(e, in_, i, JNI_ABORT);
    rel(e, out, o, 0);
    if (c && !ok) fail(e);
    EVP_PKEY_CTX_free(c);
    return ok ? n : 0;
}

#define RSACIPHER(name, init, op) \
J(jint, RSACIPHER_1##name)(ARGS, jlong k, jint len, jbyteArray i, jint io, jint padding, jbyteArray o, jint scheme) { \
    return rsa(e, k, len, i, io, padding, o, init, op); }
RSACIPHER(public_1encrypt, EVP_PKEY_encrypt_init, EVP_PKEY_encrypt)
RSACIPHER(private_1encrypt, EVP_PKEY_sign_init, EVP_PKEY_sign)
RSACIPHER(public_1decrypt, EVP_PKEY_verify_recover_init, EVP_PKEY_verify_recover)
RSACIPHER(private_1decrypt, EVP_PKEY_decrypt_init, EVP_PKEY_decrypt)

/* Signs t[0..tl), the hash of md when md is given, else the bytes as they are */
static jbyteArray sign(JNIEnv *e, jlong k, const EVP_MD *md, const unsigned char *t, size_t tl) {
    EVP_PKEY_CTX *c = pctx(e, k, EVP_PKEY_sign_init, md);
    unsigned char s[1024];
    size_t n = sizeof s;
    jbyteArray r = NULL;
    if (c && EVP_PKEY_sign(c, s, &n, t, tl) > 0) r = arr(e, s, n);
    else if (c) fail(e);
    EVP_PKEY_CTX_free(c);
    return r;
}

static jboolean verify(JNIEnv *e, jlong k, const EVP_MD *md, const unsigned char *t, size_t tl, jbyteArray sig,
                       jint sl) {
    EVP_PKEY_CTX *c = pctx(e, k, EVP_PKEY_verify_init, md);
    unsigned char *s = in(e, sig);
    int ok = c && EVP_PKEY_verify(c, s, sl, t, tl) == 1;
    rel(e, sig, s, JNI_ABORT);
    EVP_PKEY_CTX_free(c);
    ERR_clear_error();
    return ok;
}

J(jbyteArray, SIGNATURE_1sign)(ARGS, jlong k, jlong d) {
    unsigned char h[EVP_MAX_MD_SIZE];
    unsigned n = finish(d, h);
    return n ? sign(e, k, EVP_MD_CTX_get0_md(P(d)), h, n) : (fail(e), NULL);
}

J(jboolean, SIGNATURE_1verify)(ARGS, jlong k, jlong d, jbyteArray sig) {
    unsigned char h[EVP_MAX_MD_SIZE];
    unsigned n = finish(d, h);
    return n ? verify(e, k, EVP_MD_CTX_get0_md(P(d)), h, n, sig, LEN(sig)) : (fail(e), 0);
}

static jbyteArray signBytes(JNIEnv *e, jlong k, jbyteArray d, jint n) {
    unsigned char *t = in(e, d);
    jbyteArray r = sign(e, k, NULL, t, n);
    rel(e, d, t, JNI_ABORT);
    return r;
}

static jboolean verifyBytes(JNIEnv *e, jlong k, jbyteArray d, jint n, jbyteArray sig, jint sl) {
    unsigned char *t = in(e, d);
    jboolean r = verify(e, k, NULL, t, n, sig, sl);
    rel(e, d, t, JNI_ABORT);
    return r;
}

J(jbyteArray, DSANONE_1SIGNATURE_1sign)(ARGS, jbyteArray d, jlong k) { return signBytes(e, k, d, LEN(d)); }

J(jboolean, DSANONE_1SIGNATURE_1verify)(ARGS, jbyteArray d, jlong k, jbyteArray sig) {
    return verifyBytes(e, k, d, LEN(d), sig, LEN(sig));
}

J(jbyteArray, RSASSL_1SIGNATURE_1sign)(ARGS, jbyteArray d, jlong k) { return signBytes(e, k, d, LEN(d)); }

J(jboolean, RSASSL_1SIGNATURE_1verify)(ARGS, jbyteArray d, jlong k, jbyteArray sig) {
    return verifyBytes(e, k, d, LEN(d), sig, LEN(sig));
}

J(jbyteArray, ECKEY_1signDatawithECDSA)(ARGS, jbyteArray msg, jint n, jlong k) { return signBytes(e, k, msg, n); }

J(jboolean, ECKEY_1verifyDatawithECDSA)(ARGS, jbyteArray msg, jint n, jbyteArray sig, jint sl, jlong k) {
    return verifyBytes(e, k, msg, n, sig, sl);
}

/* The shared secret of private key a and public key b; DH's padded to p's length */
static jbyteArray derive(JNIEnv *e, jlong a, jlong b) {
    unsigned pad = 1;
    OSSL_PARAM ps[] = { OSSL_PARAM_construct_uint(OSSL_EXCHANGE_PARAM_PAD, &pad), OSSL_PARAM_construct_end() };
    EVP_PKEY_CTX *c = pctx(e, a, EVP_PKEY_derive_init, NULL);
    unsigned char s[1024];
    size_t n = sizeof s;
    jbyteArray r = NULL;
    if (c && EVP_PKEY_derive_set_peer(c, P(b)) > 0 && EVP_PKEY_CTX_set_params(c, ps) > 0
        && EVP_PKEY_derive(c, s, &n) > 0)
        r = arr(e, s, n);
    else if (c) fail(e);
    EVP_PKEY_CTX_free(c);
    return r;
}

J(jbyteArray, DHKEY_1computeDHSecret)(ARGS, jlong a, jlong b) { return derive(e, a, b); }

J(jbyteArray, ECKEY_1computeECDHSecret)(ARGS, jlong a, jlong b) { return derive(e, a, b); }
