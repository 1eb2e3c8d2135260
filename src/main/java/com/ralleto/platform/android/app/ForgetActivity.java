/*
 * Lets a user ask for a password reminder by e-mail. The button handler trims the typed address
 * and either warns about an empty field or passes the address to checkAccount. checkAccount shows
 * a modal progress dialog and queues a Volley POST through the application object. The success and
 * error listeners each hide that dialog and report the outcome with a toast or a warning alert.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.drarano.dviewcam.R;
import com.ralleto.platform.android.NuApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends Activity {

	/**
	 * Public and not final, so other code can point requests at another address before one is
	 * built.
	 */
	public static String URL_FORGET = "https://203.0.113.10/UserAccount/nuuo/forget.php";
	private EditText inputEmail;
	private Button btnGetPassword;
	private ProgressDialog pDialog;
	
	private NuApplication app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forget);
		
		inputEmail					= (EditText) findViewById(R.id.email);
		btnGetPassword				= (Button) findViewById(R.id.btnGetPassword);
		
		// Progress dialog
		pDialog 					= new ProgressDialog(this);
		// Because it is not cancelable, the back key and outside touches cannot dismiss it; only
		// hideDialog in one of the listeners below removes it.
		pDialog.setCancelable(false);	
		
		app = (NuApplication)getApplication();
		
		btnGetPassword.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				String email 		= inputEmail.getText().toString().trim(); 
				
				// Trimming comes first, so an address of only spaces such as "  " becomes "" and
				// gets the alert instead of a request.
				if(!email.isEmpty()) {
					checkAccount(email);
				} else {
					showAlert("Please enter your e-mail address.");
				}
			}
		});
	}
	
	private void checkAccount(final String email) {
		
		// Tag used to cancel the request
    	String tag_string_req = "req_login";
    	
        pDialog.setMessage("Send mail ...");
        showDialog();
         
        StringRequest strReq = new StringRequest(Request.Method.POST, URL_FORGET, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                 
            	hideDialog();
            	
                try {
                    
                	JSONObject jObj 	= new JSONObject(response);
                    // A body that is not JSON fails at the constructor, and getBoolean throws when
                    // the key is missing or not a boolean, so both cases end in the catch below.
                    boolean error 		= jObj.getBoolean("error");
                    
                    // Check for error node in json
                    if (error == false) {
                    	
                    	Toast.makeText(getApplicationContext(), "Password has been sent to your mail account, please check.", Toast.LENGTH_LONG).show();
                                 
                    } else {
                    	
                    	// A reply with error true but no error_msg key also throws here and lands
                    	// in the catch.
                    	String errorMsg = jObj.getString("error_msg");
                    	Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                	
                	e.printStackTrace();
                    Toast.makeText(getApplicationContext(),	"Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	
            	// Every Volley failure takes this path with the same connectivity message,
            	// including a timeout or an HTTP error status.
            	showAlert("Can not access to the internet, please check the Internet status.");
            	hideDialog();
            }
        }) {
 
            @Override
            protected Map<String, String> getParams() {
            	
                Map<String, String> params = new HashMap<String, String>();
                
                params.put("e-mail", email);
                return params;
            }
        };
        
        // Sets a 20 second timeout, zero retries and a backoff multiplier of 1, so the request is
        // tried once and fails after about 20 seconds without being resent.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
        // Tagged with this screen, so that onDestroy cancels it and no answer reaches a destroyed screen.
        strReq.setTag(this);
        
        // Adding request to request queue
        app.addToRequestQueue(strReq, tag_string_req);
	}
	
	@Override
	protected void onDestroy() {
		app.cancelPendingRequests(this);
		super.onDestroy();
	}
	
	private void showDialog() {
		
        // The isShowing guards make repeated show or hide calls harmless.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }
 
    private void hideDialog() {
    	
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
    
    public void showAlert(String msg) {
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle("Warning");
		builderSingle.setMessage(msg);

		builderSingle.setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});
		
		builderSingle.show();
	}
}
