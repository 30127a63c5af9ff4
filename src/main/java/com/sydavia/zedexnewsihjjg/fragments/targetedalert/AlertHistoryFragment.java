/*
 * Fetches the alerts this device has already been sent and lists them, or shows an empty view when
 * there are none. onCreateView inflates the layout once, installs an adapter with no data, and
 * starts a JSON request carrying the app id and device token from Config. The reply arrives in
 * onData. It parses the body as a JSON array with Gson and either installs an adapter over the
 * items or swaps the list for the empty view, then hides the loading spinner. The inflated root is
 * kept in mRoot, so coming back to the fragment reuses the view and does not fetch again.
 */
package com.sydavia.zedexnewsihjjg.fragments.targetedalert;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydavia.zedexnewsihjjg.Config;
import com.sydavia.zedexnewsihjjg.R;
import com.sydavia.zedexnewsihjjg.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class AlertHistoryFragment extends Fragment implements WebService.Listener {

    private static final String TAG = "AlertHistoryFragment";
    private RecyclerView mRecyclerView;
    private View mRoot;
    private TextView mEmptyView;

    public static AlertHistoryFragment newInstance() {
        return new AlertHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu is requested only when at least one target is configured; with an empty
        // Config.targets the fragment contributes no menu.
        if(!Config.targets.isEmpty()){
            setHasOptionsMenu(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.title_alert_history));
        // mRecyclerView survives view recreation, so inflation and the request happen only on the
        // first call; later calls return the cached mRoot.
        if(mRecyclerView == null) {
            mRoot = inflater.inflate(R.layout.fragment_alert_history, container, false);
            mRecyclerView = mRoot.findViewById(R.id.recycler);
            mEmptyView = mRoot.findViewById(android.R.id.empty);
            // A null list makes getItemCount report zero, so no rows show until onData installs
            // real data.
            mRecyclerView.setAdapter(new AlertHistoryAdapter(null));

            // RequestCode.None is passed because this fragment sends one kind of request and
            // onData never reads the code.
            WebService webservice = new WebService(getContext(), getResources().getString(R.string.sydavia_json_get_alert_history), this, WebService.HttpMethod.JSON, WebService.RequestCode.None);
            webservice.execute(new NameValuePair[]{new BasicNameValuePair("applicationId", Config.appId), new BasicNameValuePair("deviceToken", Config.gcm_token)});
        }
        return mRoot;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_alerthistory, menu);
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {

        try {
            // throws if the response is not a JSON array
            new JSONArray(result);
            Gson gson = new Gson();

            ArrayList<AlertHistoryItem> alerts = gson.fromJson(result, new TypeToken<List<AlertHistoryItem>>(){}.getType());

            // An empty array such as "[]" hides the list and shows the empty view, instead of
            // installing an adapter with zero rows.
            if(alerts.size() > 0) {
                AlertHistoryAdapter adapter = new AlertHistoryAdapter(alerts);
                mRecyclerView.setAdapter(adapter);
            }else{
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e){

        }

        // This sits after the try, so the spinner is hidden whether parsing succeeded or threw.
        mRoot.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    private class AlertHistoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView mMessage;
        protected TextView mTime;

        public AlertHistoryViewHolder(View itemView) {
            super(itemView);
            mMessage = itemView.findViewById(R.id.textView_message);
            mTime = itemView.findViewById(R.id.textView_time);
        }

        private void setText(AlertHistoryItem item) {
            mMessage.setText(item.Message);
            mTime.setText(item.SendOn);
        }
    }

    private class AlertHistoryAdapter extends RecyclerView.Adapter{

        private ArrayList<AlertHistoryItem> alerts;

        private AlertHistoryAdapter(ArrayList<AlertHistoryItem> alerts){
            this.alerts = alerts;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_alert_history_item, null);
            return new AlertHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // position stays within range because getItemCount reports alerts.size().
            AlertHistoryItem item = alerts.get(position);
            ((AlertHistoryViewHolder)holder).setText(item);
        }

        @Override
        public int getItemCount() {
            // alerts is null for the placeholder adapter created before data arrives.
            return alerts != null ? alerts.size() : 0;
        }
    }


    /**
     * Gson fills these fields by matching JSON keys to field names exactly; TargetedModule is
     * parsed but not displayed.
     */
    private class AlertHistoryItem {
        public String TargetedModule;
        public String Message;
        public String SendOn;
    }
}
