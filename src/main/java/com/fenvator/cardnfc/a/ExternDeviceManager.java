/*
 * Singleton SmartCardService that reaches a card through a remote WelnoTraService bound in another
 * package. Registration loads the smartcard_configuration XML and picks the city entry whose
 * mark_cmd matches the given code. It creates the handler class that entry names and binds to the
 * service component it names. transmitCommand and exeuXmlCommands then select the device by hex
 * address, send hex commands through transceive and hand each response to the BaseCityCard. Calls
 * share state through instance fields, and both command paths lock on the class; unregisterServer
 * resets the card, unbinds and drops the singleton.
 */
package com.fenvator.cardnfc.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import com.fenvator.cardnfc.BaseCityCard;
import com.fenvator.cardnfc.HexUtil;
import com.fenvator.cardnfc.TsmLog;
import com.fenvator.cardnfc.config.ConfigElement;
import com.fenvator.cardnfc.config.ConfigParser;
import com.fenvator.cardnfc.smartcard.CitySmartStruct;
import com.fenvator.cardnfc.smartcard.SmartCardCallback;
import com.fenvator.cardnfc.smartcard.SmartCardService;
import com.welnotra.aidl.WelnoTraService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExternDeviceManager  implements SmartCardService {
    private static volatile ExternDeviceManager instance = null;
    private WelnoTraService deviceService=null;
    private BaseCityCard card=null;


    /**
     * Hex address last selected with verifyData; commands are sent to this address, and a
     * different deviceId resets the card before the switch.
     */
    private String deviceAddress=null;
    /**
     * Root of the parsed XML; each child is one city entry.
     */
    private ConfigElement config = null;
    private Context context=null;
    private SmartCardCallback callback=null;
    /**
     * The city entry chosen by initConfigCity; it stays null until a mark_cmd matches, and binding
     * needs it.
     */
    private CitySmartStruct cmdConfig=null;
    private ClassLoader classLoader=null;
    /**
     * Non-null from bindService until unregisterServer or a failed bind, so a second binding is
     * not started meanwhile.
     */
    private ServiceConnection connection=null;



    private ExternDeviceManager(){

    }

    /**
     * Double-checked creation on a volatile instance; unregisterServer clears it so the next call
     * builds a fresh manager.
     */
    public static SmartCardService getInstance(){
        // 先检查实例是否存在，如果不存在才进入下面的同步块

        if (instance == null) {
            // 同步块，线程安全的创建实例
            synchronized (ExternDeviceManager.class) {
                // 再次检查实例是否存在，如果不存在才真正的创建实例
                if (instance == null) {
                    instance = new ExternDeviceManager();
                }
            }
        }
        return instance;
    }



    @Override
    public void registerServer( Context context,String cityCode) {
        // Set before initConfigCity, because loadCardClass creates the response handler through
        // this loader.
        this.classLoader=context.getClassLoader();

        parseConfigXml(context);
        initConfigCity(cityCode);
        // Later rebinds from transmitCommand and exeuXmlCommands use this stored context.
        this.context=context.getApplicationContext();

        TsmLog.logDebug("registExternDeviceServer()");
        // isCardPresent is a remote call that can throw; the exception is only logged, and
        // registration ends without binding.
        try {
            // Binds when there is no service or the card is not present, unless a binding
            // already exists.
            if(deviceService==null ||! deviceService.isCardPresent()) {

                bindDeviceService(context,null);
                TsmLog.logDebug("start bind ExternDevice ");
            }
        }catch(Exception e){
            e.printStackTrace();
            TsmLog.logDebug("registExternDeviceServer : Exception");
        }
    }

    @Override
    public void registerServerWithCallback(Context context, String cityCode, SmartCardCallback onServerReady) {
        this.classLoader=context.getClassLoader();

        parseConfigXml(context);
        initConfigCity(cityCode);
        this.context=context.getApplicationContext();
        // Stored so that rebinds started later by transmitCommand or exeuXmlCommands also report
        // onServiceReady to this callback.
        this.callback=onServerReady;

        TsmLog.logDebug("registExternDeviceServer()");
        try {
            if(deviceService==null ||! deviceService.isCardPresent()) {

                bindDeviceService(context,callback);
                TsmLog.logDebug("start bind DeviceService ");
            }
        }catch(Exception e){
            e.printStackTrace();
            TsmLog.logDebug("registExternDeviceServer : Exception");
        }
    }

    @Override
    public void unregisterServer() {
        TsmLog.logError("unRegistExtendDeviceServer()");
        try {


            if(deviceService!=null){
                deviceService.resetCard();
                deviceService=null;
            }
        }catch(Exception e){
            TsmLog.logError("unRegistExtendDeviceServer() : Exception");
        }
        if(connection!=null){
            context.unbindService(connection);
            connection=null;
        }
        // With context cleared, any rebind attempted before the next registration fails
        // bindDeviceService's ctx check.
        context=null;


        // Dropping the singleton and the binding means the next getInstance starts with no
        // config, card or service.
        instance=null;


    }

    @Override
    public void closeChannel() {
    }

    /**
     * Reports whether the bound service sees a card. deviceId is not used, and the result is false
     * when unbound or when the call throws.
     */
    @Override
    public boolean openChannel(String deviceId) {
        try{
            if(deviceService==null)return false;
            return deviceService.isCardPresent();
        }catch(Exception e){
            e.printStackTrace();

        }
        return false;
    }

    @Override
    public byte[] transmitCommand(String deviceId, String commandIn) {

        // Uses the same class lock as exeuXmlCommands, so commands from different threads never
        // interleave on the device.
        synchronized (ExternDeviceManager.class){
            if(deviceService==null) {

                TsmLog.logDebug("DeviceService is null , so reset start bind DeviceService ！");
                bindDeviceService(context,callback);
                // Returns null even though a bind may now be pending; callers must send again
                // after the service connects.
                return null;

            }


            byte[] ret=null;
            try {

                // For example, with deviceAddress "0A1B" and deviceId "0C2D", the card is reset
                // and "0C2D" is selected. A null or equal id only reselects the current address
                // when no card is present.
                if(deviceId!=null && !deviceId.equals(deviceAddress)){
                    if(this.deviceAddress!=null)deviceService.resetCard();
                    this.deviceAddress = deviceId;

                    deviceService.verifyData(HexUtil.hexToBytes(deviceAddress));
                }else if(!deviceService.isCardPresent()){
                    deviceService.verifyData(HexUtil.hexToBytes(deviceAddress));

                }



                if(deviceService!=null){
                    if(deviceService.isCardPresent()){

                        if(commandIn!=null) {

                            // The response is null when commandIn is null, when no card is present
                            // or when any step throws.
                            ret = deviceService.transceive(HexUtil.hexToBytes(deviceAddress), HexUtil.hexToBytes(commandIn));
                            if(card!=null){
                                // The null key tells the card that this response came from a
                                // single command, not from an XML command group.
                                card.excutCmdResponse(null, commandIn, ret);
                            }

                        }

                    }else{
                        TsmLog.logError("exeuSmartCmd  OpenChannel  failed ");
                        TsmLog.logError("exeuSmartCmd  DeviceService =  "+deviceService);
                    }

                }

                else{
                    TsmLog.logError("exeuSmartCmd  DeviceService =  "+deviceService);
                }



            }catch(Exception e){
                e.printStackTrace();
                TsmLog.logError("exeuSmartCmd  Exception ");
                ret=null;
            }
            return ret;
        }
    }




    /**
     * Sends every command in the list, in order, to the selected device. A key missing from cmdMap
     * gives a null list, whose loop throws; the exception is logged, so that key sends nothing.
     */
    private void executeXmlCommands(String  deviceId, String key, List<String> list) {

        try {



            if(deviceId!=null && !deviceId.equals(this.deviceAddress)){
                if(this.deviceAddress!=null)deviceService.resetCard();
                this.deviceAddress =deviceId;

                deviceService.verifyData(HexUtil.hexToBytes(this.deviceAddress));
            }else if(!deviceService.isCardPresent()) {

                deviceService.verifyData(HexUtil.hexToBytes(this.deviceAddress));
            }


            if(deviceService!=null && cmdConfig!=null){
                if(deviceService.isCardPresent()){
                    for (String cmd : list) {
                        byte[] rx = deviceService.transceive(HexUtil.hexToBytes(deviceAddress),HexUtil.hexToBytes(cmd));
                        if(this.card!=null){
                            // the card handler decides whether the remaining commands are sent
                            if(!this.card.excutCmdResponse(key,cmd,rx))break;
                        }

                    }
                }

            }


        }catch(Exception e){
            TsmLog.logError("exeuSmartXmlCmd  Exception ");
        }


    }

    /**
     * The card's excutXMLSelectedCmd chooses which cmdMap keys run, in its list order.
     * responseForegroud and responseBackgroud bracket the whole run whenever a card is set.
     */
    @Override
    public void exeuXmlCommands(String deviceId) {
        synchronized (ExternDeviceManager.class){
            if(deviceService!=null ){
                if(this.card!=null)this.card.responseForegroud();
                List<String> keys=null;

                if(cmdConfig!=null && this.card!=null){
                    keys=this.card.excutXMLSelectedCmd();
                    if(keys!=null){
                        for(String key:keys){
                            TsmLog.logDebug("exeuSmartXmlCmd key = "+key);

                            List<String> list = cmdConfig.cmdMap.get(key);
                            // Each key may reselect the device, so keys for different deviceIds
                            // are not needed; one deviceId covers the whole run.
                            executeXmlCommands(deviceId,key,list);
                        }
                    }else{
                        TsmLog.logDebug("exeuSmartXmlCmd keys is  null");
                    }




                }
                if(this.card!=null) this.card.responseBackgroud();



            }else{
                TsmLog.logDebug("DeviceService is null , so reset start bind DeviceService ！");
                bindDeviceService(context,callback);

            }

        }
    }

    @Override
    public void setCityCard(BaseCityCard card) {
        this.card=card;
    }

    @Override
    public CitySmartStruct getCitySmartStruct() {
        return cmdConfig;
    }

    @Override
    public BaseCityCard getBaseCityCard() {
        return card;
    }




    /**
     * First reads the resource id from the R$xml class of the named package by reflection, then
     * falls back to getIdentifier in the app's own package. When neither finds the resource,
     * config keeps its previous value.
     */
    private void parseConfigXml(Context context) {

        int resourceId= 0;
        try {
            Class<?> clz= context.getClassLoader().loadClass("com.citylink.tsm.citycard.R$xml");
            resourceId = getResourceId(clz,"smartcard_configuration");
        } catch (ClassNotFoundException e) {
            TsmLog.logError("configXmlParse"+e.getMessage());
        }


        // getResourceId returns -1 when the class lacks the field, which also takes this fallback.
        if (resourceId <= 0) resourceId = context.getResources().
                getIdentifier("smartcard_configuration", "xml", context.getPackageName());
        // getIdentifier returns 0 for a missing resource, so no XML is parsed in that case.
        if (resourceId != 0) {
            XmlResourceParser xml = context.getResources().getXml(resourceId);

            if (xml != null) {
                // Each registration replaces the parsed tree. cmdConfig changes only when
                // initConfigCity finds a match.
                this.config=ConfigParser.parse(xml);

            }
        }

        TsmLog.logDebug("smart configXmlParse R.id = " + resourceId);

    }

    /**
     * Reads the public static int field named resName from resClass and returns -1 on any
     * reflection failure; a null class throws instead.
     */
    private static int getResourceId(Class<?> resClass, String resName) {
        if(resClass==null)
        {
            TsmLog.logError("getRes(null," + resName + ")");
            throw new IllegalArgumentException("ResClass is not initialized. Please make sure you have added necessary resources. Also make sure you have .R$* configured in obfuscation. field=" + resName);
        }

        try {
            return resClass.getField(resName).getInt(null);
        } catch (Exception e) {
            TsmLog.logError("getRes(" + resClass.getName() + ", " + resName + ")");
            TsmLog.logError("Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            TsmLog.logError(e.getMessage());
            return -1;
        }
    }


    /**
     * The first child whose mark_cmd equals code wins. Each child of that entry becomes a cmdMap
     * entry from its name attribute to the texts of its own children, in document order. For
     * example, a child named "balance" holding two elements maps "balance" to a list of those two
     * texts. With no match, cmdConfig keeps its previous value, which is null at first.
     */
    @Override
    public void initConfigCity(String code){


        if(config!=null&&code!=null){

            int total = config.getChildCount();

            for (int i = 0; i < total; ++i) {
                ConfigElement element = config.getChild(i);
                String mark = element.getAttribute("mark_cmd");

                if(mark!=null && mark.equals(code)){
                    cmdConfig=new CitySmartStruct();
                    cmdConfig.markCmd=mark;
                    cmdConfig.code = element.getAttribute("code");
                    cmdConfig.name = element.getAttribute("name");
                    cmdConfig.serviceName = element.getAttribute("deviceservice");
                    cmdConfig.packageName =  element.getAttribute("devicepackage");

                    String clzz=element.getAttribute("response_handle");
                    // Replaces card only when the class loads and casts; otherwise the previous
                    // card stays.
                    loadCardClass(clzz);

                    cmdConfig.cmdMap=new HashMap<>();
                    int childCount = element.getChildCount();
                    if (childCount > 0) {
                        for (int j = 0; j < childCount; j++) {
                            ConfigElement childElement = element.getChild(j);
                            String childName = childElement.getAttribute("name");
                            int cmdCount = childElement.getChildCount();
                            ArrayList<String> cmdList = new ArrayList<>();
                            for (int k = 0; k < cmdCount; k++) {
                                cmdList.add(childElement.getChild(k).getText());
                            }
                            // HashMap.put lets a later child with the same name replace an earlier
                            // one's list.
                            cmdConfig.cmdMap.put(childName, cmdList);
                        }
                    }
                    break;
                }

            }
        }
        // A bind happens here only when context is already set from an earlier registration.
        if(deviceService==null) {

            TsmLog.logDebug("DeviceService is null , so reset start bind DeviceService ！");
            // On a first registration, and after unregisterServer, context is unset here, so this
            // bind is skipped; registerServer binds it afterwards.
            bindDeviceService(context,callback);

        }
    }

    private void  bindDeviceService(Context ctx,SmartCardCallback callback){
        // One binding at a time: a bind still waiting for its connection is not started again.
        if(connection==null&&cmdConfig!=null&& cmdConfig.serviceName!=null&& cmdConfig.packageName!=null&&ctx!=null){
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(cmdConfig.packageName,cmdConfig.serviceName));
            // Bound through the application context, which unregisterServer unbinds with.
            boolean isBindSuccess = ctx.getApplicationContext().bindService(intent, connection=new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The callback is the one passed into this call, not necessarily the current
                    // field.
                    deviceService = WelnoTraService.WelnoTraStub.asInterface(service);

                    if(callback!=null && deviceService!=null){
                        callback.onServiceReady(true);
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // connection stays set, so bindDeviceService will not bind again. A
                    // BIND_AUTO_CREATE binding calls onServiceConnected again if the service comes
                    // back.
                    deviceService=null;

                    if(callback!=null ){
                        callback.onServiceReady(false);
                    }

                }
            }, Context.BIND_AUTO_CREATE);
            // A failed bind clears connection so that a later call can try again.
            if(!isBindSuccess) connection=null;

            TsmLog.logDebug("start bind DeviceService "+isBindSuccess);
        }else{
            TsmLog.logDebug("start bind DeviceService not condition !");
        }
    }

    /**
     * Creates the named class with its no-argument constructor. A class that is missing or not a
     * BaseCityCard is logged and leaves card unchanged.
     */
    private  void loadCardClass(String clz){
        if(classLoader!=null && clz!=null){
            try {

                Class<?> clzz= classLoader.loadClass(clz);
                this.card =(BaseCityCard) clzz.newInstance();
            }catch(Exception e){
                e.printStackTrace();
                TsmLog.logError("initClzzLoaderHandler Exception");
            }
        }


    }
}
