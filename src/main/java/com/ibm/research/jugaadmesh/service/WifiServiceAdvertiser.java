package com.ibm.research.jugaadmesh.service;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Message;

import com.ibm.research.jugaadmesh.api.JugaadMeshController;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The WifiServiceAdvertiser advertises local service availability and detects nearby services.
 *<p/>
 * {@hide}
 */
final class WifiServiceAdvertiser implements WifiP2pManager.ChannelListener {

    // First, acquire the WifiP2pManager from the context
    WifiP2pManager p2pManager;
    
	// then we can initialize a channel on the WifiPeermanager
    WifiP2pManager.Channel channel;
  
    private final Context context;
    
    // keep track of discovered peers on the network
    private final ArrayList<ServiceItem> myServiceList = new ArrayList<ServiceItem>();

	// keep track of instanceNames of discovered peers on the network for the UI
	private ArrayList<String> serviceNamesList;

	// used to defer discovery
	private final Handler handler = new Handler();

    /**
     * DISCOVERING blocks re-entry into startServiceDiscovery. Every failure path in the discovery
     * chain resets this to NONE.
     */
    private int myServiceDiscoveryState =  ServiceDiscoveryState.NONE;

	private MessageManager mmInstance;
    
    /**
     * Constructor for the WifiServiceAdvertiser class
     * 
     * @param context current context
     * 
     * @param mm the message manager
     * 
     */
    WifiServiceAdvertiser(Context context, MessageManager mm){
        this.context = context;
        mmInstance = mm; //save a reference to the message manager

        // Get a reference to the wifi p2p service for this device
        p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
			Message messageToUI = Message.obtain(null, 4115);
			if (JugaadMeshController.uiHandler != null) {
				JugaadMeshController.uiHandler.sendMessage(messageToUI);
			}
        } else {
			// initialize a channel to speak to the p2pManager
			try {
				// This object is passed as the ChannelListener, so a lost channel is rebuilt in
				// onChannelDisconnected. If initialize throws, channel stays null and the listener
				// registration below still runs.
				channel = p2pManager.initialize(context, context.getMainLooper(), this);
			} catch (NullPointerException npe) {
				MessageManager.mLog(4, "Advertiser", "constructor NullPointerException in initialize:" + npe.getLocalizedMessage());
				if (WifiMeshService.DNSServiceHandler != null) {
					Message messageToService = Message.obtain(null, 4356);
					WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
				}
			}
			try {
				// Both DNS-SD listeners must be attached to the channel before discoverServices is
				// called, or responses are not delivered here.
				p2pManager.setDnsSdResponseListeners(channel, serviceListener, txtRecordListener);
			} catch (IllegalArgumentException iae) {
				MessageManager.mLog(4, "Advertiser", "constructor IllegalArgumentException in setDnsSdResponseListeners:" + iae.getLocalizedMessage());
				if (WifiMeshService.DNSServiceHandler != null) {
					Message messageToService = Message.obtain(null, 4356);
					WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
				}
			}
		}
    }

    /** Listeners for events of interest in the local area        */

    // A listener for requests to p2p service availability
    private final WifiP2pManager.DnsSdServiceResponseListener serviceListener = new WifiP2pManager.DnsSdServiceResponseListener() {

        @Override
        public void onDnsSdServiceAvailable(String instanceName, String serviceType, WifiP2pDevice device) {

            // Only service types starting with "_twc" are kept. This matches the "_twc._tcp" type
            // advertised in startServiceAdvertisement.
            if ((serviceType.startsWith("_twc"))){
                boolean addService = true;
                // Duplicates are detected by instance name, ignoring case, so a second device
                // reporting "Peer1" after "peer1" is not added.
                for (int i = 0; i < myServiceList.size(); i++){
                    if (myServiceList.get(i).instanceName.equalsIgnoreCase(instanceName)) {
                        addService = false;
                    }
                }
                /* If this is a new service, add it to the list */
                if (addService) {
                    myServiceList.add(new ServiceItem(instanceName ,  serviceType ,  device.deviceAddress,  device.deviceName));
                    // serviceNamesList is created in the discoverServices success callback. The UI
                    // message below carries this same list object, so later additions are visible
                    // through earlier messages.
                    serviceNamesList.add(instanceName);
                }

				/* push the discovered service back up to the user interface */
				Message messageToUI = Message.obtain(null, 4111);
				messageToUI.obj = serviceNamesList;
				if (JugaadMeshController.uiHandler != null) {
					JugaadMeshController.uiHandler.sendMessage(messageToUI);
				}
            } else {	
				MessageManager.mLog(1, "Advertiser", "Not our Service, :_twc._tcp!=" + serviceType + ":");
			}
        }
    };

    // A listener for updated requests to p2p service availability
    // With this listener, messages arrive via the TXT record
    private final WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {

        @Override
        public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> txtRecordMap, WifiP2pDevice device) {

			if (fullDomainName == null) {
				return;
			}

			// The full domain name is split on literal dots. For example, "peer1._twc._tcp.local."
			// gives ["peer1", "_twc", "_tcp", "local"], so the instance is "peer1" and the type is
			// "_twc._tcp". An instance name containing a dot is therefore split wrongly.
			String[] separated = fullDomainName.split("\\.");

			// Fewer than three parts cannot hold an instance name plus a two-part service type.
			if (separated.length < 3) {
				MessageManager.mLog(1, "Advertiser", "Not our Service, unexpected domain name:" + fullDomainName + ":");
				return;
			}

			String instanceName = separated[0];
			String serviceType = separated[1] + "." + separated[2];

			if ((serviceType.startsWith("_twc"))){
                boolean addService = true;
                for (int i = 0; i < myServiceList.size(); i++){
                    if (myServiceList.get(i).instanceName.equalsIgnoreCase(instanceName)) {
                        addService = false;
                    }
                }
                /* If this is a new service, add it to the list */
                if (addService) {
                    myServiceList.add(new ServiceItem(instanceName ,  serviceType ,  device.deviceAddress,  device.deviceName));
                    serviceNamesList.add(instanceName);
                }

                /* push the discovered service back up to the user interface */
    			Message messageToUI = Message.obtain(null, 4111);
    			messageToUI.obj = serviceNamesList;
    			if (JugaadMeshController.uiHandler != null) {
                	JugaadMeshController.uiHandler.sendMessage(messageToUI);
                }

				// The TXT map is passed on to the message manager only when it is non-empty, with
				// the instance name identifying the sender.
				if (txtRecordMap.size()>0){
    	    		MessageManager.mLog(1, "Advertiser", "DnsSdTxtRecordListener map received with " + txtRecordMap.size() + " entries");

					mmInstance.separatedMessagesFromTXTrecs(txtRecordMap, instanceName);

                }

            }
        }
    };
    
    //The listener for flagging when the channel to the Wifi service has been lost
    @Override
    public void onChannelDisconnected() {
    	//Reconnect
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
			Message messageToUI = Message.obtain(null, 4115);
			if (JugaadMeshController.uiHandler != null) {
				JugaadMeshController.uiHandler.sendMessage(messageToUI);
			}
        } else {
			// initialize a channel to speak to the p2pManager
			try {
				channel = p2pManager.initialize(context, context.getMainLooper(), this);
			} catch (NullPointerException npe) {
				MessageManager.mLog(4, "Advertiser", "onChannelDisconnected: NullPointerException in initialize:" + npe.getLocalizedMessage());
				if (WifiMeshService.DNSServiceHandler != null) {
					Message messageToService = Message.obtain(null, 4356);
					WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
				}
			} catch (RuntimeException re) {
				MessageManager.mLog(4, "Advertiser", "onChannelDisconnected: RuntimeException in initialize:" + re.getLocalizedMessage());
			}

			// The listeners are reattached 500 ms after the new channel is created. This runs even
			// when initialize failed and channel was not replaced.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						p2pManager.setDnsSdResponseListeners(channel, serviceListener, txtRecordListener);
					} catch (IllegalArgumentException iae) {
						MessageManager.mLog(4, "Advertiser", "onChannelDisconnected: IllegalArgumentException:" + iae.getLocalizedMessage());
						if (WifiMeshService.DNSServiceHandler != null) {
							Message messageToService = Message.obtain(null, 4356);
							WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
						}
					}
				}
			}, 500L);
		}
    }
         
    /* Do the work of advertising this service and discovering other service types        */

    // start the service
    void Start(){
		// Local services are cleared before the new advertisement is added, so repeated Start
		// calls do not stack advertisements. If clearing fails, Start is retried every second with
		// no limit.
		try {
			// create a new instance of a service
			// first, clear previous services
			p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {

				/* put the adService advertisement on the air and begin looking for other peers */
				@Override
				public void onSuccess() {
					startServiceAdvertisement();
				}

				/* the method call to remove services failed */
				@Override
				public void onFailure(int reason) {

					Message messageToUI = Message.obtain(null, 4103);
					if (JugaadMeshController.uiHandler != null) {
						JugaadMeshController.uiHandler.sendMessage(messageToUI);
					}

					handler.postDelayed(new Runnable() {
	    				public void run() {
	        					Start();
	        			}
	    			}, 1000);
				}
			});
		} catch (IllegalArgumentException iae) {
			MessageManager.mLog(4, "Advertiser", "Start() IllegalArgumentException in clearLocalServices:" + iae.getLocalizedMessage());
			if (WifiMeshService.DNSServiceHandler != null) {
				Message messageToService = Message.obtain(null, 4356);
				WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
			}
		}
    }

    // start our service
    private void startServiceAdvertisement(){

    	Message messageToUI = Message.obtain(null, 4098);
    	if (JugaadMeshController.uiHandler != null) {
			JugaadMeshController.uiHandler.sendMessage(messageToUI);
    	}
    	
    	// our service info

		ConcurrentHashMap<String, String > thisMap = mmInstance.map;

		// The instance name is this peer's ID and the TXT record is the message manager's shared
		// map. The service info is built before the map is checked.
		WifiP2pDnsSdServiceInfo service = WifiP2pDnsSdServiceInfo.newInstance(MessageManager.messageManagerPeerID, "_twc._tcp", thisMap);

		// If the map is null or empty, nothing is advertised and discovery is not started from
		// this path.
		if ((thisMap != null)&&(thisMap.size()!=0)) {
			// add the local service, sending the service info, network channel,
			// and listener that will be used to indicate success or failure of
			// the request.
			try {
				p2pManager.addLocalService(channel, service, new WifiP2pManager.ActionListener() {

					public void onSuccess() {
						Message messageToUI = Message.obtain(null, 4104);
						if (JugaadMeshController.uiHandler != null) {
							JugaadMeshController.uiHandler.sendMessage(messageToUI);
						}

						// wait a second before starting service discovery
						handler.postDelayed(new Runnable() {
							public void run() {
								startServiceDiscovery();
							}
						}, 1000);
					}

					public void onFailure(int code) {

						Message messageToUI = Message.obtain(null, 4103);
						if (JugaadMeshController.uiHandler != null) {
							JugaadMeshController.uiHandler.sendMessage(messageToUI);
						}

						// If adding the service fails, the whole Start sequence is retried,
						// including clearing local services.
						handler.postDelayed(new Runnable() {
		    				public void run() {
		        					Start();
		        			}
		    			}, 1000);
					}
				});
			} catch (IllegalArgumentException iae) {
				MessageManager.mLog(4, "Advertiser", "startServiceAdvertisement() IllegalArgumentException in addLocalService:" + iae.getLocalizedMessage());
				if (WifiMeshService.DNSServiceHandler != null) {
					Message messageToService = Message.obtain(null, 4356);
					WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
				}
			}
		}
    }
    
    // stop the service
    void Stop(){
    	
    	// remove this service from the air and other services from being discovered
    	if (p2pManager == null) {

			// stop trying
			handler.removeCallbacksAndMessages(null);

    	} else {
    		// Both clear calls are asynchronous and are issued back to back. Their results are
    		// only logged.
    		try {
				// first, clear the service advertisement
				p2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {

					@Override
					public void onSuccess() {
						MessageManager.mLog(1, "Advertiser", "Cleared local services");

					}

					@Override
					public void onFailure(int reason) {
						MessageManager.mLog(1,
								"Advertiser", "Cleared local services failed " + reason);
					}
				});

				// next, clear the service requests
				// TODO: Is this necessary?
				p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {

					@Override
					public void onSuccess() {
						MessageManager.mLog(1, "Advertiser", "Cleared service requests");
					}

					@Override
					public void onFailure(int code) {
						MessageManager.mLog(1, "Advertiser", "Clearing service requests failed 2, error code " + code);
					}
				});
			} catch (IllegalArgumentException iae) {
				MessageManager.mLog(4, "Advertiser", "Stop() IllegalArgumentException at clearLocalServices or clearServiceRequests:" + iae.getLocalizedMessage());

				// stop trying
				handler.removeCallbacksAndMessages(null);

				if (WifiMeshService.DNSServiceHandler != null) {
					Message messageToService = Message.obtain(null, 4356);
					WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
				}
			}
			// stop trying
			handler.removeCallbacksAndMessages(null);
   		}
    }

    // roll up our sleeves and discover other services
    void startServiceDiscovery(){

		// The state is set to DISCOVERING before the asynchronous chain starts, so repeated calls
		// while the chain is in flight do nothing.
		if (myServiceDiscoveryState != ServiceDiscoveryState.DISCOVERING){
    		// do not try to discover if we are already discovering
			Message messageToUI = Message.obtain(null, 4099);
			if (JugaadMeshController.uiHandler != null) {
				JugaadMeshController.uiHandler.sendMessage(messageToUI);
			}
    		
			myServiceDiscoveryState = ServiceDiscoveryState.DISCOVERING;

    		// If p2pManager is null, the state stays DISCOVERING and later calls return
    		// immediately.
    		if (p2pManager != null) {
				try {
		    		//service discovery parameters
		    		p2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
	    
		    			@Override
		    			public void onSuccess() {
		    				// specify service discovery parameters and then discover peers
			                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
							try {
								p2pManager.addServiceRequest(channel, serviceRequest,
										new WifiP2pManager.ActionListener() {

											@Override
											public void onSuccess() {
												try {
													p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {

														@Override
														public void onSuccess() {

															// A successful discovery resets both lists.
															// Responses arriving afterwards rebuild them from
															// empty. DISCOVERED_SUCCESS allows a later call to
															// run the chain again.
															myServiceList.clear();
															serviceNamesList = new ArrayList<String>();
															myServiceDiscoveryState = ServiceDiscoveryState.DISCOVERED_SUCCESS;

															Message messageToUI = Message.obtain(null, 4110);
															if (JugaadMeshController.uiHandler != null) {
																JugaadMeshController.uiHandler.sendMessage(messageToUI);
															}
														}

														@Override
														public void onFailure(int code) {

															// Only a discoverServices failure schedules a retry.
															// Failures in clearServiceRequests and
															// addServiceRequest reset the state without
															// retrying.
															myServiceDiscoveryState = ServiceDiscoveryState.NONE;

															Message messageToUI = Message.obtain(null, 4109);
															if (JugaadMeshController.uiHandler != null) {
																JugaadMeshController.uiHandler.sendMessage(messageToUI);
															}

															// force discovery, restarting
															handler.postDelayed(new Runnable() {
																@Override
																public void run() {
																	startServiceDiscovery();
																}
															}, 1000);
														}
													});
												} catch (IllegalArgumentException iae) {
													MessageManager.mLog(4, "Advertiser", "startServiceDiscovery() IllegalArgumentException at discoverServices:" + iae.getLocalizedMessage());
													myServiceDiscoveryState = ServiceDiscoveryState.NONE;
													if (WifiMeshService.DNSServiceHandler != null) {
														Message messageToService = Message.obtain(null, 4356);
														WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
													}
												}

											}

											@Override
											public void onFailure(int code) {

												myServiceDiscoveryState = ServiceDiscoveryState.NONE;

												Message messageToUI = Message.obtain(null, 4109);
												if (JugaadMeshController.uiHandler != null) {
													JugaadMeshController.uiHandler.sendMessage(messageToUI);
												}
											}
										});
							} catch (IllegalArgumentException iae) {
								MessageManager.mLog(4, "Advertiser", "startServiceDiscovery() IllegalArgumentException at addServiceRequest:" + iae.getLocalizedMessage());
								myServiceDiscoveryState = ServiceDiscoveryState.NONE;
								if (WifiMeshService.DNSServiceHandler != null) {
									Message messageToService = Message.obtain(null, 4356);
									WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
								}
							}
		    			}

						@Override
						public void onFailure(int reason) {

							myServiceDiscoveryState = ServiceDiscoveryState.NONE;

							Message messageToUI = Message.obtain(null, 4109);
							if (JugaadMeshController.uiHandler != null) {
								JugaadMeshController.uiHandler.sendMessage(messageToUI);
							}
						}
		    		});
				} catch (IllegalArgumentException iae) {
					MessageManager.mLog(4, "Advertiser", "startServiceDiscovery() IllegalArgumentException at clearServiceRequests:" + iae.getLocalizedMessage());
					myServiceDiscoveryState = ServiceDiscoveryState.NONE;
					if (WifiMeshService.DNSServiceHandler != null) {
						Message messageToService = Message.obtain(null, 4356);
						WifiMeshService.DNSServiceHandler.sendMessage(messageToService);
					}
				}
    		}
    	}
    }



    // states of the service discovery
    private static final class ServiceDiscoveryState {

        /**
         * These are plain int constants used with myServiceDiscoveryState. The class has no
         * instances of its own.
         */
        public final static int NONE = 1;
        public final static int DISCOVERING = 2;
        public final static int DISCOVERED_SUCCESS = 3;

        protected ServiceDiscoveryState() {
        }
    }
}
