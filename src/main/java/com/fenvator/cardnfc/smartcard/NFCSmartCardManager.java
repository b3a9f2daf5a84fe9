/*
 * Static front door for the card SDK: every forwarding method passes its call to one shared
 * SmartCardService. That service is the SE-backed SmartCardServiceImpl unless
 * isSelectExternDeviceService(true) swaps in ExternDeviceManager. Callers register first, which
 * loads the city config and starts binding. They may then pick a city or card handler and send
 * single commands or the configured XML command lists. unRegistSmartCardServer tears everything
 * down. Every forwarding method checks the service for null and returns false or null instead of
 * forwarding.
 */
package com.fenvator.cardnfc.smartcard;

import android.content.Context;

import com.fenvator.cardnfc.BaseCityCard;
import com.fenvator.cardnfc.a.ExternDeviceManager;

public class NFCSmartCardManager {

    //默认SE服务绑定，如果需要使用外接设备使该参数设置为true
    private static SmartCardService mSmartCardService = SmartCardServiceImpl.getInstance() ;

    /**
     * 是否选择通工具安全设备进行数据传送
     * 默认SE服务绑定，如果需要使用外接设备，在SDK初始是使用该方法将参数设置为true
     * @param select
     */
    public static void isSelectExternDeviceService(boolean select){
        // Only true has an effect, and false never switches back. Call this before registering so
        // that the registration reaches the chosen service.
        if(select)    {
            mSmartCardService = ExternDeviceManager.getInstance() ;
        }
    }

    /**
     * 调用卡管理服务
     * @param context    绑定上下文，需要是ACTIVITY的内容，在callback 回调被调用前context上下文不能被摧毁
     * @param markMode   城市标识参数依据配置文件灵活配置
     */
    public static void registSmartCardServer(Context context , String markMode) {
        if(mSmartCardService != null){
            mSmartCardService.registerServer(context, markMode);
        }
    }
	
	/**
     * 调用卡管理服务
     * @param context    绑定上下文，需要是ACTIVITY的内容，在callback 回调被调用前context上下文不能被摧毁
     * @param markMode   城市标识参数依据配置文件灵活配置
     */
    public static void registSmartCardServer(Context context , String markMode ,SmartCardCallback callback) {
        if(mSmartCardService != null){
            mSmartCardService.registerServerWithCallback(context, markMode, callback);
        }
    }
    
    /**
     * 关闭通道
     */
    public static void closeChannel(){
        if(mSmartCardService != null){
            mSmartCardService.closeChannel();
        }
    }

    /**
     * 关闭卡管理服务
     */
    public static void unRegistSmartCardServer(){
        if(mSmartCardService != null){
            mSmartCardService.unregisterServer();
        }
    }


    /**
     * 按城市标识初始化配置
     * @param markMode
     */
    public static void initConfigCity(String markMode) {
        if(mSmartCardService != null){
            mSmartCardService.initConfigCity(markMode);
        }
    }


    /**
     * 打开读卡通道
     * @param aid   独立配置的AID 应用标识符
     * @return         打开成功返回true，失败返回false
     */
    public static boolean jugementOpenChannel(String aid){
        if(mSmartCardService != null){
           return mSmartCardService.openChannel(aid);
        }
        // Also false when no service is set, the same value as a failed open.
        return false ;
    }



    /**
     * SE服务命令通道交互指令传送
     * @param aid           非必须传递可以为null ，应用标识符
     * @param cmd             普通指令
     * @return                 返回读TSM服务卡返回
     */
    public static byte[] exeuSmartCmd(String aid, String cmd){
        if(mSmartCardService != null){
            // Returns null when no service is set; otherwise the service's response bytes pass
            // through unchanged.
            return mSmartCardService.transmitCommand(aid, cmd);
        }
        return null ;
    }

    /**
     * 传递XML格式指令列表
     * @param aid     应用标识符
     */
    public static void exeuSmartXmlCmd(String aid){
        if(mSmartCardService != null){
            mSmartCardService.exeuXmlCommands(aid);
        }
    }

    /**
     * 设置城市卡实例对象
     * @param smartCard
     */
    public static void setSmartCityCard(BaseCityCard smartCard){
        if(mSmartCardService != null){
            // The card object receives each command's response. For the SE service, a later
            // registration or initConfigCity for a city with a response_handle replaces it again.
            mSmartCardService.setCityCard(smartCard);
        }
    }

    /**
     * 获取数据配置实体结构
     * @return
     */
    public static CitySmartStruct getCitySmartStruct(){
        if(mSmartCardService != null){
            return mSmartCardService.getCitySmartStruct();
        }
        return null ;
    }

    /**
     * 获取城市基类对象
     * @return
     */
    public static BaseCityCard getBaseCitySmartCard(){
        if(mSmartCardService != null){
           return mSmartCardService.getBaseCityCard();
        }
        return null ;
    }
}
