package com.torvilor.android.utils;

import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses one feature entry from a server response. The static map holds the descriptors for the
 * known feature types.
 */
public class AccountFeatureDescriptor implements IServerResponseParser {
    public static final String TAG = AccountFeatureDescriptor.class.getName();

    //Well known feature types we handle ourselves
    public enum FEATURE_TYPE{
        analytics, geofencing
    }
    /**
     * Shared by the whole app. setMapFeatures replaces it as a whole.
     */
    static private HashMap<FEATURE_TYPE, AccountFeatureDescriptor> mapFeatures = new HashMap<>();
    private String                                featureTypeString;
    private FEATURE_TYPE                          featureType;
    private boolean                               display = false;
    private String                                platform;
    private String                                featureResource;
    private ArrayList<Integer>                    listVersions = new ArrayList<>();

    @Override
    public void parseJsonResponseObject(JSONObject jsonObject) {

        try {

            //parse Platform
            if (jsonObject.has( "platform" ))
                platform = jsonObject.getString( "platform" );

            //parse FeatureType
            if (jsonObject.has( "feature" ))
            {
                featureTypeString = jsonObject.getString( "feature" );
                // An unknown feature name leaves featureType unchanged (null on a new object). The
                // raw name stays readable through getFeatureTypeString.
                try{featureType = FEATURE_TYPE.valueOf(featureTypeString);}
                catch(Exception e){
                    Log.e( TAG, "Exception when trying to parse String value of FEATURE_TYPE" );
                    e.printStackTrace();
                }
            }

            //parse Display
            display = jsonObject.optBoolean("display");

            //parse FeatureResource
            if (jsonObject.has( "featureResource" ))
                featureResource = jsonObject.getString( "featureResource" );

            //parse Versions
            if (jsonObject.has( "versions" ))
            {
                JSONArray arrayVersions = jsonObject.getJSONArray( "versions" );
                // Versions are replaced, not appended, and only when the key is present.
                listVersions.clear();
                if (arrayVersions.length() > 0)
                    for (int verNumber = 0 ; verNumber < arrayVersions.length() ; verNumber++)
                        listVersions.add( arrayVersions.getInt( verNumber ) );
            }

        } catch ( Exception e ) {
            Log.e( TAG, "Exception when parsing FeatureDescriptor" );
            e.printStackTrace();
        }
    }

    @Override
    public void parseJsonResponseArray(JSONArray jsonArray) {
        // Array input is only logged; no state changes.
        Log.e(TAG, "FeatureDescriptor doesn't support array parser." );
    }

    /**
     * If the feature is not known to the application, developer should use this to obtain the feature string
     * @return feature type as string
     */
    public String getFeatureTypeString()
    {
        return featureTypeString;
    }

    public FEATURE_TYPE getFeatureType()
    {
        return featureType;
    }

    public boolean isDisplay()
    {
        return display;
    }

    /**
     * The featureResource is the resource to perform operations on and obtain additional information from for this feature.
     * @return resource name for the feature
     */
    public String getFeatureResource()
    {
        return featureResource;
    }

    public static HashMap<FEATURE_TYPE, AccountFeatureDescriptor> getMapFeatures()
    {
        return mapFeatures;
    }

    public static void setMapFeatures(HashMap<FEATURE_TYPE, AccountFeatureDescriptor> mapFeatures)
    {
        // Keeps the caller's map by reference, then fires SETTINGS_UPDATE so listeners read the
        // new features.
        AccountFeatureDescriptor.mapFeatures = mapFeatures;

        VuezoneModel.TriggerDataModelEvent( DataModelEventClass.ChangeType.SETTINGS_UPDATE );
    }

    /**
     * return if the feature should be displayed in the application
     * @param featureType the feature we want to test
     * @return true if the account uses the feature and it is meant to be displayed, false otherwise.
     */
    public static boolean shouldDisplayFeature(FEATURE_TYPE featureType){
        // False when the type has no entry in the map.
        return mapFeatures.containsKey(featureType)
               && mapFeatures.get(featureType).isDisplay();
    }
}
