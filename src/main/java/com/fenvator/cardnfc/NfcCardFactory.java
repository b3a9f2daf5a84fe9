/*
 * Singleton controller that parses an XML configuration resource into city-code and city-list
 * nodes when it is built, then drives NFC card sessions from those nodes. initNfcCard takes the
 * tag from an NFC intent and opens it as the first matching technology. It then finds a city code,
 * from the given standard or by sending configured APDUs, and selects the matching city node,
 * which loads a BaseCityCard handler by class name and builds a map of named command lists.
 * executeXmlCommands later sends the lists the handler asks for, between the handler's foreground
 * and background callbacks. The tag, cityStruct and cityCard fields are shared across all these
 * calls.
 */
package com.fenvator.cardnfc;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Parcelable;

import com.fenvator.cardnfc.config.ConfigElement;
import com.fenvator.cardnfc.config.ConfigParser;
import com.fenvator.cardnfc.standard.PbocAdapter;
import com.fenvator.cardnfc.standard.tech.Iso7816Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ic卡控制，及初始化
 * 
 * 
 */
final class NfcCardFactory implements NfcCardController {
	/**
	 * Holds the IsoDep, NfcV, NfcF, NfcA, NfcB or MifareClassic object returned by openTag, or
	 * null; executeCommands sets it to null when any connect or transceive throws.
	 */
	private Object tag = null;// NFC卡实例
	private BaseCityCard cityCard = null;// 城市卡对象
	private ClassLoader classLoader = null;// 当前运程程序的classloader,解决加载城市卡处理类问题
	private ConfigElement mXmlRootNode = null;// xml解析的根节点,在卡里面读取城市码要用到（先读取外面配置文件是怎么读取城市码，再读取城市列表里面的)
	private ConfigElement mXmlCityListNode = null;// 解析城市列表的根节点
	private ConfigElement mXmlCityCodeNode = null;// 解析城市码的根节点
	/**
	 * Set only by selectCity when a city node matches; initNfcCard resets it to null before
	 * handling each new tag.
	 */
	private CityStruct cityStruct = null;// 城市卡后台应答处理的对象

	/**
	 * In initNfcCard this becomes true when a standard argument is passed or a city code was read
	 * from the card, and false when reading failed.
	 */
	private boolean isFindValidCityCode = false;// 是否找到有效的城市码
	/**
	 * Set through setCommonStandard and read by applyProtocol; it is separate from the initNfcCard
	 * parameter of the same name, which only steers city selection.
	 */
	private String standard = null;// 对外城市通用标准类型
	/**
	 * Becomes true once initNfcCard has received any tag, even one openTag could not open, and
	 * nothing here resets it.
	 */
	private boolean icFlag = false;// 是否已经检测过在有效IC卡,标识是否进行了识别IC卡的步骤，true已经进行过，false没有进行
	private CardStateListener callback = null;

	/**
	 * With a null context, neither the class loader nor the configuration is loaded, so selectCity
	 * returns at once and readCityCode returns null.
	 */
	private NfcCardFactory(Context context) {
		if (context != null) {
			classLoader = context.getClassLoader();
			loadConfig(context);
		}
	}

	private static volatile NfcCardController instance = null;

	static NfcCardController getInstance(Context context) {
		if (instance == null) {
			// Double-checked locking on a volatile instance; the Context passed on the first call is
			// the only one ever used, later arguments are ignored.
			synchronized (NfcCardFactory.class) {
				if (instance == null) {
					instance = new NfcCardFactory(context);
				}
			}
		}
		return instance;
	}

	/**
	 * success defaults to true, so a command sent without a handler to judge it, or not sent at
	 * all, does not stop a command list; response stays null when nothing was sent.
	 */
	class TransceiveResult {
		boolean success = true;
		/** The response to a transceive operation. */
		byte[] response = null;
	}

