/*
 * Parses a device model's JSON capabilities description into flags, numeric ranges and option
 * lists, which the rest of the app reads through has and get methods. It also keeps a static cache
 * of parsed instances, keyed by lower-cased model id and interface version.
 * parseJsonResponseObject reads id, schemaVersion and Icon, then walks the Capabilities object one
 * section at a time. Each section sits in its own try block, so a malformed section is printed and
 * skipped while the others are still read. Nested classes each hold the detail of one section, and
 * most of them parse their own JSON in their constructors. fetchCapabilities looks in the memory
 * cache, then the database, then asks HttpApi; setDeviceCapabilities stores a result and notifies
 * registered listeners, the data model and every CameraInfo with a matching model id.
 */
package com.torvilor.android.capabilities;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.annimon.stream.Stream;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.camera.Resolution;
import com.torvilor.android.camera.SensorConfig;
import com.torvilor.android.capabilities.automation.action.parser.AutomationActionParser;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IServerResponseParser;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.utils.DataModelEventClass;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>DeviceCapabilities</b>
 * Device Capabilities object holder.
 *
 */
public class DeviceCapabilities implements IServerResponseParser {

    /**
     * Log tag shared by the main parser, the nested parsers and the enum lookup error paths
     * further down.
     */
    public static final String TAG = "com.torvilor.android.capabilities.DeviceCapabilities";

    public static final int LIGHT_DURATION_ALWAYS_ON = 0;

    /** Device model id */
    private String sModelId		= "";
	/** Device interface version */
	private String sInterfaceVersion = "";
    /** Device interface schema version */
    private String sInterfaceSchemaVer = "";
	/** Device id */
	private String sID			= "";
	/** Device interface schema */
	private int iSchemaVersion	= 0;
	/** Device icon name */
	private String sIcon		= "";

    /**
     * Set only when Capabilities holds an alarmDetectionOn object whose supported key reads as a
     * boolean. Otherwise the flag keeps its previous value, which is false on a fresh instance.
     */
    private boolean isAlarmDetectionSupported;

	/** Indicates supported resource types. */
	public enum ResourceType {
		/**
		 * Constant names must match the strings in the ResourceTypes array exactly, because the
		 * parser converts them with valueOf. The only exception is any string starting with USB,
		 * which the parser maps to the USB constant whatever follows the prefix.
		 */
		Gateway,
		Camera,
		SDCARD,
		Siren,
		USB,
        Light,
        AudioDoorbell,
        Chime
    }

    /**
     * Indicates supported activity zones types
     */
    public enum ActivityZoneTypes {
	    /**
	     * Matched by exact key name inside each ZoneTypes array element by
	     * parseActivityZonesObject. Keys that match no constant are dropped and never reach the
	     * set.
	     */
	    RectangularMotionZone,
        PolygonMotionZone
    }

    /**
     * Null until some ActivityZones object carries ZoneTypes. Every such object replaces the whole
     * set, so the last ActivityZones object parsed with ZoneTypes decides the contents.
     */
    private Set<ActivityZoneTypes> mActivityZonesTypes;

	/** Indicates supported resource types. */
	private Set<ResourceType> resourceTypes = new HashSet<>();

	/** Audio support */
	private boolean bAudio = false;
	/** Audio volume min, max, default, step */
	private RangeHolder audioVolume = null;
	
	/** Streaming support */
	private boolean bStreaming = false;
    /** Streaming types supported by the device */
    private boolean bStreamingLocal = false;
    /**
     * True only when the LiveStreaming protocol equals SIP, ignoring case. It is recomputed
     * whenever LiveStreaming is present in a parse.
     */
    private boolean bStreamingSIP = false;
    /**
     * OR of the continuous flags of LocalStreaming, CloudStreaming and LiveStreaming. Once any
     * parse sets it true, it stays true for this instance, because every update ORs with the
     * current value.
     */
    private boolean bStreamingContinuous = false;
	
	private boolean bAutoStreaming = false;
	
	/** PushToTalk support */
	private boolean bPushToTalk = false;
	/**
	 * Starts true, so a PushToTalk object without a proxy key leaves proxying on. Only an explicit
	 * boolean proxy value can turn it off.
	 */
	private boolean bPTTProxy = true;
	/**
	 * Stays false unless PushToTalk carries a fullDuplex boolean.
	 */
	private boolean bPTTFullDuplex = false;
	
	/** Olson TimeZone support */
	private boolean bOlsonTimezone = false;
	
	/** posix TimeZone support */
	private boolean bPosixTimezone = false;
	
	/** Name support */
	private boolean bName = false;
	
	/** Night vision support */
	private boolean bNightVision = false;
	
	/** Mirror support */
	private boolean bMirror = false;
	
	/** Flip support */
	private boolean bFlip = false;
	
	/** Status light support */
	private boolean bStatusLight = false;
	
	/** Speaker support */
	private boolean bSpeaker = false;
	/** Speaker volume min, max, default, step */
	private RangeHolder mSpeakerVolume = null;
	/** Melody volume min, max, default */
	private RangeHolder mMelodyVolume = null;
	
	/** Camera Enable support */
	private boolean bCameraEnable = false;
	
	/** Local Media Storage support */
	private boolean bLocalMediaStorage = false;

	/** Best Local Media Storage support */
	private boolean bBestLocalMediaStorage = false;

    /** Local Media Storage settings */
	private LocalMediaStorage mLocalMediaStorage = null;
	
	/** Network Connectivity settings */
	private Connectivity mConnectivity = null;

	/** Imager Motion Detection Trigger */
	private RangeHolder mIVMotionDetectionTrigger = null;

    /** Audio Detection Trigger */
	private RangeHolder mAudioDetectionTrigger = null;

    /** PIR Motion Detection Trigger */
	private RangeHolder mPIRMotionDetectionTrigger = null;
	
	/** Activity zones support */
	private boolean bActivityZonesSupport = false;
	
	/** Activity zones automation support */
	private boolean bActivityZonesAutomationSupport = false;
	
	/** Max activity zones */
	private int mMaxActivityZones = 3;

	/** Charger techs for which activity zones are supported */
	private Set<String> mActivityZonesChargerTechs;

	/**
	 * Rule support turns true as soon as an Automation section exists. AutomationTriggers.rules
	 * then overrides it, defaulting to true when that key is absent. Manual support needs
	 * AutomationTriggers.manual to be explicitly true.
	 */
	private boolean hasAutomationTriggerRuleSupport = false;
	private boolean hasAutomationTriggerManualSupport = false;

	/** Automation Triggers default values */
	private Set<AutomationTrigger> sAutomationTriggersDefault = new HashSet<>();
	/** Automation None Action support */
	private boolean bAutomationActionNone = false;
	
	/** Recording Action support */
	private boolean bRecordingAction = false;

	/** Recording Action FixedTime values */
	private RangeHolder mRecordingActionFixedTime = null;

	/** Recording Action AutomatedStop max values */
	private RangeHolder mRecordingActionAutomatedStop = null;

    /**
     * Filled from RecordingAction.FixedTime.smokeCOAlarmDetection through the RangeHolder JSON
     * constructor. Keys missing inside that object keep the RangeHolder defaults.
     */
    private RangeHolder recordingActionSmokeCOAlarmDetection = null;
	
	/** Recording Actions default values */
	private Set<RecordingAction> mRecordingActionsDefault = new HashSet<>();
	
	/** Light On Action support */
	private boolean bLightOnAction = false;
	
	/** Light Settings Colors */
	private LightColor mLightOnActionColor = null;
	
	/** Light Settings Duration */
	private RangeHolder mLightOnActionFixedTime = null;
	
	/** Light Settings Brightness */
	private RangeHolder mLightOnActionBrightness = null;
	
	/** Light Settings Flash */
	private EnumHolder<String> mLightOnActionFlash = null;
	
	/** Light Motion Detection Test */
	private boolean mLightMotionDetectionTest = false;

	/** Light Range Finder Test */
	private boolean mLightRangeFinderTest = false;

    /** Light Settings Sensitivity */
    private RangeHolder mLightAlsSensitivity = null;
	
	/** Snapshot Action support */
	private boolean bSnapshotAction = false;
	
	/** Push Notification Action support */
	private boolean bPushNotificationAction = false;
	
	/** Email List  Action support */
	private boolean bEmailListAction = false;

	/** Siren Action support */
	private boolean bSirenAction = false;
    /** Siren Action duration */
	private EnumHolder<Integer> mSirenDuration = null;
    /** Siren volume */
    private RangeHolder mSirenVolume = null;
    /** Siren sound type */
    private EnumHolder<String> mSirenType = null;
    /** Siren blink pattern */
    private EnumHolder<String> mSirenPattern = null;
	
	/** Position mode support */
	private boolean bPositionMode = false;
	/** Proxy position mode support */
	private boolean bProxyPositionMode = false;
	/** Position mode */
	private PositionMode mPositionMode = null;
	
	/** Motion Detection test support */
	private boolean bMotionDetectionTest = false;
	
	/** Automation Actions default values */
	private Set<AutomationAction> sAutomationActionsDefault = new HashSet<>();
	
	/** Schedule */
	private Schedule mSchedule = null;
	
	/** Armed mode */
	private Mode mArmedMode = null;
	/** Disarmed mode */
	private Mode mDisarmedMode = null;
	/** Custom mode */
	private Mode mCustomMode = null;
	
	/**
	 * Resolution types
	 */
	private Set<String> resolutionTypes = new HashSet<>(Arrays.asList(new String[] {"240p","360p","480p","720p","1080p"}));
	
	/**
	 * Keyed by the resolution names in resolutionTypes and filled only from the object form of
	 * Video. The map is never cleared, so names parsed in an earlier call remain after a later
	 * parse.
	 */
	private HashMap<String, Resolution> mapResolutions = new HashMap<>();

	/**
	 * Keyed by the y value stored as height. When two names share one height, the one written last
	 * wins, and that depends on the HashSet iteration order of resolutionTypes.
	 */
	private HashMap<Integer, Resolution> mapResolutionsByHeight = new HashMap<>();
	
	/** Camera default resolution */
	private String sResolutionDefault = "";
	
	/** Power Management */
	private PowerManagement mPowerManagement = null;
	
	/** Zoom */
	private Zoom mZoom = null;
	
	/** Brightness */
	private RangeHolder mBrightness = null;

	/** PowerSource */
	private PowerSource mPowerSource = null;

    /**
     * Null unless Capabilities holds a NightLight object. It is built by the NightLight
     * constructor, and a parse without that section leaves the earlier value in place.
     */
    private NightLight mNightLight = null;

    /**
     * Null unless Capabilities holds AudioPlayback; hasAudioPlayback simply tests this field for
     * null.
     */
    private AudioPlayback mAudioPlayback = null;

    /**
     * True when FieldOfView is present, or when the model id fallback in the parser applies.
     */
    private boolean bFieldOfView = false;

    private EnumHolder<Integer> mFieldOfViewValues = null;

    /**
     * The version read from SmartHome; -1 means none was read. Any value of 0 or above counts as
     * supported in the matching has-check.
     */
    private int arloAutomationVersion = -1;

    /**
     * Taken from the SmartTracking proxy key when present, else from its supported key. A missing
     * or non-boolean value keeps the previous value through the optBoolean fallback.
     */
    private boolean bSmartTrackingProxy = false;

    private boolean bSmartZoomProxy = false;

    /**
     * Read from the default key of WindNoiseReduction, while AutoHDR and VideoMode below depend
     * only on key presence.
     */
    private boolean bWindNoiseReduction = false;
    private boolean bAutoHDR = false;
    private boolean bVideoMode = false;

    /**
     * Presence of Spotlight alone sets this; intensity and animations stay null unless their own
     * keys exist.
     */
    private boolean bSpotlight = false;
    private RangeHolder mSpotlightIntensity = null;
    private EnumHolder<SpotlightAnimation> mSpotlightAnimations = null;

    private boolean bIdentityLED = false;

    private boolean bSmartTracking = false;

    /**
     * Becomes true only when Onboarding.default equals 3.0, ignoring case. No parse sets it back
     * to false; only the setter can do that.
     */
    private boolean bSupportsNewDeviceAPI = false;

    /**
     * One entry per element of the array form of Video. The list is cleared at the start of each
     * array parse, so it reflects only the latest payload in that shape.
     */
    private ArrayList<VideoInfo> videoInfoArr = new ArrayList<>();

    /**
     * Powerline frequency types enum.
     */
    public enum PowerlineFrequencyType {
        /**
         * Constant names serve both as the keys read from the PowerlineFrequency options objects
         * and as the text passed to valueOf for its default.
         */
        powerline_frequency_auto,
        powerline_frequency_60hz,
        powerline_frequency_50hz
    };

    /**
     * Power management types enum.
     */
    public enum PowerManagementType {
        /**
         * Constant names match the keys read from each PowerManagement options object.
         */
        best_video,
        optimized,
        best_battery_life
    };

    /**
     * Mode types enum.
     */
    public enum ModeType {
        /**
         * A new Mode starts as Custom; the parser in this class sets only id, protection and
         * permissions, never the type.
         */
        Armed,
        Disarmed,
        Custom
    }

    /**
     * Recording Actions enum.
     */
    public enum RecordingAction {
        /**
         * Parsed from the RecordingAction.default strings with valueOf. Each unknown string is
         * caught on its own, so it does not stop later entries.
         */
        FixedTime,
        AutomatedStop
    }

    /**
     * Maps each recognised AutomationActions key to the object its AutomationActionParser builds.
     * An action without a parser is left out, so hasAutomationAction also reports whether a
     * detailed description exists.
     */
    private Map<AutomationAction, com.torvilor.android.capabilities.automation.action.AutomationAction> automationActions = new HashMap<>();

    /**
     * Automation triggers
     */
    public enum AutomationTrigger {
        /**
         * Names must equal the strings in AutomationTriggers.default. An unknown string makes
         * valueOf throw, and the Automation catch then skips everything left in that section.
         */
        PIRMotionDetectionTrigger,
        IVMotionDetectionTrigger,
        AudioDetectionTrigger
    }
    
    /**
     * Looked up by JSON key in AutomationActions after PlayMelodyAction is renamed to Melody. Keys
     * with no constant here, such as SirenAction, are logged and skipped in that loop but are
     * still read by the dedicated presence checks that follow it.
     */
    public enum AutomationAction {
    	None,
        RecordingAction,
        SnapshotAction,
        PushNotificationAction,
        EmailListAction,
        LightOnAction,
        SoftSirenAction,
        HomePresenceAction,
        Melody
	}

    /**
     * Process-wide cache, created lazily by setDeviceCapabilities. Null means nothing has been
     * cached yet, and every reader checks for that before use.
     */
    private static HashMap<String, DeviceCapabilities> mapDeviceCapabilities = null;
    /**
     * Static list of listeners. An entry stays registered until
     * removeOnDeviceCapabilitiesReadyListener drops it, so it is called on every later
     * setDeviceCapabilities.
     */
    private static List<OnDeviceCapabilitiesReadyListener> readyListenersList = new ArrayList<>();

	@Override
	public void parseJsonResponseArray(JSONArray jsonArray) {
		// Capabilities always arrive as one object, so the array entry point of
		// IServerResponseParser throws on every call.
		throw new UnsupportedOperationException();	
	}

