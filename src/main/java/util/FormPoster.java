/*
 * Encodes the non-null parameters as a form body, POSTs it with fixed timeouts, and returns the
 * response body as UTF-8 text. It throws on any non-2xx status, and the connection is always
 * disconnected.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP form POST (application/x-www-form-urlencoded, UTF-8); null 值的參數不送出
 */
public class FormPoster {

    /**
     * Milliseconds: 15 s to connect, then up to 60 s between reads.
     */
    public static final int CONNECT_TIMEOUT = 15000;

    public static final int READ_TIMEOUT = 60000;

    /**
     * @return 回應內容
     * @throws IOException 連線失敗或 HTTP 狀態非 2xx
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Parameters go out in the map's iteration order: {a=1, b=null, c=x y} becomes a=1&c=x+y,
        // since URLEncoder turns a space into +.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // An ampersand goes only between pairs, so a skipped first entry leaves no leading &.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            form.append('=');
            form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Declares Content-Length up front; exactly body.length bytes must then be written.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // On a non-2xx status the error body is left unread.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
