/*
 * Sends one HTTP or HTTPS request described by an HttpInfo and writes the status code, status
 * message and response body back into the same object. connect picks one of four private helpers
 * from the URL's scheme and the upper-cased method. GET helpers append the params as a query
 * string; POST helpers write either form-encoded params or the JSON params as a UTF-8 body. The
 * http helpers log the request and read a body for any 2xx, 4xx or 5xx status, while the https
 * helpers print only the URL and read a body for status 200 alone.
 */
package org.talnolin.httpclients;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talnolin.infos.HttpInfo;
import org.talnolin.utils.TainStringTools;

public class HTTPSUrlConnection {
    private static final Logger log = LoggerFactory.getLogger(HTTPSUrlConnection.class);

    /**
     * Only the base URL from getUrl is parsed here, to get the scheme; the path is appended later
     * by the chosen helper. The returned object is the argument itself, filled in by that helper.
     */
    public HttpInfo connect(HttpInfo httpInfo) throws Exception {
        URL url = new URL(httpInfo.getUrl());
        String protocol = url.getProtocol();
        String method = httpInfo.getMethod().toUpperCase();
        if (false) {
            System.out.println(">>>>> " + protocol + ", " + method);
        }
        switch (protocol + method) {
            case "httpGET":
                httpInfo = httpGet(httpInfo);
                break;
            case "httpPOST":
                httpInfo = httpPost(httpInfo);
                break;
            case "httpsGET":
                httpInfo = httpsGet(httpInfo);
                break;
            case "httpsPOST":
                httpInfo = httpsPost(httpInfo);
                break;
            default:
                throw new Exception("ERROR: protocol+method error ?? " + protocol + method);
        }
        return httpInfo;
    }

