/*
 * The steps depend on each other in order: the import consumes the temporary key saved earlier,
 * and the later queries and lookups rely on the id the import gives the Cert. The final reads go
 * through a second store instance.
 */
package app.certstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import cert.CertManager;
import cert.model.CacheMode;
import cert.model.CertStatus;
import cert.model.TwidKind;
import cert2.CertTask;
import cert2.DeviceConfig;
import entity.Cert;
import entity.CertEntityEditor;
import entity.Link;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The certificate database as the certificate flow uses it: the default web row, a temporary key
 * found by its key id, the certificate stored with it, activated, and found back by user id, by
 * serial number and by issuer and serial number.
 */
@RunWith(RobolectricTestRunner.class)
public class CertDatabase2Test {

    static final String UID = "A123456789";
    static final String KEY_ID = "k3y1d";
    static final String ISSUER = "C=TW,O=Stand-in CA,CN=Stand-in Issuing CA";

    @Test
    public void storesAndFindsCertificateTheWayTheFlowDoes() {
        Context context = RuntimeEnvironment.getApplication();
        // load must come before getInstance, which returns the loaded config.
        DeviceConfig.load(context);
        DeviceConfig config = DeviceConfig.getInstance();
        // Creates the default web row that store.find then looks up by web serial.
        CertManager.insertDefaultWebData(context);

        CertDatabase2 store = new CertDatabase2(context);
        Link web = store.find(config.getWebSn());
        assertEquals(config.getComNo(), web.comNo);

        CertEntityEditor key = new CertEntityEditor();
        key.setWebSn(config.getWebSn());
        key.setComNo(config.getComNo());
        key.setUid(UID);
        key.setCacheMode(CacheMode.REMEMBER);
        key.setFlagged(true);
        key.setPin(UID);
        key.setCsr("csr-text");
        key.setPublicKey("key-text");
        key.setKeyId(KEY_ID);
        store.save(key);

        // A null key id matches the saved key; a different key id matches nothing.
        assertNotNull(store.getTempKey(config.getWebSn(), config.getComNo(), UID, null));
        assertNull(store.getTempKey(config.getWebSn(), config.getComNo(), UID, "other"));
        CertEntityEditor found = store.getTempKey(config.getWebSn(), config.getComNo(), UID, KEY_ID);
        // The text saved with setPublicKey is expected back from getPrivateKey.
        assertEquals("key-text", found.getPrivateKey());
        assertEquals("csr-text", found.getCsr());
        assertEquals(UID, found.getPin());

        Cert cert = new Cert();
        cert.setStatus(CertStatus.APPLIED.getCode());
        // Later setters replace earlier ones: the key set and keyPwd that reach the store are the
        // ones set last, as the checks after reopening confirm.
        cert.setKeySet(null);
        cert.setWebSn(config.getWebSn());
        cert.setTwidKind(TwidKind.OTHER);
        cert.setAgent(false);
        cert.setCacheMode(CacheMode.REMEMBER);
        cert.setPinned(true);
        cert.setKeyPwd(UID);
        cert.setSerialNo("0A1B2C");
        cert.setCommonName(UID);
        cert.setIssuer(ISSUER);
        cert.setSubject("C=TW,CN=" + UID);
        cert.setNotBefore(new Date(1700000000000L));
        cert.setNotAfter(new Date(1800000000000L));
        cert.setIssuerSubject(ISSUER + "^C=TW");
        cert.setKeySet("key-set-under-key-id");
        cert.setCertBytes(new byte[] { 48, 3 });
        // keyPwd ends up as the temporary key's id, not the user id set before.
        cert.setKeyPwd(found.getKeyId());
        assertTrue(store.importCert(cert, found));
        assertNull("the temporary key is used up", store.getTempKey(config.getWebSn(), config.getComNo(), UID, KEY_ID));

        // cert.getId() is read after importCert, so the import is expected to assign the id.
        assertEquals(Collections.singletonList(cert.getId()), store.queryIds(config.getComNo(), UID, CertStatus.APPLIED));
        assertTrue(store.queryIds(config.getComNo(), UID, CertStatus.ACTIVE).isEmpty());
        // The two-argument query, with another company, finds nothing for the same user.
        assertTrue(store.queryIds("other-company", UID).isEmpty());
        assertTrue(store.updateState(cert.getId(), CertStatus.ACTIVE));
        assertEquals(Collections.singletonList(cert.getId()), store.queryIds(config.getComNo(), UID, CertStatus.ACTIVE));

        // Found by serial number alone, through a CertSerialRef.
        assertEquals(cert.getId(), (long) store.getCertId(new CertTask.CertSerialRef("0A1B2C")));
        Cert loaded = store.load(cert.getId());
        // A loaded Cert resolves back to its own id.
        assertEquals(cert.getId(), (long) store.getCertId(loaded));
        try {
            // An unknown serial throws StoreException instead of returning a null id.
            store.getCertId(new CertTask.CertSerialRef("FFFF"));
            fail("unknown serial found");
        } catch (StoreException expected) {
        }
        store.clear();

        // Read through a fresh CertDatabase2 after clear() on the first, so these checks see what
        // the new instance loads.
        Cert reopened = new CertDatabase2(context).load(cert.getId());
        assertEquals(CertStatus.ACTIVE.getCode(), reopened.getStatus());
        assertEquals("key-set-under-key-id", reopened.getKeySet());
        assertEquals(KEY_ID, reopened.getKeyPwd());
        assertEquals("0A1B2C", reopened.getSerialNo());
        // Dates come back equal to the millisecond.
        assertEquals(new Date(1700000000000L), reopened.getNotBefore());
        assertEquals(new Date(1800000000000L), reopened.getNotAfter());
    }
}
