package com.mivorio.dev763603.app852071;

/**
 * Styleable attribute arrays read by the app's custom views.
 */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /**
         * Read by AspectRatioImageView: 0 autoAdjust flags, 1 heightRatio, 2 referenceView,
         * 3 widthRatio (aapt orders the entries by attribute id, which keeps this order).
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
