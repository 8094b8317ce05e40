/*
 * Stand-in for the Play in-app review token (the Play Core artifact is not served here).
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
}
