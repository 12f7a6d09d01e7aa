/*
 * Wraps a native struct through a long handle, passing the handle and this object to pjsua2JNI on
 * every call. The public constructor allocates the struct natively and makes this wrapper its
 * owner. Each get/set pair reads or writes one int field of that struct. delete, called directly
 * or from finalize, frees the struct only when this wrapper owns it.
 */
package org.pjsip.pjsua2;

public class SmartZoomMeta {
  /**
   * True while this wrapper must free the native struct; delete clears it before freeing.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  /**
   * When cMemoryOwn is false, delete only forgets the handle and leaves the native struct
   * allocated.
   */
  protected SmartZoomMeta(long cPtr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  /**
   * A null wrapper yields handle 0.
   */
  protected static long getCPtr(SmartZoomMeta obj) {
    return obj == null ? 0L : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and ownership is cleared before the native delete, so repeated or concurrent
   * calls (including the one from finalize) free the struct at most once. The handle is zeroed
   * even for a non-owning wrapper.
   */
  public synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        pjsua2JNI.delete_SmartZoomMeta(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }

  public void setNum(int value) {
    pjsua2JNI.SmartZoomMeta_num_set(this.swigCPtr, this, value);
  }

  public int getNum() {
    return pjsua2JNI.SmartZoomMeta_num_get(this.swigCPtr, this);
  }

  public void setRh(int value) {
    pjsua2JNI.SmartZoomMeta_rh_set(this.swigCPtr, this, value);
  }

  public int getRh() {
    return pjsua2JNI.SmartZoomMeta_rh_get(this.swigCPtr, this);
  }

  public void setRw(int value) {
    pjsua2JNI.SmartZoomMeta_rw_set(this.swigCPtr, this, value);
  }

  public int getRw() {
    return pjsua2JNI.SmartZoomMeta_rw_get(this.swigCPtr, this);
  }

  public void setZx(int value) {
    pjsua2JNI.SmartZoomMeta_zx_set(this.swigCPtr, this, value);
  }

  public int getZx() {
    return pjsua2JNI.SmartZoomMeta_zx_get(this.swigCPtr, this);
  }

  public void setZy(int value) {
    pjsua2JNI.SmartZoomMeta_zy_set(this.swigCPtr, this, value);
  }

  public int getZy() {
    return pjsua2JNI.SmartZoomMeta_zy_get(this.swigCPtr, this);
  }

  public void setZh(int value) {
    pjsua2JNI.SmartZoomMeta_zh_set(this.swigCPtr, this, value);
  }

  public int getZh() {
    return pjsua2JNI.SmartZoomMeta_zh_get(this.swigCPtr, this);
  }

  public void setZw(int value) {
    pjsua2JNI.SmartZoomMeta_zw_set(this.swigCPtr, this, value);
  }

  public int getZw() {
    return pjsua2JNI.SmartZoomMeta_zw_get(this.swigCPtr, this);
  }

  public SmartZoomMeta() {
    this(pjsua2JNI.new_SmartZoomMeta(), true);
  }

}
