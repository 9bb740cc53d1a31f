/*
 * Runs the Wi-Fi P2P DNS-SD side of the mesh. It publishes the message manager's map as a TXT
 * record of a _twc._tcp service named by the local peer ID, then discovers peers' records and
 * rebuilds messages that were split across their TXT entries. Start clears local services,
 * startServiceAdvertisement adds the service, and one second after success startServiceDiscovery
 * clears requests, adds a request and calls discoverServices, each step running from the previous
 * step's success callback. Both response listeners are registered on the channel at construction
 * and again after a disconnect, and they fill myServiceList and serviceNamesList, which a
 * successful discovery resets. Failures post codes to the UI or service handler, several schedule
 * retries on the shared handler, and Stop cancels those retries.
 */
package com.ibm.research.jugaadmesh.service.dns;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMesh;
import com.ibm.research.jugaadmesh.api.JugaadMeshController;
import com.ibm.research.jugaadmesh.api.MeshMessage;
import com.ibm.research.jugaadmesh.api.MeshMessageInputBuffer;
import com.ibm.research.jugaadmesh.service.MessageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Advertises our service over Wi-Fi P2P DNS-SD and discovers the services of nearby peers.
 */

class WifiServiceAdvertiser implements WifiP2pManager.ChannelListener {
    private final String TAG = WifiServiceAdvertiser.class.getSimpleName();
    private final Context context;
    /**
     * Services seen in the current discovery round, one entry per instance name compared without
     * case; emptied when discoverServices succeeds.
     */
    private final ArrayList<ServiceItem> myServiceList = new ArrayList<>();
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object; every retry and delayed step below is posted here, and Stop removes them all.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps startServiceDiscovery from running twice at once: set to DISCOVERING before the
     * request chain starts and back to NONE on any failure inside it.
     */
    private int serviceDiscoveryState = ServiceDiscoveryState.NONE;

    private MessageManager mmInstance;
    /**
     * Instance names in the order first seen, sent as the obj of message 20015; null until the
     * first successful discoverServices assigns it.
     */
    private ArrayList<String> serviceNamesList;

    /**
     * Both are replaced in onChannelDisconnected; channel stays null if initialize throws.
     */
    WifiP2pManager p2pManager;
    WifiP2pManager.Channel channel;




    /**
     * Gets the P2P service, opens a channel on the main Looper with this object as
     * ChannelListener, and registers both DNS-SD listeners; with no P2P service it posts 20019 to
     * the UI and returns, leaving p2pManager and channel null.
     */
    WifiServiceAdvertiser(Context ctx, MessageManager mm) {

        this.context = ctx;
        this.mmInstance = mm;

        p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            // report this back to the app
            Message userMsg = Message.obtain(null, 20019);
            // The UI handler is a static that may be unset, so every report to it is guarded by a
            // null check.
            if (JugaadMeshController.uiHandler != null) {
                // report this back to the app
                JugaadMeshController.uiHandler.sendMessage(userMsg);
            }
            // Returning here leaves p2pManager null, which Stop tests before touching the manager.
            return;
        }

        try {
            // Passing the main Looper makes the framework deliver this channel's callbacks on the
            // main thread.
            channel = p2pManager.initialize(ctx,
                    this.context.getMainLooper(), this);
        } catch (NullPointerException e) {
            // On this failure channel stays null and the service handler gets 4356, yet
            // construction still goes on to register the listeners.
            MessageManager.mLog(4, TAG, "constructor NullPointerException in initialize:" + e.getLocalizedMessage());
            if (WifiMeshService.serviceHandler != null) {
                Message userMsg = Message.obtain(null, 4356);
                WifiMeshService.serviceHandler.sendMessage(userMsg);
            }
        }

