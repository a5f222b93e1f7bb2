/*
 * Checks that createContext yields a context matching the installed version file, and that each
 * NativeInterface check refuses with a ProviderException and an exact message when the ICC home or
 * the architecture does not fit. Refusal cases change java.home or os.arch only inside with, after
 * the context was created against the real installation.
 */
package com.ibm.crypto.plus.provider.icc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProviderException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ICCContextTest {

    @TempDir
    Path home;

    /** Runs body with the system property key set to value, then restores it. */
    static void with(String key, String value, Executable body) throws Throwable {
	String old = System.getProperty(key);
	System.setProperty(key, value);
	try {
	    body.execute();
	} finally {
	    // Runs even when body throws, so later tests see the property as it was.
	    System.setProperty(key, old);
	}
    }

    static String refusal(Executable check) {
	return assertThrows(ProviderException.class, check).getMessage();
    }

    @Test
    void createsContextWithInstalledVersion() throws Exception {
	ICCContext ctx = ICCContext.createContext(false);
	Path file = Path.of(NativeInterface.iccHome(), "nonfips", "release", "version.txt");
	assertEquals("Version: " + ctx.getICCVersion(), Files.readString(file).trim());
    }

    @Test
    void checkInstallPathRefusesLibraryOutsideIccHome() throws Throwable {
	ICCContext ctx = ICCContext.createContext(false);
	// With java.home on the empty temporary directory, the library that createContext already
	// loaded lies outside the ICC home.
	with("java.home", home.toString(), () -> assertEquals("ICC library loaded from outside the ICC home",
		refusal(() -> NativeInterface.checkInstallPath(ctx))));
    }

    @Test
    void checkVersionReadsTheFileOfTheContextsKind() throws Throwable {
	ICCContext fips = ICCContext.createContext(true), nonfips = ICCContext.createContext(false);
	Path icc = home.resolve("lib/icc"), fipsFile = icc.resolve("fips/release/version.txt");
	Files.createDirectories(fipsFile.getParent());
	Files.createDirectories(icc.resolve("nonfips/release"));
	Files.writeString(fipsFile, "Version: " + fips.getICCVersion() + "\n");
	// A version unlike the loaded one, so the non-FIPS context is refused while the FIPS context,
	// which reads only its own file, passes.
	Files.writeString(icc.resolve("nonfips/release/version.txt"), "Version: 0.1\n");
	with("java.home", home.toString(), () -> {
	    NativeInterface.checkVersion(fips);
	    assertEquals("Installed ICC version 0.1 does not match the loaded version " + nonfips.getICCVersion(),
		    refusal(() -> NativeInterface.checkVersion(nonfips)));
	    // A missing version file is refused rather than skipped.
	    Files.delete(fipsFile);
	    assertEquals("Could not read the installed ICC version", refusal(() -> NativeInterface.checkVersion(fips)));
	});
    }

    @Test
    void loadLibraryRefusesArchitectureWithoutLibrary() throws Throwable {
	with("os.arch", "sparc", () -> assertEquals("No ICC library for " + System.getProperty("os.name") + "/sparc",
		refusal(NativeInterface::loadLibrary)));
    }
}
