package net.telritix.news.mobile.android.rss.lib.handlers.image;

/** See png. */
public class gif extends png {
}
