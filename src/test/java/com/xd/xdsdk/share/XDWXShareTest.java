/*
 * Checks XDWXShare's WeChat share in both directions. shareToWX turns a parameter map into a
 * SendMessageToWX request, whose launch intent toward the WeChat package is captured and read back
 * here. A WeChat response sent to WXEntryActivity must end in the share callback registered in
 * setUp. That callback records each answer in order as "succeeded" or "failed <error>", and tests
 * compare the whole list, so any extra answer fails them.
 */
package com.xd.xdsdk.share;

import static com.xd.xdsdk.XDTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.WXEntryActivity;
import com.xd.xdsdk.XDTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** WeChat share: the request reaches the WeChat SDK, and WeChat's answer reaches the share callback. */
@RunWith(RobolectricTestRunner.class)
public class XDWXShareTest {
    /**
     * Synchronized so the callback adding answers and waitFor reading them on the test thread do
     * not race.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;

    @Before
    public void setUp() {
        activity = XDTestSupport.init();
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            @Override
            public void onWXShareFailed(String error) {
                answers.add("failed " + error);
            }

            @Override
            public void onWXShareSucceed() {
                answers.add("succeeded");
            }
        });
    }

    /** shares through XDWXShare.shareToWX and returns the request WeChat was asked to show */
    private SendMessageToWX.Req share(String type, String key, String value) {
        // The title comes from the type, e.g. "title TEXT", so each request can be told apart;
        // scene TIMELINE must come out as WXSceneTimeline.
        Map<String, String> params = new HashMap<>();
        params.put("scene", "TIMELINE");
        params.put("shareType", type);
        params.put("title", "title " + type);
        params.put(key, value);
        XDWXShare.shareToWX(params);
        // The start toward WeChat may come from queued main-looper work, so the looper runs until
        // a start is pending. Peeking leaves the intent in place for the next line.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each later share in the same test reads
        // only its own request.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The request is rebuilt from the intent's extras, so the checks cover what actually
        // crossed to WeChat.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("title " + type, req.message.title);
        return req;
    }

    @Test
    public void eachKindOfShareReachesWeChat() throws Exception {
        // Each share type is paired with the key its media object is read from: TEXT/text,
        // IMAGE/imageUrl, MUSIC/musicUrl, VIDEO/videoUrl and WEB/webpageUrl.
        assertEquals("hello", ((WXTextObject) share("TEXT", "text", "hello").message.mediaObject).text);
        File image = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG is written, and the request must carry its path unchanged as
            // imagePath.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(image.getPath(), ((WXImageObject) share("IMAGE", "imageUrl", image.getPath()).message.mediaObject).imagePath);
        assertEquals("https://m.example/a.mp3", ((WXMusicObject) share("MUSIC", "musicUrl", "https://m.example/a.mp3").message.mediaObject).musicUrl);
        assertEquals("https://m.example/v.mp4", ((WXVideoObject) share("VIDEO", "videoUrl", "https://m.example/v.mp4").message.mediaObject).videoUrl);
        assertEquals("https://m.example/", ((WXWebpageObject) share("WEB", "webpageUrl", "https://m.example/").message.mediaObject).webpageUrl);
    }

    @Test
    public void thumbThatIsNoImageReachesShareFailed() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decoded as on a device, not as any file's fake bitmap
        // The thumbnail holds plain text, so decoding it must fail.
        File thumb = new File(activity.getCacheDir(), "thumb.txt");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write("no image".getBytes("UTF-8"));
        }
        Map<String, String> params = new HashMap<>();
        params.put("scene", "SESSION");
        params.put("shareType", "WEB");
        params.put("webpageUrl", "https://m.example/");
        params.put("thumbPath", thumb.getPath());
        XDWXShare.shareToWX(params);

        // The failure arrives through the callback rather than as an exception from shareToWX, so
        // the test waits for the first answer.
        waitFor(() -> !answers.isEmpty());
        // Comparing the whole list requires exactly one answer: a failure carrying the IOException
        // message and the thumb's path.
        assertEquals("[failed java.io.IOException: not a decodable image: " + thumb.getPath() + "]", answers.toString());
    }

    /** WeChat answers the share at WXEntryActivity, as it does on a device */
    private void weChatAnswers(int errCode) {
        // Builds the reply WeChat would send, with errCode stored in a bundle and the reply
        // addressed to this app's WXEntryActivity.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        // send starts an activity rather than calling the entry activity directly, so its intent
        // is taken back and the entry activity is built from it.
        MMessageActV2.send(activity, args);
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat.putExtra("wx_token_key", "com.tencent.mm.openapi.token")).setup();
    }

    @Test
    public void weChatsAnswerReachesTheShareCallback() {
        // No waiting follows, so both answers must be handled during setup. The cancel is reported
        // by its constant's name, "failed ERR_USER_CANCEL", not by its number.
        weChatAnswers(SendMessageToWX.Resp.ErrCode.ERR_OK);
        weChatAnswers(SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL);
        assertEquals("[succeeded, failed ERR_USER_CANCEL]", answers.toString());
    }
}
