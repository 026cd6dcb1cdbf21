/*
 * Works one intent at a time on a background thread to upload a saved LocalCollage and post it to
 * the collage API, reporting each stage by broadcast. onHandleIntent checks the session and looks
 * up the collage by local_id. uploadLocalCollage gets a policy per file from requestPolicy,
 * uploads the JPEG and then any GIF, records their remote URLs, and hands over to
 * postLocalCollage, which sends the fields from generateParamsList through sendPostData. The
 * collage's uploading flag is set true before uploading, and every return path after that sets it
 * back to false. Remote URLs already saved let a later run skip files that were uploaded before.
 */
package io.kam.studio.gallery;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.query.Select;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import io.kam.studio.Configuration;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.models.Collage;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.models.S3Policy;
import io.kam.studio.models.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UploadCollageService extends IntentService {

    /**
     * Every broadcast uses this action with CATEGORY_DEFAULT, so receivers filter on it to get the
     * status updates.
     */
    public static final String UPLOAD_COLLAGE_UPDATE = "io.kam.studio.intent.UPLOAD_COLLAGE_UPDATE";

    /**
     * Codes from 1000 report progress and codes from 2000 report errors; receivers read them from
     * the "status" extra.
     */
    public static final int STATUS_UPLOAD_STARTED = 1000;
    public static final int STATUS_UPLOADED = 1001;
    public static final int STATUS_POSTED = 1002;

    public static final int STATUS_ERROR_NO_USER = 2001;
    public static final int STATUS_ERROR_NO_PATH = 2002;
    public static final int STATUS_ERROR_INVALID_FILE = 2003;
    public static final int STATUS_ERROR_UPLOAD_TOKEN = 2005;
    public static final int STATUS_ERROR_UPLOADING = 2006;
    public static final int STATUS_ERROR_POSTING = 2007;
    public static final int STATUS_ERROR_NO_LOCAL_ID = 2008;

    public static final int STATUS_ERROR_NO_LOCAL_COLLAGE = 2009;

    /**
     * Milliseconds, used only by sendPostData: 25 seconds to connect and 30 seconds of read
     * inactivity.
     */
    private static final int SOCKET_TIMEOUT = 30000;
    private static final int CONNECTION_TIMEOUT = 25000;

    /**
     * sendPostData fills this: error on an exception, status and response from the reply. Status
     * is set before the body is read, so a failure while reading leaves status set and response
     * null.
     */
    public static class ConnectionResponse{
        public Exception error;
        public StatusLine status;
        public String response;
    }

    public UploadCollageService() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("Upload Collage Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        User user = LoginActivity.session(this);

        //check if the user is logged in an can post
        if(user != null && user.auth_token != null){

            // Sent before the collage lookup and without a collage, so this update carries no
            // local_id.
            broadcastMessage(null,STATUS_UPLOAD_STARTED);

            Long localId = (Long)intent.getSerializableExtra("local_id");

            if(localId != null){
                // executeSingle returns null when no row has this id, which becomes
                // STATUS_ERROR_NO_LOCAL_COLLAGE below.
                LocalCollage localCollage = new Select()
                        .from(LocalCollage.class)
                        .where("Id = " + localId).executeSingle();
                if(localCollage != null){
                    // Only remote_id 0 triggers an upload. Any other value, such as a server id or
                    // the -1L written by ShareFragment's done button, just clears uploading and
                    // reports STATUS_POSTED without any network call.
                    if (localCollage.remote_id == 0){
                        uploadLocalCollage(user,localCollage);
                    } else {
                        localCollage.uploading = false;
                        localCollage.save();
                        broadcastMessage(localCollage,STATUS_POSTED);
                    }
                } else {
                    broadcastMessage(null,STATUS_ERROR_NO_LOCAL_COLLAGE);
                }
            } else {
                broadcastMessage(null,STATUS_ERROR_NO_LOCAL_ID);
            }


        } else {
            Log.i("UPLOAD SERVICE","NO USER OR TOKEN");
            broadcastMessage(null,STATUS_ERROR_NO_USER);
        }

    }

    private void uploadLocalCollage(User user, LocalCollage localCollage) {


        // These two failure branches clear uploading even though this method has not set it yet,
        // then report STATUS_ERROR_NO_PATH or STATUS_ERROR_INVALID_FILE.
        if(localCollage.file_path != null){
            File file = new File(localCollage.file_path);
            if(file.exists() && !file.isDirectory()){

                File animatedFile = null;

                // A missing GIF file, or a path that is a directory, is dropped quietly; the still
                // image is still uploaded and posted without animated_url.
                if(localCollage.animated_file_path != null){
                    animatedFile = new File(localCollage.animated_file_path);
                    if(!animatedFile.exists() || animatedFile.isDirectory()){
                        animatedFile = null;
                    }
                }


                // Every failure below returns right after setting one of these to false, so both
                // are true whenever the final check is reached.
                boolean uploaded = true;
                boolean uploadedAnimated = true;

                localCollage.uploading = true;
                localCollage.save();

                String filename;
                S3Policy policy;


                // A saved remote_url skips the still-image upload, so a run after a failed post
                // reuses the earlier upload.
                if(localCollage.remote_url == null || localCollage.remote_url.length() <= 0){
                    filename = ImagePicker.generateUUID() + ".jpg";

                    policy = requestPolicy(false,false);

                    if(policy != null){
                        Exception error = ImagePicker.postImage(policy,filename,file, "image/jpeg");
                        if(error != null){
                            uploaded = false;
                            // unlock local collage
                            localCollage.uploading = false;
                            localCollage.save();
                            broadcastMessage(localCollage,STATUS_ERROR_UPLOADING);
                            error.printStackTrace();
                            return;
                        } else {


                            // Sent once for each file uploaded, so a collage with a GIF reports
                            // STATUS_UPLOADED twice.
                            broadcastMessage(localCollage,STATUS_UPLOADED);

                            // Nothing is inserted between policy.key and the filename, so the
                            // key's own text decides the folder.
                            String remoteFileName =
                                    "https://s3.amazonaws.com/collage-bucket/" + policy.key + filename;

                            localCollage.remote_url = remoteFileName;
                            localCollage.save();

                        }
                    } else {
                        uploaded = false;
                        // unlock local collage
                        localCollage.uploading = false;
                        localCollage.save();

                        Log.i("UPLOAD SERVICE","ERROR REQUESTING UPLOAD POLICY");
                        broadcastMessage(localCollage,STATUS_ERROR_UPLOAD_TOKEN);
                        return;
                    }
                }

                // A non-null animatedFile already implies a non-null animated_file_path; a saved
                // animated_remote_url skips this upload as well.
                if(localCollage.animated_file_path != null && animatedFile != null){

                    if(localCollage.animated_remote_url == null || localCollage.animated_remote_url.length() <= 0){
                        filename = ImagePicker.generateUUID() + ".gif";

                        // The first argument set to true adds animated=true to the policy request.
                        policy = requestPolicy(true,false);

                        if(policy != null){
                            Exception error = ImagePicker.postImage(policy,filename,animatedFile, "image/gif");
                            if(error != null){
                                uploadedAnimated = false;
                                // unlock local collage
                                localCollage.uploading = false;
                                localCollage.save();
                                broadcastMessage(localCollage,STATUS_ERROR_UPLOADING);
                                error.printStackTrace();
                                return;
                            } else {
                                broadcastMessage(localCollage,STATUS_UPLOADED);

                                String remoteFileName =
                                        "https://s3.amazonaws.com/collage-bucket/" + policy.key + filename;

                                localCollage.animated_remote_url = remoteFileName;
                                localCollage.save();

                            }
                        } else {
                            uploadedAnimated = false;
                            // unlock local collage
                            localCollage.uploading = false;
                            localCollage.save();

                            Log.i("UPLOAD SERVICE","ERROR REQUESTING UPLOAD POLICY");
                            broadcastMessage(localCollage,STATUS_ERROR_UPLOAD_TOKEN);
                            return;
                        }
                    }
                }


                if(uploaded && uploadedAnimated){
                    // Posting happens only after each needed file has a remote URL saved on the
                    // collage.
                    postLocalCollage(user,localCollage);
                }

            } else {
                // unlock local collage
                localCollage.uploading = false;
                localCollage.save();
                broadcastMessage(localCollage,STATUS_ERROR_INVALID_FILE);
            }
        } else{
            // unlock local collage
            localCollage.uploading = false;
            localCollage.save();
            broadcastMessage(localCollage,STATUS_ERROR_NO_PATH);
        }
    }

    /**
     * local_id is the collage's row id from getId(), and json is added only once jsonString
     * exists, as after a successful post.
     */
    private void broadcastMessage(LocalCollage localCollage, int status){
        Intent localIntent = new Intent();
        localIntent.setAction(UPLOAD_COLLAGE_UPDATE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("status",status);
        if(localCollage != null){
            localIntent.putExtra("local_id",localCollage.getId());
            if(localCollage.jsonString != null){
                localIntent.putExtra("json",localCollage.jsonString);
            }
        }
        Log.i("BROADCAST","STATUS: " + status);
        // sendBroadcast delivers to any receiver registered for this action.
        sendBroadcast(localIntent);
    }

    private void postLocalCollage(User user, LocalCollage localCollage) {

        List<NameValuePair> postObject = generateParamsList(user.getId(),localCollage);

        // Success needs a 2xx status and a body that parses as a Collage; a rejection's error body
        // is a failed post.
        ConnectionResponse response = sendPostData("https://api.collageapp.example/api/collages.json?apikey=YOUR_API_KEY&auth_token="+user.auth_token,postObject);

        // Status is read only when response is non-null, and sendPostData sets response only after
        // status. Dividing by 100 keeps the 2xx range: 201 passes, 404 fails.
        if(response != null && response.response != null && response.status.getStatusCode() / 100 == 2){
            Gson gson = new Gson();
            try{
                // An empty body makes Gson return null, and the resulting exception falls into the
                // same catch as malformed JSON. remote_url stays saved, so a retry posts again
                // without re-uploading.
                Collage postedCollage = gson.fromJson(response.response, Collage.class);
                localCollage.remote_id = postedCollage.id;
                // Stored so this and later broadcasts for the collage carry the server's JSON in
                // the "json" extra.
                localCollage.jsonString = response.response;
                localCollage.uploading = false;
                localCollage.save();
                broadcastMessage(localCollage,STATUS_POSTED);
            } catch (Exception e){
                localCollage.uploading = false;
                localCollage.save();
                Log.i("UPLOAD SERVICE","ERROR POSTING");
                broadcastMessage(localCollage,STATUS_ERROR_POSTING);
            }

        } else {
            // unlock local collage
            localCollage.uploading = false;
            localCollage.save();
            Log.i("UPLOAD SERVICE","ERROR POSTING");
            broadcastMessage(localCollage,STATUS_ERROR_POSTING);
        }
    }

    /**
     * Builds a Volley queue for this one call and blocks the service thread on the future until
     * Volley delivers a response or an error. An ExecutionException wraps a Volley error, and both
     * it and interruption lead to null. Every call in this class passes customSticker as false.
     */
    private S3Policy requestPolicy(boolean animated, boolean customSticker){
        RequestQueue requestQueue = Volley.newRequestQueue(UploadCollageService.this);

        User user = LoginActivity.session(UploadCollageService.this);

        String endpoint = "https://api.collageapp.example/api";

        if(!customSticker){
            endpoint = endpoint + "/collages/get_s3policy.json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;

            if(animated){
                endpoint += "&animated=true";
            }

        } else {
            endpoint = endpoint + "/stickers/get_s3policy.json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;
        }

        RequestFuture<String> future = RequestFuture.newFuture();

        // The future acts as both success and error listener, so future.get() either returns the
        // body or throws.
        StringRequest policyRequest = new StringRequest(Configuration.rewriteUrl(endpoint), future, future);

        requestQueue.add(policyRequest);

        String out;

        try {
            out = future.get();

            Gson gson = new Gson();
            return gson.fromJson(out,S3Policy.class);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // The queue's threads serve this one request.
            requestQueue.stop();
        }

        return null;
    }

    /**
     * Never returns null: exceptions are stored in result.error and the connection manager is shut
     * down either way. Body lines are joined with no separator, so "a\nb" becomes "ab". The user
     * agent comes from the http.agent system property.
     */
    private ConnectionResponse sendPostData(String URL, List<NameValuePair> nameValuePairs) {
        // Create a new HttpClient and Post Header
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        httpParameters.setParameter(
                "http.useragent", System.getProperty("http.agent"));
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(Configuration.rewriteUrl(URL));


        ConnectionResponse result = new ConnectionResponse();

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            BasicHttpResponse httpResponse = null;

            // Execute HTTP Post Request

            httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

            result.status = httpResponse.getStatusLine();



            InputStream is = httpResponse.getEntity().getContent();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                total.append(line);
            }

            br.close();
            is.close();

            result.response = total.toString();


        } catch (Exception e) {
            e.printStackTrace();
            result.error = e;

        } finally {
            // Closes the connection, and with it a response stream an exception left open.
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * user_id is sent as a decimal string and photo_url is always sent. The other fields are added
     * only when non-null, so the server sees them as absent rather than empty.
     */
    private List<NameValuePair> generateParamsList(long user_id,LocalCollage localCollage){
        List <NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("user_id", ""+user_id));
        params.add(new BasicNameValuePair("photo_url", localCollage.remote_url));

        if(localCollage.animated_remote_url != null){
            params.add(new BasicNameValuePair("animated_url", localCollage.animated_remote_url));
        }

        if(localCollage.stickers != null){
            params.add(new BasicNameValuePair("stickers", localCollage.stickers));
        }

        if(localCollage.urls != null){
            params.add(new BasicNameValuePair("urls", localCollage.urls));
        }

        if(localCollage.parent_collage_id != null){
            params.add(new BasicNameValuePair("parent_collage_id", localCollage.parent_collage_id));
        }

        return params;
    }


}
