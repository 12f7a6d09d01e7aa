// Stand-in for AutoLabelUI's AutoLabelUISettings (com.dpizarro.autolabel.library): how the labels
// of an AutoLabelUI look.
package com.dpizarro.autolabel.library;

/**
 * Only three settings exist here, while the library's builder also sets things such as a label
 * limit and the cross icon.
 */
public class AutoLabelUISettings {

    final int backgroundResource;
    final int textColor;
    final boolean labelsSensitive;

    private AutoLabelUISettings(Builder builder) {
        backgroundResource = builder.mBackgroundResource;
        textColor = builder.mTextColor;
        labelsSensitive = builder.mLabelsSensitive;
    }

    public static class Builder {

        private int mBackgroundResource;
        private int mTextColor = 0xff000000;
        private boolean mLabelsSensitive;

        public Builder withBackgroundResource(int backgroundResource) {
            mBackgroundResource = backgroundResource;
            return this;
        }

        public Builder withTextColor(int textColor) {
            mTextColor = textColor;
            return this;
        }

        public Builder withLabelsSensitive(boolean labelsSensitive) {
            mLabelsSensitive = labelsSensitive;
            return this;
        }

        public AutoLabelUISettings build() {
            return new AutoLabelUISettings(this);
        }
    }
}
