/*
 * Connects to an AWS IoT MQTT endpoint with a client certificate kept in an on-device keystore,
 * subscribes to one topic, and passes incoming messages and status changes to registered
 * listeners. connect first looks for the certificate under its alias. If it is missing, a
 * background task creates keys and a certificate through the IoT client, saves and reloads them,
 * attaches a policy and then connects. connectAndSubscribe maps the SDK status callbacks onto
 * CONNECTION_STATUS, subscribes once connected and reports the outcome to the pending connect
 * listener at most once before clearing it. connectionStatus is the value that isConnected,
 * isConnecting and publish read.
 */
package com.torvilor.android.mqtt;

import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest;
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult;
import com.torvilor.android.asyncbitmaps.AsyncTask;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.DeviceIdentifierUtils;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;

public class MqttConnection {

    /**
     * connectAndSubscribe maps the SDK statuses onto these values; a lost connection is stored as
     * disconnected.
     */
    public enum CONNECTION_STATUS {
        connected, connecting, reconnecting, connectionLost, disconnected
    }

    // Keystore location and password.
    private static final String KEYSTORE_NAME = "iot_keystore";
    private static final String KEYSTORE_PASSWORD = "password";
    private String keystorePath;

    // Certficate and key aliases in the KeyStore
    private static final String CERTIFICATE_ID = "default";

    private static final String TAG = MqttConnection.class.getSimpleName();


    // Cognito identity pool ID
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";


    // Region of Cognito and AWS IoT
    private static final Regions MY_REGION = Regions.EU_WEST_1;

    // Policy attached to newly created certificates
    private static final String AWS_IOT_POLICY_NAME = "MqttTestPolicy";

    // Topic used for publish and subscribe
    private static final String TOPIC = "topic";

    private AWSIotMqttManager mqttManager;
    private MqttConnectedListener connectedListener;
    private MqttErrorListener errorListener;
    /**
     * Kept so that disconnect can cancel a certificate creation that is still running.
     */
    private AsyncTask createCredentialsTask;

    /**
     * Stays null until a keystore is loaded; connect treats null as the signal that a certificate
     * must be created.
     */
    private KeyStore clientKeyStore = null;
    private AWSIotClient iotClient;
    /**
     * Null until the first status change, so isConnected and isConnecting both return false before
     * any connect.
     */
    private CONNECTION_STATUS connectionStatus;

    //Endpoint and connection
    private String endPoint;

    //Listeners
    private ArrayList<MqttMessageListener> messageListeners = new ArrayList<>();
    private ArrayList<MqttConnectionChangedListener> connectionChangedListeners = new ArrayList<>();



    /**
     * Only builds the clients; no network work happens until connect.
     */
    public MqttConnection(String endPoint) {

        // The keystore file is read from and written to the application's private files directory.
        keystorePath = AppSingleton.getInstance().getFilesDir().getPath();
        this.endPoint = endPoint;

        // Cognito credentials used by all other operations.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                AppSingleton.getInstance().getApplicationContext(),
                COGNITO_POOL_ID, MY_REGION);

        // MQTT Client
        DeviceIdentifierUtils.init(AppSingleton.getInstance());
        String clientId = DeviceIdentifierUtils.getDeviceIdentifier();
        // The client id is this phone's device identifier, so every connection from this device
        // uses the same id.
        mqttManager = new AWSIotMqttManager(clientId, endPoint);

        // Sets the MQTT keep-alive interval to 30 seconds.
        mqttManager.setKeepAlive(30);

