/*
 * A horizontal RecyclerView listing recently used night-light colors through
 * NightLightColorPaletteAdapter, which shares the mColors list and is told the view width so it
 * can size its items. setColors replaces the list with RGB-mode entries, addColor rotates a new
 * color to the front, and item clicks reach the listener only while the palette is active. Each
 * content or width change goes through notifyDataSetChanged, which recalculates the adapter sizes
 * at once and posts the refresh.
 */
package com.torvilor.android.babycam;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.torvilor.android.camera.CameraInfo;

import java.util.ArrayList;

/**
 * NightLightPalette.class.
 * Control that is used to show latest used colors with night light
 *
 */
public class NightLightPalette extends RecyclerView {

    /**
     * The same list instance is handed to the adapter, so it is edited in place and never
     * reassigned.
     */
    private ArrayList<NightLightPaletteColor> mColors = new ArrayList<>();
    private OnNightLightPaletteColorClickListener mListener;
    private NightLightColorPaletteAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private boolean isActive = true;

    public NightLightPalette(Context context) {
        super(context);
        init(context);
    }

    public NightLightPalette(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    private void init(Context context) {
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);
        mAdapter = new NightLightColorPaletteAdapter(mColors);
        mAdapter.setOnColorClickedListener(new NightLightColorPaletteAdapter.OnColorClickedListener() {
            @Override
            public void onColorClicked(NightLightPaletteColor color) {
                if (mListener != null && isActive) {
                    mListener.onNightLightPaletteColorClick(color);
                }
            }
        });
        setAdapter(mAdapter);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //Recalculate view holder sizes when view width changes
        if (w != oldw) {
            mAdapter.setContainerWidth(w);
            notifyDataSetChanged();
        }
    }

    public void setColors(ArrayList<Integer> colors) {
        mColors.clear();
        for (int i : colors) {
            mColors.add(new NightLightPaletteColor(i, CameraInfo.NIGHTLIGHT_MODE.rgb));
        }
        notifyDataSetChanged();
    }

    public void setOnNightLightPaletteColorClickListener(OnNightLightPaletteColorClickListener listener) {
        mListener = listener;
    }

    /**
     * Sizes are recalculated at once, but the adapter notification is posted to the view's message
     * queue, so it runs after the current callback, such as onSizeChanged, returns.
     */
    private void notifyDataSetChanged() {
        mAdapter.recalculateSizes();
        post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    // Puts the color first and drops the last one, if the palette is not empty and does not have the color yet
    public void addColor(NightLightPaletteColor newColor) {
        // The palette keeps its length, so adding drops the oldest entry. An empty palette ignores
        // new colors, and a color already present by equals keeps its place.
        if (!mColors.isEmpty() && !hasColor(newColor)) {
            mColors.remove(mColors.size() - 1);
            mColors.add(0, newColor);
            notifyDataSetChanged();
        }
    }

    private boolean hasColor(NightLightPaletteColor newColor) {
        boolean hasColor = false;
        for (NightLightPaletteColor color : mColors) {
            if (color.equals(newColor)) {
                hasColor = true;
                break;
            }
        }
        return hasColor;
    }

    /**
     * Returns null when index is at or past the end of the list.
     */
    public NightLightPaletteColor getColor(int index) {
        return mColors.size() > index ? mColors.get(index) : null;
    }

}
