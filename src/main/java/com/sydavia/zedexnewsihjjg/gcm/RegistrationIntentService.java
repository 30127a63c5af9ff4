/*
 * Gets a GCM registration token on a background intent and keeps the server's record of this
 * device in step with it. onHandleIntent fetches the token, publishes it in Config.gcm_token, and
 * compares it with the token last stored in preferences. If no token is stored, it registers; if
 * the stored token differs, it unregisters the old one and registers the new one; if they match,
 * it sends nothing. Server replies reach onData, and only a successful registration stores mToken.
 * Failing to obtain the token removes the stored token.
 */
package com.sydavia.zedexnewsihjjg.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sydavia.zedexnewsihjjg.Config;
import com.sydavia.zedexnewsihjjg.R;
import com.sydavia.zedexnewsihjjg.WebService;
import com.sydavia.zedexnewsihjjg.XmlElement;
import com.google.android.gms.iid.InstanceID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationIntentService extends IntentService implements WebService.Listener {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    private String mAppId;
    private String mToken;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable here because IntentService runs
            // onHandleIntent on its worker thread.
            mToken = instanceID.getToken(getString(R.string.google_project_no),
                    "GCM", null);
            Log.i(TAG, "GCM registration token obtained");

            Config.gcm_token = mToken;

            // mAppId has to be set before the helpers below run, since both read it from the field
            // instead of taking a parameter.
            mAppId = intent.getStringExtra("appId");

            String registered = sharedPreferences.getString(getString(R.string.pref_gcm_token), null);
            boolean sendServerToken = false;
            // Three cases: a stored token equal to mToken sends nothing, a different one
            // unregisters the old token and registers the new one, and no stored token only
            // registers.
            if(registered != null) {
                if(!mToken.equals(registered)){
                    unregisterWithSydaVia(registered);
                    sendServerToken = true;
                }
            }
            else{
                sendServerToken = true;
            }

            if(sendServerToken){
                registerWithSydaVia(mToken);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Drop the stored token so the next run registers again.
            sharedPreferences.edit().remove(getString(R.string.pref_gcm_token)).apply();
        }
    }

    private void registerWithSydaVia(String token){
        String url = getString(R.string.sydavia_gcm_registration);
        WebService webservice = new WebService(getApplicationContext(), url, this, WebService.HttpMethod.GET, WebService.RequestCode.GCM_Register);
        webservice.execute(new NameValuePair[]{new BasicNameValuePair("applicationId", mAppId), new BasicNameValuePair("deviceToken", token), new BasicNameValuePair("deviceType", "Android"), new BasicNameValuePair("messagingService", "GCM")});
    }

    private void unregisterWithSydaVia(String token){
        String url = getString(R.string.sydavia_gcm_unregistration);
        WebService webservice = new WebService(getApplicationContext(), url, this, WebService.HttpMethod.GET, WebService.RequestCode.GCM_Unregister);
        webservice.execute(new NameValuePair[]{new BasicNameValuePair("applicationId", mAppId), new BasicNameValuePair("deviceToken", token), new BasicNameValuePair("deviceType", "Android")});
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        XmlElement xml = new XmlElement(result);
        // parseBoolean yields true only for "true" in any case; any other text, or null, counts as
        // failure.
        boolean response = Boolean.parseBoolean(xml.getText());

        switch(requestCode){
            case GCM_Register:
                if(response){
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // mToken holds the token fetched by the latest onHandleIntent run, so
                    // preferences keep only a token the server has accepted.
                    sharedPreferences.edit().putString(getString(R.string.pref_gcm_token), mToken).commit();

                    Log.d(TAG, "Device registered with server: " + result);
                }
                else{
                    Log.d(TAG, "Failed to registered device with server: " + result);
                }
                break;
            // The unregister reply is only logged; preferences are not changed here.
            case GCM_Unregister:
                Log.d(TAG, "Removed device registration from the server: " + result);
                break;
        }
    }
}