    private HttpInfo httpGet(HttpInfo httpInfo) throws Exception {
        // The '?' is appended whatever mapToQueryString returns, and the params travel only in the
        // URL, never in a body.
        String strUrl = httpInfo.getUrl() + httpInfo.getPath() + '?' +
                TainStringTools.mapToQueryString(httpInfo.getParams());
        if (true) {
            log.info(">>> REQ -> HTTPSUrlConnection.httpGet: " + strUrl);
        }
        if (true) {
            System.out.println(">>> REQ Method: " + httpInfo.getMethod());
        }
        URL url = new URL(strUrl);
        // openConnection only creates the connection object; nothing goes over the network until
        // connect.
        HttpURLConnection urlConnection =
                (HttpURLConnection) url.openConnection();
        // The method is upper-cased as in connect, so a lower-case "get" is sent as GET.
        urlConnection.setRequestMethod(httpInfo.getMethod().toUpperCase());
        //add request header
        for (Map.Entry<String, String> entry : httpInfo.getHeader().entrySet()) {
            if (true) {
                // The Authorization value is masked only in this console line, with the key
                // matched case-insensitively; the real value is still set on the request.
                System.out.printf(">>> REQ Header: %s: %s%n", entry.getKey(), "Authorization".equalsIgnoreCase(entry.getKey()) ? "****" : entry.getValue());
            }
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        urlConnection.connect();

        int statusCode = urlConnection.getResponseCode();
        String message = urlConnection.getResponseMessage();
        if (true) {
            log.info(">>>>> RES statusCode: {}, message: {}", statusCode, message);

        }
        // Status and message are stored before any body is read, so they are set even when reading
        // the body throws.
        httpInfo.setStatusCode(statusCode);
        httpInfo.setMessage(message);

        if (false) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (true) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    String line;
                    StringBuffer sb = new StringBuffer();
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    httpInfo.setResponse(sb);
                }
            } else {
                httpInfo.setResponse(null);
            }
        } else {
            // The body is read by status class. For example, 204 / 100 = 2 reads the input stream,
            // while 404 or 503 reads the error stream, since getInputStream throws for those
            // codes; an error with no body gives an empty response. 1xx and 3xx leave the
            // response null.
            switch (statusCode / 100) {
                case 2:
                    if (true) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        String line;
                        StringBuffer sb = new StringBuffer();
                        // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        httpInfo.setResponse(sb);
                    }
                    break;
                case 4:
                case 5:
                    if (true) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(Objects.requireNonNullElse(urlConnection.getErrorStream(), InputStream.nullInputStream()), "UTF-8"));
                        String line;
                        StringBuffer sb = new StringBuffer();
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        httpInfo.setResponse(sb);
                    }
                    break;
                default: {
                    httpInfo.setResponse(null);
                    break;
                }
            }
        }
        return httpInfo;
    }

    private HttpInfo httpPost(HttpInfo httpInfo) throws Exception {
        // Unlike httpGet, no query string is added to the URL; the params go in the request body.
        String strUrl = httpInfo.getUrl() + httpInfo.getPath();
        if (true) {
            log.info(">>> REQ -> HTTPSUrlConnection.httpPost: " + strUrl);
        }
        if (true) {
            System.out.println(">>> REQ Method: " + httpInfo.getMethod());
        }
        URL url = new URL(strUrl);
        HttpURLConnection urlConnection =
                (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(httpInfo.getMethod().toUpperCase());
        //add request header
        for (Map.Entry<String, String> entry : httpInfo.getHeader().entrySet()) {
            if (true) {
                System.out.printf(">>> REQ Header: %s: %s%n", entry.getKey(), "Authorization".equalsIgnoreCase(entry.getKey()) ? "****" : entry.getValue());
            }
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        // Output must be enabled before connect, or getOutputStream below throws
        // ProtocolException.
        urlConnection.setDoOutput(true);
        urlConnection.connect();
        //send request params
        if (true) {
            // The body is written in UTF-8, as responses are decoded.
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            // The header value must equal the form type exactly; for example
            // "application/x-www-form-urlencoded; charset=UTF-8" sends the JSON params instead.
            if ("application/x-www-form-urlencoded".equals(httpInfo.getHeader().get("Content-Type"))) {
                String queryString = TainStringTools.mapToQueryString(httpInfo.getParams());
                out.write(queryString);
                if (true) {
                    // Only the console copy is masked: the regex replaces everything after
                    // client_secret= up to the next '&', so "a=1&client_secret=xyz&b=2" prints as
                    // "a=1&client_secret=****&b=2".
                    System.out.println(">>> REQ queryString: " + queryString.replaceAll("client_secret=[^&]*", "client_secret=****"));
                }
            } else {
                // Writer.write throws NullPointerException when getJsonParams returns null, so no
                // status is read in that case.
                out.write(httpInfo.getJsonParams());
                if (true) {
                    System.out.println(">>> REQ jsonParams: " + httpInfo.getJsonParams());
                }
            }
            // Closing the writer flushes the body; this has to happen before getResponseCode,
            // which completes the request and reads the reply.
            out.close();
        }

        int statusCode = urlConnection.getResponseCode();
        String message = urlConnection.getResponseMessage();
        if (true) {
            log.info(">>>>> RES statusCode: {}, message: {}", statusCode, message);

        }
        httpInfo.setStatusCode(statusCode);
        httpInfo.setMessage(message);

        if (false) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (true) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    String line;
                    StringBuffer sb = new StringBuffer();
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    httpInfo.setResponse(sb);
                }
            } else {
                httpInfo.setResponse(null);
            }
        } else {
            // Same status-class handling as httpGet: 2xx reads the input stream, 4xx and 5xx read
            // the error stream, and anything else leaves the response null.
            switch (statusCode / 100) {
                case 2:
                    if (true) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        String line;
                        StringBuffer sb = new StringBuffer();
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        httpInfo.setResponse(sb);
                    }
                    break;
                case 4:
                case 5:
                    if (true) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(Objects.requireNonNullElse(urlConnection.getErrorStream(), InputStream.nullInputStream()), "UTF-8"));
                        String line;
                        StringBuffer sb = new StringBuffer();
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        httpInfo.setResponse(sb);
                    }
                    break;
                default: {
                    httpInfo.setResponse(null);
                    break;
                }
            }
        }
        return httpInfo;
    }

    private HttpInfo httpsGet(HttpInfo info) throws Exception {
        // Built the same way as in httpGet, with the '?' always present.
        String strUrl = info.getUrl() + info.getPath() + '?' +
                TainStringTools.mapToQueryString(info.getParams());
        if (true) {
            System.out.println(">>>>> REQ -> HTTPSUrlConnection.httpsGet: " + strUrl);
        }
        URL url = new URL(strUrl);
        // The cast holds because connect routes only https URLs to this helper.
        HttpsURLConnection urlConnection =
                (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod(info.getMethod().toUpperCase());
        //add request header
        for (Map.Entry<String, String> entry : info.getHeader().entrySet()) {
            if (false) {
                System.out.printf("%s:%s%n", entry.getKey(), entry.getValue());
            }
            // Headers are set here with no console output, Authorization included.
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (false) {
            System.out.println(">>> " + urlConnection.toString());
        }

        urlConnection.connect();

        // getResponseCode completes the request and reads the status line; unlike in the http
        // helpers, the result is not logged.
        int statusCode = urlConnection.getResponseCode();
        String message = urlConnection.getResponseMessage();
        if (false) {
            System.out.println(">>> " + statusCode + ": " + message);
        }
        info.setStatusCode(statusCode);
        info.setMessage(message);

        // Only exactly 200 reads the body, joined without line breaks as in httpGet; 201, 204 and
        // every 4xx or 5xx get a null response and no error stream is read, so the caller sees
        // only the status and message.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (true) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                info.setResponse(sb);
            }
        } else {
            info.setResponse(null);
        }

        return info;
    }

    private HttpInfo httpsPost(HttpInfo info) throws Exception {
        // As in httpPost, the params go in the body and the URL carries no query string.
        String strUrl = info.getUrl() + info.getPath();
        if (true) {
            System.out.println(">>>>> REQ -> HTTPSUrlConnection.httpsPost: " + strUrl);
        }
        URL url = new URL(strUrl);
        HttpsURLConnection urlConnection =
                (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod(info.getMethod().toUpperCase());
        //add request header
        for (Map.Entry<String, String> entry : info.getHeader().entrySet()) {
            if (false) {
                System.out.printf("%s:%s%n", entry.getKey(), entry.getValue());
            }
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (false) {
            System.out.println(">>> " + urlConnection.toString());
        }

        // Enabled before connect so that getOutputStream below can be used.
        urlConnection.setDoOutput(true);
        urlConnection.connect();
        //send request params
        if (true) {
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            // Same exact Content-Type test as httpPost, but the body is not printed here.
            if ("application/x-www-form-urlencoded".equals(info.getHeader().get("Content-Type"))) {
                String queryString = TainStringTools.mapToQueryString(info.getParams());
                out.write(queryString);
            } else {
                out.write(info.getJsonParams());
            }
            // Closing flushes the UTF-8 body before the response code is read.
            out.close();
        }

        int statusCode = urlConnection.getResponseCode();
        String message = urlConnection.getResponseMessage();
        if (false) {
            System.out.println(">>> " + statusCode + ": " + message);
        }
        info.setStatusCode(statusCode);
        info.setMessage(message);


        // Same 200-only rule as httpsGet: a 201 or 400 reply stores a null response.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (true) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                info.setResponse(sb);
            }
        } else {
            info.setResponse(null);
        }

        return info;
    }
}
