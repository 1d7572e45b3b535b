/*
 * Declares the SMPL server's REST calls for Retrofit, which builds an implementation from the
 * annotations; each method returns a Call that runs only when executed or enqueued. Every path
 * begins with PATH, so every method takes a productId, and the interceptors key off these paths:
 * responses to "/purchase/" are timed for clock skew and the two upload paths are gzipped. Header
 * parameters named X-Smpl-, such as the msisdn, are signed along with the headers that the
 * interceptors add.
 */
package com.veldetia.smpl.net.restapi;

import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.PokeObj;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.TeCHash;
import com.veldetia.smpl.pojo.UselessEmptyPojo;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST operations of the SMPL server.
 */
public interface RequestAPI {

    /**
     * Each prereg path takes the same body type as its registered counterpart: ClientEvents for
     * /event and /revent, and a raw RequestBody for the two uploads.
     */
    String EVENT_ENDPOINT = "/event";
    String PREREG_EVENT_ENDPOINT = "/revent";
    /**
     * LogUploadInterceptor matches these two paths by substring, so renaming either one stops its
     * body from being compressed.
     */
    String UPLOAD_ENDPOINT = "/logupload";
    String PREREG_UPLOAD_ENDPOINT = "/rlogupload";
    /**
     * Both registration phases post to this same path; they differ in body, in response type and
     * in the referrercode query.
     */
    String REGISTER_ENDPOINT = "/register";

    /**
     * sync sends version as a primitive int, so it is always in the query, while a null fullSync
     * or hash is left out, because Retrofit omits null query values.
     */
    String SYNC_ENDPOINT = "/sync";
    String DEVICE_INFO_ENDPOINT = "/deviceinfo";
    String RESET_ENDPOINT = "/reset";
    String REFERRER_UPDATE_ENDPOINT = "/referrer/{referrercode}";

    /**
     * poke, tecHashUpdate and referrerUpdate carry their value in the path and post an empty
     * UselessEmptyPojo as the body.
     */
    String POKE_UPDATE_ENDPOINT = "/poke/{pokeId}";
    /**
     * topUp also sends a validation query next to the {code} path value.
     */
    String TOP_UP_ENDPOINT = "/topup/{code}";

    /**
     * ClockSkewInterceptor measures only responses whose path contains "/purchase/", which this
     * endpoint produces once {id} is filled.
     */
    String PURCHASE_ENDPOINT = "/purchase/{id}";

    String SHARE_ENDPOINT = "/sharecode";
    String TEC_HASH_UPDATE_ENDPOINT = "/tc/{tchash}";

    /**
     * unRegister is the only DELETE; reset's skipTrial and purchase's redeem are Boolean objects,
     * so passing null leaves that query out.
     */
    String UNREG_ENDPOINT = "/unregister";
    String BALANCE_ENDPOINT = "/balance";
    /**
     * Fetching the hash is a GET on /tchash, while updating it posts to /tc/{tchash}.
     */
    String TEC_HASH_ENDPOINT = "/tchash";
    String HISTORY_ENDPOINT = "/history";

    /**
     * With no leading slash, Retrofit resolves these paths against the base URL's own path;
     * {productId} is filled in afterwards, so productId "p1" with EVENT_ENDPOINT gives
     * api/smpl/p1/event.
     */
    String PATH = "api/smpl" + "/{productId}";

    /**
     * Preregister event
     */
    @POST(PATH + PREREG_EVENT_ENDPOINT)
    Call<UselessEmptyPojo> preRegReport(
        @Path("productId") String productId,
        @Body ClientEvents clientEvents
    );

    /**
     * Preregister upload
     */
    @POST(PATH + PREREG_UPLOAD_ENDPOINT)
    Call<UselessEmptyPojo> preRegUpload(
        @Path("productId") String productId,
        @Body RequestBody payload
    );

    /**
     * Register phase 1
     */
    @POST(PATH + REGISTER_ENDPOINT)
    Call<UselessEmptyPojo> registerPhaseOne(
        @Path("productId") String productId,
        @Body DeviceInfo deviceInfo,
        @Header("X-Smpl-Msisdn") String msisdn
    );

