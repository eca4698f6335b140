package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Builds WeChat SendMessageToWX requests from an XDWXShareObject and sends them through
 * WXAPIHelper.getWxApi(). share checks XDCore.isInited, then starts a new thread for each call and
 * dispatches on the object's type to a builder for text, image, music, video or web content. Each
 * builder copies the title, description and scene, attaches a thumbnail when one is given, and
 * tags the request through buildTransaction. An IOException from reading or encoding an image is
 * reported to the one static callback that all shares use. shareToWX is the map-based entry point:
 * it fills an XDWXShareObject and calls share.
 */
public class XDWXShare {
    private static final String TAG = "XDWXShare";

    /**
     * One static callback serves every share call. It is read only when a failure happens on the
     * worker thread, so it must be set before then; with no callback set, failures are only
     * printed.
     */
    private static XDWXShareCallback xdwxShareCallback;

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory. The bitmap is recycled only after
     * compress has finished. needRecycle true suits bitmaps this class decoded itself, while false
     * keeps a caller's bitmap usable.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        output.close();
        return result;
    }

    /**
     * Decodes the file into a fresh bitmap. Callers pass needRecycle true because no one else
     * holds that bitmap. A file that does not decode throws IOException.
     */
    private static byte[] bmpToByteArray(final String imgpath, final boolean needRecycle) throws IOException {
        FileInputStream fis = new FileInputStream(imgpath);
        Bitmap bmp = BitmapFactory.decodeStream(fis);
        // The stream is closed before the null check, so the throw path below does not leave it
        // open.
        fis.close();
        if (bmp == null) {
            throw new IOException("not a decodable image: " + imgpath);
        }

        return bmpToByteArray(bmp, needRecycle);
    }

    /**
     * Appends the current millisecond count to the type, so "img" at 1234 ms yields "img1234"; a
     * null type yields just the digits. Two calls with the same type in the same millisecond give
     * the same string.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Deprecated
    public static XDWXShareCallback getWXShareCallback() {
        return xdwxShareCallback;
    }

    @Deprecated
    public static void setWXShareCallBack(XDWXShareCallback callBack) {
        // Replaces the shared callback for all later shares and for any still running.
        xdwxShareCallback = callBack;
    }

    @Deprecated
    public static void share(final XDWXShareObject wxShareContent) {
        // Until XDCore reports it is initialised, the call returns silently without calling back.
        if (!XDCore.isInited()) {
            return;
        }
        // Image decoding and encoding run on this thread, not the caller's. Each call starts its
        // own thread, so two shares can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only IOException is caught, and it comes from reading or encoding bitmaps and
                // image files, so text shares never reach the failure callback. Any other
                // exception ends the thread uncaught.
                try {
                    // A null object, or a type outside the five constants, ends the thread without
                    // sending anything or calling back.
                    if (wxShareContent != null) {
                        int type = wxShareContent.getType();
                        switch (type) {
                            case XDWXShareObject.TYPE_TEXT:
                                shareText(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_IMAGE:
                                shareImage(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_MUSIC:
                                shareMusic(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_VIDEO:
                                shareVideo(wxShareContent);
                                break;
                            case XDWXShareObject.TYPE_WEB:
                                shareWeb(wxShareContent);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (xdwxShareCallback != null) {
                        xdwxShareCallback.onWXShareFailed(e.toString());
                    }
                }
            }
        }).start();
    }

    @Deprecated
    private static void shareImage(final WXImageObject imgObj, final byte[] thumb, final XDWXShareObject wxShareContent) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        // With no thumbnail, thumbData is left at the message's default.
        if (thumb != null) {
            msg.thumbData = thumb;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // The scene int from XDWXShareObject (0, 1 or 2) is copied without translation; every
        // builder does the same.
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareImage(XDWXShareObject wxShareContent) throws IOException {
        WXImageObject imgObj = null;

        // Bitmap data wins over a path, and an empty path counts as absent. If neither is set,
        // imgObj stays null, so no request is sent and no callback fires.
        if (wxShareContent.getImageData() != null) {
            imgObj = new WXImageObject(wxShareContent.getImageData());
        } else if (wxShareContent.getImagePath() != null && !wxShareContent.getImagePath().equals("")) {
            imgObj = new WXImageObject();
            imgObj.setImagePath(wxShareContent.getImagePath());
        }

        byte[] thumb = null;
        if (wxShareContent.getThumbData() != null) {
            // The caller's bitmap is not recycled. The bitmap decoded from thumbPath is recycled,
            // since nothing else holds it.
            thumb = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null && !wxShareContent.getThumbPath().equals("")) {
            thumb = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        if (imgObj != null) {
            shareImage(imgObj, thumb, wxShareContent);
        }
    }

    @Deprecated
    private static void shareMusic(XDWXShareObject wxShareContent) throws IOException {
        WXMusicObject musicObj = new WXMusicObject();
        // Only musicUrl is set on the music object; the thumbnail follows the same
        // bitmap-before-path order as shareImage.
        musicObj.musicUrl = wxShareContent.getMusicUrl();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObj;

        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareText(XDWXShareObject wxShareContent) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = wxShareContent.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;

        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    public static void shareToWX(Map<String, String> params) {
        XDWXShareObject xdwxShareObject = new XDWXShareObject();
        xdwxShareObject.setTitle(params.get("title"));
        xdwxShareObject.setDescription(params.get("description"));
        // thumbPath is stored as a file path; it is decoded later on the worker thread when the
        // share runs.
        xdwxShareObject.setThumb(params.get("thumbPath"));

        // params must contain scene and shareType, because equals is called on the looked-up
        // value. An unmatched scene leaves the default SCENE_SESSION.
        if (params.get("scene").equals("SESSION")) {
            xdwxShareObject.setScene(XDWXShareObject.SCENE_SESSION);
        } else if (params.get("scene").equals("TIMELINE")) {
            xdwxShareObject.setScene(XDWXShareObject.SCENE_TIMELINE);
        } else if (params.get("scene").equals("FAVOURITE")) {
            xdwxShareObject.setScene(XDWXShareObject.SCENE_FAVOURITE);
        }

        // An unmatched shareType leaves the default TYPE_TEXT with no text set, so a text request
        // is still sent.
        if (params.get("shareType").equals("TEXT")) {
            xdwxShareObject.setText(params.get("text"));
            xdwxShareObject.setType(XDWXShareObject.TYPE_TEXT);
        } else if (params.get("shareType").equals("IMAGE")) {
            // The imageUrl value goes to setImage(String), so it is stored as imagePath and later
            // handed to WXImageObject.setImagePath rather than decoded as a bitmap.
            xdwxShareObject.setImage(params.get("imageUrl"));
            xdwxShareObject.setType(XDWXShareObject.TYPE_IMAGE);
        } else if (params.get("shareType").equals("MUSIC")) {
            xdwxShareObject.setMusicUrl(params.get("musicUrl"));
            xdwxShareObject.setType(XDWXShareObject.TYPE_MUSIC);
        } else if (params.get("shareType").equals("VIDEO")) {
            xdwxShareObject.setVideoUrl(params.get("videoUrl"));
            xdwxShareObject.setType(XDWXShareObject.TYPE_VIDEO);
        } else if (params.get("shareType").equals("WEB")) {
            xdwxShareObject.setWebPageUrl(params.get("webpageUrl"));
            xdwxShareObject.setType(XDWXShareObject.TYPE_WEB);
        }

        // Returns as soon as share has checked initialisation and started its thread.
        share(xdwxShareObject);
    }

    @Deprecated
    private static void shareVideo(XDWXShareObject wxShareContent) throws IOException {
        WXVideoObject videoObj = new WXVideoObject();
        videoObj.videoUrl = wxShareContent.getVideoUrl();

        WXMediaMessage msg = new WXMediaMessage(videoObj);

        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    @Deprecated
    private static void shareWeb(XDWXShareObject wxShareContent) throws IOException {
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = wxShareContent.getWebPageUrl();

        WXMediaMessage msg = new WXMediaMessage(webPageObject);

        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();


        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null && !wxShareContent.getThumbPath().equals("")) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        WXAPIHelper.getWxApi().sendReq(req);
    }

    /**
     * onWXShareFailed receives the caught exception's toString from share.
     */
    public interface XDWXShareCallback {
        void onWXShareFailed(String error);

        void onWXShareSucceed();
    }
}
