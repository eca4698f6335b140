/*
 * Mutable holder for one WeChat share request, filled by setters and read by XDWXShare when it
 * builds the request. Defaults are SCENE_SESSION and TYPE_TEXT. The image and the thumbnail each
 * have a bitmap slot and a path slot, and XDWXShare prefers the bitmap when both are set.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;

public class XDWXShareObject {
    /**
     * Type values are matched in the switch in XDWXShare.share; any other int makes a share do
     * nothing.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_WEB = 4;

    /**
     * Scene values are copied unchanged into the request's scene field.
     */
    public static final int SCENE_SESSION = 0;
    public static final int SCENE_TIMELINE = 1;
    public static final int SCENE_FAVOURITE = 2;

    private int scene = SCENE_SESSION;
    private int type = TYPE_TEXT;
    private String title;
    private String description;
    private String musicUrl;
    private String text;
    private Bitmap imageData;
    private String imagePath;
    private Bitmap thumbData;
    private String thumbPath;
    private String videoUrl;
    private String webPageUrl;

    public String getDescription() {
        return description;
    }

    public Bitmap getImageData() {
        return imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public int getScene() {
        return scene;
    }

    public String getText() {
        return text;
    }

    public Bitmap getThumbData() {
        return thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The two setImage overloads fill separate fields, so setting a path does not clear an earlier
     * bitmap, and that bitmap still wins.
     */
    public void setImage(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Same rule as setImage: the path overload leaves any earlier thumbnail bitmap in place, and
     * the bitmap is used first.
     */
    public void setThumb(Bitmap thumbData) {
        this.thumbData = thumbData;
    }

    public void setThumb(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    /**
     * Shortcut for XDWXShare.share(this). The object is read later on the worker thread, so
     * changing it after this call can change what is sent.
     */
    public void share() {
        XDWXShare.share(this);
    }
}
