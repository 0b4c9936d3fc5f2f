/*
 * Streams a remote file over HTTP so a caller can use it like a file handle through open, seek,
 * read and close. open() sends the first request, requires a 2xx status and records the total
 * length from the response headers. seek() only moves the logical offset in _CurrentFileOffset or
 * reports the length, with no network traffic. Once open() has succeeded, each read() drops the
 * current connection and sends a new request starting at that offset, discards leading bytes if
 * the server sent the whole file, fills the caller's buffer and advances the offset. _Connection,
 * _InputStream, _CurrentFileOffset and _ContentLength are the state these steps share.
 */
package com.duanqu.qupai.mediaplayer.android;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpDataProvider {

    private static final String TAG = "HttpDataProvider";

    /**
     * Both timeouts are applied to every connection built by either makeConnection overload.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    /**
     * seek() whence codes: SEEK_SET, SEEK_CUR and SEEK_END use the usual lseek numbering, and
     * AVSEEK_SIZE asks for the total size without moving the offset.
     */
    private static final int SEEK_SET = 0;
    private static final int SEEK_CUR = 1;
    private static final int SEEK_END = 2;
    private static final int AVSEEK_SIZE = 0x10000;

    private String _HttpPath;
    private HttpURLConnection _Connection;
    private int _ConnectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private int _ReadTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS;
    private HashMap<String, String> _RequestProperties = new HashMap<String, String>();
    private InputStream _InputStream;
    private boolean _Opened;
    /**
     * Stays -1 when neither header yields a length, and is set only by the public open().
     */
    private long _ContentLength;
    private boolean _Seekable = false;
    /**
     * Logical read position: the next request's Range header starts here, and seek() and
     * internalRead() are the only places that change it.
     */
    private long _CurrentFileOffset = 0;
    private long _HttpDataOffset = 0;
    /**
     * Non-zero only after a 200 reply to a ranged request, meaning the body starts at byte 0 and
     * this many bytes must be discarded before the requested data.
     */
    private long _BytesToSkip = 0;
    private long _BytesToRead = 0;

    public HttpDataProvider(String path) {
        this._HttpPath = path;
    }

    /**
     * Returns 0 on success and -1 on any failure. A failure in URL parsing or connecting is
     * swallowed and shows up only as a null _Connection.
     */
    public int open() {
        URL url = null;
        try {
            url = new URL(_HttpPath);
            this._Connection = makeConnection(url);
        } catch (IOException e) {
        }

        if (_Connection == null) {
            return -1;
        }

        int responseCode = 0;

        try {
            responseCode = _Connection.getResponseCode();
        } catch (IOException e) {
            closeConnectionQuietly();
            return -1;
        }


        // Any 2xx passes, including 206 Partial Content for a ranged request.
        if (responseCode < 200 || responseCode > 299) {
            closeConnectionQuietly();
            return -1;
        }

        try {
            _InputStream = _Connection.getInputStream();
        } catch (IOException e) {
            closeConnectionQuietly();
            return -1;
        }

        _Opened = true;

        _ContentLength = getContentLength(_Connection);

        return 0;
    }

    /**
     * Reconnect used by read(): asks for a bounded range from _CurrentFileOffset and sets
     * _BytesToSkip, but leaves _ContentLength unchanged.
     */
    private int open(long buf_size) {
        URL url = null;
        try {
            url = new URL(_HttpPath);
            this._Connection = makeConnection(url, buf_size);
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }

        if (_Connection == null) {
            return -1;
        }

        int responseCode = 0;

        try {
            responseCode = _Connection.getResponseCode();
        } catch (IOException e) {
            closeConnectionQuietly();
            return -1;
        }

        if (responseCode < 200 || responseCode > 299) {
            closeConnectionQuietly();
            return -1;
        }


        if (responseCode == 200) {
            // HTTP 200 means the server returned the entire file.
            // We have to manually skip to where we want to start reading.
            if (_CurrentFileOffset != 0) {
                _BytesToSkip = _CurrentFileOffset;
            } else {
                _BytesToSkip = 0;
            }

        } else {
            // Any other 2xx, such as 206, is taken to begin at the requested offset, so nothing is
            // skipped.
            _BytesToSkip = 0;
        }

        try {
            _InputStream = _Connection.getInputStream();
        } catch (IOException e) {
            closeConnectionQuietly();
            return -1;
        }

        _Opened = true;

        return 0;
    }

    public long getContentLength() {
        return _ContentLength;
    }

    /**
     * Only updates the offset; the next read() reconnects there. Example: with _ContentLength
     * 5000, seek(-100, SEEK_END) sets and returns 4900, while AVSEEK_SIZE returns 5000 and leaves
     * the offset as it was.
     */
    public long seek(long offset, int whence) {

        if (SEEK_CUR == whence) {
            _CurrentFileOffset += offset;
        }

        if (SEEK_SET == whence) {
            _CurrentFileOffset = offset;
        }

        if (SEEK_END == whence) {
            _CurrentFileOffset = _ContentLength + offset;
        }

        if (AVSEEK_SIZE == whence) {
            return _ContentLength;
        }

        return _CurrentFileOffset;
    }

    private int count = 0;

    /**
     * The offset parameter is an index into buffer, not a file position, and is narrowed to int.
     * Returns the bytes read, 0 at end of stream and -1 on a read error.
     */
    public int read(byte[] buffer, long offset, int buf_size) {

        int bytesread = 0;

        // _Opened stays true after open() succeeds, so each call closes the connection and
        // requests afresh from _CurrentFileOffset.
        if (_Opened) {
            closeConnectionQuietly();
            open(buf_size);
        }

        // The count skipRead returns is overwritten; only internalRead's count is returned.
        bytesread = skipRead((int) _BytesToSkip);
        _BytesToSkip = 0;
        bytesread = internalRead(buffer, (int) offset, buf_size);

        return bytesread;
    }

    public void close() {
        closeConnectionQuietly();
    }

    /**
     * Copies stored headers under the map's lock and adds an open-ended Range header when the
     * offset is non-zero. setDoOutput(false) means no request body is sent.
     */
    private HttpURLConnection makeConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(_ConnectTimeoutMillis);
        connection.setReadTimeout(_ReadTimeoutMillis);

        synchronized (_RequestProperties) {
            for (Map.Entry<String, String> property : _RequestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }

        if (_CurrentFileOffset != 0) {

            // For example, offset 1000 gives "bytes=1000-", asking for everything from byte 1000
            // onward.
            String rangeRequest = "bytes=" + _CurrentFileOffset + "-";
            connection.setRequestProperty("Range", rangeRequest);
        }

        connection.setDoOutput(false);
        connection.connect();
        return connection;
    }

    /**
     * Like makeConnection(URL) but closes the range when length is positive. Offset 1000 and
     * length 4096 give "bytes=1000-5096". At offset 0 no Range is sent, so the whole file is
     * requested.
     */
    private HttpURLConnection makeConnection(URL url, long length) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(_ConnectTimeoutMillis);
        connection.setReadTimeout(_ReadTimeoutMillis);

        synchronized (_RequestProperties) {
            for (Map.Entry<String, String> property : _RequestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }


        if (_CurrentFileOffset != 0) {

            String rangeRequest = "bytes=" + _CurrentFileOffset + "-";
            if (length > 0) {
                rangeRequest += (_CurrentFileOffset + length);
            }

            connection.setRequestProperty("Range", rangeRequest);
        }

        connection.setDoOutput(false);
        connection.connect();
        return connection;
    }

    public HttpURLConnection getConnection() {
        return _Connection;
    }

    private static final Pattern CONTENT_RANGE_HEADER =
        Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

    /**
     * Prefers Content-Length. Content-Range "bytes 100-199/1000" yields 199 - 100 + 1 = 100, used
     * when Content-Length is missing or unparsable. If neither header is usable, the result is -1.
     */
    private static long getContentLength(HttpURLConnection connection) {
        long contentLength = -1;

        String contentLengthHeader = connection.getHeaderField("Content-Length");
        if (!TextUtils.isEmpty(contentLengthHeader)) {
            try {
                contentLength = Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Unexpected Content-Length [" + contentLengthHeader + "]");
            }
        }

        String contentRangeHeader = connection.getHeaderField("Content-Range");
        if (!TextUtils.isEmpty(contentRangeHeader)) {
            Matcher matcher = CONTENT_RANGE_HEADER.matcher(contentRangeHeader);
            if (matcher.find()) {
                try {
                    long contentLengthFromRange =
                        Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
                    if (contentLength < 0) {
                        // No usable Content-Length; take the length from Content-Range.
                        contentLength = contentLengthFromRange;
                    } else if (contentLength != contentLengthFromRange) {
                        Log.w(TAG, "Inconsistent headers [" + contentLengthHeader + "] [" +
                                  contentRangeHeader + "]");
                        // When both headers parse but disagree, the larger length wins.
                        contentLength = Math.max(contentLength, contentLengthFromRange);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Unexpected Content-Range [" + contentRangeHeader + "]");
                }
            }
        }
        return contentLength;
    }

    /**
     * Setting _Connection to null makes a repeated call do nothing, and open() failure checks rely
     * on that null.
     */
    private void closeConnectionQuietly() {
        if (_Connection != null) {
            try {
                _Connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error while disconnecting", e);
            }
            _Connection = null;
        }
    }

    /**
     * Loops until bytesSkip bytes have been consumed, or until the stream ends or fails. The
     * buffer is allocated at the full skip size, so a large offset means a large array.
     */
    private int skipRead(int bytesSkip) {
        int bytesRead = 0;
        // A zero skip allocates an empty array and skips the loop, returning 0.
        byte[] tmp = new byte[bytesSkip];
        while (bytesSkip > bytesRead) {

            try {
                int ret = _InputStream.read(tmp, bytesRead, bytesSkip - bytesRead);
                if (ret == -1) {
                    break;
                }
                bytesRead += ret;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return bytesRead;
    }


    private int internalRead(byte[] buffer, int offset, int buf_size) {
        int bytesRead = 0;

        // The request is clamped to the bytes left when the length is known. Example:
        // _ContentLength 10000, offset 9000 and buf_size 4096 give size 1000. When nothing
        // remains, size is 0 and the loop does not run.
        int size = _ContentLength < 0 || _ContentLength - _CurrentFileOffset > buf_size ? buf_size : (int) (_ContentLength - _CurrentFileOffset);
        int ret = 0;

        while (size > bytesRead) {
            try {
                ret = _InputStream.read(buffer, offset + bytesRead,
                        size - bytesRead);
                if (ret != -1) {
                    bytesRead += ret;
                } else {
                    // End of stream returns 0 even if some bytes were already copied into buffer,
                    // and the offset is not advanced.
                    return 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        // The offset advances by the requested size, which equals bytesRead because the loop only
        // exits once size bytes have arrived.
        _CurrentFileOffset += size;
        _HttpDataOffset = _CurrentFileOffset;

        return bytesRead;
    }
}
