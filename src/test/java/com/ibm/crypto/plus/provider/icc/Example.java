package com.ibm.crypto.plus.provider.icc;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Creates an ICC context (FIPS when the first argument is "fips") and prints its values,
 * then the SHA-256 of each further argument.
 */
public class Example {

    public static void main(String[] args) throws ICCException {
	boolean fips = args.length > 0 && args[0].equals("fips");
	ICCContext ctx = ICCContext.createContext(fips);
	System.out.println("ICC version: " + ctx.getICCVersion());
	System.out.println("ICC install path: " + ctx.getICCInstallPath());
	System.out.println("ICC library built: " + NativeInterface.getLibraryBuildDate());
	long digest = NativeInterface.DIGEST_create(ctx.getId(), "SHA256");
	// Starts at 1 in FIPS mode so the "fips" switch itself is not hashed.
	for (int i = fips ? 1 : 0; i < args.length; i++) {
	    byte[] data = args[i].getBytes(StandardCharsets.UTF_8);
	    NativeInterface.DIGEST_update(ctx.getId(), digest, data, 0, data.length);
	    // One digest object serves every argument because DIGEST_digest restarts it, as
	    // sha256MatchesJdkAndRestarts checks.
	    System.out.println("SHA-256(" + args[i] + "): "
			       + HexFormat.of().formatHex(NativeInterface.DIGEST_digest(ctx.getId(), digest)));
	}
	NativeInterface.DIGEST_delete(ctx.getId(), digest);
    }
}
