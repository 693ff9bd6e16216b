/*
 * Groups the playback buttons of two alternative control bars and one overlay image, so callers
 * set icons, listeners, enabled state and visibility once instead of once per bar. The constructor
 * looks up each button inside whichever bar view was supplied. Every setter then applies to the
 * matching button in each bar and skips any that is null. setLandscapeMode swaps which bar is
 * shown: landscape shows the secondary bar and the overlay, and portrait shows the primary bar and
 * hides the other two.
 */
package com.cydedex.ui.media.view;

import android.view.View;
import android.widget.ImageView;

import com.cydedex.R;

public class PlayerControls {

    private View primaryView;
    private View secondaryView;

    private ImageView playButton;
    private ImageView shareButton;
    private ImageView saveButton;
    private ImageView fullscreenButton;

    private ImageView videoPlayButton;
    private ImageView videoAudioButton;
    private ImageView videoSaveButton;
    private ImageView overlayButton;

    /**
     * Either bar may be null, which leaves its buttons null and makes every later call on them do
     * nothing; overlay is cast directly, so it must be an ImageView or null, or the cast throws
     * ClassCastException.
     */
    public PlayerControls(View primaryView, View secondaryView, View overlay) {
        this.primaryView = primaryView;
        playButton = this.primaryView != null ? (ImageView) this.primaryView.findViewById(R.id.item_play) : null;
        shareButton = this.primaryView != null ? (ImageView) this.primaryView.findViewById(R.id.item_share) : null;
        saveButton = this.primaryView != null ? (ImageView) this.primaryView.findViewById(R.id.item_save) : null;
        fullscreenButton = this.primaryView != null ? (ImageView) this.primaryView.findViewById(R.id.item_fullscreen) : null;

        this.secondaryView = secondaryView;
        videoPlayButton = this.secondaryView != null ? (ImageView) this.secondaryView.findViewById(R.id.video_btn_play) : null;
        videoAudioButton = this.secondaryView != null ? (ImageView) this.secondaryView.findViewById(R.id.video_btn_audio) : null;
        videoSaveButton = this.secondaryView != null ? (ImageView) this.secondaryView.findViewById(R.id.video_btn_save) : null;
        overlayButton = (ImageView) overlay;
    }

    /**
     * Both play buttons get the same drawable, which keeps the two bars in step whichever one is
     * visible.
     */
    public void setPlayIcon(int resId) {
        if (playButton != null) {
            playButton.setImageResource(resId);
        }
        if (videoPlayButton != null) {
            videoPlayButton.setImageResource(resId);
        }
    }

    public void setPlayClickListener(View.OnClickListener listener) {
        if (playButton != null) {
            playButton.setOnClickListener(listener);
        }
        if (videoPlayButton != null) {
            videoPlayButton.setOnClickListener(listener);
        }
    }

    /**
     * The primary bar's share button and the secondary bar's audio button receive the same
     * listener.
     */
    public void setShareClickListener(View.OnClickListener listener) {
        if (shareButton != null) {
            shareButton.setOnClickListener(listener);
        }
        if (videoAudioButton != null) {
            videoAudioButton.setOnClickListener(listener);
        }
    }

    public void setSaveClickListener(View.OnClickListener listener) {
        if (saveButton != null) {
            saveButton.setOnClickListener(listener);
        }
        if (videoSaveButton != null) {
            videoSaveButton.setOnClickListener(listener);
        }
    }

    /**
     * The overlay image shares the fullscreen listener, so a tap on it in landscape acts like the
     * fullscreen button.
     */
    public void setFullscreenClickListener(View.OnClickListener listener) {
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(listener);
        }
        if (overlayButton != null) {
            overlayButton.setOnClickListener(listener);
        }
    }

    /**
     * Both save buttons are enabled or disabled together.
     */
    public void setSaveEnabled(boolean enable) {
        if (saveButton != null) {
            saveButton.setEnabled(enable);
        }
        if (videoSaveButton != null) {
            videoSaveButton.setEnabled(enable);
        }
    }

    /**
     * Only the primary bar's fullscreen button is affected; the overlay keeps whatever visibility
     * setLandscapeMode gave it.
     */
    public void setFullscreenVisibility(int visibility) {
        if (fullscreenButton != null) {
            fullscreenButton.setVisibility(visibility);
        }
    }

    /**
     * Each of the three views is switched on its own, so a null bar does not stop the others from
     * changing.
     */
    public void setLandscapeMode(boolean isLandscape) {
        if (isLandscape) {
            if (primaryView != null) {
                primaryView.setVisibility(View.GONE);
            }
            if (secondaryView != null) {
                secondaryView.setVisibility(View.VISIBLE);
            }
            if (overlayButton != null) {
                overlayButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (primaryView != null) {
                primaryView.setVisibility(View.VISIBLE);
            }
            if (secondaryView != null) {
                secondaryView.setVisibility(View.GONE);
            }
            if (overlayButton != null) {
                overlayButton.setVisibility(View.GONE);
            }
        }
    }
}
