/*
 * Shows a horizontal, scrollable row of night-light colour swatches backed by mColors, a list it
 * shares with NightLightColorPaletteAdapter. setColors replaces the whole list with rgb-mode
 * entries, and addColor puts a new colour at the front and drops the last one, so the count stays
 * fixed. Every list change or width change first makes the adapter recalculate sizes, then posts
 * the adapter refresh to the view's message queue. Swatch clicks reach the registered listener
 * only while the palette is active.
 */
package com.torvilor.android.babycam;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.torvilor.android.camera.CameraInfo;

import java.util.ArrayList;
import java.util.List;

public class ColorPalette extends RecyclerView {

    private static final String TAG = "ColorPalette";

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private ArrayList<ColorPaletteColor> mColors = new ArrayList<>();

    private NightLightColorPaletteAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private OnColorPaletteColorClickListener mListener;

    /**
     * When false, the palette still shows its colours but click events are dropped.
     */
    private boolean isActive = true;

    public ColorPalette(Context context) {
        super(context);
        init(context);
    }

    public ColorPalette(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    private void init(Context context) {

        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);

        mAdapter = new NightLightColorPaletteAdapter(mColors);
        mAdapter.setOnColorClickedListener(new NightLightColorPaletteAdapter.OnColorClickedListener() {
            @Override
            public void onColorClicked(ColorPaletteColor color) {
                if(mListener != null && isActive)
                    mListener.onColorPaletteColorClick(color);
            }
        });

        setAdapter(mAdapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only width changes resize swatches; a height-only change does nothing here.
        if(w != oldw) {
            mAdapter.setContainerWidth(w);
            notifyDataSetChanged();
        }
    }

    public void setColors(List<Integer> colorRgbs){
        mColors.clear();

        for(int rgb: colorRgbs){
            // Every entry set here is rgb mode, so none of them equals a temperature-mode colour
            // with the same parameter.
            mColors.add(new ColorPaletteColor(rgb, CameraInfo.NIGHTLIGHT_MODE.rgb));
        }

        notifyDataSetChanged();
    }

    public void setOnColorPaletteColorClickListener(OnColorPaletteColorClickListener listener){
        mListener = listener;
    }

    private void notifyDataSetChanged() {
        // Sizes are recalculated right away, while the adapter refresh runs later on the UI
        // thread's message queue.
        mAdapter.recalculateSizes();
        post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    public void addColor(ColorPaletteColor color){
        // An empty palette ignores additions, so setColors must run first.
        if(mColors.isEmpty()) return;

        // A colour with the same mode and parameter is ignored and the order stays unchanged.
        if(hasColor(color)) return;

        //not using remove because it removes first occurrence found by equals method
        mColors.remove(mColors.size() - 1);

        // The size stays constant: [A, B, C] plus D becomes [D, A, B].
        mColors.add(0, color);
        notifyDataSetChanged();
    }

    private boolean hasColor(ColorPaletteColor newColor){
        for(ColorPaletteColor color: mColors){
            if(color.equals(newColor)) return true;
        }

        return false;
    }

    public ColorPaletteColor getColor(int index){
        // An index at or past the end returns null; a negative index still throws from get.
        if(mColors.size() > index) return mColors.get(index);
        else return null;
    }

    public List<Integer> getColorValues(){
        List<Integer> result = new ArrayList<>();

        for(ColorPaletteColor c: mColors){
            // Values go through getColor, so temperature entries come back as converted RGB ints.
            result.add(c.getColor());
        }

        return result;
    }
}
