/*
 * Shows a home menu of four expandable groups and sends each menu choice to another screen,
 * passing the current user's name and ID as intent extras. onResume rebuilds the whole screen each
 * time. It reads the user from the local database, or falls back to a guest name and ID of -99,
 * then wires the buttons and list listeners. For a guest, every menu choice goes to
 * NotLoggedInActivity instead, tagged with a "fromMenuItem" value. A background task posts the
 * device ID and user to the server and puts the returned public coupon count on a button. The
 * static lastExpandedPosition is shared by all instances and keeps at most one group open.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alvavex.actionbar.adapter.ExpandableListAdapter;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyCouponsHomeActivity extends Activity {
	
	/**
	 * Holds the index of the open group, with -1 meaning none. Each onResume resets it from the
	 * "expPos" extra of the launching intent, and the expand listener updates it.
	 */
	public static int lastExpandedPosition=-1;
	ExpandableListAdapter listAdapter;
    ExpandableListView expListView;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    Button inviteFriendsBtn;
    Button showPublicCpns;
	/**
	 * Created in the task's onPreExecute and cancelled in its onPostExecute, so each run of the
	 * task has its own dialog.
	 */
	private ProgressDialog progressBar;
	/**
	 * Holds the device's Settings.Secure ANDROID_ID, which the task posts as "mobileUID".
	 */
	private String mobileUniqID;
    
	private String userName; 
	private Long userID; 
	
	@Override
	public void onBackPressed() {
		// Opens the landing screen instead of the default back behaviour; super.onBackPressed is
		// not called, so this activity is not finished here.
		Intent i = new Intent(this, LandingActivityAlwaysShow.class);
	    startActivity(i);
	}
	
	protected void onResume() {
		
		super.onResume();
		// The layout is inflated here rather than in onCreate, so every return to the foreground
		// builds new views and attaches the listeners again.
		setContentView(R.layout.mycouponhome);
		
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		DatabaseHandler dbHandler = new DatabaseHandler(this);
		UserVO uVO = dbHandler.getUser();
		// With no stored user, the screen runs as the guest "ECTGUEST" with ID -99L. These values
		// are sent to the server and passed to every screen opened from here.
		if(uVO!=null){			
			userName = uVO.getUserName();
			userID = uVO.getUserId();
			
		}else{
			userName = "ECTGUEST";
			userID = -99L;
		}
		
		setTitle(getResources().getString(R.string.app_name));
		
		// Defaults to -1 when the extra is absent, so a plain launch starts with every group
		// collapsed.
		lastExpandedPosition = getIntent().getIntExtra("expPos", -1);
		
		TextView promoTxt = (TextView)findViewById(R.id.promotext);
		if(uVO==null){						
			promoTxt.setText("");
		}
		
		TextView shareTxt = (TextView)findViewById(R.id.shareTxt);
		if(uVO==null){						
			shareTxt.setText("");
		}
		
		TextView emailID = (TextView)findViewById(R.id.userEmail);
		if(uVO != null){						
			emailID.setText(userName+"@app.example");
		}
		else{
			emailID.setText("Welcome Guest!");
		}
		
		// Runs on every resume, so the spinner dialog appears and the count is fetched again each
		// time the screen returns.
		new FetchPublicCpnCntTask(MyCouponsHomeActivity.this).execute("");
		
		inviteFriendsBtn = (Button)findViewById(R.id.inviteFriend);
		
		inviteFriendsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				Intent i = new Intent(MyCouponsHomeActivity.this, InviteFriendsActivity.class);
				i.putExtra("userName", userName);
				i.putExtra("userID", userID);
				startActivity(i);
			}
		});
		
		// A guest never sees the invite button; its click listener is still attached.
		if("ECTGUEST".equalsIgnoreCase(userName)){
			inviteFriendsBtn.setVisibility(View.GONE);
		}
		
		showPublicCpns = (Button)findViewById(R.id.pCpns);
		
		showPublicCpns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				  Intent intent = new Intent();
				  intent.putExtra("userName", userName);
			      intent.putExtra("userID", userID);
				  intent.setClass(MyCouponsHomeActivity.this, PublicCouponsActivity.class);
			      startActivity(intent); 
			}	
		});
		
		Button showTips = (Button)findViewById(R.id.showHelp);
		
		showTips.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(MyCouponsHomeActivity.this, ShowTipsActivity.class);
				    i.putExtra("userName", userName);
				    i.putExtra("userID", userID);
			        startActivity(i);	         
				
			}
		});	
		
		expListView = (ExpandableListView) findViewById(R.id.lvExp);

        // preparing list data
        prepareListData();

        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expListView.setAdapter(listAdapter);
		
        // The expand listener is set only later, so this expansion does not update or collapse
        // anything through it.
        if(lastExpandedPosition != -1)
        {
          expListView.expandGroup(lastExpandedPosition); // <- expanded parent
        }
		
		// Returning true consumes the header tap, which stops the list's default toggle. Tapping
		// an open header leaves it open, and a group closes only when another one expands.
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				expListView.expandGroup(groupPosition);
				
				return true;
			}
			
		});
		
		// Listview Group expanded listener
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
 
            @Override
            public void onGroupExpand(int groupPosition) {
                
                // Example: with group 0 open (last = 0), tapping group 2 collapses 0 and stores 2.
                // Tapping group 0 again while it is open changes nothing.
                if(lastExpandedPosition != -1 
                    && groupPosition != lastExpandedPosition)
                {
                 expListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;                
            }
        });
		
		// Listview on child click listener
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
             
            @Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				
				Intent intent;
				// Guests are matched by name, ignoring case, not by the -99 ID. Group 2 sets no
				// "fromMenuItem" tag, and neither does any position not listed here.
				if("ECTGUEST".equalsIgnoreCase(userName))
                {
					intent = new Intent();
					intent.putExtra("userName", userName);
				    intent.putExtra("userID", userID);
				    
					if(groupPosition == 0)
                     {
					  if (childPosition == 0)
                      {
					    intent.putExtra("fromMenuItem", "ADDCPN");
                      } else if (childPosition == 1)
                      {
                	    intent.putExtra("fromMenuItem", "MYCPNS");
                      } else if (childPosition == 2)
                      {
                	    intent.putExtra("fromMenuItem", "MYPROMOTIONS");
                      }
                     } else if(groupPosition == 1)
                     {
                  	  if (childPosition == 0)
                      {
                  	    intent.putExtra("fromMenuItem", "CREATECPNREQ");
                      } else if (childPosition == 1)
                      {
                    	intent.putExtra("fromMenuItem", "MYCPNREQ");
                      } else if (childPosition == 2)
                      {
                    	intent.putExtra("fromMenuItem", "PUBCPNREQ");
                      }
                	 }
					else if(groupPosition == 3)
                    {
                 	if (childPosition == 0)
                     {
                 	   intent.putExtra("fromMenuItem", "ADDRECIEPT");
                     } else if (childPosition == 1)
                     {
                    	intent.putExtra("fromMenuItem", "MYRECIEPTS");
                     }
                	}
					
					intent.setClass(MyCouponsHomeActivity.this, NotLoggedInActivity.class);
                    startActivity(intent); 
				}				
				else if(groupPosition == 0)
				{
					if(childPosition == 0)
					{
						
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, AddCouponsActivity.class);
						startActivity(intent);
					}
					else if(childPosition == 1)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, MyCouponsActivity.class);
						startActivity(intent);
					}
					else if(childPosition == 2)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, MyPromotionsActivity.class);
						startActivity(intent);
					}
					
				}
				else if(groupPosition == 2)
				{
					// In the friends group, any child other than 0 or 1 opens the pending requests
					// screen.
					intent = new Intent();
					intent.putExtra("userName", userName);
					intent.putExtra("userID", userID);
					if(childPosition == 0)
					{
						intent.setClass(MyCouponsHomeActivity.this, AddFriendsActivity.class);
					}
					else if(childPosition == 1)
					{
						intent.setClass(MyCouponsHomeActivity.this, MyFriendsActivity.class);
					}
					else
					{
						intent.setClass(MyCouponsHomeActivity.this, PendingRequestActivity.class);
					}
					startActivity(intent);
				}
				else if(groupPosition == 3)
				{
					if(childPosition == 0)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, AddRecieptssActivity.class);
						startActivity(intent);
					}
					else if(childPosition == 1)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, MyRecieptssActivity.class);
						startActivity(intent);
					}
					
				}
				else if(groupPosition == 1)
				{
					if(childPosition == 0)
					{
						
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, CreateCouponsRequestActivity.class);
						startActivity(intent);
					}
					else if(childPosition == 1)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, MyCouponRequestsActivity.class);
						startActivity(intent);
					}
					else if(childPosition == 2)
					{
						intent = new Intent();
						intent.putExtra("userName", userName);
						intent.putExtra("userID", userID);
						intent.setClass(MyCouponsHomeActivity.this, PublicCouponRequestsActivity.class);
						startActivity(intent);
					}
				}
				// Every child click returns false, including clicks that have already started an
				// activity.
				return false;
				
			}
			
        });
		
	}
	
	/*
     * Preparing the list data
     */
    private void prepareListData() {
        // New lists are built on each call. The order of headers and children sets the group and
        // child positions that onChildClick matches, so reordering them means updating both
        // branches of that listener.
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        
        // Adding header data
        listDataHeader.add("Manage Coupons");
        listDataHeader.add("Manage Coupon Requests");
        listDataHeader.add(EZConstants.MG_FRIENDS_HEADER);
        listDataHeader.add("Manage Receipts");       

        // Adding child data
        List<String> manageCpns = new ArrayList<String>();
        manageCpns.add("Add coupon");
        manageCpns.add("My coupons");
        manageCpns.add("Promotions");

        List<String> shoutOuts = new ArrayList<String>();
        shoutOuts.add("Create coupon request");
        shoutOuts.add("My coupon request");
        shoutOuts.add("Public coupon request");

        List<String> friends = new ArrayList<String>();
        friends.add(EZConstants.ADD_FRIENDS);
        friends.add(EZConstants.MY_FRIENDS);
        friends.add(EZConstants.PENDING_FRIENDS);

        List<String> reciepts = new ArrayList<String>();
        reciepts.add("Add receipt");
        reciepts.add("My receipts");            

        // The map is keyed by header text, so two equal headers would leave one group pointing at
        // the other's children.
        listDataChild.put(listDataHeader.get(0), manageCpns); // Header, Child data
        listDataChild.put(listDataHeader.get(1), shoutOuts);
        listDataChild.put(listDataHeader.get(2), friends);
        listDataChild.put(listDataHeader.get(3), reciepts);
    }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
