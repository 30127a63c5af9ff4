/*
 * Lets the user choose which alert categories to receive, and saves the choice both in preferences
 * and on the server. newInstance puts the app id and category list into arguments, which onCreate
 * reads back. onCreateView then builds an adapter over those categories and preselects the ones
 * stored in the "alerts" preference set. Saving from the save button or the action_save menu item
 * writes the selection back to that preference and sends it with the device token. onData then
 * shows a toast and hides MainActivity's loading indicator. Every handler casts getActivity() to
 * MainActivity, so the fragment has to be hosted there.
 */
package com.sydavia.zedexnewsihjjg.fragments.targetedalert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sydavia.zedexnewsihjjg.MainActivity;
import com.sydavia.zedexnewsihjjg.R;
import com.sydavia.zedexnewsihjjg.WebService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TargetedAlertFragment extends Fragment implements View.OnClickListener, Toolbar.OnMenuItemClickListener, WebService.Listener {

    private static final String ARG_APPID = "appId";
    private static final String ARG_CATEGORIES = "categories";
    private static final String TAG = "TargetedAlertFragment";
    private String mAppId;
    private ArrayList<String> mCategories;
    private MyTargetedAlertRecyclerViewAdapter mAdapter;
    private RecyclerView mList;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TargetedAlertFragment() {
    }

    public static TargetedAlertFragment newInstance(String appId, ArrayList<String> categories) {
        TargetedAlertFragment fragment = new TargetedAlertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_APPID, appId);
        args.putStringArrayList(ARG_CATEGORIES, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created with the empty constructor instead of newInstance has no arguments,
        // so mAppId and mCategories stay null.
        if (getArguments() != null) {
            mAppId = getArguments().getString(ARG_APPID);
            mCategories = getArguments().getStringArrayList(ARG_CATEGORIES);
        }
        ((MainActivity)getActivity()).hideLoading();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_targetedalert, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.title_targetedalert));
        View view = inflater.inflate(R.layout.fragment_targetedalert_list, container, false);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        mAdapter = new MyTargetedAlertRecyclerViewAdapter(mCategories);
        // A copy of the stored set becomes the initial selection, in the set's iteration order.
        // When nothing has been saved yet, the selection starts empty.
        mAdapter.setSelectedCategories(new ArrayList<String>(settings.getStringSet("alerts", new HashSet<String>())));

        // Set the alerts adapter
        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setAdapter(mAdapter);

        View button = view.findViewById(R.id.save);
        button.setOnClickListener(this);

        // The history control is a view inside the layout, not a menu item, so it shares onClick
        // with the save button.
        View historyButton = view.findViewById(R.id.action_history);
        historyButton.setOnClickListener(this);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click that is not the history button is handled as a save.
        if(v.getId() == R.id.action_history){
            ((MainActivity)getActivity()).onClick(v);
        }else {
            ((MainActivity) getActivity()).showLoading();
            List<String> selected = mAdapter.getSelectedCategories();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // commit() writes synchronously, so the preference is updated before the request
            // starts. A later server failure leaves the new local selection in place.
            settings.edit().putStringSet("alerts", new HashSet<>(selected)).commit();


            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("applicationId", mAppId));
            // The device id is the token stored under pref_gcm_token, which
            // RegistrationIntentService writes only after a successful registration. When no token
            // has been stored, it is the empty string.
            params.add(new BasicNameValuePair("deviceId", settings.getString(getString(R.string.pref_gcm_token), "")));
            // Each category becomes its own repeated "groups" pair. For example, a selection of
            // [a, b] sends applicationId, deviceId, groups=a and groups=b, while an empty
            // selection sends only the first two.
            for (String category : selected) {
                params.add(new BasicNameValuePair("groups", category));
            }

            String updateUrl = getString(R.string.sydavia_update_alert_settings);
            WebService webService = new WebService(getContext(), updateUrl, this, WebService.HttpMethod.JSON, WebService.RequestCode.UpdateAlertSettings);
            webService.execute(params.toArray(new NameValuePair[params.size()]));
        }
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        // Success requires the body to be exactly "true". Any other text, including different case
        // or surrounding whitespace, shows the error message.
        if(result.equals("true")){
            Toast.makeText(getContext(), "Settings saved", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getContext(), getString(R.string.error_alert_settings), Toast.LENGTH_SHORT).show();
        }
        ((MainActivity)getActivity()).hideLoading();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // This stays false for any item other than action_save, so other handlers may still
        // process that item.
        boolean result = false;
        switch(item.getItemId()){
            case R.id.action_save:
                ((MainActivity)getActivity()).showLoading();
                // These are the same steps as the save branch of onClick: store locally, then send
                // the selection to the server.
                List<String> selected = mAdapter.getSelectedCategories();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                settings.edit().putStringSet("alerts", new HashSet<>(selected)).commit();


                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("applicationId", mAppId));
                params.add(new BasicNameValuePair("deviceId", settings.getString(getString(R.string.pref_gcm_token), "")));
                for(String category : selected){
                    params.add(new BasicNameValuePair("groups", category));
                }

                String updateUrl = getString(R.string.sydavia_update_alert_settings);
                WebService webService = new WebService(getContext(), updateUrl, this, WebService.HttpMethod.JSON, WebService.RequestCode.UpdateAlertSettings);
                webService.execute(params.toArray(new NameValuePair[params.size()]));

                result = true;
                break;
        }
        return result;
    }
}
