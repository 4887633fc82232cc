/*
 * Gives each test a freshly started StubServer and a reset ServerDataManager, and stops the server
 * afterwards.
 */
package biz.telderia.buildminecraft;

import biz.telderia.buildminecraft.server.StubServer;

import org.junit.rules.ExternalResource;

/** A fresh stand-in server for each test, and a fresh ServerDataManager for the fresh app. */
public class ServerRule extends ExternalResource {
    /**
     * Package-private so tests can reach the stub's gallery and request counters, and replace it
     * after stopping it.
     */
    StubServer stub;

    @Override
    protected void before() throws Exception {
        // The singleton is cleared so the next getInstance builds one for this test's new
        // Application, instead of keeping one tied to an earlier test.
        ServerDataManager.instance = null;
        stub = StubServer.start();
    }

    @Override
    protected void after() {
        stub.stop();
    }
}
