/*
 * Copies view and menu ids from this library's R class into static int constants, so the editor's
 * screens reach them through one class. The share_ constants are the menu or view ids of the
 * sharing choices, and the ad_ constants are the ids of the native ad layout's parts. Every
 * constant keeps its id's name except image.
 */
package com.misaza.lib.alphaeditor;

/** View and menu ids the editor's screens look up, by name. */
public final class IdRes {
    public static final int simpleDraweeEmojiSticker = R.id.simpleDraweeEmojiSticker;
    public static final int share_other = R.id.share_other;
    public static final int share_instagram = R.id.share_instagram;
    public static final int share_whatsapp = R.id.share_whatsapp;
    public static final int share_facebook = R.id.share_facebook;
    public static final int share_twitter = R.id.share_twitter;
    public static final int share_signal = R.id.share_signal;
    public static final int share_telegram = R.id.share_telegram;
    public static final int image_preview = R.id.image_preview;
    public static final int toolbar = R.id.toolbar;
    public static final int action_home = R.id.action_home;
    public static final int ad_container = R.id.ad_container;
    public static final int ad_media = R.id.ad_media;
    public static final int ad_icon = R.id.ad_icon;
    public static final int ad_call_to_action = R.id.ad_call_to_action;
    public static final int ad_headline = R.id.ad_headline;
    public static final int ad_body = R.id.ad_body;
    public static final int ad_price = R.id.ad_price;
    public static final int ad_stars = R.id.ad_stars;
    public static final int ad_store = R.id.ad_store;
    public static final int ad_advertiser = R.id.ad_advertiser;
    public static final int fontText = R.id.fontText;
    /**
     * Named image, but it holds the picpick_image id.
     */
    public static final int image = R.id.picpick_image;
}
