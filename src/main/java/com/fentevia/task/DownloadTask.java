/*
 * Downloads a list of files on an AsyncTask worker thread, writing each one to its save directory
 * under a hashed name and reporting progress to an OnDownloadTaskListener. doInBackground walks
 * the list in order. A file already on disk is counted and skipped; otherwise its URL is streamed
 * to disk in chunks of up to 8192 bytes while byte progress is published. Cancellation is checked
 * before each file, before connecting and after each chunk, and the file is deleted when cancelled
 * or failed. The loop's result code reaches onPostExecute, which tells the listener of completion,
 * or of an error along with nMode.
 */
package com.fentevia.task;

import android.content.Context;
import android.os.AsyncTask;

import com.brivirio.util.Util;
import com.fentevia.data.DownLoadData;
import com.fentevia.util.UDebug;
import com.fentevia.util.UFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadTask extends AsyncTask<Void, Integer, Integer> {
    private final String TAG = DownloadTask.class.getSimpleName();
    private List<DownLoadData> downList;
    private Context mContext;

    private OnDownloadTaskListener mOnDownloadTaskListener;

    /**
     * Handed back unchanged in onDownloadError and onDownloadCancel.
     */
    private int nMode;

    private int nCount;
    private int nTotalCount;

    /**
     * totalSize comes from the item's size field rather than from the server, and downSize counts
     * only the bytes written for the current file.
     */
    private int totalSize;
    private int downSize;

    private boolean isException;

    /**
     * The value returned by doInBackground; every value other than RESULT_COMPLETE is reported to
     * the listener as an error.
     */
    private final int RESULT_COMPLETE = 0;
    private final int RESULT_CANCEL = 1;
    private final int RESULT_ERROR_NETWORK = 2;
    private final int RESULT_ERROR_IO = 3;

    public interface OnDownloadTaskListener{
        public void onDownloadCount(int nCount, int nTotal);
        public void onDownloadSize(int downSize, int totalSize);
        public void onDownloadError(int result, int nMode);
        public void onDownloadCancel(int nMode);
        public void onDownloadcompleted();
    }

    public DownloadTask(Context context, int nMode, List<DownLoadData> downList){
        setInit(context, nMode, downList, true);
    }

    public DownloadTask(Context context, int nMode, List<DownLoadData> downList, boolean isException){
        setInit(context, nMode, downList, isException);
    }

    /**
     * When isException is true, the first IOException ends the whole task. When false, that
     * file is skipped.
     */
    public void setInit(Context context, int nMode, List<DownLoadData> downList, boolean isException){
        mContext = context;
        this.downList = downList;
        this.nMode = nMode;

        nCount = 0;
        nTotalCount = 0;

        totalSize = 0;
        downSize = 0;

        this.isException = isException;
    }

    public void setOnDownloadTaskListener(OnDownloadTaskListener l){
        mOnDownloadTaskListener = l;
    }

    /**
     * Runs on the worker thread, so onDownloadCancel is called there and not on the main thread.
     * AsyncTask hands a cancelled task's result to onCancelled instead of onPostExecute, so this
     * call is the listener's only sign of a cancel.
     */
    private boolean checkCancel(InputStream in, OutputStream os){
        if(isCancelled()){
            if(mOnDownloadTaskListener != null) mOnDownloadTaskListener.onDownloadCancel(nMode);
            streamFree(in, os);
            return true;
        }
        return false;
    }

    /**
     * Closes the output first, and tries each close on its own, so a failure on one still lets the
     * other close.
     */
    private void streamFree(InputStream in, OutputStream os){
        try {
            if(os != null) os.close();
        }catch (Exception e){}
        try {
            if(in != null) in.close();
        }catch (Exception e){}
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        InputStream inputStream = null;
        OutputStream outputStream= null;

        UDebug.displayLog(UDebug.LOG_LEVEL_INFO, TAG, "DownloadTask");
        UDebug.debug(TAG, "DownloadTask");

        // A null list throws here, before any progress is published.
        int fileCount = downList.size();
        nCount = 1;
        nTotalCount = fileCount;

        // A value of 0 asks onProgressUpdate for a count update, with the count after it. Any other
        // value, here -1, asks for a size update, with downSize and totalSize after it.
        publishProgress(0, nCount);

        File f;
        DownLoadData item;
        UDebug.debug(TAG, "fileCount : " + fileCount);
        for (int i = 0; i < fileCount; i++) {

            if(checkCancel(inputStream, outputStream)) return RESULT_CANCEL;

            item = downList.get(i);

            totalSize = item.size;
            downSize = 0;
            publishProgress(-1, downSize, totalSize);


            UDebug.debug(TAG, "file directory make : " + System.currentTimeMillis());
            UFile.makeDirectory(item.strSavePath);

            UDebug.debug(TAG, "item.strSavePath : " + item.strSavePath);

            // The name on disk is the hash of strSaveFileName, so the existence check below looks
            // for that hashed name.
            String hashName = Util.getHashCode(item.strSaveFileName);


            UDebug.debug(TAG, "item.strSaveFileName : " + hashName);
            f = new File(item.strSavePath, hashName);

            // A file that is already present counts as done, with no check of its size or content.
            if(f.exists()){
                UDebug.debug(TAG, "continue");
                publishProgress(0, nCount);
                nCount++;
                continue;
            }

            UDebug.debug(TAG, "connect start : " + System.currentTimeMillis());

            if(checkCancel(inputStream, outputStream)) {
                UFile.deleteFile(f);
                return RESULT_CANCEL;
            }

            URLConnection conn = null;
            try {
                UDebug.debug(TAG, "item.strUrl : " + item.strUrl);
                URL url = new URL(item.strUrl);
                conn = url.openConnection();
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setConnectTimeout(10000);
                // A stall of more than one second throws a timeout, which is an IOException and so
                // follows the isException rule.
                conn.setReadTimeout(1000);
                conn.setDoInput(true);
                conn.connect();


                UDebug.debug(TAG, "conn : " + conn.getContentLength());
                inputStream = new BufferedInputStream(conn.getInputStream());

                UDebug.debug(TAG, "input_stream end : " + System.currentTimeMillis());
                outputStream = new BufferedOutputStream(new FileOutputStream(f));
                UDebug.debug(TAG, "output_stream end : " + System.currentTimeMillis());
                UDebug.debug(TAG, "resFile : " + f.toString());

                byte data[] = new byte[8192];
                int count = 0;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                    downSize += count;
                    publishProgress(-1, downSize, totalSize);

                    if(checkCancel(inputStream, outputStream)) {
                        UFile.deleteFile(f);
                        return RESULT_CANCEL;
                    }
                }

                // Nulling the streams keeps the finally block and the next cancel check from
                // closing them a second time.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
                inputStream.close();
                inputStream = null;

                publishProgress(0, nCount);
                nCount++;

            } catch (IOException e) {
                UDebug.debug(TAG, "IOException item.strUrl : " + item.strUrl);
                UFile.deleteFile(f);
                // Without isException the failed file is skipped, counted, and the download goes on
                if(isException) return RESULT_ERROR_IO;
                nCount++;
            }catch (Exception e) {
                UFile.deleteFile(f);
                return RESULT_ERROR_NETWORK;
            }finally {
                streamFree(inputStream, outputStream);
                if(conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
            }

        }
        return RESULT_COMPLETE;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        if(mOnDownloadTaskListener != null){
            // The count is published as it was before nCount++. For 3 files this reports 1/3 at the
            // start, then 1/3, 2/3, 3/3 as each file finishes or is found already there. A failed
            // file that is skipped is counted without a report of its own.
            if(values[0] == 0){
                mOnDownloadTaskListener.onDownloadCount(values[1], nTotalCount);
            }else{
                mOnDownloadTaskListener.onDownloadSize(values[1], values[2]);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        UDebug.debug(TAG, "result : " + result);
        if(mOnDownloadTaskListener != null){
            if(result == RESULT_COMPLETE)
                mOnDownloadTaskListener.onDownloadcompleted();
            else
                mOnDownloadTaskListener.onDownloadError(result, nMode);
        }
    }
}
