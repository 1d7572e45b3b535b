package com.veldetia.smpl.net.interceptor;

import com.veldetia.smpl.pojo.RegInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignatureInterceptorTest {

    @Test
    public void signsMethodPathAndSortedSmplHeadersWithTheRegKey() throws Exception {
        // The key is the UTF-8 bytes of the 64-character text, so 64 bytes. The regkey carries
        // them base64-encoded while the expected MAC uses the raw bytes, so the interceptor has to
        // decode the regkey.
        byte[] key = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        RegInfo regInfo = new RegInfo();
        regInfo.setRegid("REGID0123456789ABCDEFGHJ");
        regInfo.setRegkey(Base64.getEncoder().encodeToString(key));
        final Request[] sent = new Request[1];
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SignatureInterceptor(regInfo))
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) {
                        sent[0] = chain.request();
                        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                                .code(200).message("OK").body(ResponseBody.create(null, "{}")).build();
                    }
                })
                .build();

        // The query string and the Accept-Language header are included only to show they stay out
        // of the signature.
        client.newCall(new Request.Builder()
                .url("https://localhost:8443/api/smpl/smpl/sync?fullsync=true&version=0")
                .header("X-Smpl-Ver", "600")
                .header("Accept-Language", "en_US")
                .header("X-Smpl-Time", "2024-05-01T10:11:12.345Z")
                .header("X-Smpl-Msisdn", "01812345678")
                .build()).execute();

        // query and other headers are not signed; X-Smpl- headers in name order, X-Smpl-Id added
        String signed = "GET\n/api/smpl/smpl/sync\n"
                + "X-Smpl-Id:REGID0123456789ABCDEFGHJ\n"
                + "X-Smpl-Msisdn:01812345678\n"
                + "X-Smpl-Time:2024-05-01T10:11:12.345Z\n"
                + "X-Smpl-Ver:600\n";
        // The signature is computed independently over the string above and compared as "SMPL "
        // followed by the base64 HMAC-SHA256.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));

        assertEquals("REGID0123456789ABCDEFGHJ", sent[0].header("X-Smpl-Id"));
        assertEquals("SMPL " + expected, sent[0].header("Authorization"));
    }
}