/**
 * onPreExecute shows the dialog on the UI thread, doInBackground makes the blocking HTTP POST off
 * it, and onPostExecute reads the reply back on the UI thread. The task reads and writes the outer
 * activity's fields directly.
 */
private class FetchPublicCpnCntTask extends AsyncTask<String, Integer, String> {
		
		/**
		 * The Context argument is ignored; the task reaches the activity through the implicit
		 * outer reference.
		 */
		public FetchPublicCpnCntTask(Context con){
				
		}

		@Override
		protected void onPreExecute() {
			
			progressBar = new ProgressDialog(MyCouponsHomeActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
			
		}
		
		protected String doInBackground(String... fname) {
			// An empty string is the failure result, and onPostExecute skips it.
			String pCnt = "";
			InputStream in = null;
			try{
	  		
				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httppost = new HttpPost(EZConstants.URL + "/getPublicCpnsCnt");
				
				// The 2 is only the starting capacity; the list grows to hold the three fields
				// added below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName",userName));
				nameValuePairs.add(new BasicNameValuePair("userID",String.valueOf(userID)));
				
				// Sends the three fields as a URL-encoded form body in UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	      	
		      	HttpResponse response = httpclient.execute(httppost);
		      	
		      	HttpEntity entity = response.getEntity();

		      	// The whole response body is returned as text and is expected to be a plain
		      	// integer.
		      	pCnt = EntityUtils.toString(entity);
		
			}catch(Exception e){
				e.printStackTrace();
				pCnt = "";
			}
			finally { 
		        if (in != null) { 
		          try {in.close();} 
		          catch (Exception e) { 
		            e.printStackTrace();
		            pCnt = "";
		          } 
		        }
		      }
			return pCnt;
		}    
		@Override
		protected void onPostExecute(String result) {
			// Example: "5" sets the label to "Public coupons (5)". "abc" throws inside the parse,
			// count stays 0 and the label is unchanged. "0" or a negative number also leaves it
			// unchanged.
			if(result != null && !"".equals(result))
			{
				int count = 0;
		        try{
				 count = Integer.valueOf(result);
		        }catch(Exception ex)
		        {
		        	ex.printStackTrace();
		        }
		        if(count > 0){
		        	showPublicCpns.setText("Public coupons ("+count+")");
		        }
			}
			// The dialog is closed whatever the result, including failed or unparsable replies.
			progressBar.cancel();
			
		}
		
	}
	
}
