package com.evsania.kayaahmet.sarkilar;

/**
 * Hands on the styleable arrays that aapt generates, under the names the views use.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    static final class Styleable {
        // Index order: adjust flags, heightRatio, targetViewId, widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
