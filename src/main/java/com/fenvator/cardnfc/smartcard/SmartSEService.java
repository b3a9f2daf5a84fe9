/*
 * Wraps one Open Mobile API connection to a SIM secure element. The constructor starts the
 * asynchronous SEService bind, and serviceConnected then picks a SIM reader and opens a session.
 * After that, openChannel opens a logical channel to an applet by AID, and transmit sends APDUs
 * over it. Channel, transmit and shutdown calls lock on the class object, so they are serialized
 * across all instances, including an old one being shut down while a new one binds.
 */
package com.fenvator.cardnfc.smartcard;

import android.content.Context;

import com.fenvator.cardnfc.HexUtil;
import com.fenvator.cardnfc.TsmLog;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SmartSEService implements SEService.CallBack{

	private SEService  mSEService = null ;
	private Reader mReader = null ;
	private Session mSession = null ;
	private Channel mChannel = null ;
    private byte[] mAid = null ;
    private SmartCardCallback mCallback = null ;
    private Context mContext = null ;


	public SmartSEService(Context context , SmartCardCallback callback) {
        // Passing this makes serviceConnected fire later on this object; until then isReady
        // returns false.
        mSEService = new SEService(context, this);
        this.mContext = context ;
        this.mCallback = callback ;
	}
	
	@Override
	public void serviceConnected(SEService seService) {
        initSession();
        // Reports true even when no SIM reader or session was found, so a ready signal does not
        // promise that openChannel will succeed.
        if(mCallback != null) mCallback.onServiceReady(true);
		TsmLog.logDebug("serviceConnected sucess !");
	}

    private void initSession(){
        try{
            if(mSEService != null){
                mReader = findReader(true) ;
            }
            boolean isPresent = mReader.isSecureElementPresent() ;
            TsmLog.logDebug(" init of SmartSEService isSecureElementPresent secure:  " + isPresent);
            if(mReader != null && isPresent){
                if(mSession != null) mSession.close();
                mSession = mReader.openSession();
            }
        }catch (IOException e) {
            e.printStackTrace();
            TsmLog.logError(" init of SmartSEService : IOException ");
        } catch (Exception e) {
            e.printStackTrace();
            TsmLog.logError(" init of SmartSEService : Exception ");
        }
    }

    /**
     * 打开读卡通道
     * @param aid   独立配置的AID 应用标识符
     * @return         打开成功返回true，失败返回false
     */
	public boolean openChannel(byte[] aid) throws Exception {
		synchronized (SmartSEService.class) {
			try {
				// With no open session the method falls through and returns false without trying a
				// channel.
				if (mSession != null && !mSession.isClosed()) {
					// AIDs are compared as hex strings, so an equal AID whose channel is still
					// open reuses that channel instead of opening another.
					if (mAid != null && HexUtil.toHexString(mAid).equals(HexUtil.toHexString(aid))) {
						if (mChannel != null && !mChannel.isClosed()) {
							TsmLog.logDebug("OpenChannel already sucess ! ");
							return true;
						}
					}
					closeChannel();
					mChannel = mSession.openLogicalChannel(aid);
					if (mChannel != null) {
						mAid = aid;
						TsmLog.logDebug("OpenChannel  sucess ! " + HexUtil.toHexString(mAid));
						return true;
					}
				}
			} catch (NoSuchElementException e) {
				// The Open Mobile API signals this way that the applet is not available on the
				// card; the call returns false with no retry.
				TsmLog.logDebug("OpenChannel  failed ! NoSuchElementException");
			}catch (Exception e) {
				// Any other failure rebuilds the session and retries once. An exception from this
				// retry leaves the method and reaches the caller, which is why it declares throws
				// Exception.
				TsmLog.logDebug("second OpenChannel ! " + HexUtil.toHexString(aid));
				e.printStackTrace();
				initSession();
				mChannel = mSession.openLogicalChannel(aid);
				if (mChannel != null) {
					mAid = aid;
					TsmLog.logDebug("second OpenChannel  sucess ! " + HexUtil.toHexString(mAid));
					return true;
				}
			}
			TsmLog.logDebug("OpenChannel  failed !");
			return false;
		}
	}

	/**
	 * 普通指令传送
	 * @param command     普通命令
	 * @return               返回读TSM服务卡返回
	 */
	public byte[] transmit(byte[] command) {
		synchronized (SmartSEService.class) {
			TsmLog.logError("exeuTransmit  cmd =  " + HexUtil.toHexString(command));
			try {
				// A closed or missing channel gives null, the same as a failed transmit, so
				// callers cannot tell the two apart.
				if (mChannel != null && !mChannel.isClosed()) {
					return mChannel.transmit(command);
				} else {
					TsmLog.logError("exeuTransmit channel closed  cmd =  " + HexUtil.toHexString(command));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TsmLog.logError(HexUtil.toHexString(command) + "exeuTransmit  Exception !");
			}
			return null;
		}
	}


    /**
     * 判断服务是否启动
     * @return
     */
    public boolean isServiceConnected(){
        return mSEService != null ? mSEService.isConnected()  : false ;
    }

    /**
     *关闭服务
     */
    public void shutdown(){
        synchronized (SmartSEService.class) {
            // Teardown goes from the inside out: channel, session, reader sessions, then the
            // service. Clearing mSEService makes isReady false from then on.
            closeChannel();
            if(mSession != null){
                mSession.close();
                mSession = null ;
            }
            if(mReader != null){
                mReader.closeSessions();
                mReader = null;
            }
            if(mSEService != null){
                mSEService.shutdown() ;
                mSEService = null ;
            }
            TsmLog.logDebug("smartServiceShutDown!");
        }
    }

    /**
     * 关闭通道
     */
    public void closeChannel(){
        synchronized (SmartSEService.class) {
            // Does nothing when no channel is open; clearing the field makes the next openChannel
            // open a fresh channel.
            if(mChannel != null){
	        	mChannel.close() ;
	        	mChannel = null ;
	        	TsmLog.logDebug("closeChannel!");
	        }
        }
    }

    /**
     * 查找SIM卡读卡器，出错时可再试一次
     * @param tryAgain
     * @return
     */
    private Reader findReader(boolean tryAgain) {
        Reader reader = null;
        try {
            // The first reader in list order wins if its trimmed name equals SIM1 or SIM ignoring
            // case, or starts with SIM. With readers SIM2 then SIM1, SIM2 is chosen, while a name
            // like sim2 matches none of the tests.
            for (Reader r : mSEService.getReaders()) {
                String name = r.getName().trim();
                if ("SIM1".equalsIgnoreCase(name)) {
                    reader = r;
                    break;
                } else if ("SIM".equalsIgnoreCase(name)) {
                    reader = r;
                    break;
                } else if (name.startsWith("SIM")) {
                    reader = r;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TsmLog.logError("get readers exception !");
            // A failure while listing readers gets one more attempt; the retry passes false so it
            // cannot recurse again.
            if (tryAgain)
                reader = findReader(false);
        }
        if (reader == null) {
            TsmLog.logDebug("reader sim failed !");
        } else {
            TsmLog.logDebug("reader sim success !");
        }
        return reader;
    }


    public boolean isReady(){
        return mSEService != null ? mSEService.isConnected() : false ;
    }
}
