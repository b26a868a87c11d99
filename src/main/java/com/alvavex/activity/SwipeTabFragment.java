/*
 * Loads the public coupon list from the server each time the fragment resumes and shows it in a
 * list view that belongs to the host activity. FetchCouponsTask clears the shared cpnList in its
 * constructor, posts to the getPublicCpns endpoint off the main thread, parses the JSON array into
 * CouponsVO items, then builds a new PublicCouponsCustomAdapter over that list and installs it
 * with a row click listener. A tapped row opens either the image viewer or the email viewer,
 * passing the coupon id as "selectedCpnId". The spam icon on a row asks for confirmation before
 * starting MarkCpnAsSpamTask. The fields progressBar, cpnList and dataAdapter are shared between
 * the task, the adapter and the listeners.
 */
package com.alvavex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.actionbar.model.CouponsVO;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab page whose list content is fetched and rebuilt on every resume rather than once at creation.
 */
public class SwipeTabFragment extends Fragment{

    /**
     * Shared by FetchCouponsTask and the row click listener; each of them replaces it with a new
     * dialog before showing it.
     */
    private ProgressDialog progressBar;
    /**
     * Replaced by each fetch; ValueFilter.publishResults notifies whichever adapter this field
     * holds at that moment.
     */
    private PublicCouponsCustomAdapter dataAdapter = null;
    /**
     * Shown as the text of the tab's TextView in onCreateView.
     */
    private String tab;
    /**
     * Cleared by each FetchCouponsTask constructor and filled in its onPostExecute; also handed to
     * MarkCpnAsSpamTask together with dataAdapter.
     */
    private ArrayList<CouponsVO> cpnList;
    private ListView listView;

    @Override
    public void onResume(){
        super.onResume();
        // Refetches on every resume, so coming back from a coupon screen reloads the list and
        // builds a new adapter.
        displayListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        System.out.println("On create view..............");
        View v = inflater.inflate(R.layout.swipe_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.textView);
        tv.setText(tab);
        v.setBackgroundColor(Color.BLUE);

        return v;
    }

    private void displayListView() {

        System.out.println("Setting listview to display.......");
        FetchCouponsTask getCoupons = new FetchCouponsTask(getActivity());
        // The "" argument is ignored by doInBackground, which builds its own URL.
        getCoupons.execute("");
    }

    private class PublicCouponsCustomAdapter extends ArrayAdapter<CouponsVO> implements Filterable{
        /**
         * Source list for filtering. At construction it and cpnslist are the same list reference;
         * only cpnslist is replaced by filter results.
         */
        ArrayList<CouponsVO> mStringFilterList;
        /**
         * The list actually displayed; getCount, getItem, getItemId and getView all read it
         * instead of the ArrayAdapter's own storage.
         */
        ArrayList<CouponsVO> cpnslist;
        ValueFilter valueFilter;

        public PublicCouponsCustomAdapter(Context context, int textViewResourceId,
                                          ArrayList<CouponsVO> cpnList) {
            super(context, textViewResourceId, cpnList);
            this.cpnslist = cpnList;
            this.mStringFilterList = cpnList;
        }

        @Override
        public int getCount(){
            return cpnslist.size();
        }

        @Override
        public CouponsVO getItem(int position){
            return cpnslist.get(position);
        }

        @Override
        public long getItemId(int position){
            // Uses the coupon object's hashCode as the row id rather than its position.
            return cpnslist.get(position).hashCode();
        }

        public Filter getFilter() {
            // Created lazily on first request and then reused.
            if(valueFilter==null) {
                valueFilter=new ValueFilter();
            }
            return valueFilter;
        }

