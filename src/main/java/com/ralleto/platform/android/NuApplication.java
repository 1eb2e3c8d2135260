/*
 * Holds the process-wide state of the viewer app: saved servers, grouped "my view" data with its
 * per-group name lists, push-notification events and default layout choices, each mirrored in its
 * own private file using Java object serialization. onCreate first builds every collection empty
 * and then runs the loaders in a fixed order, because the my-view name and layout loaders size
 * their lists from myViewServerInfoList, which loadMyViewConfig fills. Each save method rewrites
 * its whole file from the current in-memory list, so changes made to the public lists reach disk
 * only when the matching save runs. Static fields track the foreground activity so
 * popToRootActivity can send the user back to the server list from anywhere, and a lazily built
 * Volley queue carries network requests.
 */
package com.ralleto.platform.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lib.nuuolink.android.network.WifiUtils;
import com.lib.nuuolink.android.storage.StorageUtils;
import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.app.P2pAlertService;
import com.ralleto.platform.android.app.PushNotificationEventsActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * As the Application subclass, one instance lives for the whole process, which is why the shared
 * lists and managers sit here rather than in an activity.
 */
public class NuApplication extends Application {
    /**
     * Filled by loadConfig from configFile and written back by saveConfig as ServerInfo copies.
     */
    public List<RemoteServer> serverList;
    /**
     * These names are resolved inside the app's private files directory by openFileInput and
     * openFileOutput; each file holds one serialized List.
     */
    private String configFile = "config.txt";
    private String layoutCfgFile = "layoutCfgFile.txt";
    private String pushNotifyUnRegCfgFile = "pushNotifyUnRegCfgFile.txt";
    private String myViewCfgFile = "myViewCfgFile.txt";
    private String pushNotifyEventFile = "pushNotifyEventFile.txt";
    private String myViewCameraNameFile = "myViewCameraNameFile.txt";
    private String myViewUserNameOfServerFile = "myViewUserNameOfServerFile.txt";
    private String myViewUserNameOfManageServerFile = "myViewUserNameOfManageServerFile.txt";
    private String myViewLayoutCfgFile = "myViewLayoutCfgFile.txt";
    public List<ServerManager> serverManagerList;
    /**
     * Kept newest first; insertPushNotifyEventList holds at most 20 events per server id.
     */
    public List<EventInfo> pushNotifyEventList;
    public List<MyViewServerInfo> myViewServerInfoList;
    /**
     * One inner list per my-view group; the first-run path of the loader creates exactly one empty
     * list per myViewServerInfoList entry so positions line up.
     */
    public List<List<String>> myViewCameraNameList;
    public List<List<String>> myViewUserNameOfServerList;
    public List<List<String>> myViewUserNameOfManageServerList;
    public List<String> myViewCameraUserNameOfServer;
    public List<String> newMyViewCameraNameList;
    public List<String> newMyViewUserNameOfServerList;
    public List<String> newMyViewUserNameOfManageServerList;
    public List<NpServerList> recordServerList;
    public List<List<NpDeviceGroupExt>> cameraListInRecordServer;
    public List<NpDeviceGroup> cameraListInServer;
    public MyViewServerInfo newMyViewInfo;
    public List<String> serverDefaultLayoutList;
    public List<String> myViewDefaultLayoutList;
    public ProgressDialog progressDialog;
    /**
     * Error codes passed to popToRootActivity, which forwards any value above zero to
     * ServerListActivity as the "Errorcode" extra.
     */
    public static final int Errorcode_OutOfQuota = 1;
    public static final int Errorcode_Server_Connection_Lost = 2;
    public static final int Errorcode_Camera_List_Updated = 3;
    public static final int Errorcode_Account_Modified = 4;
    public static final int Errorcode_SERVICE_NETWORK_SETTING_CHANGED = 5;
    public static final int Errorcode_ConnectionIsTimeout = 6;
    public static final int Errorcode_CrystalServerUpdated = 7;
    public static final int Errorcode_Crystal_RecordingServer_Connection_Lost = 8;
    // package types, one per branded app package
    public static final int NUUO_IVIEWER = 1;
    public static final int NOLOGO_ISECURITY = 2;
    public static final int DLINK_DVIEWCAM = 3;
    public static final int NETGEAR_READYNAS_SURVEILANCE = 4;
    public static final int EZWATCH_EZWATCH = 5;
    public static final int EVERFOCUS_NEVIOREMOTE = 6;
    public static final int LEVELONE_ICAMSECURE = 7;
    public static final int ZAVIO_CAMGRABA = 8;
    public static final int SEAGATE_SURVEILLANCE = 9;
    public static final int NORTH_AMERICA_CABLE_STEVS = 10;
    public static final int SPARK_XENARIO = 11;
    /**
     * Static so code without an application reference can read it; onCreate sets it from the
     * package name and leaves it at 1 when no branch matches.
     */
    public static int packageType = NUUO_IVIEWER;
    /**
     * Read and written only through the synchronized accessors further down.
     */
    private ServerHelper serverHelperThread;
    public ServerManager serverManager;
    public ServerManager pushNotifyServerManager;
    public ServerManager playbackServerManager;
    public ServerManager serverCheckServerManager;
    public List<ServerInfo> pushNotifyUnRegServerList;

