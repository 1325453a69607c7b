/*
 * Holds one download's request data (URL, user agent, content disposition, mime type and sizes),
 * its save path and ETag, and a state that changes only by a small transition rule. transState()
 * and getState() are synchronized on the instance; the other accessors are not.
 */
package com.talbeza.android.nflifebrowser.app.nfbrowser;

import com.talbeza.android.nflifebrowser.util.Log;

public class DownloadInfo {
    private static final String LOGTAG = "download";

    public static enum State {
        READY,
        DOWNLOADING,
        CANCEL,
        CANCELED,
        COMPLETE;
    }

    private State state_ = State.READY;
    private final long when_;
    private final String url_;
    private String savePath_;
    private final String contentDisposition_;
    private String mimetype_;
    private final String userAgent_;
    private long contentLength_;
    private long currentLength_;
    /**
     * -1 means no id is assigned; setId() sets it and resetId() restores -1.
     */
    private int   id_;
    private String headerEtag_;

    public DownloadInfo(final long when, final String url, final String userAgent,
            final String contentDisposition, final String mimetype, final long contentLength) {
        when_ = when;
        url_  = url;
        userAgent_ = userAgent;
        contentDisposition_ = contentDisposition;
        mimetype_ = mimetype;
        contentLength_ = contentLength;
        currentLength_ = 0;
        id_ = -1;
    }

    /**
     * Once the state is COMPLETE or CANCELED, every request is ignored. From CANCEL only CANCELED
     * is accepted, so a later COMPLETE request leaves the state at CANCEL. Any other current state
     * takes the requested state unchecked, for example READY to DOWNLOADING.
     */
    synchronized public void transState(final State state) {
        switch (state_) {
        case COMPLETE:
        case CANCELED:
            break;
        case CANCEL:
            switch (state) {
            case CANCELED:
                Log.i(LOGTAG, "set state:"+state.toString());
                state_ = state;
                break;
            default:
                break;
            }
            break;
        default:
            Log.i(LOGTAG, "set state:"+state.toString());
            state_ = state;
            break;
        }
    }

    final synchronized public State getState() {
        return state_;
    }

    public int getId() {
        return id_;
    }
    /**
     * Assigns an id with its ETag and expected length, and resets progress to zero so progress is
     * counted from the start for that id.
     */
    public void setId(int id, String etag, long length) {
        id_ = id;
        headerEtag_ = etag;
        contentLength_ = length;
        currentLength_ = 0;
    }
    public void resetId() {
        id_ = -1;
    }
    public long getWhen() {
        return when_;
    }
    public String getUrl() {
        return url_;
    }
    public String getUserAgent() {
        return userAgent_;
    }
    public String getContentDisposition() {
        return contentDisposition_;
    }
    public long getContentLength() {
        return contentLength_;
    }
    public long getCurrentLength() {
        return currentLength_;
    }
    public void setCurrentLength(long l) {
        currentLength_ = l;
    }
    public String getMimetype(){
        return mimetype_;
    }
    public void setMimetype(final String contentType) {
        mimetype_ = contentType;
    }
    public String getSavePath() {
        return savePath_;
    }
    public void setSavePath(final String path) {
        savePath_ = path;
    }
    public String getHeaderEtag() {
       return headerEtag_;
    }
}