        private class ValueFilter extends Filter {

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Case-insensitive substring match on the store name. Example: constraint "piz"
                // becomes "PIZ", which is found in "PIZZA PLACE", so that coupon is kept. Each
                // match is copied into a new CouponsVO, so selection changes made on filtered rows
                // land on the copies and not on the source items.
                if(constraint != null && constraint.length()>0){
                    ArrayList<CouponsVO> filterList=new ArrayList<CouponsVO>();
                    for(int i=0;i<mStringFilterList.size();i++){
                        if((mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH))
                                .contains(constraint.toString().toUpperCase(Locale.ENGLISH))){
                            CouponsVO cpn = new CouponsVO(mStringFilterList.get(i).getCpnId(),
                                    mStringFilterList.get(i).getCpnDesc(),
                                    mStringFilterList.get(i).getStoreName(),
                                    mStringFilterList.get(i).getExpDate(),
                                    mStringFilterList.get(i).getOwnerId(),
                                    mStringFilterList.get(i).isSelected(),
                                    mStringFilterList.get(i).isCpnpublic(),
                                    mStringFilterList.get(i).isImageCpn());
                            filterList.add(cpn);
                        }
                    }
                    results.count=filterList.size();
                    results.values=filterList;
                }
                else{
                    // A null or empty constraint restores the full source list itself, not a copy.
                    results.count=mStringFilterList.size();
                    results.values=mStringFilterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the displayed list for the filter result, then refreshes the adapter held
                // in the outer field.
                cpnslist=(ArrayList<CouponsVO>) results.values;
                dataAdapter.notifyDataSetChanged();
            }
        }

