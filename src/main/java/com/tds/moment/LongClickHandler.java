/*
 * Acts on a long-click action described by a JSON object. When its "type" is 1, it shows a bottom
 * sheet offering to save an image. Choosing the first item requests storage read and write
 * permission. It then downloads the URL in the "data" field and broadcasts the saved file so the
 * media store picks it up. The optional ClickEventLifecycleCallback receives false when permission
 * isn't fully granted and true after a successful broadcast; a failed download or missing file
 * reports nothing.
 */
package com.tds.moment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.tds.common.permission.PermissionConfig;
import com.tds.common.permission.RequestPermissionCallback;
import com.tds.common.permission.TdsPermission;
import com.tds.moment.image.NetSaveImageHelper;
import com.tds.moment.image.SaveImageCallback;
import com.tds.moment.view.BottomSheet;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class LongClickHandler {

    /**
     * Value of the "type" field that selects the save-image action.
     */
    private static final int SAVE_IMAGE = 1;

    private JSONObject mData;
    private ClickEventLifecycleCallback mCallback;

    private LongClickHandler(JSONObject mData, ClickEventLifecycleCallback callback) {
        this.mData = mData;
        this.mCallback = callback;
    }

    public static LongClickHandler newInstance(JSONObject object, ClickEventLifecycleCallback callback){
        return new LongClickHandler(object, callback);
    }

    /**
     * The broadcast depends on the API level. From N onward, it sends a media-scanner scan intent
     * with the file's URI. Below N, it inserts the file path into the external images table and
     * broadcasts the returned URI with a camera new-picture action.
     */
    private void notifyMediaRefresh(Activity activity){
        // save network image to sdcard
        NetSaveImageHelper.download(mData.optString("data"), new SaveImageCallback() {
            @Override
            public void callback(boolean successful, File file) {
                // Nothing is reported to the callback when there is no activity or the download
                // failed.
                if(activity != null && successful){
                    if(file.exists()){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri uri = Uri.fromFile(file);
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(uri);
                            activity.sendBroadcast(mediaScanIntent);
                        } else {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            Intent intent = new Intent("com.android.camera.NEW_PICTURE", uri);
                            activity.sendBroadcast(intent);
                        }
                        // This is the only place success is reported, after either broadcast
                        // branch.
                        if(mCallback != null)
                            mCallback.onFinally(true);
                    }
                }
            }
        });
    }

    /**
     * A null mData does nothing and reports nothing. optInt yields 0 for a missing or non-numeric
     * "type", which matches no action, so such data is ignored silently.
     */
    public void handler(Activity activity){
        if(mData == null)
            return;

        int type = mData.optInt("type");
        if(type == SAVE_IMAGE) {
            saveImageToMedia(activity);
        }
    }

    public void saveImageToMedia(Activity activity) {

        BottomSheet.OnItemClickListener listener = new BottomSheet.OnItemClickListener() {
            @Override
            public void onClick(int index, String text) {
                // Only the first sheet item acts; other indices close without any callback.
                if (index == 0) {
                    // check write permission
                    TdsPermission.with(activity)
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .forwardSetting(
                                    new PermissionConfig(Utils.getTranslatedString("access_file_permission"),
                                            Utils.getTranslatedString("save_image_hint"),
                                            Utils.getTranslatedString("setting_permission_reason"),
                                            Utils.getTranslatedString("to_open"),
                                            Utils.getTranslatedString("dialog_cancel")
                                    )
                            )
                            .request(new RequestPermissionCallback() {
                                @Override
                                public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                                    // A partial grant counts as failure, and no download is
                                    // started.
                                    if(!allGranted){
                                        if(mCallback != null)
                                            mCallback.onFinally(false);
                                        return;
                                    }
                                    notifyMediaRefresh(activity);
                                }
                            });
                }
            }
        };

        // The sheet's title comes from the translated "save_image" string.
        BottomSheet.newInstance(listener, Utils.getTranslatedString("save_image")).show(activity.getFragmentManager(), BottomSheet.TAG);

    }


    /**
     * Receives the final outcome of the save flow. It isn't called on every path, as the handler
     * and download callbacks show.
     */
    public interface ClickEventLifecycleCallback{
        void onFinally(boolean success);
    }
}
