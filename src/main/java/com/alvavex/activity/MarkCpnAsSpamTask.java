/*
 * Posts the selected coupon id, the device id and the user name to the spam endpoint on a
 * background thread, then edits the shared list the adapter shows. The constructor gathers
 * everything doInBackground sends, so the background thread reads no views or database.
 */
package com.alvavex.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alvavex.actionbar.model.CouponsVO;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The public coupons tabs' spam "Yes": reports the coupon as spam, as the stored user or the guest.
 * "true" takes its row off the tab's list; any other answer shows a toast.
 */
class MarkCpnAsSpamTask extends AsyncTask<String, Integer, String> {

	private final Context context;
	private final ArrayList<CouponsVO> cpnList;
	private final ArrayAdapter<CouponsVO> dataAdapter;
	private final long selectedCpn;
	private final String mobileUniqID;
	private final String userName;

	MarkCpnAsSpamTask(Context context, ArrayList<CouponsVO> cpnList,
			ArrayAdapter<CouponsVO> dataAdapter, long selectedCpn) {
		// The application context is kept, not the caller, and the failure toast uses it.
		this.context = context.getApplicationContext();
		this.cpnList = cpnList;
		this.dataAdapter = dataAdapter;
		this.selectedCpn = selectedCpn;
		mobileUniqID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The database read happens on the thread that constructs the task, before execute.
		UserVO uVO = new DatabaseHandler(context).getUser();
		userName = uVO != null ? uVO.getUserName() : EZConstants.GUEST_USER;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(EZConstants.URL + "/markCpnAsSpam");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
			nameValuePairs.add(new BasicNameValuePair("userName", userName));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(selectedCpn)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, including a network failure, yields the empty string, which onPostExecute
		// treats as failure.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// Compared ignoring case, unlike the add screens' exact match.
		if ("true".equalsIgnoreCase(result)) {
			// Removes every entry with this id through the iterator, which avoids the
			// ConcurrentModificationException that removing during a for-each would raise.
			Iterator<CouponsVO> iter = cpnList.iterator();
			while (iter.hasNext()) {
				if (iter.next().getCpnId() == selectedCpn) {
					iter.remove();
				}
			}
			// The adapter is told after the removal so the row disappears from the list.
			dataAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(context, "Either you exceed abuse flagging limit/day (or) something wrong happend.", Toast.LENGTH_LONG).show();
		}
	}
}
