/*
 * Stand-in for the listener of the pattern lock library com.andrognito.patternlockview, which no
 * registry here serves; see PatternLockView.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    /** A finger went down on the view and a new pattern begins. */
    void onStarted();

    /** A dot was added; the list holds the pattern so far. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted; the list holds the whole pattern, in the order drawn. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** clearPattern removed the pattern. */
    void onCleared();
}
