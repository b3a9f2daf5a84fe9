/*
 * Singleton that drives a SIM secure element for city transit cards. Registration reads the
 * smartcard_configuration XML, picks the city entry whose mark_cmd matches, and builds its
 * CitySmartStruct of named command lists. It also instantiates the city's BaseCityCard handler and
 * starts an asynchronous SmartSEService bind. Commands then go from hex string to bytes to the SE
 * channel, and each response is handed to the card handler. The command, XML and unregister paths
 * lock on the class object, and the command and XML paths start a new bind and fail the call when
 * the SE is not ready, so the caller retries later.
 */
package com.fenvator.cardnfc.smartcard;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.fenvator.cardnfc.BaseCityCard;
import com.fenvator.cardnfc.HexUtil;
import com.fenvator.cardnfc.TsmLog;
import com.fenvator.cardnfc.config.ConfigElement;
import com.fenvator.cardnfc.config.ConfigParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class SmartCardServiceImpl implements SmartCardService {


    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object;
     * unregisterServer resets it to null.
     */
    private static volatile SmartCardServiceImpl instance = null ;
    private SmartSEService mSmartSE = null ;
    private BaseCityCard mSmartCard = null ;
    /**
     * AID as a hex string, remembered across calls so that a null aid argument reuses the last
     * one; null until some call supplies one.
     */
    private String mAid = null ;
    /**
     * Background handler on its own HandlerThread, created once by registration and quit by
     * unregisterServer.
     */
    private Handler mHandler = null ;

    private ConfigElement mConfigEment = null ;
    private Context mContext = null ;
    private SmartCardCallback mSmartCardCallBack = null ;
    /**
     * The selected city's entry, set by initConfigCity on a match and left unchanged when no entry
     * matches.
     */
    private CitySmartStruct mSmartCityStruct  = null ;

    private ClassLoader classLoader = null ;

    private SmartCardServiceImpl(){

    }

    static SmartCardService getInstance(){
        if(instance == null){
            synchronized (SmartCardServiceImpl.class){
                if(instance == null ){
                    instance = new SmartCardServiceImpl() ;
                }
            }
        }
        return instance ;
    }

    /**
     * 调用卡管理服务
     * @param context    绑定上下文，需要是ACTIVITY的内容，在callback 回调被调用前context上下文不能被摧毁
     * @param markMode   城市标识参数依据配置文件灵活配置
     */
    @Override
    public void registerServer(Context context, String markMode) {
        // classLoader and the parsed config must both be in place before initConfigCity, which
        // needs the config to find the city and the loader to build its handler.
        classLoader = context.getClassLoader() ;
        loadConfigResource(context);
        initConfigCity(markMode);
        // Stored as the application context because later rebinds and toasts outside registration
        // use it.
        mContext = context.getApplicationContext() ;
        TsmLog.logDebug("registSmartCardServer()");
        try{
            // Binding is asynchronous; isReady stays false until serviceConnected, so a second
            // call before then shuts the pending bind down and starts another.
            if(mSmartSE == null || !mSmartSE.isReady()){
                    if(mSmartSE != null) mSmartSE.shutdown();
                    mSmartSE = new SmartSEService(context , null) ;
                TsmLog.logDebug("start bind SEService");
            }
        }catch(Exception e) {
            e.printStackTrace();
            TsmLog.logDebug("registSmartCardServer : Exception");
        }
        if(mHandler == null) initHandler();
    }

    /**
     * 调用卡管理服务
     * @param context    绑定上下文，需要是ACTIVITY的内容，在callback 回调被调用前context上下文不能被摧毁
     * @param markMode   城市标识参数依据配置文件灵活配置
     */
    @Override
    public void registerServerWithCallback(Context context, String markMode,SmartCardCallback callback) {
        classLoader = context.getClassLoader() ;
        loadConfigResource(context);
        initConfigCity(markMode);
        mContext = context.getApplicationContext() ;
        // Kept so that the rebinds done by transmitCommand and exeuXmlCommands pass the same
        // callback to the new SmartSEService.
        mSmartCardCallBack = callback ;
        TsmLog.logDebug("registSmartCardServer()");
        try{
            if(mSmartSE == null || !mSmartSE.isReady()){
                if(mSmartSE != null) mSmartSE.shutdown();
                mSmartSE = new SmartSEService(context , callback) ;
                TsmLog.logDebug("start bind SEService");
            }
        }catch(Exception e) {
            e.printStackTrace();
            TsmLog.logDebug("registSmartCardServer : Exception");
        }
        if(mHandler == null) initHandler();
    }


    /**
     * 关闭卡管理服务
     */
    @Override
    public void unregisterServer() {
        // Takes the same lock as the command calls, so none of them is running when it clears.
        synchronized (SmartCardServiceImpl.class){
            TsmLog.logError("unRegistSmartCardServer()");
            if(mSmartSE != null){
                mSmartSE.shutdown();
                mSmartSE = null ;
            }
            if(mHandler != null){
                mHandler.removeMessages(MSG_TIMEOUT);
                // Quitting the looper ends the HandlerThread; resetting mHandler to null makes the
                // next registration build a new one.
                mHandler.getLooper().quit();
                mHandler = null ;
            }
            // The next getInstance call creates a fresh object with no config, handler or card.
            instance = null ;
        }
    }

    /**
     * 关闭通道
     */
    @Override
    public void closeChannel(){
        try {
            if(mSmartSE != null){
                mSmartSE.closeChannel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
     * 打开读卡通道
     * @param aid   独立配置的AID 应用标识符
     * @return         打开成功返回true，失败返回false
     */
    @Override
    public boolean openChannel(String aid){
        try {
            if(mSmartSE == null) return false ;
            // A null aid keeps the previously used AID, as in transmitCommand.
            if(aid != null && !aid.equals(mAid))   mAid = aid ;
            // Caching is left to SmartSEService, which returns true without reopening when the
            // same AID's channel is still open.
            return mSmartSE.openChannel(HexUtil.hexToBytes(mAid)) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false ;
    }

    /**
     * 普通SE服务命令通道交互指令传送
     * @param aid           非必须传递可以为null ，应用标识符
     * @param cmd             普通指令
     * @return                 返回读TSM服务卡返回
     */
    @Override
    public byte[] transmitCommand(String aid , String cmd){
        synchronized (SmartCardServiceImpl.class){
            // When the service is not connected, this replaces it with a new bind and fails this
            // call; the caller must retry once serviceConnected fires.
            if(mSmartSE == null || !mSmartSE.isReady() ){
                if(mSmartSE != null) mSmartSE.shutdown();
                mSmartSE = new SmartSEService(mContext , mSmartCardCallBack) ;
                Toast.makeText(mContext, "读卡服务重新开启，请稍后重试！" , Toast.LENGTH_SHORT).show();
                return null ;
            }
            if(aid != null && !aid.equals(mAid))   mAid = aid ;
            try {
                if(mSmartSE != null)  {

                    // One retry: a failed first open, for example after the session dropped, gets
                    // a second attempt before the call gives up with null.
                    if(!mSmartSE.openChannel(HexUtil.hexToBytes(mAid))){
                        if(!mSmartSE.openChannel(HexUtil.hexToBytes(mAid)))  {
                            TsmLog.logError("exeuSmartCmd  OpenChannel  failed ");
                            TsmLog.logError("exeuSmartCmd  mSmartSE =  " + mSmartSE);
                            return null ;
                        }
                    }

                    // The timeout is pushed back by TIMEOUT_MS after every command, so MSG_TIMEOUT
                    // arrives only once 40 seconds pass with no further command.
                    mHandler.removeMessages(MSG_TIMEOUT);
                    byte[] backBuf = null ;
                    // A null cmd still opens the channel and resets the timeout, but it sends
                    // nothing and returns null.
                    if(cmd != null){
                        backBuf = mSmartSE.transmit(HexUtil.hexToBytes(cmd)) ;
                        if(mSmartCard != null){
                            // The null key tells the card handler that this response came from a
                            // single command rather than an XML list; its return value is not used
                            // here.
                            mSmartCard.excutCmdResponse(null , cmd , backBuf) ;
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS) ;
                    return backBuf ;
                }else{
                    TsmLog.logError("exeuSmartCmd  mSmartSE =  " + mSmartSE);
                }
            }catch (Exception e){
                e.printStackTrace();
                TsmLog.logError("exeuSmartCmd  Exception " + cmd);
            }
            return null ;
        }
    }


    /**
     * XML格式指令列表
     * @param aid     应用标识符
     * @param key     XML 中指定的key
     * @param cmds   XML中指定的命令列表
     */
    private void transmitXmlCommand(String aid , String key , List<String> cmds){
        // Runs only from exeuXmlCommands, which holds the class lock for it.
        if(aid != null && !aid.equals(mAid))   mAid = aid ;

        if(mSmartSE == null || mSmartCityStruct == null) return  ;
        try {
            if(mSmartSE != null)  {
                if(!mSmartSE.openChannel(HexUtil.hexToBytes(mAid))){
                    if(!mSmartSE.openChannel(HexUtil.hexToBytes(mAid)))  {
                        return  ;
                    }
                }
                byte[] backBuf = null ;
                // Commands go out in list order. When the handler returns false for a response,
                // the rest of this key's list is skipped, though later keys still run. A key
                // missing from cmdMap gives a null list, whose iteration throws and is caught
                // below.
                for(String cmd : cmds){
                    backBuf = mSmartSE.transmit(HexUtil.hexToBytes(cmd)) ;
                    if(mSmartCard != null && !mSmartCard.excutCmdResponse(key , cmd , backBuf)){
                        break ;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            TsmLog.logError("exeuSmartXmlCmd  Exception ");
        }
    }

    /**
     * 传递XML格式指令列表
     * @param aid     应用标识符
     */
    @Override
    public  void exeuXmlCommands(String aid){
        synchronized (SmartCardServiceImpl.class){
            // A not-ready service returns here before the card handler is told to go foreground or
            // background.
            if(mSmartSE == null || !mSmartSE.isReady()){
                TsmLog.logDebug("again bind smartSeService !");
                Toast.makeText(mContext, "读卡服务重新开启，请稍后重试！" , Toast.LENGTH_SHORT).show();
                if(mSmartSE != null) mSmartSE.shutdown();
                mSmartSE = new SmartSEService(mContext , mSmartCardCallBack) ;
                return ;
            }
            if(mSmartCard != null){
                // responseForegroud and responseBackgroud bracket the whole batch, and
                // responseBackgroud runs even when no city or key list was found.
                mSmartCard.responseForegroud();
            }
            if(aid != null && !aid.equals(mAid))   mAid = aid ;
            if(mSmartCityStruct != null){
                if(mSmartCard != null){
                    List<String> keys = null ;
                    // The handler chooses which configured keys to run and in what order; each key
                    // names a list in cmdMap.
                    if((keys = mSmartCard.excutXMLSelectedCmd()) != null){
                        // The timeout is held off for the whole batch and restarted once all keys
                        // have run.
                        mHandler.removeMessages(MSG_TIMEOUT);
                        for(String key : keys){
                            TsmLog.logDebug("exeuSmartXmlCmd key = " + key);
                            List<String> cmds =  mSmartCityStruct.cmdMap.get(key) ;
                            transmitXmlCommand(mAid, key, cmds);
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS) ;
                    }else{
                        TsmLog.logDebug("exeuSmartXmlCmd keys is  null");
                    }
                }
            }
            if(mSmartCard != null){
                mSmartCard.responseBackgroud();
            }
        }
    }

    @Override
    public void setCityCard(BaseCityCard smartCard) {
        this.mSmartCard = smartCard ;
    }

    @Override
    public CitySmartStruct getCitySmartStruct() {
        return mSmartCityStruct;
    }

    @Override
    public BaseCityCard getBaseCityCard() {
        return mSmartCard ;
    }

    private void loadConfigResource(Context context) {
        int configId = 0 ;
        try {
            // Looks up the id through the generated R$xml class of that package. A
            // ClassNotFoundException leaves configId at 0, and getResourceId returns -1 on
            // failure; both values send the code to the by-name lookup.
            Class<?> resClass = context.getClassLoader().loadClass("com.citylink.tsm.citycard.R$xml") ;
            configId =  getResourceId(resClass, "smartcard_configuration");
        } catch (ClassNotFoundException e1) {
            TsmLog.logError("configXmlParse" + e1.getMessage());
        }

        // 反射查找失败时按资源名查找
        if (configId <= 0) {
            configId = context.getResources().getIdentifier("smartcard_configuration", "xml", context.getPackageName());
        }
        // getIdentifier returns 0 when nothing is found; then mConfigEment keeps whatever an
        // earlier registration parsed, or stays null.
        if(configId != 0){
            XmlResourceParser parser = context.getResources().getXml(configId);
            if ( parser != null) {
                mConfigEment = ConfigParser.parse(parser);
            }
        }
        TsmLog.logDebug("smart configXmlParse R.id = " + configId);
    }

    /**
     * Reads the static int field of a generated R class by reflection; any failure returns -1,
     * which the caller treats like a missing id.
     */
    private int getResourceId(Class<?> clz, String field) {
        if (clz == null) {
            TsmLog.logError("getRes(null," + field + ")");
            throw new IllegalArgumentException("ResClass is not initialized. Please make "
                    + "sure you have added necessary resources. Also make sure you have "
                    + ".R$* configured in obfuscation. field=" + field);
        }
        try {
            return clz.getField(field).getInt(null);
        } catch (Exception e) {
            TsmLog.logError("getRes(" + clz.getName() + ", " + field + ")");
            TsmLog.logError("Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
            TsmLog.logError(e.getMessage());
            return -1 ;
        }
    }

    @Override
    public void initConfigCity(String markMode){

        // Without a parsed config or a mark, nothing changes, including the current city and card
        // handler.
        if(mConfigEment == null || markMode == null)  return ;
        int length = mConfigEment.getChildCount()  ;
        for(int i = 0 ; i < length ; i++){
            ConfigElement cityMode =  mConfigEment.getChild(i);
            String mark = cityMode.getAttribute("mark_cmd");
            // Only the first child whose mark_cmd equals markMode is used; the break stops the
            // search there.
            if(mark != null && mark.equals(markMode)){
                CitySmartStruct struct = new CitySmartStruct() ;
                struct.markCmd = mark ;
                struct.code = cityMode.getAttribute("code");
                struct.name = cityMode.getAttribute("name") ;
                String handlerClassName = cityMode.getAttribute("response_handle") ;
                // Runs before the command lists are read, so a city with a loadable
                // response_handle replaces any card set earlier through setCityCard.
                initCardClass(handlerClassName);
                struct.cmdMap = new HashMap<>() ;
                int childCount = cityMode.getChildCount();
                if(childCount > 0){
                    for(int childIndext = 0 ; childIndext < childCount ; childIndext++){
                        ConfigElement item = cityMode.getChild(childIndext) ;
                        // Each item becomes one cmdMap entry: its name attribute is the key, and
                        // the texts of its children, in document order, form the list. An item
                        // with three children gives a three-element list, and a repeated name
                        // overwrites the earlier entry.
                        String key = item.getAttribute("name") ;
                        int valuesCount = item.getChildCount() ;
                        ArrayList<String> values = new ArrayList<String>() ;
                        for(int valueIndex = 0 ; valueIndex < valuesCount ; valueIndex++){
                            ConfigElement value =  item.getChild(valueIndex) ;
                            values.add(value.getText());
                        }
                        struct.cmdMap.put(key, values) ;
                    }
                }
                // Published only once its command lists are filled.
                mSmartCityStruct = struct ;
                break ;
            }
        }
    }

    private void initCardClass(String handlerClassName){
        // The class needs a public no-argument constructor and must extend BaseCityCard; otherwise
        // the exception is logged and mSmartCard stays as it was.
        if(classLoader == null || handlerClassName == null) return ;
        try {
            Class<?> handlerClass = classLoader.loadClass(handlerClassName) ;
            if(handlerClass != null){
                mSmartCard = (BaseCityCard) handlerClass.newInstance();
            }
        } catch (Exception e){
            e.printStackTrace();
            TsmLog.logError("initClzzLoaderHandler Exception");
        }
    }


    private void initHandler(){
        // A dedicated looper thread runs the delayed MSG_TIMEOUT messages; unregisterServer quits
        // it.
        HandlerThread thread = new HandlerThread("smartcard_nfc") ;
        thread.start() ;
        mHandler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == MSG_TIMEOUT ){
                    if(mSmartSE != null){
                    }
                }
            }
        } ;
    }

    /**
     * Message code that the command paths cancel and reschedule.
     */
    public static final int MSG_TIMEOUT = 1111 ;
    /**
     * Delay in milliseconds: 40000 ms is 40 seconds after the last command or XML batch.
     */
    public static final int TIMEOUT_MS = 40000 ;
}
