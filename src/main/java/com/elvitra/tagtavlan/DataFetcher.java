/*
 * Fetches train, station, map and message data over HTTPS and parses the JSON replies into DTOs
 * with Moshi. Every request goes through execute, which first lets system properties redirect the
 * host. The GET fetchers use sslClient, which on older platforms adds an embedded root to the
 * trusted set. Announcement queries go through postTvRequest, which posts XML to a primary
 * endpoint and retries at a fallback endpoint on socket errors. After two fallback successes
 * within a minute it routes later calls straight to the fallback and remembers that in shared
 * preferences for a day.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;

/**
 * Only static members; both clients are built once when the class loads and shared by every call,
 * so settings changed in buildClient affect all requests.
 */
class DataFetcher {
    private static OkHttpClient client = null;
    /**
     * On newer platforms this is the very same object as client.
     */
    private static OkHttpClient sslClient = null;
    static {
        // The plain client uses only the platform trust store. It is used for primary-endpoint
        // posts in postTvRequest, whether they are tried first or as the retry.
        client = buildClient(false).build();
        // Older platforms get a client that also trusts the bundled root certificate
        sslClient = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ? buildClient(true).build() : client;
    }

    /**
     * Returns a builder, not a client, so the static block finishes it with build(). With the flag
     * set, the trusted roots are the embedded certificate plus the platform store. Any exception
     * while parsing or installing them is swallowed and a fresh builder is returned, so the result
     * then trusts only the platform store.
     */
    private static OkHttpClient.Builder buildClient(boolean withExplicitSslSettings) {
        OkHttpClient.Builder b = (new OkHttpClient()).newBuilder();

        if (withExplicitSslSettings) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                Certificate trustedRoot = certificateFactory.generateCertificate(
                        new ByteArrayInputStream(

                                ("-----BEGIN CERTIFICATE-----\n" +
                                        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                                        "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                                        "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                                        "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                                        "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                                        "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                                        "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                                        "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                                        "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                                        "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                                        "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                                        "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                                        "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                                        "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                                        "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                                        "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                                        "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                                        "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                                        "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                                        "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                                        "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                                        "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                                        "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                                        "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                                        "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                                        "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                                        "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                                        "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                                        "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                                        "-----END CERTIFICATE-----").getBytes("UTF-8")));

                // Adding the platform roots keeps every host that chains to a system root
                // verifiable; without it only the embedded root would be trusted.
                HandshakeCertificates handshakeCertificates = new HandshakeCertificates.Builder()
                        .addTrustedCertificate((X509Certificate)trustedRoot)
                        .addPlatformTrustedCertificates()
                        .build();

                // The socket factory and trust manager come from the same HandshakeCertificates,
                // so both apply the same roots.
                b.sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager());
            } catch (Exception ex) {
                Common.ignoreException(ex);
                b = (new OkHttpClient()).newBuilder();
            }
        }

        return b;
    }

    /**
     * Each value is URL-encoded, and advAtLoc is added only for a non-null loc. Like every GET
     * fetcher here, the body is parsed whatever the HTTP status, and fromJson may return null.
     */
    static TVDTO.Main fetchHistory(Context context, String num, String ymd, String loc) throws IOException {
        String url = loc == null ? ("https://service.example/history.json?id=" + URLEncoder.encode(num, "UTF-8") + "&date=" + URLEncoder.encode(ymd, "UTF-8")) : ("https://service.example/history.json?id=" + URLEncoder.encode(num, "UTF-8") + "&date=" + URLEncoder.encode(ymd, "UTF-8") + "&advAtLoc=" + URLEncoder.encode(loc, "UTF-8"));

        Request request = new Request.Builder().url(url).get().build();
        Response r = execute(sslClient, context, request);
        return new Moshi.Builder().build().adapter(TVDTO.Main.class).fromJson(r.body().string());
    }

    /**
     * subdomain is appended to the query unencoded; a transport failure from execute propagates as
     * IOException.
     */
    static TSDTO.Map fetchMap(Context context, String subdomain) throws IOException {
        Request request = new Request.Builder().url("https://service.example/map.json?lang=" + subdomain).get().build();
        Response r = execute(sslClient, context, request);
        return new Moshi.Builder().build().adapter(TSDTO.Map.class).fromJson(r.body().string());
    }

    static TSDTO.Msgs fetchMessages(Context context, String subdomain) throws IOException {
        Request request = new Request.Builder().url("https://service.example/msgs.json?lang=" + subdomain).get().build();
        Response r = execute(sslClient, context, request);
        return new Moshi.Builder().build().adapter(TSDTO.Msgs.class).fromJson(r.body().string());
    }

    /**
     * The stationSignature argument is sent as the loc query parameter.
     */
    static TVDTO.Main fetchStats(Context context, String num, String stationSignature) throws IOException {
        // Both values are encoded, so a space becomes + and a non-ASCII letter such as Ö becomes
        // %C3%96.
        String url = "https://service.example/stats.json?id=" + URLEncoder.encode(num, "UTF-8") + "&loc=" + URLEncoder.encode(stationSignature, "UTF-8");

        Request request = new Request.Builder().url(url).get().build();
        Response r = execute(sslClient, context, request);
        return new Moshi.Builder().build().adapter(TVDTO.Main.class).fromJson(r.body().string());
    }

    /**
     * A missing time is sent as the literal text null rather than omitted. num and technicalId go into the
     * URL unencoded, unlike actualDt and schedArrTime.
     */
    static TSDTO.Train fetchTrain(Context context, String num, String technicalId, Date actualDt, String schedArrTime) throws IOException {
        // Created per call in the default locale and time zone. After encoding, the space becomes
        // + and the colon %3A, so a time of 08:15 ends in +08%3A15.
        SimpleDateFormat ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String actualDtStr = actualDt != null ? URLEncoder.encode(ymdhm.format(actualDt), "UTF-8") : "null";
        String schedArrTimeStr = schedArrTime != null ? URLEncoder.encode(schedArrTime, "UTF-8") : "null";

        String url = "https://service.example/train.json?id=" + num + "&otn=" + technicalId + "&dateTime=" + actualDtStr + "&schedDate=" + schedArrTimeStr;

        Request request = new Request.Builder().url(url).get().build();
        Response r = execute(sslClient, context, request);
        return new Moshi.Builder().build().adapter(TSDTO.Train.class).fromJson(r.body().string());
    }

    static SJDTO.Main fetchSj(Context context, String num, Date ymd) {
        return null;
    }

    static SJDTO.Main fetchSjAlt(Context context, String num, Date ymd) {
        return null;
    }

    /**
     * Both shorter overloads end in fetchTvFull with rechecking and fallbackFirst set to false.
     */
    static TVDTO.Main fetchTv(Context context, String query, boolean ensureStationsLoaded) throws Exception {
        return fetchTvWithFlags(context, query, ensureStationsLoaded, false);
    }

    static TVDTO.Main fetchTvWithFlags(Context context, String query, boolean ensureStationsLoaded, boolean force) throws Exception {
        return fetchTvFull(context, query, ensureStationsLoaded, false, false);
    }

    /**
     * Errors from postTvRequest propagate unchanged. A parse failure becomes an IOException, while
     * a null DTO or an empty RESULT array becomes a plain Exception; both carry the same message.
     * Post-processing never fails the call.
     */
    static TVDTO.Main fetchTvFull(Context context, String query, boolean ensureStationsLoaded, boolean rechecking, boolean fallbackFirst) throws Exception {
        if (ensureStationsLoaded) {
            StationManager.instance().ensureLoaded(context);
        }

        TVDTO.Main tvDto = null;
        String json = postTvRequest(context, query, fallbackFirst);

        try {
            tvDto = new Moshi.Builder().build()
                    .adapter(TVDTO.Main.class)
                    .fromJson(json);
        } catch (IOException|JsonDataException ex) {
            // Moshi's syntax errors, which are IOExceptions, and its type mismatches, which are
            // not, are merged here into one IOException.
            throw new IOException("No/invalid response.");
        }

        // Requires at least one result; only RESULT[0] is processed below.
        if (tvDto == null || tvDto.RESPONSE == null || tvDto.RESPONSE.RESULT == null || tvDto.RESPONSE.RESULT.length < 1) {
            throw new Exception("No/invalid response.");
        }

        // The outer catch stops a failing announcement from aborting the fetch. Announcements
        // after it are left unprocessed, but the DTO is still returned.
        try {
            TVDTO.Result infoRes = tvDto.RESPONSE.RESULT[0];
            if (infoRes.TrainAnnouncement != null) {
                for (TVDTO.TrainAnnouncement infoAnn : infoRes.TrainAnnouncement) {
                    infoAnn.checkReplacement();
                    if (infoAnn.PlannedEstimatedTimeAtLocation != null && infoAnn.PlannedEstimatedTimeAtLocationIsValid && infoAnn.checkReplacement()) {
                        if (infoAnn.EstimatedTimeAtLocation == null && infoAnn.Canceled) {
                            // Canceled trains without an estimated time take the planned one
                            infoAnn.EstimatedTimeAtLocation = infoAnn.PlannedEstimatedTimeAtLocation;
                        } else {
                            // A null Deviation array throws here and is caught right below, so
                            // only that announcement is skipped.
                            try {
                                for (int idx = 0; idx < infoAnn.Deviation.length; idx++) {
                                    // Matching lowercases the text first, so the stem is found in
                                    // any case. Each matching entry gains a suffix with the
                                    // planned time as formatted by Common.formatDisplayTime.
                                    if (infoAnn.Deviation[idx].toLowerCase().contains("ersätt")) {
                                        infoAnn.Deviation[idx] = infoAnn.Deviation[idx] + " (planerad tid " + Common.formatDisplayTime(context.getResources(), infoAnn.PlannedEstimatedTimeAtLocation) + ")";
                                    }
                                }
                            } catch (Exception ex) {
                                Common.ignoreException(ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Common.ignoreException(ex);
        }

        return tvDto;
    }

    /**
     * Sends the same post as fetchTv with the primary endpoint first, but returns the reply text
     * unparsed and unchecked.
     */
    static String fetchTvRaw(Context context, String query) throws IOException {
        return postTvRequest(context, query, false);
    }

    /**
     * Once true it stays true for the rest of the process, since nothing here resets it. While it
     * is set, non-fallbackFirst posts skip the primary endpoint.
     */
    private static boolean cFailed = false;
    /**
     * Set after shared preferences were read without error; if reading threw, the read is tried
     * again on the next call.
     */
    private static boolean cFailChecked = false;
    /**
     * True once a future failure time is known to be stored, whether read or written here, so the
     * preference is written at most once per process.
     */
    private static boolean cFailSaved = false;
    /**
     * Epoch milliseconds of the last fallback success counted for detection; zero means none yet.
     */
    private static long lastCallMillis = 0;
    /**
     * Posts query as the XML body and returns the reply text whatever its status code.
     * Without fallbackFirst, the primary endpoint is tried first and a socket error moves the call to
     * the fallback. With fallbackFirst, the order is reversed and the stored failure is ignored.
     */
    static String postTvRequest(Context context, String query, boolean fallbackFirst) throws IOException {
        // A saved failure time still in the future sends requests straight to the fallback endpoint
        if (!cFailChecked && !cFailSaved && !fallbackFirst) {
            try {
                SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

                // Long.MIN_VALUE as the default makes a missing key compare as already past.
                long existingFail = preferences.getLong("cfailmillis", Long.MIN_VALUE);
                if (System.currentTimeMillis() < existingFail) {
                    cFailed = true;
                    cFailChecked = true;
                    cFailSaved = true;
                } else {
                    cFailChecked = true;
                }
            } catch (Exception ex) {
                Common.ignoreException(ex);
            }
        }

        RequestBody body = RequestBody.create(
                MediaType.parse("text/xml; charset=UTF-8"),
                query);

        Request request = new Request.Builder()
                .url(fallbackFirst ? "https://service.example/tv.json" : "https://api.trafikinfo.trafikverket.se/v2/data.json")
                .post(body)
                .build();

        Response response = null;
        boolean recentCall = false;
        // Only SocketTimeoutException and SocketException lead to the retry.
        // SocketTimeoutException is not a SocketException, so it needs its own catch. Other
        // IOExceptions, such as an unknown host, propagate to the caller.
        try {
            // Throwing reuses the catch and retry path, so a marked failure behaves exactly like a
            // refused connection.
            if (cFailed && !fallbackFirst) {
                throw new SocketException("cFail");
            }
            response = execute(fallbackFirst ? sslClient : client, context, request);
        } catch (java.net.SocketTimeoutException ex) {
            Common.ignoreException(ex);
        } catch (java.net.SocketException ex) {
            Common.ignoreException(ex);
        }

        // Connection failed
        if (response == null) {
            // Retry against the other endpoint
            if (Common.isNetworkConnected(context)) {
                request = new Request.Builder()
                        .url(fallbackFirst ? "https://api.trafikinfo.trafikverket.se/v2/data.json" : "https://service.example/tv.json")
                        .post(body)
                        .build();
                // An IOException from the retry propagates, and a reply with any status is
                // accepted as the response.
                response = execute(fallbackFirst ? client : sslClient, context, request);
                // Only a 200 from the fallback counts toward marking the primary endpoint failed,
                // and only for non-fallbackFirst posts made before it is marked.
                if (!cFailed && response.code() == 200 && !fallbackFirst) {
                    // Example: a counted success at 1 000 000 ms and this one at 1 030 000 ms
                    // differ by 30 000, under 60 000, so recentCall is true. The very first
                    // success sees lastCall 0, only records its time and leaves recentCall false.
                    long lastCall = lastCallMillis;
                    long thisCall = lastCallMillis = System.currentTimeMillis();
                    recentCall = lastCall > 0 && thisCall > 0 && (thisCall - lastCall) < 60000;
                }
            }
        }

        // Still null only when no network was reported, because the retry was then skipped.
        if (response == null)
            throw new IOException("No network");
        // The body is read before any failure marking, so a read error leaves the marking state
        // untouched.
        String result = response.body().string();
        // Two fallback successes within a minute mark the primary endpoint as failed for a day
        if (recentCall) {
            // Set even if saving below fails, so this process keeps using the fallback.
            cFailed = true;

            if (!cFailSaved) {
                try {
                    // 24 * 60 * 60 * 1000 = 86 400 000 fits in an int, so the product does not
                    // overflow before being added to the long time.
                    Date cFailDate = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);

                    SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    preferences.edit()
                            .putLong("cfailmillis", cFailDate.getTime())
                            .apply();
                } catch (Exception ex) {
                    Common.ignoreException(ex);
                } finally {
                    // Placed in finally so that a write that threw is never retried in this
                    // process.
                    cFailSaved = true;
                }
            }
        }
        return result;
    }

    private static Response execute(OkHttpClient clientIn, Context context, Request request) throws IOException {
        // Every GET and POST passes through here, so the host override in address applies to both
        // endpoints.
        request = request.newBuilder().url(address(request.url().toString())).build();
        return clientIn.newCall(request).execute();
    }

    /**
     * The system properties tagtavlan.api.url and tagtavlan.service.url, when set (e.g.
     * http://127.0.0.1:8080), replace the scheme and host of the API and service addresses.
     */
    private static String address(String url) {
        // Only the scheme and host prefix is cut, so path and query survive. With the service
        // property set, /map.json?lang=sv is appended directly after its value; a trailing slash
        // in that value would give a double slash.
        String api = System.getProperty("tagtavlan.api.url");
        String service = System.getProperty("tagtavlan.service.url");
        // The slash in the prefix check means only URLs with a path after the host are rewritten.
        // Both properties are read again on each call.
        if (api != null && url.startsWith("https://api.trafikinfo.trafikverket.se/"))
            return api + url.substring("https://api.trafikinfo.trafikverket.se".length());
        if (service != null && url.startsWith("https://service.example/"))
            return service + url.substring("https://service.example".length());
        return url;
    }
}