        try {
            // This registration is what routes discovery results into serviceListener and
            // txtRecordListener.
            p2pManager.setDnsSdResponseListeners(channel, serviceListener, txtRecordListener);
        } catch (IllegalArgumentException e) {
            MessageManager.mLog(4, TAG, "constructor IllegalArgumentException in setDnsSdResponseListeners:" + e.getLocalizedMessage());
            if (WifiMeshService.serviceHandler != null) {
                Message userMsg = Message.obtain(null, 4356);
                WifiMeshService.serviceHandler.sendMessage(userMsg);
            }
        }
    }

    /**
     * Handles a discovered service: ignores types not starting with _twc, adds the instance if its
     * name is new, and reposts the whole name list to the UI on every call, even when nothing was
     * added.
     */
    private final WifiP2pManager.DnsSdServiceResponseListener serviceListener = new WifiP2pManager.DnsSdServiceResponseListener() {
        @Override
        public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                            WifiP2pDevice device) {

            boolean isFound = false;


            // For example a type of _twc._tcp passes, while _ipp._tcp is logged at level 1 and
            // dropped.
            if (!registrationType.startsWith("_twc")) {
                // not our service

                MessageManager.mLog(1, TAG, "Not our Service, :_twc._tcp!=" + registrationType + ":");
                return;
            }

            //lets keep track of the service(s) that our device can see:

            for (int i = 0; i < myServiceList.size(); i++) {
                // Scans all entries without stopping early; the comparison ignores case, so Peer1
                // and peer1 count as one service.
                if ((myServiceList.get(i).instanceName).equalsIgnoreCase(instanceName))
                {   isFound = true;
                }
            }

            if (!isFound) {
                myServiceList.add(new ServiceItem(instanceName, registrationType,
                        device.deviceAddress, device.deviceName));
                // Both lists gain the name together, keeping serviceNamesList in step with
                // myServiceList.
                serviceNamesList.add(instanceName);

            }

            //and let the UI know about the update!!
            Message userMsg = Message.obtain(null, 20015);
            // The list object itself is sent, not a copy, so the receiver sees names added later.
            userMsg.obj = serviceNamesList;
            if (JugaadMeshController.uiHandler != null) {
                // report this back to the app
                JugaadMeshController.uiHandler.sendMessage(userMsg);
            }
        }
    };




    /**
     * Handles a TXT record: takes the instance name and type from the full domain, records the
     * service as serviceListener does, then hands any TXT entries to reassembly.
     */
    private final WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener()
            {
                @Override
                public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String,String> txtChunks, WifiP2pDevice device)
                {

                    boolean isFound = false;
                    // Splitting on dots, peer1._twc._tcp.local. gives peer1, _twc, _tcp, local, so
                    // the instance name is peer1 and the type _twc._tcp; fewer than three labels
                    // is logged and dropped.
                    String [] nameChunks = fullDomain.split("\\.");
                    if (nameChunks.length < 3) {
                        MessageManager.mLog(3, TAG, "Malformed service domain:" + fullDomain);
                        return;
                    }
                    String instanceName = nameChunks[0];
                    String registrationType = nameChunks[1] + "." + nameChunks[2];

                    if (!registrationType.startsWith("_twc")) {
                        // not our service

                       return;
                    }

                    // Same case-insensitive check as serviceListener, so a service reported by
                    // either listener is listed once.
                    for (int i = 0; i < myServiceList.size(); i++) {
                        if ((myServiceList.get(i).instanceName).equalsIgnoreCase(instanceName))
                        {   isFound = true;
                        }
                    }

                    if (!isFound) {
                        myServiceList.add(new ServiceItem(instanceName, registrationType,
                                device.deviceAddress, device.deviceName));
                        serviceNamesList.add(instanceName);

                    }

                    //and let the UI know about the update!!
                    Message userMsg = Message.obtain(null, 20015);
                    userMsg.obj = serviceNamesList;
                    if (JugaadMeshController.uiHandler != null) {
                        // report this back to the app
                        JugaadMeshController.uiHandler.sendMessage(userMsg);
                    }


                    // Reassembly runs only after the service is recorded and the UI told, and only
                    // when the record carries entries.
                    if(txtChunks.size() > 0)
                    {
                        MessageManager.mLog(1, TAG, "DnsSdTxtRecordListener map received with " + txtChunks.size() + " entries");
                        separatedMessagesFromTXTrecs(txtChunks, instanceName);
                    }

                }
            };
     //----------------------------------------------------------------------------

    @Override
    public void onChannelDisconnected()
    {

        // Rebuilds the manager and channel after the framework drops the channel; the listeners
        // must be registered again because the earlier registration was made on the old channel.
        p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            // report this back to the app
            Message userMsg = Message.obtain(null, 20019);
            if (JugaadMeshController.uiHandler != null) {
                // report this back to the app
                JugaadMeshController.uiHandler.sendMessage(userMsg);
            }
            return;
        }

        try {
            channel = p2pManager.initialize(this.context,
                    this.context.getMainLooper(), this);
        } catch (NullPointerException e) {
            MessageManager.mLog(4, TAG, "onChannelDisconnected: NullPointerException in initialize:" + e.getLocalizedMessage());
            if (WifiMeshService.serviceHandler != null) {
                Message userMsg = Message.obtain(null, 4356);
                WifiMeshService.serviceHandler.sendMessage(userMsg);
            }
        }
        catch (RuntimeException e)
        {
            // NullPointerException is a RuntimeException, so its catch has to come first; that
            // narrower case also sends 4356 to the service handler, while this one only logs.
            MessageManager.mLog(4, TAG, "onChannelDisconnected: RuntimeException in initialize:" + e.getLocalizedMessage());
        }

        // Registration waits 500 ms on handler, so Stop cancels it if called first; it uses
        // whatever channel is set when it runs, which is null if initialize threw.
        handler.postDelayed(new Runnable(){
            public void run() {

                // register the listeners on the new channel

                try {
                    p2pManager.setDnsSdResponseListeners(channel, serviceListener, txtRecordListener);
                } catch (IllegalArgumentException e) {
                    MessageManager.mLog(4, TAG, "onChannelDisconnected: IllegalArgumentException:" +  e.getLocalizedMessage());
                    if (WifiMeshService.serviceHandler != null) {
                        Message userMsg = Message.obtain(null, 4356);
                        WifiMeshService.serviceHandler.sendMessage(userMsg);
                    }
                }
            }
        }, 500);

    }

    //----------------------------------------------------------------------------

    private synchronized void separatedMessagesFromTXTrecs(Map<String,String> txtChunks, String instanceName)
    {
        // here we can check for fragments of broadcast messages that we have chunked...
        if (txtChunks.size() == 0)
            return;

        // Each TXT key names one block as msgID:index:count and its value holds that block's text;
        // key m7:1:3 is block 1 of 3 of message m7.
        Iterator<String> iter = txtChunks.keySet().iterator();
        // Collects completed messages for the message manager; replaced after each key that
        // completes one.
        ConcurrentHashMap<String, MeshMessage> newMsgs = new ConcurrentHashMap<String, MeshMessage>();

        // get this once:
        ConcurrentHashMap<String, MeshMessageInputBuffer> alerts = mmInstance.getPartialAlertsMap();

        while(iter.hasNext())
        {
            String key = iter.next();
            // StringTokenizer skips empty tokens, so m7::3 yields two tokens and is rejected; any
            // bad key ends the whole call, and keys of this record not yet read are skipped.
            StringTokenizer strtok = new StringTokenizer(key, ":", false);
            int count = strtok.countTokens();
            if(count != 3)
            {
                MessageManager.mLog(3, TAG, "Malformed message key:" + key);
                return;
            }

            String msgID = strtok.nextToken();
            int msgBlockIndex;
            int msgBlockCount;
            try {
                msgBlockIndex = Integer.parseInt(strtok.nextToken());
                msgBlockCount = Integer.parseInt(strtok.nextToken());
            } catch (NumberFormatException e) {
                MessageManager.mLog(3, TAG, "Malformed message key:" + key);
                return;
            }
            // Accepts an index from 0 up to the count inclusive, with a count of at least 1;
            // m7:4:3 and m7:0:0 are both rejected.
            if (msgBlockIndex < 0 || msgBlockCount < 1 || msgBlockIndex > msgBlockCount)
            {
                MessageManager.mLog(3, TAG, "Malformed message key:" + key);
                return;
            }

            MeshMessageInputBuffer mmblockBuf;

            // Partial buffers live in the message manager's map keyed by msgID alone, so blocks of
            // one message can arrive in separate records, or from separate peers, and still join
            // up.
            if(alerts.containsKey(msgID))
            {
                //we know about this currently, get it:
                mmblockBuf = alerts.get(msgID);
            }
            else
            {
                //this is a totally new message
                mmblockBuf = new MeshMessageInputBuffer();
            }

            // setBlockForIndex returns true once this block completes the message; the buffer then
            // leaves the partials before its text is decoded, otherwise it is stored, or stored
            // again, under msgID.
            if(mmblockBuf.setBlockForIndex(msgBlockIndex, msgBlockCount, txtChunks.get(key)))
            {
                // ok we have a full message, add it to the list to be given to the user
                alerts.remove(msgID);

                // A null from fromStringDNS or a null genKey drops the message quietly, and its
                // partial entry is already gone.
                MeshMessage newMessageToUser = MeshMessage.fromStringDNS(mmblockBuf.stringFromMessageBlocks(), msgID, instanceName);
                if(newMessageToUser != null)
                {
                    String thisKey = newMessageToUser.genKey();
                    if(thisKey != null) // no key - dont pass it on
                        newMsgs.put(thisKey, newMessageToUser);
                }
            }
            else
            {
                //and put it back into our list of "partials"
                alerts.put(msgID, mmblockBuf);
            }

            // Checked inside the loop, so each message goes to updateActiveAlerts tagged VIA_DNS
            // as soon as its last block is read; the map is replaced rather than cleared because
            // the manager was given that object.
            if (newMsgs.size() > 0)
            {
                for (Map.Entry<String, MeshMessage> thisNewMessage : newMsgs.entrySet())
                {
                    MessageManager.mLog(0, TAG, "separatedMessagesFromTXTrecs: DNS received a message, key:" +
                            thisNewMessage.getKey());
                }

                // hand the complete messages to the message manager
                mmInstance.updateActiveAlerts(newMsgs, JugaadMesh.ArrivedVia.VIA_DNS);
                newMsgs = new ConcurrentHashMap<String, MeshMessage>();

            }
        }




    }

    //----------------------------------------------------------------------------
    void Start() {


        // Removes any earlier local service before a new one is added; on failure it posts 20007
        // and calls Start again after 1000 ms, repeating until Stop cancels the handler.
        try {
            p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    startServiceAdvertisement();
                }

                @Override
                public void onFailure(int error) {
                    // report this back to the app
                    Message userMsg = Message.obtain(null, 20007);
                    if (JugaadMeshController.uiHandler != null) {
                        // report this back to the app
                        JugaadMeshController.uiHandler.sendMessage(userMsg);
                    }

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Start the WifiServiceAdvertiser again in 1 second
                            Start();
                        }
                    }, 1000);
                }
            });
        } catch (IllegalArgumentException e) {
            // This path does not retry; it only sends 4356 to the service handler.
            MessageManager.mLog(4, TAG, "Start() IllegalArgumentException in clearLocalServices:" + e.getLocalizedMessage());
            if (WifiMeshService.serviceHandler != null) {
                Message userMsg = Message.obtain(null, 4356);
                WifiMeshService.serviceHandler.sendMessage(userMsg);
            }
        }
    }

    /**
     * Publishes mmInstance.map as the TXT record of a _twc._tcp service named by
     * messageManagerPeerID, then schedules discovery one second after the framework accepts it.
     */
    private void startServiceAdvertisement() {
        MessageManager.mLog(0, TAG, "startServiceAdvertisement() called");
        Message userMsg = Message.obtain(null, 20002);
        if (JugaadMeshController.uiHandler != null) {
            // report this back to the app
            JugaadMeshController.uiHandler.sendMessage(userMsg);
        }
        ConcurrentHashMap<String, String> seedMap;
        String mmPeerStr;

        seedMap = mmInstance.map;
        mmPeerStr = MessageManager.messageManagerPeerID;

        WifiP2pDnsSdServiceInfo mmService = WifiP2pDnsSdServiceInfo.newInstance(
                mmPeerStr,
                "_twc._tcp",
                seedMap);

        // The service info is built before this check; with a null or empty map the method returns
        // after posting 20002, and neither advertises nor starts discovery.
        if (seedMap == null || seedMap.size() == 0) {
            // nothing to advertise yet
            return;
        } else {
            try {
                // Success and failure both schedule work 1000 ms later: success moves on to
                // discovery, failure restarts from Start so local services are cleared again
                // first.
                p2pManager.addLocalService(channel, mmService, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Message userMsg = Message.obtain(null, 20008);
                        if (JugaadMeshController.uiHandler != null) {
                            // report this back to the app
                            JugaadMeshController.uiHandler.sendMessage(userMsg);
                        }

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                startServiceDiscovery();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFailure(int error) {
                        MessageManager.mLog(3, TAG, "startServiceAdvertisement - failed with addLocalService, reason:" + error);
                        // report this back to the app
                        Message userMsg = Message.obtain(null, 20007);
                        if (JugaadMeshController.uiHandler != null) {
                            // report this back to the app
                            JugaadMeshController.uiHandler.sendMessage(userMsg);
                        }

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Start the WifiServiceAdvertiser again in 1 second
                                Start();
                            }
                        }, 1000);
                    }
                });

            } catch (IllegalArgumentException e) {
                // No retry on this path; the service handler gets 4356.
                MessageManager.mLog(4, TAG, "Start() IllegalArgumentException in addLocalServices:" + e.getLocalizedMessage());
                if (WifiMeshService.serviceHandler != null) {
                    Message stopMsg = Message.obtain(null, 4356);
                    WifiMeshService.serviceHandler.sendMessage(stopMsg);
                }
            }
        }
    }

    /*
     * Remove all local services and service requests
     */
    void Stop() {
        // With no manager there is nothing to clear, but queued retries and delayed steps are
        // still cancelled.
        if (p2pManager == null) {
            handler.removeCallbacksAndMessages(null);
            return;
        }
        try {
            // The two clears are issued without waiting on each other, and their results are only
            // logged.
            p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    MessageManager.mLog(1, TAG, "Cleared local services");

                }

                @Override
                public void onFailure(int error) {
                    MessageManager.mLog(1, TAG, "Cleared local services failed " + error);

                }
            });

            p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    MessageManager.mLog(1, TAG, "Cleared service requests");
                }

                @Override
                public void onFailure(int error) {
                    MessageManager.mLog(1, TAG, "Clearing service requests failed 2, error code " + error);


                }
            });
        } catch (IllegalArgumentException e) {
            MessageManager.mLog(4, TAG, "Start() IllegalArgumentException in clearLocalServices:" + e.getLocalizedMessage());
            if (WifiMeshService.serviceHandler != null) {
                Message userMsg = Message.obtain(null, 4356);
                WifiMeshService.serviceHandler.sendMessage(userMsg);
            }
        }
        // Cancelled after both clears are issued, so no queued Start, discovery retry or listener
        // registration runs after Stop.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Runs clearServiceRequests, addServiceRequest and discoverServices, each from the success
     * callback of the one before; a call while DISCOVERING returns at once, and any other state
     * lets it go ahead.
     */
    void startServiceDiscovery()
    {
        MessageManager.mLog(0, TAG, "startServiceDiscovery() called");

        if (serviceDiscoveryState == ServiceDiscoveryState.DISCOVERING)
            return;

        Message userMsg = Message.obtain(null, 20003);
        if (JugaadMeshController.uiHandler != null) {
            // report this back to the app
            JugaadMeshController.uiHandler.sendMessage(userMsg);
        }

        // Set before the asynchronous chain starts so a second call arriving while it is in flight
        // is ignored; if p2pManager is null the state stays DISCOVERING and nothing is requested.
        serviceDiscoveryState = ServiceDiscoveryState.DISCOVERING;

        if (p2pManager != null)
        {
            try
            {
                p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {

                        // newInstance with no arguments asks for every DNS-SD service type; the
                        // listeners filter for _twc afterwards.
                        WifiP2pDnsSdServiceRequest mmService = WifiP2pDnsSdServiceRequest
                                .newInstance();

                        try {
                            p2pManager.addServiceRequest(channel, mmService,
                                    new WifiP2pManager.ActionListener() {
                                        @Override
                                        public void onSuccess() {

                                            try {
                                                p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                                                    public void onSuccess() {

                                                        // A new round starts empty, so only services seen
                                                        // from now on are reported; the name list is
                                                        // replaced, not cleared, so an object already sent
                                                        // to the UI keeps its old names.
                                                        myServiceList.clear();
                                                        serviceNamesList =  new ArrayList<String>();
                                                        serviceDiscoveryState = ServiceDiscoveryState.DISCOVERED_SUCCESS;
                                                        Message userMsg = Message.obtain(null, 20014);
                                                        if (JugaadMeshController.uiHandler != null) {
                                                            // report this back to the app
                                                            JugaadMeshController.uiHandler.sendMessage(userMsg);
                                                        }
                                                        return;
                                                    }

                                                    @Override
                                                    public void onFailure(int error) {
                                                        MessageManager.mLog(3, TAG, "startServiceDiscovery - failed with discoverServices, reason:" + error);
                                                        serviceDiscoveryState = ServiceDiscoveryState.NONE;
                                                        Message userMsg = Message.obtain(null, 20013);
                                                        if (JugaadMeshController.uiHandler != null) {
                                                            // report this back to the app
                                                            JugaadMeshController.uiHandler.sendMessage(userMsg);
                                                        }

                                                        // Only a discoverServices failure retries discovery
                                                        // itself, after 1000 ms; failures of
                                                        // addServiceRequest or clearServiceRequests report
                                                        // 20013 and stop with state NONE.
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                // lets do it again:
                                                                startServiceDiscovery();
                                                            }
                                                        }, 1000);
                                                    }
                                                });

                                            } catch (IllegalArgumentException e) {
                                                MessageManager.mLog(4, TAG, "startServiceDiscovery() IllegalArgumentException at discoverServices:" + e.getLocalizedMessage());
                                                serviceDiscoveryState = ServiceDiscoveryState.NONE;
                                                if (WifiMeshService.serviceHandler != null) {
                                                    Message userMsg = Message.obtain(null, 4356);
                                                    WifiMeshService.serviceHandler.sendMessage(userMsg);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int error) {
                                            MessageManager.mLog(3, TAG, "startServiceDiscovery - failed with addServiceRequest, reason:" + error);
                                            // State returns to NONE so a later call can start the
                                            // chain again.
                                            serviceDiscoveryState = ServiceDiscoveryState.NONE;
                                            Message userMsg = Message.obtain(null, 20013);
                                            if (JugaadMeshController.uiHandler != null) {
                                                // report this back to the app
                                                JugaadMeshController.uiHandler.sendMessage(userMsg);
                                            }
                                            return;
                                        }
                                    });
                        } catch (IllegalArgumentException e) {
                            MessageManager.mLog(4, TAG, "startServiceDiscovery() IllegalArgumentException at addServiceRequest:" + e.getLocalizedMessage());
                            serviceDiscoveryState = ServiceDiscoveryState.NONE;
                            if (WifiMeshService.serviceHandler != null) {
                                Message userMsg = Message.obtain(null, 4356);
                                WifiMeshService.serviceHandler.sendMessage(userMsg);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                            MessageManager.mLog(3, TAG, "startServiceDiscovery - failed with clearServiceRequests, reason:" + error);
                            serviceDiscoveryState = ServiceDiscoveryState.NONE;
                            Message userMsg = Message.obtain(null, 20013);
                            if(JugaadMeshController.uiHandler != null)
                                {
                                JugaadMeshController.uiHandler.sendMessage(userMsg);
                            }
                        }
                });
            } catch (IllegalArgumentException e) {
                MessageManager.mLog(4, TAG, "startServiceDiscovery() IllegalArgumentException at clearServiceRequests:" + e.getLocalizedMessage());
                serviceDiscoveryState = ServiceDiscoveryState.NONE;
                if (WifiMeshService.serviceHandler != null) {
                    Message stopMsg = Message.obtain(null, 4356);
                    WifiMeshService.serviceHandler.sendMessage(stopMsg);
                }
            }

        }
    }


    /**
     * Int values for serviceDiscoveryState; the private constructor keeps the class from being
     * instantiated, and the code only compares the values with ==.
     */
    private static final class ServiceDiscoveryState
    {        private ServiceDiscoveryState()
        {   }

        public static final int NONE = 1;
        public static final int DISCOVERED_SUCCESS = 3;
        public static final int DISCOVERING = 2;
    }

}
