/*
 * Runs one HTTP request off the main thread and hands the response body back on the main thread.
 * The constructor picks a base URL from string resources, depending on whether the method is JSON,
 * and stores the endpoint that is appended to it. doInBackground builds either a GET with query
 * parameters or a POST with a UTF-8 form body, then runs it on a client shared by all instances.
 * onPostExecute passes the body and the caller's request code to the listener, so one listener can
 * tell several calls apart. Any failure is logged and reported as an empty string.
 */
package com.sydavia.zedexnewsihjjg;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class WebService extends AsyncTask<NameValuePair, Integer, String> {
    public static final String TAG = "WebService";
    /**
     * One static client serves every WebService instance, so requests from separate tasks share
     * its parameters and connection handling; its connection manager lets tasks run at once.
     */
    private static HttpClient sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
    private HttpMethod mMethod;
    private Listener mListener;
    private String mWebServiceUrl;
    private String mEndPoint;
    /**
     * Not used for the request itself; it is passed back to the listener unchanged, and it
     * defaults to None through the shorter constructor.
     */
    private RequestCode mRequestCode;

    public enum RequestCode {
        None, GCM_Register, GCM_Unregister, CheckConfigUpdate, GetConfig,
        UpdateAlertSettings, CheckScriptUpdate, GetScript, LogOpenedGCM
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method) {
        this(context, endPoint, listener, method, RequestCode.None);
    }

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method, RequestCode requestCode) {
        // JSON only selects a different base URL; the request itself is sent as a GET.
        if (method == HttpMethod.JSON)
            mWebServiceUrl = context.getString(R.string.sydavia_json_webservice_url);
        else
            mWebServiceUrl = context.getString(R.string.sydavia_webservice_url);
        mEndPoint = endPoint;
        mListener = listener;
        mMethod = method;
        mRequestCode = requestCode;
    }

    @Override
    protected String doInBackground(NameValuePair... parameters) {
        String result = "";
        try {
            HttpUriRequest request = null;
            // PUT has no case here, so request stays null and the listener receives "".
            switch (mMethod) {
                case GET:
                case JSON:
                    // The endpoint is joined to the base by plain concatenation. Each parameter is
                    // URL-encoded, so ("q","a b") becomes ?q=a%20b.
                    Uri.Builder uriBuilder = Uri.parse(mWebServiceUrl + mEndPoint).buildUpon();
                    for (NameValuePair nameValuePair : parameters)
                        uriBuilder.appendQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
                    String url = uriBuilder.build().toString();
                    request = new HttpGet(url);
                    break;
                case POST:
                    HttpPost httpPost = new HttpPost(mWebServiceUrl + mEndPoint);
                    httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(parameters), HTTP.UTF_8));
                    request = httpPost;
                    break;
            }
            if (request != null) {
                // The user agent is set on the shared client before each request rather than once.
                sHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "android");
                HttpResponse response = sHttpClient.execute(request);
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. mListener is called without a null check, so every caller must
        // supply a listener.
        mListener.onData(result, mRequestCode);
    }

    public interface Listener {
        void onData(String result, RequestCode requestCode);
    }

    public enum HttpMethod {
        GET, POST, PUT, JSON
    }
}