    private MyViewServerHelper myViewServerHelperThread;
    public static boolean popToRootView;
    /**
     * Static so the static popToRootActivity and popAlertdialog can reach it; null whenever no
     * activity is registered.
     */
    private static Activity currentActivity;
    private static PushNotificationEventsActivity eventlistActivity;
    
    /**
     * Null until getRequestQueue first runs.
     */
    private RequestQueue mRequestQueue;

    /**
     * The collections are created before any loader runs because every loader adds into them and
     * would throw on a null list.
     */
    @Override
    public void onCreate() {
        serverManager = new ServerManager();
        pushNotifyServerManager = new ServerManager();
        playbackServerManager = new ServerManager();
        serverCheckServerManager = new ServerManager();
        serverList = new ArrayList<RemoteServer>();
        pushNotifyUnRegServerList = new ArrayList<ServerInfo>();
        pushNotifyEventList = new ArrayList<EventInfo>();
        serverManagerList = new ArrayList<ServerManager>();
        myViewServerInfoList = new ArrayList<MyViewServerInfo>();
        recordServerList = new ArrayList<NpServerList>();
        cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();
        cameraListInServer = new ArrayList<NpDeviceGroup>();
        newMyViewInfo = new MyViewServerInfo();
        myViewCameraNameList = new ArrayList<List<String>>();
        newMyViewCameraNameList = new ArrayList<String>();
        myViewUserNameOfServerList = new ArrayList<List<String>>();
        newMyViewUserNameOfServerList = new ArrayList<String>();
        newMyViewUserNameOfManageServerList = new ArrayList<String>();
        myViewUserNameOfManageServerList = new ArrayList<List<String>>();
        myViewCameraUserNameOfServer = new ArrayList<String>();
        serverDefaultLayoutList = new ArrayList<String>();
        myViewDefaultLayoutList = new ArrayList<String>();
        loadConfig();
        loadPushNotifyUnRegCfg();
        loadPushNotifyEventList();
        // Must run before the next four loaders, which check myViewServerInfoList.size() to decide
        // between seeding and reading their files.
        loadMyViewConfig();
        loadMyViewCameraNameConfig();
        loadMyViewUserNameOfServerConfig();
        loadMyViewUserNameOfManageServerConfig();
        loadMyViewDefaultLayoutCfg();
        // set push notification sender id and package type
        String packageName = getApplicationContext().getPackageName();
        // compareTo returning 0 means an exact string match, so the chain picks at most one
        // branch; only the first five branches set SENDER_ID, the others change packageType alone.
        if(packageName.compareTo("com.ralleto.platform.android") == 0) {
        	PushNotificationCommonUtilities.SENDER_ID = "YOUR_SENDER_ID_1";
        	packageType =  NUUO_IVIEWER;
        }
        else if(packageName.compareTo("com.surveillancesystem.isecurity") == 0) {
        	PushNotificationCommonUtilities.SENDER_ID = "YOUR_SENDER_ID_2";	
        	packageType = NOLOGO_ISECURITY;
        }
        else if(packageName.compareTo("com.drarano.dviewcam") == 0) {
        	PushNotificationCommonUtilities.SENDER_ID = "YOUR_SENDER_ID_3";	
        	packageType = DLINK_DVIEWCAM;
        }
        else if(packageName.compareTo("com.netgear.surveillance") == 0) {
        	PushNotificationCommonUtilities.SENDER_ID = "YOUR_SENDER_ID_4";	
        	packageType = NETGEAR_READYNAS_SURVEILANCE;
        }
        else if(packageName.compareTo("com.securitytronix.stevs") == 0) {
        	PushNotificationCommonUtilities.SENDER_ID = "YOUR_SENDER_ID_5";	
        	packageType = NORTH_AMERICA_CABLE_STEVS;
        }
        else if(packageName.compareTo("com.ezwatch.ezwatch") == 0) {	
        	packageType = EZWATCH_EZWATCH;
        }
        else if(packageName.compareTo("com.everfocus.NevioRemote") == 0) {	
        	packageType = EVERFOCUS_NEVIOREMOTE;
        }
        else if(packageName.compareTo("com.levelone.icamsecure") == 0) {	
        	packageType = LEVELONE_ICAMSECURE;
        }
        else if(packageName.compareTo("com.zavio.camgraba") == 0) {	
        	packageType = ZAVIO_CAMGRABA;
        }
        else if(packageName.compareTo("com.seagate.surveillance") == 0) {	
        	packageType = SEAGATE_SURVEILLANCE;
        }
        else if(packageName.compareTo("Spark.Xenario.MobileClient") == 0) {
      	    packageType = SPARK_XENARIO;
        }         
        // Stored in a static of Toolkit so other code can read it without a Context.
        Toolkit.deviceWifiMac = WifiUtils.getMacAddress(this.getApplicationContext());
        try {
			// Copies the "license" asset into a file and keeps the returned path; on IOException
			// the stack trace is printed and the assignment is skipped.
			Toolkit.p2pLicensePath = StorageUtils.writeAssetsFile(this.getApplicationContext(), "license");
		} catch (IOException e) {
			
			e.printStackTrace();
		}
        // Starts with no tracked activity; setCurrentActivity and setEventlistActivity fill these
        // later.
        currentActivity = null;
        eventlistActivity = null;
    }
        
