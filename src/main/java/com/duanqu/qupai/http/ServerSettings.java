/*
 * One stateless lookup that redirects request URLs.
 */
package com.duanqu.qupai.http;

import java.util.regex.Matcher;

/**
 * Where the services' requests go. When the system property qupai.server.url is set (for
 * example http://127.0.0.1:8080), a server URL of the code keeps its path and query but goes to
 * that address; otherwise the code's own URL is used. Read at each request.
 */
public class ServerSettings {

    public static final String PROPERTY = "qupai.server.url";

    public static String url(String codeUrl) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return codeUrl;
        }
        // Only the leading scheme and authority, up to the first /, ? or #, are replaced;
        // quoteReplacement keeps any $ or \ in the property literal, and a URL without a scheme is
        // returned unchanged.
        return codeUrl.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base));
    }
}
