/*
 * Builds the pages of a baby-camera tutorial for a ViewPager, one page per BabyCamTutorialItem
 * handed in through setItems. instantiateItem inflates each item's layout, fills in its title,
 * description and image, and gives the first page either a video drawn into a TextureView or a
 * mock settings list. After the first layout pass it moves the page's pointer overlay onto the
 * item's anchor rectangle and places the tutorial text beside it, correcting for the status bar
 * and the screen edges. The close button forwards to the listener's onActionCancel. destroyItem
 * removes the same view that instantiateItem returned as the page key.
 */
package com.torvilor.android.educational;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.EntryItemSwitch;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SeparatorItem;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BabyCamTutorialPagerAdapter extends PagerAdapter {
    private final String TAG = BabyCamTutorialPagerAdapter.class.getName();
    /**
     * Used for inflation and resources, and cast to Activity when the status-bar height is
     * measured; with any other Context that cast throws and the height stays 0.
     */
    private Context context;
    /**
     * Page order follows list order; the list is kept by reference, so setItems must be called
     * before the pager asks for the count.
     */
    private List<BabyCamTutorialItem> babyTutorialItem;
    /**
     * Optional; only the close button on a page reports through it, and it is null-checked at
     * click time.
     */
    private OnEducationalDialogActionListener onEducationalDialogActionListener;

    public BabyCamTutorialPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * No notifyDataSetChanged call is made here, so replacing the list after the adapter is
     * attached only shows once the pager is notified.
     */
    public void setItems(List<BabyCamTutorialItem> babyTutorialItem) {
        this.babyTutorialItem = babyTutorialItem;
    }

    public List<BabyCamTutorialItem> getItems() {
        return babyTutorialItem;
    }

    @Override
    public int getCount() {
        return babyTutorialItem.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so a plain
        // identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BabyCamTutorialItem babyCamTutorialItem = babyTutorialItem.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the container's layout params are applied, then
        // added once by hand.
        ViewGroup layout = (ViewGroup) inflater.inflate(babyCamTutorialItem.layoutId, container, false);
        container.addView(layout);

        // Orientation is read once, when the page is built; it picks the timer's pointer graphic
        // and which side of the pointer the timer text goes on.
        boolean isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        final View viewToMove = layout.findViewById(R.id.top_layer);
        // Timer items get a pointer graphic added into the top layer: a right-pointing one in
        // landscape and a small left-pointing one in portrait.
        if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCTimer) {
            final int pointerLayout = isLandscape ? R.layout.pointer_right : R.layout.pointer_left_small;
            View pointerView = (View) inflater.inflate(pointerLayout, null);
            ((ViewGroup) viewToMove).addView(pointerView);
        }

        final View viewText = layout.findViewById(R.id.bbc_tutorial_text);

        ArloTextView tutorialTitleTextView = (ArloTextView) layout.findViewById(R.id.tutorial_title);
        if (tutorialTitleTextView != null) {
            tutorialTitleTextView.setText(babyCamTutorialItem.title);
        }

        ArloTextView tutorialDescriptionTextView = (ArloTextView) layout.findViewById(R.id.tutorial_description);
        if (tutorialDescriptionTextView != null) {
            tutorialDescriptionTextView.setText(babyCamTutorialItem.description);
        }

        ImageView imageView = (ImageView) layout.findViewById(R.id.bbc_tutorial_image);
        if (imageView != null) {
        // On 7-inch and tablet devices the settings image gets a fixed 300 by 450 dp size; every
        // other image keeps its XML size.
        if ((AppSingleton.getInstance().is7Inch() || AppSingleton.getInstance().isTablet()) && babyCamTutorialItem.imageResourceId == R.drawable.ic_bbc_settings) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PixelUtil.dpToPx(context, 300), PixelUtil.dpToPx(context, 450));
            imageView.setLayoutParams(lp);
        }
        imageView.setImageResource(babyCamTutorialItem.imageResourceId);
        // Only the always-listen icon is tinted green; every other image has any color filter
        // removed.
        if (babyCamTutorialItem.imageResourceId == R.drawable.ic_devices_alwayslisten_on) {
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.arlo_green));
        } else {
            imageView.clearColorFilter();
        }
        }

        // Only the first page gets the video or the mock settings list; later pages show just
        // their image and text.
        if (position == 0) {
            final TextureView videoTextureView = (TextureView) layout.findViewById(R.id.videoview);
            if (videoTextureView != null) {
                try {
                    if (imageView != null) {
                        // The image is hidden while the video is used and is made visible again
                        // only if installing the listener throws.
                        imageView.setVisibility(View.GONE);
                    }
                    // Builds an android.resource URI from the app's package name, with a fixed
                    // numeric id appended to the path.
                    final String uri = "android.resource://" + context.getPackageName() + "/2131689480";
                    // The player and its Surface live in this listener, so each page's texture
                    // owns its own player. It is created when the texture becomes available and
                    // released when the texture is destroyed.
                    videoTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        MediaPlayer mediaPlayer;
                        Surface playerSurface;

                        // prepare runs synchronously on the calling thread. Any failure is only
                        // printed, and playback does not start.
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                            Surface s = new Surface(surface);
                            playerSurface = s;
                            try {
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(context, Uri.parse(uri));
                                mediaPlayer.setSurface(s);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                        }

                        // stop is wrapped separately so that release of both the player and the
                        // Surface in finally still runs if stop throws. Returning true lets the
                        // TextureView release the SurfaceTexture itself.
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            try {
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                if (playerSurface != null) {
                                    playerSurface.release();
                                    playerSurface = null;
                                }
                            }
                            return true;
                        }

                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred playing tutorial movie:", e);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (layout.findViewById(R.id.tutorial_listview) != null) {
                Resources resources = layout.getContext().getResources();

                View threeActionBarView = layout.findViewById(R.id.tutorial_three_action_bar);
                // Back and title labels for the bar; the third slot is null.
                String[] btnTexts = {resources.getString(R.string.activity_back),
                        resources.getString(R.string.camera_settings_label_title), null};

                new ThreeActionsBar().setup(threeActionBarView, btnTexts, null, null);

                // Rows in order: name with an arrow, two switches shown on, status light showing
                // the upper-cased "on" text with an arrow, then a separator.
                ArrayList<Item> items = new ArrayList<Item>();

                EntryItem entryItemName = new EntryItem(layout.getContext().getString(R.string.base_station_settings_label_name),
                        layout.getContext().getString(R.string.bbc_tour_default_name));
                entryItemName.setArrowVisible(true);
                items.add(entryItemName);

                EntryItemSwitch entryItemSwitchOnOff = new EntryItemSwitch(layout.getContext().getString(R.string.camera_settings_label_onoff), null);
                entryItemSwitchOnOff.setSwitchOn(true);
                items.add(entryItemSwitchOnOff);

                EntryItemSwitch entryItemSwitchSplash = new EntryItemSwitch(layout.getContext().getString(R.string.bbc_tour_splash_pg_title), null);
                entryItemSwitchSplash.setSwitchOn(true);
                items.add(entryItemSwitchSplash);

                EntryItem entryItemStatusLight = new EntryItem(layout.getContext().getString(R.string.camera_settings_label_status_light),
                        layout.getContext().getString(R.string.status_label_on).toUpperCase());
                entryItemStatusLight.setArrowVisible(true);
                items.add(entryItemStatusLight);

                items.add(new SeparatorItem());

                ListView listView = (ListView) layout.findViewById(R.id.tutorial_listview);
                EntryAdapter entryAdapter = new EntryAdapter(layout.getContext(), items);
                listView.setAdapter(entryAdapter);
            }
        }

        // An anchor of -10000 on either axis means the item has no target, and the page is left
        // where XML put it. Positioning waits for a global layout pass so that getWidth and
        // getHeight return measured sizes.
        if (viewToMove != null && babyCamTutorialItem.anchorX != -10000 && babyCamTutorialItem.anchorY != -10000) {
            final boolean isLandscapeFinal = isLandscape;
            viewToMove.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the placement runs only once; later layout passes do not
                    // move the views again.
                    viewToMove.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // The top of the window's visible frame is subtracted from every anchor Y
                    // before the pointer and text are placed.
                    int statusBarHeight = 0;
                    try {
                        Rect rectangle = new Rect();
                        Window window = ((Activity) context).getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                        statusBarHeight = rectangle.top;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Example for the air-sensors timeline: with anchorX 500, anchorWidth 100 and
                    // a pointer 80 wide, x is 520, so the right edges line up. With anchorY 300,
                    // anchorHeight 50, a pointer 60 high and a status bar of 24, y is 300 + 50 -
                    // 30 - 24 = 296, which puts the pointer's middle on the anchor's bottom edge.
                    // The halving is integer division.
                    final float x;
                    final float y;
                    if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline) {
                        x = babyCamTutorialItem.anchorX + babyCamTutorialItem.anchorWidth - viewToMove.getWidth();
                        y = (babyCamTutorialItem.anchorY + babyCamTutorialItem.anchorHeight - viewToMove.getHeight() / 2 - statusBarHeight);
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAddSound) {
                        // Centers the pointer horizontally on the anchor, shifted 10 dp right, and
                        // lines up its bottom with the anchor's bottom.
                        x = babyCamTutorialItem.anchorX + babyCamTutorialItem.anchorWidth / 2 - viewToMove.getWidth() / 2 + PixelUtil.dpToPx(AppSingleton.getInstance(), 10);
                        y = babyCamTutorialItem.anchorY + babyCamTutorialItem.anchorHeight - viewToMove.getHeight() - statusBarHeight;
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCLocalMode) {
                        // Local mode lines up the left edges and the bottom edges.
                        x = babyCamTutorialItem.anchorX;
                        y = babyCamTutorialItem.anchorY + babyCamTutorialItem.anchorHeight - viewToMove.getHeight() - statusBarHeight;
                    } else {
                        // Every other type puts the pointer's top-left corner at the anchor's
                        // top-left corner.
                        x = babyCamTutorialItem.anchorX;
                        y = babyCamTutorialItem.anchorY - statusBarHeight;
                    }
                    viewToMove.setX(x);
                    viewToMove.setY(y);

                    // The text starts at its current on-screen spot; types not listed below keep
                    // that spot.
                    int[] locations = new int[2];
                    viewText.getLocationOnScreen(locations);
                    float xText = locations[0];
                    float yText = locations[1] - statusBarHeight;
                    // The negative yOffset lifts the text 25 dp; xOffset is the 10 dp gap between
                    // the pointer and the text.
                    float yOffset = PixelUtil.dpToPx(AppSingleton.getInstance(), -25);
                    float xOffset = PixelUtil.dpToPx(AppSingleton.getInstance(), 10);


                    //Settings, Music Player, Air sensors, Air sensors timeline
                    if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCSettings ||
                            babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCMusicPlayer ||
                            babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensors ||
                            babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline) {
                        // The text goes left of the pointer and below it, lifted by 25 dp.
                        // Example: with x 520, text width 300 and xOffset 20 px, xText is 200.
                        xText = x - viewText.getWidth() - xOffset;
                        yText = y + viewToMove.getHeight() + yOffset;
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAlwaysListening ||
                            babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCNightLight) {
                        // The text goes right of the pointer, at the same height rule.
                        xText = x + viewToMove.getWidth() + xOffset;
                        yText = y + viewToMove.getHeight() + yOffset;
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCPlaylist) {
                        // Playlist text is centered on the pointer's left edge and sits directly
                        // below the pointer, with no offset.
                        xText = x - viewText.getWidth() / 2;
                        yText = y + viewToMove.getHeight();
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCTimer) {
                        // The side follows the pointer graphic chosen earlier from the
                        // orientation.
                        xText = isLandscapeFinal ?
                                x + viewToMove.getWidth() + xOffset : x - viewText.getWidth() - xOffset;
                        yText = y + viewToMove.getHeight() + yOffset;
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAddSound) {
                        xText = x - viewText.getWidth() - xOffset;
                        yText = y + yOffset;
                    } else if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCLocalMode) {
                        xText = x + viewToMove.getWidth() + xOffset;
                        yText = y + viewToMove.getHeight() + 2 * yOffset;
                    }

                    // Uses the system display metrics, so this is the full device width, not the
                    // window width.
                    int deviceWidth = (int) Resources.getSystem().getDisplayMetrics().widthPixels;

                    // Left overflow, only for the listed types: the text is narrowed by the
                    // overflow, moved to xOffset, and dropped one pointer height, or two for the
                    // timeline. Example: xText -40 with width 300 gives width 260 and xText 20.
                    // Other types are left overflowing.
                    if (xText < 0) {
                        if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCMusicPlayer ||
                                babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensors ||
                                babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCPlaylist ||
                                babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline) {
                            viewText.setLayoutParams(new RelativeLayout.LayoutParams(viewText.getWidth() + (int) xText, ViewGroup.LayoutParams.WRAP_CONTENT));
                            xText = xOffset;
                            if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAirSensorsTimeline) {
                                yText += 2.f * viewToMove.getHeight();
                            } else {
                                yText += viewToMove.getHeight();
                            }
                        }
                    } else if (xText + viewText.getWidth() > deviceWidth) {
                        int extra = (int) (xText + viewText.getWidth() - deviceWidth);


                        if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCNightLight ||
                                babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCLocalMode ||
                                babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAlwaysListening) {

                            // The new RelativeLayout params carry no rules or margins, so any the
                            // text had from XML are dropped.
                            viewText.setLayoutParams(new RelativeLayout.LayoutParams(viewText.getWidth() - extra, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // After narrowing, each type is also pushed right by its own multiple
                            // of xOffset: 8, 10 or 12.
                            if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCNightLight) {
                                xText += 8 * xOffset;
                            }
                            if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCLocalMode) {
                                xText += 10 * xOffset;
                            }
                            if (babyCamTutorialItem.type == EducationalLayerItem.EducationalLayerItemType.BBCAlwaysListening) {
                                xText += 12 * xOffset;
                                // Always-listening text also moves down by half the pointer height
                                // plus twice xOffset, with xOffset reused here as a vertical
                                // amount.
                                yText += viewToMove.getHeight() / 2 + 2 * xOffset;
                            }
                        }
                    }
                    viewText.setX(xText);
                    viewText.setY(yText);
                }
            });
        }

        ImageView mCloseBtn = (ImageView) layout.findViewById(R.id.close);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onEducationalDialogActionListener != null) {
                        onEducationalDialogActionListener.onActionCancel();
                    }
                }
            });
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes exactly the root view that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Defers to PagerAdapter, which gives no title.
        return super.getPageTitle(position);
    }

    /**
     * Only the close buttons on pages use this listener.
     */
    public void setOnEducationalDialogActionListener(OnEducationalDialogActionListener onEducationalDialogActionListener) {
        this.onEducationalDialogActionListener = onEducationalDialogActionListener;
    }

}
