package net.garbenia.jade;

/**
 * Makes every read that was given this controller read again.
 */
public interface InvalidateController {
    void invalidate();
}
