/*
 * Stand-in for the SIP SDK's video view (com.portsip.PortSIPVideoRenderer): a plain SurfaceView
 * that layouts can name and that PortSipSdk takes as a video window. No video engine runs here, so
 * it never draws a frame; it only keeps the scaling type and whether it was released.
 */
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PortSIPVideoRenderer extends SurfaceView {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_BALANCED
    }

    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;
    private boolean released = false;

    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public ScalingType getScalingType() {
        return scalingType;
    }

    /** No frame was ever drawn, so there is nothing to clear. */
    public void clearImage() {
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
