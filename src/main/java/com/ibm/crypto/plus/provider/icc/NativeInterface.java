/*
 * Loads a native library picked for the current platform when the class initializes, and declares
 * the native methods, grouped by prefix such as RAND, CIPHER, RSAKEY, DIGEST and ECKEY, that other
 * code in the package calls. The static block first fills a 51-entry string table by XOR-ing each
 * character with a key chosen by its index mod 5. It then runs loadLibrary under doPrivileged,
 * which picks a file under iccHome() from two system properties and hands it to tryLoad. The
 * shared flag loaded decides whether a failed load throws, and whether the later checkInstallPath
 * and checkVersion calls do anything; both checks compare files under iccHome() with values taken
 * from an ICCContext.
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

final class NativeInterface {
/**
 * Read only by fixed index throughout the class, so adding, removing or reordering states in the
 * static block shifts every lookup; the size 51 covers indices 0 to 50.
 */
private static final String[] strings;

static {
String[] s = new String[51];
String name = null;
// Raw text for the first state, 50; each loop pass decodes s1, and the case stores the result and
// loads the raw text for the next state.
String s1 = "z#M";
// Each state decodes one entry; 50 is the library name, -1..49 fill the table
for (int currentState = 50; true;) {
final char[] c = s1.toCharArray();
final int length = c.length;
for (int i = 0; length > i; i += 1) {
// The key depends only on position: indices 0, 5, 10... use 19, 1, 6, 11... use 64, then 46 and
// 26, and every fifth character from index 4 takes the default 53. XOR-ing twice with the same key
// restores the input.
switch (i % 5) {
default: c[i] ^= 53;
break;
case 0: c[i] ^= 19;
break;
case 1: c[i] ^= 64;
break;
case 2: c[i] ^= 46;
break;
case 3: c[i] ^= 26;
break;
}
}
// intern() makes equal entries share one String instance; several states start from identical raw
// text, for example the texts stored in s[3] and s[4].
final String intern = new String(c).intern();
switch (currentState) {
case -1: {
s[0] = intern;
s1 = "Z\003m:Yz\"\\{Gj`BuTw%J:Sa/C:Zf4]sQv`ZrP3\011mY\025{/C\177";
currentState = 0;
continue;
}
case 0: {
s[1] = intern;
s1 = "P/[vQ3.An\025p(Ky^34F\177\025Z\003m:Yz\"\\{Gj`BuVr4Gu[";
currentState = 1;
continue;
}
case 1: {
s[2] = intern;
s1 = "a%B\177T`%";
currentState = 2;
continue;
}
case 2: {
s[3] = intern;
s1 = "a%B\177T`%";
currentState = 3;
continue;
}
case 3: {
s[4] = intern;
s1 = "E%\\i\\|.\024";
currentState = 4;
continue;
}
case 4: {
s[5] = intern;
s1 = "u)^i";
currentState = 5;
continue;
}
case 5: {
s[6] = intern;
s1 = "e%\\i\\|.\000nMg";
currentState = 6;
continue;
}
case 6: {
s[7] = intern;
s1 = "}/@|\\c3";
currentState = 7;
continue;
}
case 7: {
s[8] = intern;
s1 = "e%\\i\\|.\000nMg";
currentState = 8;
continue;
}
case 8: {
s[9] = intern;
s1 = "Z.]nT\177,K~\025Z\003m:Cv2]sZ}`";
currentState = 9;
continue;
}
case 9: {
s[10] = intern;
s1 = "P/[vQ3.An\025a%O~\025g(K:\\}3Z{Y\177%J:|P\003\016lPa3Gu[";
currentState = 10;
continue;
}
case 10: {
s[11] = intern;
s1 = "3$A\177F3.An\025~!Zy]34F\177\025\177/O~Pw`X\177G`)At\025";
currentState = 11;
continue;
}
case 11: {
s[12] = intern;
s1 = "\177)L";
currentState = 12;
continue;
}
case 12: {
s[13] = intern;
s1 = "z#M";
currentState = 13;
continue;
}
case 13: {
s[14] = intern;
s1 = "y!X{\033{/C\177";
currentState = 14;
continue;
}
case 14: {
s[15] = intern;
s1 = "<";
currentState = 15;
continue;
}
case 15: {
s[16] = intern;
s1 = "r)V7Ec#\001v\\q)My\033`/";
currentState = 16;
continue;
}
case 16: {
s[17] = intern;
s1 = "c0M,\001";
currentState = 17;
continue;
}
case 17: {
s[18] = intern;
s1 = "r!\\y]%t";
currentState = 18;
continue;
}
case 18: {
s[19] = intern;
s1 = "\177)@oM>3\035#\005koBsWz#M4F|";
currentState = 19;
continue;
}
case 19: {
s[20] = intern;
s1 = "|3\000{Gp(";
currentState = 20;
continue;
}
case 20: {
s[21] = intern;
s1 = "\177)@oM>3\035#\005<,Gx\\p#\000iZ";
currentState = 21;
continue;
}
case 21: {
s[22] = intern;
s1 = "\177)@oM>!OhV{v\0325Yz\"GyV=3A";
currentState = 22;
continue;
}
case 22: {
s[23] = intern;
s1 = "c0M";
currentState = 23;
continue;
}
case 23: {
s[24] = intern;
s1 = "_)@oM";
currentState = 24;
continue;
}
case 24: {
s[25] = intern;
s1 = "`s\027*";
currentState = 25;
continue;
}
case 25: {
s[26] = intern;
s1 = "\177)@oM>8\026,j%t\001v\\q)My\033`/";
currentState = 26;
continue;
}
case 26: {
s[27] = intern;
s1 = "c0M,\001\177%";
currentState = 27;
continue;
}
case 27: {
s[28] = intern;
s1 = "~!M7M+vq,\001<,Gx\\p#\000~L\177)L";
currentState = 28;
continue;
}
case 28: {
s[29] = intern;
s1 = "kx\030E\003'";
currentState = 29;
continue;
}
case 29: {
s[30] = intern;
s1 = "r-J,\001";
currentState = 30;
continue;
}
case 30: {
s[31] = intern;
s1 = "d)@~Zd3\003{Xwv\0325\\p#\000~Y\177";
currentState = 31;
continue;
}
case 31: {
s[32] = intern;
s1 = "`s\027*M";
currentState = 32;
continue;
}
case 32: {
s[33] = intern;
s1 = "d)@~Zd3\003b\015%oGyV=$Bv";
currentState = 33;
continue;
}
case 33: {
s[34] = intern;
s1 = "D)@~Zd3";
currentState = 34;
continue;
}
case 34: {
s[35] = intern;
s1 = "^!M:z@`v";
currentState = 35;
continue;
}
case 35: {
s[36] = intern;
s1 = "\177)@oM>8\026,\032\177)LsVpn]u";
currentState = 36;
continue;
}
case 36: {
s[37] = intern;
s1 = "kx\030E\003'";
currentState = 37;
continue;
}
case 37: {
s[38] = intern;
s1 = "|3\000tT~%";
currentState = 38;
continue;
}
case 38: {
s[39] = intern;
s1 = "P/[vQ3.An\025\177/O~\025g(K:|P\003\016v\\q2OhL3&Ah\025";
currentState = 39;
continue;
}
case 39: {
s[40] = intern;
s1 = "r-J,\001";
currentState = 40;
continue;
}
case 40: {
s[41] = intern;
s1 = "]/\016SvP`BsWa!\\c\025u/\\:";
currentState = 41;
continue;
}
case 41: {
s[42] = intern;
s1 = "\177)@oM>0^y\003',K5Yz\"GyV=3A";
currentState = 42;
continue;
}
case 42: {
s[43] = intern;
s1 = "r)V7Ec#\030.\032\177)LsVpn]u";
currentState = 43;
continue;
}
case 43: {
s[44] = intern;
s1 = "<";
currentState = 44;
continue;
}
case 44: {
s[45] = intern;
s1 = "\177)@oM>0^y\003'oBsWz#M4F|";
currentState = 45;
continue;
}
case 45: {
s[46] = intern;
s1 = "c0M,\001";
currentState = 46;
continue;
}
case 46: {
s[47] = intern;
s1 = "kx\030";
currentState = 47;
continue;
}
case 47: {
s[48] = intern;
s1 = "P/[vQ3.An\025\177/O~\025g(K:|P\003\016v\\q2OhL";
currentState = 48;
continue;
}
case 48: {
s[49] = intern;
s1 = "R\011v";
currentState = 49;
continue;
}
case 49: {
s[50] = intern;
// This case leaves s1 unchanged, so after the loop s1 still holds the raw text that produced
// s[50].
break;
}
case 50: {
name = intern;
s1 = "Z\003m:Yz\"\\{Gj`BuTw%J:Sa/C:Zf4]sQv`ZrP3\011mY\025{/C\177\0173";
currentState = -1;
continue;
}
}
// Reached only from case 49, since every other case continues the loop.
break;
}
// Decodes the leftover s1 a second time with the same keys, so the Debug key built below equals
// strings[50].
final char[] c = s1.toCharArray();
final int length = c.length;
for (int i = 0; length > i; i += 1) {
switch (i % 5) {
default: c[i] ^= 53;
break;
case 0: c[i] ^= 19;
break;
case 1: c[i] ^= 64;
break;
case 2: c[i] ^= 46;
break;
case 3: c[i] ^= 26;
break;
}
}

// Assigned here instead of at the declaration, which Java allows for a static final field assigned
// exactly once in a static initializer.
libraryName = name;
strings = s;
debug = Debug.getInstance(new String(c).intern());
// Set before loading so that load failures throw unless loadLibrary clears it. The field
// declarations below have no initializers, so nothing resets these values when initialization
// reaches them in textual order.
loaded = true;
// Runs loadLibrary with this class's own permissions, so the property reads and System.load do not
// depend on the permissions of whatever code first triggered class initialization.
AccessController.doPrivileged(new LoadLibraryAction());
    }

    private static final String libraryName  ; 

    /**
     * Adding an initializer here would run after the static block and overwrite the value set
     * there.
     */
    private static boolean loaded; 

    private static final boolean ENABLED = false; 

    private static final boolean VERBOSE = true; 

    /**
     * Null-checked before each use; the detailed messages that include OS, arch or a path are
     * built only when it is non-null.
     */
    private static Debug  debug;

    /**
     * Reads the system property on each call; if it is unset, getProperty returns null and
     * concatenation yields a path that begins with the text null.
     */
    static String iccHome() {
	String javaHome     = System.getProperty(strings[15]);
	return javaHome + File.separator + strings[13] + File.separator
	    + strings[14];
    }


    /**
     * Chooses one library file from the OS and arch values and loads it, throwing
     * ProviderException only while loaded is true. An unmatched pair leaves libLocation null; for
     * example, an OS equal to strings[25] with an arch that matches none of its eight values
     * reaches the final else and throws the strings[42] message.
     */
    static void loadLibrary() {



	{
	    String JAVA_OS = System.getProperty(strings[39]);
	    String JAVA_ARCH = System.getProperty(strings[21]);
	    String myICCHome = iccHome();
	    File libLocation = null;
	    // This OS test alone uses startsWith, so any value with that prefix matches, while the
	    // other OS tests need exact equality. Here every arch except strings[31] falls back to
	    // strings[34].
	    if (JAVA_OS.startsWith(strings[35])) {
		if (JAVA_ARCH.equals(strings[31])) {
		    libLocation = new File(myICCHome, strings[32]);
		} else { 
		    libLocation = new File(myICCHome, strings[34]);
		} 
	    }  else if(JAVA_OS.equals(strings[25])) {
	    if (JAVA_ARCH.equals(strings[48])) {
		libLocation = new File(myICCHome, strings[37]);
	    } else if (JAVA_ARCH.equals(strings[41]) ||
		       JAVA_ARCH.equals(strings[30])) {
		// Two different arch values select the same file.
		libLocation = new File(myICCHome, strings[27]);
	    } else if(JAVA_ARCH.equals(strings[18])) {
		libLocation = new File(myICCHome, strings[46]);
	    } else if(JAVA_ARCH.equals(strings[28])) {
		libLocation = new File(myICCHome, strings[43]);
	    } else if(JAVA_ARCH.equals(strings[33])) {
		libLocation = new File(myICCHome, strings[20]);
	    } else if(JAVA_ARCH.equals(strings[26])) {
		libLocation = new File(myICCHome, strings[22]);
	    } else if(JAVA_ARCH.equals(strings[19])) {
		libLocation = new File(myICCHome, strings[23]);
	    }
	    } else if(JAVA_OS.equals(strings[50])) { 
		if (JAVA_ARCH.equals(strings[47])) {
		    libLocation = new File(myICCHome, strings[44]);
		} else if (JAVA_ARCH.equals(strings[24])) { 
		    libLocation = new File(myICCHome, strings[17]);
		}
	    } else if (JAVA_OS.equals(strings[36])) {
		// Cleared before the arch test, so for this OS an unmatched arch, a missing file or a
		// failed load passes silently, and checkInstallPath and checkVersion later return without
		// checking. A native method that was never bound throws UnsatisfiedLinkError when called.
		loaded = false; 
		if (JAVA_ARCH.equals(strings[38])) {
		    libLocation = new File(myICCHome, strings[29]);
		}
	    }
	    if (libLocation != null) {
		// The empty success branch only stops the else-if from running; failure throws only while
		// loaded is still true.
		if (tryLoad(libLocation)) {
		} else if (loaded) {
		    // Short fixed message by default; the detailed form with OS and arch replaces it only
		    // when debug exists.
		    String tmpMsg = strings[49];
		    if (debug != null) {
			tmpMsg = strings[40]
			    + JAVA_OS + strings[45] + JAVA_ARCH;
		    }
		    throw new ProviderException(tmpMsg);
		}
	    } else if (loaded) { 
		// No file was chosen for this OS and arch pair.
		throw new ProviderException(strings[42]
					    + JAVA_OS + strings[16]
					    + JAVA_ARCH);
	    }
	}
	
    }

    /**
     * Wrapper that lets the static block pass loadLibrary to AccessController.doPrivileged; it
     * returns null because the action produces no value.
     */
    private static final class LoadLibraryAction implements PrivilegedAction<Void> {
	public Void run() {
	    loadLibrary();
	    return null;
	}
    }

    /**
     * Returns true only when the file exists and System.load completes; every failure becomes
     * false, so loadLibrary alone decides whether to throw.
     */
    private static boolean tryLoad(File libLocation) {
	{

	    // System.load requires an absolute path name, hence getAbsolutePath rather than the File's
	    // own path.
	    String libName = libLocation.getAbsolutePath();
	    if (libLocation.exists()) {
		try {
		    System.load(libName);
		    return true;
		} catch (Throwable e) {
		    // Catches any Throwable, including UnsatisfiedLinkError, so a bad file does not escape
		    // class initialization from here.
		    return false;
		}
	    } else {
		return false;
	    }
	}
    }

    /**
     * Does nothing unless loaded is true. Otherwise it requires the context's install path to lie
     * textually under iccHome(), after both are made canonical.
     */
    static void checkInstallPath(ICCContext ctx)
	    throws ProviderException, ICCException {

	if (loaded) {
	    try {
		File icchome = new File(iccHome());
		// Canonical paths resolve links and ".." segments, so a path such as home/../other cannot
		// pass the prefix test below.
		String homestr = icchome.getCanonicalPath();





		File libhome = new File(ctx.getICCInstallPath());
		String libhomestr = libhome.getCanonicalPath();

		// Plain string-prefix comparison: with home /x/y, an install path /x/y/lib passes and /x/z
		// fails.
		if (!libhomestr.startsWith(homestr)) {
		    String tmpMsg = strings[1];
		    if (debug != null) {
			tmpMsg = strings[0]
			    + libhomestr;
		    }
		    throw new ProviderException(tmpMsg);
		}

	    } catch (IOException ioe) {
		// getCanonicalPath can throw IOException; it is wrapped so callers see a ProviderException
		// with the cause kept.
		throw new ProviderException(strings[2], ioe);
	    }
	}
    }

    /**
     * Does nothing unless loaded is true. Otherwise it requires the version read from the release
     * file to equal the context's getICCVersion() exactly, and throws ProviderException when the
     * file gives no value or the two differ.
     */
    static void checkVersion(ICCContext ctx)
	    throws ProviderException, ICCException {

	if (loaded) {
	    String javaVersion = "";
	    String nativeVersion = readVersion(ctx);
	    javaVersion = ctx.getICCVersion();

	    // readVersion returns null for a missing or unreadable file as well as for a file with no
	    // matching line, so all three cases end up here.
	    if (nativeVersion == null) { 
		throw new ProviderException(strings[11]);
	    } else if (!nativeVersion.equals(javaVersion)) { 
		throw new ProviderException(strings[10]
					    + nativeVersion
					    + strings[12]
					    + javaVersion);
	    }
	}
    }

    /**
     * Builds the release file path under iccHome(), taking different table entries for FIPS and
     * non-FIPS contexts, and returns the trimmed remainder of the first line that starts with
     * strings[5].
     */
    private static String readVersion(ICCContext ctx) {
	File vFile;
	String full;

	String releaseDir = iccHome();
	// FIPS uses strings[6], [3] and [9]; otherwise strings[8], [4] and [7], joined in that order.
	if (ctx.isFIPS()) {
	    full = releaseDir + File.separator + ""
		   + File.separator + strings[6]
		   + File.separator + strings[3]
		   + File.separator + strings[9];
	} else {
	    full = releaseDir + File.separator + ""
		   + File.separator + strings[8]
		   + File.separator + strings[4]
		   + File.separator + strings[7];
	}

	vFile = new File(full);
	String searchStr = strings[5];

	String s;
	BufferedReader in = null;
	try {
	    in = new BufferedReader(new FileReader(vFile));
	    // Stops at the first matching line; later matches are ignored.
	    while ((s = in.readLine()) != null) {
		if (s.startsWith(searchStr)) {
		    // Example: if the prefix is P and the line is P followed by "  abc ", the result is
		    // "abc".
		    return s.substring(searchStr.length()).trim();
		}
	    }
	} catch (Exception e) {
	} finally {
	    // Runs on every exit, including the early return above, so the reader is closed once it
	    // was opened; close errors are discarded.
	    try {
		if (in != null) {
		    in.close();
		}
	    } catch (Exception e) { }
	}
	// Reached when the file was read to the end without a match, or when opening or reading it
	// threw.
	return null;
    }


    /**
     * Every native method below is bound by name to the library loaded in the static block;
     * calling one whose symbol was never bound throws UnsatisfiedLinkError.
     */
    public static native String getLibraryBuildDate();

    /**
     * The long result is an opaque value that the other natives receive as xctx.
     */
    public static native long initializeICC(boolean initMutex) throws ICCException;

    public static native String CTX_getValue(long xctx, int type) throws ICCException;

    /**
     * Package-private, unlike the public natives around it.
     */
    static native long getByteBufferPointer(ByteBuffer bb);

    public static native void RAND_nextBytes(long xctx, byte[] buffer) throws ICCException;

    public static native void RAND_setSeed(long xctx, byte[] seed) throws ICCException;

    public static native void RAND_generateSeed(long xctx, byte[] buffer) throws ICCException;

    /**
     * Returns a long that the other EXTRAND methods take as xrand, along with the same xctx.
     */
    public static native long EXTRAND_create(long xctx, String algorithm) throws ICCException;

    public static native void EXTRAND_nextBytes(long xctx, long xrand, byte[] buffer) throws ICCException;

    public static native void EXTRAND_setSeed(long xctx, long xrand, byte[] seed) throws ICCException;

    public static native void EXTRAND_delete(long xctx, long xrand) throws ICCException;

    public static native long CIPHER_create(long xctx, String algorithm) throws ICCException;

    /**
     * Each CIPHER method takes the context and the long from CIPHER_create; the getters declare no
     * checked exception.
     */
    public static native void CIPHER_init(long xctx, long xcipher, int mode,
	    byte[] key, byte[] iv) throws ICCException;

    public static native void CIPHER_clean(long xctx, long xcipher) throws ICCException;

    public static native void CIPHER_setPadding(long xctx, long xcipher, int padding) throws ICCException;

    public static native int CIPHER_getBlockSize(long xctx, long xcipher);

    public static native int CIPHER_getKeyLength(long xctx, long xcipher);

    public static native int CIPHER_getIVLength(long xctx, long xcipher);

    public static native int CIPHER_getOID(long xctx, long xcipher);

    /**
     * The update and final methods share one shape: input array, offset and length, plus an output
     * array and start offset, returning an int.
     */
    public static native int CIPHER_encryptUpdate(long xctx, long xcipher,
	    byte[] in, int inOffset, int inLen, byte[] out,
	    int outOffset) throws ICCException;

    public static native int CIPHER_decryptUpdate(long xctx, long xcipher,
	    byte[] in, int inOffset, int inLen, byte[] out,
	    int outOffset) throws ICCException;

    public static native int CIPHER_encryptFinal(long xctx, long xcipher,
	    byte[] in, int inOffset, int inLen, byte[] out,
	    int outOffset) throws ICCException;

    public static native int CIPHER_decryptFinal(long xctx, long xcipher,
	    byte[] in, int inOffset, int inLen, byte[] out,
	    int outOffset) throws ICCException;

    public static native void CIPHER_delete(long xctx, long xcipher) throws ICCException;

    /**
     * Unlike do_GCM_encrypt, the fast variants take no key, input or output arrays, only offsets,
     * lengths, a directBuffers flag and three long values.
     */
    public static native int do_GCM_encryptFastJNI(long xctx, int ivOffset,
	    int aadOffset, int aadLen, int ptOffset, int ctLen, int tagLen, int directBuffers,
	    long ivBufPtr, long aadBufPtr, long tagBufPtr) throws ICCException;

    public static native int do_GCM_decryptFastJNI(long xctx, int ivOffset,
	    int aadOffset, int aadLen, int AESKeyLength, int ctTagLen, int tagLen, int directBuffers,
	    long ivBufPtr, long aadBufPtr, long tagBufPtr) throws ICCException;

    /**
     * Array-based GCM: key, IV, AAD, input, output and tag arrays are passed in directly, each
     * with its own offset or length.
     */
    public static native int do_GCM_encrypt(long xctx, byte[] key, int keyLen,
	    byte[] iv, int ivOffset, byte[] aad, int aadOffset, int aadLen,
	    byte[] in, int inOffset, byte[] out, int outOffset, byte[] tag,
	    int tagLen) throws ICCException;

    public static native int do_GCM_decrypt(long xctx, byte[] key, int keyLen,
	    byte[] iv, int ivOffset, byte[] aad, int aadOffset, int aadLen,
	    byte[] in, int inOffset, byte[] out, int outOffset,
	    int ctTagLen) throws ICCException;

    /**
     * The four RSA cipher methods share one signature and differ only in which key half is used
     * and in direction.
     */
    public static native int RSACIPHER_public_encrypt(long xctx, long xkey,
	    int length, byte[] in, int inOffset, int padding, byte[] out,
	    int paddingScheme) throws ICCException;

    public static native int RSACIPHER_private_encrypt(long xctx, long xkey,
	    int length, byte[] in, int inOffset, int padding, byte[] out,
	    int paddingScheme) throws ICCException;

    public static native int RSACIPHER_public_decrypt(long xctx, long xkey,
	    int length, byte[] in, int inOffset, int padding, byte[] out,
	    int paddingScheme) throws ICCException;

    public static native int RSACIPHER_private_decrypt(long xctx, long xkey,
	    int length, byte[] in, int inOffset, int padding, byte[] out,
	    int paddingScheme) throws ICCException;

    /**
     * Overloaded with the byte[] form below; Java picks the variant by argument type, an int key
     * size or a parameter array.
     */
    public static native long DHKEY_generate(long xctx, int keysize) throws ICCException;

    public static native byte[] DHKEY_generateParameters(long xctx, int keysize);

    public static native long DHKEY_generate(long xctx, byte[] dhp) throws ICCException;

    public static native long DHKEY_createPrivateKey(long xctx, byte[] v)
	    throws ICCException;

    public static native long DHKEY_createPublicKey(long xctx, byte[] v)
	    throws ICCException;

    public static native byte[] DHKEY_getParameters(long xctx, long xkey);

    public static native byte[] DHKEY_getPrivateKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native byte[] DHKEY_getPublicKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native long DHKEY_createPKey(long xctx, long xkey) throws ICCException;

    public static native byte[] DHKEY_computeDHSecret(long xctx, long xprivkey, long xpubkey)
	    throws ICCException;

    public static native void DHKEY_delete(long xctx, long wrapper) throws ICCException;

    public static native long RSAKEY_generate(long xctx, int keysize, long pubExp)
	    throws ICCException;

    public static native long RSAKEY_createPrivateKey(long xctx, byte[] buffer)
	    throws ICCException;

    public static native long RSAKEY_createPublicKey(long xctx, byte[] buffer)
	    throws ICCException;

    public static native byte[] RSAKEY_getPrivateKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native byte[] RSAKEY_getPublicKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native long RSAKEY_createPKey(long xctx, long xkey) throws ICCException;

    public static native int RSAKEY_size(long xctx, long xkey);

    /**
     * Unlike the other key delete methods, this one and RSAKEY_size declare no ICCException, so
     * callers need no catch block.
     */
    public static native void RSAKEY_delete(long xctx, long wrapper);

    public static native long DSAKEY_generate(long xctx, int keysize) throws ICCException;

    public static native byte[] DSAKEY_generateParameters(long xctx, int keysize);

    public static native long DSAKEY_generate(long xctx, byte[] dsapg) throws ICCException;

    public static native long DSAKEY_createPrivateKey(long xctx, byte[] v)
	    throws ICCException;

    public static native long DSAKEY_createPublicKey(long xctx, byte[] v)
	    throws ICCException;

    public static native byte[] DSAKEY_getParameters(long xctx, long xkey);

    public static native byte[] DSAKEY_getPrivateKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native byte[] DSAKEY_getPublicKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native long DSAKEY_createPKey(long xctx, long xkey) throws ICCException;

    public static native void DSAKEY_delete(long xctx, long wrapper) throws ICCException;

    public static native void PKEY_delete(long xctx, long wrapper) throws ICCException;

    public static native long DIGEST_create(long xctx, String algorithm)
	    throws ICCException;

    public static native void DIGEST_update(long xctx, long xdigest,
	    byte[] input, int inputOffset, int inputLen) throws ICCException;

    public static native byte[] DIGEST_digest(long xctx, long xdigest)
	    throws ICCException;

    public static native int DIGEST_size(long xctx, long xdigest) throws ICCException;

    public static native void DIGEST_reset(long xctx, long xdigest) throws ICCException;

    public static native void DIGEST_delete(long xctx, long xdigest)
	    throws ICCException;

    /**
     * Takes two long values, a key and a digest, whereas the DSANONE and RSASSL variants take raw
     * digest bytes.
     */
    public static native byte[] SIGNATURE_sign(long xctx, long xpkey, long xdigest)
	    throws ICCException;

    public static native boolean SIGNATURE_verify(long xctx, long xpkey,
	    long xdigest, byte[] signature) throws ICCException;

    /**
     * Argument order differs from SIGNATURE_sign: digest bytes come before the key value.
     */
    public static native byte[] DSANONE_SIGNATURE_sign(long xctx,
	    byte[] digestBytes, long xpkey) throws ICCException;

    public static native boolean DSANONE_SIGNATURE_verify(long xctx,
	    byte[] digestBytes, long xpkey, byte[] signature)
	    throws ICCException;



    public static native byte[] RSASSL_SIGNATURE_sign(long xctx,
	    byte[] digestBytes, long xpkey) throws ICCException;

    public static native boolean RSASSL_SIGNATURE_verify(long xctx,
	    byte[] digestBytes, long xpkey, byte[] signature)
	    throws ICCException;

    /**
     * Returns a long that HMAC_init, HMAC_update, HMAC_doFinal and HMAC_delete receive as hmac.
     */
    public static native long HMAC_create(long xctx, 	    String algorithm)
	    throws ICCException;

    public static native void HMAC_init(long xctx, long hmac,
	    byte[] key) throws ICCException;

    public static native void HMAC_update(long xctx, long hmac,
	    byte[] input, int inputOffset, int inputLen)
	    throws ICCException;

    public static native byte[] HMAC_doFinal(long xctx, long hmac)
	    throws ICCException;

    public static native int HMAC_size(long xctx, long wrapper)
	    throws ICCException;

    public static native void HMAC_delete(long xctx, long hmac)
	    throws ICCException;

    /**
     * Three ECKEY_generate overloads accept an int key size, a curve String or a parameter array.
     */
    public static native long ECKEY_generate(long xctx, int keysize)
	    throws ICCException;

    public static native long ECKEY_generate(long xctx, String curve)
	    throws ICCException;

    public static native byte[] ECKEY_generateParameters(long xctx,
	    int keysize) throws ICCException;

    public static native byte[] ECKEY_generateParameters(long xctx,
	    String curve) throws ICCException;

    public static native long ECKEY_generate(long xctx, byte[] ecsp)
	    throws ICCException;

    public static native long ECKEY_createPrivateKey(long xctx, byte[] v)
	    throws ICCException;

    public static native long ECKEY_createPublicKey(long xctx, byte[] W,
	    byte[] curve) throws ICCException;

    public static native byte[] ECKEY_getParameters(long xctx, long xkey);

    public static native byte[] ECKEY_getPrivateKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native byte[] ECKEY_getPublicKeyBytes(long xctx, long xkey)
	    throws ICCException;

    public static native long ECKEY_createPKey(long xctx, long xkey) throws ICCException;

    public static native void ECKEY_delete(long xctx, long wrapper) throws ICCException;

    public static native byte[] ECKEY_computeECDHSecret(long xctx,
	    long PrivECDHKey, long PubECDHKey) throws ICCException;

    /**
     * Takes the message array with an explicit length, and the key value last.
     */
    public static native byte[] ECKEY_signDatawithECDSA(long xctx, byte[] msg,
	    int dataLen, long ECDSAKey) throws ICCException;

    public static native boolean ECKEY_verifyDatawithECDSA(long xctx,
	    byte[] msg, int dataLen, byte[] sigData, int sigDataLen,
	    long ECDSAKey) throws ICCException;

}
