package crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

import android.os.Build;
import android.os.Process;

/**
 * Fixes for the default PRNG on Android 4.1 to 4.3 (API 16 to 18), whose output was not
 * properly seeded: OpenSSL's PRNG is seeded from /dev/urandom and a SecureRandom that reads
 * /dev/urandom becomes the highest-priority provider. Other versions are left untouched.
 */
public final class PrngFixes {

    private static final int JELLY_BEAN = 16;
    private static final int JELLY_BEAN_MR2 = 18;

    private static final File URANDOM_FILE = new File("/dev/urandom");

    private PrngFixes() {
    }

    /**
     * Throws SecurityException when a fix is needed and cannot be applied.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT < JELLY_BEAN || Build.VERSION.SDK_INT > JELLY_BEAN_MR2) {
            return;
        }
        applyOpenSslFix();
        installLinuxPrngSecureRandom();
    }

    private static void applyOpenSslFix() {
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) generateSeed());
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM_FILE.getPath(), 1024L);
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    private static void installLinuxPrngSecureRandom() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length < 1 || !LinuxPrngProvider.class.equals(providers[0].getClass())) {
            Security.insertProviderAt(new LinuxPrngProvider(), 1);
        }
        if (!LinuxPrngProvider.class.equals(new SecureRandom().getProvider().getClass())) {
            throw new SecurityException("new SecureRandom() backed by wrong Provider");
        }
    }

    /**
     * Mixes the time, the process ids and the build fingerprint into the seed for OpenSSL.
     */
    private static byte[] generateSeed() throws IOException {
        ByteArrayOutputStream seedBuffer = new ByteArrayOutputStream();
        DataOutputStream seedOut = new DataOutputStream(seedBuffer);
        seedOut.writeLong(System.currentTimeMillis());
        seedOut.writeLong(System.nanoTime());
        seedOut.writeInt(Process.myPid());
        seedOut.writeInt(Process.myUid());
        seedOut.write(String.valueOf(Build.FINGERPRINT).getBytes("UTF-8"));
        seedOut.close();
        return seedBuffer.toByteArray();
    }

    @SuppressWarnings("serial")
    private static class LinuxPrngProvider extends Provider {

        LinuxPrngProvider() {
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            put("SecureRandom.SHA1PRNG", LinuxPrngSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Reads its output from /dev/urandom; a seed given to it is written there and so mixed into
     * the kernel's pool rather than replacing it.
     */
    @SuppressWarnings("serial")
    public static class LinuxPrngSecureRandom extends SecureRandomSpi {

        private static final Object LOCK = new Object();
        private static DataInputStream urandomIn;
        private static OutputStream urandomOut;

        @Override
        protected void engineSetSeed(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (urandomOut == null) {
                        urandomOut = new FileOutputStream(URANDOM_FILE);
                    }
                    urandomOut.write(bytes);
                    urandomOut.flush();
                }
            } catch (IOException e) {
                // Writing the seed is optional: the kernel's pool stays seeded without it.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (urandomIn == null) {
                        urandomIn = new DataInputStream(new FileInputStream(URANDOM_FILE));
                    }
                    urandomIn.readFully(bytes);
                }
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
