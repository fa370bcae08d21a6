package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the track-info tasks (HtmlInfoTask, AssetInfoTask, RemoteInfoTask): a background task
 * that a screen keeps in one field while its progress dialog shows, and cancels with cancel(true).
 * A cancelled task calls no listener. Results reach the listeners on the main thread.
 */
public abstract class ItemTask<P, R> extends AsyncTask<P, Void, R> {

    static final int TIMEOUT_MS = 10000;

    /** Opens a request to the url, with timeouts. */
    static URLConnection open(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast servers send the stream instead of their pages to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
