/*
 * Receives the article key when a page's learn-more link is tapped.
 */
package com.torvilor.android.pager;

public interface ImageViewListener {
     void onLearnMoreClicked(String articleKey);
}