	/**
	 * Reads the top-level id, schemaVersion and Icon, then parses each Capabilities section in a
	 * fixed order. Sections overwrite only the fields they find, so values from an earlier call on
	 * the same instance survive when a later payload lacks a section. Some collections are cleared
	 * before refilling: the streaming map, the trigger, action and recording defaults, and the
	 * video info list. Others, such as resourceTypes and mapResolutions, only grow.
	 */
	@Override
	public void parseJsonResponseObject(JSONObject jsonObject) {
		// Stays null when Capabilities is missing or is not an object. In that case only the three
		// top-level fields are updated.
		JSONObject jsonCapabilities = null;
		
		// Each top-level field has its own try, so a wrongly typed value such as a non-numeric
		// schemaVersion is printed while the other fields are still read.
		try {
			if (jsonObject.has("id")) {
				sID	= jsonObject.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (jsonObject.has("schemaVersion")) {
				iSchemaVersion = jsonObject.getInt("schemaVersion");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (jsonObject.has("Icon")) {
				sIcon = jsonObject.getString("Icon");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			if (jsonObject.has("Capabilities")) {
				jsonCapabilities = jsonObject.getJSONObject("Capabilities");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Reset so that a failed read skips all the section parsing below instead of working
			// on a partial value.
			jsonCapabilities = null;
		}
		
		// Every section below uses has or opt lookups before reading, and sits in a separate try.
		// A section therefore either applies its values or stops at its first bad key without
		// touching later sections.
		if (jsonCapabilities != null) {

            try {
                // Only the automation version number inside SmartHome is read; other SmartHome
                // keys are ignored.
                if (jsonCapabilities.has("SmartHome")) {
                    JSONObject smartHomeCaps = jsonCapabilities.getJSONObject("SmartHome");
                    if(smartHomeCaps.has("ArloAutomation")){
                        arloAutomationVersion = smartHomeCaps.getInt("ArloAutomation");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

			try {
			    // Any string starting with USB maps to the single USB constant. Other strings go
			    // through valueOf, so an unknown name throws IllegalArgumentException and the
			    // catch ends the loop; entries after it are not added. Non-string entries are
			    // skipped. The set is never cleared, so types from earlier parses remain.
			    if (jsonCapabilities.has("ResourceTypes")) {
					JSONArray jsonResourceTypes = jsonCapabilities.getJSONArray("ResourceTypes");
					
					for (int i = 0; i < jsonResourceTypes.length(); i++) {
						Object value = jsonResourceTypes.get(i);
						
						if (value instanceof String) {
						    String v = (String)value;
						    if(v.startsWith("USB")){
                                resourceTypes.add(DeviceCapabilities.ResourceType.USB);
                            }else {
                                resourceTypes.add(DeviceCapabilities.ResourceType.valueOf(v));
                            }
                        }
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
                // Only the exact text 3.0, case ignored, turns the new device API flag on. Values
                // such as 3 or 3.00 do not match.
                if (jsonCapabilities.has("Onboarding")) {
                    JSONObject onboardObj = jsonCapabilities.getJSONObject("Onboarding");
                    if(onboardObj != null && onboardObj.has("default")) {
                        String version = onboardObj.getString("default");
                        if(version != null) {
                            if(version.equalsIgnoreCase("3.0")) {
                                bSupportsNewDeviceAPI = true;
                            }
                        }
                    }
                }
		    } catch (Exception e) {
		        e.printStackTrace();
            }

            try {
			    // bAudio is set before Volume is read. An Audio object lacking Volume still
			    // reports audio support, while audioVolume keeps its previous value, which is null
			    // on a fresh instance.
			    if (jsonCapabilities.has("Audio")) {
					bAudio = true;
					
					JSONObject jsonAudio = jsonCapabilities.getJSONObject("Audio");
		
					JSONObject jsonVolume = jsonAudio.getJSONObject("Volume");
		
					// Volume keys that are missing keep the RangeHolder defaults: min 1, max 5,
					// step 1, default 3 and empty units.
					RangeHolder volume = new RangeHolder();
					
					if (jsonVolume.has("max")) {
						volume.setMax(jsonVolume.getInt("max"));
					}
					
					if (jsonVolume.has("min")) {
						volume.setMin(jsonVolume.getInt("min"));
					}
					
					if (jsonVolume.has("step")) {
						volume.setStep(jsonVolume.getInt("step"));
					}
					
					if (jsonVolume.has("default")) {
						volume.setDefault(jsonVolume.getInt("default"));
					}
					
					if (jsonVolume.has("units")) {
						volume.setUnits(jsonVolume.getString("units"));
					}
					
					audioVolume = volume;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
                // bStreaming is set first. The per-type map is created once and cleared on each
                // parse, so only the stream types present in this payload stay in it.
                if (jsonCapabilities.has("Streaming")) {
                    bStreaming = true;

                    if (mapVideoStreaming == null) {
                        mapVideoStreaming = new HashMap<>();
                    }

                    // Clearing here also drops entries from a previous payload whose types this
                    // payload omits.
                    mapVideoStreaming.clear();

                    JSONObject jsonStreaming = jsonCapabilities.getJSONObject("Streaming");
                    // Each stream type gets its own VideoStreaming parsed from its object. The
                    // continuous flag is folded in with OR, so one continuous type is enough to
                    // set bStreamingContinuous.
                    if (jsonStreaming.has("LocalStreaming")) {
                        //metadata
                        bStreamingLocal = true;

                        JSONObject _json = jsonStreaming.getJSONObject("LocalStreaming");
                        if (_json.has("continuous")) {
                            bStreamingContinuous = bStreamingContinuous || _json.getBoolean("continuous");
                        }

                        VideoStreaming videoStreaming = new VideoStreaming();
                        videoStreaming.parseStreamJson(_json);

                        mapVideoStreaming.put(VideoStreamingType.LocalStreaming, videoStreaming);
                    }
                    // CloudStreaming does not set bStreamingLocal or any other boolean. It only
                    // adds its continuous flag and a map entry.
                    if (jsonStreaming.has("CloudStreaming")) {
                        //metadata

                        JSONObject _json = jsonStreaming.getJSONObject("CloudStreaming");
                        if (_json.has("continuous")) {
                            bStreamingContinuous = bStreamingContinuous || _json.getBoolean("continuous");
                        }

                        VideoStreaming videoStreaming = new VideoStreaming();
                        videoStreaming.parseStreamJson(_json);

                        mapVideoStreaming.put(VideoStreamingType.CloudStreaming, videoStreaming);
                    }

                    // This pass stores the LiveStreaming details in the map. The protocol and
                    // continuous flag are read again in the next block.
                    if (jsonStreaming.has("LiveStreaming")) {
                        //metadata
                        JSONObject _json = jsonStreaming.getJSONObject("LiveStreaming");

                        VideoStreaming videoStreaming = new VideoStreaming();
                        videoStreaming.parseStreamJson(_json);

                        mapVideoStreaming.put(VideoStreamingType.LiveStreaming, videoStreaming);
                    }



                    // The second pass over LiveStreaming derives the SIP flag and ORs in its
                    // continuous flag. A missing protocol does not equal SIP, so the flag becomes
                    // false.
                    if (jsonStreaming.has("LiveStreaming")) {
                        JSONObject _json = jsonStreaming.getJSONObject("LiveStreaming");
                        String s = _json.optString("protocol");
                        bStreamingSIP = "SIP".equalsIgnoreCase(s);
                        if(_json.has("continuous")){
                            bStreamingContinuous = bStreamingContinuous || _json.getBoolean("continuous");
                        }
                    }

                    // AutoStream is rebuilt from scratch when present; without it, mAutoStream
                    // keeps the earlier object or stays null.
                    if(jsonStreaming.has("AutoStream")){
                        JSONObject streamSettings = jsonStreaming.getJSONObject("AutoStream");
                        mAutoStream = new AutoStream(streamSettings);
                    }
                }
			} catch (Exception e) {
			    e.printStackTrace();
            }

            try {
                // Presence of PushToTalk alone sets push-to-talk support. proxy and fullDuplex are
                // read only when present, so absent keys keep the prior values: proxy true and
                // full duplex false on a fresh instance.
                bPushToTalk = jsonCapabilities.has("PushToTalk");
                if (jsonCapabilities.has("PushToTalk")) {
                    JSONObject _json = jsonCapabilities.getJSONObject("PushToTalk");

                    if(_json.has("proxy")){
                        bPTTProxy = _json.getBoolean("proxy");
                    }

                    if(_json.has("fullDuplex")){
                        bPTTFullDuplex = _json.getBoolean("fullDuplex");
                    }
                }

                // optJSONObject yields null when the value is not an object, and that null is
                // passed on to the FirmwareUpgradeCapability constructor as is.
                if(jsonCapabilities.has("FirmwareUpgrade")){
                    mFirmwareUpgradeCapability = new FirmwareUpgradeCapability(jsonCapabilities.optJSONObject("FirmwareUpgrade"));
                }

                // These flags depend only on key presence; the contents of each section are not
                // read here. A later block sets the same flags again from the same presence
                // checks.
                bName = jsonCapabilities.has("Name");
                bNightVision = jsonCapabilities.has("NightVision");
                bMirror = jsonCapabilities.has("Mirror");
                bFlip = jsonCapabilities.has("Flip");
                bStatusLight = jsonCapabilities.has("StatusLight");
                bCameraEnable = jsonCapabilities.has("CameraEnable");
                bOlsonTimezone = jsonCapabilities.has("OlsonTimezone");
                bPosixTimezone = jsonCapabilities.has("PosixTimezone");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
			    // Unlike Audio, Volume is optional here. Without it, mSpeakerVolume still receives
			    // a RangeHolder holding the default 1..5 range.
			    if (jsonCapabilities.has("Speaker")) {
					bSpeaker = true;
					
					JSONObject jsonSpeaker = jsonCapabilities.getJSONObject("Speaker");
					
					RangeHolder speakerVolume = new RangeHolder();
					
					// Volume keys are read one by one, so any subset may appear and the rest keep
					// RangeHolder defaults.
					if (jsonSpeaker.has("Volume")) {						
						JSONObject jsonVolume = jsonSpeaker.getJSONObject("Volume");
						
						if (jsonVolume.has("max")) {
							speakerVolume.setMax(jsonVolume.getInt("max"));
						}
						
						if (jsonVolume.has("min")) {
							speakerVolume.setMin(jsonVolume.getInt("min"));
						}
						
						if (jsonVolume.has("step")) {
							speakerVolume.setStep(jsonVolume.getInt("step"));
						}
						
						if (jsonVolume.has("units")) {
							speakerVolume.setUnits(jsonVolume.getString("units"));
						}
						
						if (jsonVolume.has("default")) {
							speakerVolume.setDefault(jsonVolume.getInt("default"));
						}
					}
					
					mSpeakerVolume = speakerVolume;
				}
			} catch (Exception e) {
			    e.printStackTrace();
            }

            try {
                // Reads the lower-case volume key and only its min, max and default, so step and
                // units stay at defaults. No boolean records Melody support; getMelodyVolume is
                // non-null only after a Melody section was seen.
                if (jsonCapabilities.has("Melody")) {
                    JSONObject jsonMelody = jsonCapabilities.getJSONObject("Melody");
                    RangeHolder melodyVolume = new RangeHolder();
                    if (jsonMelody.has("volume")) {
                        JSONObject jsonVolume = jsonMelody.getJSONObject("volume");

                        if (jsonVolume.has("max")) {
                            melodyVolume.setMax(jsonVolume.getInt("max"));
                        }

                        if (jsonVolume.has("min")) {
                            melodyVolume.setMin(jsonVolume.getInt("min"));
                        }

                        if (jsonVolume.has("default")) {
                            melodyVolume.setDefault(jsonVolume.getInt("default"));
                        }
                    }

                    mMelodyVolume = melodyVolume;
                }
            } catch (Exception e) {
                e.printStackTrace();
		    }
			
			try {
			    // mConnectivity is published before the flags are read, so the flags set before
			    // any failure remain. A key's value is ignored; only presence counts, and the WiFi
			    // key must be spelled WiFI exactly.
			    if (jsonCapabilities.has("Connectivity")) {
					JSONObject jsonConnectivity = jsonCapabilities.getJSONObject("Connectivity");
					
					Connectivity connectivity = new Connectivity();
					mConnectivity = connectivity;
					
					// Each medium is independent, so a device can report several at once, for
					// example WiFI and LTE together.
					if (jsonConnectivity.has("WiFI")) {
						connectivity.setWiFi(true);
					}
					
					if (jsonConnectivity.has("Ethernet")) {
						connectivity.setEthernet(true);
					}
					
					if (jsonConnectivity.has("POE")) {
						connectivity.setPOE(true);
					}
					
					if (jsonConnectivity.has("LTE")) {
						connectivity.setLTE(true);
					}
					// Local video discovery counts as available when Discovery holds either an
					// avahi key or a bonjour key.
					if (jsonConnectivity.has("Discovery")) {
						JSONObject discovery = jsonConnectivity.getJSONObject("Discovery");
						connectivity.setLocalVideoDiscovery(discovery.has("avahi") || discovery.has("bonjour"));
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The CallSettings constructor parses its own defaults. A failure inside it is
                // caught there per key, so the object is still stored.
                if (jsonCapabilities.has("CallSettings")) {
                    JSONObject jsonCallSettings = jsonCapabilities.getJSONObject("CallSettings");
                    CallSettings callSettings = new CallSettings(jsonCallSettings);
                    mCallSettings = callSettings;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		
			try {
			    // bLocalMediaStorage turns true before the details are read. mLocalMediaStorage is
			    // assigned only after every key parses, so a type error leaves the earlier object
			    // in place while support is already reported.
			    if (jsonCapabilities.has("LocalMediaStorage")) {
					bLocalMediaStorage = true;
					
					LocalMediaStorage localMediaStorage = new LocalMediaStorage();
					
					JSONObject jsonLocalMediaStorage = jsonCapabilities.getJSONObject("LocalMediaStorage");
					
					if (jsonLocalMediaStorage.has("LocalMediaStorageEnable")) {
						localMediaStorage.setLocalMediaStorageEnable(jsonLocalMediaStorage.getBoolean("LocalMediaStorageEnable"));
					}
		
					if (jsonLocalMediaStorage.has("LocalMediaStorageOverwrite")) {
						localMediaStorage.setLocalMediaStorageOverwrite(jsonLocalMediaStorage.getBoolean("LocalMediaStorageOverwrite"));
					}
					
					// Option strings go into a set, so duplicates collapse and order is lost;
					// non-string array entries are skipped.
					if (jsonLocalMediaStorage.has("options")) {
						JSONArray jsonOptions = jsonLocalMediaStorage.getJSONArray("options");
						
						for (int i = 0; i < jsonOptions.length(); i++) {
							Object value = jsonOptions.get(i);
							
							if (value instanceof String) {
								localMediaStorage.addOption((String)value);
							}
						}
					}

					// This value lands in the LocalMediaStorage object only. The outer
					// bBestLocalMediaStorage changes only through its own setter.
					if (jsonLocalMediaStorage.has("bestLocalRecording")) {
						localMediaStorage.setBestLocalRecording(jsonLocalMediaStorage.getBoolean("bestLocalRecording"));
					}
					
					mLocalMediaStorage = localMediaStorage;
				}
			} catch (Exception e) {
                e.printStackTrace();
            }

            // Repeats the presence checks and adds PositionMode and MotionDetectionTest. The next
            // block overwrites bPositionMode with the default value inside PositionMode.
            try {
                bPushToTalk = jsonCapabilities.has("PushToTalk");
                bName = jsonCapabilities.has("Name");
                bNightVision = jsonCapabilities.has("NightVision");
                bMirror = jsonCapabilities.has("Mirror");
                bFlip = jsonCapabilities.has("Flip");
                bStatusLight = jsonCapabilities.has("StatusLight");
                bCameraEnable = jsonCapabilities.has("CameraEnable");
                bOlsonTimezone = jsonCapabilities.has("OlsonTimezone");
                bPosixTimezone = jsonCapabilities.has("PosixTimezone");

                bPositionMode = jsonCapabilities.has("PositionMode");
                bMotionDetectionTest = jsonCapabilities.has("MotionDetectionTest");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
			    // Position mode support here is the boolean default inside PositionMode, not mere
			    // presence, so a PositionMode object without default ends up false. proxy is read
			    // the same way, and optBoolean gives false for missing or non-boolean values.
			    if (jsonCapabilities.has("PositionMode")) {
					JSONObject jsonPositionMode = jsonCapabilities.getJSONObject("PositionMode");
					
					bPositionMode = jsonPositionMode.optBoolean("default");
					bProxyPositionMode = jsonPositionMode.optBoolean("proxy");

					mPositionMode = new PositionMode(jsonPositionMode);
				}
			} catch (Exception e) {
			    e.printStackTrace();
            }

            try {
                // Rule support is assumed as soon as Automation exists. It is narrowed below only
                // if AutomationTriggers carries a rules value.
                if (jsonCapabilities.has("Automation")) {
                    JSONObject jsonAutomation = jsonCapabilities.getJSONObject("Automation");

                    hasAutomationTriggerRuleSupport = true;

                    if (jsonAutomation.has("AutomationTriggers")) {
                        JSONObject jsonTriggers = jsonAutomation.getJSONObject("AutomationTriggers");
                        // optBoolean with a true fallback keeps rule support on unless rules is
                        // explicitly false.
                        hasAutomationTriggerRuleSupport = jsonTriggers.optBoolean("rules", true);

                        hasAutomationTriggerManualSupport = jsonTriggers.optBoolean("manual", false);

                        // The trigger range is published before ActivityZones is read. A bad
                        // ActivityZones entry therefore still leaves mIVMotionDetectionTrigger
                        // set, although the catch skips the rest of Automation.
                        if (jsonTriggers.has("IVMotionDetectionTrigger")) {
                            RangeHolder triggerRange = new RangeHolder();

                            JSONObject jsonTrigger = jsonTriggers.getJSONObject("IVMotionDetectionTrigger");

                            if (jsonTrigger.has("max")) {
                                triggerRange.setMax(jsonTrigger.getInt("max"));
                            }
                            if (jsonTrigger.has("min")) {
                                triggerRange.setMin(jsonTrigger.getInt("min"));
                            }
                            if (jsonTrigger.has("default")) {
                                triggerRange.setDefault(jsonTrigger.getInt("default"));
                            }
                            if (jsonTrigger.has("step")) {
                                triggerRange.setStep(jsonTrigger.getInt("step"));
                            }

                            mIVMotionDetectionTrigger = triggerRange;

                            // ActivityZones under a trigger can set the zone flags and limit. It
                            // then hands the same object to parseActivityZonesObject for the zone
                            // types.
                            if (jsonTrigger.has("ActivityZones")) {
                                JSONObject jsonActivityZones = jsonTrigger.getJSONObject("ActivityZones");

                                // maxZones marks full activity zone support and sets the limit.
                                // Without it, enabled only toggles the automation flag and leaves
                                // zone support and the limit of 3 as they were. The IV trigger,
                                // the PIR trigger and the top-level ActivityZones section can all
                                // set these values, in that order, and the last one read wins.
                                if (jsonActivityZones.has("maxZones")) {
                                    bActivityZonesSupport = true;
                                    bActivityZonesAutomationSupport = true;
                                    mMaxActivityZones = jsonActivityZones.getInt("maxZones");
                                } else if (jsonActivityZones.has("enabled")) {
                                    bActivityZonesAutomationSupport = jsonActivityZones.getBoolean("enabled");
                                }

                                parseActivityZonesObject(jsonActivityZones);
                            }
                        }

                        // Reads the same range fields as the other triggers plus units. The audio
                        // trigger has no activity zones block.
                        if (jsonTriggers.has("AudioDetectionTrigger")) {
                            RangeHolder triggerRange = new RangeHolder();

                            JSONObject jsonTrigger = jsonTriggers.getJSONObject("AudioDetectionTrigger");

                            if (jsonTrigger.has("max")) {
                                triggerRange.setMax(jsonTrigger.getInt("max"));
                            }
                            if (jsonTrigger.has("min")) {
                                triggerRange.setMin(jsonTrigger.getInt("min"));
                            }
                            if (jsonTrigger.has("default")) {
                                triggerRange.setDefault(jsonTrigger.getInt("default"));
                            }
                            if (jsonTrigger.has("step")) {
                                triggerRange.setStep(jsonTrigger.getInt("step"));
                            }
                            if (jsonTrigger.has("units")) {
                                triggerRange.setUnits(jsonTrigger.getString("units"));
                            }

                            mAudioDetectionTrigger = triggerRange;
                        }

                        // Parsed like the IV trigger, with units added. Its ActivityZones object,
                        // when present, is read after the IV trigger's, so its values take
                        // precedence.
                        if (jsonTriggers.has("PIRMotionDetectionTrigger")) {
                            RangeHolder triggerRange = new RangeHolder();

                            JSONObject jsonTrigger = jsonTriggers.getJSONObject("PIRMotionDetectionTrigger");

                            if (jsonTrigger.has("max")) {
                                triggerRange.setMax(jsonTrigger.getInt("max"));
                            }
                            if (jsonTrigger.has("min")) {
                                triggerRange.setMin(jsonTrigger.getInt("min"));
                            }
                            if (jsonTrigger.has("default")) {
                                triggerRange.setDefault(jsonTrigger.getInt("default"));
                            }
                            if (jsonTrigger.has("step")) {
                                triggerRange.setStep(jsonTrigger.getInt("step"));
                            }
                            if (jsonTrigger.has("units")) {
                                triggerRange.setUnits(jsonTrigger.getString("units"));
                            }

                            mPIRMotionDetectionTrigger = triggerRange;

                            // Same zone handling as for the IV trigger, so a PIR maxZones replaces
                            // an IV maxZones read earlier in the same parse.
                            if (jsonTrigger.has("ActivityZones")) {
                                JSONObject jsonActivityZones = jsonTrigger.getJSONObject("ActivityZones");

                                if (jsonActivityZones.has("maxZones")) {
                                    bActivityZonesSupport = true;
                                    bActivityZonesAutomationSupport = true;
                                    mMaxActivityZones = jsonActivityZones.getInt("maxZones");
                                } else if (jsonActivityZones.has("enabled")) {
                                    bActivityZonesAutomationSupport = jsonActivityZones.getBoolean("enabled");
                                }

                                parseActivityZonesObject(jsonActivityZones);
                            }
                        }

                        // The default set is cleared only when a new default array is present. A
                        // string with no AutomationTrigger constant throws, and the outer catch
                        // then skips everything left in Automation, including AutomationActions.
                        if (jsonTriggers.has("default")) {
                            JSONArray jsonDefaults = jsonTriggers.getJSONArray("default");
                            sAutomationTriggersDefault.clear();

                            for (int i = 0; i < jsonDefaults.length(); i++) {
                                Object value = jsonDefaults.get(i);

                                if (value instanceof String) {
                                    AutomationTrigger automationTrigger = AutomationTrigger.valueOf((String) value);
                                    sAutomationTriggersDefault.add(automationTrigger);
                                }
                            }
                        }
                    }

                    // Parsed in two passes. A generic loop builds detailed action objects, then
                    // dedicated code reads presence flags and the siren, recording, light and
                    // default details.
                    if(jsonAutomation.has("AutomationActions")){
                        JSONObject actions = jsonAutomation.getJSONObject("AutomationActions");
                        Iterator<String> actionsKeys = actions.keys();

                        /* Parse all advanced supported actions */
                        while (actionsKeys.hasNext()){
                            String k = actionsKeys.next();

                            // The default key holds a list of action names rather than an action
                            // description. The loop skips it, and the last step of this block
                            // reads it.
                            if(k.equals("default"))
                                //ignore metadata
                                continue;

                            /*
                             * WORKAROUND: For JSON key mismatch between 'PlayMelodyAction'
                             * on camera and our AutomationAction.Melody enum value
                             */
                            String action = k.equals("PlayMelodyAction") ? "Melody" : k;

                            // valueOf throws IllegalArgumentException for keys without a constant;
                            // catching it per key keeps the loop going. A JSONException from
                            // getJSONObject or from the parser is not caught here, and it ends the
                            // Automation section.
                            try {
                                AutomationAction ac = AutomationAction.valueOf(action);
                                // forAction can return null for an action that has no parser. Such
                                // an action gets no map entry, and hasAutomationAction reports
                                // false for it.
                                AutomationActionParser parser = AutomationActionParser.forAction(ac);
                                if(parser != null) {
                                    automationActions.put(ac, parser.parse(actions.getJSONObject(k)));
                                }
                            } catch (IllegalArgumentException ex){
                                Log.d(TAG,"Not supported automation action: " + action);
                            }
                        }

                        // These boolean flags come from key presence alone, whether or not the
                        // loop above built an action object for the key.
                        bAutomationActionNone = actions.has("None");

                        bSnapshotAction = actions.has("SnapshotAction");

                        bPushNotificationAction = actions.has("PushNotificationAction");

                        bEmailListAction = actions.has("EmailListAction");

                        // Siren details are read only when SirenAction is present; each sub-object
                        // is optional, and optJSONObject returns null when it is absent or not an
                        // object.
                        bSirenAction = actions.has("SirenAction");
                        if (bSirenAction) {
                            JSONObject jsonSirenAction = actions.getJSONObject("SirenAction");

                            // Each options element is an object whose keys name durations and
                            // whose values are ints. Every value is added in array and key order,
                            // and the value whose key matches default, ignoring case, also becomes
                            // the default. For example, options [{short:10},{long:30}] with
                            // default LONG give values 10 and 30 and default 30.
                            JSONObject jsonSirenDuration = jsonSirenAction.optJSONObject("duration");
                            if (jsonSirenDuration != null) {
                                // default and options are both required. A missing one throws
                                // before mSirenDuration is replaced, and the outer catch then
                                // skips the rest of Automation.
                                String sDefaultDuration = jsonSirenDuration.getString("default");
                                JSONArray jsonOptions = jsonSirenDuration.getJSONArray("options");

                                mSirenDuration = new EnumHolder<>();

                                for (int i = 0; i < jsonOptions.length(); i++) {
                                    JSONObject jsonOption = jsonOptions.getJSONObject(i);

                                    Iterator<String> ir = jsonOption.keys();
                                    while (ir.hasNext()) {
                                        String strKey = ir.next();

                                        int iValue = jsonOption.getInt(strKey);
                                        mSirenDuration.addValue(iValue);

                                        // A key that matches no option leaves the holder without a
                                        // default, since setDefault is only called on a match.
                                        if (sDefaultDuration != null && strKey.equalsIgnoreCase(sDefaultDuration)) {
                                            //We have a default duration set from jsonCapabilities
                                            mSirenDuration.setDefault(iValue);
                                        }
                                    }
                                }
                            }

                            // The pattern default is stored as given, even when it is not among
                            // the options.
                            JSONObject jsonSirenPattern = jsonSirenAction.optJSONObject("pattern");
                            if (jsonSirenPattern != null) {
                                String sPattern = jsonSirenPattern.getString("default");
                                JSONArray jsonPatterns = jsonSirenPattern.getJSONArray("options");

                                mSirenPattern = new EnumHolder<>();

                                for (int i = 0; i < jsonPatterns.length(); i++) {
                                    mSirenPattern.addValue(jsonPatterns.getString(i));
                                }

                                // Setting the default after the loop keeps the options in array
                                // order; the default is not inserted into the values list.
                                mSirenPattern.setDefault(sPattern);
                            }

                            // Read like the pattern: a required default string and a required
                            // options array of strings.
                            JSONObject jsonSirenType = jsonSirenAction.optJSONObject("sirenType");
                            if (jsonSirenType != null) {
                                String sType = jsonSirenType.getString("default");
                                JSONArray jsonSirenTypes = jsonSirenType.getJSONArray("options");

                                mSirenType = new EnumHolder<>();

                                for (int i = 0; i < jsonSirenTypes.length(); i++) {
                                    mSirenType.addValue(jsonSirenTypes.getString(i));
                                }

                                mSirenType.setDefault(sType);
                            }

                            // default, min and max are all required here. step and units keep the
                            // RangeHolder defaults of 1 and an empty string.
                            JSONObject jsonSirenVolume = jsonSirenAction.optJSONObject("volume");
                            if (jsonSirenVolume != null) {
                                int nDefault = jsonSirenVolume.getInt("default");
                                int nMin = jsonSirenVolume.getInt("min");
                                int nMax = jsonSirenVolume.getInt("max");

                                mSirenVolume = new RangeHolder();
                                mSirenVolume.setMin(nMin);
                                mSirenVolume.setMax(nMax);
                                mSirenVolume.setDefault(nDefault);
                            }
                        }


                        // FixedTime goes through the RangeHolder JSON constructor, so its missing
                        // keys keep defaults. AutomatedStop takes only max, leaving min 1 and
                        // default 3.
                        if (actions.has("RecordingAction")) {
                            bRecordingAction = true;

                            JSONObject jsonRecordingAction = actions.getJSONObject("RecordingAction");
                            if (jsonRecordingAction.has("FixedTime")) {
                                JSONObject jsonFixedTime = jsonRecordingAction.getJSONObject("FixedTime");
                                // This range is built before smokeCOAlarmDetection is looked up,
                                // so a failure on that nested key still keeps the FixedTime range.
                                mRecordingActionFixedTime = new RangeHolder(jsonFixedTime);

                                // The smoke and CO range is nested inside FixedTime rather than
                                // being a sibling of it, and it stays null when absent.
                                if(jsonFixedTime.has("smokeCOAlarmDetection")){
                                    recordingActionSmokeCOAlarmDetection = new RangeHolder(jsonFixedTime.getJSONObject("smokeCOAlarmDetection"));
                                }

                            }
                            // Only max is read. For example, a max of 600 yields a range of 1..600
                            // with default 3.
                            if (jsonRecordingAction.has("AutomatedStop")) {
                                JSONObject jsonAutomatedStop = jsonRecordingAction.getJSONObject("AutomatedStop");
                                RangeHolder automatedStop = new RangeHolder();

                                if (jsonAutomatedStop.has("max")) {
                                    automatedStop.setMax(jsonAutomatedStop.getInt("max"));
                                }

                                mRecordingActionAutomatedStop = automatedStop;
                            }

                            // Unlike the trigger and action defaults, each unknown string here is
                            // caught on its own, so valid entries after it are still added.
                            if (jsonRecordingAction.has("default")) {
                                JSONArray jsonDefaults = jsonRecordingAction.getJSONArray("default");
                                mRecordingActionsDefault.clear();

                                for (int i = 0; i < jsonDefaults.length(); i++) {
                                    Object value = jsonDefaults.get(i);

                                    if (value instanceof String) {
                                        // This per-entry try is what keeps one bad RecordingAction
                                        // name from emptying the rest of the default set.
                                        try {
                                            RecordingAction recordingAction = RecordingAction.valueOf((String) value);
                                            mRecordingActionsDefault.add(recordingAction);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                        }

                        // FixedTime wins when both FixedTime and duration exist; duration is read
                        // only as a fallback. Either one ends up in mLightOnActionFixedTime, which
                        // getLightOnActionDuration returns.
                        if (actions.has("LightOnAction")) {
                            bLightOnAction = true;

                            JSONObject jsonLightOnAction = actions.getJSONObject("LightOnAction");
                            if (jsonLightOnAction.has("FixedTime")) {
                                mLightOnActionFixedTime = new RangeHolder(jsonLightOnAction.getJSONObject("FixedTime"));
                            }else if(jsonLightOnAction.has("duration")){
                                /** fall back to the "duration" key for the light on duration */
                                mLightOnActionFixedTime = new RangeHolder(jsonLightOnAction.getJSONObject("duration"));
                            }

                            // LightSetting inside LightOnAction feeds the outer color, brightness
                            // and flash fields directly. It is separate from the top-level
                            // LightSetting section.
                            if (jsonLightOnAction.has("LightSetting")) {
                                JSONObject jsonLightSetting = jsonLightOnAction.getJSONObject("LightSetting");

                                // Light ON action Color parsing
                                if (jsonLightSetting.has("color")) {
                                    mLightOnActionColor = new LightColor(jsonLightSetting.getJSONObject("color"));
                                }

                                // Light ON action Brightness parsing
                                if (jsonLightSetting.has("brightness")) {
                                    mLightOnActionBrightness = new RangeHolder(jsonLightSetting.getJSONObject("brightness"));
                                }

                                // Light ON action Flash parsing
                                if (jsonLightSetting.has("flash")) {
                                    // The holder is assigned before default is read. A flash
                                    // object without default therefore leaves an empty holder with
                                    // no default, while the exception skips the rest of
                                    // Automation.
                                    mLightOnActionFlash = new EnumHolder<>();

                                    JSONObject jsonFlash = jsonLightSetting.getJSONObject("flash");

                                    // The default is set before the speed options are added, and
                                    // it is not checked against them.
                                    String sDefault = jsonFlash.getString("default");
                                    mLightOnActionFlash.setDefault(sDefault);

                                    if (jsonFlash.has("speed")) {
                                        JSONArray jsonOptions = jsonFlash.getJSONArray("speed");
                                        for (int i = 0; i < jsonOptions.length(); i++) {
                                            mLightOnActionFlash.addValue(jsonOptions.getString(i));
                                        }
                                    }
                                }
                            }

                        }

                        // A string with no AutomationAction constant throws out of the whole
                        // Automation block. Entries before it stay in the freshly cleared set, and
                        // later ones are dropped.
                        if (actions.has("default")) {
                            JSONArray jsonDefaults = actions.getJSONArray("default");
                            sAutomationActionsDefault.clear();

                            for (int i = 0; i < jsonDefaults.length(); i++) {
                                Object value = jsonDefaults.get(i);

                                if (value instanceof String) {
                                    // The default list holds enum names, so PlayMelodyAction is
                                    // not renamed here as it is in the key loop; only the exact
                                    // name Melody converts.
                                    AutomationAction automationAction = AutomationAction.valueOf((String) value);
                                    sAutomationActionsDefault.add(automationAction);
                                }
                            }
                        }
                    }
                }
		    } catch (Exception e) {
			    e.printStackTrace();
            }

            try {
			    // Types become a set of strings. startDay, startTime and endTime keep the Schedule
			    // defaults when absent, and mSchedule is replaced only after every key has parsed.
			    if (jsonCapabilities.has("Schedule")) {
					Schedule schedule = new Schedule();
					
					JSONObject jsonSchedule = jsonCapabilities.getJSONObject("Schedule");
					
					if (jsonSchedule.has("type")) {
						JSONArray jsonTypes = jsonSchedule.getJSONArray("type");
						
						for (int i = 0; i < jsonTypes.length(); i++) {
							Object value = jsonTypes.get(i);
							
							if (value instanceof String) {
								schedule.addType((String)value);
							}
						}
					}
					
					// startDay is read as an int, while the two times are read as longs, matching
					// the Schedule field types.
					if (jsonSchedule.has("startDay")) {
						schedule.setStartDay(jsonSchedule.getInt("startDay"));
					}

                    if (jsonSchedule.has("startTime")) {
                        schedule.setStartTime(jsonSchedule.getLong("startTime"));
                    }

                    if (jsonSchedule.has("endTime")) {
                        schedule.setEndTime(jsonSchedule.getLong("endTime"));
                    }

					mSchedule = schedule;
				}
			} catch (Exception e) {
                e.printStackTrace();
            }

            try {
			    // The three modes are parsed the same way. Each Mode is published only after its
			    // permissions are read. A bad entry in Armed leaves mArmedMode as it was and,
			    // through the shared try, also skips Disarmed and Custom.
			    if (jsonCapabilities.has("Modes")) {
					JSONObject jsonModes = jsonCapabilities.getJSONObject("Modes");
					
					if (jsonModes.has("Armed")) {
						Mode armedMode = new Mode();
						
						JSONObject jsonArmedMode = jsonModes.getJSONObject("Armed");
						
						if (jsonArmedMode.has("modeId")) {
							armedMode.setModeId(jsonArmedMode.getString("modeId"));
						}
						
						if (jsonArmedMode.has("protected")) {
							armedMode.setProtected(jsonArmedMode.getBoolean("protected"));
						}

						if (jsonArmedMode.has("permissions")) {
							JSONArray jsonPermissions = jsonArmedMode.getJSONArray("permissions");

							for (int j = 0; j < jsonPermissions.length(); j++) {
								Object value = jsonPermissions.get(j);

								if (value instanceof String) {
									armedMode.addPermission((String) value);
								}
							}
						}
						
						// Assigning only at the end means a failure part way through never
						// publishes a half-filled Armed mode.
						mArmedMode = armedMode;
					}

					if (jsonModes.has("Disarmed")) {
						Mode disarmedMode = new Mode();
						
						JSONObject jsonDisarmedMode = jsonModes.getJSONObject("Disarmed");
						
						if (jsonDisarmedMode.has("modeId")) {
							disarmedMode.setModeId(jsonDisarmedMode.getString("modeId"));
						}

						if (jsonDisarmedMode.has("protected")) {
							disarmedMode.setProtected(jsonDisarmedMode.getBoolean("protected"));
						}

						if (jsonDisarmedMode.has("permissions")) {
							JSONArray jsonPermissions = jsonDisarmedMode.getJSONArray("permissions");

							for (int j = 0; j < jsonPermissions.length(); j++) {
								Object value = jsonPermissions.get(j);

								if (value instanceof String) {
									disarmedMode.addPermission((String) value);
								}
							}
						}
						
						mDisarmedMode = disarmedMode;
					}

					if (jsonModes.has("Custom")) {
						Mode customMode = new Mode();
						
						JSONObject jsonCustomMode = jsonModes.getJSONObject("Custom");
						
						if (jsonCustomMode.has("modeId")) {
							customMode.setModeId(jsonCustomMode.getString("modeId"));
						}

						if (jsonCustomMode.has("protected")) {
							customMode.setProtected(jsonCustomMode.getBoolean("protected"));
						}

						if (jsonCustomMode.has("permissions")) {
							JSONArray jsonPermissions = jsonCustomMode.getJSONArray("permissions");

							for (int j = 0; j < jsonPermissions.length(); j++) {
								Object value = jsonPermissions.get(j);

								if (value instanceof String) {
									customMode.addPermission((String) value);
								}
							}
						}
						
						mCustomMode = customMode;
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
            }

            //Parse Video Data
            try {
                // Video comes in two shapes. An array holds per-stream bitrate data and fills
                // videoInfoArr; an object holds resolution options and fills the two resolution
                // maps. optJSONArray returns null for the object shape, which sends that shape to
                // the second branch.
                if(null != jsonCapabilities.optJSONArray("Video")){
                    JSONArray videoArray = jsonCapabilities.getJSONArray("Video");
                    // Only the array shape clears its list; the object shape adds to maps that are
                    // never cleared.
                    videoInfoArr.clear();

                    for (int i = 0; i < videoArray.length(); i++) {
                        JSONObject videoItem = videoArray.getJSONObject(i);
                        VideoInfo videoInfo = new VideoInfo();
                        // The Bitrate fallbacks apply only when Bitrate exists. For example, a
                        // Bitrate of {max:2048} yields max 2048, min 50, units KB and default 500.
                        if (videoItem.has("Bitrate")) {
                            JSONObject bitRateItem = videoItem.getJSONObject("Bitrate");
                            videoInfo.max = bitRateItem.optInt("max", 1024);
                            videoInfo.min = bitRateItem.optInt("min", 50);
                            videoInfo.units = bitRateItem.optString("units", "KB");
                            videoInfo.defaultValue = bitRateItem.optInt("default", 500);
                        }
                        // FramesPerSecond and GroupOfPictures fall back to 24 and 2 whether or not
                        // Bitrate was present.
                        videoInfo.framesPerSecond = videoItem.optInt("FramesPerSecond", 24);

                        // Codecs is read with getJSONArray, so an element without it throws and
                        // stops the loop. Entries added before that element stay in videoInfoArr.
                        JSONArray jsonCodecs = videoItem.getJSONArray("Codecs");
                        videoInfo.codecs = new ArrayList<>();
                        for (int j = 0; j < jsonCodecs.length(); j++) {
                            videoInfo.codecs.add(jsonCodecs.getString(j));
                        }

                        videoInfo.groupOfPictures = videoItem.optInt("GroupOfPictures", 2);
                        videoInfoArr.add(videoInfo);
                    }
                }else if (jsonCapabilities.has("Video")) {
                    // The object shape is taken only when the array shape was not found, so a
                    // payload never fills both.
                    JSONObject jsonVideo = jsonCapabilities.getJSONObject("Video");
                    if (jsonVideo.has("Resolution")) {
                        JSONObject jsonResolution = jsonVideo.getJSONObject("Resolution");
                        if (jsonResolution.has("options")) {
                            JSONArray jsonOptions = jsonResolution.getJSONArray("options");

                            // Iterates the known names rather than the options array, so names
                            // outside resolutionTypes are ignored. For each name, the first option
                            // object containing it wins and the inner loop breaks.
                            for (String sResType : resolutionTypes) {

                                for (int i = 0; i < jsonOptions.length(); i++) {
                                    JSONObject jsonOption = jsonOptions.getJSONObject(i);
                                    // An options element can hold several names, and each name is
                                    // found in its own pass of the outer loop.
                                    if (jsonOption.has(sResType)) {
                                        Resolution resolution = new Resolution();
                                        resolution.setName(sResType);

                                        JSONObject jsonResolutionType = jsonOption.getJSONObject(sResType);

                                        if (jsonResolutionType.has("x")) {
                                            resolution.setWidth(jsonResolutionType.getInt("x"));
                                        }

                                        if (jsonResolutionType.has("y")) {
                                            resolution.setHeight(jsonResolutionType.getInt("y"));
                                        }

                                        // The name map gets a resolution whose width or height
                                        // stays unset when x or y is missing. The height map is
                                        // built with getInt for both values, which throws in that
                                        // case and ends resolution parsing after the name map
                                        // entry already exists.
                                        mapResolutions.put(sResType, resolution);

                                        // A second Resolution object is built for the height map,
                                        // so the two maps hold separate objects for the same name.
                                        Resolution resolution2 = new Resolution(sResType, jsonResolutionType.getInt("x"), jsonResolutionType.getInt("y"));
                                        mapResolutionsByHeight.put(resolution.getHeight(), resolution2);

                                        break;
                                    }
                                }
                            }
                        }

                        // Stored as given, without checking it against the parsed names. It keeps
                        // the earlier value when absent.
                        if (jsonResolution.has("default")) {
                            sResolutionDefault = jsonResolution.getString("default");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Only an object value is parsed; any other type leaves mSupportedDevices
                // unchanged.
                if (jsonCapabilities.has("SupportedDevices") && jsonCapabilities.get("SupportedDevices") instanceof JSONObject) {
                    JSONObject jsonSupportedDevices = jsonCapabilities.getJSONObject("SupportedDevices");
                    mSupportedDevices = new SupportedDevices(jsonSupportedDevices);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // Each options element may carry any of the three type keys, and a later element
                // overwrites an earlier value for the same type. default is read as an int and
                // stays 2 when absent.
                if (jsonCapabilities.has("PowerManagement")) {
                    JSONObject jsonPowerManagement = jsonCapabilities.getJSONObject("PowerManagement");

                    PowerManagement powerManagement = new PowerManagement();

                    if (jsonPowerManagement.has("options")) {
                        JSONArray jsonPowerManagementOptions = jsonPowerManagement.getJSONArray("options");

                        for (int i = 0; i < jsonPowerManagementOptions.length(); i++) {
                            JSONObject jsonPowerManagementOption = jsonPowerManagementOptions.getJSONObject(i);

                            // The three checks are not exclusive, so one options object holding
                            // all three keys sets all three values.
                            if (jsonPowerManagementOption.has("best_video")) {
                                powerManagement.setTypeValue(PowerManagementType.best_video, jsonPowerManagementOption.getInt("best_video"));
                            }

                            if (jsonPowerManagementOption.has("optimized")) {
                                powerManagement.setTypeValue(PowerManagementType.optimized, jsonPowerManagementOption.getInt("optimized"));
                            }

                            if (jsonPowerManagementOption.has("best_battery_life")) {
                                powerManagement.setTypeValue(PowerManagementType.best_battery_life, jsonPowerManagementOption.getInt("best_battery_life"));
                            }
                        }
                    }

                    // default is a plain number and is not checked against the type values above.
                    if (jsonPowerManagement.has("default")) {
                        powerManagement.setDefault(jsonPowerManagement.getInt("default"));
                    }

                    mPowerManagement = powerManagement;
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // aspect and scale keep their defaults, an empty string and true, when absent. The
                // width and height ranges stay null unless given, and missing keys inside them
                // keep RangeHolder defaults.
                if (jsonCapabilities.has("Zoom")) {
                    Zoom zoom = new Zoom();

                    JSONObject jsonZoom = jsonCapabilities.getJSONObject("Zoom");

                    if (jsonZoom.has("aspect")) {
                        zoom.setAspect(jsonZoom.getString("aspect"));
                    }

                    if (jsonZoom.has("scale")) {
                        zoom.setScale(jsonZoom.getBoolean("scale"));
                    }

                    // Width and height are parsed with identical rules; each key inside them is
                    // optional.
                    if (jsonZoom.has("width")) {
                        JSONObject jsonZoomWidth = jsonZoom.getJSONObject("width");

                        RangeHolder widthRange = new RangeHolder();

                        if (jsonZoomWidth.has("max")) {
                            widthRange.setMax(jsonZoomWidth.getInt("max"));
                        }

                        if (jsonZoomWidth.has("min")) {
                            widthRange.setMin(jsonZoomWidth.getInt("min"));
                        }

                        if (jsonZoomWidth.has("step")) {
                            widthRange.setStep(jsonZoomWidth.getInt("step"));
                        }

                        if (jsonZoomWidth.has("default")) {
                            widthRange.setDefault(jsonZoomWidth.getInt("default"));
                        }

                        zoom.setWidth(widthRange);
                    }

                    if (jsonZoom.has("height")) {
                        JSONObject jsonZoomHeight = jsonZoom.getJSONObject("height");

                        RangeHolder heightRange = new RangeHolder();

                        if (jsonZoomHeight.has("max")) {
                            heightRange.setMax(jsonZoomHeight.getInt("max"));
                        }

                        if (jsonZoomHeight.has("min")) {
                            heightRange.setMin(jsonZoomHeight.getInt("min"));
                        }

                        if (jsonZoomHeight.has("step")) {
                            heightRange.setStep(jsonZoomHeight.getInt("step"));
                        }

                        if (jsonZoomHeight.has("default")) {
                            heightRange.setDefault(jsonZoomHeight.getInt("default"));
                        }

                        zoom.setHeight(heightRange);
                    }

                    mZoom = zoom;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // Missing keys keep RangeHolder defaults, so a Brightness object with only max 10
                // gives a range of 1..10 with default 3.
                if (jsonCapabilities.has("Brightness")) {
                    JSONObject jsonBrightness = jsonCapabilities.getJSONObject("Brightness");

                    RangeHolder brightnessRange = new RangeHolder();

                    if (jsonBrightness.has("max")) {
                        brightnessRange.setMax(jsonBrightness.getInt("max"));
                    }

                    if (jsonBrightness.has("min")) {
                        brightnessRange.setMin(jsonBrightness.getInt("min"));
                    }

                    if (jsonBrightness.has("step")) {
                        brightnessRange.setStep(jsonBrightness.getInt("step"));
                    }

                    if (jsonBrightness.has("default")) {
                        brightnessRange.setDefault(jsonBrightness.getInt("default"));
                    }

                    mBrightness = brightnessRange;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {

                //Motion detection test parsing
                if (jsonCapabilities.has("MotionDetectionTest")) {
                    // This reads the default value into the light test flag. It is separate from
                    // bMotionDetectionTest, which records only that the section exists.
                    JSONObject jsonMotionDetectionTest = jsonCapabilities.getJSONObject("MotionDetectionTest");

                    if (jsonMotionDetectionTest.has("default")) {
                        mLightMotionDetectionTest = jsonMotionDetectionTest.getBoolean("default");
                    }
                }

                //Range finder test parsing
                if (jsonCapabilities.has("BleRangeTest")) {
                    // The range finder test flag comes from the default value inside BleRangeTest;
                    // an absent default leaves it false.
                    JSONObject jsonRangeFinderTest = jsonCapabilities.getJSONObject("BleRangeTest");

                    if (jsonRangeFinderTest.has("default")) {
                        mLightRangeFinderTest = jsonRangeFinderTest.getBoolean("default");
                    }
                }

                //ALS sensitivity parsing
                if (jsonCapabilities.has("alsSensitivity")) {
                    // Read with the RangeHolder JSON constructor, so any of min, max, default,
                    // step and units may be missing.
                    JSONObject jsonAlsSensitivity = jsonCapabilities.getJSONObject("alsSensitivity");
                    mLightAlsSensitivity = new RangeHolder(jsonAlsSensitivity);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // AC and Battery may both appear. The type then ends up Battery because it is set
                // second. The battery level is set only when level exists, and hasBattery relies
                // on that.
                if (jsonCapabilities.has("PowerSource")) {
                    PowerSource powerSource = new PowerSource();

                    JSONObject jsonPowerSource = jsonCapabilities.getJSONObject("PowerSource");

                    // Powerline frequency options and their default are read only under AC, and
                    // hasFlicker tests the resulting map.
                    if (jsonPowerSource.has("AC")) {
                        JSONObject jsonAC = jsonPowerSource.getJSONObject("AC");
                        powerSource.setType("AC");

                        if(jsonAC.has("PowerlineFrequency")){
                            JSONObject jsonPowerlineFrequency = jsonAC.getJSONObject("PowerlineFrequency");
                            if(jsonPowerlineFrequency.has("options")) {
                                JSONArray jsonPowerlineFrequencyOptions = jsonPowerlineFrequency.getJSONArray("options");

                                for (int j = 0; j < jsonPowerlineFrequencyOptions.length(); j++) {
                                    JSONObject jsonPowerlineFrequencyOption = jsonPowerlineFrequencyOptions.getJSONObject(j);
                                    if (jsonPowerlineFrequencyOption.has("powerline_frequency_auto")) {
                                        powerSource.setPowerlineFrequencyValue(PowerlineFrequencyType.powerline_frequency_auto, jsonPowerlineFrequencyOption.getInt("powerline_frequency_auto"));
                                    }

                                    if (jsonPowerlineFrequencyOption.has("powerline_frequency_60hz")) {
                                        powerSource.setPowerlineFrequencyValue(PowerlineFrequencyType.powerline_frequency_60hz, jsonPowerlineFrequencyOption.getInt("powerline_frequency_60hz"));
                                    }

                                    if (jsonPowerlineFrequencyOption.has("powerline_frequency_50hz")) {
                                        powerSource.setPowerlineFrequencyValue(PowerlineFrequencyType.powerline_frequency_50hz, jsonPowerlineFrequencyOption.getInt("powerline_frequency_50hz"));
                                    }
                                }
                            }

                            // valueOf needs one of the three PowerlineFrequencyType names;
                            // anything else throws. Since mPowerSource is assigned only at the
                            // end, the whole PowerSource section is then dropped for this parse.
                            if (jsonPowerlineFrequency.has("default")) {
                                powerSource.setDefaultPowerlineFrequency(PowerlineFrequencyType.valueOf(jsonPowerlineFrequency.getString("default")));
                            }
                        }
                    }

                    // The battery tech, charger tech and charging state lists are sets of strings,
                    // so duplicates collapse and non-string entries are skipped.
                    if (jsonPowerSource.has("Battery")) {
                        JSONObject jsonBattery = jsonPowerSource.getJSONObject("Battery");
                        powerSource.setType("Battery");

                        // Only min, max and units are read for the level. The default and step
                        // keep the RangeHolder values of 3 and 1.
                        if (jsonBattery.has("level")) {
                            RangeHolder batteryLevel = new RangeHolder();

                            JSONObject jsonLevel = jsonBattery.getJSONObject("level");

                            if (jsonLevel.has("max")) {
                                batteryLevel.setMax(jsonLevel.getInt("max"));
                            }

                            if (jsonLevel.has("min")) {
                                batteryLevel.setMin(jsonLevel.getInt("min"));
                            }

                            if (jsonLevel.has("units")) {
                                batteryLevel.setUnits(jsonLevel.getString("units"));
                            }

                            powerSource.setLevel(batteryLevel);
                        }

                        if (jsonBattery.has("batteryTech")) {
                            JSONArray jsonBatteryTechs = jsonBattery.getJSONArray("batteryTech");

                            for (int j = 0; j < jsonBatteryTechs.length(); j++) {
                                Object value = jsonBatteryTechs.get(j);

                                if (value instanceof String) {
                                    powerSource.addBatteryTech((String) value);
                                }
                            }
                        }

                        if (jsonBattery.has("chargerTech")) {
                            JSONArray jsonChargerTechs = jsonBattery.getJSONArray("chargerTech");

                            for (int j = 0; j < jsonChargerTechs.length(); j++) {
                                Object value = jsonChargerTechs.get(j);

                                if (value instanceof String) {
                                    powerSource.addChargerTech((String) value);
                                }
                            }
                        }

                        if (jsonBattery.has("chargingState")) {
                            JSONArray jsonChargingStates = jsonBattery.getJSONArray("chargingState");

                            for (int j = 0; j < jsonChargingStates.length(); j++) {
                                Object value = jsonChargingStates.get(j);

                                if (value instanceof String) {
                                    powerSource.addChargingState((String) value);
                                }
                            }
                        }
                    }

                    // Published after all sub-parts succeed, so a failure anywhere keeps the
                    // previous PowerSource.
                    mPowerSource = powerSource;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // Alarm detection support
                if(jsonCapabilities.has("alarmDetectionOn")) {
                    // getBoolean needs supported to be present and boolean. Otherwise the flag
                    // keeps its previous value.
                    JSONObject json = jsonCapabilities.getJSONObject("alarmDetectionOn");
                    isAlarmDetectionSupported = json.getBoolean("supported");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The NightLight constructor catches JSON errors itself. Other exceptions it
                // throws end up in this catch, which leaves the previous mNightLight.
                if (jsonCapabilities.has("NightLight")) {
                    JSONObject jsonNightLight = jsonCapabilities.getJSONObject("NightLight");
                    NightLight nightLight = new NightLight(jsonNightLight);
                    mNightLight = nightLight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The constructor parses storageSize and timer independently. A stored
                // AudioPlayback may therefore have either part missing.
                if (jsonCapabilities.has("AudioPlayback")) {
                    JSONObject jsonAudioPlayback = jsonCapabilities.getJSONObject("AudioPlayback");
                    AudioPlayback audioPlayback = new AudioPlayback(jsonAudioPlayback);
                    mAudioPlayback = audioPlayback;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Presence alone sets bFieldOfView, even when there are no options to list.
                if (jsonCapabilities.has("FieldOfView")) {
                    bFieldOfView = true;
                    JSONObject jsonFieldOfView = jsonCapabilities.getJSONObject("FieldOfView");
                    // optString gives an empty string when default is absent; no option key then
                    // matches, so the holder gets no default.
                    String defaultFoV = jsonFieldOfView.optString("default");
                    if (jsonFieldOfView.has("options")) {
                        mFieldOfViewValues = new EnumHolder<>();
                        JSONArray jsonOptions = jsonFieldOfView.getJSONArray("options");

                        // Each option is an object whose first key, from the keys iterator, names
                        // the option and whose int value is added in order. The matching key
                        // becomes the default. For example, options [{a:100},{b:120}] with default
                        // b give values 100 and 120 and default 120.
                        for (int j = 0; j < jsonOptions.length(); j++) {
                            JSONObject jsonItem = jsonOptions.getJSONObject(j);
                            Iterator<String> keys = jsonItem.keys();
                            // An empty option object makes keys.next throw NoSuchElementException.
                            // The outer catch then ends the section, keeping the values added so
                            // far.
                            String key = keys.next();
                            final int fovValue = jsonItem.getInt(key);
                            mFieldOfViewValues.addValue(fovValue);
                            if(key.equals(defaultFoV)){
                                mFieldOfViewValues.setDefault(fovValue);
                            }
                        }
                    }
                }else{
                    //For the FieldOfView we have a special case, the camera does not provide this configuration.
                    if(sModelId.equalsIgnoreCase("ABC1000")){
                        // Applies only when setModelId was called with this one model id before
                        // parsing. The values are a fixed list of five with no default set.
                        bFieldOfView = true;
                        mFieldOfViewValues = new EnumHolder<>();
                        mFieldOfViewValues.addValue(90);
                        mFieldOfViewValues.addValue(100);
                        mFieldOfViewValues.addValue(110);
                        mFieldOfViewValues.addValue(120);
                        mFieldOfViewValues.addValue(130);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The sensor map is replaced on every parse that has AmbientSensors, so sensors
                // missing from this payload disappear. Without the section, the old map stays.
                if(jsonCapabilities.has("AmbientSensors")){
                    JSONObject ambientSensorsObject = jsonCapabilities.getJSONObject("AmbientSensors");
                    // The capacity of 3 matches the three sensor keys checked below; other sensor
                    // keys are ignored.
                    mapAmbientSensorCapabilities = new HashMap<>(3);
                    if(ambientSensorsObject.has("TemperatureSensor")){
                        AmbientSensor sensor = new AmbientSensor(ambientSensorsObject.getJSONObject("TemperatureSensor"));
                        mapAmbientSensorCapabilities.put(SensorConfig.SENSOR_TYPE.temperature, sensor);
                    }

                    if(ambientSensorsObject.has("HumiditySensor")){
                        AmbientSensor sensor = new AmbientSensor(ambientSensorsObject.getJSONObject("HumiditySensor"));
                        mapAmbientSensorCapabilities.put(SensorConfig.SENSOR_TYPE.humidity, sensor);
                    }

                    if(ambientSensorsObject.has("AirQualitySensor")){
                        AmbientSensor sensor = new AmbientSensor(ambientSensorsObject.getJSONObject("AirQualitySensor"));
                        mapAmbientSensorCapabilities.put(SensorConfig.SENSOR_TYPE.airQuality, sensor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Support is set before maxZones and requisites are read. Both are required, so a
                // missing one throws after support is already on and before the zone types are
                // read. Among the requisites, only chargerTech is used.
                if(jsonCapabilities.has("ActivityZones")){
                    bActivityZonesSupport = true;
                    JSONObject jsonActivityZones = jsonCapabilities.getJSONObject("ActivityZones");
                    mMaxActivityZones = jsonActivityZones.getInt("maxZones");

                    JSONArray chargerTechValues;
                    // requisites must be an object. Its keys are iterated so that only chargerTech
                    // triggers work, and the switch ignores every other name.
                    JSONObject requisitesObj = jsonActivityZones.getJSONObject("requisites");
                    Iterator<String> keys = requisitesObj.keys();
                    while (keys.hasNext()) {
                        String requisiteName = keys.next();
                        switch (requisiteName) {
                            case "chargerTech":
                                chargerTechValues = requisitesObj.getJSONArray("chargerTech");
                                mActivityZonesChargerTechs = new HashSet<>();
                                for (int i = 0; i < chargerTechValues.length(); i++) {
                                    mActivityZonesChargerTechs.add(chargerTechValues.getString(i));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // This call runs after the trigger-level calls, so ZoneTypes here replaces any
                    // set built from the triggers.
                    parseActivityZonesObject(jsonActivityZones);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // This top-level LightSetting is kept whole in mLightSetting and read through
                // getLightSetting. It does not touch the LightOnAction fields.
                if(jsonCapabilities.has("LightSetting")){
                    JSONObject jsonLightSetting = jsonCapabilities.getJSONObject("LightSetting");
                    mLightSetting = new LightSetting(jsonLightSetting);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                // optBoolean returns false for a missing or non-boolean default, so the section's
                // presence alone does not enable the feature.
                if(jsonCapabilities.has("WindNoiseReduction")){
                    JSONObject wnrJson = jsonCapabilities.getJSONObject("WindNoiseReduction");
                    bWindNoiseReduction = wnrJson.optBoolean("default");
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // The AutoHDR and VideoMode flags are plain presence checks outside any try, because
            // has never throws.
            bAutoHDR = jsonCapabilities.has("AutoHDR");

            // The contents of VideoMode are not read; only its presence is recorded.
            bVideoMode = jsonCapabilities.has("VideoMode");

            try{
                // Presence alone turns the spotlight on. Intensity goes through the RangeHolder
                // JSON constructor, so missing keys inside it keep defaults.
                if(jsonCapabilities.has("Spotlight")){
                    bSpotlight = true;
                    JSONObject spotlightJson = jsonCapabilities.getJSONObject("Spotlight");

                    if(spotlightJson.has("spotLightIntensity")){
                        mSpotlightIntensity = new RangeHolder(spotlightJson.getJSONObject("spotLightIntensity"));
                    }

                    JSONObject animations = spotlightJson.optJSONObject("spotLightAnimations");
                    if(animations != null){
                        mSpotlightAnimations = new EnumHolder<>();

                        String defaultAnim = animations.optString("default");
                        // Animation names go through valueOf. A missing or unknown default throws
                        // before options are read, which leaves an empty holder with no default,
                        // and the catch ends the section.
                        mSpotlightAnimations.setDefault(SpotlightAnimation.valueOf(defaultAnim));
                        if(animations.has("options")) {
                            JSONArray optionsArr = animations.getJSONArray("options");
                            for (int i = 0; i < optionsArr.length(); i++) {
                                mSpotlightAnimations.addValue(SpotlightAnimation.valueOf(optionsArr.getString(i)));
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            try{
                // optBoolean gives false for a missing or non-boolean default, so the section must
                // say true explicitly.
                if(jsonCapabilities.has("IdentityLED")){
                    JSONObject identityLedJson = jsonCapabilities.getJSONObject("IdentityLED");
                    bIdentityLED = identityLedJson.optBoolean("default");
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // This block sits outside any try, so it uses only calls that cannot throw.
            // optJSONObject returns null for a non-object value, and optBoolean falls back instead
            // of throwing. proxy takes precedence over supported.
            if (jsonCapabilities.has("SmartTracking")) {
                    JSONObject smartTracing = jsonCapabilities.optJSONObject("SmartTracking");
                    if (null != smartTracing) {
                        if (smartTracing.has("default")) {
                            bSmartTracking = smartTracing.optBoolean("default");
                        }
                        if (smartTracing.has("proxy")) {
                            // Passing the current value as the fallback keeps it unchanged when
                            // proxy is present but not a boolean.
                            bSmartTrackingProxy = smartTracing.optBoolean("proxy", bSmartTrackingProxy);
                        } else if (smartTracing.has("supported")) {
                            bSmartTrackingProxy = smartTracing.optBoolean("supported", bSmartTrackingProxy);
                        }
                    }
            }

            // Same rules as SmartTracking, but there is no default flag here; only the
            // proxy-or-supported value is kept.
            if (jsonCapabilities.has("SmartZoom")) {
                JSONObject smartZoom = jsonCapabilities.optJSONObject("SmartZoom");
                if (smartZoom != null && smartZoom.has("proxy")) {
                    bSmartZoomProxy = smartZoom.optBoolean("proxy", bSmartZoomProxy);
                } else if (smartZoom != null && smartZoom.has("supported")) {
                    bSmartZoomProxy = smartZoom.optBoolean("supported", bSmartZoomProxy);
                }
            }
		}

	}

    /**
     * Called for each ActivityZones object found: under the IV trigger, under the PIR trigger and
     * at the top level. When ZoneTypes is present, the set is replaced even if the array is empty
     * or not an array, so the last call with ZoneTypes decides the result. Without ZoneTypes, the
     * set is left as is.
     */
    private void parseActivityZonesObject(JSONObject jsonActivityZones) {
        if (jsonActivityZones.has("ZoneTypes")) {
            // Created before the array is checked, so a ZoneTypes value that is not an array still
            // resets the set to empty.
            mActivityZonesTypes = new HashSet<>();
            JSONArray zoneTypes = jsonActivityZones.optJSONArray("ZoneTypes");
            if (zoneTypes != null) {
                for (int i = 0; i < zoneTypes.length(); i++) {
                    final JSONObject zoneType = zoneTypes.optJSONObject(i);
                    if (zoneType != null) {
                        // Every key of every array element is tried as an ActivityZoneTypes
                        // constant, so one element may add several types.
                        Stream.of(zoneType.keys()).forEach(type -> {
                            try {
                                final ActivityZoneTypes value = Enum.valueOf(ActivityZoneTypes.class, type);
                                mActivityZonesTypes.add(value);
                            } catch (Exception enumException) {
                                // Unknown zone types are always dropped; the stack trace and the
                                // log line appear only when logging is enabled.
                                if (FeatureAvailability.isLoggingEnabled()) {
                                    enumException.printStackTrace();
                                    Log.e(TAG, "parseActivityZonesObject: unsupported zone type - " + type);
                                }
                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Null when no ZoneTypes was ever seen; empty when ZoneTypes was present but held no known
     * type.
     */
    public Set<ActivityZoneTypes> getActivityZonesTypes() {
        return mActivityZonesTypes;
    }

    /**
	 * Get Device Capabilities from cache
	 * @param modelId	- model id of device
	 * @param interfaceVersion	- interface version of device
	 * @return - Device capability object
	 */
	public static DeviceCapabilities getDeviceCapabilities(String modelId, String interfaceVersion) {
		// build cache key
		String key = getDeviceCapabilitiesKey(modelId, interfaceVersion);
		
		// Returns null both when the cache was never created and when the key is absent. The key
		// is lower-cased, so lookups ignore case in the model id and the version.
		if(mapDeviceCapabilities != null && mapDeviceCapabilities.containsKey(key)) {
			return mapDeviceCapabilities.get(key);
		}
		
		return null;
	}
	
	/**
	 * Set Device Capabilities to cache
	 * @param modelId	- model id of device
	 * @param interfaceVersion	- interface version of device
	 * @param deviceCapabilities - Device capability object
	 */
	public static void setDeviceCapabilities(String modelId, String interfaceVersion, DeviceCapabilities deviceCapabilities) {
		// build cache key
		String key 						= getDeviceCapabilitiesKey(modelId, interfaceVersion);
		
		// Creates the cache on first use and replaces any entry under the same key. Listeners are
		// notified even when the same object is stored again.
		if(mapDeviceCapabilities == null) {
			mapDeviceCapabilities = new HashMap<String, DeviceCapabilities>();
		}
		
		// The entry is stored before notification, so listeners that call getDeviceCapabilities
		// see the new object.
		mapDeviceCapabilities.put(key, deviceCapabilities);
		
		// notify about ready event
		notifyReadyListeners(modelId, interfaceVersion, deviceCapabilities);
	}

	/**
	 * Clear unused capabilities
	 * @param modelIds list of model ids of camera in system
	 */
	public static void deleteUnusedDeviceCapabilities(Set<String> modelIds) {
		if (mapDeviceCapabilities == null)
			return;

		// retainAll compares whole key strings with the given set. A map entry survives only when
		// its combined key string is itself an element of modelIds.
		mapDeviceCapabilities.keySet().retainAll(modelIds);

		// The database copy is pruned with the same ids, and the controller is closed right after.
		DatabaseModelController databaseController = new DatabaseModelController();
		databaseController.removeUnusedDeviceCapabilities(modelIds);
		databaseController.CloseDatabase();
	}

	/**
	 * Generate cache key
	 * @param modelId		- model id of device
	 * @param interfaceVersion	- interface version of device
	 * @return generated key
	 */
	public static String getDeviceCapabilitiesKey(String modelId, String interfaceVersion) {
		// Joins the two parts with an underscore and lower-cases the result; for example, (Cam5,
		// 1.2) gives cam5_1.2. A null argument becomes the text null inside the key rather than
		// failing.
		return (modelId+"_"+interfaceVersion).toLowerCase();
	}
	
	/**
	 * @return the modelId
	 */
	public String getModelId() {
		return sModelId;
	}

	/**
	 * @param modelId the modelId to set
	 */
	public void setModelId(String modelId) {
		// Must run before parseJsonResponseObject for the FieldOfView model id fallback to see the
		// id; the field starts out empty.
		this.sModelId = modelId;
	}

    public boolean hasArloAutomation(){
	    // Any version of 0 or higher counts. The initial -1 means the SmartHome section gave no
	    // version.
	    return arloAutomationVersion >= 0;
    }

    public void setArloAutomationVersion(int arloAutomationVersion){
        this.arloAutomationVersion = arloAutomationVersion;
    }

    /**
	 * @return the interfaceVersion
	 */
	public String getInterfaceVersion() {
		return sInterfaceVersion;
	}

	/**
	 * @param interfaceVersion the interfaceVersion to set
	 */
	public void setInterfaceVersion(String interfaceVersion) {
		this.sInterfaceVersion = interfaceVersion;
	}

    /**
     * @return the interfaceSchemaVersion
     */
    public String getInterfaceSchemaVersion() {
        return sInterfaceSchemaVer;
    }

    /**
     * @param interfaceSchemaVer the interfaceSchemaVer to set
     */
    public void setInterfaceSchemaVersion(String interfaceSchemaVer) {
        this.sInterfaceSchemaVer = interfaceSchemaVer;
    }

	/**
	 * @return the id
	 */
	public String getID() {
		return sID;
	}
	
	/**
	 * @return the schemaVersion
	 */
	public int getSchemaVersion() {
		return iSchemaVersion;
	}
	
	/**
	 * @return the icon
	 */
	public String getIconName() {
		return sIcon;
	}
	
	/**
	 * Return if resource type is supported
	 * @param resourceType - check resource type support
	 * @return resource type support
	 */
	public boolean hasResourceType(ResourceType resourceType) {
		// True only for types collected from the ResourceTypes array; USB covers every entry with
		// the USB prefix.
		if(resourceTypes != null) {
			return resourceTypes.contains(resourceType);
		}
		
		return false;
	}
	
	/**
	 * @return audio support
	 */
	public boolean hasAudio() {
		return bAudio;
	}
	
	/**
	 * @return audio volume range
	 */
	public RangeHolder getAudioVolume() {
		return audioVolume;
	}
	
	/**
	 * @return streaming support
	 */
	public boolean hasStreaming() {
		return bStreaming;
	}

	/**
	 * True once a payload contained LocalStreaming inside Streaming; no parse resets it to false.
	 */
	public boolean hasStreamingLocal() {
		return bStreamingLocal;
	}
	public boolean hasStreamingSIP(){
	    return bStreamingSIP;
    }

    /**
     * See bStreamingContinuous: true if any stream type, in any parse on this instance, reported
     * continuous.
     */
    public boolean hasStreamingContinuous() {
        return bStreamingContinuous;
    }

	/**
	 * @return push to talk support
	 */
	public boolean hasPushToTalk() {
		return bPushToTalk;
	}
	
	/**
	 * Null unless a FirmwareUpgrade key was present. It is replaced on each parse that has one.
	 */
	private FirmwareUpgradeCapability mFirmwareUpgradeCapability;
	
	/**
	 * 
	 * @return firmware upgrade capabilities
	 */
	public FirmwareUpgradeCapability getFirmwareUpgradeCapability() {
		return mFirmwareUpgradeCapability;
	}
	
	/**
	 * @return olson timezone support
	 */
	public boolean hasOlsonTimeZone() {
		return bOlsonTimezone;
	}
	
	/**
	 * @return posix timezone support
	 */
	public boolean hasPosizTimezone() {
		return bPosixTimezone;
	}

	/**
	 * @return name support 
	 */
	public boolean hasName() {
		return bName;
	}
	
	/**
	 * @return night vision support
	 */
	public boolean hasNightVision() {
		return bNightVision;
	}
	
	/**
	 * @return mirror support
	 */
	public boolean hasMirror() {
		return bMirror;
	}
	
	/**
	 * @return flip support
	 */
	public boolean hasFlip() {
		return bFlip;
	}
	
	/**
	 * @return status light support
	 */
	public boolean hasStatusLight() {
		return bStatusLight;
	}
	
	/**
	 * @return speaker support
	 */
	public boolean hasSpeaker() {
		return bSpeaker;
	}

	/**
	 * @return speaker volume range
	 */
	public RangeHolder getSpeakerVolume() {
		return mSpeakerVolume;
	}

    /**
     * Non-null only after a Melody section was parsed; its step and units are always the
     * RangeHolder defaults.
     */
    public RangeHolder getMelodyVolume() {
        return mMelodyVolume;
    }

    /**
	 * @return camera enable support
	 */
	public boolean hasCameraEnable() {
		return bCameraEnable;
	}
	
	/**
	 * 
	 * @return local media storage support
	 */
	public boolean hasLocalMediaStorage() {
		return bLocalMediaStorage;
	}

	/**
	 * 
	 * @return local media storage data
	 */
	public LocalMediaStorage getLocalMediaStorage() {
		return mLocalMediaStorage;
	}

	/**
	 *
	 * @return best local media storage support
	 */
	public boolean hasBestLocalRecording() {
		// Reflects only setBestLocalRecording on this object. The parser puts bestLocalRecording
		// into LocalMediaStorage instead, so the two values can differ.
		return bBestLocalMediaStorage;
	}

	/**
	 * Set Best Local Media Storage support
	 * @param bBestLocalRecording - best support
	 */
	public void setBestLocalRecording(boolean bBestLocalRecording) {
		this.bBestLocalMediaStorage = bBestLocalRecording;
	}
	/**
	 *
	 * @return Connectivity support
	 */
	public boolean hasConnectivity() {
		// True once a Connectivity object has been parsed, even if it listed no known medium.
		return mConnectivity != null;
	}
	
	/**
	 * 
	 * @return Connectivity
	 */
	public Connectivity getConnectivity() {
		return mConnectivity;
	}
	
	/**
	 *
	 * @return IVMotionDetectionTrigger support
	 */
	public boolean hasIVMotionDetectionTrigger() {
		// Non-null only when AutomationTriggers had this trigger. A later payload without it
		// leaves the earlier value in place.
		return mIVMotionDetectionTrigger != null;
	}
	
	/**
	 * 
	 * @return IVMotionDetectionTrigger
	 */
	public RangeHolder getIVMotionDetectionTrigger() {
		return mIVMotionDetectionTrigger;
	}

	/**
	 *
	 * @return AudioDetectionTrigger support
	 */
	public boolean hasAudioDetectionTrigger() {
		return mAudioDetectionTrigger != null;
	}

	/**
	 *
	 * @return AudioDetectionTrigger
	 */
	public RangeHolder getAudioDetectionTrigger() {
		return mAudioDetectionTrigger;
	}

    /**
     *
     * @return PIRMotionDetectionTrigger support
     */
    public boolean hasPIRMotionDetectionTrigger() {
        return mPIRMotionDetectionTrigger != null;
    }

    /**
     *
     * @return PIRMotionDetectionTrigger
     */
    public RangeHolder getPIRMotionDetectionTrigger() {
        return mPIRMotionDetectionTrigger;
    }

	/**
	 * @return activity zones support
	 */
	public boolean hasActivityZonesSupport() {
		// Set by a maxZones value in either trigger's ActivityZones or by the top-level
		// ActivityZones section.
		return bActivityZonesSupport;
	}
	
	/**
	 * Test automation trigger to be default or not
	 * @param automationTrigger - trigger enum to be tested
	 * @return check result
	 */
	public boolean hasAutomationTriggerDefault(AutomationTrigger automationTrigger) {
		// Answers from the last AutomationTriggers.default array read; the set is empty when none
		// was present.
		if(sAutomationTriggersDefault != null) {
			return sAutomationTriggersDefault.contains(automationTrigger);
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return None automation action support
	 */
	public boolean hasAutomationActionNone() {
		return bAutomationActionNone;
	}
	
	/**
	 * 
	 * @return recording action support
	 */
	public boolean hasRecordingAction() {
		return bRecordingAction;
	}

	/**
	 *
	 * @return recording action fixed time support
	 */
	public boolean hasRecordingActionFixedTime() {
		return mRecordingActionFixedTime != null;
	}

	/**
	 *
	 * @return details of recording action fixed time
	 */
	public RangeHolder getRecordingActionFixedTime() {
		return mRecordingActionFixedTime;
	}

	/**
	 * 
	 * @return recording action automated stop support
	 */
	public boolean hasRecordingActionAutomatedStop() {
		return mRecordingActionAutomatedStop != null;
	}
	
	/**
	 * 
	 * @return details of recording action automated stop
	 */
	public RangeHolder getRecordingActionAutomatedStop() {
		return mRecordingActionAutomatedStop;
	}
	
	/**
	 * Test recording action to be default or not
	 * @param recordingAction - the recording action to be tested
	 * @return test result
	 */
	public boolean hasRecordingActionDefault(RecordingAction recordingAction) {
		if(mRecordingActionsDefault != null) {
			return mRecordingActionsDefault.contains(recordingAction);
		}
		
		return false;
	}

    /**
     * Null unless RecordingAction.FixedTime carried smokeCOAlarmDetection; the setter replaces it
     * directly.
     */
    public RangeHolder getRecordingActionSmokeCOAlarmDetection() {
        return recordingActionSmokeCOAlarmDetection;
    }

    public void setRecordingActionSmokeCOAlarmDetection(RangeHolder recordingActionSmokeCOAlarmDetection) {
        this.recordingActionSmokeCOAlarmDetection = recordingActionSmokeCOAlarmDetection;
    }

    /**
	 * 
	 * @return light on action support
	 */
	public boolean hasLightOnAction() {
		return bLightOnAction;
	}
	
	/**
	 * 	
	 * @return light on action color
	 */
	public LightColor getLightOnActionColor() {
		return mLightOnActionColor;
	}
	
	/**
	 * 
	 * @return light on action duration
	 */
	public RangeHolder getLightOnActionDuration() {
		// Holds FixedTime or, failing that, duration from LightOnAction.
		return mLightOnActionFixedTime;
	}
	
	/**
	 * 	
	 * @return light on action brightness
	 */
	public RangeHolder getLightOnActionBrightness() {
		return mLightOnActionBrightness;
	}

    /**
     * 
     * @return light ALS sensitivity
     */
    public RangeHolder getLightAlsSensitivity() {
        return mLightAlsSensitivity;
    }
	
	/**
	 * 
	 * @return light on action flash
	 */
	public EnumHolder<String> getLightOnActionFlash() {
		return mLightOnActionFlash;
	}
	
	/**
	 * 
	 * @return light motion detection test
	 */
	public boolean hasLightMotionDetectionTest() {
		// Comes from MotionDetectionTest.default, not from the presence flag that
		// hasMotionDetectionTest returns.
		return mLightMotionDetectionTest;
	}
	
	/**
	 * 
	 * @return light range finder test
	 */
	public boolean hasLightRangeFinderTest() {
		// Comes from the default value inside BleRangeTest.
		return mLightRangeFinderTest;
	}
	
	/**
	 * @return snapshot action support
	 */
	public boolean hasSnapshotAction() {
		return bSnapshotAction;
	}

	/**
	 * @return push notification action support
	 */
	public boolean hasPushNotificationAction() {
		return bPushNotificationAction;
	}

	/**
	 * @return email list action support
	 */
	public boolean hasEmailListAction() {
		return bEmailListAction;
	}

	/**
	 * True when AutomationActions has a SirenAction key, even if none of its duration, pattern,
	 * type or volume objects parsed.
	 */
	public boolean hasSirenAction() { return bSirenAction; }
	/**
	 * Test automation action to be default or not
	 * @param automationAction - automation action to be tested
	 * @return test result
	 */
	public boolean hasAutomationActionDefault(AutomationAction automationAction) {
		if(sAutomationActionsDefault != null) {
			return sAutomationActionsDefault.contains(automationAction);
		}
		
		return false;
	}
	
	/**
	 * @return schedule
	 */
	public boolean hasSchedule() {
		return mSchedule != null;
	}
	
	/**
	 * @return schedule
	 */
	public Schedule getSchedule() {
		return mSchedule;
	}
	
	/**
	 * @return armed mode
	 */
	public boolean hasArmedMode() {
		return mArmedMode != null;
	}
	
	/**
	 * @return armed mode
	 */
	public Mode getArmedMode() {
		return mArmedMode;
	}
	
	/**
	 * @return disarmed mode
	 */
	public boolean hasDisarmedMode() {
		return mDisarmedMode != null;
	}
	
	/**
	 * @return disarmed mode
	 */
	public Mode getDisarmedMode() {
		return mDisarmedMode;
	}
	
	/**
	 * @return Custom mode
	 */
	public boolean hasCustomMode() {
		return mCustomMode != null;
	}
	
	/**
	 * @return Custom mode
	 */
	public Mode getCustomMode() {
		return mCustomMode;
	}
	
	/**
	 * @return Resolution support
	 */
	public boolean hasResolution(String sType) {
		if(mapResolutions != null) {
			// Matches exact names as stored, which are the resolutionTypes spellings such as 720p,
			// so case matters.
			return mapResolutions.containsKey(sType);
		}
		
		return false;
	}

	/**
	 * getter for Resolution object
	 *
	 * @param sType - the type of resolution corresponding to one of the options defined in capabilities
	 * @return the Resolution corresponding to the specified type
	 */
	public Resolution getResolutionByType(String sType){
		if(mapResolutions != null){
			return mapResolutions.get(sType);
		}

		return null;
	}

	/**
	 * @return List of Resolutions feature supported by device
	 */
	public List<Resolution> getResolutions() {
        // Builds a new list on every call, so changing it does not affect the map.
        List<Resolution> resList = new ArrayList<>();
        resList.addAll(mapResolutions.values());

        // Collections.sort uses the natural ordering of Resolution, which must therefore be
        // Comparable.
        Collections.sort(resList);
	    return resList;
    }

    /**
     * Returns the live map, so changes made by a caller alter what getResolutionByHeight answers.
     */
    public HashMap<Integer, Resolution> getMapResolutionsByHeight() {
        return mapResolutionsByHeight;
    }

	public Resolution getResolutionByHeight(int height) {
		// Looks up by the height stored from the y value; a height with no parsed option gives
		// null.
		if(mapResolutionsByHeight != null) {
			return mapResolutionsByHeight.get(height);
		}
		return null;
	}

	/**
	 * @return power management support
	 */
	public boolean hasPowerManagement() {
		return mPowerManagement != null;
	}
	
	/**
	 * @return power management
	 */
	public PowerManagement getPowerManagement() {
		return mPowerManagement;
	}
	
	/**
	 * @return zoom support
	 */
	public boolean hasZoom() {
		return mZoom != null;
	}
	
	/**
	 * @return zoom
	 */
	public Zoom getZoom() {
		return mZoom;
	}

	/**
	 * @return brightness support
	 */
	public boolean hasBrightness() {
		return mBrightness != null;
	}

	/**
	 * 
	 * @return brightness
	 */
	public RangeHolder getBrightness() {
		return mBrightness;
	}
	
	/**
	 * 
	 * @return PowerSource
	 */
	public boolean hasPowerSource() {
		return mPowerSource != null;
	}
	
	/**
	 * 
	 * @return power source capabilities
	 */
	public PowerSource getPowerSource() {
		return mPowerSource;
	}
	
	/**
	 * 
	 * @return position mode support	
	 */
	public boolean hasPositionMode() {
		// False when PositionMode is missing or its default is not true, even though its presence
		// was recorded one step earlier.
		return bPositionMode;
	}
	
	/**
	 * 
	 * @return proxy position mode support	
	 */
	public boolean hasProxyPositionMode() {
		// From the proxy value inside PositionMode; false when that key is missing.
		return bProxyPositionMode;
	}
	
	public PositionMode getPositionMode() {
		return mPositionMode;
	}
	
	/**
	 * 
	 * @return motion detection test support
	 */
	public boolean hasMotionDetectionTest() {
		return bMotionDetectionTest;
	}
	
	/**
	 * 
	 * @return camera resolution default
	 */
	public String getResolutionDefault() {
		return sResolutionDefault;
	}
	
	/**
	 * 
	 * @return has battery
	 */
	public boolean hasBattery() {
		// True only when PowerSource had Battery with a level object; a Battery entry without
		// level does not count.
		return mPowerSource != null && mPowerSource.getLevel() != null;
	}

	/**
	 * 
	 * @return flicker support
	 */
	public boolean hasFlicker() {
		// True when at least one powerline frequency option was parsed under AC. The map always
		// exists, so the size check cannot hit null.
		return mPowerSource != null && mPowerSource.getPowerlineFrequencyOptions().size() > 0;
	}
	
	/**
	 * 
	 * @return SD Card resource type
	 */
	public boolean hasSDCardStorage() {
		// SD card storage is reported only through ResourceTypes, not through LocalMediaStorage
		// options.
		return resourceTypes.contains(ResourceType.SDCARD);
	}

    /**
	 *
	 * @return USB resource type
	 */
	public boolean hasUSBStorage() {
		// Covers any ResourceTypes entry whose text starts with USB.
		return resourceTypes.contains(ResourceType.USB);
	}
	
	/**
	 * 
	 * @return siren duration intervals
	 */
	public EnumHolder<Integer> getSirenDuration() { return mSirenDuration; }

    /**
     * 
     * @return siren volume intervals
     */
    public RangeHolder getSirenVolume() { return mSirenVolume; }

    /**
     * 
     * @return siren type
     */
    public EnumHolder<String> getSirenType() { return mSirenType; }

    /**
     * 
     * @return blink pattern
     */
    public EnumHolder<String> getSirenPattern() { return mSirenPattern; }

	public boolean hasPTTProxy(){
	    // True by default, so devices whose PushToTalk gives no proxy value report proxying.
	    return bPTTProxy;
    }

	public boolean isPTTFullDuplex(){ return bPTTFullDuplex; }

	public int getMaxActivityZones() {
		// 3 until a maxZones value is read from a trigger or from the top-level ActivityZones.
		return mMaxActivityZones;
	}

	public boolean hasActivityZonesAutomationSupport() {
		// Turned on by any maxZones, or set from enabled in a trigger's ActivityZones.
		return bActivityZonesAutomationSupport;
	}

	/**
	 *
	 * @return supported charger techs for activity zones
	 */
	public Set<String> getActivityZonesChargerTechs() {
		// Null unless the top-level ActivityZones.requisites had a chargerTech array.
		return mActivityZonesChargerTechs;
	}

	/**
	 * True by default once Automation exists, unless AutomationTriggers.rules is false.
	 */
	public boolean hasAutomationTriggerRuleSupport() { return hasAutomationTriggerRuleSupport; }

	public boolean hasAutomationTriggerManualSupport() {
		return hasAutomationTriggerManualSupport;
	}

	/**
	 * Null unless a top-level LightSetting section was parsed.
	 */
	public LightSetting getLightSetting(){ return mLightSetting;}

    public CallSettings getCallSettings(){ return mCallSettings;}

    public SupportedDevices getSupportedDevices(){ return mSupportedDevices;}

    /**
     * From SmartTracking.default; proxy support is a separate flag.
     */
    public boolean hasSmartTracking(){ return bSmartTracking; }

    public boolean isSmartTrackingProxy(){ return bSmartTrackingProxy;}

    public boolean isSmartZoomProxy(){ return bSmartZoomProxy;}

    /**
     * Presence test only: a parsed AudioPlayback may still have a null storage size or timer.
     */
    public boolean hasAudioPlayback() {
        return mAudioPlayback != null;
    }

    public NightLight getNightLight() {
        return mNightLight;
    }

    public AudioPlayback getAudioPlayback() {
        return mAudioPlayback;
    }


    /**
     * Each default is read as a boolean in its own try. A missing or non-boolean value leaves that
     * flag at its initial value: live feed and speaker on, mute off.
     */
    public class CallSettings {
        /**
         * These initial values apply whenever the matching sub-object or its default is absent.
         */
        private boolean liveFeed = true;
        private boolean speaker = true;
        private boolean mute = false;

        public CallSettings(JSONObject callSettingsObject) {
            parseJsonObject(callSettingsObject);
        }

        /**
         * Can be called again on the same object; each call only overwrites the flags its JSON
         * provides.
         */
        public void parseJsonObject(JSONObject callSettingsObject) {

            try {
                if (callSettingsObject.has("LiveFeed")) {
                    JSONObject jsonLiveFeedObj = callSettingsObject.getJSONObject("LiveFeed");
                    this.liveFeed = jsonLiveFeedObj.getBoolean("default");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (callSettingsObject.has("Speaker")) {
                    JSONObject jsonSpeakerObj = callSettingsObject.getJSONObject("Speaker");
                    this.speaker = jsonSpeakerObj.getBoolean("default");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (callSettingsObject.has("Mute")) {
                    JSONObject jsonMuteObj = callSettingsObject.getJSONObject("Mute");
                    this.mute = jsonMuteObj.getBoolean("default");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        public boolean isLiveFeed(){
            return liveFeed;
        }

        public boolean isSpeaker(){
            return speaker;
        }

        public boolean isMute(){
            return mute;
        }

    }

	/**
	 * The top-level LightSetting section. It is separate from the LightSetting inside
	 * LightOnAction, which the main parser reads straight into outer fields.
	 */
	public class LightSetting {
		private LightColor mColor;
		private EnumHolder<Integer> mDuration;
		private EnumHolder<String> mFlash;
		private RangeHolder mBrightness;

		/**
		 * The constructor parses immediately, so each part is null when its key is missing or
		 * failed to parse.
		 */
		public LightSetting(JSONObject lightSettingsObject){
			parseJsonObject(lightSettingsObject);
        }

		public void parseJsonObject(JSONObject lightSettingsObject){

            try {
                if (lightSettingsObject.has("color")){
                    mColor = new LightColor(lightSettingsObject.getJSONObject("color"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

			try {
                if (lightSettingsObject.has("duration")) {
                    mDuration = new EnumHolder<>();

                    JSONObject jsonDuration = lightSettingsObject.getJSONObject("duration");
                    // The holder exists before default is read, so a duration object without
                    // default leaves an empty holder with no default.
                    int iDefault = jsonDuration.getInt("default");
                    mDuration.setDefault(iDefault);

                    if (jsonDuration.has("options")) {
                        JSONArray jsonOptions = jsonDuration.getJSONArray("options");

                        for (int i = 0; i < jsonOptions.length(); i++) {
                            mDuration.addValue(jsonOptions.getInt(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (lightSettingsObject.has("flash")){
                    // Flash parses like duration: the default string first, then the speed strings
                    // as options.
                    mFlash = new EnumHolder<>();

                    JSONObject jsonFlash = lightSettingsObject.getJSONObject("flash");

                    // A missing default throws, which leaves mFlash as an empty holder; the speed
                    // options are not read.
                    String sDefault = jsonFlash.getString("default");
                    mFlash.setDefault(sDefault);

                    if (jsonFlash.has("speed")) {
                        JSONArray jsonOptions = jsonFlash.getJSONArray("speed");

                        for (int i = 0; i < jsonOptions.length(); i++) {
                            mFlash.addValue(jsonOptions.getString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Read with the RangeHolder JSON constructor, so missing keys keep its defaults.
                if(lightSettingsObject.has("brightness")){
                    mBrightness = new RangeHolder(lightSettingsObject.getJSONObject("brightness"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

		public LightColor getColor(){ return mColor; }
		public EnumHolder<Integer> getDuration(){ return  mDuration;}
		public EnumHolder<String> getFlash() { return mFlash; }
		public RangeHolder getBrightness(){ return mBrightness; }

    }

    /**
     * Each options entry is checked for white, then single, then multi, and only the first of
     * those keys found in an entry is used. A later entry of the same kind replaces the earlier
     * object, and kinds never listed stay null.
     */
    public class LightColor {
        private LightWhiteColor mWhite;
        private LightSingleColor mSingle;
        private LightMultiColor mMulti;

        private String mDefaultColorMode;

        public LightColor(JSONObject lightColorObject){
            parseJsonObject(lightColorObject);
        }

        public void parseJsonObject(JSONObject lightColorObject){
            // optString with the current value as its fallback leaves the mode null when default
            // is absent on a fresh object.
            mDefaultColorMode = lightColorObject.optString("default", mDefaultColorMode);

            try {
                // options is required. Without it, the catch leaves all three color kinds null
                // while the default mode is already set.
                JSONArray options = lightColorObject.getJSONArray("options");
                for(int i = 0, size = options.length(); i < size; i++){
                    final JSONObject colorOption = options.getJSONObject(i);

                    // The else-if chain means an entry such as {white:..., single:...} builds only
                    // the white color.
                    if(colorOption.has("white")){
                        mWhite = new LightWhiteColor(colorOption.getJSONObject("white"));
                    }else if(colorOption.has("single")){
                        mSingle = new LightSingleColor(colorOption.getJSONObject("single"));
                    }else if(colorOption.has("multi")){
                        mMulti = new LightMultiColor(colorOption.getJSONObject("multi"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public LightWhiteColor getWhite() {
            return mWhite;
        }

        public LightSingleColor getSingle(){
            return mSingle;
        }

        public LightMultiColor getMulti() {
            return mMulti;
        }

        public String getDefaultColorMode() {
            return mDefaultColorMode;
        }

    }

    /**
     * default is read from the white object itself and is required once pattern exists; missing it
     * leaves an empty holder.
     */
    public class LightWhiteColor {
        private EnumHolder<String> mPattern;
        public LightWhiteColor(JSONObject lightWhiteColor){
            parseJsonObject(lightWhiteColor);
        }

        public void parseJsonObject(JSONObject lightWhiteColor){

            try {
                if (lightWhiteColor.has("pattern")) {
                    mPattern = new EnumHolder<>();

                    // The default is set before the pattern strings are added and is not checked
                    // against them.
                    String sDefault = lightWhiteColor.getString("default");
                    mPattern.setDefault(sDefault);

                    JSONArray jsonPatterns = lightWhiteColor.getJSONArray("pattern");

                    for (int i = 0; i < jsonPatterns.length(); i++) {
                        mPattern.addValue(jsonPatterns.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public EnumHolder<String> getPattern() {
            return mPattern;
        }
    }

    public class LightSingleColor {

        private String mDefaultColor;

        public LightSingleColor(JSONObject lightSingleColorObject){

            parseJsonObject(lightSingleColorObject);
        }

        public void parseJsonObject(JSONObject lightSingleColorObject){
            // Turns the 0x prefix into #, so 0x00FF00 becomes #00FF00. String.replace rewrites
            // every occurrence, not just the first.
            mDefaultColor = lightSingleColorObject.optString("default", mDefaultColor).replace("0x", "#");
        }

        public String getDefaultColor(){
            return mDefaultColor;
        }
    }

    /**
     * c1, c2, c3 and cycle are each parsed in their own try, so one malformed color does not block
     * the others. The colors get the same 0x to # rewrite as the single color.
     */
    public class LightMultiColor {

        private EnumHolder<Integer> mCycle;

        private String mDefaultColor1;
        private String mDefaultColor2;
        private String mDefaultColor3;

        public LightMultiColor(JSONObject lightMultiColorObject) {

            parseJsonObject(lightMultiColorObject);
        }

        public void parseJsonObject(JSONObject lightMultiColorObject){

            try {
                // Each color key holds an object whose default string is the color; the other keys
                // in that object are not read.
                if (lightMultiColorObject.has("c1")) {
                    JSONObject color1 = lightMultiColorObject.getJSONObject("c1");
                    mDefaultColor1 = color1.getString("default").replace("0x", "#");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (lightMultiColorObject.has("c2")) {
                    JSONObject color2 = lightMultiColorObject.getJSONObject("c2");
                    mDefaultColor2 = color2.getString("default").replace("0x", "#");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (lightMultiColorObject.has("c3")) {
                    JSONObject color3 = lightMultiColorObject.getJSONObject("c3");
                    mDefaultColor3 = color3.getString("default").replace("0x", "#");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (lightMultiColorObject.has("cycle")) {
                    JSONObject jsonCycle = lightMultiColorObject.getJSONObject("cycle");

                    // The holder is created before values is read. If values is missing, the
                    // holder stays empty with no default.
                    mCycle = new EnumHolder<>();

                    JSONArray jsonValues = jsonCycle.getJSONArray("values");

                    for (int i = 0; i < jsonValues.length(); i++) {
                        mCycle.addValue(jsonValues.getInt(i));
                    }

                    // default is read after the values are added; when it is missing, the holder
                    // keeps its values but has no default.
                    int iDefault = jsonCycle.getInt("default");
                    mCycle.setDefault(iDefault);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getDefaultColor1(){
            return mDefaultColor1;
        }
        public String getDefaultColor2(){
            return mDefaultColor2;
        }
        public String getDefaultColor3(){
            return mDefaultColor3;
        }
        public EnumHolder<Integer> getCycle() {
            return mCycle;
        }

    }

	/**
	 * Splits a signal quality scale into four bands, each a RangeHolder whose units field carries
	 * the band label: Poor, Weak, Good or Strong.
	 */
	public class PositionMode {
		
		private RangeHolder mPoor = new RangeHolder();
		private RangeHolder mWeak = new RangeHolder();
		private RangeHolder mGood = new RangeHolder();
		private RangeHolder mStrong = new RangeHolder(); 
		
		private boolean bHasOptions = false; 
		
		public PositionMode(JSONObject jsonPositionMode) {
			// set default values
			mPoor.setMin(1);
			mPoor.setMax(25);
			mPoor.setUnits("Poor");
			
			mWeak.setMin(26);
			mWeak.setMax(50);
			mWeak.setUnits("Weak");

			mGood.setMin(51);
			mGood.setMax(75);
			mGood.setUnits("Good");
			
			mStrong.setMin(76);
			mStrong.setMax(100);
			mStrong.setUnits("Strong");
			
			parseJSONObject(jsonPositionMode);
		}
		
		public void parseJSONObject(JSONObject jsonPositionMode) {
			try {
				// hasOptions turns true as soon as options exists, even if it names no band.
				if (jsonPositionMode.has("options")) {
					bHasOptions = true;
					
					JSONObject jsonOptions = jsonPositionMode.getJSONObject("options");
					
					if (jsonOptions.has("Poor")) {
						JSONObject jsonRange = jsonOptions.getJSONObject("Poor");
						// A listed band has min and max replaced through optInt, so a missing
						// bound becomes 0. Bands not listed keep their defaults.
						mPoor.setMin(jsonRange.optInt("min"));
						mPoor.setMax(jsonRange.optInt("max"));
					}
					
					if (jsonOptions.has("Weak")) {
						JSONObject jsonRange = jsonOptions.getJSONObject("Weak");
						mWeak.setMin(jsonRange.optInt("min"));
						mWeak.setMax(jsonRange.optInt("max"));
					}					

					if (jsonOptions.has("Good")) {
						JSONObject jsonRange = jsonOptions.getJSONObject("Good");
						mGood.setMin(jsonRange.optInt("min"));
						mGood.setMax(jsonRange.optInt("max"));
					}

					if (jsonOptions.has("Strong")) {
						JSONObject jsonRange = jsonOptions.getJSONObject("Strong");
						mStrong.setMin(jsonRange.optInt("min"));
						mStrong.setMax(jsonRange.optInt("max"));
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Checks Weak, Good and Strong in that order, inclusive at both ends, and returns the
		 * first band that holds the value; anything else is Poor. With the defaults, 60 falls in
		 * 51..75 and returns Good, while 0 or 120 fit no checked band and return Poor. If bands
		 * overlap, the earlier check wins.
		 */
		public RangeHolder detectMode(int signalQuality) {	
			// check the weak, good and strong ranges, poor otherwise
			if(mWeak != null && mWeak.getMin() <= signalQuality && mWeak.getMax() >= signalQuality) {
				return mWeak;
			}
			
			if(mGood != null && mGood.getMin() <= signalQuality && mGood.getMax() >= signalQuality) {
				return mGood;
			}
			
			if(mStrong != null && mStrong.getMin() <= signalQuality && mStrong.getMax() >= signalQuality) {
				return mStrong;
			}
			
			return mPoor;
		}
		
		/**
		 * Tells whether the bands came partly from the device or are all the built-in defaults.
		 */
		public boolean hasOptions() {
			return bHasOptions;
		}
		
	}
	
	/**
	 * Object used for range values holding
	 *
	 */
	public static class RangeHolder {
		/**
		 * Defaults used whenever a key is absent: a range of 1..5 with default 3, step 1 and no
		 * units.
		 */
		private int max 		= 5;
		private int min 		= 1;		
		private int iDefault	= 3;
		private String units	= "";
		private int step		= 1;
		
		public RangeHolder() {
			
		}

		/**
		 * Parses over the defaults, so any subset of keys may be given.
		 */
		public RangeHolder(JSONObject jsonObject) {
			parseJsonObject(jsonObject);
		}
		
		public int getMax() {
			return max;
		}
		public void setMax(int max) {
			this.max = max;
		}
		public int getMin() {
			return min;
		}
		public void setMin(int min) {
			this.min = min;
		}
		public int getDefault() {
			return iDefault;
		}
		public void setDefault(int iDefault) {
			this.iDefault = iDefault;
		}
		public String getUnits() {
			return units;
		}
		public void setUnits(String units) {
			this.units = units;
		}
		public int getStep() {
			return step;
		}
		public void setStep(int step) {
			this.step = step;
		}
		
		/**
		 * Each key falls back to the current value, so a fresh holder parsed from {max:10} gives
		 * min 1, max 10, default 3 and step 1. No check keeps the default inside min and max, or
		 * keeps min at or below max.
		 */
		public void parseJsonObject(JSONObject json){
		    min = json.optInt("min", min);
		    max = json.optInt("max", max);
		    iDefault = json.optInt("default", iDefault);
		    step = json.optInt("step", step);
		    units = json.optString("units", units);
        }
		
	}

	/**
	 * Object used for enum values holding
	 *
	 * @param <T> - enum type
	 */
	public static class EnumHolder<T> {
		/**
		 * Values are kept in insertion order, and duplicates are allowed.
		 */
		private List<T> values = new ArrayList<T>();
		private T defaultValue = null;
		
		public void setValues(List<T> values) {
			// Stores the given list object itself. Later changes by the caller show up here, and
			// addValue then adds to the caller's list.
			this.values = values;
		}
		
		/**
		 * Appends in the order of the given list and keeps any duplicates.
		 */
		public void addValues(List<T> values) {
			this.values.addAll(values);			
		}
		
		public void addValue(T value) {
			this.values.add(value);
		}

		public void removeValue(T value){
			// Because T is a type parameter, this always calls List.remove(Object). For EnumHolder
			// of Integer it removes the first equal value, not the element at that index.
			this.values.remove(value);
		}

		public List<T> getValues() {
			return values;
		}

		public void setDefault(T defaultValue) {
			// The default is independent of the values list and need not be one of them.
			this.defaultValue = defaultValue;
		}

		public T getDefault() {
			return defaultValue;
		}

		/**
		 * Counts the values only; the default is not counted unless it was also added as a value.
		 */
		public int getCount() {
			return this.values.size();
		}
	}

	/**
	 * Network connectivity support
	 *
	 */
	public class Connectivity {
		/**
		 * Each flag stays false until the parser finds the matching key in Connectivity.
		 */
		private boolean bEthernet = false;
		private boolean bPOE = false;
		private boolean bWiFi = false;
		private boolean bLTE = false;
		private boolean bLocalVideoDiscovery = false;

		/**
		 * @return Ethernet support
		 */
		public boolean hasEthernet() {
			return bEthernet;
		}
		
		/**
		 * Set Ethernet support
		 * @param bEthernet
		 */
		public void setEthernet(boolean bEthernet) {
			this.bEthernet = bEthernet;
		}
		
		/**
		 * @return POE support
		 */
		public boolean hasPOE() {
			return bPOE;
		}
		
		/**
		 * Set POE support
		 * @param bPOE
		 */
		public void setPOE(boolean bPOE) {
			this.bPOE = bPOE;
		}
		
		/**
		 * @return WiFI support
		 */
		public boolean hasWiFi() {
			return bWiFi;
		}
		
		/**
		 * Set WiFI support
		 * @param bWiFi
		 */
		public void setWiFi(boolean bWiFi) {
			this.bWiFi = bWiFi;
		}
		
		/**
		 * @return LTE support
		 */
		public boolean hasLTE() {
			return bLTE;
		}
		
		/**
		 * Set LTE support
		 * @param bLTE
		 */
		public void setLTE(boolean bLTE) {
			this.bLTE = bLTE;
		}

		public boolean hasLocalVideoDiscovery() {
			return bLocalVideoDiscovery;
		}

		/**
		 * Set from the Discovery object when it has an avahi or bonjour key.
		 */
		public void setLocalVideoDiscovery(boolean bLocalVideoDiscovery) {
			this.bLocalVideoDiscovery = bLocalVideoDiscovery;
		}
	}

	/**
	 * Local media storage support
	 *
	 */
	public class LocalMediaStorage {
		private boolean bLocalMediaStorageEnable = false;
		private boolean bLocalMediaStorageOverwrite = false;
		private boolean bBestLocalRecording = false;

		/**
		 * A set of strings, so matching in hasOption is exact and case-sensitive.
		 */
		private Set<String> sOptions = new HashSet<String>();
		
		/**
		 * @return LocalMediaStorageEnable
		 */
		public boolean hasLocalMediaStorageEnable() {
			return bLocalMediaStorageEnable;
		}

		/**
		 * Set LocalMediaStorageEnable support
		 * @param bLocalMediaStorageEnable
		 */
		public void setLocalMediaStorageEnable(boolean bLocalMediaStorageEnable) {
			this.bLocalMediaStorageEnable = bLocalMediaStorageEnable;
		}
		
		/**
		 * @return LocalMediaStorageOverwrite support
		 */
		public boolean hasLocalMediaStorageoverwrite() {
			return bLocalMediaStorageOverwrite;
		}

		/**
		 * Set LocalMediaStorageOverwrite support
		 * @param bLocalMediaStorageOverwrite
		 */
		public void setLocalMediaStorageOverwrite(
				boolean bLocalMediaStorageOverwrite) {
			this.bLocalMediaStorageOverwrite = bLocalMediaStorageOverwrite;
		}

		/**
		 *
		 * @return BestLocalRecording  support
		 */
		public boolean hasBestLocalRecording() {
			return bBestLocalRecording;
		}

		/**
		 * Set BestLocalRecording support
		 * @param bBestLocalRecording
		 */
		public void setBestLocalRecording(
				boolean bBestLocalRecording) {
			this.bBestLocalRecording = bBestLocalRecording;
		}

		/**
		 * Check if option is supported
		 * @param sOptionName  - option name
		 * @return - option support
		 */
		public boolean hasOption(String sOptionName) {
			// The set is initialised at construction, so this returns the set's answer unless the
			// field was nulled elsewhere.
			if(sOptions != null) {
				return sOptions.contains(sOptionName);
			}
			
			return false;
		}
		
		/**
		 * Add option to options set
		 * @param sOptionName - option name
		 */
		public void addOption(String sOptionName) {
			// Adding the same option twice has no effect, since it is a set.
			if(sOptions != null) {
				sOptions.add(sOptionName);
			}
		}
	}
	
	public class PowerSource {
		/**
		 * AC until the parser sees a Battery section, which switches the type to Battery even when
		 * AC was also present.
		 */
		private String sType = "AC";

		/**
		 * Filled only from the AC.PowerlineFrequency options. Its size drives hasFlicker.
		 */
		private HashMap<PowerlineFrequencyType, Integer> powerlineFrequencyValues = new HashMap<>();
		/**
		 * auto remains the default unless the PowerlineFrequency default names another constant.
		 */
		private PowerlineFrequencyType mDefault = PowerlineFrequencyType.powerline_frequency_auto;

		/**
		 * Filled only from the Battery section's arrays of strings; duplicates collapse.
		 */
		private Set<String> sBatteryTech = new HashSet<>();
		private Set<String> sChargerTech = new HashSet<>();
		private Set<String> sChargingState = new HashSet<>();
		
		/**
		 * Null unless Battery had a level object; hasBattery tests this value.
		 */
		private RangeHolder mLevel = null;
		
		public String getType() {
			return sType;
		}
		public void setType(String sType) {
			this.sType = sType;
		}
		
		public RangeHolder getLevel() {
			return mLevel;
		}
		public void setLevel(RangeHolder mLevel) {
			this.mLevel = mLevel;
		}
		
		public Set<String> getBatteryTechValues() {
			return sBatteryTech;
		}
		
		public Set<String> getChargerTechValues() {
			return sChargerTech;
		}
		
		public Set<String> getChargingStateValues() {
			return sChargingState;
		}
		
		public void addBatteryTech(String sTech) {
			sBatteryTech.add(sTech);
		}
		
		public void addChargerTech(String sTech) {
			sChargerTech.add(sTech);
		}
		
		public void addChargingState(String sState) {
			sChargingState.add(sState);
		}

		/**
		 *
		 * @return Powerline frequency value
		 */
		public Integer getPowerlineFrequencyValue(PowerlineFrequencyType type) {
			// Returns null for a type the options did not list.
			if(powerlineFrequencyValues != null) {
				return powerlineFrequencyValues.get(type);
			}

			return null;
		}

		/**
		 * Set powerline frequency value
		 * @param type  		 - Powerline frequency type enum
		 * @param value	- Powerline frequency numeric value
		 */
		public void setPowerlineFrequencyValue(PowerlineFrequencyType type, Integer value) {
			// A later value for the same type replaces the earlier one.
			if(powerlineFrequencyValues != null) {
				powerlineFrequencyValues.put(type, value);
			}
		}

		/**
		 *
		 * @return Powerline options HashMap
		 */
		public HashMap<PowerlineFrequencyType, Integer> getPowerlineFrequencyOptions(){
			// Returns the live map, so callers can see and change the parsed options.
			return powerlineFrequencyValues;
		}

        /**
         *
         * @return Powerline frequency default type
         */
        public PowerlineFrequencyType getDefaultPowerlineFrequency() {
            return mDefault;
        }

        /**
         * Set powerline frequency default type
         * @param mDefault - Powerline frequency type enum
         */
        public void setDefaultPowerlineFrequency(PowerlineFrequencyType mDefault) {
            this.mDefault = mDefault;
        }

    }
	
	/**
	 * Automation trigger schedule rules holder
	 *
	 */
	public class Schedule {
		/**
		 * A schedule is present only when Capabilities had Schedule, and its type strings are
		 * matched exactly.
		 */
		private Set<String> sTypes = new HashSet<String>();		
		/**
		 * startDay keeps 1 when the device gives none.
		 */
		private int startDay = 1;
		private long startTime = 0;
		/**
		 * 7*24*60*60*1000 is computed in int arithmetic as 604,800,000, seven days of 86,400,000
		 * each. That fits within int range before widening to long.
		 */
		private long endTime = 7*24*60*60*1000;
		
		/**
		 * Return if type is present
		 * @param sType - type to be tested
		 * @return check result
		 */
		public boolean hasType(String sType) {
			// The set is created with the object, so this returns the set's answer.
			if(sTypes != null) {
				return sTypes.contains(sType);
			}
			
			return false;
		}
		
		/**
		 * Add new schedule type
		 * @param sType - type to be added
		 */
		public void addType(String sType) {
			if(sTypes != null) {
				sTypes.add(sType);
			}
		}
		
		/**
		 * @return the startDay
		 */
		public int getStartDay() {
			return startDay;
		}
		/**
		 * @param startDay the startDay to set
		 */
		public void setStartDay(int startDay) {
			this.startDay = startDay;
		}
		/**
		 * @return the startTime
		 */
		public long getStartTime() {
			return startTime;
		}
		/**
		 * @param startTime the startTime to set
		 */
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}
		/**
		 * @return the endTime
		 */
		public long getEndTime() {
			return endTime;
		}
		/**
		 * @param endTime the endTime to set
		 */
		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
		
		
	}
	
	/**
	 * Mode object for armed and disarmed modes
	 *
	 */
	public class Mode {
		/**
		 * New modes are Custom and protected, with an empty id and no permissions, until the
		 * parser fills the keys the device sent.
		 */
		private ModeType type = ModeType.Custom;
		private String sModeId = "";
		/**
		 * Protected stays true unless the mode's JSON gives protected as false.
		 */
		private boolean bProtected = true;		
		private Set<String> sPermissions = new HashSet<String>();
		
		
		
		/**
		 * @return the type
		 */
		public ModeType getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(ModeType type) {
			this.type = type;
		}
		/**
		 * @return the modeId
		 */
		public String getModeId() {
			return sModeId;
		}
		/**
		 * @param modeId the modeId to set
		 */
		public void setModeId(String modeId) {
			this.sModeId = modeId;
		}
		/**
		 * @return the bProtected
		 */
		public boolean isProtected() {
			return bProtected;
		}
		/**
		 * @param bProtected the bProtected to set
		 */
		public void setProtected(boolean bProtected) {
			this.bProtected = bProtected;
		}		
		
		/**
		 * Return if permission is present
		 * @param sPermission - permission to be tested
		 * @return check result
		 */
		public boolean hasPermission(String sPermission) {
			if(sPermissions != null) {
				return sPermissions.contains(sPermission);
			}
			
			return false;
		}
		
		/**
		 * Add new permission
		 * @param sPermission - permission to be added
		 */
		public void addPermission(String sPermission) {
			if(sPermissions != null) {
				sPermissions.add(sPermission);
			}
		}
	}

    public class PowerManagement {
    	/**
    	 * Keeps the numeric value of each power management type from the options objects.
    	 */
    	private HashMap<PowerManagementType, Integer> powerTypeValues = new HashMap<>();
    	
    	/**
    	 * 2 stays the default when PowerManagement has no default key.
    	 */
    	private int iDefault = 2;

        /**
         * @param type 		- power mode type
         * @return Power mode value
         */
        public int getTypeValue(PowerManagementType type)
        {
        	// -1 signals a type that the options did not list.
        	if (powerTypeValues.containsKey(type)) {
                return powerTypeValues.get(type);
            }
            return -1;
        }

        /**
         * Set Power mode value
         * @param type  		- power mode type
         * @param value	- power mode numeric value
         */
        public void setTypeValue(PowerManagementType type, Integer value)
        {
        	powerTypeValues.put(type, value);
        }

		public int getDefault() {
			return iDefault;
		}

		public void setDefault(int iDefault) {
			this.iDefault = iDefault;
		}
    }


	public class Zoom {
	    /**
	     * The aspect stays empty when Zoom has no aspect key.
	     */
	    private String sAspect = "";
	    
	    /**
	     * Scaling is assumed on unless Zoom gives scale as false.
	     */
	    private boolean bScale = true;
	    
	    /**
	     * Null when Zoom lacks width or height. Each range is read key by key over RangeHolder
	     * defaults.
	     */
	    private RangeHolder mWidth = null;
	    private RangeHolder mHeight = null;
		public String getAspect() {
			return sAspect;
		}
		public void setAspect(String sAspect) {
			this.sAspect = sAspect;
		}
		public boolean hasScale() {
			return bScale;
		}
		public void setScale(boolean bScale) {
			this.bScale = bScale;
		}
		public RangeHolder getWidth() {
			return mWidth;
		}
		public void setWidth(RangeHolder mWidth) {
			this.mWidth = mWidth;
		}
		public RangeHolder getHeight() {
			return mHeight;
		}
		public void setHeight(RangeHolder mHeight) {
			this.mHeight = mHeight;
		}
	}
	
	/**
	 * Supported devices config
	 *
	 */
	public class SupportedDevices {
        /**
         * -1 means no limit, as getMaxDevices documents; chimes and doorbells default to 5 and 2.
         */
        private static final int MAX_CAMERAS = -1; //Unlimited
        private static final int MAX_DOORBELLS = 2;
        private static final int MAX_CHIMES = 5;
        /**
         * Collects model ids from the camera, chime and doorbell lists together, so
         * hasSupportedModelId cannot tell which type an id came from.
         */
        private Set<String> gatewaySupportedModelIDs = new HashSet<String>();

        /**
         * Starts with the three default limits, which the parse may overwrite one type at a time.
         */
        private Hashtable<ArloSmartDevice.DEVICE_TYPE, Integer> mDeviceMap = new Hashtable<ArloSmartDevice.DEVICE_TYPE, Integer>();

        public SupportedDevices() {
            //Default values
            mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.camera, MAX_CAMERAS);
            mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.chime, MAX_CHIMES);
            mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.doorbell, MAX_DOORBELLS);
        }

        public SupportedDevices(JSONObject jsonSupportedDevices) {
            // The defaults go in first, so a type missing from the JSON keeps its default limit.
            this();

            parseJsonObject(jsonSupportedDevices);
        }

        public void parseJsonObject(JSONObject jsonSupportedDevices) {

            try {
                // Camera, chime and doorbell are parsed in separate tries, so a bad camera entry
                // does not stop the chime and doorbell limits.
                if (jsonSupportedDevices.has("camera")) {
                    JSONObject jsonCamera = jsonSupportedDevices.getJSONObject("camera");

                    if (jsonCamera.has("max")) {
                        int iMaxValue = jsonCamera.getInt("max");

                        mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.camera, iMaxValue);
                    }

                    if (jsonCamera.has("modelIds")) {
                        JSONArray jsonSupportedModelIDs = jsonCamera.getJSONArray("modelIds");

                        // The null check in the loop condition guards the modelIds array, though
                        // getJSONArray would have thrown before reaching it.
                        for (int i = 0; jsonSupportedModelIDs != null && i < jsonSupportedModelIDs.length(); i++) {
                            gatewaySupportedModelIDs.add(jsonSupportedModelIDs.getString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                if (jsonSupportedDevices.has("chime")) {
                    JSONObject jsonChimes = jsonSupportedDevices.getJSONObject("chime");

                    if (jsonChimes.has("max")) {
                        int iMaxValue = jsonChimes.getInt("max");

                        mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.chime, iMaxValue);
                    }

                    if (jsonChimes.has("modelIds")) {
                        JSONArray jsonSupportedModalIDs = jsonChimes.getJSONArray("modelIds");

                        for (int i = 0; jsonSupportedModalIDs != null && i < jsonSupportedModalIDs.length(); i++) {
                            gatewaySupportedModelIDs.add(jsonSupportedModalIDs.getString(i));
                        }
                    } else {
                        // A chime section without modelIds registers one fixed chime model id, and
                        // the doorbell section below does the same with its own id. Camera has no
                        // such fallback.
                        gatewaySupportedModelIDs.add("AC1001");// HardCoded Chime ModelId
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if(jsonSupportedDevices.has("doorbell")) {
                    JSONObject jsonDoorbell = jsonSupportedDevices.getJSONObject("doorbell");

                    if(jsonDoorbell.has("max")) {
                        int iMaxValue = jsonDoorbell.getInt("max");

                        mDeviceMap.put(ArloSmartDevice.DEVICE_TYPE.doorbell, iMaxValue);
                    }

                    if (jsonDoorbell.has("modelIds")) {
                        JSONArray jsonSupportedModalIDs = jsonDoorbell.getJSONArray("modelIds");

                        for (int i = 0; jsonSupportedModalIDs != null && i < jsonSupportedModalIDs.length(); i++) {
                            gatewaySupportedModelIDs.add(jsonSupportedModalIDs.getString(i));
                        }
                    } else {
                        // Only added when the doorbell section exists but lists no modelIds.
                        gatewaySupportedModelIDs.add("AAD1001");// HardCoded Doorbell ModelId
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
		 * Get maximum devices number for given type
		 * @param deviceType
		 * @return max devices number or -1 for unlimited
		 */
		public int getMaxDevices(ArloSmartDevice.DEVICE_TYPE deviceType) {
			// Limits come from mDeviceMap when the type is there, whether as a default or from the
			// JSON.
			if(mDeviceMap.containsKey(deviceType)) {
				return mDeviceMap.get(deviceType);
			}

			// Any type outside the map gets -1, the no-limit value.
			return MAX_CAMERAS; // unlimited by default
		}

        public boolean hasSupportedModelId(String modelID) {
            // Compares ignoring case across every collected id. A null modelID matches nothing,
            // since equalsIgnoreCase returns false for null.
            return Stream.of(gatewaySupportedModelIDs).anyMatch(id -> id.equalsIgnoreCase(modelID));
        }
	}

    public class AudioPlayback {
        /**
         * Null unless storageSize was given. A boxed Long lets callers tell a missing size from
         * zero.
         */
        private Long mStorageSize;
        /**
         * Null unless a timer object was present; when present, every missing bound has its own
         * fallback.
         */
        private RangeHolder mTimerRange;

        public AudioPlayback(JSONObject jsonAudioPlaybackObject){
            parseJSONObject(jsonAudioPlaybackObject);
        }

        public void parseJSONObject(JSONObject jsonAudioPlaybackObject){
            try {
                if (jsonAudioPlaybackObject.has("storageSize")){
                    mStorageSize = jsonAudioPlaybackObject.getLong("storageSize");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (jsonAudioPlaybackObject.has("timer")){
                    JSONObject jsonTimer = jsonAudioPlaybackObject.getJSONObject("timer");

                    mTimerRange = new RangeHolder();
                    // Each timer bound falls back separately. A timer with only max 600 gives min
                    // 300, max 600, default 300 and step 60, and units becomes empty when absent.
                    mTimerRange.setMin(jsonTimer.optInt("min", 300));
                    mTimerRange.setMax(jsonTimer.optInt("max", 10800));
                    mTimerRange.setDefault(jsonTimer.optInt("default", 300));
                    mTimerRange.setStep(jsonTimer.optInt("step", 60));
                    mTimerRange.setUnits(jsonTimer.optString("units"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public Long getStorageSize(){
            return mStorageSize;
        }

        public RangeHolder getTimerRange(){
            return mTimerRange;
        }

    }

    public class NightLight {
        /**
         * Null unless the rgb options contain a key equal to the rgb default.
         */
        private Integer mDefaultColor;
        /**
         * Holds colors as parsed ints in options order.
         */
        private ArrayList<Integer> mPaletteColors = new ArrayList<>();

        /**
         * Null unless temperature has a values array; its length equals that array's length.
         */
        private int[] mTemperatureValues;
        private Integer mDefaultTemperature;

        private String mDefaultMode;

        private RangeHolder mBrightnessRange;
        private RangeHolder mTimerRange;

        public NightLight(JSONObject jsonNightLightObject){
            parseJSONObject(jsonNightLightObject);
        }

        public Integer getDefaultColor() {
            return mDefaultColor;
        }

        public int[] getTemperatureValues() {
            return mTemperatureValues;
        }

        public Integer getDefaultTemperature() {
            return mDefaultTemperature;
        }

        public String getDefaultMode() {
            return mDefaultMode;
        }

        public RangeHolder getBrightnessRange() {
            return mBrightnessRange;
        }

        public RangeHolder getTimerRange() {
            return mTimerRange;
        }

        public ArrayList<Integer> getPaletteColors(){
            return mPaletteColors;
        }

        public void parseJSONObject(JSONObject jsonNightLightObject){

            try {
                // mode holds rgb and temperature, each optional. A JSON error in either ends the
                // mode part without touching brightness or timer.
                if (jsonNightLightObject.has("mode")){
                    JSONObject jsonMode = jsonNightLightObject.getJSONObject("mode");
                    if (jsonMode.has("rgb")){
                        JSONObject jsonRGB = jsonMode.getJSONObject("rgb");
                        // Palette colors are read only when rgb has a default. Without it, the
                        // palette stays empty.
                        if(jsonRGB.has("default")) {
                            String defColor = jsonRGB.getString("default");
                            if (jsonRGB.has("options")) {
                                JSONArray jsonRgbOptions = jsonRGB.getJSONArray("options");
                                for (int i = 0; i < jsonRgbOptions.length(); i++) {
                                    final JSONObject jsonColorVal = jsonRgbOptions.getJSONObject(i);
                                    // Uses the first key of each option object. An empty object
                                    // makes keys.next throw NoSuchElementException, which is not a
                                    // JSONException.
                                    Iterator<String> keys = jsonColorVal.keys();
                                    String key = keys.next();
                                    // The first 0x becomes #, so 0xFF0000 becomes #FF0000 and
                                    // parses to an opaque red int. An unparseable color throws
                                    // IllegalArgumentException, which this catch does not handle.
                                    // The exception leaves the constructor and is caught by the
                                    // caller's NightLight block, so mNightLight keeps its old
                                    // value.
                                    int color = Color.parseColor(jsonColorVal.getString(key).replaceFirst("0x", "#"));
                                    mPaletteColors.add(color);
                                    if(key.equals(defColor)){
                                        mDefaultColor = color;
                                    }
                                }
                            }
                        }
                    }

                    // Temperature values and the default are read independently, so the default
                    // need not be one of the values.
                    if (jsonMode.has("temperature")){

                        JSONObject jsonTemperature = jsonMode.getJSONObject("temperature");

                        if(jsonTemperature.has("values")){
                            JSONArray temperatureValues = jsonTemperature.getJSONArray("values");
                            // Sized from the array before filling. A non-int entry throws part way
                            // and leaves the later slots at 0.
                            mTemperatureValues = new int[temperatureValues.length()];
                            for(int i=0; i<temperatureValues.length();i++){
                                mTemperatureValues[i] = temperatureValues.getInt(i);
                            }
                        }

                        if(jsonTemperature.has("default")){
                            mDefaultTemperature = jsonTemperature.getInt("default");
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Brightness fallbacks are 0 for min and 255 for both max and default; step and
                // units keep RangeHolder defaults.
                if (jsonNightLightObject.has("brightness")){
                    JSONObject jsonBrightness = jsonNightLightObject.getJSONObject("brightness");
                    mBrightnessRange = new RangeHolder();
                    // With only {max:100} given, brightness becomes 0..100 with a default of 255,
                    // outside the range, since each key falls back on its own.
                    mBrightnessRange.setMin(jsonBrightness.optInt("min", 0));
                    mBrightnessRange.setMax(jsonBrightness.optInt("max", 255));
                    mBrightnessRange.setDefault(jsonBrightness.optInt("default", 255));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Same fallbacks as the AudioPlayback timer: min 300, max 10800, default 300 and
                // step 60.
                if (jsonNightLightObject.has("timer")){
                    JSONObject jsonTimer = jsonNightLightObject.getJSONObject("timer");
                    mTimerRange = new RangeHolder();
                    mTimerRange.setMin(jsonTimer.optInt("min", 300));
                    mTimerRange.setMax(jsonTimer.optInt("max", 10800));
                    mTimerRange.setDefault(jsonTimer.optInt("default", 300));
                    mTimerRange.setStep(jsonTimer.optInt("step", 60));
                    mTimerRange.setUnits(jsonTimer.optString("units"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There is no duplicate check; adding the same listener twice makes it be called twice.
     */
    public static void addOnDeviceCapabilitiesReadyListener(OnDeviceCapabilitiesReadyListener listener) {
		readyListenersList.add(listener);
	}

	public static void removeOnDeviceCapabilitiesReadyListener(OnDeviceCapabilitiesReadyListener listener) {
		// Removes one registration, the first one found, for a listener that was added more than
		// once.
		readyListenersList.remove(listener);
	}

	/**
	 * Runs three steps: each registered listener in registration order, then a
	 * CAPABILITIES_REFRESHED data model event, then onDeviceCapabilitiesReady on each CameraInfo
	 * whose model id equals modelId ignoring case. A listener that adds or removes listeners
	 * during its callback makes the for-each over the ArrayList throw
	 * ConcurrentModificationException.
	 */
	public static void notifyReadyListeners(String modelId, String interfaceVersion, DeviceCapabilities deviceCapabilities) {
		for(OnDeviceCapabilitiesReadyListener listener : readyListenersList)
			listener.onDeviceCapabilitiesReady(modelId, interfaceVersion, deviceCapabilities);

		// The event fires once per notification, after every listener has returned.
		VuezoneModel.TriggerDataModelEvent(DataModelEventClass.ChangeType.CAPABILITIES_REFRESHED);

		// The filter calls equalsIgnoreCase on modelId, so a null modelId throws as soon as any
		// CameraInfo is present.
		DeviceUtils.getInstance().getDeviceStream().select(CameraInfo.class)
		       .filter(cameraInfo -> modelId.equalsIgnoreCase(cameraInfo.getModelId()))
		       .forEach(cameraInfo -> cameraInfo.onDeviceCapabilitiesReady(modelId, interfaceVersion, deviceCapabilities));
	}

	public boolean hasResolutions(){
	    // True when the object form of Video listed at least one known resolution, including from
	    // earlier parses, since the map is never cleared.
	    return !mapResolutions.isEmpty();
    }

    public boolean hasFieldOfView() {
        return bFieldOfView;
    }

    public EnumHolder<Integer> getFieldOfViewValues() {
        return mFieldOfViewValues;
    }

    public com.torvilor.android.capabilities.automation.action.AutomationAction getAutomationAction(AutomationAction automationAction) {
        // Returns null when the action had no parser or never appeared in AutomationActions.
        return automationActions.get(automationAction);
    }

    public Stream<com.torvilor.android.capabilities.automation.action.AutomationAction> getAllAutomationActions(){
        // Streams over the map's values view; the order follows the HashMap and is not fixed.
        return Stream.of(automationActions.values());
    }

    public boolean hasAutomationAction(AutomationAction action) {
        // A key is present only if a parser existed and succeeded, so this can be false while the
        // matching presence flag is true.
        return automationActions.containsKey(action);
    }

    public boolean hasAmbientSensors() {
        // False when the section was missing or held none of the three known sensors.
        return mapAmbientSensorCapabilities != null && !mapAmbientSensorCapabilities.isEmpty();
    }

    public AmbientSensor getAmbientSensor(SensorConfig.SENSOR_TYPE type){
        // Null both when the section was missing and when this sensor type was not listed.
        if(mapAmbientSensorCapabilities == null){
            return null;
        }
        return mapAmbientSensorCapabilities.get(type);
    }

    /**
     * Keyed by the sensor type enum and replaced whole on each parse that has AmbientSensors.
     */
    private HashMap<SensorConfig.SENSOR_TYPE, AmbientSensor> mapAmbientSensorCapabilities;

    public class AmbientSensor {
        /**
         * Recording is assumed on unless RecordingEnable gives default as false.
         */
        private boolean bDefaultRecordingEnabled = true;
        /**
         * Null unless the sensor has an AlertEnable object.
         */
        private AlertSettings mAlertSettings;

        public AmbientSensor(JSONObject ambientSensorObj) {
            parseJSONObject(ambientSensorObj);
        }

        public void parseJSONObject(JSONObject ambientSensorObj) {
            JSONObject jsonEnableSetting;
            try {
                // Alert and recording settings are parsed in separate tries, so a bad AlertEnable
                // does not block RecordingEnable.
                if (ambientSensorObj.has("AlertEnable")) {
                    jsonEnableSetting = ambientSensorObj.getJSONObject("AlertEnable");
                    mAlertSettings = new AlertSettings(jsonEnableSetting);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                if (ambientSensorObj.has("RecordingEnable")) {
                    jsonEnableSetting = ambientSensorObj.getJSONObject("RecordingEnable");
                    // optBoolean falls back to true, so a RecordingEnable object without default
                    // keeps recording enabled.
                    bDefaultRecordingEnabled = jsonEnableSetting.optBoolean("default", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public AlertSettings getAlertSettings() {
            return mAlertSettings;
        }

        public boolean isRecordingDefaultEnabled() {
            return bDefaultRecordingEnabled;
        }

        public class AlertSettings {
            /**
             * Alerts are assumed on unless the AlertEnable object gives default as false.
             */
            private boolean bDefaultEnabled = true;
            private RangeHolder mMinRange;
            private RangeHolder mMaxRange;
            /**
             * 35 and 65 stay as the air quality levels unless the options array supplies them.
             */
            private int airQualityPoor = 35;

            private int airQualityUnhealthy = 65;

            public AlertSettings(JSONObject alertSettingsObj) {
                parseJSONObject(alertSettingsObj);
            }

            public void parseJSONObject(JSONObject alertSettingsObj) {
                JSONObject jsonThreshold;
                int value;
                JSONArray airQuality;
                try {

                    // Thresholds and air quality levels are all optional under AlertOptions.
                    // Missing thresholds leave their ranges null.
                    if (alertSettingsObj.has("AlertOptions")) {
                        JSONObject alertOptions = alertSettingsObj.getJSONObject("AlertOptions");

                        if (alertOptions.has("MinimumThreshold")) {
                            jsonThreshold = alertOptions.getJSONObject("MinimumThreshold");

                            mMinRange = new RangeHolder();
                            mMinRange.setMin(jsonThreshold.optInt("min", 0));
                            mMinRange.setMax(jsonThreshold.optInt("max", 100));
                            // optInt gives -1 when default is absent, which sends the value to the
                            // fallback path. optDouble then yields 20, and Math.round(20 + 0.5) is
                            // 21, so the minimum threshold default becomes 21.
                            value = jsonThreshold.optInt("default", -1);
                            if (value == -1) {
                                double valueD = jsonThreshold.optDouble("default", 20);
                                value = (int) Math.round(valueD + 0.5);
                            }
                            mMinRange.setDefault(value);
                        }
                        if (alertOptions.has("MaximumThreshold")) {
                            jsonThreshold = alertOptions.getJSONObject("MaximumThreshold");
                            mMaxRange = new RangeHolder();
                            mMaxRange.setMin(jsonThreshold.optInt("min", 0));
                            mMaxRange.setMax(jsonThreshold.optInt("max", 100));

                            // Same fallback as the minimum threshold: with default absent, 30 plus
                            // 0.5 rounds to 31.
                            value = jsonThreshold.optInt("default", -1);
                            if (value == -1) {
                                double valueD = jsonThreshold.optDouble("default", 30.);
                                value = (int) Math.round(valueD + 0.5);
                            }

                            mMaxRange.setDefault(value);
                        }

                        // Each options element is scanned for one of the two air quality keys.
                        if (alertOptions.has("options")) {
                            airQuality = alertOptions.getJSONArray("options");

                            for (int i = 0; i < airQuality.length(); i++) {
                                final JSONObject airqualityObj = airQuality.getJSONObject(i);
                                // Within one options element, airquality_poor is checked first, so
                                // an element holding both keys sets only the poor level.
                                if (airqualityObj.has("airquality_poor")) {
                                    airQualityPoor = airqualityObj.getInt("airquality_poor");
                                } else if (airqualityObj.has("airquality_unhealthy")) {
                                    airQualityUnhealthy = airqualityObj.getInt("airquality_unhealthy");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Read outside the try, so the enabled default is applied even when AlertOptions
                // failed to parse.
                if (alertSettingsObj.has("default")) {
                    bDefaultEnabled = alertSettingsObj.optBoolean("default", true);
                }
            }

            public RangeHolder getMinRange() {
                return mMinRange;
            }

            public RangeHolder getMaxRange() {
                return mMaxRange;
            }

            public boolean getDefaultEnabled() {
                return bDefaultEnabled;
            }

            public int getAirQualityPoor() {
                return airQualityPoor;
            }

            public int getAirQualityUnhealthy() {
                return airQualityUnhealthy;
            }
        }
    }

    public enum SpotlightMode {
	    /**
	     * Each constant carries a fixed int value, auto 1 and off 2, exposed through the public
	     * value field.
	     */
	    auto(1),
        off(2);

        /**
         * Final and set only by the enum constructor, so the codes cannot change at run time.
         */
        public final int value;

        SpotlightMode(int value) {
            this.value = value;
        }
    };

    public enum SpotlightStreaming {
        /**
         * Constant names are the only values this enum offers; no parser in this class reads them.
         */
        color,
        bw
    };

    public boolean hasIdentityLED() {
        return bIdentityLED;
    }

    public enum SpotlightAnimation {
        /**
         * Names must match the spotLightAnimations strings exactly, since the parser converts them
         * with valueOf.
         */
        constant,
        flash,
        pulsate
    }

    public static enum AutoStreamOption {
	    /**
	     * Names must match the AutoStream strings exactly. Unknown strings are logged and skipped.
	     */
	    on,
        wifi,
        off
    }

	public class AutoStream {
		/**
		 * Null when default is missing or names no constant.
		 */
		private AutoStreamOption defaultOption;
		/**
		 * Unknown option strings never enter the set, so hasOption answers only for recognised
		 * options.
		 */
		private HashSet<AutoStreamOption> options = new HashSet<>();

		public AutoStream(JSONObject autoStreamObject) {
			parseJsonObject(autoStreamObject);
		}

		public boolean hasOption(AutoStreamOption option) {
			return options.contains(option);
		}

        public HashSet<AutoStreamOption> getOptions() {
            return options;
        }

        public AutoStreamOption getDefault(){
	        return defaultOption;
        }

		public void parseJsonObject(JSONObject autoStreamObject) {
            try {
                // Each option is converted on its own, so an unknown string is logged and skipped
                // without stopping the rest.
                if(autoStreamObject.has("options")){
                    JSONArray jsonOptionsArray = autoStreamObject.getJSONArray("options");
                    for (int i = 0; i < jsonOptionsArray.length(); i++) {
                        String strOption = jsonOptionsArray.getString(i);

                        try {
                            // valueOf throws IllegalArgumentException for names outside on, wifi
                            // and off; the inner catch handles only that case.
                            options.add(AutoStreamOption.valueOf(strOption));
                        } catch (IllegalArgumentException ignored) {
                            Log.e(TAG, "Unknown auto stream option: " + strOption);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                // default is parsed even if it is not among the options.
                if(autoStreamObject.has("default")){
                    String strDefaultOption = autoStreamObject.getString("default");
                    try {
                        // An unknown default is logged and leaves defaultOption as it was, null on
                        // a fresh object.
                        defaultOption = AutoStreamOption.valueOf(strDefaultOption);
                    } catch (IllegalArgumentException ignored){
                        Log.e(TAG, "Unknown default auto stream option: " + strDefaultOption);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

    public boolean hasWindNoiseReduction() {
        return bWindNoiseReduction;
    }

    public boolean hasAutoHDR() {
        return bAutoHDR;
    }

    public boolean hasVideoMode() {
        return bVideoMode;
    }

    public boolean hasSpotlight() {
        return bSpotlight;
    }

    public RangeHolder getSpotlightIntensity() {
        return mSpotlightIntensity;
    }

    public EnumHolder<SpotlightAnimation> getSpotlightAnimations() {
        return mSpotlightAnimations;
    }

    private AutoStream mAutoStream;

    public boolean hasAutoStream() {
        return mAutoStream != null;
    }

    public AutoStream getAutoStream() {
        return mAutoStream;
    }

    public enum BestImageQualityOption {
        on,
        off
    }

    public static class BestImageQuality {
        /**
         * Null until an options array is parsed. An empty array gives an empty list rather than
         * null.
         */
        private List<BestImageQualityOption> options;
        /**
         * off stays the default unless defaultOption names a known constant.
         */
        private BestImageQualityOption defaultOption = BestImageQualityOption.off;

        public void parseBestImageQualityJson(JSONObject bestImageQualityJson) {
            // A null argument comes from optJSONObject when bestImageQuality is not an object.
            // Returning early keeps the null options and the off default.
            if (bestImageQualityJson == null) {
                return;
            }

            // Each entry is converted on its own; unknown or non-string entries are logged and
            // skipped.
            if (bestImageQualityJson.has("options")) {
                final JSONArray optionsJsonArray = bestImageQualityJson.optJSONArray("options");
                if (optionsJsonArray != null) {
                    options = new ArrayList<>(optionsJsonArray.length());
                    for (int i = 0; i < optionsJsonArray.length(); i++) {
                        try {
                            // optString with an empty fallback turns a missing entry into a failed
                            // lookup, which the catch then logs.
                            options.add(BestImageQualityOption.valueOf(optionsJsonArray.optString(i, "")));
                        } catch (IllegalArgumentException enumException) {
                            Log.e(TAG, "parseBestImageQualityJson: unsupported option - " + optionsJsonArray.optString(i, ""));
                        }
                    }
                }
            }

            try {
                // Read from the defaultOption key on every call. A missing or unknown value makes
                // valueOf throw, which is logged and leaves the previous default, off on a fresh
                // object.
                defaultOption = BestImageQualityOption.valueOf(bestImageQualityJson.optString("defaultOption", ""));
            } catch (IllegalArgumentException enumException) {
                Log.e(TAG, "parseBestImageQualityJson: unsupported default option - " + bestImageQualityJson.optString("defaultOption", ""));
            }
        }

        public List<BestImageQualityOption> getOptions() {
            return options;
        }

        public BestImageQualityOption getDefaultOption() {
            return defaultOption;
        }
    }

    public static class VideoStreamingSmartZoom {
        /**
         * Smart zoom starts unsupported with both resolutions at 0 until its JSON provides values.
         */
        private boolean supported = false;
        private int minResolution = 0;
        private int maxResolution = 0;

        public void parseSmartZoomJson(JSONObject smartZoomJson) {
            if (smartZoomJson == null) {
                return;
            }

            // Passing the current value as the fallback keeps it when supported is missing or not
            // a boolean.
            supported = smartZoomJson.optBoolean("supported", supported);

            // Resolutions are read only from an object; each bound keeps its current value when
            // absent.
            if (smartZoomJson.has("resolutions")) {
                final JSONObject resolutionsJson = smartZoomJson.optJSONObject("resolutions");
                if (resolutionsJson != null) {
                    maxResolution = resolutionsJson.optInt("max", maxResolution);
                    minResolution = resolutionsJson.optInt("min", minResolution);
                }
            }
        }

        public boolean isSupported() {
            return supported;
        }

        public int getMinResolution() {
            return minResolution;
        }

        public int getMaxResolution() {
            return maxResolution;
        }
    }

    public enum VideoStreamingType {
        /**
         * Names are used as map keys for the Streaming sub-objects of the same names.
         */
        CloudStreaming,
        LocalStreaming,
        LiveStreaming,
    }

    public static class VideoStreaming {
        /**
         * Every field starts at Java defaults: null, 0 or false. parseStreamJson changes only the
         * keys it finds.
         */
        private String protocol;
        private int port;
        private int encryptedPort;
        private boolean continuous;
        private boolean eventBased;
        private BestImageQuality bestImageQuality;
        private VideoStreamingSmartZoom smartZoom;

        public void parseStreamJson(JSONObject streamJson) {
            if (streamJson == null) {
                return;
            }

            // Every scalar falls back to its current value, so missing keys keep zeros, false or
            // null on a fresh object.
            protocol = streamJson.optString("protocol", protocol);
            encryptedPort = streamJson.optInt("encryptedPort", encryptedPort);
            port = streamJson.optInt("port", port);
            continuous = streamJson.optBoolean("continuous", continuous);
            eventBased = streamJson.optBoolean("eventBased", eventBased);

            // smartZoom may be an object with supported and resolutions, or a plain boolean. In
            // the boolean case, support comes from that value and the resolutions are fixed at 720
            // to 1080.
            if (streamJson.has("smartZoom")) {
                smartZoom = new VideoStreamingSmartZoom();
                final JSONObject smartZoomJsonObject = streamJson.optJSONObject("smartZoom");

                if (smartZoomJsonObject != null) {
                    smartZoom.parseSmartZoomJson(smartZoomJsonObject);
                } else {
                    if (FeatureAvailability.isLoggingEnabled()) {
                        Log.d(TAG, "parseStreamJson: smartZoom not an object, set default values for resolution(720, 1080)");
                    }
                    // optBoolean reads the smartZoom value itself, and any non-boolean, non-object
                    // value gives false.
                    smartZoom.supported = streamJson.optBoolean("smartZoom", false);
                    smartZoom.maxResolution = 1080;
                    smartZoom.minResolution = 720;
                }
            }

            // A non-object value gives null from optJSONObject, and the parser returns early on
            // null. The holder then keeps null options and the off default.
            if (streamJson.has("bestImageQuality")) {
                bestImageQuality = new BestImageQuality();
                bestImageQuality.parseBestImageQualityJson(streamJson.optJSONObject("bestImageQuality"));
            }
        }

        public String getProtocol() {
            return protocol;
        }

        public int getEncryptedPort() {
            return encryptedPort;
        }

        public int getPort() {
            return port;
        }

        public boolean isContinuous() {
            return continuous;
        }

        public boolean isEventBased() {
            return eventBased;
        }

        public VideoStreamingSmartZoom getSmartZoom() {
            return smartZoom;
        }

        public BestImageQuality getBestImageQuality() {
            return bestImageQuality;
        }
    }

    /**
     * Null until the first Streaming section is parsed, then reused and cleared on every later
     * one.
     */
    private Map<VideoStreamingType, VideoStreaming> mapVideoStreaming;

    /**
     * Returns the live map, or null before any Streaming parse.
     */
    public Map<VideoStreamingType, VideoStreaming> getAvailableStreaming(){
        return mapVideoStreaming;
    }

    public VideoStreaming getStreaming(VideoStreamingType modeType){
        // Returns null for a null type and before any Streaming parse, as well as for types the
        // payload lacked.
        if(mapVideoStreaming == null || modeType == null){
            return null;
        }

        return mapVideoStreaming.get(modeType);
    }

    public static void fetchCapabilities(Context context, String mModelId, String mInterfaceVersion, String mId) {
        // A database controller is opened on every call and closed at the end, even when the
        // memory cache already holds the key.
        DatabaseModelController databaseController = new DatabaseModelController();

        // The same lower-cased key as the cache, so a memory hit ignores case.
        String sKey = DeviceCapabilities.getDeviceCapabilitiesKey(mModelId, mInterfaceVersion);

        //load from memory
        if (mapDeviceCapabilities == null || !mapDeviceCapabilities.containsKey(sKey)) // if not in memory
        {
            // Reached only on a cache miss; the database and network steps below run only in this
            // case.
            Log.d(TAG, "doInBackground: Capabilities " + sKey + " are not in memory");

            //load from database
            if(!databaseController.hasCapabilities(mModelId,mInterfaceVersion) || !databaseController.restoreDeviceCapabilities(mModelId, mInterfaceVersion, mId)) {
                // The network request is made when the database has no entry or the restore fails.
                // hasCapabilities short-circuits the condition, so restore is attempted only for
                // stored entries.
                Log.d(TAG, "doInBackground: Capabilities " + sKey +  " are not in database");
                //load from HttpApi
                HttpApi.getInstance().getDeviceCapabilities(mModelId, mInterfaceVersion, mId, null);
            }
        }

        // Closed on every path, including a memory hit and a network request.
        databaseController.CloseDatabase();
    }

    /**
     * Set by the Onboarding default check during parsing or by the setter.
     */
    public boolean isSupportsNewDeviceAPI() {
        return bSupportsNewDeviceAPI;
    }

    /**
     * Overrides whatever parsing derived, and a later parse can set the flag back to true.
     */
    public void setSupportsNewDeviceAPI(boolean bSupportsNewDeviceAPI) {
        this.bSupportsNewDeviceAPI = bSupportsNewDeviceAPI;
    }

    public boolean isAlarmDetectionSupported(){
        return isAlarmDetectionSupported;
    }

    /**
     * Null unless their sections were parsed; each is replaced whole on a parse that has its
     * section.
     */
    private CallSettings mCallSettings;
    private LightSetting mLightSetting;
    private SupportedDevices mSupportedDevices;

    //Containing all the video capabilities info for every bitrate we have
    private class VideoInfo {
        /**
         * The Bitrate fallbacks of max 1024, min 50, units KB and default 500 apply only when
         * Bitrate exists. Without it, these fields stay 0 and null, while framesPerSecond and
         * groupOfPictures still get 24 and 2.
         */
        int max;
        int min;
        String units;
        int defaultValue;
        int framesPerSecond;
        ArrayList<String> codecs;
        int groupOfPictures;
    }
}
