/*
 * Sends one request to a fixed URL, using the headers and timeouts set beforehand, and keeps the
 * status code and body for the getters. Until Execute runs, getResponseCode, getResponse and
 * isTimeout give 0, null and false.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. A timeout is not thrown: it sets isTimeout and leaves
 * the response code at 0.
 */
public class MRGSRestClient {
    public enum RequestMethod {
        POST
    }

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * In milliseconds; left at 0, HttpURLConnection waits without limit.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private int responseCode;
    private String response;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int milliseconds) {
        this.connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        this.socketTimeout = milliseconds;
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Blocks until the answer arrives. IOExceptions other than a timeout reach the caller after
     * the connection is closed.
     */
    public void Execute(RequestMethod method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            responseCode = connection.getResponseCode();
            // Codes from 400 up carry their body on the error stream. That stream can be null when
            // there is no body, and then response keeps its earlier value.
            InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (SocketTimeoutException e) {
            // A read timeout after getResponseCode has returned keeps that code; only a timeout
            // before it leaves the code at 0.
            timeout = true;
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
