/*
 * Sends one HTTP POST as multipart/form-data and returns the response body as bytes, or a small
 * JSON error object when the network is down or the request fails. Each public sendMultiMsg
 * overload ends in getMultiData, which opens the connection and stores its output stream in the
 * request field. addFormField and addFilePart then write their parts through that field before the
 * closing boundary is written. While the body is read, totalSize and loadSize are updated so
 * getProgress can report how far the download has come. Because request and the progress fields
 * belong to the instance, one instance handles one request at a time.
 */
package com.fentevia.net.http;

import android.content.Context;
import android.text.TextUtils;

import com.fentevia.util.UUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnect {

    private final String TAG = HttpConnect.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect timeout and the read timeout in getMultiData.
     */
    private final int TIME_OUT = 20000;

    private Context mContext;
    /**
     * Output stream of the connection being written; getMultiData assigns it before calling
     * addFormField and addFilePart, which write through it.
     */
    private DataOutputStream request;

    private final String crlf = "\r\n";
    private final String twoHyphens = "--";
    /**
     * The constructor replaces this default with a value built from the current time, and the same
     * value must appear in the Content-Type header and in every part delimiter.
     */
    private String boundary = "*#*#*#*#*#*#*#*#*#*#*#*#*#*";

    public interface onDownLoadListener{
        void onStart(long loadSize, long totalSize);
        void onProgress(long loadSize, long totalSize);
        void onEnd(long loadSize, long totalSize);
    }
    private long totalSize;
    private long loadSize;


    public HttpConnect(Context context){
        mContext = context;
        boundary = "***"+System.currentTimeMillis()+"***";
    }

    /**
     * getMultiData sets totalSize only on a 200 response and loadSize only while bytes arrive, so
     * an empty or failed response leaves the previous request's values unless this is called
     * first.
     */
    public void initProgress(){
        loadSize = 0;
        totalSize = 0;
    }

    /**
     * Percentage of loadSize over totalSize. For example, 50 of 200 bytes gives 25.0. While the
     * total is unknown or 0, this gives 0.
     */
    public float getProgress(){
        return totalSize > 0 ? loadSize*100.0f/totalSize : 0f;
    }

    public long getTotalSize(){
        return  totalSize;
    }
    public long getLoadSize(){
        return  loadSize;
    }

    private void initial(){
        loadSize = 0;
        totalSize = 0;
    }

    public byte[] sendMultiMsg(String httpurl){
        return sendMultiMsg(httpurl, null, null);
    }

    public byte[] sendMultiMsg(String httpurl, HashMap<String, String> valuePair){
        return sendMultiMsg(httpurl, valuePair, null);
    }

    public byte[] sendMultiMsg(String httpurl, HashMap<String, String> valuePair, HashMap<String, byte[]> imageValuePair){
        return getMultiData(httpurl, valuePair, imageValuePair);
    }

    // Builds a JSON error response carrying the given code
    private byte[] errorByteArray(String code){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rcode", code);
            jsonObject.put("rmsg", "Network Check");
        } catch (JSONException e) {
        }

        return jsonObject.toString().getBytes();
    }

    /**
     * Result codes in the error JSON: -1100 when UUtil reports no connection, -1200 for a 408 or
     * 504 status, -1300 for any other status but 200, and -1400 when any exception is thrown.
     */
    private byte[] getMultiData(String RequestURL, HashMap<String, String> valuePair, HashMap<String, byte[]> imageValuePair){

        byte[] baData = null;

        BufferedInputStream bfis;
        if(UUtil.isNetConnected(mContext)){
            HttpURLConnection conn = null;
            try{
                URL url = new URL(RequestURL);
                conn = (HttpURLConnection)url.openConnection();

                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
                // Opening the output stream starts the request, so every header has to be set
                // above this line.
                request = new DataOutputStream(conn.getOutputStream());

                if(valuePair != null){
                    addFormField(valuePair);
                }
                if(imageValuePair != null){
                    addFilePart(imageValuePair);
                }
                // Closing delimiter, for example --B--\r\n for boundary B, which ends the
                // multipart body.
                request.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.crlf);
                request.flush();
                request.close();

                // Called after the body stream is closed, because reading the status completes the
                // request.
                final int code = conn.getResponseCode();
                if(code == HttpURLConnection.HTTP_OK){
                    bfis = new BufferedInputStream(conn.getInputStream());
                    // The body length the server announces, or -1 when it gives none.
                    totalSize = conn.getContentLength();

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Reads one byte at a time; loadSize is set after each write, so it equals the
                    // number of bytes stored so far.
                    int next = bfis.read();
                    while (next != -1) {
                        byteArrayOutputStream.write((byte) next);
                        next = bfis.read();
                        loadSize = byteArrayOutputStream.size();
                    }

                    baData = byteArrayOutputStream.toByteArray();

                    byteArrayOutputStream.flush();
                    byteArrayOutputStream.close();
                    bfis.close();
                    conn.disconnect();

                }else{
                    conn.disconnect();
                    if(code ==HttpURLConnection.HTTP_CLIENT_TIMEOUT || code ==HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                        baData = errorByteArray("-1200");
                    }else{
                        baData = errorByteArray("-1300");
                    }
                }
            }catch(Exception e){
                if(conn != null) conn.disconnect();
                baData = errorByteArray("-1400");
            }
        }else{
            baData = errorByteArray("-1100");
        }

        return baData;
    }

    /**
     * Writes one text part per entry, in the HashMap's iteration order. For key id and value 7 the
     * part is --B\r\n, the Content-Disposition line with name="id", the text/plain UTF-8
     * Content-Type line, an empty line, then 7 and \r\n. A null or empty value gives a part with
     * an empty body.
     */
    private void addFormField(HashMap<String, String> valuePair) throws IOException
    {
        Iterator<Map.Entry<String, String>> iterator = valuePair.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, String> entry = iterator.next();

            String key = entry.getKey();
            String value = entry.getValue();
            byte[] baData = TextUtils.isEmpty(value) ? null : value.getBytes("UTF-8");

            request.writeBytes(this.twoHyphens + this.boundary + this.crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + this.crlf);
            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + this.crlf);
            request.writeBytes(this.crlf);
            if(!TextUtils.isEmpty(value)){
                request.write(baData);
            }
            request.writeBytes(this.crlf);
        }
    }

    /**
     * Writes one binary part per entry, naming the file as the key plus _bmp and giving no
     * Content-Type line. A null byte array makes the write throw, which getMultiData turns into
     * the -1400 error.
     */
    private void addFilePart(HashMap<String, byte[]> imageValuePair) throws IOException {
        Iterator<Map.Entry<String, byte[]>> iterator = imageValuePair.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, byte[]> entry = iterator.next();

            String key = entry.getKey();
            String fileName = key + "_bmp";
            byte[] value = entry.getValue();

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";" + "filename=\""+ fileName +"\"" + crlf);
            request.writeBytes(crlf);
            request.write(value);
            request.writeBytes(crlf);
        }
    }
}
