// Stand-in for Play In-App Review's flow token (app-store, plain).
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
