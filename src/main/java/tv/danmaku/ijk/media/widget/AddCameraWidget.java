/*
 * Builds a white card with an add-device button and a header bar along its top. The constructor
 * reads the device class from AppSingleton and adds an offline header bar with its sensors and
 * state indicator hidden. It then inflates the marketing layout, which holds the button, and sets
 * padding for the current orientation. A button click logs an analytics event and then calls the
 * registered listener, if there is one. The size methods keep the area below the header bar at
 * 16:9.
 */
package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvilor.android.R;
import com.torvilor.android.communication.IHttpResponse;
import com.torvilor.android.communication.VuezoneHttpRequest;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.BlockableScrollView;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.BaseDeviceWidget;

@SuppressLint("ViewConstructor")
public class AddCameraWidget extends BaseDeviceWidget{
    /**
     * Id given to the header bar so that layout rules can refer to it; setupWidget's BELOW and
     * CENTER_IN_PARENT rules read it back through headerBar.getId().
     */
    static int HEADER_BAR_ID = 9999;
    private static final String TAG_LOG = AddCameraWidget.class.getName();

    public static AsyncTask<VuezoneHttpRequest,Void,IHttpResponse> billingTask = null;
    ImageView imageview_camera;
    private OnAddDeviceButtonClickListener mListener;

    BlockableScrollView parentScrollView;
    ArloButton tvPurchaseCameras;
    int margin_size_px;

    /**
     * Text sizes in sp; the constructor lowers TINY from 13 to 12 on non-tablets.
     */
    int TEXTSIZE_TINY = 13;
    int TEXTSIZE_SMALL = 14;
    int TEXTSIZE_MEDIUM = 18;
    int TEXTSIZE_LARGE = 22;
    Context mContext;
    AddCameraWidgetType type;
    boolean isTablet;
    boolean is7Inch;
    HeaderBar headerBar;

    public enum AddCameraWidgetType{
        maxCameras,
        upgradePlan,
        purchaseCamera,
        howtoSyncACamera
    }

    public interface OnAddDeviceButtonClickListener {
        void onAddDeviceButtonClick();
    }

    public AddCameraWidget(Context context, AddCameraWidgetType type) {
        super(context);
        mContext = context;
        this.type = type;
        AppSingleton appSingleton = AppSingleton.getInstance();
        isTablet = appSingleton.isTablet();
        is7Inch = appSingleton.is7Inch();
        if (!isTablet)TEXTSIZE_TINY = 12;


        setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        // The header bar is created with no device and marked offline, so it only serves as a
        // title strip; its height is the base class's barHeight.
        headerBar = new HeaderBar(null, context, false);
        headerBar.setOnline(false);
        headerBar.layoutSensors.setVisibility(View.GONE);
        headerBar.viewStateIndicator.setVisibility(View.GONE);
        RelativeLayout.LayoutParams paramsHeader = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        paramsHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerBar.setLayoutParams(paramsHeader);
        headerBar.setId(HEADER_BAR_ID);
        this.addView(headerBar);

        // Must run after the header bar is created, because setupWidget reads its id and calls its
        // setters.
        setupWidget();
        // Applies the starting padding from the current configuration, since no orientation change
        // has arrived yet.
        onOrientationChanged(getResources().getConfiguration().orientation);
    }

    private void setupWidget() {

        View vlayoutControls = LayoutInflater.from(mContext).inflate(R.layout.marketing_widget, null);
        RelativeLayout lInternal = (RelativeLayout) vlayoutControls.findViewById(R.id.linear_layout_marketing_widget_enclosure);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, HEADER_BAR_ID);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvPurchaseCameras = (ArloButton) vlayoutControls.findViewById(R.id.tvPurchaseCameras_small);
        imageview_camera = (ImageView) vlayoutControls.findViewById(R.id.imageview_camera);
        imageview_camera.setVisibility(GONE);
        addView(vlayoutControls);
        // The cast needs lInternal's parent in the marketing layout to be a RelativeLayout, or it
        // throws ClassCastException.
        RelativeLayout.LayoutParams lInternalParam = (RelativeLayout.LayoutParams) lInternal.getLayoutParams();
        lInternalParam.addRule(RelativeLayout.BELOW, headerBar.getId());
        lInternalParam.addRule(RelativeLayout.CENTER_IN_PARENT, headerBar.getId());
        // 100 dp is converted to pixels for the current screen density.
        lInternalParam.bottomMargin = AppSingleton.getInstance().getPixelsForDp(100);
        lInternal.setLayoutParams(lInternalParam);
        getResources();
        type = AddCameraWidgetType.purchaseCamera;


        headerBar.setTextViewCameraName("");
        headerBar.setBackgroundColor(Color.WHITE);

        tvPurchaseCameras.setText(getResources().getString(R.string.system_setup_activity_add_device));
        this.setBackgroundColor(Color.WHITE);
        imageview_camera.setVisibility(VISIBLE);
        tvPurchaseCameras.setVisibility(View.VISIBLE);
        // A click always sends the "Devices"/"AddDevice" event, and it reaches a caller only when
        // a listener has been set.
        tvPurchaseCameras.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices","AddDevice",null);
                if(mListener!=null)
                {
                    mListener.onAddDeviceButtonClick();
                }
            }
        });
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // In landscape, the base class's widgetMargin pads all four sides; in portrait there is no
        // padding.
        margin_size_px = newOrientation == Configuration.ORIENTATION_LANDSCAPE ? widgetMargin : 0;
        this.setPadding(margin_size_px, margin_size_px, margin_size_px, margin_size_px);
    }

    public void setParentScrollView(BlockableScrollView parentScrollView) {
        this.parentScrollView = parentScrollView;
    }
    /**
     * Each call replaces the previous listener; passing null leaves clicks only logging the event.
     */
    public void setOnAddDeviceButtonClickListener(OnAddDeviceButtonClickListener listener){
        mListener = listener;
    }
    @Override
    protected int getWidthForHeight(int newHeight) {
        // The header height is removed before applying 16:9; e.g. height 300 with barHeight 48
        // gives 252*16/9 = 448, with integer division truncating.
        return (newHeight - barHeight)*16/9;
    }

    @Override
    protected int getHeightForWidth(int newWidth) {
        // Inverse of getWidthForHeight; e.g. width 448 gives 448*9/16 = 252, plus barHeight 48 =
        // 300.
        return newWidth*9/16 + barHeight;
    }

}
