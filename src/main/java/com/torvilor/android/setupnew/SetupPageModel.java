/*
 * Holds the settings of one setup page as a serializable value, built only through the nested
 * Builder because the constructor is private. A caller creates a Builder with the page type and
 * fragment class, chains setters that each return the same builder, then calls create(), which
 * copies every builder field into a new model. The model has getters and no setters. The builder's
 * defaults therefore decide what an unset option means: text and boxed resource ids stay null,
 * help is hidden, back navigation and back stack are on, and the display timeout is
 * PAGE_DISPLAY_TIMEOUT.
 */
package com.torvilor.android.setupnew;

import android.os.Bundle;

import com.torvilor.android.setupnew.args.SetupFlowArgs;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupNewBaseFragment;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;

import java.io.Serializable;

public class SetupPageModel implements Serializable {

    /**
     * Default used by both the builder and the model's field initializer; a page keeps it unless
     * setPageDisplayTimeout is called.
     */
    public static final int PAGE_DISPLAY_TIMEOUT = 4000; //default value
    ////region Attributes
    private SetupPageType setupPageType;
    private String title;
    private String description;
    /**
     * Boxed types let null mean that no image, animation or speed was set, so a caller that
     * unboxes one of these without a null check would throw.
     */
    private Integer imageResourceId;
    private Integer animationResourceId;
    private String buttonText;
    private String secondaryActionText;
    private String tipText;
    private boolean isHelpVisible;
    private boolean isBackNavigationAvailable;
    private SetupAnimationPosition setupAnimationPosition;
    private Float animationSpeed;
    private boolean goNextOnTimeout;
    private boolean clearStackTop;
    private Class<? extends SetupNewBaseFragment> fragmentKlass;
    /**
     * The constructor overwrites these initializers with the builder's values, so the defaults
     * that take effect are the ones declared in Builder.
     */
    private int pageDisplayTimeoutCustom = PAGE_DISPLAY_TIMEOUT;
    private Integer secondaryImageResourceId = null;
    private String kbArticleUrl = null;
    private SetupFlowArgs setupFlowArgs;
    private String youTubeID = null;
    private boolean addToBackStack = true;
    /**
     * A Bundle is not Serializable, so the extras are not written out with the model.
     */
    private transient Bundle extras;

    //endregion

    ////region Construction
    private SetupPageModel(Builder builder) {
        // Copies field by field. The extras Bundle is assigned by reference, so changes made to
        // that Bundle after create() show through getExtras(). After Java deserialization extras
        // is null because the field is transient.
        setupPageType = builder.setupPageType;
        fragmentKlass = builder.fragmentKlass;
        title = builder.title;
        description = builder.description;
        imageResourceId = builder.imageResourceId;
        animationResourceId = builder.animationResourceId;
        buttonText = builder.buttonText;
        secondaryActionText = builder.secondaryActionText;
        tipText = builder.tipText;
        isHelpVisible = builder.isHelpVisible;
        isBackNavigationAvailable = builder.isBackNavigationAvailable;
        setupAnimationPosition = builder.setupAnimationPosition;
        animationSpeed = builder.animationSpeed;
        goNextOnTimeout = builder.goNextOnTimeout;
        clearStackTop = builder.clearStackTop;
        pageDisplayTimeoutCustom = builder.pageDisplayTimeout;
        secondaryImageResourceId = builder.secondaryImageResourceId;
        kbArticleUrl = builder.kbArticleUrl;
        setupFlowArgs = builder.setupFlowArgs;
        youTubeID = builder.youTubeID;
        addToBackStack = builder.addToBackStack;
        extras = builder.extras;
    }
    //endregion

