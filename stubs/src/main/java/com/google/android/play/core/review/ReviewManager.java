// Stand-in for Play In-App Review's manager (app-store, plain): requesting a flow always succeeds
// and launching it succeeds without showing anything (the real flow does not tell either whether a
// review was left). The launch is logged so a run can see it.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.d("ReviewManager", "review flow launched for " + activity.getPackageName() + " (nothing shown)");
        return Tasks.forResult(null);
    }
}
