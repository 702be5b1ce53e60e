package com.obsalia.merge.love.story.makeover;

/**
 * Outcome of loginByGoogle; the error is an exception string or a short message.
 */
public interface LoginListener {
    void onLogin();
    void onLoginError(String error);
}