	// 解析card_configuration.xml文件，判断交易哪个城市卡
	private void loadConfig(Context context) {
		// Zero means "not found" for getIdentifier; getResourceId returns -1 on reflection
		// failure, which also takes the name lookup below.
		int Res_id = 0;
		try {
			Class<?> ResClass = context.getClassLoader().loadClass(
					"com.citylink.tsm.citycard.R$xml");
			Res_id = getResourceId(ResClass, "card_configuration");
		} catch (ClassNotFoundException e) {
			TsmLog.logError("configXmlParse" + e.getMessage());
		}
		if (Res_id <= 0) {
			Res_id = context.getResources().getIdentifier("card_configuration",
					"xml", context.getPackageName());
		}
		// When both lookups fail, the root and child nodes stay null, so no city can be selected
		// and readCityCode returns null.
		if (Res_id != 0) {
			XmlResourceParser parser = context.getResources().getXml(Res_id);
			if (parser != null) {
				// The dotted paths passed to findNode are resolved from this root to reach the
				// city_code and city_list sections.
				mXmlRootNode = ConfigParser.parse(parser);// 解析xml,返回根节点
				if (mXmlRootNode != null) {
					mXmlCityCodeNode = mXmlRootNode
							.findNode("city_root.city_code");// 城市码的根节点
					mXmlCityListNode = mXmlRootNode
							.findNode("city_root.city_list");// 城市列表的根节点
				} else {
					TsmLog.logDebug("IC configXmlParse mXmlRootNode = null");
				}
			}
		}
		TsmLog.logDebug("IC configXmlParse R.id = " + Res_id);
	}

	// 获取R文件里面对应的字段值
	private int getResourceId(Class<?> ResClass, String name) {
		if (ResClass == null) {
			TsmLog.logError("getRes(null," + name + ")");
			throw new IllegalArgumentException(
					"ResClass is not initialized. Please make sure you have "
							+ "added necessary resources. Also make sure you "
							+ "have .R$* configured in obfuscation. field="
							+ name);
		}

		try {
			// getInt(null) reads a static field of the generated class; any reflection failure is
			// logged and mapped to -1.
			return ResClass.getField(name).getInt(null);
		} catch (Exception e) {
			TsmLog.logError("getRes(" + ResClass.getName() + ", " + name
					+ ")");
			TsmLog.logError("Error getting resource. Make sure you have " +
					"copied all resources (res/) from SDK to your project. ");
			TsmLog.logError(e.getMessage());
			return -1;
		}
	}

	/**
	 * 选择城市
	 * 
	 * @param mXmlCityCode
	 */
	private void selectCity(String mXmlCityCode) {
		// Walks the city nodes in order and stops at the first whose comma-separated code
		// attribute contains the code exactly; for code="100,200", "200" matches, but " 200" would
		// not, since entries are not trimmed.
		if (mXmlCityListNode == null || mXmlCityCode == null)
			return;
		int city_node_count = mXmlCityListNode.getChildCount();
		for (int i = 0; i < city_node_count; i++) {
			ConfigElement cityNode = mXmlCityListNode.getChild(i);// 每个城市的节点
			String code_list = cityNode.getAttribute("code");// 城市码
			String[] code_array = code_list.split(",");
			boolean checkFlag = false;
			if (code_array != null && code_array.length > 0) {
				for (int j = 0; j < code_array.length; j++) {
					if (mXmlCityCode.equals(code_array[j])) {
						checkFlag = true;
						break;
					}
				}
			}
			if (checkFlag) {
				// A fresh CityStruct replaces the old one; if the handler class cannot be loaded,
				// cityCard keeps whatever handler it held before.
				cityStruct = new CityStruct();
				cityStruct.mXmlCityCode = mXmlCityCode;
				cityStruct.mXmlCityName = cityNode.getAttribute("name");// 城市名称

				loadCityCardHandler(cityNode.getAttribute("response_handle"));// 加载城市卡处理类
				// Each child element's name attribute keys the texts of its own children, kept in
				// document order; a repeated name replaces the earlier list.
				cityStruct.mExecCmd = new HashMap<String, ArrayList<String>>();
				int cmdCount = cityNode.getChildCount();// 发送指令的个数
				if (cmdCount > 0) {
					for (int j = 0; j < cmdCount; j++) {
						ConfigElement element = cityNode.getChild(j);
						String cmd_key = element.getAttribute("name");// 指令名称
						int itemCount = element.getChildCount();// 发送指令的条目
						ArrayList<String> cmdList = new ArrayList<String>();
						for (int k = 0; k < itemCount; k++) {
							cmdList.add(element.getChild(k).getText());// cmd具体指令值
						}
						cityStruct.mExecCmd.put(cmd_key, cmdList);
					}
				}
				return;// 找到后停止
			}
		}
	}

