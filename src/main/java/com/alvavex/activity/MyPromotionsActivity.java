/*
 * Shows the signed-in user's coupons in a searchable list and lets the user open one, edit one, or
 * delete the ticked ones through a web service. Each onResume reads the user from the local
 * database, rebuilds the layout and starts FetchPromotionsTask. That task posts the device id,
 * user name and user id, parses the JSON array reply into orignialPromitionList and installs a
 * MyCouponsCustomAdapter over it. The adapter's filter switches promotionslist, the list actually
 * drawn, between that full list and copies of the entries whose store name matches the search
 * text. Checkboxes write into selectedPromotionIds, which the edit menu reads and
 * DeletePromotionsTask sends; after a successful delete, those coupons are removed from both
 * lists. A reply that is empty or yields no coupons opens EmptyMyPromotionsActivity, and a failed
 * request shows a toast.
 */
package com.alvavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.actionbar.model.CouponsVO;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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

public class MyPromotionsActivity extends Activity {
	
	/**
	 * Looked up again after every successful fetch, because onResume calls setContentView and so
	 * replaces the view hierarchy.
	 */
	private ListView listView;

    /**
     * Stays null until the first fetch with coupons finishes, which is why the search watcher
     * checks it before filtering.
     */
    private MyCouponsCustomAdapter dataAdapter = null;
    
    /**
     * The list the adapter draws from. It is the same object as orignialPromitionList until a
     * non-empty search replaces it with a list of copies.
     */
    private  ArrayList<CouponsVO> promotionslist;
    
    /**
     * Every coupon parsed from the last fetch. It is also the adapter's unfiltered source list.
     */
    private ArrayList<CouponsVO> orignialPromitionList;
    
    /**
     * The device's Settings.Secure.ANDROID_ID, sent as mobileUID with both the fetch and the
     * delete requests.
     */
    private String mobileUniqID;
    
    private String userName;
    
    /**
     * Compared with each coupon's owner id in getView, so only the user's own coupons get a usable
     * checkbox.
     */
    private Long userID;
    
	/**
	 * Ids of the ticked rows. Edit needs exactly one id, delete needs at least one. The set is
	 * cleared after a delete succeeds and when a fetch rebuilds the list unticked.
	 */
	Set<Long> selectedPromotionIds = new HashSet<Long>();
	
	EditText inputSearch;
	
	private ProgressDialog progressBar;
	

