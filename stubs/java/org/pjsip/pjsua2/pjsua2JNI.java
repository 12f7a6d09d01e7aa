/*
 * Stand-in for the pjsua2 SIP library (native libpjsua2, not loadable here): the native entry points.
 * Only the SmartZoomMeta ones the in-tree SmartZoomMeta calls are here, as plain Java: each
 * "native object" is an int array (num, rh, rw, zx, zy, zh, zw) found by its handle.
 */
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class pjsua2JNI {

    private static final int NUM = 0, RH = 1, RW = 2, ZX = 3, ZY = 4, ZH = 5, ZW = 6;

    private static final Map<Long, int[]> SMART_ZOOM_METAS = new HashMap<>();
    private static long nextHandle = 1;

    public static synchronized long new_SmartZoomMeta() {
        long handle = nextHandle++;
        SMART_ZOOM_METAS.put(handle, new int[7]);
        return handle;
    }

    public static synchronized void delete_SmartZoomMeta(long jarg1) {
        SMART_ZOOM_METAS.remove(jarg1);
    }

    public static void SmartZoomMeta_num_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, NUM, jarg2); }
    public static int SmartZoomMeta_num_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, NUM); }
    public static void SmartZoomMeta_rh_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, RH, jarg2); }
    public static int SmartZoomMeta_rh_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, RH); }
    public static void SmartZoomMeta_rw_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, RW, jarg2); }
    public static int SmartZoomMeta_rw_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, RW); }
    public static void SmartZoomMeta_zx_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, ZX, jarg2); }
    public static int SmartZoomMeta_zx_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, ZX); }
    public static void SmartZoomMeta_zy_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, ZY, jarg2); }
    public static int SmartZoomMeta_zy_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, ZY); }
    public static void SmartZoomMeta_zh_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, ZH, jarg2); }
    public static int SmartZoomMeta_zh_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, ZH); }
    public static void SmartZoomMeta_zw_set(long jarg1, SmartZoomMeta jarg1_, int jarg2) { set(jarg1, ZW, jarg2); }
    public static int SmartZoomMeta_zw_get(long jarg1, SmartZoomMeta jarg1_) { return get(jarg1, ZW); }

    /**
     * A deleted or null handle is a crash in the native library; here it is an exception.
     */
    private static synchronized int[] meta(long handle) {
        int[] meta = SMART_ZOOM_METAS.get(handle);
        if (meta == null) {
            throw new IllegalStateException("SmartZoomMeta handle " + handle + " is not allocated");
        }
        return meta;
    }

    private static synchronized void set(long handle, int index, int value) {
        meta(handle)[index] = value;
    }

    private static synchronized int get(long handle, int index) {
        return meta(handle)[index];
    }
}
