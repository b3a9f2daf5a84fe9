/*
 * Contract for the SE-based and external-device card services: register and unregister, open and
 * close an applet channel by hex AID, send single or configured XML commands, and expose the city
 * config and card handler.
 */
package com.fenvator.cardnfc.smartcard;

import android.content.Context;

import com.fenvator.cardnfc.BaseCityCard;

/**
 * 智能卡服务接口
 */
public interface SmartCardService {

    void registerServer(Context context, String markMode);

    void registerServerWithCallback(Context context, String markMode , SmartCardCallback callback);

    void unregisterServer();

    void closeChannel();

    boolean openChannel(String aid);

    byte[] transmitCommand(String aid, String cmd);

    void exeuXmlCommands(String aid);

    void setCityCard(BaseCityCard smartCard);

    CitySmartStruct getCitySmartStruct();

    BaseCityCard getBaseCityCard();

    void initConfigCity(String markMode);
}
