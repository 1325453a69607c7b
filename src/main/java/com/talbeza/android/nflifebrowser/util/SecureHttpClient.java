/*
 * An HttpClient decorator. Every HttpClient method hands straight to the wrapped client, and
 * login() adds one form POST of fixed account fields to the login path. Because later requests go
 * through the same wrapped client as the login, they share whatever that client keeps. login
 * returns true only for HTTP status 200. Protocol or I/O errors print a stack trace and return
 * false.
 */
package com.talbeza.android.nflifebrowser.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * ログイン機能を持つ HttpClient のラッパー
 */
public class SecureHttpClient implements HttpClient {
  /**
   * login appends PATH_LOGIN directly, so this base, or the property that replaces it, must end
   * with a slash.
   */
  public static final String URL_BASE = "https://ads.example/ad/";
  private static final String PATH_LOGIN = "ad_account_session";

  /**
   * Form field names in bracket notation. These names and their values go into the request body as
   * URL-encoded pairs.
   */
  private static final String NAME_EMAIL = "ad_account_session[email]";
  private static final String VALUE_EMAIL = "account@ads.example";

  private static final String NAME_PASSWORD_NAME = "ad_account_session[password]";
  private static final String VALUE_PASSWORD = "YOUR_PASSWORD";

  private static final String TAG = "SecureHttpClient";

  /**
   * All real work is done by this wrapped client, which is set once and never replaced.
   */
  private final HttpClient proxy_;

  public SecureHttpClient(HttpClient proxy) {
    proxy_ = proxy;
  }

  /**
   * Pure forwarding: any exception from the wrapped client propagates unchanged.
   */
  public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
      throws ClientProtocolException, IOException {
    return proxy_.execute(target, request, context);
  }

  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
      throws ClientProtocolException, IOException {
    return proxy_.execute(target, request, responseHandler, context);
  }

  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
      throws ClientProtocolException, IOException {
    return proxy_.execute(target, request, responseHandler);
  }

  public HttpResponse execute(HttpHost target, HttpRequest request) throws ClientProtocolException,
      IOException {
    return proxy_.execute(target, request);
  }

  public HttpResponse execute(HttpUriRequest request, HttpContext context) throws ClientProtocolException,
      IOException {
    return proxy_.execute(request, context);
  }

  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
      throws ClientProtocolException, IOException {
    return proxy_.execute(request, responseHandler, context);
  }

  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
      throws ClientProtocolException, IOException {
    return proxy_.execute(request, responseHandler);
  }

  public HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
    return proxy_.execute(request);
  }

  /**
   * The connection manager and params belong to the wrapped client, so changes made through them
   * affect that client directly.
   */
  public ClientConnectionManager getConnectionManager() {
    return proxy_.getConnectionManager();
  }

  public HttpParams getParams() {
    return proxy_.getParams();
  }

  /**
   * Posts the form-encoded account fields to URL_BASE (or the "nflife.url.ads" property) +
   * PATH_LOGIN. Any session state kept after this depends on the wrapped client.
   */
  public boolean login() {
    boolean isLogined = false;
    // The system property "nflife.url.ads" points the login at another server, e.g. a stand-in.
    final HttpPost loginMethod = new HttpPost(System.getProperty("nflife.url.ads", URL_BASE) + PATH_LOGIN);
    final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    parameters.add(new BasicNameValuePair(NAME_EMAIL, VALUE_EMAIL));
    parameters.add(new BasicNameValuePair(NAME_PASSWORD_NAME, VALUE_PASSWORD));
    final HttpResponse response;
    try {
      // The UrlEncodedFormEntity constructor can throw UnsupportedEncodingException, a subclass of
      // IOException that the catch below handles.
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters);
      loginMethod.setEntity(entity);
      response = proxy_.execute(loginMethod);
      // The answer's body is not used. Reading it to the end hands the connection back, so that
      // the caller can send its post through the same client.
      if (response.getEntity() != null) {
        response.getEntity().consumeContent();
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    // Reached only when execute returned, so response is non-null here. The status line is logged
    // only in debuggable builds, through the Log wrapper.
    Log.i(TAG, "Login result : " + response.getStatusLine());
    int status = response.getStatusLine().getStatusCode();
    // Any other status counts as failure, including other 2xx codes and redirects.
    if (status == 200) {
      isLogined = true;
    }
    return isLogined;
  }
}
