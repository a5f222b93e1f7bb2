/*
 * Compares ICC natives with the JDK's own providers: output made on one side must be read or
 * reproduced by the other. One non-FIPS context and one 2048-bit RSA key are created before all
 * tests and shared, the key's exported PKCS#8 and X.509 bytes being loaded into JDK key objects.
 * Native objects are handles under ctx, used in a create, use, delete order.
 */
package com.ibm.crypto.plus.provider.icc;

import static com.ibm.crypto.plus.provider.icc.NativeInterface.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.*;
import javax.crypto.spec.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

class NativeInterfaceTest {

    /**
     * KEY is 16 bytes, an AES-128 key that also serves as the IV; DATA's 21 bytes are not a block
     * multiple, so padded CBC output is 32 bytes.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes(), DATA = "twenty-one bytes long".getBytes();

    static long ctx, rsa;

    static RSAPrivateCrtKey rsaPrivate;

    static RSAPublicKey rsaPublic;

    @BeforeAll
    static void context() throws Exception {
	ctx = ICCContext.createContext(false).getId();
	rsa = RSAKEY_generate(ctx, 2048, 65537);
	KeyFactory factory = KeyFactory.getInstance("RSA");
	rsaPrivate = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(RSAKEY_getPrivateKeyBytes(ctx, rsa)));
	rsaPublic = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(RSAKEY_getPublicKeyBytes(ctx, rsa)));
    }

    /**
     * Fills two 32-byte buffers and requires each 16-byte half to differ, so a draw that leaves
     * either half unchanged fails.
     */
    static void assertDrawsDiffer(ThrowingConsumer<byte[]> draw) throws Throwable {
	byte[] a = new byte[32], b = new byte[32];
	draw.accept(a);
	draw.accept(b);
	assertFalse(Arrays.equals(a, 0, 16, b, 0, 16));
	assertFalse(Arrays.equals(a, 16, 32, b, 16, 32));
    }

    @Test
    void randomBytesFillTheBuffer() throws Throwable {
	assertDrawsDiffer(buffer -> RAND_nextBytes(ctx, buffer));
	long rand = EXTRAND_create(ctx, "SHA256");
	EXTRAND_setSeed(ctx, rand, DATA);
	assertDrawsDiffer(buffer -> EXTRAND_nextBytes(ctx, rand, buffer));
	EXTRAND_delete(ctx, rand);
    }

