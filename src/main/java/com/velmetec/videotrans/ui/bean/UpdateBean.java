/*
 * Describes an update file as Gson maps it from JSON: its name, size, version number, MD5 string,
 * an enabled flag held as an int, and a download URL. Each field carries a SerializedName key, so
 * the JSON names can differ from the Java ones. The all-arguments constructor and the setters let
 * the same object be built or changed in code.
 */
package com.velmetec.videotrans.ui.bean;

import com.google.gson.annotations.SerializedName;

public class UpdateBean {

    @SerializedName("file_name")
    private String mFileName;
    /**
     * Held as a long, so sizes beyond the int range of about 2 GiB still fit.
     */
    @SerializedName("file_size")
    private long mFileSize;
    @SerializedName("file_version")
    private int mFileVersion;
    /**
     * Mapped from the upper-case JSON key MD5, which must match exactly.
     */
    @SerializedName("MD5")
    private String mMd5;
    /**
     * Kept as an int rather than a boolean, so whatever number the JSON carries is stored
     * unchanged.
     */
    @SerializedName("enabled")
    private int mEnable;
    @SerializedName("url")
    private String mUrl;

    public UpdateBean(String fileName, long fileSize, int fileVersion, String md5, int enable, String url) {
        mFileName = fileName;
        mFileSize = fileSize;
        mFileVersion = fileVersion;
        mMd5 = md5;
        mEnable = enable;
        mUrl = url;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getFileVersion() {
        return mFileVersion;
    }

    public void setFileVersion(int fileVersion) {
        mFileVersion = fileVersion;
    }

    public int getEnable() {
        return mEnable;
    }

    public void setEnable(int enable) {
        mEnable = enable;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "UpdateBean{" +
                "mFileName='" + mFileName + '\'' +
                ", mFileSize=" + mFileSize +
                ", mFileVersion=" + mFileVersion +
                "" + mMd5 + '\'' +
                ", mEnable=" + mEnable +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }
}
