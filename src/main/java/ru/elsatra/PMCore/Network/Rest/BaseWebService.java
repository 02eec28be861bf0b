/*
 * Sends JSON, raw-byte and GET requests to a server and turns each reply into a Gson-parsed
 * BaseResponse subclass, or null. POSTs go through Apache HttpClient or OkHttp, picked per call by
 * PMEngine.choise_lib; GETs always use OkHttp. Each transport returns an ApiReply (body and
 * status), which GetResponseObject checks and parses. Failures are reported to BaseEvents through
 * OnEventOccured with negative codes. The bearer token and the Apache client are static, so they
 * are shared by every instance, while address and kabuki are per-instance overrides read at each
 * OkHttp call.
 */
package ru.elsatra.PMCore.Network.Rest;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.BasicHttpClientConnectionManager;
import cz.msebera.android.httpclient.impl.conn.SystemDefaultDnsResolver;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.ssl.SSLContexts;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import ru.elsatra.PMCore.Helpers.BuildHelper;
import ru.elsatra.PMCore.Helpers.ClientParams;
import ru.elsatra.PMCore.Logger;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.BaseResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Tls12SocketFactory;
import ru.elsatra.PMCore.PMEngine;

/**
 * Callers should set BaseEvents before sending if they want error events, since every notification
 * is skipped while it is null.
 */
public class BaseWebService {
    /**
     * Shared by all instances and written only through set_access_token; when non-null it is sent
     * as a Bearer Authorization header on JSON POSTs.
     */
    protected static String access_token;
    /**
     * Static but rebuilt by every constructor, so all instances use the Apache client of the
     * instance constructed last.
     */
    private static CloseableHttpClient client;
    /**
     * Body type for OkHttp JSON POSTs; raw OkHttp posts use text/plain instead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    /**
     * A basic connection manager holds a single connection, so overlapping Apache calls can fail
     * with IllegalStateException, which handleException reports as code -1002.
     */
    BasicHttpClientConnectionManager connManager;
    /**
     * Prefix joined with the uri argument for every POST; the OkHttp paths may overwrite it before
     * building a request.
     */
    private String baseAddress;
    private String kabukiAddress;
    /**
     * Public overrides, copied into baseAddress and kabukiAddress on the next OkHttp call only
     * when both are non-null; the copy persists for later calls.
     */
    public String address;
    public String kabuki;
    public IBaseWebEvents BaseEvents;

    public BaseWebService() {
        this(BuildHelper.Server, BuildHelper.kabukiServer);
    }