	@Override
	protected void onResume() {
	    super.onResume();
	    // Keeps the keyboard closed on arrival even though the layout contains the search field.
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    // Setting the layout here rather than in onCreate rebuilds the screen and reloads the data
	    // every time the activity comes back to the front, for example after returning from the
	    // edit screen.
	    setContentView(R.layout.mypromotions);
	    DatabaseHandler db = new DatabaseHandler(this);
		UserVO uVO = db.getUser();
		
		// The name and id are read before displayListView because the fetch task sends them to the
		// server.
		userName = uVO.getUserName();
		userID = uVO.getUserId();
		
	    this.setTitle(this.getResources().getString(R.string.app_name));
	    mobileUniqID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	    
	    this.displayListView();
	    inputSearch = (EditText) findViewById(R.id.inputSearch);
		// Each keystroke filters the current adapter by store name. Clearing the text restores the
		// full list, since the filter returns the unfiltered source for an empty constraint.
		inputSearch.addTextChangedListener(new TextWatcher() {
			 
			 public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                          // When user changed the Text
                 if (dataAdapter != null) MyPromotionsActivity.this.dataAdapter.getFilter().filter(cs);   
			}
			 
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				 
			}
			 
			@Override
			public void afterTextChanged(Editable arg0) {
			}
        });
	}
	
	@Override
	  public void onBackPressed() {
	    // Goes to the coupons home screen with a new intent rather than closing this activity.
	    Intent intent = new Intent(this, MyCouponsHomeActivity.class);
	    startActivity(intent);
	    
	  }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing else is prepared here; onResume sets the layout and starts the load.
        super.onCreate(savedInstanceState);
    }	

	@Override
	protected void onDestroy() {
		// A task still running then finds its dialog closed.
		if (progressBar != null) progressBar.dismiss();
		super.onDestroy();
	}

    private void displayListView() {
    	
    	 // The empty string argument is ignored by the task, which builds its request from the
    	 // activity's fields.
    	 new FetchPromotionsTask(this).execute("");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.promotions_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Edit needs exactly one ticked coupon and delete needs at least one; each branch shows a
     * toast when that count is not met. Every path returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.edititem:
            	if(selectedPromotionIds.size() > 1){
            		Toast.makeText(this, "Only coupon can be edited.", Toast.LENGTH_LONG).show();	
            		return false;
            	}else if(selectedPromotionIds.size() <= 0){
            		Toast.makeText(this, "Please select at least one coupon.", Toast.LENGTH_LONG).show();	
            		return false;
            	}else{
            		Long firstId = getFirstItemFromSet();
            		// -99 is the value getFirstItemFromSet returns for an empty set, so this
            		// branch repeats the empty check.
            		if(firstId == -99L){
            			Toast.makeText(this, "Please select at least one coupon.", Toast.LENGTH_LONG).show();	
                		return false;
            		}else{
            			Intent intent = new Intent();
        	    		System.out.println("FIRST ID is...." +  firstId);
        	    		// The edit screen gets the coupon id, the user name and "MyPromo" as its
        	    		// origin.
        	    		intent.putExtra("selectedCpnId", firstId);
        	    		intent.putExtra("userName" , userName);
        	    		intent.putExtra("fromScreen","MyPromo");
        	    		intent.setClass(this, EditCouponsActivity.class);
        	    		startActivity(intent);
            		}	
            	}     	
                
                break;
            case R.id.deleteitem:
            	if(selectedPromotionIds.size() <= 0){
            		Toast.makeText(this, "Please select at least one coupon.", Toast.LENGTH_LONG).show();
            		return false;
            	}else{
            		// The task receives the selectedPromotionIds object itself, not a copy, so it
            		// sends the ticks exactly as they are when doInBackground runs.
            		new DeletePromotionsTask(selectedPromotionIds).execute("");
            	} 
            	break;
            	
            default:
                
        }

        return false;
    }
    
    /**
     * Returns whichever id the HashSet iterator yields first; the loop body returns on its first
     * pass. Returns -99 when the set is null or empty.
     */
    private Long getFirstItemFromSet(){
    	
    	if(selectedPromotionIds != null && !selectedPromotionIds.isEmpty()){
    		Iterator<Long> cpnIdsIter = selectedPromotionIds.iterator();
        	while(cpnIdsIter.hasNext()){
        		return cpnIdsIter.next();	
        	}
    	}

        return -99l;
    }
    
    
	/**
	 * Adapter that overrides getCount and getItem to read the outer promotionslist, so replacing
	 * that field is enough to change what the list shows.
	 */
	private class MyCouponsCustomAdapter extends ArrayAdapter<CouponsVO> implements Filterable{
		 
		ArrayList<CouponsVO> mStringFilterList;
		ValueFilter valueFilter;
		 
		/**
		 * promoList becomes both promotionslist and mStringFilterList. The filter always searches
		 * mStringFilterList, the full list, whatever is currently displayed.
		 */
		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
		ArrayList<CouponsVO> promoList) {
			super(context, textViewResourceId, promoList);
			promotionslist = promoList;
			mStringFilterList = promoList;
		}
		
		@Override
		public int getCount() {
			return promotionslist.size();
		}

		@Override
		public CouponsVO getItem(int position) {
			return promotionslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from the CouponsVO object's hashCode, not from getCpnId.
			return promotionslist.get(position).hashCode();
		}

		@Override
		public Filter getFilter() {
			// Created lazily and then reused, so every search goes through the same filter
			// instance.
			if (valueFilter == null) {
				valueFilter = new ValueFilter();
			}
			return valueFilter;
		}
		 
		
	private class ValueFilter extends Filter{
    //Invoked in a worker thread to filter the data according to the constraint.
        @SuppressLint("DefaultLocale")
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<CouponsVO> filterList = new ArrayList<CouponsVO>();
					 for (int i = 0; i < mStringFilterList.size(); i++) {
					  // Case-insensitive substring match on the store name, with both sides
					  // uppercased in Locale.ENGLISH. For example, the text "mart" matches the
					  // store "Corner Mart" because "CORNER MART" contains "MART".
					  if ((mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH)).contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {
						  // Matches are copies. While a filter is active, ticking a row sets the
						  // selected flag on the copy, so rows show their tick from selectedPromotionIds.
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
					 results.count = filterList.size();
					 results.values = filterList;
				} else {
						// An empty or null constraint hands back the full source list itself, not
						// a copy.
						results.count = mStringFilterList.size();
							results.values = mStringFilterList;
						}
						return results;
					}
        //Invoked in the UI thread to publish the filtering results in the user interface.
        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	// Replaces the outer list that getCount, getItem and getView read, then redraws.
        	promotionslist = (ArrayList<CouponsVO>) results.values;
			 dataAdapter.notifyDataSetChanged();
			}
		}
		 
		
		private class ViewHolder {
		   	TextView cpnDesc;
		   	TextView cpnStoreNameAndDate;
		   	CheckBox cpnID;
		}
		 
		/**
		 * Recycles row views through ViewHolder. Because a recycled checkbox keeps its old state,
		 * the tick is always reset from selectedPromotionIds.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.promotion_custom_row_view, parent, false);
				holder = new ViewHolder();
				holder.cpnID = (CheckBox) convertView.findViewById(R.id.cpnCheckbox);
				holder.cpnStoreNameAndDate = (TextView) convertView.findViewById(R.id.cpnStoreNameAndDate);
				holder.cpnDesc=(TextView)convertView.findViewById(R.id.cpnDesc);
				
				holder.cpnID.setOnClickListener( new View.OnClickListener() {  
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v ;  
	                    CouponsVO _state = (CouponsVO) cb.getTag();
	                    if(cb.isChecked()){
	                    	selectedPromotionIds.add(_state.getCpnId());
	                    }else{
	                    	selectedPromotionIds.remove(_state.getCpnId());
	                    }
	                    _state.setSelected(cb.isChecked());  
					}  
		        });
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CouponsVO state = promotionslist.get(position);
			StringBuilder strBuilder = new StringBuilder();
			// The date shown is the value in the CouponsVO's expiry field, which the fetch fills
			// from cpnEntryDateStr.
			strBuilder.append(state.getExpDate().trim());
			// Nine non-breaking spaces form a fixed gap between date and store name that cannot
			// become a line break.
			strBuilder.append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
			if(state.getStoreName() != null){
				 // Names over 50 characters are cut to their first 49; a 50-character name is
				 // shown whole.
				 if(state.getStoreName().length() > 50){
					 strBuilder.append(state.getStoreName().substring(0, 49));
				 }else{
					 strBuilder.append(state.getStoreName().toCharArray());
				 }
			}
			// A description that reached the object as the text "null" is shown as blank, like a
			// real null.
			if(state.getCpnDesc() != null && !"null".equals(state.getCpnDesc())){
				holder.cpnDesc.setText(state.getCpnDesc());
			}else{
				holder.cpnDesc.setText("");
			}
			
			holder.cpnID.setEnabled(true);
			
			// Private coupons get a visible, enabled checkbox. Public ones keep the tick state but
			// hide and disable the box, so they cannot be ticked here.
			if(state.isCpnpublic()== false){
				holder.cpnID.setEnabled(true);
				holder.cpnID.setChecked(selectedPromotionIds.contains(state.getCpnId()));
				holder.cpnID.setVisibility(View.VISIBLE);
				holder.cpnID.setText("");
				holder.cpnStoreNameAndDate.setText(strBuilder.toString());
			} else {
				holder.cpnID.setChecked(selectedPromotionIds.contains(state.getCpnId()));
				holder.cpnID.setVisibility(View.INVISIBLE);
				holder.cpnID.setText("");
				holder.cpnStoreNameAndDate.setText(strBuilder.toString());
				holder.cpnID.setEnabled(false);
			}
			
			// Coupons owned by someone else are never tickable. Only their int values are
			// compared, so owner 5 and user 5 match even when the Long objects differ.
			if(state.getOwnerId().intValue() != userID.intValue()){
				holder.cpnID.setVisibility(View.INVISIBLE);
				holder.cpnID.setEnabled(false);
			}	
			
			holder.cpnID.setTag(state);

			return convertView;

		}

	}
	
	/**
	 * Loads the user's coupons from the server and rebuilds the list, or routes to the empty
	 * screen when there are none.
	 */
	private class FetchPromotionsTask extends AsyncTask<String, Integer, String>{
    	
    	/**
    	 * Used as the adapter's context when onPostExecute builds the list.
    	 */
    	Context thisContext;
    	
    	public FetchPromotionsTask(Context cntxt){
    		thisContext = cntxt;
    		// Each fetch starts from an empty list and no ticks, so rows from an earlier fetch are dropped.
    		orignialPromitionList = new ArrayList<CouponsVO>();
    		selectedPromotionIds.clear();
    	}

    	@Override
		protected void onPreExecute() {
			// A fetch started by an earlier resume may still show its dialog.
			if (progressBar != null) progressBar.cancel();
			progressBar = new ProgressDialog(MyPromotionsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			InputStream is = null;
			try {
				// Installs a process-wide java.net default Authenticator that answers with the
				// credentials from EZConstants.
				Authenticator.setDefault (new Authenticator() {
			        protected PasswordAuthentication getPasswordAuthentication() {
			            return new
			               PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
			        }
			    });
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(EZConstants.URL + "/myPromotions");
				//Encode user inputs.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Sends three form fields: the device id, the user name and the user id as text.
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
	            // The whole response body becomes the result string passed to onPostExecute.
	            String returnStr = EntityUtils.toString(entity);
	            return returnStr;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {if (is != null) is.close();} catch (Exception e) {e.printStackTrace();}
			}

			// Any failure comes back as null, which onPostExecute reports as a failed load.
			return null;
		}
	    	
    	@Override
        protected void onPostExecute(String result){
    		
    		// Three outcomes: a non-empty body is parsed, null (request failed) gives a toast, and
    		// an empty body opens the empty screen.
    		if(result != null && !"".equals(result)){
    		
    		// A fetch that finished earlier may have filled the list this one started.
    		orignialPromitionList.clear();
    		JSONArray mainArray = null;
    		try {
				mainArray = new JSONArray(result);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    		
    		// A body that is not a JSON array, or an empty array, opens the empty screen; the
    		// early return skips building the adapter.
    		if( mainArray== null || mainArray.length() <=0){
    			Intent intent = new Intent();
	    		intent.putExtra("userName" , userName);
	    		intent.putExtra("userID" , userID);
	    		intent.setClass(MyPromotionsActivity.this, EmptyMyPromotionsActivity.class);
	    		progressBar.cancel();
	    		startActivity(intent);
	    		return;
    		}
    		
    		CouponsVO st = null;
    		
    		if(mainArray != null && mainArray.length() > 0){
    			for(int i=0; i<mainArray.length();i++){
    				JSONObject currentItem = null;
    				try {
						currentItem = mainArray.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
    				try{
    					// Every field is read with a getter that throws JSONException when a key
    					// is missing, so an item lacking any key is skipped by the catch below,
    					// and the loop continues.
    					String title = currentItem.getString("comments");
    					
        				String cpnId = currentItem.getString("id");
        				
        				String storeName = currentItem.getString("storeName");
        				
        				String entryDate = currentItem.getString("cpnEntryDateStr");
        				
        				boolean cpnpublic = currentItem.getBoolean("ispublic");
        				
        				boolean imageCpn = currentItem.getBoolean("imageCpn");
        				
        				String ownerID = "-99";
        				
        				// The owner id comes from the nested ownerVO object's userID.
        				JSONObject ownerObj = currentItem.getJSONObject("ownerVO");
        				if(ownerObj != null){
        					ownerID = ownerObj.getString("userID");
        				}
        				// Example: {"id":"12","comments":"Half off","storeName":"Corner
        				// Mart","cpnEntryDateStr":"...","ispublic":false,"imageCpn":true,"ownerVO":{"userID":"5"}}
        				// becomes coupon 12 owned by user 5, unticked, private and shown as an
        				// image.
        				st = new CouponsVO(Long.valueOf(cpnId),title,storeName,entryDate,Long.valueOf(ownerID),false, cpnpublic,imageCpn);
        				orignialPromitionList.add(st);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				
    			}
    			
    		}
    		
    		// Reached when the array had items but none could be parsed.
    		if(orignialPromitionList == null || orignialPromitionList.isEmpty()){
    			Intent intent = new Intent();
	    		intent.putExtra("userName" , userName);
	    		intent.putExtra("userID" , userID);
	    		intent.setClass(MyPromotionsActivity.this, EmptyMyPromotionsActivity.class);
	    		progressBar.cancel();
	    		startActivity(intent);
    		}

    	
    		// The adapter wraps orignialPromitionList itself, which the delete task later edits in
    		// place.
    		dataAdapter = new MyCouponsCustomAdapter(thisContext,
    				R.layout.custom_row_view, orignialPromitionList);
        
        listView = (ListView) findViewById(R.id.listView1);
        //Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
              // getItemAtPosition reads promotionslist, so during a search this is the filtered
              // copy; only its id and imageCpn flag are used.
              CouponsVO state = (CouponsVO) parent.getItemAtPosition(position);
              
              progressBar = new ProgressDialog(MyPromotionsActivity.this);
      		  progressBar.setTitle("Please Wait!!");
      		  progressBar.setMessage("Loading....");
      		  progressBar.setCancelable(true);
      		  progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      		  progressBar.show();
              
              // Image coupons open ViewCpnImgActivity and other coupons open ViewEmailActivity.
              // Both receive the coupon id and "MyPromo" as origin.
              if(state.isImageCpn()){
	              Intent intent = new Intent();
	        	  intent.putExtra("selectedCpnId", state.getCpnId());
	        	  intent.putExtra("fromScreen","MyPromo");
	        	  intent.setClass(MyPromotionsActivity.this, ViewCpnImgActivity.class);
	        	  progressBar.cancel();
	        	  startActivity(intent);
              }else {
            	  Intent intent = new Intent();
        		  intent.putExtra("selectedCpnId", state.getCpnId());
        		  intent.putExtra("fromScreen","MyPromo");
        		  intent.setClass(MyPromotionsActivity.this, ViewEmailActivity.class);
        		  progressBar.cancel();
        		  startActivity(intent);
              }
            }
          });
        
    		}else if(result == null){
    			Toast.makeText(getApplicationContext(), "Failed to retrieve coupon. Please try after sometime.", Toast.LENGTH_LONG).show();
    		}else{
        		Intent intent = new Intent();
	    		intent.putExtra("userName" , userName);
	    		intent.putExtra("userID" , userID);
	    		intent.setClass(MyPromotionsActivity.this, EmptyMyPromotionsActivity.class);
	    		progressBar.cancel();
	    		startActivity(intent);
    		}

			// Closes the dialog on every path that did not return early.
			progressBar.cancel();
    	}
	}
    
    /**
     * Sends the ticked coupon ids to the server and, on a "true" reply, removes those coupons from
     * the lists on screen.
     */
    private class DeletePromotionsTask extends AsyncTask<String, Integer, String>{
    	
    	/**
    	 * The same Set object as selectedPromotionIds, passed in by onOptionsItemSelected.
    	 */
    	Set<Long> deleteCpnList;
    	
    	public DeletePromotionsTask(Set<Long> cpnList) {
    		deleteCpnList = cpnList;
		}


		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyPromotionsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			InputStream is = null;
			// With no ids, or no request made, the task returns "", which onPostExecute treats as
			// a failure.
			if(deleteCpnList != null && !deleteCpnList.isEmpty()){
				String cpnIdListAsStre = getCouponIdsAsString(deleteCpnList);
				if(cpnIdListAsStre != null && !"".equals(cpnIdListAsStre)){
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(EZConstants.URL + "/deletecoupons");
						//Encode user inputs.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
						nameValuePairs.add(new BasicNameValuePair("userName", userName));
						nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
						
						// All ids travel in one comma-separated "id" field built by
						// getCouponIdsAsString.
						nameValuePairs.add(new BasicNameValuePair("id", cpnIdListAsStre));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
						
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entity = response.getEntity();
			            String returnStr = EntityUtils.toString(entity);
			            return returnStr;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {if (is != null) is.close();} catch (Exception e) {e.printStackTrace();}
					}
				}
			}

			// Also the result after an exception, so a failed request and an empty selection look
			// the same to onPostExecute.
			return "";
		}
	
		/**
		 * Joins the ids with commas in the set's iteration order; for example, {3, 7} gives "3,7"
		 * or "7,3". An empty set gives "".
		 */
		private String getCouponIdsAsString(Set<Long> ipCpnDelset){
			StringBuilder strBuilder = new StringBuilder();
			int cnt = 0;
			for(Long cpnId : ipCpnDelset){
				if(cnt == 0){
					strBuilder.append(cpnId);
					cnt++;
				}else {
					strBuilder.append(",");
					strBuilder.append(cpnId);
				}
			}
			
			return strBuilder.toString();
		}	
    	
    	@Override
        protected void onPostExecute(String result){
    		progressBar.cancel();
    		
    		// Only a body equal to "true", ignoring case, counts as success; anything else leaves
    		// both lists and the ticks untouched and shows a toast.
    		if("true".equalsIgnoreCase(result)){
    			dataAdapter.notifyDataSetInvalidated();  
    			// Removes each deleted coupon from the full list, comparing ids with equals so
    			// equal Long values match even as separate objects.
    			Iterator<Long> cpnIter = selectedPromotionIds.iterator();
	    		while(cpnIter.hasNext()){
	    			Long cpnIdToDelete = cpnIter.next();
	    			Iterator<CouponsVO> cpnIter2 = orignialPromitionList.iterator();
	    			while ( cpnIter2.hasNext() ) {
	    			    CouponsVO cpnVO = cpnIter2.next();
	    			    if ( cpnVO != null && cpnIdToDelete != null && cpnIdToDelete.equals(cpnVO.getCpnId())) {
	    				cpnIter2.remove();
	    			    }
	    			}
	    		}
	    		// During a search, promotionslist holds copies, so the deleted coupons must also
	    		// be removed from it. Without a search it is the same list as
	    		// orignialPromitionList, and this pass finds nothing left to remove.
	    		if(selectedPromotionIds != null && promotionslist != null){
	    			if(!promotionslist.isEmpty()){
		    			Iterator<Long> selectedIter = selectedPromotionIds.iterator();
			    		while(selectedIter.hasNext()){
			    			Long cpnIdToDelete = selectedIter.next();
			    			Iterator<CouponsVO> cpnIter2 = promotionslist.iterator();
			    			while ( cpnIter2.hasNext() ) {
			    			    CouponsVO cpnVO = cpnIter2.next();
			    			    if ( cpnVO != null && cpnIdToDelete != null && cpnIdToDelete.equals(cpnVO.getCpnId())) {
			    				cpnIter2.remove();
			    			    }
			    			}
			    		}
	    			}
	    		}
	    		
	    		// Cleared only after both lists are updated, because both removal loops iterate
	    		// this set.
	    		selectedPromotionIds.clear();
	    		
	    		
	    		dataAdapter.notifyDataSetChanged();
    			
    		}else{
    			Toast.makeText(getApplicationContext(), "Failed to delete coupons. Try after sometime..", Toast.LENGTH_SHORT).show();
    		}
    	}

    }	
}
