/*
 * An immutable set of control flags and settings, filled only through the generated all-arguments
 * constructor. Lombok takes the parameter order from the field order below. Inserting or moving a
 * field therefore changes every constructor call that builds one.
 */
package com.ralronia.aegis.core.metadata;

import com.ralronia.PlaybackInfo.QualityTrackLabels;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Which controls the player shows and how they behave; skipDuration is in milliseconds.
 */
@AllArgsConstructor
public final class PlayerControls {
    public final String primaryColor;
    public final boolean showTimeText;
    public final boolean showPlayPauseBtn;
    public final boolean showProgressBar;
    public final boolean showSpeedControl;
    public final boolean showQualityControl;
    public final boolean showCaptionsControl;
    public final boolean enableCaptionSearch;
    public final boolean showFullScreen;
    public final boolean showVolume;
    public final boolean showForward;
    public final boolean showBackward;
    public final boolean hideControlsOnPause;
    public final boolean enableLockControls;
    public final boolean enableDoubleTapSkip;
    public final boolean enableAutoResumeLocal;
    public final boolean confirmBeforeAutoResume;
    public final boolean showSaveOffline;
    /**
     * In milliseconds, so 10000 is a ten-second skip.
     */
    public final int skipDuration;
    public final boolean showReplayAtEnd;
    public final boolean showScrubbingPreview;
    public final boolean enableChapters;
    public final boolean enablePiP;
    public final boolean enableChromecast;
    public final boolean showCastWhenDeviceReady;
    public final boolean conserveQualityAcrossSession;
    public final boolean conserveSpeedAcrossSession;
    public final boolean conserveSelectedCaptionLanguage;
    public final boolean showClearStorageOption;
    /**
     * A raw list whose element type is not fixed here.
     */
    @SuppressWarnings("rawtypes")
    public final ArrayList collapseInSettings;
    public final List<Double> playbackSpeedOptions;
    public final QualityTrackLabels qualityTrackLabels;
    /**
     * Caption styling travels with the controls rather than with each caption.
     */
    public final CaptionStyle captionStyle;
}
