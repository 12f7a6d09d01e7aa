/*
 * Dialog that lists the cameras passed in its arguments and reports which one the user picks.
 * onCreate copies the serialized camera list into cameraList. onViewCreated turns each camera, in
 * order, into an entry row whose id is the camera's device id. A row click maps that id back to
 * the matching CameraInfo and passes it to the listener. The back icon calls onBackClick. Without
 * a listener, clicks have no effect. onResume sizes the window to a fixed share of the display.
 */
package com.torvilor.android.settings.arlosmart;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.widget.AutoHeightListView;

import java.util.ArrayList;

public class ArloSmartSelectCameraDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = "ArloSmartSelectCameraDialogFragment";

    private OnArloSmartSelectCameraDialogListener onActionListener;

    private ImageView ivBack;
    private AutoHeightListView listView;
    private EntryAdapter adapter = null;
    /**
     * Filled once in onCreate, and used to build the rows and to resolve a clicked row back to its
     * camera.
     */
    private ArrayList<CameraInfo> cameraList = new ArrayList<>();
    /**
     * Backing list of the adapter; each row's id is the device id of the camera it came from.
     */
    private ArrayList<Item> items = new ArrayList<>();

    public static ArloSmartSelectCameraDialogFragment newInstance(Bundle bundle) {
        ArloSmartSelectCameraDialogFragment fragment = new ArloSmartSelectCameraDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Unchecked cast of the serialized extra; if the extra is missing, the list stays
            // empty and the dialog shows no rows.
            ArrayList<CameraInfo> cameraItems = (ArrayList<CameraInfo>) getArguments()
                    .getSerializable("com.torvilor.android.ARLO_SMART_CAMERA_ITEMS_LIST");
            if (cameraItems != null) {
                cameraList.addAll(cameraItems);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_arlo_smart_select_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivBack = view.findViewById(R.id.arlo_smart_select_camera_image_back);
        listView = view.findViewById(R.id.arlo_smart_select_camera_listview);
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);

        // The adapter is bound to items before the rows are added, so notifyDataSetChanged below
        // makes them appear.
        adapter = new EntryAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        ivBack.setOnClickListener(this);

        if (!cameraList.isEmpty()) {
            for (CameraInfo camera : cameraList) {
                EntryItem item = new EntryItem(camera.getDeviceName(), null);
                item.setCustomLayout(true);
                item.setCustomLayoutResource(R.layout.settings_arlo_smart_select_camera_item);
                // The device id stored on the row lets onItemClick find the camera again without
                // relying on list positions.
                item.setId(camera.getDeviceId());
                item.setText(camera.getDeviceName());
                items.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Takes 92% of the display width and 90% of its height, truncated; for example, 1080 x
        // 1920 gives 993 x 1728.
        int width = (int) (size.x * 0.92);
        int height = (int) (size.y * 0.9);
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onResume();
    }

    public void setOnArloSmartSelectCameraListener(OnArloSmartSelectCameraDialogListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is handled, and only when a listener is set.
        if (view.getId() == R.id.arlo_smart_select_camera_image_back
                && onActionListener != null) {
            onActionListener.onBackClick(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onActionListener != null) {
            // The clicked position indexes items. Its device id is matched against cameraList, the
            // first matching camera is reported, and if no camera matches, nothing is reported.
            String cameraId = ((EntryItem)items.get(position)).getId();
            for (CameraInfo camera: cameraList) {
                if (camera.getDeviceId().equals(cameraId)) {
                    onActionListener.onCameraClick(this, camera);
                    break;
                }
            }
        }
    }
}