	/**
	 * 加载城市卡处理类
	 * 
	 * @param clzzName
	 */
	private void loadCityCardHandler(String clzzName) {
		// The named class must be a BaseCityCard with an accessible no-argument constructor; any
		// failure is logged and cityCard is left unchanged.
		if (classLoader != null && clzzName != null) {
			try {
				Class<?> cls = classLoader.loadClass(clzzName);
				cityCard = (BaseCityCard) cls.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				TsmLog.logError("initClzzLoaderHandler Exception");
			}
		}
	}

	@Override
	public boolean isNfcCardIcTag() {
		return tag != null;
	}

	@Override
	public boolean isReady() {
		return isFindValidCityCode;
	}

	@Override
	public byte[] executeCommand(String cmd) {
		// Returns null when there is no tag, when the command is empty, or when sending threw. For
		// a non-IsoDep tag with no handler loaded, nothing is sent and the response is null as
		// well.
		synchronized (NfcCardFactory.class) {
			if (tag != null) {
				TransceiveResult result = executeCommands(tag, cmd, null, null);
				if (result != null) {
					return result.response;
				}
			}
			return null;
		}
	}

	@Override
	public void resetBasicTag() {
		tag = null;
	}

	/**
	 * The order matters: the old tag is closed, a new one is opened, a city and its handler are
	 * chosen, and only then can applyProtocol hand the handler an adapter and the tag be
	 * connected.
	 */
	@Override
	public void initNfcCard(Intent intent, String standard,
			CardStateListener listener) {
		Parcelable p = intent
				.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		callback = listener;
		// The previous tag, of whichever technology, is closed first.
		if (tag != null) {
			try {
				((TagTechnology) tag).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		tag = null;
		cityStruct = null;
		if (p != null) {
			// openTag returns null for a tag with none of the six technologies; later calls then
			// send nothing, and icFlag is still set.
			tag = openTag(p);
			if (callback != null)
				callback.onDetectResult(true);
			if (standard != null) {
				isFindValidCityCode = true;
				// cityStruct was cleared a few lines up, so this goes on to select the city whose
				// code list contains the standard string.
				if (cityStruct == null || cityStruct.mXmlCityCode == null
						|| !cityStruct.mXmlCityCode.equals(standard)) {
					selectCity(standard);
				}
			} else {
				// readCityCode sends APDUs through executeCommand before this tag's city is
				// chosen, so any handler still loaded from an earlier tag sees those responses.
				String citycode = readCityCode();
				TsmLog.logDebug("initNFCCard citycode = " + citycode);
				if (citycode == null) {
					// The fallback code selects a city only if some code list in the configuration
					// contains this literal.
					citycode = "000000";// 如果读不到城市码，使用默认城市码
					isFindValidCityCode = false;// 标志为为无效卡
				} else {
					isFindValidCityCode = true;
				}
				selectCity(citycode);
			}
			applyProtocol();// 如果条件满足，进行公交通用设置
			// With every argument null, executeCommands only connects the tag and sends nothing.
			executeCommands(tag, null, null, null);// 连接卡片
			icFlag = true;
		}
		TsmLog.logDebug("initNFCCard:Parcelable p = " + p);
	}

	// 读取城市码
	private String readCityCode() {
		// Works in two phases. In the first, each child of excu_file is a group of commands, and
		// the first group whose responses all end in "9000" lets the search go on; a group with no
		// commands counts as matched. In the second, the first excu_code command whose response
		// ends in "9000" gives the city code, for example "0012349000" gives "001234".
		if (mXmlCityCodeNode != null) {
			ConfigElement apduFileNode = mXmlCityCodeNode
					.findNode("city_code.excu_file");// 发送指令
			boolean match = false;
			// 先读取apdu_file
			if (apduFileNode != null) {
				int count = apduFileNode.getChildCount();
				for (int i = 0; i < count; i++) {
					ConfigElement child = apduFileNode.getChild(
							i);
					if (child != null) {
						int child_count = child.getChildCount();
						boolean allAnswered = true;// 依次发送指令，都返回9000则为true
						for (int j = 0; j < child_count; j++) {
							String cmd = child.getChild(
									j).getText();
							String response = HexUtil.toHexString(executeCommand(cmd));
							TsmLog.logDebug("excu---apduFile---" + cmd + " - response---" + response);
							if (response == null || !response.endsWith("9000")) {
								allAnswered = false;
								break;
							}
						}
						if (allAnswered) {
							match = true;
							break;
						}
					}
				}
			}
			if (match) {
				apduFileNode = mXmlCityCodeNode.findNode("city_code.excu_code");// 读取城市码指令
				if (apduFileNode != null) {
					int count = apduFileNode.getChildCount();
					for (int i = 0; i < count; i++) {
						ConfigElement child = apduFileNode.getChild(i);
						if (child != null) {
							int child_count = child.getChildCount();
							for (int j = 0; j < child_count; j++) {
								String cmd = child.getChild(
										j).getText();
								String response = HexUtil.toHexString(executeCommand(cmd));
								TsmLog.logDebug("excu---apduCode---" + cmd + " - response---" + response);
								if (response != null && response.endsWith("9000")) {
									return stripStatusWord(response);
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Expects at least four characters; its only caller passes strings already known to end in
	 * "9000".
	 */
	private String stripStatusWord(String raw) {
		return raw.substring(0, raw.length() - 4);
	}

	@Override
	public boolean checkIcFlag() {
		return icFlag;
	}

	/**
	 * The background callback runs even when no city was selected. For each key the handler names,
	 * the matching list is sent; a key missing from the map just reconnects the tag. A list stops
	 * at the first response the handler rejects, but later keys still run.
	 */
	@Override
	public void executeXmlCommands() {
		if (cityCard != null) {
			cityCard.responseForegroud();
		}
		if (cityStruct != null && cityCard != null) {
			List<String> cmdlist = cityCard.excutXMLSelectedCmd();// 收集前台交易步骤所需要用到的指令
			if (cmdlist != null) {
				for (String key : cmdlist) {
					TsmLog.logDebug("excuXmlCmd key = " + key);
					ArrayList<String> cmd = cityStruct.mExecCmd.get(key);
					executeCommands(tag, null, key, cmd);
				}
			} else {
				TsmLog.logDebug("excuXmlCmd key is null");
			}
		}
		if (cityCard != null) {
			cityCard.responseBackgroud();
		}
	}

	@Override
	public void setCityCard(BaseCityCard card) {
		cityCard = card;
	}

	@Override
	public BaseCityCard getCityCard() {
		return cityCard;
	}

	@Override
	public CityStruct getCityStruct() {
		return cityStruct;
	}

	@Override
	public void setCommonStandard(String standard) {
		this.standard = standard;
	}

	@Override
	public void onDestroy() {
		cityCard = null;
		tag = null;
		// Clearing the singleton makes the next getInstance build a new factory and parse the
		// configuration again.
		instance = null;
	}

	// 公交通用技术标准，城市码判断是否支持哪种标准交易，用于区分城市市民卡
	private void applyProtocol() {
		if (standard == null)
			return;
		// Only the PBOC standard on an IsoDep tag builds an adapter; the other standards do
		// nothing here.
		if (standard.equals(NFCCardManager.STANDARD_PBOC) && tag instanceof IsoDep) {
			PbocAdapter adapter = new PbocAdapter(new Iso7816Tag(
					(IsoDep) tag));
			// Handed on only when a city handler was loaded.
			if (cityCard != null)
				cityCard.commonStandard(adapter);
		} else if (standard.equals(NFCCardManager.STANDARD_OCTO)
				|| standard.equals(NFCCardManager.STANDARD_VICINTY)) {

		}
	}

	/**
	 * 卡片类型
	 * 
	 * @param p
	 */
	private Object openTag(Parcelable p) {
		// The check order decides which technology is used when a tag offers several, so a tag
		// that offers both IsoDep and NfcA is handled as IsoDep.
		Tag tag = (Tag) p;
		IsoDep isodep = IsoDep.get(tag);
		if (isodep != null) {
			return isodep;
		}
		NfcV nfcv = NfcV.get(tag);
		if (nfcv != null) {
			return nfcv;
		}
		NfcF nfcf = NfcF.get(tag);
		if (nfcf != null) {
			return nfcf;
		}
		NfcA nfca = NfcA.get(tag);
		if (nfca != null) {
			return nfca;
		}
		NfcB nfcb = NfcB.get(tag);
		if (nfcb != null) {
			return nfcb;
		}
		MifareClassic mifare = MifareClassic.get(tag);
		if (mifare != null) {
			return mifare;
		}
		return null;
	}

	/**
	 * 执行命令
	 * 
	 * @param tag
	 * @param cmd
	 *            执行交易命令
	 * @param key
	 *            模板指令回调
	 * @param cmds
	 *            发送的命令
	 * @return
	 */
	private TransceiveResult executeCommands(Object tag, String cmd, String key,
			ArrayList<String> cmds) {
		// For each technology the tag is connected, each list command is sent until the handler
		// rejects one, and then the single cmd is sent. Any exception notifies the listener with
		// false, drops this.tag, and returns null.
		TransceiveResult result = null;
		try {
			if (tag instanceof IsoDep) {
				IsoDep isodep = (IsoDep) tag;
				Iso7816Tag isotag = new Iso7816Tag(isodep);
				isotag.connect();
				TsmLog.logDebug("Iso7816.Tag : connect ");
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveIso7816(isotag, s, key);
						if (!result.success)
							break;
					}
				}
				// The list's last result is discarded, so the value returned reflects only the
				// single cmd, or null when there is none.
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveIso7816(isotag, cmd, key);
				}
			} else if (tag instanceof NfcV) {
				NfcV nfcv = (NfcV) tag;
				nfcv.connect();
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveNfcV(nfcv, s, key);
						if (!result.success)
							break;
					}
				}
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveNfcV(nfcv, cmd, key);
				}
			} else if (tag instanceof NfcF) {
				NfcF nfcf = (NfcF) tag;
				nfcf.connect();
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveNfcF(nfcf, s, key);
						if (!result.success)
							break;
					}
				}
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveNfcF(nfcf, cmd, key);
				}
			} else if (tag instanceof NfcA) {
				NfcA nfca = (NfcA) tag;
				nfca.connect();
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveNfcA(nfca, s, key);
						if (!result.success)
							break;
					}
				}
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveNfcA(nfca, cmd, key);
				}
			} else if (tag instanceof NfcB) {
				NfcB nfcb = (NfcB) tag;
				nfcb.connect();
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveNfcB(nfcb, s, key);
						if (!result.success)
							break;
					}
				}
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveNfcB(nfcb, cmd, key);
				}
			} else if (tag instanceof MifareClassic) {
				MifareClassic mifare = (MifareClassic) tag;
				mifare.connect();
				if (cmds != null && cmds.size() > 0) {
					for (String s : cmds) {
						result = transceiveMifare(mifare, s, key);
						if (!result.success)
							break;
					}
				}
				result = null;
				if (cmd != null && cmd.length() > 0) {
					result = transceiveMifare(mifare, cmd, key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onDetectResult(false);
			}
			result = null;
			this.tag = null;
			TsmLog.logError("tagConnectTransceive exception : Tag - " + tag);
		}
		return result;
	}

	/**
	 * ISO7816Tag卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveIso7816(Iso7816Tag tag, String cmd,
			String key) {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			// An odd-length or non-hex string makes hexToBytes throw, and executeCommands catches
			// that like a transport failure, dropping the tag.
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			if (cmd_buffer != null) {
				// Unlike the other technologies, an ISO 7816 command is sent even without a
				// handler; success then stays true.
				result.response = tag.transceive(cmd_buffer);
				if (cityCard != null)
					result.success = cityCard.excutCmdResponse(key, cmd,
							result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; Iso7816");
			}
		}
		return result;
	}

	/**
	 * NfcV卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveNfcV(NfcV tag, String cmd, String key)
			throws Exception {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			// Without a handler nothing is sent: the failure is only logged and the result comes
			// back as a success with a null response.
			if (cmd_buffer != null && cityCard != null) {
				result.response = tag.transceive(cmd_buffer);
				result.success = cityCard.excutCmdResponse(key, cmd,
						result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; NfcV");
			}
		}
		return result;
	}

	/**
	 * NfcF卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveNfcF(NfcF tag, String cmd, String key)
			throws Exception {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			// Same rule as for NfcV: the command is sent only when a handler exists to judge the
			// response.
			if (cmd_buffer != null && cityCard != null) {
				result.response = tag.transceive(cmd_buffer);
				result.success = cityCard.excutCmdResponse(key, cmd,
						result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; NfcF");
			}
		}
		return result;
	}

	/**
	 * NfcA卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveNfcA(NfcA tag, String cmd, String key)
			throws Exception {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			// Same rule as for NfcV: the command is sent only when a handler exists to judge the
			// response.
			if (cmd_buffer != null && cityCard != null) {
				result.response = tag.transceive(cmd_buffer);
				result.success = cityCard.excutCmdResponse(key, cmd,
						result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; NfcA");
			}
		}
		return result;
	}

	/**
	 * NfcB卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveNfcB(NfcB tag, String cmd, String key)
			throws Exception {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			// Same rule as for NfcV: the command is sent only when a handler exists to judge the
			// response.
			if (cmd_buffer != null && cityCard != null) {
				result.response = tag.transceive(cmd_buffer);
				result.success = cityCard.excutCmdResponse(key, cmd,
						result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; NfcB");
			}
		}
		return result;
	}

	/**
	 * MifareClassic卡片数据处理
	 * 
	 * @param tag
	 * @param cmd
	 * @param key
	 * @return
	 */
	private TransceiveResult transceiveMifare(MifareClassic tag, String cmd,
			String key) throws Exception {
		TransceiveResult result = new TransceiveResult();
		if (cmd != null && cmd.length() > 0) {
			byte[] cmd_buffer = HexUtil.hexToBytes(cmd);
			// Same rule as for NfcV: the command is sent only when a handler exists to judge the
			// response.
			if (cmd_buffer != null && cityCard != null) {
				result.response = tag.transceive(cmd_buffer);
				result.success = cityCard.excutCmdResponse(key, cmd,
						result.response);
			} else {
				TsmLog.logError("excutive cmd failed of exception ; Mifare");
			}
		}
		return result;
	}
}
