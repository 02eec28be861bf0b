/*
 * Runs BaseWebService against a local MockWebServer over HTTPS, the server's key loaded from
 * PayServer's key store with the password changeit. The first queued reply declares a charset the
 * runtime does not know, so reading it fails and SendPostAndProcess returns null. The second, a
 * plain reply, must then come back parsed, which shows the failed read did not keep the connection
 * taken.
 */
package ru.elsatra.PMCore.Network.Rest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.BaseResponse;
import stubs.server.PayServer;

/** The Apache HttpClient path (PMEngine's choice until init) against a server with the stand-in's certificate. */
@RunWith(RobolectricTestRunner.class)
public class BaseWebServiceTest {

    @Test
    public void replyThatCannotBeReadLeavesTheConnectionFreeForTheNextRequest() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(PayServer.KEY_STORE)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        // The second argument false turns off proxy tunnelling on the server.
        server.useHttps(tls.getSocketFactory(), false);
        // a charset this phone does not know: reading the entity fails
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"\"}")
                .setHeader("Content-Type", "application/json; charset=x-unknown"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"\"}"));
        // Port 0 lets the system choose a free port, read back through getPort for the URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        BaseWebService service = new BaseWebService("https://api-mobile-v6.service.example:" + server.getPort() + "/", null);

        // The request body is an empty object; only the reply decides the result.
        assertNull(service.SendPostAndProcess("get_user", new Object(), BaseResponse.class));
        assertNotNull(service.SendPostAndProcess("get_user", new Object(), BaseResponse.class));
        server.shutdown();
    }
}
