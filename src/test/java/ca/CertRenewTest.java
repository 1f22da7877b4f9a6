/*
 * Checks certificate renewal end to end against the gateway test server. A certificate is first
 * issued with 20-day validity. createCert is then called again with the stored serial and a
 * SignCallback for the same uid, and the user confirms. The gateway must record the new
 * certificate as renewed from the old serial, and getCertInfo must then return the new
 * certificate's dates. The validity goes back to 365 in a finally block because the gateway is one
 * static server shared by every test class.
 */
package ca;

import static org.junit.Assert.assertEquals;

import cert.CertManager;
import cert.CertTaskDriver;
import com.lorvino.rhPortal.RHPortal;
import gateway.TmcGatewayServer;

import java.math.BigInteger;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.CertDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CertRenewTest {

    @Test
    public void expiringCertificateIsRenewedWithTheOldKeySigningTheCsr() throws Exception {
        CertManager.initialized = false;
        RHPortal portal = Robolectric.buildActivity(RHPortal.class).setup().get();
        TmcGatewayServer gateway = CertTaskDriver.gateway();
        String url = gateway.getUrl();
        String uid = "R100000001";

        gateway.setValidityDays(20);
        CertTaskDriver first = new CertTaskDriver();
        try {
            CertManager.createCert(portal, url, false, "VENDOR01", uid, null, null, CertTaskDriver.MAC_KEY, null, first);
            first.await();
        } finally {
            gateway.setValidityDays(365);
        }
        // The first issue must succeed, or the renewal step has no serial to pass.
        assertEquals("0000", first.code);
        String oldSn = first.data.get("sn");
        // certificates carry whole seconds: the renewed one must start later, as getCertInfo takes the newest
        Thread.sleep(1100);

        // the stored certificate's serial, reported as expiring (31) by QueryCert; the user confirms
        CertTaskDriver renew = new CertTaskDriver().answer(true);
        CertManager.createCert(portal, url, false, "VENDOR01", uid, oldSn, null, CertTaskDriver.MAC_KEY,
                portal.getCaManager().new SignCallback(uid), renew);
        renew.await();
        assertEquals(renew.message, "0000", renew.code);
        TmcGatewayServer.IssuedCert current = gateway.getCurrent(uid);
        // The stored serial is a hex string, so it is parsed with radix 16 before it is compared
        // with the BigInteger the gateway recorded.
        assertEquals(new BigInteger(oldSn, 16), current.renewedFrom);
        assertEquals(TmcGatewayServer.hexSerial(current.certificate), renew.data.get("sn"));
        assertEquals("0", renew.data.get("certStatus"));

        Map<String, String> info = CertManager.getCertInfo(portal, uid);
        assertEquals("0000", info.get("errCode"));
        assertEquals(CertDateFormat.format(current.certificate.getNotAfter()), info.get("nta"));
    }
}
