/*
 * Base for the account-creation screens. A subclass supplies the layout and title. The inflated
 * layout gets a touch listener on every non-text view that hides the soft keyboard on a single
 * tap. onStart pushes the title and the back-navigation setting to the host activity. All host
 * access goes through getBaseCreateAccountActivity.
 */
package com.torvilor.android.setupnew.createaccount;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base class for all Create Account fragments.
 */
public abstract class BaseCreateAccountFragment extends Fragment {

    @LayoutRes
    abstract int getLayoutResource();

    @NonNull
    abstract String getTitle();

    /**
     * The value is handed to the host activity in onStart.
     */
    protected boolean isBackNavigationEnabled() {
        return true;
    }

    /**
     * Returns null when not attached or when the host is some other Activity type.
     */
    protected BaseCreateAccountFragmentsActivity getBaseCreateAccountActivity() {
        if (getActivity() != null && getActivity() instanceof BaseCreateAccountFragmentsActivity) {
            return ((BaseCreateAccountFragmentsActivity)getActivity()) ;
        } else {
            return null;
        }
    }

    private final GestureDetector mSingleTapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            getBaseCreateAccountActivity().hideSoftKeyboard();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    });

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      Bundle savedInstanceState) {
        View createAccountView = inflater.inflate(getLayoutResource(), null );
        setupUI(createAccountView);

        return createAccountView;
    }


    @Override
    public void onStart() {
        super.onStart();
        getBaseCreateAccountActivity().setTitle(getTitle());
        getBaseCreateAccountActivity().setBackNavigationEnabled(isBackNavigationEnabled());
    }

    public void setupUI(View view) {
        // Any TextView, which includes EditText and Button, keeps its own touch handling, so
        // typing and button presses are not swallowed.
        if (!(view instanceof EditText) && !(view instanceof Button) && !(view instanceof TextView)) {
            // The event counts as consumed only when the detector takes it and the view is not
            // clickable, so clickable containers still receive their own clicks.
            view.setOnTouchListener((v, event) -> mSingleTapGestureDetector.onTouchEvent(event) && !v.isClickable());
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses through the whole view tree, so a tap anywhere in the layout reaches a
            // listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }
}
