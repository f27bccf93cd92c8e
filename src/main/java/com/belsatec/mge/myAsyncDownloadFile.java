/*
 * Runs MgeFileSystem's HTTP download on a background thread; execute must get at least two
 * strings, urls[0] and urls[1].
 */
package com.belsatec.mge;

import android.os.AsyncTask;

class myAsyncDownloadFile extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... urls) {
        MgeFileSystem.mInstance.downloadFileWithHttp(urls[0], urls[1], false);
        return null;
    }
}
