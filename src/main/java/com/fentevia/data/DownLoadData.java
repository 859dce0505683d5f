package com.fentevia.data;

/**
 * One file for DownloadTask: its url, the folder it goes to, the name that is hashed into the
 * stored file name, and the expected size in bytes (0 when unknown).
 */
public class DownLoadData {
    public String strUrl;
    public String strSavePath;
    public String strSaveFileName;
    public int size;
}
