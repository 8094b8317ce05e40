/*
 * Stand-in for the Play in-app review factory (the Play Core artifact is not served here). With
 * no app store on the machine, the review flow completes at once and shows nothing.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(true, new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new Task<>(true, null);
            }
        };
    }
}
