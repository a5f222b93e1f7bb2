package com.ibm.crypto.plus.provider.icc;

/**
 * A context of the ICC library: its handle, whether it is FIPS, and the values the library reports.
 */
public final class ICCContext {

    private final long xctx;

    private final boolean isFIPS;

    private ICCContext(long xctx, boolean isFIPS) {
	this.xctx = xctx;
	this.isFIPS = isFIPS;
    }

    /**
     * Initialises ICC and checks where the library came from and that its version is the installed one.
     */
    public static ICCContext createContext(boolean isFIPS) throws ICCException {
	// Both checks need the new context, so they run after initialisation; if either throws, the
	// context is never returned.
	ICCContext ctx = new ICCContext(NativeInterface.initializeICC(true), isFIPS);
	NativeInterface.checkInstallPath(ctx);
	NativeInterface.checkVersion(ctx);
	return ctx;
    }

    public long getId() {
	return xctx;
    }

    public boolean isFIPS() {
	return isFIPS;
    }

    public String getICCVersion() throws ICCException {
	return NativeInterface.CTX_getValue(xctx, 1);
    }

    public String getICCInstallPath() throws ICCException {
	return NativeInterface.CTX_getValue(xctx, 2);
    }
}