        private class ViewHolder {
            TextView cpnDesc;
            CheckBox cpnID;
            TextView cpnStoreNameAndDate;
            ImageView spamButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // Listeners are attached only when a new row view is inflated. Recycled rows keep
            // them, and each listener reads the coupon from the checkbox tag, so it always acts on
            // the coupon currently bound to that row.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.custom_row_pcpns, parent, false);

                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cpnID = (CheckBox) convertView.findViewById(R.id.cpnCheckbox);
                holder.cpnStoreNameAndDate = (TextView) convertView.findViewById(R.id.cpnStoreNameAndDate);
                holder.cpnDesc = (TextView) convertView.findViewById(R.id.cpnDesc);
                holder.cpnID.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        CouponsVO _state = (CouponsVO) cb.getTag();
                        if(cb.isChecked()){

                        }
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Checkbox: "+ _state.getCpnId() + " -> " + cb.isChecked(), Toast.LENGTH_LONG).show();
                        // Copies the checkbox state into the coupon so the selection stays on the
                        // data object rather than only on the view.
                        _state.setSelected(cb.isChecked());
                    }
                });

                holder.spamButton = (ImageView)convertView.findViewById(R.id.spam);
                holder.spamButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View arg0) {
                        // Build the dialog box
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        // Set the message to display
                        alertDialogBuilder.setMessage("Is this coupon spam post?");

                        alertDialogBuilder.setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                                // Reaches the row's coupon through the checkbox tag
                                                // in the spam icon's parent view, which requires
                                                // both widgets to sit under the same parent in
                                                // custom_row_pcpns.
                                                CheckBox cb = (CheckBox) ((View) arg0.getParent()).findViewById(R.id.cpnCheckbox);
                                                // Runs only after the user confirms with "Yes"; the
                                                // list and adapter are passed along with the coupon
                                                // id.
                                                new MarkCpnAsSpamTask(getActivity(), cpnList, dataAdapter, ((CouponsVO) cb.getTag()).getCpnId()).execute("");
                                            }
                                        })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        // Show the dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CouponsVO state = cpnslist.get(position);
            StringBuilder strBuilder = new StringBuilder();
            // Row subtitle is the trimmed expiry date, nine no-break spaces (which a TextView does
            // not collapse), then the store name.
            strBuilder.append(state.getExpDate().trim())
                    .append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
            if (state.getStoreName() != null) {
                // Names longer than 50 characters are cut to their first 49; for a 60-character
                // name the row shows 49 characters, while a name of 50 or fewer is appended whole.
                if (state.getStoreName().length() > 50) {
                    strBuilder.append(state.getStoreName().substring(0, 49));
                } else {
                    strBuilder.append(state.getStoreName().toCharArray());
                }
            }
            holder.cpnDesc.setText(state.getCpnDesc());
            holder.cpnStoreNameAndDate.setText(strBuilder.toString());
            // The checkbox stays hidden, but it still carries the row's coupon in its tag for the
            // spam dialog and the click listener.
            holder.cpnID.setVisibility(View.INVISIBLE);
            // Reset on every bind, so a recycled row never keeps the previous coupon in its tag.
            holder.cpnID.setTag(state);

            return convertView;
        }
    }

    private class FetchCouponsTask extends AsyncTask<String, Integer, String> {

        Context thisContext;
        public FetchCouponsTask(Context cntxt){
            thisContext = cntxt;
            // Resets the shared list before the request, so each fetch starts from empty instead
            // of appending to the last result.
            cpnList = new ArrayList<CouponsVO>();
        }

        protected void onPreExecute(){
            progressBar = new ProgressDialog(getActivity());
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // The three form fields below are sent as empty strings.
            String url = EZConstants.URL + "/getPublicCpns";
            String mobileUniqID="";
            String userName = "";
            String userID = "";
            String result="";
            InputStream is = null;
            try {
                //Creating a HTTPClient object
                HttpClient httpclient = new DefaultHttpClient();
                //Creating a HTTPPost object
                HttpPost httppost = new HttpPost(url);
                //Creating a list of name-value pairs
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID));
                nameValuePairs.add(new BasicNameValuePair("userName",userName));
                nameValuePairs.add(new BasicNameValuePair("userID", userID));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //execute the request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // The whole response body becomes the result. Any exception leaves result as "",
                // which onPostExecute treats as "no coupons".
                result = EntityUtils.toString(entity);
            } catch (Exception e){
                e.printStackTrace();
            } finally{
                if (is != null) {
                    try{
                        is.close();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Stops when the fragment is no longer attached, because the view lookups and activity
            // starts below need the activity.
            if (getActivity() == null) return;
            // Only an empty string takes the no-coupons branch; a body of "[]" parses to zero
            // items and installs an empty adapter instead.
            if(result != null && !"".equals(result)){
                JSONArray mainArray = null;

                try {
                    System.out.println("Result....."+result);
                    // If parsing fails, mainArray stays null, no items are added, and an empty
                    // adapter is still installed.
                    mainArray = new JSONArray(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(mainArray != null && mainArray.length() > 0){
                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject currentItem = null;
                        try {
                            currentItem = mainArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // A missing key or wrong type throws JSONException, which skips only
                            // this item and keeps the rest of the array.
                            String title = currentItem.getString("comments");
                            String cpnId = currentItem.getString("id");
                            final String storeName = currentItem.getString("storeName");
                            final String expDate = currentItem.getString("expiryDate");
                            final boolean cpnPublic = currentItem.getBoolean("ispublic");
                            final boolean imgCpn = currentItem.getBoolean("imageCpn");
                            // The id string is parsed to a Long; the owner is set to -99 and every
                            // item starts unselected.
                            CouponsVO st = new CouponsVO(Long.valueOf(cpnId), title, storeName,
                                    expDate, -99L, false, cpnPublic, imgCpn);
                            cpnList.add(st);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A new adapter over cpnList replaces any earlier one, so the filter and spam
                // callbacks see this fetch's data.
                dataAdapter = new PublicCouponsCustomAdapter(thisContext,
                        R.layout.custom_row_pcpns, cpnList);

                // The list view is looked up in the host activity's layout, not in the view
                // inflated by onCreateView.
                listView = (ListView) getActivity().findViewById(R.id.listView1);
                listView.setAdapter(dataAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // selected item
                        CouponsVO state = (CouponsVO) parent.getItemAtPosition(position);
                        //Show the progress while loading
                        progressBar = new ProgressDialog(getActivity());
                        progressBar.setTitle("Please Wait!!");
                        progressBar.setMessage("Loading....");
                        progressBar.setCancelable(true);
                        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressBar.show();
                        // Image coupons open ViewCpnImgActivity and all others open
                        // ViewEmailActivity, each with the coupon id under "selectedCpnId".
                        if(state.isImageCpn()){
                            Intent intent = new Intent();
                            intent.putExtra("selectedCpnId", state.getCpnId());
                            intent.setClass(getActivity(), ViewCpnImgActivity.class);
                            progressBar.cancel();
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), ViewEmailActivity.class);
                            intent.putExtra("selectedCpnId", state.getCpnId());
                            progressBar.cancel();
                            startActivity(intent);
                        }
                    }
                });
            } else {
                // An empty or failed response replaces the list with EmptyPublicCouponsActivity.
                Intent intent = new Intent();
                intent.setClass(getActivity(), EmptyPublicCouponsActivity.class);
                progressBar.cancel();
                startActivity(intent);
            }
            // Cancels the dialog on the non-empty path too; the empty path already cancelled it
            // before starting the activity.
            progressBar.cancel();
        }
    }
}
