/*
 * Base for setup flows that hand out page models one at a time. The page being shown is stored
 * through setCurrentSetupPageModel. Subclasses switch on its page type to build the next page for
 * the primary button or for the secondary action. With no current page, getNextSetupPageModel
 * returns the flow's initial page. Help article URLs and video IDs come from the DeviceDescription
 * that DeviceSupport returns for getProductType, keyed by strings the subclass supplies.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torvilor.android.R;
import com.torvilor.android.automation.LocationInfo;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.DeviceSupport.DeviceDescription;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupHelpFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;

public abstract class SetupFlow {

    protected Resources resources;

    /**
     * Null until a page is set, and that null is what makes getNextSetupPageModel return the
     * initial page.
     */
    protected SetupPageModel currentSetupPageModel;

    protected SetupFlowHandler setupFlowHandler;

    protected SetupSessionModel setupSessionModel;

    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private boolean isIgnoreSetupFlowInStack;

    public SetupFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler setupFlowHandler) {
        this.resources = resources;
        this.setupSessionModel = setupSessionModel;
        this.setupFlowHandler = setupFlowHandler;
    }

    public SetupPageModel getNextSetupPageModel() {

        if (currentSetupPageModel == null) {
            return getInitialSetupPageModel();
        }

        // Once a page is current the base has no successor, so subclasses that call super after
        // their own switch get null for page types they don't handle.
        return null;
    }

    public abstract ProductType getProductType();

    public SetupPageModel getSecondaryActionSetupPageModel() {
        return null;
    }

    @NonNull
    protected abstract SetupPageModel getInitialSetupPageModel();

    /**
     * The default of null means no article, so getKbArticleURLForCurrentPage returns null unless a
     * subclass maps page types to keys.
     */
    protected String getKbArticleKey(SetupPageType setupPageType) {
        return null;
    }

    protected DeviceDescription getDeviceDescription() {
        // The description depends on getProductType, so flows returning different product types
        // get different article and video lookups.
        return DeviceSupport.getInstance().getDeviceDescription(getProductType());
    }

    /**
     * Function to obtain the knowledge base article URL.
     * Used by the help screens.
     * @return The URL to the knowledge base article.
     */
    @Nullable
    public final String getKbArticleURLForCurrentPage() {
        // Get the key for the Article
        String key = null;
        if (currentSetupPageModel != null) {
            key = getKbArticleKey(currentSetupPageModel.getSetupPageType());
        }

        if (key == null) {
            return null;
        }

        // Get the article URL for this product.
        DeviceDescription deviceDescription = getDeviceDescription();
        // A product without a description yields no URL even when a key exists.
        if (deviceDescription == null) {
            return null;
        }

        return deviceDescription.getKbArticleUrl(key);
    }

    /**
     * Gets the ID of a video for a specific key.
     * @param videoKey   The key of the video.
     * @return          The last path segment of the video URL.
     */
    protected String getVideoID(String videoKey) {
        if (videoKey == null) {
            return null;
        }
        final DeviceDescription deviceDescription = getDeviceDescription();
        if (deviceDescription == null) {
            return null;
        }
        final String videoURL = deviceDescription.getVideoURL(videoKey);
        if (videoURL == null) {
            return null;
        }
        // For example, a video URL whose path is /videos/abc123 gives abc123, and a URL with no
        // path segments gives null.
        return Uri.parse(videoURL).getLastPathSegment();
    }

    public final SetupPageModel getHelpSetupPageModel() {
        // The article URL may be null, in which case the help page is built with a null URL.
        return getHelpSetupPageModel(getKbArticleURLForCurrentPage());
    }

    public final SetupPageModel getHelpSetupPageModel(String kbArticleUrl) {
        // Built fresh on each call; it is not stored as the current page.
        return new SetupPageModel.Builder(SetupPageType.help, SetupHelpFragment.class)
                .setTitle(resources.getString(R.string.bs_fw_update_title_having_trouble))
                .setKbArticleUrl(kbArticleUrl)
                .create();
    }

    public void setCurrentSetupPageModel(SetupPageModel currentSetupPageModel) {
        this.currentSetupPageModel = currentSetupPageModel;
    }

    public SetupPageModel getCurrentSetupPageModel() {
        return currentSetupPageModel;
    }

    public SetupFlowHandler getFlowHandler() {
        return setupFlowHandler;
    }

    public LocationInfo getLocation() {
        return setupSessionModel.getSetupLocation();
    }

    public SetupSessionModel getSetupSessionModel() {
        return setupSessionModel;
    }

    public void setSetupSessionModel(SetupSessionModel setupSessionModel) {
        this.setupSessionModel = setupSessionModel;
    }

    /**
     * The default of null stands for flows with no payment flow type.
     */
    public Setup4Service.PAYMENT_FLOW_TYPE getServiceFlowType() {
        return null;
    }

    public boolean isIgnoreSetupFlowInStack() {
        return isIgnoreSetupFlowInStack;
    }

    public void setIgnoreSetupFlowInStack(boolean ignoreSetupFlowInStack) {
        isIgnoreSetupFlowInStack = ignoreSetupFlowInStack;
    }
}
