/*
 * Sends one JSON HTTP request with OkHttp on an AsyncTask background thread and returns the
 * response body as text. The constructors store the method name, the base link and endpoint, an
 * optional parameter map sent as a JSON body, and optional extra headers; doInBackground combines
 * these into a GET or POST and runs it synchronously. On any failure it shows a toast when the
 * context is an Activity and returns null, and onPostExecute does nothing with the result.
 */
package com.example.mobilewaitersl.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class API_Services_Generic extends AsyncTask<String, Void, String> {
    String metodaAPI, endpoint, link;
    Context ctx;
    Map<String, String> parameters;
    Map<String, String> headers;

    public API_Services_Generic(Context ctx,String metodaAPI,String endpoint,Map<String, String> parameters, String link) {
        this.metodaAPI = metodaAPI;
        this.endpoint = endpoint;
        this.parameters = parameters;
        this.ctx = ctx;
        this.link = link;
    }

    /**
     * Same as the other constructor but also stores extra headers; the other constructor leaves
     * headers null, so only the content-type header is sent.
     */
    public API_Services_Generic(Context ctx,String metodaAPI,String endpoint,Map<String, String> parameters, String link,  Map<String, String> headers) {
        this.metodaAPI = metodaAPI;
        this.endpoint = endpoint;
        this.parameters = parameters;
        this.headers = headers;
        this.ctx = ctx;
        this.link = link;
    }

    @Override
    protected void onPreExecute() {


    }

    @Override
    protected String doInBackground(String... params) {
        // Plain concatenation with no separator added, so link must end with a slash or endpoint
        // must start with one.
        String url = link + endpoint;
        String responseString = "";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject parameter = null;
        // A null map gives an empty body instead of an empty JSON object.
        if (parameters != null) {
            parameter = new JSONObject(parameters);
        }

        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);

        // A slow server fails after 15 seconds to connect or 20 seconds for a read or write, and
        // the error path below handles it.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .pingInterval(1, TimeUnit.SECONDS)
                .build();

        RequestBody body;
        if (parameter != null) {
            body = RequestBody.create(JSON, parameter.toString());
        } else {
            body = RequestBody.create(JSON,"");
        }

        Request request = null;
        // The match is case-sensitive; any value other than GET or POST leaves request null,
        // requireNonNull then throws, and the catch below turns that into the toast and a null
        // result.
        switch (metodaAPI){
            case "GET":
                Request.Builder builder = new Request.Builder();
                builder.url(url).get().addHeader("content-type", "application/json; charset=utf-8");
                if (headers != null && !headers.isEmpty()) {
                    for (String headerName : headers.keySet()) {
                        String headerValue = headers.get(headerName);
                        builder.addHeader(headerName, headerValue);
                    }
                }

                request = builder.build();
                break;
            case "POST":
                Request.Builder builder1 = new Request.Builder();
                builder1.url(url).post(body).addHeader("content-type", "application/json; charset=utf-8");
                if (headers != null && !headers.isEmpty()) {
                    for (String headerName : headers.keySet()) {
                        String headerValue = headers.get(headerName);
                        builder1.addHeader(headerName, headerValue);
                    }
                }

                request = builder1.build();
                break;
        }

        try {
            Response response = client.newCall(Objects.requireNonNull(request)).execute();
            // The whole body is read into a string before the response is closed.
            responseString = Objects.requireNonNull(response.body()).string();
            response.close();
            return responseString;
        } catch (final Exception e) {
            // The toast is posted to the UI thread because this code runs on the background
            // thread; a non-Activity context gets no toast.
            if (ctx instanceof Activity) {
                Activity ctxAct = (Activity) ctx;
                ctxAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctxAct, "Eroare conectare la server!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(String s) {


    }
}
