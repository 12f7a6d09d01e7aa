/*
 * Contract for tabs that reload by refresh type and toggle filter mode.
 */
package com.torvilor.android.camera;

public interface IRefreshTab
{
    public void refresh(int refreshType);

    public void onFilterMode(boolean enabled);
}
