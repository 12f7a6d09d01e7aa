/*
 * Builds a setup page from one shared layout and fills it from setupPageModel, which is inherited
 * and must be set before onCreateView runs. Most setters show their view when the model value is
 * non-null, or the flag is true, and hide it with GONE otherwise. Subclasses keep this frame and
 * swap only the middle area through setMainContentView. Clicks on back, help, continue and the
 * secondary action all arrive in onClick. It first releases any YouTube player, then calls
 * overridable hooks that forward to setupFlow's flow handler.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torvilor.android.R;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

/**
 * Base class of the setup fragments with a "simple" structure: back and help buttons, title, description, tip,
 * continue button and secondary action, with an optional secondary image and YouTube video.
 */

public class SetupSimpleFragment extends SetupNewBaseFragment implements View.OnClickListener{

    private final static String TAG = SetupSimpleFragment.class.getName();

    private View mainView;
    private ArloButton btnContinue;
    private ArloTextView tvTitle;
    private ArloTextView tvDescription;
    private ArloTextView tvSecondaryAction;
    private ArloTextView tvTip;

    private ImageView ivBack;
    private ImageView ivHelp;
    private ImageView ivSecondaryImage;

    private FrameLayout youTubeLayout;
    private YouTubePlayer youTubePlayerControl;



    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so layout params on the layout's root are not
        // applied. The framework attaches the returned view.
        mainView = inflater.inflate(getLayoutResource(),null);

        tvTitle = (ArloTextView) mainView.findViewById(R.id.setup_text_title);
        tvTitle.setTypeface(AppTypeface.BOLD);
        tvDescription = (ArloTextView) mainView.findViewById(R.id.setup_text_description);
        btnContinue = (ArloButton) mainView.findViewById(R.id.setup_fragment_button_continue);
        // A subclass can replace this listener after super.onCreateView returns, as the space
        // selection page does; the continue click then no longer reaches onClick here.
        btnContinue.setOnClickListener(this);
        tvSecondaryAction = (ArloTextView) mainView.findViewById(R.id.setup_fragment_text_secondary_action);
        tvSecondaryAction.setTypeface(AppTypeface.MEDIUM);
        tvSecondaryAction.setOnClickListener(this);

        ivBack = (ImageView) mainView.findViewById(R.id.setup_image_back);
        ivHelp = (ImageView) mainView.findViewById(R.id.setup_image_help);
        ivSecondaryImage = (ImageView) mainView.findViewById(R.id.ivAdd);

        tvTip = (ArloTextView) mainView.findViewById(R.id.setup_tip);

        youTubeLayout = (FrameLayout) mainView.findViewById(R.id.setup_youtube_layout);

        // The model is applied only after every view is looked up, because each setter below
        // dereferences its view field.
        setTitle(setupPageModel.getTitle());
        setDescription(setupPageModel.getDescription());

        setButtonText(setupPageModel.getButtonText());

        setSecondaryActionText(setupPageModel.getSecondaryActionText());
        setBackVisibility(setupPageModel.isBackNavigationAvailable());

        setHelpVisibility(setupPageModel.isHelpVisible());

        setTipText(setupPageModel.getTipText());

        setSecondaryImage(setupPageModel.getSecondaryImageResourceId());

        // If the model has no video id, the YouTube container is hidden rather than left empty.
        setYouTubeContent(setupPageModel.getYouTubeID());

