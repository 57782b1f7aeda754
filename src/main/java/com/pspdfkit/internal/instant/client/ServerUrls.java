package com.pspdfkit.internal.instant.client;

import okhttp3.HttpUrl;

public class ServerUrls {

  /**
   * Normalize the Instant server endpoint.
   * Rebuilds a valid http/https url from its scheme, host, port and path:
   * * It removes any query string parameters or the fragment.
   */
  public static String normalizeServerUrl(final String providedUrl) {
    // Null for malformed input or any scheme other than http/https.
    final HttpUrl parsed = HttpUrl.parse(providedUrl);
    if (parsed == null) {
      throw new IllegalArgumentException("Server url is not a valid HTTP/HTTPS url: " + providedUrl);
    }

    // Rebuild with path segments built without the leading /.
    final String encodedPath = parsed.encodedPath();
    // addEncodedPathSegments would turn a leading slash into an empty segment. For example, "/api/"
    // becomes "api/", which is rebuilt as "/api/". User info, query and fragment are not copied.
    final String encodedPathWithoutSlash = (encodedPath.startsWith("/"))
      ? encodedPath.substring(1)
      : encodedPath;
    final HttpUrl.Builder withValidPath = new HttpUrl.Builder()
      .scheme(parsed.scheme())
      .host(parsed.host())
      .port(parsed.port())
      .addEncodedPathSegments(encodedPathWithoutSlash);

    return withValidPath.toString();
  }
}