        // IoT Client (for creation of certificate if needed)
        iotClient = new AWSIotClient(credentialsProvider);
        // The IoT client works in the same region as the Cognito credentials.
        iotClient.setRegion(Region.getRegion(MY_REGION));

    }

    ///////////
    public void connect(MqttConnectedListener listener) {
        // The listener is kept until a result is reported. Every reporting path sets it back to
        // null, so it fires at most once per connect.
        connectedListener = listener;
        // To load cert/key from keystore on filesystem
        try {
            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, KEYSTORE_NAME)) {
                // The alias is fixed, so a certificate saved by an earlier run is found and reused
                // here.
                if (AWSIotKeystoreHelper.keystoreContainsAlias(CERTIFICATE_ID, keystorePath,
                        KEYSTORE_NAME, KEYSTORE_PASSWORD)) {
                    Log.i(TAG, "Certificate " + CERTIFICATE_ID
                            + " found in keystore - using for MQTT.");
                    // load keystore from file into memory to pass on connection
                    clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(CERTIFICATE_ID,
                            keystorePath, KEYSTORE_NAME, KEYSTORE_PASSWORD);
                    /* initialize the Mqtt client with the keystore */
                    connectAndSubscribe();
                } else {
                    Log.i(TAG, "Key/cert " + CERTIFICATE_ID + " not found in keystore.");
                }
            } else {
                Log.i(TAG, "Keystore " + keystorePath + "/" + KEYSTORE_NAME + " not found.");
            }
        } catch (Exception e) {
            Log.e(TAG, "An error occurred retrieving cert/key from keystore.", e);
        }

        // Reached when the keystore or alias is missing or loading threw, because each of those
        // cases leaves clientKeyStore null.
        if (clientKeyStore == null) {
            Log.i(TAG, "Cert/key was not found in keystore - creating new key and certificate.");

            // The network calls run on this executor, off the calling thread; on failure, the
            // catch below calls the listener from this background thread.
            createCredentialsTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Create a new private key and certificate. This call
                        // creates both on the server and returns them to the
                        // device.
                        CreateKeysAndCertificateRequest createKeysAndCertificateRequest = new CreateKeysAndCertificateRequest();
                        // Created as active so it can be used to connect right away.
                        createKeysAndCertificateRequest.setSetAsActive(true);
                        final CreateKeysAndCertificateResult createKeysAndCertificateResult;
                        createKeysAndCertificateResult = iotClient.createKeysAndCertificate(createKeysAndCertificateRequest);
                        Log.i(TAG,
                                "Cert ID: " +
                                        createKeysAndCertificateResult.getCertificateId() +
                                        " created.");

                        // store in keystore for use in MQTT client
                        // saved as alias "default" so a new certificate isn't
                        // generated each run of this application
                        AWSIotKeystoreHelper.saveCertificateAndPrivateKey(CERTIFICATE_ID,
                                createKeysAndCertificateResult.getCertificatePem(),
                                createKeysAndCertificateResult.getKeyPair().getPrivateKey(),
                                keystorePath, KEYSTORE_NAME, KEYSTORE_PASSWORD);

                        // load keystore from file into memory to pass on
                        // connection
                        clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(CERTIFICATE_ID,
                                keystorePath, KEYSTORE_NAME, KEYSTORE_PASSWORD);

                        // Attach a policy to the newly created certificate.
                        // This flow assumes the policy was already created in
                        // AWS IoT and we are now just attaching it to the
                        // certificate.
                        AttachPrincipalPolicyRequest policyAttachRequest = new AttachPrincipalPolicyRequest();
                        // The policy is attached by the certificate ARN, not by its ID.
                        policyAttachRequest.setPolicyName(AWS_IOT_POLICY_NAME);
                        policyAttachRequest.setPrincipal(createKeysAndCertificateResult.getCertificateArn());
                        iotClient.attachPrincipalPolicy(policyAttachRequest);

                        /* initialize the Mqtt client with the keystore */
                        connectAndSubscribe();
                    } catch (Exception e) {
                        // A failed creation (no network, a refused identity pool) is reported to
                        // the pending listener as a failed connection.
                        Log.e(TAG, "Certificate creation error.", e);
                        // A creation failure leaves the status disconnected and reports a failed
                        // connect with the exception message.
                        setConnectionStatus(CONNECTION_STATUS.disconnected);
                        if(connectedListener != null) {
                            connectedListener.onConnectionFinished(false, e.getLocalizedMessage());
                            connectedListener = null;
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        }
    }

    /**
     * Cancels a pending certificate creation and closes the MQTT session; connectionStatus is not
     * changed here.
     */
    public void disconnect() {
        if (createCredentialsTask != null) {
            createCredentialsTask.cancel(true);
            createCredentialsTask = null;
        }
        if (mqttManager != null) {
            mqttManager.disconnect();
        }
    }

    /**
     * Every status change goes through here, so status listeners see the same value that
     * isConnected reads.
     */
    private void setConnectionStatus(CONNECTION_STATUS status) {
        connectionStatus = status;
        notifyConnectionListeners(status);
    }

    /////////////////
    //Events
    private void connectAndSubscribe() {
        try {
            // The SDK reports each status through this callback, and the branches below translate
            // it.
            mqttManager.connect(clientKeyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status,
                                            final Throwable throwable) {

                    Log.d(TAG, "Status = " + String.valueOf(status));

                    if (status == AWSIotMqttClientStatus.Connecting) {
                        setConnectionStatus(CONNECTION_STATUS.connecting);

                    } else if (status == AWSIotMqttClientStatus.Connected) {
                        try {
                            // Subscribes to the fixed topic with QoS 0, which under MQTT means
                            // at-most-once delivery with no acknowledgement.
                            mqttManager.subscribeToTopic(TOPIC, AWSIotMqttQos.QOS0,
                                    new AWSIotMqttNewMessageCallback() {
                                        @Override
                                        public void onMessageArrived(final String topic, final byte[] data) {
                                            try {
                                                // Payload bytes are decoded as UTF-8 before they
                                                // reach the message listeners.
                                                String message = new String(data, "UTF-8");

                                                Log.d(TAG, "Message from " + endPoint + ":");
                                                Log.d(TAG, message);

                                                notifyMessageListeners(message);
                                            } catch (UnsupportedEncodingException e) {
                                                Log.e(TAG, "Message encoding error.", e);
                                            }
                                        }
                                    });
                            // The status becomes connected only after the subscribe call returns,
                            // so publish and isConnected wait for the subscription.
                            setConnectionStatus(CONNECTION_STATUS.connected);
                            if(connectedListener != null) {
                                connectedListener.onConnectionFinished(true, null);
                                connectedListener = null;
                            }
                        } catch (Exception e) {
                            // A subscription failure is reported as a failed connect and leaves
                            // the status disconnected.
                            Log.e(TAG, "Subscription error.", e);
                            setConnectionStatus(CONNECTION_STATUS.disconnected);
                            if(connectedListener != null) {
                                connectedListener.onConnectionFinished(false, e.getLocalizedMessage());
                                connectedListener = null;
                            }
                        }

                    } else if (status == AWSIotMqttClientStatus.Reconnecting) {
                        // Reconnecting leaves the pending listener waiting for a later Connected
                        // or failure status.
                        setConnectionStatus(CONNECTION_STATUS.reconnecting);

                    } else if (status == AWSIotMqttClientStatus.ConnectionLost) {
                        // A lost connection fails the pending connect and is also passed to the
                        // error listener.
                        setConnectionStatus(CONNECTION_STATUS.disconnected);
                        if(connectedListener != null) {
                            connectedListener.onConnectionFinished(false, throwable.getLocalizedMessage());
                            connectedListener = null;
                        }
                        if(errorListener != null)
                            errorListener.onError(throwable.getLocalizedMessage());

                    } else {
                        // Any other status is handled the same way as a lost connection.
                        setConnectionStatus(CONNECTION_STATUS.disconnected);
                        if(connectedListener != null) {
                            connectedListener.onConnectionFinished(false, throwable.getLocalizedMessage());
                            connectedListener = null;
                        }
                        if(errorListener != null)
                            errorListener.onError(throwable.getLocalizedMessage());

                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown by the connect call itself, before any status callback.
            Log.e(TAG, "Connection error.", e);
            setConnectionStatus(CONNECTION_STATUS.disconnected);
            if(connectedListener != null) {
                connectedListener.onConnectionFinished(false, e.getLocalizedMessage());
                connectedListener = null;
            }
            if(errorListener != null)
                errorListener.onError(e.getLocalizedMessage());

        }
    }

    public void publish(String message) {
        // While not connected the message is dropped silently; otherwise it goes to the same topic
        // this connection subscribes to.
        if(connectionStatus == CONNECTION_STATUS.connected) {
            mqttManager.publishString(message, TOPIC, AWSIotMqttQos.QOS0);
        }
    }

    private void notifyMessageListeners(String message) {
        for (MqttMessageListener listener : messageListeners) {
            listener.onMqttMessage(message);
        }
    }

    private void notifyConnectionListeners(CONNECTION_STATUS status) {
        for (MqttConnectionChangedListener listener : connectionChangedListeners) {
            listener.onConnectionStatusChanged(status);
        }
    }

    /**
     * contains uses equals, so a listener added twice is still notified only once; the message
     * listener methods behave the same way.
     */
    public void addConnectionChangedListener(MqttConnectionChangedListener listener) {
        if(!connectionChangedListeners.contains(listener))
            connectionChangedListeners.add(listener);
    }

    public void removeConnectionChangedListener(MqttConnectionChangedListener listener) {
        connectionChangedListeners.remove(listener);
    }

    public void addMessageListener(MqttMessageListener listener) {
        if(!messageListeners.contains(listener))
            messageListeners.add(listener);
    }

    public void removeMessageListener(MqttMessageListener listener) {
        messageListeners.remove(listener);
    }

    public boolean isConnected() { return connectionStatus == CONNECTION_STATUS.connected; }

    public boolean isConnecting() {
        return connectionStatus == CONNECTION_STATUS.connecting;
    }
}
