package com.dranonia.carfaxforpolice;

import stubs.backend.BackendServer;

/**
 * The stand-in backend for a run: started once per Robolectric sandbox and Config pointed at it
 * (the "cfp.server" setting) before the app first reads Config. The run trusts the stand-in
 * Auth0 tenant's certificate; the app is not changed for it. Retrofit delivers callbacks on the
 * main thread only on a VM it knows as Android's, which Robolectric's host is not: the run names it.
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            System.setProperty("java.vm.name", "Dalvik");
            try {
                server = new BackendServer();
                System.setProperty(Config.SERVER_PROPERTY, server.start());
                server.auth0().trustInThisJvm();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
