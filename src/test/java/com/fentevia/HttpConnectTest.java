package com.fentevia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.fentevia.net.http.HttpConnect;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashMap;

/** HttpConnect's multipart POST and its error codes, against a server made here. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String type, body;

    /** Answers "ok" with the status its path names ("/408"), 200 at "/"; keeps what it was sent. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            type = x.getRequestHeaders().getFirst("Content-Type");
            body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            String path = x.getRequestURI().getPath();
            x.sendResponseHeaders(path.length() > 1 ? Integer.parseInt(path.substring(1)) : 200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private String code(String url) throws Exception {
        return new JSONObject(new String(new HttpConnect(c).sendMultiMsg(url))).getString("rcode");
    }

    @Test
    public void postsFieldsAndFileAsMultipart() {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("nick", "유리");
        HashMap<String, byte[]> files = new HashMap<>();
        files.put("mms", new byte[]{1, 2, 3});
        assertEquals("ok", new String(new HttpConnect(c).sendMultiMsg(url("/"), fields, files)));
        String b = "--" + type.substring(type.indexOf("boundary=") + 9);
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"nick\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n유리\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"mms\";filename=\"mms_bmp\"\r\n\r\n\1\2\3\r\n" + b + "--\r\n", body);
    }

    /** -1200 for 408 and 504, -1300 for any other status but 200, -1400 on an exception, -1100 with no network. */
    @Test
    public void errorCodes() throws Exception {
        assertEquals("-1200", code(url("/408")));
        assertEquals("-1200", code(url("/504")));
        assertEquals("-1300", code(url("/201")));
        assertEquals("-1400", code("no url"));
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("-1100", code(url("/")));
    }
}