    @Override
    public void onTerminate() {

    }
	
    /**
     * No-op if no request was ever queued, since the queue is only built on first use; Volley
     * rejects a null tag, so callers must pass a real one.
     */
    public void cancelPendingRequests(Object tag) {
       
		if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
    
    @SuppressWarnings("unchecked")
	public void loadConfig(){
    	FileInputStream fis;
    	try {
    		fis = openFileInput(configFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<ServerInfo> list = (List<ServerInfo>)in.readObject();
    	    in.close();
    	    RemoteServer server = null;
    	    for(ServerInfo si : list){
    	    	server = new RemoteServer();
    	        server.setServerInfo(
    	        		si.getName(), 
    	        		si.getHost(), 
    	        		si.getPort(), 
    	        		si.getPlaybackPort(), 
    	        		si.getUserName(), 
    	        		si.getPassword(), 
    	        		si.getConnectionType(), 
    	        		si.getP2pServerName(), 
    	        		si.getP2pServerId(), 
    	        		si.getP2pUserName(), 
    	        		si.getP2pUserPasswd(), 
    	        		si.getPushNotificationEnable(),
    	        		si.getServerId(),
    	        		si.getServerType());
    	        // Gives each rebuilt server a back reference to this application.
    	        server.setNuApplication(this);
    	        serverList.add(server);
    	    }
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Only plain ServerInfo copies are written, one per RemoteServer, not the RemoteServer objects
     * themselves; openFileOutput truncates, so the file always matches the current list.
     */
    public void saveConfig() {
    	try
    	{
    		List<ServerInfo> list = new ArrayList<ServerInfo>();
    		FileOutputStream fos = openFileOutput(configFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		ServerInfo server;
    		for(RemoteServer rs : serverList){
    			server = new ServerInfo(rs);
    			list.add(server);
    		}
    		out.writeObject(list);
    		// Closing flushes the buffered object data; if writeObject throws, this is skipped and
    		// the catch prints the error.
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void loadMyViewConfig(){
    	FileInputStream fis;
    	try {
    		fis = openFileInput(myViewCfgFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<MyViewServerInfo> list = (List<MyViewServerInfo>)in.readObject();
    	    in.close();
    	    myViewServerInfoList.clear();
    	    MyViewServerInfo server = null;
    	    for(MyViewServerInfo si : list){
    	        server = new MyViewServerInfo(si.getName(), si.getServerIdList(), si.getCameraList());
    	        myViewServerInfoList.add(server);
    	    }
    	    
    	    // Reached only when the file was read and held no groups; the three name lists are
    	    // then emptied and their files rewritten empty. A missing file goes to the catch
    	    // instead and skips this cleanup.
    	    if (myViewServerInfoList.size() == 0) {
    	    	myViewCameraNameList.clear();
    	    	myViewServerInfoList.clear();
    	    	myViewUserNameOfManageServerList.clear();
    	    	myViewUserNameOfServerList.clear();
    	    	
    	    	saveMyViewCameraNameConfig();
    	    	saveMyViewUserNameOfServerConfig();
    	    	saveMyViewUserNameOfManageServerConfig();
    	    }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Writes copies made with the MyViewServerInfo copy constructor rather than the live entries.
     */
    public void saveMyViewConfig() {
    	try
    	{
    		List<MyViewServerInfo> list = new ArrayList<MyViewServerInfo>();
    		FileOutputStream fos = openFileOutput(myViewCfgFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		MyViewServerInfo server;
    		for(MyViewServerInfo myViewServerInfo : myViewServerInfoList){
    			server = new MyViewServerInfo(myViewServerInfo);
    			list.add(server);
    		}
    		out.writeObject(list);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
    public void loadMyViewCameraNameConfig() {
    	FileInputStream fis;
    	try {
    		SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
    		boolean setCameraName = settings.getBoolean("SetCameraName", false);
    		if (myViewServerInfoList.size() != 0 && !setCameraName) {
    			for (int i = 0; i < myViewServerInfoList.size(); i++) {
    				List<String> cameraName = new ArrayList<String>();
            		myViewCameraNameList.add(cameraName);
            			
            	}
    			saveMyViewCameraNameConfig();
    			// commit writes the flag synchronously, so it is stored before the method returns.
    			settings.edit().putBoolean("SetCameraName", true).commit();
    			return;
    		} else {
    			settings.edit().putBoolean("SetCameraName", true).commit();
    		}
    		
    		// With no file yet this throws FileNotFoundException, caught below, leaving the list
    		// empty.
    		fis = openFileInput(myViewCameraNameFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<List<String>> myViewCameraNameListNonvol = (List<List<String>>)in.readObject();
    		in.close();
    		for (List<String> si: myViewCameraNameListNonvol) {
    			myViewCameraNameList.add(si);
    		}
    		
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Only the outer list is copied; the inner lists are written as they are, so each must be
     * serializable.
     */
    public void saveMyViewCameraNameConfig() {
    	try
    	{
    		List<List<String>> myViewCameraNameListNonvol = new ArrayList<List<String>>();
    		FileOutputStream fos = openFileOutput(myViewCameraNameFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		for(List<String> myViewCamera : myViewCameraNameList){
    			myViewCameraNameListNonvol.add(myViewCamera);
    		}
    		out.writeObject(myViewCameraNameListNonvol);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
    public void loadMyViewUserNameOfServerConfig() {
    	FileInputStream fis;
    	try {
    		SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
    		boolean setMyViewServerName = settings.getBoolean("SetMyViewServerName", false);
    		if (myViewServerInfoList.size() != 0 && !setMyViewServerName) {
    			// Clearing first keeps the count equal to the number of groups even if the list
    			// already held entries.
    			myViewUserNameOfServerList.clear();
    			for (int i = 0; i < myViewServerInfoList.size(); i++) {
    				List<String> userName = new ArrayList<String>();
    				myViewUserNameOfServerList.add(userName);
            	}
    			saveMyViewUserNameOfServerConfig();
    			settings.edit().putBoolean("SetMyViewServerName", true).commit();
    			return;
    		} else {
    			settings.edit().putBoolean("SetMyViewServerName", true).commit();
    		}
    		
    		fis = openFileInput(myViewUserNameOfServerFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<List<String>> myViewUserNameOfServerListNonvol = (List<List<String>>)in.readObject();
    		in.close();
    		for (List<String> si: myViewUserNameOfServerListNonvol) {
    			myViewUserNameOfServerList.add(si);
    		}
    		
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rewrites the whole file from myViewUserNameOfServerList; inner lists are written as they
     * are.
     */
    public void saveMyViewUserNameOfServerConfig() {
    	try
    	{
    		List<List<String>> myViewUserNameOfServerListNonvol = new ArrayList<List<String>>();
    		FileOutputStream fos = openFileOutput(myViewUserNameOfServerFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		for(List<String> myViewUserName : myViewUserNameOfServerList){
    			myViewUserNameOfServerListNonvol.add(myViewUserName);
    		}
    		out.writeObject(myViewUserNameOfServerListNonvol);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }

    @SuppressWarnings("unchecked")
    public void loadMyViewUserNameOfManageServerConfig() {
    	FileInputStream fis;
    	try {
    		SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
    		boolean setMyViewManageServerName = settings.getBoolean("SetMyViewManageServerName", false);
    		if (myViewServerInfoList.size() != 0 && !setMyViewManageServerName) {
    			myViewUserNameOfManageServerList.clear();
    			for (int i = 0; i < myViewServerInfoList.size(); i++) {
    				List<String> userName = new ArrayList<String>();
    				myViewUserNameOfManageServerList.add(userName);
            	}
    			saveMyViewUserNameOfManageServerConfig();
    			settings.edit().putBoolean("SetMyViewManageServerName", true).commit();
    			return;
    		} else {
    			settings.edit().putBoolean("SetMyViewManageServerName", true).commit();
    		}
    		
    		fis = openFileInput(myViewUserNameOfManageServerFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<List<String>> myViewUserNameOfServerListNonvol = (List<List<String>>)in.readObject();
    		in.close();
    		for (List<String> si: myViewUserNameOfServerListNonvol) {
    			myViewUserNameOfManageServerList.add(si);
    		}
    		
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rewrites the whole file from myViewUserNameOfManageServerList.
     */
    public void saveMyViewUserNameOfManageServerConfig() {
    	try {
    		List<List<String>> myViewUserNameOfServerListNonvol = new ArrayList<List<String>>();
    		FileOutputStream fos = openFileOutput(myViewUserNameOfManageServerFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		for(List<String> myViewUserName : myViewUserNameOfManageServerList){
    			myViewUserNameOfServerListNonvol.add(myViewUserName);
    		}
    		out.writeObject(myViewUserNameOfServerListNonvol);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void loadPushNotifyUnRegCfg(){
    	FileInputStream fis;
    	try {
    		File file = this.getBaseContext().getFileStreamPath(pushNotifyUnRegCfgFile);
            if(file.exists() ) {
            	fis = openFileInput(pushNotifyUnRegCfgFile);
                ObjectInputStream in = new ObjectInputStream(fis);
                List<ServerInfo> list = (List<ServerInfo>)in.readObject();
                in.close();
                RemoteServer server = null;
                for(ServerInfo si : list){
                    server = new RemoteServer();
                    server.setServerInfo(
                    		si.getName(), 
                    		si.getHost(), 
                    		si.getPort(), 
                    		si.getPlaybackPort(), 
                    		si.getUserName(), 
                    		si.getPassword(), 
                    		si.getConnectionType(), 
                    		si.getP2pServerName(), 
                    		si.getP2pServerId(), 
                    		si.getP2pUserName(), 
                    		si.getP2pUserPasswd(), 
                    		si.getPushNotificationEnable(),
                    		si.getServerId(),
        	                si.getServerType());
                    pushNotifyUnRegServerList.add(server);
                }
            }
    	}
    	catch(Exception e){
	    		e.printStackTrace();
	    	}
    }
    
    /**
     * Each entry is copied with the ServerInfo constructor before writing, so only ServerInfo
     * state is stored.
     */
    public void savePushNotifyUnRegCfg() {
    	try
    	{
    		List<ServerInfo> list = new ArrayList<ServerInfo>();
    		FileOutputStream fos = openFileOutput(pushNotifyUnRegCfgFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		ServerInfo server;
    		for(ServerInfo rs : pushNotifyUnRegServerList){
    			server = new ServerInfo(rs);
    			list.add(server);
    		}
    		out.writeObject(list);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void loadServerDefaultLayoutCfg(){
    	serverDefaultLayoutList = new ArrayList<String>();
    	FileInputStream fis;
    	try {
    		fis = openFileInput(layoutCfgFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<String> list = (List<String>)in.readObject();
    	    in.close();
    	    for(String layout : list){
    	        serverDefaultLayoutList.add(layout);
    	    }
    	}
    	catch(Exception ex)
    	{
    		if (serverDefaultLayoutList.size() == 0) {
    			for (int i = 0; i < serverList.size(); i++) {
    				serverDefaultLayoutList.add(String.valueOf(5));
    			}
    			if (serverDefaultLayoutList.size() != 0) {
		        	saveServerDefaultLayoutCfg();
		        }
    		}
    		
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rewrites the layout file from serverDefaultLayoutList.
     */
    public void saveServerDefaultLayoutCfg() {
    	try
    	{
    		List<String> list = new ArrayList<String>();
    		FileOutputStream fos = openFileOutput(layoutCfgFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		for(String layout : serverDefaultLayoutList){
    			list.add(layout);
    		}
    		out.writeObject(list);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void loadMyViewDefaultLayoutCfg() {
    	myViewDefaultLayoutList = new ArrayList<String>();
    	FileInputStream fis;
    	try {
    		fis = openFileInput(myViewLayoutCfgFile);
    		ObjectInputStream in = new ObjectInputStream(fis);
    		List<String> list = (List<String>)in.readObject();
    	    in.close();
    	    for(String layout : list){
    	        myViewDefaultLayoutList.add(layout);
    	    }
    	}
    	catch(Exception ex)
    	{
    		if (myViewDefaultLayoutList.size() == 0) {
    			for (int i = 0; i < myViewServerInfoList.size(); i++) {
    				myViewDefaultLayoutList.add(String.valueOf(5));
    			}
    			if (myViewDefaultLayoutList.size() != 0) {
		        	saveMyViewDefaultLayoutCfg();
		        }
    		}
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rewrites the my-view layout file from myViewDefaultLayoutList.
     */
    public void saveMyViewDefaultLayoutCfg() {
    	try
    	{
    		List<String> list = new ArrayList<String>();
    		FileOutputStream fos = openFileOutput(myViewLayoutCfgFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		for(String layout : myViewDefaultLayoutList){
    			list.add(layout);
    		}
    		out.writeObject(list);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    @SuppressWarnings("unchecked")
	public void loadPushNotifyEventList(){
    	FileInputStream fis;
    	try {
    		File file = this.getBaseContext().getFileStreamPath(pushNotifyEventFile);
            if(file.exists() ) {
            	fis = openFileInput(pushNotifyEventFile);
                ObjectInputStream in = new ObjectInputStream(fis);
                List<EventInfo> list = (List<EventInfo>)in.readObject();
                in.close();
                for(EventInfo ei : list){
                	pushNotifyEventList.add(ei);
                }
            }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Writes copies made with the EventInfo copy constructor.
     */
    public void savePushNotifyEventList() {
    	try
    	{
    		List<EventInfo> list = new ArrayList<EventInfo>();
    		FileOutputStream fos = openFileOutput(pushNotifyEventFile, Context.MODE_PRIVATE);
    		ObjectOutputStream out = new ObjectOutputStream(fos);
    		EventInfo event;
    		for(EventInfo ei : pushNotifyEventList){
    			event = new EventInfo(ei);
    			list.add(event);
    		}
    		out.writeObject(list);
    		out.close();
    	}
    	catch (IOException ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Rebuilds the list in one pass. Events of other servers are kept in place; for server sID, an
     * event equal on camera, type, name, time and date stops the method with false and no change,
     * ignoring Msg. Otherwise the first 19 events of that server are kept and later ones dropped,
     * and the new event goes to the front. Only memory changes; savePushNotifyEventList persists
     * it. The strings are passed to compareTo, so none may be null.
     */
    public boolean insertPushNotifyEventList(String Msg, String name, String sID, String cID, String eTime, String eDate, String eType) {
    	boolean success = false;
    	List<EventInfo> list = new ArrayList<EventInfo>();
    	int count = 0;
    	for(EventInfo ei : pushNotifyEventList){
    		if(ei.getServerID().compareTo(sID) != 0) {
    			list.add(ei);
    		}
    		else {
    			//check is already exist
    			if(ei.getCameraID().compareTo(cID) == 0 &&
    			   ei.getEventType().compareTo(eType) == 0 &&
    			   ei.getNamelist().compareTo(name) == 0 &&
    			   ei.getEventTime().compareTo(eTime) == 0 &&
    			   ei.getEventDate().compareTo(eDate) == 0) {
    				success = false;
        			return success;
    			}
    			// Older events sit later in the list, so keeping the first 19 keeps the newest;
    			// with the new one that makes 20. Example: 20 stored for server "7" leaves 20
    			// after insert, the oldest gone.
    			if (count < 19) {
    				list.add(ei);
        			count++;
    			}
    		}
    	}
    	// The last argument to setEventInfo is always false for a newly inserted event.
    	EventInfo event = new EventInfo();
    	event.setEventInfo(Msg, name, sID, cID, eTime, eDate, eType, false);
    	// Index 0 puts the new event ahead of every server's events, keeping the whole list newest
    	// first.
    	list.add(0, event);
    	pushNotifyEventList.clear();
    	pushNotifyEventList.addAll(list);
    	success = true;
    	return success;
    }
    
    /**
     * True only when eventType starts with one of the five prefixes and cameraId is not "-1".
     * Example: ("IvsEvent_x", "3") gives true, ("IOEvent2", "3") gives false because only
     * "IOEvent1" matches, and ("CameraEvent", "-1") gives false.
     */
    public boolean isNeedWriteEventList(String eventType, String cameraId) {
    	boolean needWrite = false;
    	if( (eventType.startsWith("CameraEvent") || eventType.startsWith("PosEvent") || eventType.startsWith("IvsEvent") || eventType.startsWith("IOEvent1") || eventType.startsWith("EdgeEvent"))) {
    		if(cameraId.compareTo("-1") != 0)
    			needWrite = true;
    	}
    	return needWrite;
    }
    
    /**
     * Always sets popToRootView and clears Toolkit.isSingleView, even when no activity is tracked.
     * The jump happens only when a tracked activity exists and is not already ServerListActivity;
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing ServerListActivity in the
     * task.
     */
    public static void popToRootActivity(int errorcode) {
    	popToRootView = true;
    	Toolkit.isSingleView = false;
    	if(!(currentActivity instanceof ServerListActivity) && currentActivity != null) {
		    Intent intent = new Intent(currentActivity, ServerListActivity.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    if (errorcode > 0) {
		    	intent.putExtra("Errorcode", errorcode);
		    }
		    
		    currentActivity.startActivity(intent);
		    // Clearing the tracked activity makes a second call before a new activity registers do
		    // nothing beyond setting the flags.
		    setCurrentActivity(null);//add this to prevent pop twice
    	}
    }
    
    
    public static void setCurrentActivity(Activity mActivity) {
    	currentActivity = mActivity;
    }
    
    public Activity getCurrentActivity() {
    	return currentActivity;
    }
    
    /**
     * Clears only if the caller is still the tracked activity, so an activity leaving after a
     * newer one registered does not erase the newer one.
     */
    public void resetCurrentActivity(Activity mActivity) {
    	if(currentActivity != null && currentActivity.equals(mActivity)) {
    		setCurrentActivity(null);
    	}
    }
    
    /**
     * Uses currentActivity as the Context to start P2pAlertService, so it must be non-null when
     * called.
     */
    public static void popAlertdialog() {
    	Intent intent = new Intent(currentActivity, P2pAlertService.class);
        currentActivity.startService(intent);
    }
    
    public static void setEventlistActivity(PushNotificationEventsActivity mActivity) {
    	eventlistActivity = mActivity;
    }
    
    public PushNotificationEventsActivity getEventlistActivity() {
    	return eventlistActivity;
    }
    
	/**
	 * These accessors synchronize on this instance, so a value set on one thread is seen by a
	 * later get on another.
	 */
	public final synchronized ServerHelper getServerHelper() {
		return serverHelperThread;
	}

	public final synchronized void setServerHelper(final ServerHelper serverHelper) {
		serverHelperThread = serverHelper;
	}
	
	public final synchronized MyViewServerHelper getMyViewServerHelper() {
		return myViewServerHelperThread;
	}

	public final synchronized void setMyViewServerHelper(final MyViewServerHelper myViewServerHelper) {
		myViewServerHelperThread = myViewServerHelper;
	}
	
	// lazily created shared Volley request queue
	public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Both overloads add the request to the shared queue, creating the queue on first use.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

}
