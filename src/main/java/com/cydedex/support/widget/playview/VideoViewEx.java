package com.cydedex.support.widget.playview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView for the clip, alarm and edit screens. Callers reach its MediaPlayer through the
 * VideoView field, so it adds no state of its own.
 */
public class VideoViewEx extends VideoView {

	public VideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
