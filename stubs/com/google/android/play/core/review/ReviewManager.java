/*
 * Stand-in for the Play in-app review manager (the Play Core artifact is not served here; an
 * app-store service is not rebuilt).
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
