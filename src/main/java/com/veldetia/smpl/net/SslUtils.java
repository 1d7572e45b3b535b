/*
 * Builds TLS trust material that trusts only the certificates in one bundled raw resource. Both
 * package methods call createTrustManagerFactory, which loads the resource into a fresh key store
 * on every call. Any failure is printed, posted on the default EventBus as ErrorInfo with the
 * current thread's name, and turned into a null return.
 */
package com.veldetia.smpl.net;

import android.content.Context;
import android.content.res.Resources;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.InteractionModels;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class SslUtils {

    /**
     * Returns null when the trust manager factory could not be built or TLS setup fails, so
     * callers must handle null.
     */
    static SSLSocketFactory createSslSocketFactory(Context context) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            TrustManagerFactory trustManagerFactory = createTrustManagerFactory(context);

            if (trustManagerFactory != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and null randomness
                // uses the default source.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
        }

        return sslSocketFactory;
    }

    /**
     * Returns the single X509 trust manager. It returns null if building fails or if the factory
     * yields anything other than exactly one X509TrustManager.
     */
    static X509TrustManager createX509TrustManager(Context context) {
        try {
            TrustManagerFactory trustManagerFactory = createTrustManagerFactory(context);

            if (trustManagerFactory != null) {
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Double check that there is only one
                if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                    return (X509TrustManager) trustManagers[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
        }
        return null;
    }

    private static TrustManagerFactory createTrustManagerFactory(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        TrustManagerFactory trustManagerFactory = null;
        try {
            InputStream caInput = resources.openRawResource(R.raw.ctrl);
            InputStream caInputBuffered = new BufferedInputStream(caInput);

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null sets up an empty store, and entries cannot be added before a load.
            keyStore.load(null, null);

            Collection<? extends Certificate> certificateCollection =
                CertificateFactory.getInstance("X.509").generateCertificates(caInputBuffered);
            int index = 0;
            for (Certificate certificate : certificateCollection) {
                // The pre-increment makes aliases start at 1: a resource with two certificates
                // yields ca1 and ca2.
                keyStore.setCertificateEntry("ca" + (++index), certificate);
            }
            caInputBuffered.close();

            // Create a TrustManager that trusts the CAs in our KeyStore
            trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The resulting trust managers use the certificates stored above as their trust
            // anchors instead of the system's.
            trustManagerFactory.init(keyStore);
        } catch (Exception e) {
            e.printStackTrace();
            org.greenrobot.eventbus.EventBus.getDefault().post(new InteractionModels.ErrorInfo(Thread.currentThread().getName(), e));
            // Reset so that a factory created before a later step failed is not returned.
            trustManagerFactory = null;
        }

        return trustManagerFactory;
    }
}
