package com.obsalia.merge.love.story.makeover;

/**
 * Outcome of logoutByGoogle, reported once the Google client sign-out task settles.
 */
public interface LogoutListener {
    void onLogout();
    void onLogoutError(String error);
}
