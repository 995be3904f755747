/*
 * Read-only ContentProvider for bundled videos. A content URI's last path segment names a file
 * under assets/videos/, and openAssetFile hands back its descriptor. setVideoUri only gives the
 * URI to the VideoView, which then reads through this provider. Query, insert, update and delete
 * do nothing.
 */
package com.example.ws_test4;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.widget.VideoView;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * assets/videos/ 의 안내영상을 content://com.example.ws_test4.videoassets.provider/videos/이름 으로 제공.
 */
public class VideoAssets extends ContentProvider {

    public static void setVideoUri(Context context, VideoView videoView, Uri uri) {
        videoView.setVideoURI(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // .mp4는 aapt가 압축하지 않으므로 openFd로 바로 열 수 있음
        try {
            // For example, .../videos/dentyview2.mp4 opens assets/videos/dentyview2.mp4. A missing
            // asset becomes FileNotFoundException, the error ContentResolver callers expect.
            return getContext().getAssets().openFd("videos/" + uri.getLastPathSegment());
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports video/mp4, whatever its name.
        return "video/mp4";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
