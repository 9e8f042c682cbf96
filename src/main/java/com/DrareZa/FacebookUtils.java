/*
 * Posts to the user's Facebook feed or photo album through the Session/Request SDK and computes
 * the app's signing key hash. Each publish call reuses or opens the active session, refuses with a
 * toast unless it is open, asks for publish permission if missing, fills a parameter bundle with
 * only the non-null fields and sends it as a POST through FacebookPostTask. That task shows a
 * progress dialog while the request runs and dismisses it when done, while each request's own
 * callback toasts either the server error or a success result.
 */
package com.DrareZa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.DorviVia.GlowDraw.R;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookUtils {

	/**
	 * True when every element of subset is found in superset; an empty subset is always true.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	for (String string : subset) {
    	    if (!superset.contains(string)) {
    	        return false;
    	    }
    	}
    	return true;
	}
   
	/**
	 * Returns the active session unless it is missing or closed, in which case a new one is opened
	 * with login UI allowed and a callback that only logs state changes; callers check the result
	 * for null and for isOpened before using it.
	 */
	static Session getSession(Activity context) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = Session.openActiveSession(context, true, new Session.StatusCallback() {
				@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session == null) {
							Log.i("facebook", "on null session: " + state + ": " + exception);
                                return;
						} else if (session.isOpened()) {
                            Log.i("facebook", "on session opened: " + state + ": " + exception);
						} else {
                                Log.i("facebook", "on session not opened: " + state + ": " + exception);
						}
					}
				});
		}
		return session;
	}
	
	/**
	 * Posts a link-style story to me/feed; any of the five text fields may be null and is then
	 * left out of the request.
	 */
	static void publishMeFeed(final Activity context, String name, String caption, String description, String link, String picture) {
		Session session = getSession(context);
		if (session == null) {
			Toast.makeText(context, "No Session", Toast.LENGTH_SHORT).show();
        	return;
		}
		else if (session.isOpened() == false){
			Toast.makeText(context, "No Session", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		List<String> PERMISSIONS = Arrays.asList("publish_actions");
	    List<String> permissions = session.getPermissions();
	    // Publish permission is requested only when the session lacks it; the post below is built
	    // and started in the same call.
	    if (!isSubsetOf(PERMISSIONS, permissions)) {
		    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(context, PERMISSIONS);				
			session.requestNewPublishPermissions(newPermissionsRequest);					
	    }
	    
		Bundle postParams = new Bundle();
		if( name != null)
			postParams.putString("name", name);
		if( caption != null)
			postParams.putString("caption", caption);
		if( description != null)
			postParams.putString("description", description);
		if( link != null)
			postParams.putString("link", link);
		if( picture != null)
			postParams.putString("picture", picture);
		
		Request.Callback callback = new Request.Callback() 
		{
			public void onCompleted(Response response) 
			{
	            if (response == null) {
	                // If the response is null, this implies we had an unknown issue in processing
	                // the response.
	                Log.i("facebook", "JSON error, response is null");
	            } 
	            else 
	            {
		            FacebookRequestError error = response.getError();
		            if (error != null) 
		            {
		            	Toast.makeText(context.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
		            } 
		            else 
		            {
		            	GraphObject graphObject = response.getGraphObject();
		                if (graphObject == null) 
		                {
		                	Log.i("facebook", "JSON error, graphObject is null");
		                } 
		                else 
		                {
		                	JSONObject graphResponse = graphObject.getInnerJSONObject();
				          
				            String postId = null;
				            try 
				            {
				                postId = graphResponse.getString("id");
				            }
				            catch (JSONException e) {
				                Log.i("facebook", "JSON error "+ e.getMessage());
				            } 
				            
				            // Shows the new post id; postId stays null if the response carries no
				            // id field.
				            Toast.makeText(context.getApplicationContext(), postId, Toast.LENGTH_LONG).show();
		                }
		            }   
		        }           	
			}
		};
			
		Log.i("facebook", "posting " + postParams);
		    
	    // The callback above runs once the request completes; FacebookPostTask only handles the
	    // dialog and logging.
	    Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
		FacebookPostTask task = new FacebookPostTask(context, request);
		task.execute();
	}
	
	/**
	 * Uploads an image to me/photos with an optional caption. image may be a File or a path
	 * String, which are decoded and PNG-encoded, a Bitmap, encoded the same way, or raw bytes sent
	 * as is; any other type throws, as does a file that cannot be decoded, before any request is
	 * made.
	 */
	static void publishMePhotos(final Activity context, String msg, Object image) {
		Session session = getSession(context);
		if (session == null) {
			Toast.makeText(context, "No Session", Toast.LENGTH_SHORT).show();
        	return;
		}
		else if (session.isOpened() == false){
			Toast.makeText(context, "No Session", Toast.LENGTH_SHORT).show();
        	return;
		}
		
		List<String> PERMISSIONS = Arrays.asList("publish_actions");
	    List<String> permissions = session.getPermissions();
	    if (!isSubsetOf(PERMISSIONS, permissions)) {
		    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(context, PERMISSIONS);				
			session.requestNewPublishPermissions(newPermissionsRequest);					
	    }
	    
	    Bundle postParams = new Bundle();
		if( msg != null)
			postParams.putString("message", msg);
		
		if( image != null)
		{
			byte[] data = null;
			if( image instanceof File)
			{
				File file = (File)image;
				Bitmap bi = BitmapFactory.decodeFile(file.getPath());
                if (bi == null) {
                    throw new RuntimeException("could not decode image: " + image);
                }
                data = Utils.getBitmapBytes(bi, Bitmap.CompressFormat.PNG, 90);
			}
			else if( image instanceof String)
			{
				String file = (String)image;
				Bitmap bi = BitmapFactory.decodeFile(file);
                if (bi == null) {
                    throw new RuntimeException("could not decode image: " + image);
                }
                data = Utils.getBitmapBytes(bi, Bitmap.CompressFormat.PNG, 90);
			}
			else if( image instanceof Bitmap)
			{
				Bitmap bitmap = (Bitmap)image;
				data = Utils.getBitmapBytes(bitmap, Bitmap.CompressFormat.PNG, 90);
			}
			else if( image instanceof byte[])
			{
				data = (byte[])image;
			}
			else
			{
				 throw new RuntimeException("unknown image: " + image.getClass().getName());
			}
			// The image bytes go in the picture parameter as binary data, not as a URL string as
			// in publishMeFeed.
			postParams.putByteArray("picture", data);
		}
			
		Request.Callback callback = new Request.Callback() 
		{
			public void onCompleted(Response response) 
			{
	            if (response == null) {
	                // If the response is null, this implies we had an unknown issue in processing
	                // the response.
	                Log.i("facebook", "JSON error, response is null");
	            } 
	            else 
	            {
		            FacebookRequestError error = response.getError();
		            if (error != null) 
		            {
		            	Toast.makeText(context.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
		            } 
		            else 
		            {
		            	GraphObject graphObject = response.getGraphObject();
		                if (graphObject == null) 
		                {
		                	Log.i("facebook", "JSON error, graphObject is null");
		                } 
		                else 
		                {
		                	 JSONObject graphResponse = graphObject.getInnerJSONObject();
				          
				            try 
				            {
				                // The id is only read to check the response; the fixed success
				                // message is shown whether or not it is present.
				                graphResponse.getString("id");
				            }
				            catch (JSONException e) 
				            {
				                Log.i("facebook", "JSON error " + e);
				            } 
				            
				            Toast.makeText(context.getApplicationContext(), R.string.fbookdone, Toast.LENGTH_LONG).show();
		                }
		            }             
		        } 
			}
		};
			
		Log.i("facebook", "posting " + postParams);
		    
	    Request request = new Request(session, "me/photos", postParams, HttpMethod.POST, callback);
		FacebookPostTask task = new FacebookPostTask(context, request);
		task.execute();
	} 
         
	/**
	 * Runs the Graph requests off the UI thread and owns the progress dialog shown for their
	 * duration.
	 */
	static private class FacebookPostTask extends RequestAsyncTask {
	    private Activity activity;
	    private ProgressDialog progress;
	        
	    public FacebookPostTask(Activity activity, Request... request) {
	        super(request);
	        this.activity = activity;
	        
	        // The dialog appears as soon as the task is constructed, so construction must happen
	        // on the UI thread with a live activity.
	        progress = ProgressDialog.show(this.activity, "Facebook", "Posting Picture...Please wait...");
	    }
	        
	    @Override
	    protected void onPostExecute(List<Response> result) {
	        super.onPostExecute(result);
	        
	        if (progress != null) {
	            progress.dismiss();
	        }
	        
	        // Logs each request with its response and any error, for diagnosis only.
	        for (Response r : result) {
	            Log.i("facebook", r.getRequest().toString() + " -> " + r.toString() + " (error: " + r.getError() + ")");
	        }
	    }
	}


	/**
	 * Returns the Base64 digest of the first signing certificate of the named package, the key
	 * hash Facebook expects to be registered, or null when there are no signatures or any step
	 * throws.
	 */
	static String getKeyHash(Activity activity)
	{
		String keyHash = null;
	
	    try
	    {
	        PackageInfo info = activity.getPackageManager().getPackageInfo("com.DorviVia.GlowDraw", PackageManager.GET_SIGNATURES);
	        Signature[] signatures = info.signatures;
	        if (signatures.length == 0) 
	        {
	            Log.w("facebook", "did not find signature");
	            return keyHash;
	        }
	        Signature signature = signatures[0];
	        // The "SHA" algorithm name selects SHA-1, giving a 20-byte digest.
	        MessageDigest md = MessageDigest.getInstance("SHA");
	        md.update(signature.toByteArray());
	        // Base64.DEFAULT wraps lines and adds a trailing newline, so code comparing the hash
	        // may need to trim it.
	        keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	    }
	    catch (Exception e) 
	    {
	        Log.e("faceobok", "error finding key hash", e);
	    }   
	    return keyHash;
	}

}
