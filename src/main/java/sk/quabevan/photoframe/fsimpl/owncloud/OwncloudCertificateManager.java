/*
 * Keeps a trust store of user-accepted server certificates in a file under the app's private files
 * directory and pushes its contents into the ownCloud library's networking state.
 * importCertificateDialog shows the certificate's subject, issuer and fingerprints; accepting it
 * appends the certificate to the file through load, add and save. Every save, including
 * clearKeyStore, then uses reflection on private static fields of NetworkUtils. It refills the
 * library's known-servers store from the file and sets its cached store and socket factory fields
 * to null.
 */
package sk.quabevan.photoframe.fsimpl.owncloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.owncloud.android.lib.common.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.MD5Kt;
import sk.quabevan.photoframe.App;
import sk.quabevan.photoframe.util.UtilsKt;

public class OwncloudCertificateManager {

    private static final Logger log = LoggerFactory.getLogger(OwncloudCertificateManager.class);

    private final Context context;

    @SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass")
    private static String LOCAL_TRUSTSTORE_FILENAME = "knownServers.bks";
    @SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass")
    private static String LOCAL_TRUSTSTORE_PASSWORD = "password";

    public OwncloudCertificateManager(Context context) {
        this.context = context;
    }

    private File getKeystoreFile() {
        return new File(context.getFilesDir(), LOCAL_TRUSTSTORE_FILENAME);
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore s = KeyStore.getInstance(KeyStore.getDefaultType());
        loadKeyStore(s);
        return s;
    }

    /**
     * Fills the given store in place, which lets invalidateOwnCloudClientSSL reuse the library's
     * own KeyStore object. A missing file, or any failure while reading it, yields an empty store
     * instead of an exception, so an unreadable file is effectively discarded on the next save.
     */
    private void loadKeyStore(KeyStore s) throws GeneralSecurityException, IOException {
        File ks = getKeystoreFile();
        if (ks.exists()) {
            try {
                InputStream in = new FileInputStream(ks);
                try {
                    s.load(in, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
                } finally {
                    UtilsKt.closeQuietly(in);
                }
                log.debug("known-servers store loaded from " + ks.getAbsolutePath() + ", " + s.size() + " key(s)");
                return;
            } catch (Throwable e) {
                log.error("Failed to load key store, creating new empty", e);
            }
        }
        // Loading with a null stream initialises an empty store; a KeyStore must be loaded before
        // it can be read or written.
        s.load(null, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
        log.debug("known-servers store missing at " + ks.getAbsolutePath() + ", created new with " + s.size() + " key(s)");
    }

    private void saveKeyStore(KeyStore s) throws GeneralSecurityException, IOException {
        File ks = getKeystoreFile();

        // FileOutputStream truncates the file, so the new store replaces whatever was saved
        // before.
        OutputStream out = new FileOutputStream(ks);
        try {
            s.store(out, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
        } finally {
            UtilsKt.closeQuietly(out);
        }

        log.debug("Saved known-servers store to " + ks + " with " + s.size() + " key(s)");

        // Re-syncs the library after every save so that it sees the new set of certificates.
        invalidateOwnCloudClientSSL();
    }

    private void registerCertificate(final X509Certificate cert) throws GeneralSecurityException, IOException {
        KeyStore s = loadKeyStore();
        // The alias is the entry count before insertion, so a store with 2 entries saves the new
        // certificate as "2". Importing the same certificate twice adds a second entry under a new
        // alias.
        s.setCertificateEntry(s.size() + "", cert);
        saveKeyStore(s);
    }

    public void clearKeyStore() throws GeneralSecurityException, IOException {
        // Saves a freshly initialised empty store, overwriting the file and re-syncing the
        // library.
        final KeyStore s = KeyStore.getInstance(KeyStore.getDefaultType());
        s.load(null, LOCAL_TRUSTSTORE_PASSWORD.toCharArray());
        saveKeyStore(s);
    }

    @SuppressLint("PrivateApi")
    private void invalidateOwnCloudClientSSL() throws GeneralSecurityException, IOException {
        NetworkUtils.registerAdvancedSslContext(true, context);
        Field f;
        try {
            // The fields are private statics looked up by name. If one is absent,
            // NoSuchFieldException is rethrown below as RuntimeException.
            f = NetworkUtils.class.getDeclaredField("mKnownServersStore");
            f.setAccessible(true);
            KeyStore store = (KeyStore) f.get(null);
            // Old entries are removed first so the reload leaves exactly the file's contents.
            // Collections.list copies the aliases before any are deleted.
            for (String oldCert : Collections.list(store.aliases())) {
                store.deleteEntry(oldCert);
            }
            loadKeyStore(store);
            log.debug("Current mKnownServersStore state: " + store.size() + " key(s)");

            NetworkUtils.registerAdvancedSslContext(false, context);

            // Setting the static store field and, below, the socket factory field to null drops
            // the library's cached references after the refresh.
            f.set(null, null);

            f = NetworkUtils.class.getDeclaredField("mAdvancedSslSocketFactory");
            f.setAccessible(true);
            f.set(null, null);

        } catch (Exception e) {
            // Any reflective or keystore failure surfaces as RuntimeException, even though
            // saveKeyStore has already written the file.
            throw new RuntimeException(e);
        }
    }

    public void importCertificateDialog(final X509Certificate cert) {
        StringBuilder sb = new StringBuilder();
        sb.append("Subject: ").append(cert.getSubjectX500Principal().getName()).append("\n");
        sb.append("Issuer: ").append(cert.getIssuerX500Principal().getName()).append("\n\n");

        // Each fingerprint is one line of colon-separated hex; an algorithm that fails is logged
        // and left out of the message.
        appendChecksum(sb, cert, "SHA-1");
        appendChecksum(sb, cert, "SHA-256");
        appendChecksum(sb, cert, "MD5");

        final AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(sb);
        b.setTitle("Import unverified certificate");
        b.setPositiveButton("Import", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // Runs on the Import click; success or failure is reported only by toast and
                    // nothing is rethrown.
                    registerCertificate(cert);
                    App.toast("Certificate imported successfully");
                } catch (Throwable e) {
                    log.error("Failed to import certificate", e);
                    App.toast("Failed to import certificate: " + e.getMessage());
                }
            }
        });
        b.setNegativeButton("Cancel", null);

        App.ui(new Runnable() {
            @Override
            public void run() {
                b.show().show();
            }
        });
    }

    private static void appendChecksum(final StringBuilder sb, final X509Certificate cert, final String alg) {
        try {
            sb.append(alg + " " + MD5Kt.toHex(MessageDigest.getInstance(alg).digest(cert.getEncoded()), ":") + "\n");
        } catch (Throwable e) {
            log.error("Failed to compute " + alg, e);
        }
    }
}