    /**
     * Register phase 2
     */
    @POST(PATH + REGISTER_ENDPOINT)
    Call<RegisterPhaseTwoResponse> registerPhaseTwo(
        @Path("productId") String productId,
        @Body UselessEmptyPojo body,
        @Header("X-Smpl-Msisdn") String msisdn,
        @Query("referrercode") String referrer
    );

    /**
     * Unregister the device
     */
    @DELETE(PATH + UNREG_ENDPOINT)
    Call<UselessEmptyPojo> unRegister(
        @Path("productId") String productId
    );

    /**
     * Balance check
     */
    @GET(PATH + BALANCE_ENDPOINT)
    Call<Balance> balance(
        @Path("productId") String productId
    );

    /**
     * Balance top-up
     */
    @POST(PATH + TOP_UP_ENDPOINT)
    Call<Balance> topUp(
        @Path("productId") String productId,
        @Body MetaInfo metaInfo,
        @Path("code") String code,
        @Query("validation") String validation
    );

    /**
     * Device info change
     */
    @POST(PATH + DEVICE_INFO_ENDPOINT)
    Call<UselessEmptyPojo> deviceInfoUpdate(
        @Path("productId") String productId,
        @Body DeviceInfo deviceInfo
    );

    /**
     * Tec Hash Update
     */
    @POST(PATH + TEC_HASH_UPDATE_ENDPOINT)
    Call<UselessEmptyPojo> tecHashUpdate(
        @Path("productId") String productId,
        @Path("tchash") String tecHash,
        @Body UselessEmptyPojo body
    );

    /**
     * Sync content
     */
    @GET(PATH + SYNC_ENDPOINT)
    Call<SyncInfo> sync(
        @Path("productId") String productId,
        @Query("fullsync") Boolean fullSync,
        @Query("version") int version,
        @Query("hash") String hash
    );

    /**
     * Update referrer code
     */
    @POST(PATH + REFERRER_UPDATE_ENDPOINT)
    Call<UselessEmptyPojo> referrerUpdate(
        @Path("productId") String productId,
        @Path("referrercode") String referrercode,
        @Body UselessEmptyPojo body
    );

    /**
     * Event report
     */
    @POST(PATH + EVENT_ENDPOINT)
    Call<UselessEmptyPojo> report(
        @Path("productId") String productId,
        @Body ClientEvents clientEvents
    );

    /**
     * Log upload
     */
    @POST(PATH + UPLOAD_ENDPOINT)
    Call<UselessEmptyPojo> upload(
        @Path("productId") String productId,
        @Body RequestBody payload
    );

    /**
     * Ask backend to reset us
     */
    @GET(PATH + RESET_ENDPOINT)
    Call<UselessEmptyPojo> reset(
        @Path("productId") String productId,
        @Query("skiptrial") Boolean skipTrial
    );

    /**
     * Fetch the TeC hash
     */
    @GET(PATH + TEC_HASH_ENDPOINT)
    Call<TeCHash> tecHash(
        @Path("productId") String productId
    );

    /**
     * Purchase a packet
     */
    @POST(PATH + PURCHASE_ENDPOINT)
    Call<SyncInfo> purchase(
        @Path("productId") String productId,
        @Body MetaInfo metaInfo,
        @Path("id") String packetId,
        @Query("redeem") Boolean redeem
    );

    /**
     * Poke update
     */
    @POST(PATH + POKE_UPDATE_ENDPOINT)
    Call<PokeObj> poke(
        @Path("productId") String productId,
        @Path("pokeId") String pokeId,
        @Body UselessEmptyPojo body
    );

    /**
     * Get a share code from the server
     */
    @GET(PATH + SHARE_ENDPOINT)
    Call<ShareCode> share(
        @Path("productId") String productId
    );

    /**
     * Packet history
     */
    @GET(PATH + HISTORY_ENDPOINT)
    Call<HistoryPackets> history(
        @Path("productId") String productId
    );
}
