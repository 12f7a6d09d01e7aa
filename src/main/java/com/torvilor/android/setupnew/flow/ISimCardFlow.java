package com.torvilor.android.setupnew.flow;

/**
 * Flows that collect SIM card details; the outcome of submitting them is reported through the
 * callback.
 */
public interface ISimCardFlow {

    /**
     * Called when all data for Sim card were entered.
     *
     * @param iccid ICCID
     * @param imei IMEI
     * @param sku SKU
     * @param serialNo Seriennummer
     */
    void onSimCardDataEntered(String iccid, String imei, String sku, String serialNo, OperationCallback callback);


    /**
     * @return iccid
     */
    String getIccid();

    /**
     * @return imei
     */
    String getImei();

    /**
     * @return die Seriennummer
     */
    String getSerialNumber();

    /**
     *
     * @return sku
     */
    String getSku();
}
