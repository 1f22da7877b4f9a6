/*
 * Implements CertGateway over a native library wrapper. The constructor loads the library and
 * throws on a non-zero code. Each operation calls a native function, treats a non-zero return as
 * failure carrying that code, and then reads its result from the wrapper's getOutput or
 * getPublicKey. Because results come from the wrapper rather than from the return value, each read
 * must directly follow its own call on the same instance.
 */
package pki.cert;

import android.content.Context;

import crypto.CryptoException;
import lib.NativeLib;

public class NativeCertGateway implements CertGateway {
    public NativeLib lib;

    public NativeCertGateway(Context context) {
        lib = new NativeLib();
        int rc = lib.load(context);
        if (rc != 0) {
            throw new RuntimeException("twca lib Load 失敗: " + rc);
        }
    }

    @Override
    public CsrResult makeCsr(int bits, String commonName, String pin) throws CryptoException {
        if (lib == null) throw new IllegalStateException("twca lib 未初始化");
        // The native side is given a full subject name, so the common name "Ann" is sent as
        // "CN=Ann".
        int rv = lib.makeCsr(bits, "CN=" + commonName, pin);
        if (rv != 0) {
            throw new CryptoException("twca lib MakeCSR 失敗", rv);
        }
        final CsrResult r = new CsrResult();
        r.setPublicKey(lib.getPublicKey());
        r.setCsr(lib.getOutput());
        return r;
    }

    @Override
    public String importCert(String privateKey, String cert, String pin)
            throws CryptoException {
        if (lib == null) throw new IllegalStateException("twca lib 未初始化");
        // The native argument order differs from this method's: pin comes before cert.
        int r = lib.importCert(privateKey, pin, cert, 4096);
        if (r != 0) {
            throw new CryptoException("twca lib ImportCert 失敗", r);
        }
        return lib.getOutput();
    }

    @Override
    public String changePin(String keySet, String pin, String newPin) throws CryptoException {
        if (lib == null) throw new IllegalStateException("twca lib 未初始化");
        int result = lib.changePin(keySet, pin, newPin);
        if (result == 0) {
            return lib.getOutput();
        } else if (result == 0x700F) {
            return keySet;
        } else {
            throw new CryptoException("twca lib ChangePIN 失敗", result);
        }

    }
}
