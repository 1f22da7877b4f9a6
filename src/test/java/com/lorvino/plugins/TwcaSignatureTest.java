/*
 * Exercises twcaSignature the way a page reaches it, by feeding Cordova prompt-bridge messages to
 * the web chrome client. startCAOperation runs first, so the certificate flow stores a key set for
 * S100000001. The same text is then signed with the P7 and RAW methods, and each result is checked
 * against the certificate the gateway issued. A uid with no stored key set must fail to load its
 * key file.
 */
package com.lorvino.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import cert.CertManager;
import cert.CertTaskDriver;
import com.lorvino.rhPortal.RHPortal;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import signing.TestCerts;

/** twcaSignature as a page calls it, on the key set the certificate flow stored. */
@RunWith(RobolectricTestRunner.class)
public class TwcaSignatureTest {

    RHPortal portal;
    String secret;

    /**
     * Sends one prompt through the WebView's chrome client and returns the string the bridge sets
     * as the prompt result, which the JsPromptResult receiver captures.
     */
    String prompt(String message, String defaultValue) {
        WebView view = (WebView) portal.getCordovaWebView().getView();
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
        return answer[0];
    }

    /**
     * The request JSON is sent as the only element of an array argument. The exec reply is joined
     * to the messages a following poll returns, and the text from the first brace to the last is
     * parsed as the result object.
     */
    JSONObject sign(String idno, String method, String text) throws Exception {
        String request = new JSONObject().put("seqno", "1").put("idno", idno).put("method", method).put("tosign", text).toString();
        String sent = prompt(new org.json.JSONArray().put(request).toString(), "gap:[" + secret + ",\"WebViewPlugin\",\"twcaSignature\",\"cb1\"]");
        shadowOf(Looper.getMainLooper()).idle();
        String messages = sent + prompt("0", "gap_poll:" + secret);
        return new JSONObject(messages.substring(messages.indexOf('{'), messages.lastIndexOf('}') + 1));
    }

    @Test
    public void signsWithTheKeySetThatStartCaOperationStored() throws Exception {
        CertManager.initialized = false;
        portal = Robolectric.buildActivity(RHPortal.class).setup().get();
        // gap_init returns the bridge secret that every later gap and gap_poll prompt must carry.
        secret = prompt("", "gap_init:0");
        String url = CertTaskDriver.gateway().getUrl();
        // startCAOperation: auth code, uid, query before issue, gateway URL, vendor id; the user confirms the apply
        String args = new org.json.JSONArray().put(CertTaskDriver.MAC_KEY).put("S100000001").put(false).put(url).put("VENDOR01").toString();
        final String[] replies = {prompt(args, "gap:[" + secret + ",\"WebViewPlugin\",\"startCAOperation\",\"cb0\"]")};
        // The empty driver is used only for its loop, which runs the looper, the service and the
        // dialog answers. Polling stops once a reply for cb0 starts with S01.
        new CertTaskDriver().await(() -> (replies[0] += prompt("0", "gap_poll:" + secret)).contains("S01 cb0 "));
        X509Certificate cert = CertTaskDriver.gateway().getCurrent("S100000001").certificate;
        String text = "轉帳 100";

        JSONObject p7 = sign("S100000001", "P7", text);
        assertEquals("0000", p7.getString("code"));
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), p7.getString("sn"));
        assertEquals(text, new String(Base64.decode(p7.getString("base64")), StandardCharsets.UTF_8));
        // P7 wraps the text in CMS signed data, so both the content and the signer are checked
        // against the issued certificate.
        CMSSignedData cms = new CMSSignedData(Base64.decode(p7.getString("signed")));
        assertEquals(text, new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
        assertTrue(cms.getSignerInfos().getSigners().iterator().next().verify(TestCerts.verifier(new JcaX509CertificateHolder(cert))));

        JSONObject raw = sign("S100000001", "RAW", text);
        // RAW returns a bare SHA1withRSA signature over the UTF-8 bytes of the text.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(raw.getString("signed"))));

        JSONObject none = sign("S100000009", "P7", text);
        assertEquals("32771", none.getString("code"));
        assertEquals("簽章失敗：載入金鑰檔失敗", none.getString("desc"));
    }
}