        return mainView;
    }

    @LayoutRes
    protected int getLayoutResource(){
        // A subclass overriding this must keep every view id looked up in onCreateView, or the
        // casts and setters there fail.
        return R.layout.setup_simple_fragment;
    }


    /**
     * Needs mainView from onCreateView. Any earlier content is removed, so a second call leaves
     * only the newest view, sized to fill the container.
     */
    protected void setMainContentView(View view) {

        ViewGroup container = (ViewGroup) mainView.findViewById(R.id.setup_fragment_main_content_container);

        container.removeAllViews();

        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * A null id hides the container. Otherwise a new player fragment replaces whatever is in the
     * container, and the player is initialized asynchronously; the container is made visible at
     * once, before initialization finishes.
     */
    protected void setYouTubeContent(String id) {

        if (id==null) {
            youTubeLayout.setVisibility(View.GONE);
            return;
        }

        YouTubePlayerSupportFragment youTubeFragment = YouTubePlayerSupportFragment.newInstance();
        getFragmentManager().beginTransaction().replace(youTubeLayout.getId(), youTubeFragment).commit();
        // The listener runs later, and id is captured from the enclosing call, so the video loaded
        // is the one passed to this call.
        youTubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {

                Log.d(TAG,"YouTube initialization success");

                // Kept so onClick can release the player; it stays null if initialization fails or
                // has not finished yet.
                youTubePlayerControl = youTubePlayer;

                youTubePlayer.loadVideo(id);
                youTubePlayer.setShowFullscreenButton(false);
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // Failure is only logged; the container stays visible.
                Log.e(TAG,"YouTube initialization failure: "+youTubeInitializationResult.name());
            }
        });

        youTubeLayout.setVisibility(View.VISIBLE);
    }


    /**
     * A null title hides the view, so its space in the layout collapses.
     */
    protected void setTitle(String text) {
        if (text!=null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(text);
        }
        else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    protected void setDescription(String text) {
        if (text!=null) {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(text);
        }
        else {
            tvDescription.setVisibility(View.GONE);
        }
    }

    /**
     * A null text hides the continue button; setNextButtonVisible can change this later.
     */
    private void setButtonText(String text) {
        if (text!=null) {
            btnContinue.setVisibility(View.VISIBLE);
            btnContinue.setText(text);
        }
        else {
            btnContinue.setVisibility(View.GONE);
        }
    }


    private void setSecondaryActionText(String text) {
        if (text!=null) {
            tvSecondaryAction.setVisibility(View.VISIBLE);
            tvSecondaryAction.setText(text);
        }
        else {
            tvSecondaryAction.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a color value, not a color resource id, as TextView.setTextColor(int) expects.
     */
    protected void setSecondaryActionTextColor(int color) {
        tvSecondaryAction.setTextColor(color);
    }


    /**
     * The click listener is attached only when the button is shown.
     */
    private void setBackVisibility(boolean visible) {
        if (visible) {
            ivBack.setVisibility(View.VISIBLE);
            ivBack.setOnClickListener(this);
        }
        else {
            ivBack.setVisibility(View.GONE);
        }
    }

    /**
     * Help shows only when the model allows it and the flow has a non-empty KB article URL for the
     * current page. For example, a true flag with an empty URL still hides it.
     */
    private void setHelpVisibility(boolean visible) {
        if (visible) {
            if (TextUtils.isEmpty(setupFlow.getKbArticleURLForCurrentPage())) {
                ivHelp.setVisibility(View.GONE);
            }
            else {
                ivHelp.setVisibility(View.VISIBLE);
                ivHelp.setOnClickListener(this);
            }
        }
        else {
            ivHelp.setVisibility(View.GONE);
        }
    }

    /**
     * Boxed so null can mean no image, which hides the view.
     */
    protected void setSecondaryImage(Integer resId) {
        if (resId != null) {
            ivSecondaryImage.setImageResource(resId);
            ivSecondaryImage.setVisibility(View.VISIBLE);
        }
        else {
            ivSecondaryImage.setVisibility(View.GONE);
        }
    }

    /**
     * A null text leaves the tip as inflated; the italic face is applied only when there is text.
     */
    private void setTipText(String text) {
        if (text != null) {
            tvTip.setVisibility(View.VISIBLE);
            tvTip.setTypeface(AppTypeface.ITALIC);
            tvTip.setText(text);
        }
    }


    @Override
    public void onClick(View view) {

        // Releases the player before any navigation, on every click routed here, including ids
        // that match no case.
        if (youTubePlayerControl != null) {
            youTubePlayerControl.release();
        }

        // Ids not listed are ignored after the release above.
        switch (view.getId()) {
            case R.id.setup_image_back:
                onBackClick();
                break;
            case R.id.setup_image_help:
                onHelpClick();
                break;
            case R.id.setup_fragment_button_continue:
                onNextClick();
                break;
            case R.id.setup_fragment_text_secondary_action:
                onSecondaryActionClick();
                break;
            default:
                break;
        }
    }

    protected void setNextButtonVisible(boolean visible) {
        btnContinue.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * A disabled button stays visible but ignores taps.
     */
    protected void setNextButtonEnabled(boolean enabled) {
        btnContinue.setEnabled(enabled);
    }

    /**
     * The default hooks below forward to the flow handler; subclasses override them to add checks.
     */
    protected void onNextClick() {

        setupFlow.getFlowHandler().onNext();
    }

    protected void onHelpClick(){

        setupFlow.getFlowHandler().onHelp();
    }

    protected void onSecondaryActionClick(){

        setupFlow.getFlowHandler().onSecondaryAction();

    }

    /**
     * Returns the same model this page was built from.
     */
    @Override
    public SetupPageModel getSetupPageModel() {
        return setupPageModel;
    }
}
