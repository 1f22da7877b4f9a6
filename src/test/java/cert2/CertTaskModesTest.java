/*
 * Runs CertTask directly through TaskExecutor in modes 3 and 4 instead of through createCert. Mode
 * 3 applies for a certificate and must show no dialog. Mode 4 reports userStatus: 01 for a user
 * holding a 365-day certificate, 02 for one issued with 20-day validity, and 03 for a user the
 * gateway never issued to.
 */
package cert2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import cert.CertManager;
import cert.CertTaskDriver;
import gateway.TmcGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class CertTaskModesTest {

    Activity activity;

    CertTaskDriver run(String uid, int mode) throws Exception {
        CertTaskDriver driver = new CertTaskDriver();
        TaskExecutor.execute(new CertTask(activity, CertTaskDriver.gateway().getUrl(), false, "VENDOR01", uid, null, null,
                CertTaskDriver.MAC_KEY, null, mode, driver));
        return driver.await();
    }

    @Test
    public void mode3AppliesWithoutDialogsAndMode4ReportsUserStatus() throws Exception {
        CertManager.initialized = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CertManager.init(activity);
        TmcGatewayServer gateway = CertTaskDriver.gateway();

        CertTaskDriver applied = run("M100000001", 3);
        assertEquals("0000", applied.code);
        assertEquals(0, applied.dialogs);
        assertNotNull(applied.data.get("keySet"));
        assertEquals(TmcGatewayServer.hexSerial(gateway.getCurrent("M100000001").certificate), applied.data.get("sn"));
        assertEquals("01", run("M100000001", 4).data.get("userStatus"));

        gateway.setValidityDays(20);
        try {
            assertEquals("0000", run("M100000002", 3).code);
        } finally {
            // The shared gateway goes back to 365 days even if the assertion throws, so later
            // tests get the normal validity.
            gateway.setValidityDays(365);
        }
        assertEquals("02", run("M100000002", 4).data.get("userStatus"));
        assertEquals("03", run("M100000003", 4).data.get("userStatus"));
    }
}