    /**
     * Builds the Apache stack once per instance: a TLS context, a TLSv1.2-only socket factory, a
     * one-connection manager and a client with a custom retry rule.
     */
    public BaseWebService(String server, String kabuki) {
        baseAddress = server;
        kabukiAddress = kabuki;

        SystemDefaultDnsResolver systemDefaultDnsResolver = new SystemDefaultDnsResolver();
        SSLContext sslcontext = null;
        try {
            // Failures here are only printed and construction continues with sslcontext left null.
            sslcontext = SSLContexts.custom().useProtocol("TLS").build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Null cipher suites leaves the suite list to the factory's default; hostnames are still
        // checked by the default verifier.
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                sslcontext,
                new String[]{"TLSv1.2"},
                null,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier()
        );

        // Only the "https" scheme is registered, so the Apache path has no socket factory for a
        // plain http base address.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslSocketFactory).build();

        // The null arguments leave the connection factory and scheme port resolver to the
        // manager's defaults; DNS uses the system resolver.
        connManager = new BasicHttpClientConnectionManager(socketFactoryRegistry, null, null, systemDefaultDnsResolver);

        client = HttpClients.custom()
                .setRetryHandler(new HttpRequestRetryHandler() {
                    @Override
                    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                        // executionCount is the number of attempts already made, so counts 1 to 3
                        // may retry and count 4 stops, giving at most four attempts. Only
                        // NoHttpResponseException is retried; other IOExceptions fail at once.
                        if (executionCount > 3) {
                            Logger.Companion.d("BaseWebService", "PMCore Maximum tries reached for client http pool (NoHttpResponseException)");
                            return false;
                        }
                        if (exception instanceof NoHttpResponseException) {
                            Logger.Companion.d("BaseWebService", "PMCore No response from server on " + executionCount + " call (NoHttpResponseException)");
                            return true;
                        }
                        return false;
                    }
                }).setConnectionManager(connManager)
                .build();
    }

    public void set_access_token(String access_token) {
        BaseWebService.access_token = access_token;
    }

    /**
     * Always uses OkHttp regardless of choise_lib and passes notify_errors=false; Get_okhttp also
     * skips handleException, so a failed GET yields null without any event.
     */
    public <T extends BaseResponse> T GetProcess(String uri, Class<T> kclass) {
        ApiReply answer = null;
        answer = Get_okhttp(uri);

        if (answer != null) {
            return GetResponseObject(answer, kclass, false);
        }
        return null;
    }

    /**
     * Serializes req with a default Gson, sends it on the library chosen by choise_lib (Apache for
     * any value other than okhttp) and parses the reply with error events enabled.
     */
    public <T extends BaseResponse> T SendPostAndProcess(String uri, Object req, Class<T> kclass) {
        String request = "";
        request = new Gson().toJson(req);
        if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", request);
        ApiReply answer = null;
        switch (PMEngine.choise_lib) {
            case apache:
                answer = SendPost(uri, request);
                break;
            case okhttp:
                // An empty transaction status means no x-transaction-status header is added.
                answer = SendPost_okhttp(uri, request, "");
                break;
            default:
                answer = SendPost(uri, request);
                break;
        }

        if (answer != null) {
            if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", answer.data);
            return GetResponseObject(answer, kclass, true);
        }
        return null;
    }

    /**
     * Same as the three-argument overload, but the status is sent as a header on the OkHttp path;
     * the Apache path ignores it.
     */
    public <T extends BaseResponse> T SendPostAndProcess(String uri, String transaction_status, Object req, Class<T> kclass) {
        String request = "";
        request = new Gson().toJson(req);
        if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", request);
        ApiReply answer = null;
        switch (PMEngine.choise_lib) {
            case apache:
                answer = SendPost(uri, request);
                break;
            case okhttp:
                answer = SendPost_okhttp(uri, request, transaction_status);
                break;
            default:
                answer = SendPost(uri, request);
                break;
        }

        if (answer != null) {
            if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", answer.data);
            return GetResponseObject(answer, kclass, true);
        }
        return null;
    }

    /**
     * Checks run in order: HTTP status, then non-empty body, then JSON parsing, then the server's
     * code field. Events fire only when notify_errors is true and BaseEvents is set. A null
     * response skips the first two checks and ends at the final -1001 event.
     */
    private <T extends BaseResponse> T GetResponseObject(ApiReply response, Class<T> kclass, boolean notify_errors) {
        // For example, a 404 fails CheckHTTPStatus and raises -1009 with the status appended,
        // before the body is looked at.
        if (response != null && !CheckHTTPStatus(response.status)) {

            if (BaseEvents != null && notify_errors)
                BaseEvents.OnEventOccured(-1009, "Ошибка интернет подключения (статус "+response.status+")");
            return null;
        }
        if (response != null && response.data != null && !response.data.isEmpty()) {
            if (BuildHelper.isDev)
                Logger.Companion.d("BaseWebService", response.data + " status "+response.status);
            BaseResponse obj = null;
            // Dates in replies must match this ISO-like pattern with a numeric zone offset, such
            // as 2020-01-31T10:00:00+0300, or parsing fails into the -1000 branch.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
            try {
                obj = gson.fromJson(response.data, kclass);
            } catch (JsonSyntaxException | IllegalStateException e) {
                e.printStackTrace();
                if (BaseEvents != null && notify_errors)
                    BaseEvents.OnEventOccured(-1000, "Некорректный ответ от сервера");
                return null;
            }

            // Gson yields null for a body such as "null", which is reported as an empty reply.
            if (obj == null) {
                if (BaseEvents != null && notify_errors)
                    BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения (пустой ответ)");
                return null;
            } else if ((obj.code == 0) || (obj.code == 3)) {
                return (T) obj;
            } else {
                if (BaseEvents != null && notify_errors)
                    BaseEvents.OnEventOccured(obj.code, obj.message);
                return null;
            }
        }
        // Reached when the body is null or empty after an accepted status.
        if (BaseEvents != null && notify_errors)
            BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
        return null;
    }

    /**
     * Posts bytes without JSON encoding. On a null reply it fires -1001 even if handleException
     * already raised an event for the same failure, so one failure can produce two events.
     */
    public <T extends BaseResponse> T SendRawPostAndProcess(String uri, byte[] req, Class<T> kclass) {
        if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", "PMCore SendRawPostAndProcess POST Uri " + uri);
        ApiReply answer = null;

        switch (PMEngine.choise_lib) {
            case apache:
                answer = SendRawPost(uri, req);
                break;
            case okhttp:
                answer = SendRawPost_okhttp(uri, req);
                break;
            default:
                answer = SendRawPost(uri, req);
                break;
        }

        if (answer != null) {
            return GetResponseObject(answer, kclass, true);
        } else if (BaseEvents != null) BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
        return null;
    }

    private ApiReply SendPost(String uri, String request) {
        HttpPost post = makePostQuery(uri, request);
        return ExecutePostQuery(post);
    }

    /**
     * Maps an exception type to an event code; IOException is tested first, so its subclasses all
     * become -1001. Types not listed here are only printed.
     */
    private void handleException(Exception e) {
        e.printStackTrace();
        if (e instanceof IOException) {
            if (BaseEvents != null)
                BaseEvents.OnEventOccured(-1001, "Ошибка интернет подключения");
        } else if (e instanceof IllegalStateException) {
            if (BaseEvents != null)
                BaseEvents.OnEventOccured(-1002, "Ошибка: Предыдущий запрос ещё выполняется");
        } else if (e instanceof InterruptedException) {
            if (BaseEvents != null)
                BaseEvents.OnEventOccured(-1007, "Ошибка интернет подключения");
        } else if (e instanceof ExecutionException) {
            if (BaseEvents != null)
                BaseEvents.OnEventOccured(-1005, "Ошибка интернет подключения");
        } else if (e instanceof NullPointerException) {
            if (BaseEvents != null)
                BaseEvents.OnEventOccured(-1003, "Ошибка интернет подключения (пустой ответ).");
        }
    }

    /**
     * Raw variant: no Authorization or Content-type header is set, only the byte entity.
     */
    private HttpPost makePostQuery(String uri, byte[] req) {
        HttpPost post = new HttpPost(baseAddress + uri);
        ByteArrayEntity baEntity = new ByteArrayEntity(req);
        post.setEntity(baEntity);

        return post;
    }

    /**
     * JSON variant: adds the bearer token when present, declares JSON content and encodes the body
     * as UTF-8.
     */
    private HttpPost makePostQuery(String uri, String request) {
        HttpPost post = new HttpPost(baseAddress + uri);
        if (access_token != null)
            post.setHeader("Authorization", "Bearer " + access_token);
        post.setHeader("Content-type", "application/json");
        post.setEntity(new StringEntity(request, "UTF8"));
        if (BuildHelper.isDev) {
            Logger.Companion.d("BaseWebService", "PMCore SendPost POST: path\n "+post.getURI()+", \nrequest: " + request);
        }
        return post;
    }

    private ApiReply SendRawPost(String uri, byte[] req) {
        if (BuildHelper.isDev) Logger.Companion.d("BaseWebService", "PMCore SendRawPost POST Uri " + uri);

        HttpPost post = makePostQuery(uri, req);

        return ExecutePostQuery(post);
    }

    /**
     * Raw OkHttp post: applies the address override, sends req as text/plain and, unlike the JSON
     * path, adds no token or client headers.
     */
    private ApiReply SendRawPost_okhttp(String uri, byte[] req) {


        if ((address != null) && (kabuki != null)) {
            baseAddress = address;
            kabukiAddress = kabuki;
        }

        MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
        Response response = null;
        ApiReply container = null;
        Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
        Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);

        Request request = new Request.Builder()
                .url(baseAddress + uri)
                .post(RequestBody.create(mediaType, req))
                .build();

        // выполняем запрос
        try {
            // Each call builds a fresh OkHttpClient, so no connection pool is shared between
            // requests.
            response = getNewHttpClient().newCall(request).execute();
        } catch (IOException e) {
            handleException(e);
            return null;
        }
        int Status = -1;
        try {
            Status = response.code();
        } catch (NullPointerException e) {
            handleException(e);
            return null;
        }
        try {
            // ResponseBody.string() reads the whole body and closes it, which releases the
            // response.
            container = new ApiReply(response.body().string(), Status);
        } catch (IOException e) {
            handleException(e);
            return null;
        }
        return container;
    }

    /**
     * The entity is read and consumed and the response closed before returning, also when reading
     * fails, which frees the single pooled connection. Any exception, including a busy connection,
     * gives null.
     */
    private ApiReply ExecutePostQuery(HttpPost post) {

        ApiReply container = null;
        String jsonresult = "";
        // The status code is kept even for error statuses; deciding which statuses are acceptable
        // is left to GetResponseObject.
        try (CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            StatusLine status = response.getStatusLine();
            jsonresult = EntityUtils.toString(entity);
            EntityUtils.consume(entity);
            response.close();
            container = new ApiReply(jsonresult, status.getStatusCode());
        } catch (Exception e) {
            handleException(e);
            return null;
        }
        return container;
    }

    /**
     * Applies only on API 16 to 21. It installs a TLSv1.2 socket factory and tries connection
     * specs in this order: TLS 1.2-only modern, compatible TLS, then cleartext. A failure is
     * logged and the builder is returned as it stands.
     */
    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                Logger.Companion.e("BaseWebService", "OkHttpTLSCompat Error while setting TLS 1.2 " + exc);
            }
        }

        return client;
    }

    /**
     * Both branches set 35-second connect, write and read timeouts, no cache, no retry on
     * connection failure and system DNS. The SSL branch also follows https redirects and adds the
     * pre-Lollipop TLS 1.2 setup.
     */
    private OkHttpClient getNewHttpClient() {

        if (PMEngine.getSSL()) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(false)
                    .cache(null)
                    .connectTimeout(35, TimeUnit.SECONDS)
                    .writeTimeout(35, TimeUnit.SECONDS)
                    .readTimeout(35, TimeUnit.SECONDS)
                    .dns(Dns.SYSTEM);

            builder = enableTls12OnPreLollipop(builder);
            return builder.build();
        }
        return new OkHttpClient.Builder()
                .followRedirects(true)
                .retryOnConnectionFailure(false)
                .cache(null)
                .connectTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(35, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .dns(Dns.SYSTEM)
                .build();
    }

    /**
     * The address is resolved in two steps: the instance override first, then, in dev builds,
     * PMEngine's address and kabuki when both are set, which takes precedence.
     */
    private ApiReply SendPost_okhttp(String uri, String request, String transaction_status) {


        RequestBody body = RequestBody.create(JSON, request);
        Request.Builder builder = null;
        Response response = null;
        ApiReply container = null;

        if ((address != null) && (kabuki != null)) {
            baseAddress = address;
            kabukiAddress = kabuki;
        }

        if (BuildHelper.isDev && PMEngine.getAddress() != null && PMEngine.getKabuki() != null) {
            baseAddress = PMEngine.getAddress();
            kabukiAddress = PMEngine.getKabuki();
        }

        // Client metadata headers (phone id, OS, app version, device name) come from ClientParams;
        // phoneId is read statically, the rest from this new instance.
        ClientParams clientParams = new ClientParams();
        Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
        Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);


        builder = new Request.Builder()
                .url(baseAddress + uri)
                .post(body)
                .header("Content-type", "application/json")
                .header("phoneId", ClientParams.phoneId)
                .header("client-os", clientParams.get_client_os())
                .header("client-app-version", clientParams.get_client_app_version())
                .header("client-device-name", clientParams.get_client_device_name());

        // transaction_status must not be null, since isEmpty is called on it; callers pass "" for
        // none.
        if (!transaction_status.isEmpty())
            builder.header("x-transaction-status", transaction_status);

        if (access_token != null)
            builder.header("Authorization", "Bearer " + access_token);


        Request request1 = builder.build();
        try {
            response = getNewHttpClient().newCall(request1).execute();
            // A missing body or any IOException is reported through handleException, as -1003 or
            // -1001, and gives null.
            container = new ApiReply(response.body().string(), response.code());
        } catch (NullPointerException | IOException e) {
            handleException(e);
            return null;
        }

        return container;
    }

    /**
     * The uri is used as the complete URL, so unlike the POST paths baseAddress is not prefixed;
     * the address override here only affects what is logged.
     */
    private ApiReply Get_okhttp(String uri) {
        ClientParams clientParams = new ClientParams();

        if ((address != null) && (kabuki != null)) {
            baseAddress = address;
            kabukiAddress = kabuki;
        }

        if (BuildHelper.isDev && PMEngine.getAddress() != null && PMEngine.getKabuki() != null) {
            baseAddress = PMEngine.getAddress();
            kabukiAddress = PMEngine.getKabuki();
        }

        Logger.Companion.d("BaseWebService", "PMCore using server:" + baseAddress);
        Logger.Companion.d("BaseWebService", "PMCore using kabuki:" + kabukiAddress);


        Request.Builder builder = null;
        Response response = null;
        ApiReply container = null;

        // OkHttp's header() replaces any earlier value, so the later token check leaves a single
        // Authorization header.
        builder = new Request.Builder()
                .url(uri)
                .header("Authorization", "Bearer " + access_token)
                .header("Content-type", "application/json")
                .header("phoneId", ClientParams.phoneId)
                .header("client-os", clientParams.get_client_os())
                .header("client-app-version", clientParams.get_client_app_version())
                .header("client-device-name", clientParams.get_client_device_name())
                .get();

        if (access_token != null)
            builder.header("Authorization", "Bearer " + access_token);

        Request request1 = builder.build();
        try {
            response = getNewHttpClient().newCall(request1).execute();
            Logger.Companion.d("Get_okhttp", response.toString());
            container = new ApiReply(response.body().string(), response.code());
        } catch (NullPointerException | IOException e) {
            return null;
        }

        return container;
    }

    /**
     * Accepts 200 and the listed error statuses, whose bodies are still parsed so the server's
     * code and message can reach BaseEvents; any other status, such as 404 or 503, is rejected.
     */
    private boolean CheckHTTPStatus(int status) {
        switch (status) {
            case 200:
            case 400:
            case 422:
            case 401:
            case 500:
                return true;
            default:
                return false;
        }
    }
}