    @Test
    void aesCbcMatchesJdk() throws Exception {
	byte[] out = new byte[32], back = new byte[32];
	long cipher = CIPHER_create(ctx, "AES-128-CBC");
	// Mode 1 encrypts here; the reinit below with 0 decrypts under the same key and IV.
	CIPHER_init(ctx, cipher, 1, KEY, KEY);
	// DATA goes in as 10, 8 and 3 bytes; n sums the bytes each call writes and is the next write
	// offset, reaching 32 after padding.
	int n = CIPHER_encryptUpdate(ctx, cipher, DATA, 0, 10, out, 0);
	n += CIPHER_encryptUpdate(ctx, cipher, DATA, 10, 8, out, n);
	n += CIPHER_encryptFinal(ctx, cipher, DATA, 18, 3, out, n);
	Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
	jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(KEY));
	assertArrayEquals(jdk.doFinal(DATA), Arrays.copyOf(out, n));
	CIPHER_init(ctx, cipher, 0, KEY, KEY);
	// Decrypts all n bytes in one final call, whose return is the 21-byte plaintext length.
	assertArrayEquals(DATA, Arrays.copyOf(back, CIPHER_decryptFinal(ctx, cipher, out, 0, n, back, 0)));
	CIPHER_delete(ctx, cipher);
    }

    @Test
    void aesGcmMatchesJdk() throws Exception {
	byte[] aad = "header".getBytes(), out = new byte[DATA.length + 16], tag = new byte[16];
	// n is the ciphertext length, 21, with the tag in its own array; the JDK side takes the 12 IV
	// bytes of KEY from offset 4 and the 5 AAD bytes from offset 1.
	int n = do_GCM_encrypt(ctx, KEY, 16, KEY, 4, aad, 1, 5, DATA, 0, out, 0, tag, 16);
	// Appends the tag so out matches the JDK's ciphertext-then-tag output of 37 bytes.
	System.arraycopy(tag, 0, out, n, 16);
	Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
	jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, KEY, 4, 12));
	jdk.updateAAD(aad, 1, 5);
	assertArrayEquals(jdk.doFinal(DATA), out);
	byte[] back = new byte[DATA.length];
	do_GCM_decrypt(ctx, KEY, 16, KEY, 4, aad, 1, 5, out, 0, back, 0, out.length);
	assertArrayEquals(DATA, back);
	// Flips one bit of the tag's first byte, so authentication must fail and decryption throw.
	out[n] ^= 1;
	assertThrows(ICCException.class, () -> do_GCM_decrypt(ctx, KEY, 16, KEY, 4, aad, 1, 5, out, 0, back, 0, out.length));
    }

    @Test
    void sha256MatchesJdkAndRestarts() throws Exception {
	byte[] abc = "abc".getBytes();
	long digest = DIGEST_create(ctx, "SHA256");
	// The second pass matches only if DIGEST_digest leaves the handle ready for a new message
	// rather than continuing the old one; the HMAC test below checks the same.
	for (int i = 0; i < 2; i++) {
	    DIGEST_update(ctx, digest, abc, 0, 1);
	    DIGEST_update(ctx, digest, abc, 1, 2);
	    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(abc), DIGEST_digest(ctx, digest));
	}
	DIGEST_delete(ctx, digest);
	assertThrows(ICCException.class, () -> DIGEST_create(ctx, "NO-SUCH-DIGEST"));
    }

    @Test
    void hmacSha256MatchesJdkAndRestarts() throws Exception {
	long hmac = HMAC_create(ctx, "SHA256");
	HMAC_init(ctx, hmac, KEY);
	Mac jdk = Mac.getInstance("HmacSHA256");
	jdk.init(new SecretKeySpec(KEY, "HmacSHA256"));
	for (int i = 0; i < 2; i++) {
	    HMAC_update(ctx, hmac, DATA, 0, DATA.length);
	    assertArrayEquals(jdk.doFinal(DATA), HMAC_doFinal(ctx, hmac));
	}
	HMAC_delete(ctx, hmac);
    }

    @Test
    void rsaKeyBytesLoadInJdk() throws Exception {
	assertEquals(rsaPrivate.getModulus(), rsaPublic.getModulus());
	assertEquals(65537, rsaPublic.getPublicExponent().intValue());
	// The size is in bytes: 2048 bits / 8.
	assertEquals(256, RSAKEY_size(ctx, rsa));
    }

    @Test
    void sha256WithRsaVerifiesInJdk() throws Exception {
	long digest = DIGEST_create(ctx, "SHA256");
	DIGEST_update(ctx, digest, DATA, 0, DATA.length);
	Signature jdk = Signature.getInstance("SHA256withRSA");
	jdk.initVerify(rsaPublic);
	jdk.update(DATA);
	// The signature covers the data fed to the digest handle and must verify as JDK SHA256withRSA.
	assertTrue(jdk.verify(SIGNATURE_sign(ctx, rsa, digest)));
	DIGEST_delete(ctx, digest);
    }

    @Test
    void ecdsaDataSignatureVerifies() throws Exception {
	long key = ECKEY_generate(ctx, "prime256v1");
	byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
	// Signs the precomputed SHA-256 hash, not the data itself.
	byte[] sig = ECKEY_signDatawithECDSA(ctx, hash, hash.length, key);
	assertTrue(ECKEY_verifyDatawithECDSA(ctx, hash, hash.length, sig, sig.length, key));
	hash[0] ^= 1;
	assertFalse(ECKEY_verifyDatawithECDSA(ctx, hash, hash.length, sig, sig.length, key));
	ECKEY_delete(ctx, key);
    }

    @Test
    void rsaOaepWorksWithJdk() throws Exception {
	byte[] out = new byte[256];
	// ICC's output is decrypted by the JDK's OAEP cipher, and the JDK's OAEP output by ICC.
	int n = RSACIPHER_public_encrypt(ctx, rsa, DATA.length, DATA, 0, 4, out, 0);
	Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
	jdk.init(Cipher.DECRYPT_MODE, rsaPrivate);
	assertArrayEquals(DATA, jdk.doFinal(out, 0, n));
	jdk.init(Cipher.ENCRYPT_MODE, rsaPublic);
	byte[] in = jdk.doFinal(DATA);
	// 256 is the input length, a full ciphertext for a 2048-bit key; the return is the plaintext
	// length.
	assertArrayEquals(DATA, Arrays.copyOf(out, RSACIPHER_private_decrypt(ctx, rsa, 256, in, 0, 4, out, 0)));
    }

    @Test
    void dhKeysFromOneParameterSetAgree() throws Exception {
	byte[] params = DHKEY_generateParameters(ctx, 512);
	long a = DHKEY_generate(ctx, params), b = DHKEY_generate(ctx, params);
	byte[] secret = DHKEY_computeDHSecret(ctx, a, b);
	// 512-bit parameters give a 64-byte secret, the same in both orders.
	assertEquals(64, secret.length);
	assertArrayEquals(secret, DHKEY_computeDHSecret(ctx, b, a));
    }

    @Test
    void ecdhOnP256MatchesJdk() throws Exception {
	long ours = ECKEY_generate(ctx, 256);
	KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
	generator.initialize(256);
	KeyPair jdk = generator.generateKeyPair();
	AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
	p256.init(new ECGenParameterSpec("secp256r1"));
	byte[] params = ECKEY_getParameters(ctx, ours), spki = jdk.getPublic().getEncoded();
	// The curve generated from 256 must encode exactly as the JDK's secp256r1 parameters.
	assertArrayEquals(p256.getEncoded(), params);
	// P-256's X.509 public key is a 26-byte header, then W
	long theirs = ECKEY_createPublicKey(ctx, Arrays.copyOfRange(spki, 26, 91), params);
	// Swapping the ICC key's 65-byte point into bytes 26 to 90 turns the JDK's key encoding into
	// one for the ICC key.
	System.arraycopy(ECKEY_getPublicKeyBytes(ctx, ours), 0, spki, 26, 65);
	KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
	agreement.init(jdk.getPrivate());
	agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki)), true);
	assertArrayEquals(agreement.generateSecret(), ECKEY_computeECDHSecret(ctx, ours, theirs));
    }
}
