/*
 * Drives CertManager.createCert and getCertInfo through CertTaskDriver against the shared gateway
 * test server. The cases are a first apply, a user cancel, an unreachable gateway, errors raised
 * by the gateway, and argument checks that fail before any task starts. Each test builds a plain
 * Activity and clears CertManager.initialized in setUp. Every case uses its own uid because the
 * gateway outlives single tests.
 */
package cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cert.model.CertStatus;

import gateway.TmcGatewayServer;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signing.KeyHolder;
import util.CertDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CertFlowTest {

    Activity activity;
    TmcGatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // a fresh app (and database) per test: init runs again
        CertManager.initialized = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gateway = CertTaskDriver.gateway();
    }

    /**
     * Queues the confirm answers and starts the task with vendor VENDOR01, leaving the other
     * optional arguments null. It then loops until the result arrives. With no answers queued,
     * every dialog gets OK.
     */
    CertTaskDriver createCert(String url, String uid, String serial, String authCode, Boolean... answers) throws Exception {
        CertTaskDriver driver = new CertTaskDriver().answer(answers);
        CertManager.createCert(activity, url, false, "VENDOR01", uid, serial, null, authCode, null, driver);
        return driver.await();
    }

    @Test
    public void firstApplyReturnsAndStoresTheIssuedCertificate() throws Exception {
        CertTaskDriver driver = createCert(gateway.getUrl(), "A100000001", null, CertTaskDriver.MAC_KEY, true);
        assertEquals("0000", driver.code);
        X509Certificate issued = gateway.getCurrent("A100000001").certificate;
        assertEquals(TmcGatewayServer.hexSerial(issued), driver.data.get("sn"));
        assertEquals("0", driver.data.get("certStatus"));
        // In this flow keyPwd comes back equal to the uid.
        assertEquals("A100000001", driver.data.get("keyPwd"));
        assertEquals(CertDateFormat.formatDate(issued.getNotAfter()), driver.data.get("nta"));

        Map<String, String> info = CertManager.getCertInfo(activity, "A100000001");
        assertEquals("0000", info.get("errCode"));
        assertEquals("A100000001", info.get("keyPwd"));
        assertEquals("0", info.get("certStatus"));
        assertEquals(CertDateFormat.format(issued.getNotBefore()), info.get("ntb"));
        assertEquals(CertDateFormat.format(issued.getNotAfter()), info.get("nta"));
        // Loading the stored keySet with the stored keyPwd shows that the persisted key belongs to
        // the issued certificate. The holder's hex serial must equal the gateway's serial, and
        // signing must return 0.
        KeyHolder holder = new KeyHolder();
        holder.setKeyInfo(info.get("keySet"), info.get("keyPwd"), "A100000001");
        assertEquals(issued.getSerialNumber(), new BigInteger(holder.getSn(), 16));
        assertEquals(0, holder.sign("text"));
    }

    @Test
    public void cancelUnreachableAndGatewayErrors() throws Exception {
        // A false answer declines the confirm dialog, so the gateway must hold nothing for this
        // user afterwards.
        CertTaskDriver cancelled = createCert(gateway.getUrl(), "A100000002", null, CertTaskDriver.MAC_KEY, false);
        assertEquals("5070", cancelled.code);
        assertEquals("40", cancelled.data.get("certStatus"));
        assertNull(gateway.getCurrent("A100000002"));

        // Binding to port 0 and then closing the socket leaves a local port with nothing
        // listening, so connections to closedUrl fail.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String closedUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/mgw/";
        socket.close();
        // (TmcService caches a user's OK status, so each case below takes its own user)
        CertTaskDriver unreachable = createCert(closedUrl, "A100000004", null, CertTaskDriver.MAC_KEY);
        assertEquals("5205", unreachable.code);
        // No answers are queued, so the driver clicks OK on the one dialog the unreachable case
        // shows.
        assertEquals(1, unreachable.dialogs);

        // a wrong auth code fails the agent's checkCode; an unknown serial fails QueryCert
        CertTaskDriver badMac = createCert(gateway.getUrl(), "A100000005", null, "wrong-key");
        assertEquals("5210", badMac.code);
        assertTrue(badMac.message, badMac.message.contains("GetFnStatus: 3004"));
        CertTaskDriver unknownSerial = createCert(gateway.getUrl(), "A100000006", "1ABCDEF012345678", CertTaskDriver.MAC_KEY);
        assertEquals("5209", unknownSerial.code);
        assertTrue(unknownSerial.message, unknownSerial.message.contains("QueryCert: 100"));
    }

    @Test
    public void missingParametersRunNoTask() throws Exception {
        String url = gateway.getUrl();
        // Each row holds the expected code, a context marker (null means no context), url, vendor,
        // uid and auth code, and each row breaks one argument. An empty auth code passes this
        // check in the other rows; only null gives 5304.
        String[][] cases = {
                {"5307", null, url, "V", "U", ""},
                {"5300", "ctx", "", "V", "U", ""},
                {"5300", "ctx", "no url", "V", "U", ""},
                {"5302", "ctx", url, "", "U", ""},
                {"5303", "ctx", url, "V", "", ""},
                {"5304", "ctx", url, "V", "U", null}};
        for (String[] c : cases) {
            CertTaskDriver driver = new CertTaskDriver();
            CertManager.createCert(c[1] == null ? null : activity, c[2], false, c[3], c[4], null, null, c[5], null, driver);
            // Idling the main looper lets any posted result reach the driver before the checks. No
            // data map comes with these codes.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], driver.code);
            assertNull(driver.data);
        }
        // A missing result handler cannot be reported through a callback, so it surfaces as an
        // exception.
        try {
            CertManager.createCert(activity, url, false, "V", "U", null, null, "", null, null);
            fail("no result handler");
        } catch (IllegalArgumentException expected) {
            assertEquals("缺少參數(resultHandler)", expected.getMessage());
        }
        // None of the rejected calls may have started the executor service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        assertEquals("5307", CertManager.getCertInfo(null, "U").get("errCode"));
        assertEquals("5303", CertManager.getCertInfo(activity, "").get("errCode"));
        Map<String, String> none = CertManager.getCertInfo(activity, "A100000003");
        assertEquals("5010", none.get("errCode"));
        assertNotNull(none.get("errMsg"));
        assertEquals(CertStatus.NOCERT, CertStatus.fromCode(0));
    }
}
