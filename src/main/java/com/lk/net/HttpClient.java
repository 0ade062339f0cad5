/*
 * A small HTTP client over HttpURLConnection that sends GET, raw POST, form POST and multipart
 * file-upload requests and returns the response body as a string. Timeouts come either from a
 * properties resource read at construction or from a single value given to createWithTimeout. Each
 * request opens its own connection, sets both timeouts, writes any body, and reads the whole
 * response through readResponse. It uses the charset from the Content-Type header or the default,
 * and disconnects in a finally block.
 */
package com.lk.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class HttpClient {
    private int soTimeout;
    private int connectionTimeout;
    private String charset;
    /**
     * Marks the parts of the multipart body; the same value goes into the Content-Type header and
     * the body, so both must match.
     */
    private final static String BOUNDARY = "********";

    /**
     * Reads so_timeout and connection_timeout, in milliseconds, from assets/http.conf via the
     * context class loader; a missing or non-numeric value falls back to 10000. If the resource
     * cannot be read, the outer catch logs it, and both timeouts keep their default of 0, which
     * HttpURLConnection treats as no timeout.
     */
    private HttpClient() {
        Properties prop = new Properties();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("assets/http.conf")));
            prop.load(reader);

            try {
                soTimeout = Integer.parseInt(prop.getProperty("so_timeout"));
            } catch (Exception e) {
                soTimeout = 10000;
            }

            try {
                connectionTimeout = Integer.parseInt(prop.getProperty("connection_timeout"));
            } catch (Exception e) {
                connectionTimeout = 10000;
            }

            this.charset = "UTF-8";
        } catch (Exception e) {
            Log.e(getClass().toString(), "error loading http.conf.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * One value, in milliseconds, serves as both the connect and the read timeout.
     */
    private HttpClient(int timeout) {
        this.soTimeout = timeout;
        this.connectionTimeout = timeout;
        this.charset = "UTF-8";
    }

    public static HttpClient create() {
        return new HttpClient();
    }

    public static HttpClient createWithTimeout(int timeout) {
        return new HttpClient(timeout);
    }

    public String get(String url) throws IOException {
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(this.connectionTimeout);
            con.setReadTimeout(this.soTimeout);

            // An error status of 400 or above makes getInputStream throw an IOException, which
            // reaches the caller after the finally block disconnects.
            return readResponse(con.getInputStream(), con.getContentType());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Params are appended after "&", so url must already carry a query. Values are URL-encoded
     * (UTF-8); keys are not.
     */
    public String uploadFile(String url, Map<String, String> params, File file, String fileName) throws IOException {
        HttpURLConnection con = null;

        try {
            Iterator iter = params.entrySet().iterator();
            String str = "";
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Each pair ends with "&", and the trailing one is cut below; for example, {a: "x
                // y"} gives "a=x+y".
                str += entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8") + "&";
            }
            // With empty params this still appends a lone "&".
            url = url + "&" + (str.length() > 0 ? str.substring(0, str.length() - 1) : str);
            // Spaces left in the base URL or in keys become %20; encoded values contain none.
            con = (HttpURLConnection) new URL(url.replaceAll(" ", "%20")).openConnection();
            con.setConnectTimeout(this.connectionTimeout);
            con.setReadTimeout(this.soTimeout);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // The body is written in this order: the boundary line, part headers naming the field
            // logFile, a blank line, the file bytes, a CRLF, then the closing boundary with two
            // trailing dashes.
            OutputStream os = new DataOutputStream(con.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append("--").append(BOUNDARY).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"logFile\"; filename=\"" + fileName + "\"\r\n");
            sb.append("Content-Type: text/plain").append("\r\n").append("\r\n");
            os.write(sb.toString().getBytes("UTF-8"));

            // A null file still sends the part, with an empty body.
            if (file != null) {
                InputStream is = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    is.close();
                }
            }
            os.write(("\r\n").getBytes("UTF-8"));

            String endStr = new StringBuilder().append("--").append(BOUNDARY).append("--").append("\r\n").toString();

            os.write(endStr.getBytes("UTF-8"));

            // Asking for the input stream sends the written body and waits for the response.
            return readResponse(con.getInputStream(), con.getContentType());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * type is sent verbatim as the Content-Type header, while content is always written as UTF-8
     * bytes.
     */
    public String post(String url, String content, String type) throws IOException {
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(this.connectionTimeout);
            con.setReadTimeout(this.soTimeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", type);

            OutputStream os = new DataOutputStream(con.getOutputStream());

            os.write(content.getBytes("UTF-8"));

            return readResponse(con.getInputStream(), con.getContentType());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public String postForm(String url, Map<String, String> params) throws IOException {
        String content = "";

        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys go in unencoded and values are encoded as UTF-8; an empty map posts an empty
            // body.
            content += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&";
        }

        return post(url, content.length() > 0 ? content.substring(0, content.length() - 1) : content, "application/x-www-form-urlencoded;charset=utf-8");
    }

    private String readResponse(InputStream is, String contentType) throws IllegalStateException, IOException {
        String charset = this.charset;
        // Only the first parameter after the media type is checked, so "text/html;
        // charset=ISO-8859-1" yields ISO-8859-1, while a charset given as a later parameter is not
        // found.
        String contentCharset = parseCharset(contentType);

        if (contentCharset != null) {
            charset = contentCharset;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset));
        StringBuffer sb = new StringBuffer();
        String temp;

        // readLine drops line terminators, so the lines of a multi-line body are joined directly.
        while ((temp = reader.readLine()) != null) {
            sb.append(temp);
        }

        return sb.toString();
    }

    private String parseCharset(String contentType) {
        if (contentType != null) {
            String[] params = contentType.split(";");

            if (params.length >= 2) {
                String[] pair = params[1].split("=");

                // The name must be exactly "charset" in lower case after trimming.
                if (pair.length > 1 && pair[0].trim().equals("charset")) {
                    return pair[1].trim();
                }
            }
        }

        return null;
    }
}
