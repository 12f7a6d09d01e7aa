/*
 * Builds one ViewPager page per DayRecordingItem: a padded FrameLayout wrapping an audio or video
 * RecordingViewLayout, and for those types an IjkPlayerController whose play click creates a
 * player session the first time it is used. Each created page is stored in mapInstantiatedViews
 * under its position as a string. The orientation, fullscreen and active-page helpers loop over
 * that map, and the current-page helpers look up the pager's current item in it. destroyItem
 * releases the layout and removes the entry. currentId is read by instantiateItem and written by
 * setActivePageById, so a page built after the active id is chosen still starts active.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvilor.android.R;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.library.OnCloseClickListener;
import com.torvilor.android.recordings.DayRecordingItem;
import com.torvilor.android.stream.audio.AudioStreamManager;
import com.torvilor.android.stream.base.BasePlayerSession;
import com.torvilor.android.widget.RecordActionBar;

import java.util.ArrayList;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IjkPlayerSession;

public class RecordingViewPagerAdapter extends PagerAdapter implements IjkPlayerController.IjkPlayerControllerActionListener {

    public static final String TAG = "RecordingViewPagerAdapter";

    private ArrayList<DayRecordingItem> listRecordings;
    private Context mContext;
    private RecordingViewPager pager;
    private OnCloseClickListener mOnCloseClickListener;
    private RecordActionBar.OnActionButtonClickListener mOnActionButtonClickListener;

    /**
     * Keys are decimal position strings such as "0" or "1". Entries are added in instantiateItem
     * and removed in destroyItem, so the map only holds pages the pager currently keeps alive.
     */
    private HashMap<String, FrameLayout> mapInstantiatedViews = new HashMap<>();

    private boolean isFullscreen = false;
    /**
     * Stays -1 until setActivePageById runs, so no position matches and no page starts active
     * before then.
     */
    Integer currentId = -1;

    public RecordingViewPagerAdapter(Context context, ArrayList<DayRecordingItem> listRecordings, RecordingViewPager pager) {
        super();
        this.mContext = context;
        this.pager = pager;
        // The list is copied, so later changes to the caller's list do not change getCount or the
        // items shown here.
        this.listRecordings = new ArrayList<DayRecordingItem>(listRecordings);
    }

    @Override
    public int getCount() {
        return listRecordings.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the FrameLayout itself as the page key, so the key and the view
        // are the same object.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout layout = new FrameLayout(mContext);

        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewPager.LayoutParams.MATCH_PARENT;
        params.width = ViewPager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        // The horizontal padding is added only outside fullscreen.
        // callOnOrientationChangeForChilds applies the same rule again to pages that already
        // exist.
        if(!isFullscreen) {
            int padding = (int) mContext.getResources().getDimensionPixelSize(R.dimen.padding_page_viewpager);
            layout.setPadding(padding, 0, padding, 0);
        }
        layout.setLayoutParams(params);

        RecordingViewLayout recordingViewLayout;

        DayRecordingItem singleDayRecordingItem = listRecordings.get(position);
        // An audio item gets an AudioRecordingViewLayout and every other type gets a
        // VideoRecordingViewLayout. In both cases the position string becomes the layout's id.
        if(singleDayRecordingItem.getType() == DayRecordingItem.RECORDING_TYPE.audio) {
            recordingViewLayout = new AudioRecordingViewLayout(mContext, listRecordings.get(position), String.valueOf(position));
        } else {
            recordingViewLayout = new VideoRecordingViewLayout(mContext, listRecordings.get(position), String.valueOf(position));
        }

        recordingViewLayout.setParentPager(pager);

        //try create controller for the layout
        final DayRecordingItem item = listRecordings.get(position);
        // Only video and audio items get a controller. Pages of other types have no controller,
        // which is why isCurrentVideoPreparing checks getController for null.
        if (item.getType() == DayRecordingItem.RECORDING_TYPE.video || item.getType() == DayRecordingItem.RECORDING_TYPE.audio) {
            IjkPlayerController controller = new IjkPlayerController(recordingViewLayout, false, false);
            controller.setId(String.valueOf(position));
            controller.setCameraInfo(DeviceUtils.getInstance().getCamera(listRecordings.get(position).getDeviceId()));
            controller.setActionListener(this);
            controller.setOnVideoPlayerControlClickListener(new IjkPlayerController.OnVideoPlayerControlClickListener() {
                @Override
                public void onVideoPlayerPlayClicked(@NonNull IjkPlayerController controller) {
                    // The session is built only on the first play click, from the item's presigned
                    // content URL. Later clicks reuse that session and call start on it again.
                    if (controller.getSession() == null) {
                        IjkPlayerSession session;
                        session = new IjkPlayerSession(((DayRecordingItem)listRecordings.get(position)).getPresignedContentUrl(), true);
                        session.addListener(new IjkPlayerSession.OnPlayerSessionChangeListener() {
                                                @Override
                                                public void onPlayerSessionStateChanged(BasePlayerSession playerSession, BasePlayerSession.State playerState) {
                                                    // Shared audio streaming is suspended while this
                                                    // session is preparing or playing, and resumed in
                                                    // any other state and on error.
                                                    AudioStreamManager.getInstance().setSuspended(playerState == BasePlayerSession.State.PLAYING || playerState == BasePlayerSession.State.PREPARING);
                                                }

                                                @Override
                                                public void onPlayerSessionBufferingUpdate(BasePlayerSession playerSession, boolean isBuffering) {

                                                }

                                                @Override
                                                public void onPlayerSessionError(BasePlayerSession playerSession, @NonNull com.torvilor.android.stream.error.Error error) {
                                                    AudioStreamManager.getInstance().setSuspended(false);
                                                }
                                            }
                        );
                        controller.setSession(session);
                    }
                    controller.getSession().start();
                }

                @Override
                public void onVideoPlayerPauseClicked(@NonNull IjkPlayerController controller) {
                    if(controller.getSession() != null )
                        ((IjkPlayerSession)controller.getSession()).pause();
                }
            });
            recordingViewLayout.setController(controller);
        }

        if(mOnCloseClickListener != null)
            recordingViewLayout.setOnCloseClickListener(mOnCloseClickListener);

        if(mOnActionButtonClickListener != null)
            recordingViewLayout.setOnActionButtonController(mOnActionButtonClickListener);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params2.gravity = Gravity.CENTER;
        layout.addView(recordingViewLayout, params2);
        // The page frame is inserted at index 0 of the container.
        container.addView(layout, 0);

        // Fullscreen state and the current orientation are applied once the layout is attached, so
        // a new page matches pages that already exist.
        recordingViewLayout.setFullscreen(isFullscreen);
        recordingViewLayout.onOrientationChanged( mContext.getResources().getConfiguration().orientation );

        // The page is registered under the same position key that the lookups by
        // pager.getCurrentItem() use.
        mapInstantiatedViews.put(String.valueOf(position), layout);

        // Example: if setActivePageById(3) ran before page 3 existed, currentId is 3, so page 3
        // starts active when it is created.
        synchronized (currentId) {
            if (currentId.equals(position))
                recordingViewLayout.setActive(true);
        }

        return layout;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View)object ;
        container.removeView(view);
        ViewGroup parent = (ViewGroup) view;
        // Each frame has one child, added at index 0 in instantiateItem, and that child is the
        // recording layout.
        RecordingViewLayout recordingViewLayout = (RecordingViewLayout) parent.getChildAt(0) ;
        recordingViewLayout.release();
        // The entry is removed by the layout's id, not by position. This works because the id was
        // created as String.valueOf(position), the same string used as the map key.
        mapInstantiatedViews.remove(recordingViewLayout.getStringId());
    }

    public HashMap<String, FrameLayout> getmapInstantiatedViews() {
        return mapInstantiatedViews;
    }


    /**
     * newConfig is an orientation value that is passed on to each page. The padding is 0 in
     * fullscreen, otherwise it is the pager page dimension.
     */
    public void callOnOrientationChangeForChilds(int newConfig){

        int padding = 0;
        if(!isFullscreen) {
            padding = (int) mContext.getResources().getDimensionPixelSize(R.dimen.padding_page_viewpager);
        }

        //on orientation change, update padding and notify every instantiated page
        for(FrameLayout frame : mapInstantiatedViews.values()) {
            RecordingViewLayout rec = (RecordingViewLayout) frame.getChildAt(0);
            frame.setPadding(padding, 0, padding, 0);
            rec.onOrientationChanged(newConfig);
        }
    }

    public void setFullscreen(boolean fs) {
        // Pages created later read this flag in instantiateItem. Frame padding is not changed
        // here; it changes on the next orientation callback or when a page is rebuilt.
        isFullscreen = fs;

        for(FrameLayout layout : mapInstantiatedViews.values()){
            ((RecordingViewLayout) layout.getChildAt(0)).setFullscreen(fs);
            layout.requestLayout();
        }
    }

    @Override
    public void onFullscreenRequest(boolean isfullscreen, String id) {

        // The request is handled only when the context implements the action listener; otherwise
        // it is ignored. The page is found by the controller id, which is the position string,
        // then the request is forwarded to the context.
        if(mContext instanceof IjkPlayerController.IjkPlayerControllerActionListener){
            //update current view layout
            RecordingViewLayout recordingViewLayout = (RecordingViewLayout) mapInstantiatedViews.get(id).getChildAt(0);

            if(recordingViewLayout != null) {
                recordingViewLayout.setFullscreen(isfullscreen);
            }

            ((IjkPlayerController.IjkPlayerControllerActionListener)mContext).onFullscreenRequest(isfullscreen,id);
        }
    }

    @Override
    public void onPTTRequest(boolean isUserPressingPtt, String id) {
    }

    @Override
    public void onVideoSizeChanged(String id, int width, int height) {
    }

    //marks the page with the given id as active and all other pages as inactive
    public void setActivePageById(int id){
        // The id is stored so that pages created later can compare against it. Ids are compared as
        // strings, so id 2 matches the layout whose id is "2". The loop stops at the first frame
        // that has no child, and frames after it are left unchanged.
        synchronized (currentId) {
            currentId = id;
        }

        for (FrameLayout layout : mapInstantiatedViews.values()) {
            RecordingViewLayout parent = (RecordingViewLayout) layout.getChildAt(0);
            if( parent!=null ) {
                if (parent.getStringId().equals(String.valueOf(id))) {
                    parent.setActive(true);
                } else {
                    parent.setActive(false);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Only sets the current page active. Unlike setActivePageById, it does not deactivate the
     * other pages.
     */
    public void updateCurrentPage(){
        int currentPagerPosition = pager.getCurrentItem();
        FrameLayout layout = mapInstantiatedViews.get(String.valueOf(currentPagerPosition));
        if(layout != null){
            RecordingViewLayout rec = (RecordingViewLayout)layout.getChildAt(0);
            if(rec != null) {
                rec.setActive(true);
            }
        }
    }

    public void pausePlayback() {
        int currentPagerPosition = pager.getCurrentItem();
        FrameLayout layout = mapInstantiatedViews.get(String.valueOf(currentPagerPosition));
        if(layout != null){
            RecordingViewLayout rec = (RecordingViewLayout)layout.getChildAt(0);
            if(rec != null) {
                rec.pausePlayback();
            }
        }
    }

    /**
     * Returns null when the pager's current position has no instantiated page in the map.
     */
    public RecordingViewLayout getCurrentRecordingViewLayout(){
        int currentPagerPosition = pager.getCurrentItem();
        FrameLayout layout = mapInstantiatedViews.get(String.valueOf(currentPagerPosition));
        if(layout != null){
            RecordingViewLayout rec = (RecordingViewLayout)layout.getChildAt(0);
            if(rec != null) {
                return rec;
            }
        }
        return null;
    }

    /**
     * True only when the current page has a controller that reports playing. It is false when
     * there is no page or no controller.
     */
    public boolean isCurrentVideoPreparing(){
        RecordingViewLayout rec = getCurrentRecordingViewLayout();
        if(rec !=null
                && rec.getController() != null
                && rec.getController().isPlaying())
            return true;

        return false;
    }

    public void releaseCurrentVideo(){
        RecordingViewLayout rec = getCurrentRecordingViewLayout();
        if(rec !=null)
            rec.release();
    }

    /**
     * Only video layouts can create a last image, so on an audio page this does nothing.
     */
    public void createLastImageForRecording() {
        int currentPagerPosition = pager.getCurrentItem();
        FrameLayout layout = mapInstantiatedViews.get(String.valueOf(currentPagerPosition));
        if(layout != null){
            RecordingViewLayout rec = (RecordingViewLayout) layout.getChildAt(0);
            if(rec != null && rec instanceof VideoRecordingViewLayout) {
                ((VideoRecordingViewLayout) rec).createLastImageForRecording();
            }
        }
    }

    /**
     * A position at or beyond getCount returns null instead of reaching the list.
     */
    public DayRecordingItem getDayRecordingItem( int position ){
        if(position >= getCount() ){
            return null;
        }

        return listRecordings.get(position);
    }

    /**
     * Listeners are attached only in instantiateItem. Pages that already exist keep whatever was
     * set when they were built, so set listeners before the pages are created.
     */
    public void setOnCloseClickListener(OnCloseClickListener onCloseClickListener) {
        this.mOnCloseClickListener = onCloseClickListener;
    }

    public void setOnActionButtonClickListener(RecordActionBar.OnActionButtonClickListener onActionButtonClickListener) {
        this.mOnActionButtonClickListener = onActionButtonClickListener;
    }

}