    ////region Getters
    public SetupPageType getSetupPageType() {
        return setupPageType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Integer getImageResourceId() {
        return imageResourceId;
    }

    public Integer getAnimationResourceId() {
        return animationResourceId;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getSecondaryActionText() {
        return secondaryActionText;
    }

    public String getTipText() {
        return tipText;
    }

    public boolean isHelpVisible() {
        return isHelpVisible;
    }

    public boolean isBackNavigationAvailable() {
        return isBackNavigationAvailable;
    }

    public SetupAnimationPosition getAnimationPosition() {
        return setupAnimationPosition;
    }

    public Float getAnimationSpeed() {
        return animationSpeed;
    }

    public boolean isGoNextOnTimeout() {
        return goNextOnTimeout;
    }

    public boolean isClearStackTop() {
        return clearStackTop;
    }

    public Class<? extends SetupNewBaseFragment> getFragmentKlass() {
        return fragmentKlass;
    }

    /**
     * Uses the enum constant's name as the tag, so two pages of the same type get the same tag. A
     * model built with a null page type throws NullPointerException here.
     */
    public String getTag() {
        return setupPageType.name();
    }

    public int getPageDisplayTimeoutCustom() {
        return pageDisplayTimeoutCustom;
    }

    public Integer getSecondaryImageResourceId() {
        return secondaryImageResourceId;
    }

    public String getKbArticleUrl() {
        return kbArticleUrl;
    }

    public String getYouTubeID() {
        return youTubeID;
    }

    /**
     * Returns true unless setAddToBackStack(false) was called on the builder.
     */
    public boolean addToBackStack() {
        return addToBackStack;
    }

    public SetupFlowArgs getSetupFlowArgs() {
        return setupFlowArgs;
    }

    public Bundle getExtras() {
        return extras;
    }
    //endregion

    /**
     * Handles param creation.
     */
    public static class Builder {

        /**
         * Final and set only by the constructor, so every model built from this builder has the
         * type and fragment class given at construction; null is not rejected.
         */
        private final SetupPageType setupPageType;
        private final Class<? extends SetupNewBaseFragment> fragmentKlass;
        private String title;
        private String description;
        private Integer imageResourceId;
        private Integer animationResourceId;
        private String buttonText;
        private String secondaryActionText;
        private String tipText;
        /**
         * Builder defaults: help hidden, back navigation allowed, no automatic advance on timeout,
         * stack top not cleared, page added to the back stack.
         */
        private boolean isHelpVisible = false;
        private boolean isBackNavigationAvailable = true;
        private SetupAnimationPosition setupAnimationPosition;
        private Float animationSpeed;
        private boolean goNextOnTimeout = false;
        private boolean clearStackTop = false;
        private int pageDisplayTimeout = PAGE_DISPLAY_TIMEOUT;
        private Integer secondaryImageResourceId = null;
        private String kbArticleUrl = null;
        private String youTubeID = null;
        private boolean addToBackStack = true;
        private SetupFlowArgs setupFlowArgs;
        private Bundle extras;

        /**
         * Takes the two values every page needs. All other options may be set in any order, and a
         * later call to the same setter replaces the earlier value.
         */
        public Builder(SetupPageType setupPageType, Class<? extends SetupNewBaseFragment> fragmentKlass) {
            this.setupPageType = setupPageType;
            this.fragmentKlass = fragmentKlass;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImageResourceId(Integer imageResourceId) {
            this.imageResourceId = imageResourceId;
            return this;
        }

        public Builder setAnimationResourceId(Integer animationResourceId) {
            this.animationResourceId = animationResourceId;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setSecondaryActionText(String secondaryActionText) {
            this.secondaryActionText = secondaryActionText;
            return this;
        }

        public Builder setTipText(String tipText) {
            this.tipText = tipText;
            return this;
        }

        public Builder setHelpVisible(boolean helpVisible) {
            this.isHelpVisible = helpVisible;
            return this;
        }

        public Builder setBackNavigationAvailable(boolean backNavigationAvailable) {
            this.isBackNavigationAvailable = backNavigationAvailable;
            return this;
        }

        public Builder setAnimationPosition(SetupAnimationPosition setupAnimationPosition) {
            this.setupAnimationPosition = setupAnimationPosition;
            return this;
        }

        public Builder setAnimationSpeed(Float animationSpeed) {
            this.animationSpeed = animationSpeed;
            return this;
        }

        public Builder setGoNextOnTimeout(boolean goNextOnTimeout) {
            this.goNextOnTimeout = goNextOnTimeout;
            return this;
        }

        public Builder setClearStackTop(boolean clearStackTop) {
            this.clearStackTop = clearStackTop;
            return this;
        }

        /**
         * Stored as given with no range check, so zero or a negative value reaches the model
         * unchanged.
         */
        public Builder setPageDisplayTimeout(int pageDisplayTimeout) {
            this.pageDisplayTimeout = pageDisplayTimeout;
            return this;
        }

        public Builder setSecondaryImageResourceId(Integer secondaryImageResourceId) {
            this.secondaryImageResourceId = secondaryImageResourceId;
            return this;
        }

        public Builder setKbArticleUrl(String kbArticleUrl) {
            this.kbArticleUrl = kbArticleUrl;
            return this;
        }

        public Builder setSetupFlowArgs(SetupFlowArgs setupFlowArgs) {
            this.setupFlowArgs = setupFlowArgs;
            return this;
        }

        public Builder setAddToBackStack(boolean addToBackStack) {
            this.addToBackStack = addToBackStack;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setYouTubeID(String youTubeID) {
            this.youTubeID = youTubeID;
            return this;
        }

        /**
         * Each call builds a new model from the builder's current state, so one builder can
         * produce several models. Later setter calls do not reach models made earlier, except
         * through a shared extras Bundle.
         */
        public SetupPageModel create() {
            return new SetupPageModel(this);
        }
    }
}
