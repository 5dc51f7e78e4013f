/*
 * Mutable per-tab state kept next to its WebView: address, title, load progress, find query,
 * blocked-request count and per-tab switches. It does no work itself, and other code reads and
 * writes it through the getters and setters. id and priv are fixed at creation, while the WebView
 * can be swapped.
 */
package com.melvorix.browser;

import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;

import kotlin.jvm.internal.Intrinsics;

public final class Tab {
    private final boolean priv;
    private String title;
    private boolean loading;
    private float progress;
    private String pageHost;
    private String findQ;
    private int blocked;
    private boolean desktop;
    private boolean shieldOff;
    private ScriptHandler script;
    private JavaScriptReplyProxy proxy;
    private WebView webView;
    /**
     * Kept separately from url; both start empty.
     */
    private String upgradedUrl;
    private String url;
    private final int id;

    /**
     * String fields start empty rather than null, and their setters reject null, so their getters
     * always return a string. script and proxy stay null until set, blocked starts at 0 and the
     * flags at false.
     */
    public Tab(int id, WebView webView, boolean priv) {
        Intrinsics.checkNotNullParameter(webView, "");
        this.id = id;
        this.webView = webView;
        this.priv = priv;

        url = "";
        title = "";

        pageHost = "";
        upgradedUrl = "";
        findQ = "";
    }

    public final int getBlocked() {
        return this.blocked;
    }

    public final boolean getDesktop() {
        return this.desktop;
    }

    public final String getFindQ() {
        return this.findQ;
    }

    public final int getId() {
        return this.id;
    }

    public final boolean getLoading() {
        return this.loading;
    }

    public final String getPageHost() {
        return this.pageHost;
    }

    public final boolean getPriv() {
        return this.priv;
    }

    public final float getProgress() {
        return this.progress;
    }

    /**
     * Null until setProxy is called.
     */
    public final JavaScriptReplyProxy getProxy() {
        return this.proxy;
    }

    /**
     * Null until setScript is called.
     */
    public final ScriptHandler getScript() {
        return this.script;
    }

    public final boolean getShieldOff() {
        return this.shieldOff;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUpgradedUrl() {
        return this.upgradedUrl;
    }

    public final String getUrl() {
        return this.url;
    }

    public final WebView getWv() {
        return this.webView;
    }

    /**
     * Stores whatever count it is given; nothing in this class increments or resets it.
     */
    public final void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public final void setDesktop(boolean desktop) {
        this.desktop = desktop;
    }

    public final void setFindQ(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.findQ = str;
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    public final void setPageHost(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.pageHost = str;
    }

    public final void setProgress(float progress) {
        this.progress = progress;
    }

    public final void setProxy(JavaScriptReplyProxy proxy) {
        this.proxy = proxy;
    }

    public final void setScript(ScriptHandler script) {
        this.script = script;
    }

    public final void setShieldOff(boolean shieldOff) {
        this.shieldOff = shieldOff;
    }

    public final void setTitle(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.title = str;
    }

    public final void setUpgradedUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.upgradedUrl = str;
    }

    public final void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.url = str;
    }

    /**
     * Replaces the WebView while keeping id, privacy and all other state.
     */
    public final void setWv(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "<set-?>");
        this.webView = webView;
    }
}
