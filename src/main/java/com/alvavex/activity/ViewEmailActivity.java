/*
 * Shows one coupon's HTML body in a WebView and lets the user rate it. onCreate reads the device's
 * ANDROID_ID, takes the user from the local database (or falls back to a guest name and id -99),
 * and reads the coupon id and origin screen from the intent. It then starts DownloadFilesTask,
 * which posts to getCpnEmail and loads the response into the WebView. The like and not-like
 * buttons each start MarkCouponsAsUsedTask with a usefulness flag of 0 or 1, and a response of
 * "true" is reported as success. Back navigation finishes this activity and opens the screen named
 * by the "fromScreen" extra. Every task replaces the shared progressBar field in onPreExecute and
 * cancels whatever dialog that field holds when it finishes.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class ViewEmailActivity extends Activity {

    private String mobileUniqID;
    private String userName;
    private Long userID;
    private Long selectedCpnId;
    private String fromScreen;
    private String shoutOutID;
    private ProgressDialog progressBar;
    WebView emailView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewemail);

        Intent intent = getIntent();
        // Used only when back navigation returns to the answers screen.
        shoutOutID = intent.getStringExtra("shoutOutID");

        mobileUniqID =  Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        DatabaseHandler db = new DatabaseHandler(this);
        UserVO uVO = db.getUser();
        // Without a stored user, requests go out as "ECTGUEST" with id -99.
        if(uVO != null){
            userID = uVO.getUserId();
            userName = uVO.getUserName();
        } else {
            userName = "ECTGUEST";
            userID = -99L;
        }

        setTitle(getResources().getString(R.string.app_name));

        // Defaults to -99 when the extra is absent. Because getLongExtra returns a primitive,
        // selectedCpnId is never null after this.
        selectedCpnId = intent.getLongExtra("selectedCpnId", -99L);
        fromScreen = intent.getStringExtra("fromScreen");

        // Like button listener
        Button likeButton = (Button)findViewById(R.id.likeBtn);
        likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0 is sent as cpnUseful for "like".
                MarkCouponsAsUsedTask markAsUsed = new MarkCouponsAsUsedTask(selectedCpnId, 0);
                markAsUsed.execute("");
            }
        });

        // Not Like button listener
        Button notLikeButton = (Button)findViewById(R.id.notlikeBtn);
        notLikeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 1 is sent as cpnUseful for "not like".
                MarkCouponsAsUsedTask markAsUsed = new MarkCouponsAsUsedTask(selectedCpnId, 1);
                markAsUsed.execute("");
            }
        });

        emailView = (WebView)findViewById(R.id.emailview);
        DownloadFilesTask df = new DownloadFilesTask();
        df.execute("");

    }

    @Override
    public void onBackPressed() {
        // Finishes this screen first, then starts the origin screen. The match is
        // case-insensitive, and a null or unknown fromScreen falls through to
        // PublicCouponsActivity.
        this.finish();
        if("MyCpn".equalsIgnoreCase(fromScreen)){
            Intent intent = new Intent(this, MyCouponsActivity.class);
            startActivity(intent);
        } else if("MyPromo".equalsIgnoreCase(fromScreen)){
            Intent intent = new Intent(this, MyPromotionsActivity.class);
            startActivity(intent);
        } else if("ShoutAnswers".equalsIgnoreCase(fromScreen)){
            Intent intent = new Intent(this, CouponRequestAnswersActivity.class);
            // Passes the answers screen its shoutOutID back so it can reload the same request.
            intent.putExtra("shoutOutID", shoutOutID);
            startActivity(intent);
        }else {
            Intent intent = new Intent(this, PublicCouponsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every menu item without acting on it, so all selections are consumed.
        return true;
    }


    private class DownloadFilesTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute(){
            progressBar = new ProgressDialog(ViewEmailActivity.this);
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            InputStream is = null;
            try{
                //Creating a HTTPClient object
                HttpClient httpclient = new DefaultHttpClient();
                //Creating a HTTPPost object
                HttpPost httppost = new HttpPost(EZConstants.URL + "/getCpnEmail");
                //Creating a list of name-value pairs
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID));
                nameValuePairs.add(new BasicNameValuePair("userID",String.valueOf(userID)));
                nameValuePairs.add(new BasicNameValuePair("userName",userName));
                nameValuePairs.add(new BasicNameValuePair("id",String.valueOf(selectedCpnId)));
                //Encoding POST data
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                //execute the request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                // Reads line by line and adds "\n" after each line, so a body of "<p>a</p>"
                // becomes "<p>a</p>\n".
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // Any exception before this point leaves result as "".
                result = sb.toString();
            }catch(Exception e){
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

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(String result) {
            // result will contain the html data.
            emailView.clearCache(true);
            // Only an exactly empty result shows the failure toast; the WebView is still loaded
            // with it afterwards.
            if ("".equals(result)) {
                Toast.makeText(ViewEmailActivity.this,
                        "Failed to retrieve coupon. Please try after sometime.", Toast.LENGTH_LONG).show();
            }
            // Each "%" is escaped as "%25" before loadData, so a literal percent such as "50%" is
            // displayed as text instead of being read as an escape.
            emailView.loadData(result.replaceAll("%","%25"), "text/html", "utf-8");
            progressBar.cancel();
        }
    }

    private class MarkCouponsAsUsedTask extends AsyncTask<String, Integer, String> {
        Long selectedCpn;
        int cpnUseful;
        public MarkCouponsAsUsedTask(Long cpnID, int useful){
            selectedCpn = cpnID;
            cpnUseful = useful;
        }

        protected void onPreExecute(){
            progressBar = new ProgressDialog(ViewEmailActivity.this);
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            // A null id skips the request and returns "", which onPostExecute reports as a
            // failure.
            if(selectedCpn != null){
                InputStream is = null;
                try{
                    //Creating a HTTPClient object
                    HttpClient httpclient = new DefaultHttpClient();
                    //Creating a HTTPPost object
                    HttpPost httppost = new HttpPost(EZConstants.URL + "/markCpnAsUsed2");
                    //Creating a list of name-value pairs
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID));
                    nameValuePairs.add(new BasicNameValuePair("userName",userName));
                    nameValuePairs.add(new BasicNameValuePair("id",selectedCpn.toString()));
                    // 0 for like, 1 for not-like, as chosen by the button listeners.
                    nameValuePairs.add(new BasicNameValuePair("cpnUseful", String.valueOf(cpnUseful)));
                    //Encoding POST data
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    //execute the request
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                } catch(Exception e){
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
            }
            return result;
        }

        protected void onPostExecute(String result) {
            progressBar.cancel();
            // Success only when the body is "true", ignoring case; any other text, including ""
            // after an exception, shows the failure toast.
            if ("true".equalsIgnoreCase(result)) {
                Toast.makeText(getApplicationContext(),
                        "Thank you for updating!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Failed to mark coupon as used. Please try after sometime.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
