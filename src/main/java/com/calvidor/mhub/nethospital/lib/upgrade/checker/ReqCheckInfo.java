/*
 * Builds the body of an upgrade-check request: a Request element with protocol constants and one
 * Business element describing the installed business. toBytes serializes it with an XmlSerializer
 * into a StringWriter. It then passes the text through UpgradeTcpUtil.getPackageXml and encodes
 * the result with UpgradeConsts.CHARSET_NAME. getBusinessCode reads a per-subbiz configuration
 * value through the Context and appends it to the id when it is not blank. The context and
 * business values are fixed at construction, so one instance can build requests for several
 * subbizCode values.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.checker;

import android.content.Context;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeTcpUtil;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 升级检查请求(包类型3, 发往升级检查服务器)的数据部分<br>
 * GBK编码的XML, 不带XML声明, 例如(实际输出没有换行与缩进):
 * <pre>
 * &lt;Request protocolName="产品升级通用协议" protocolType="XYS003" cmd="UpgradeRequest" clientType="2"&gt;
 *   &lt;Business id="10" code="10-PRJ001" name="远程健康监护平台" version="1.0.0.1" deviceType="0" subbizCode="103" /&gt;
 * &lt;/Request&gt;
 * </pre>
 * <ul>
 * <li>id: 业务编号(0 网络医院, 10 远程健康监护平台, 10000 支付插件)</li>
 * <li>code: 补充编码后的业务编码: id + "-" + 子业务subbizCode对应的配置值
 * (NethospitalUtil.getUrl(context, subbizCode), 103为医院项目编码); 配置值为空时就是id</li>
 * <li>name、version: 业务名称与当前安装的版本; deviceType: 设备类型(0 手机)</li>
 * </ul>
 * 回应见{@link ResCheckInfo}。
 */
public class ReqCheckInfo {

    private static final String TAG = LogConsts.TAG_PREFIX + ReqCheckInfo.class.getSimpleName();

    /**
     * May be null. In that case getBusinessCode skips the configuration lookup, and the code
     * attribute is just the id.
     */
    private Context mContext;

    /** 业务(子系统)编号 */
    private int mSystemId;

    /** 业务(子系统)名称 */
    private String mBusName;

    /** 当前版本 */
    private String mVersion;

    /**
     * constructor with initialization parameters
     * 
     * @param context 上下文, 用于读取子业务的配置值
     * @param systemId 业务(子系统)编号
     * @param busName 业务(子系统)名称
     * @param version 当前版本
     */
    public ReqCheckInfo(Context context, int systemId, String busName, String version) {
        mContext = context;
        mSystemId = systemId;
        mBusName = busName;
        mVersion = version;
    }

    /**
     * 转换成字节数组
     * 
     * @param subbizCode 子业务编码(102 网络医院, 103 插件: 按医院项目编码检查)
     * @return 发送的字节数组, 不为null
     */
    public byte[] toBytes(int subbizCode) {
        // Any failure while serializing or encoding is logged and turned into an empty array
        // rather than thrown. Callers must treat a zero-length result as a failed build.
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument(UpgradeConsts.XML_CHARSET_NAME, null);

            serializer.startTag(null, "Request");
            serializer.attribute(null, "protocolName", UpgradeConsts.CHECK_PROTOCOL_NAME);
            serializer.attribute(null, "protocolType", UpgradeConsts.CHECK_REQ_PROTOCOL_TYPE);
            serializer.attribute(null, "cmd", UpgradeConsts.CHECK_REQ_PROTOCOL_CMD);
            serializer.attribute(null, "clientType", UpgradeConsts.UPGRADE_CLIENT_TYPE);

            serializer.startTag(null, "Business");
            serializer.attribute(null, "id", String.valueOf(mSystemId));
            serializer.attribute(null, "code", getBusinessCode(subbizCode));
            // Null name and version are written as empty strings, so both attributes are always
            // present.
            serializer.attribute(null, "name", mBusName == null ? "" : mBusName);
            serializer.attribute(null, "version", mVersion == null ? "" : mVersion);
            // deviceType is always the phone constant, whatever the constructor was given.
            serializer.attribute(null, "deviceType", String.valueOf(NethospitalConsts.DEVICE_PHONE));
            serializer.attribute(null, "subbizCode", String.valueOf(subbizCode));
            serializer.endTag(null, "Business");

            serializer.endTag(null, "Request");
            serializer.endDocument();

            // The string returned by getPackageXml, not the raw writer text, is what gets encoded
            // and sent.
            String xmlStr = UpgradeTcpUtil.getPackageXml(writer.toString());
            // An unsupported charset name throws here and falls into the catch below.
            return xmlStr.getBytes(UpgradeConsts.CHARSET_NAME);
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to get bytes.", e);
            return new byte[0];
        }
    }

    /**
     * 补充编码后的业务编码: 业务编号-子业务配置值
     */
    private String getBusinessCode(int subbizCode) {
        // Example: systemId 10 with a configured value " PRJ001 " gives "10", the separator, then
        // "PRJ001". A null or blank value, or a failing lookup, gives just "10".
        String supplement = null;
        if (mContext != null) {
            try {
                // Lookup exceptions are only logged as warnings, so a bad configuration falls back
                // to the bare id instead of aborting the request.
                supplement = NethospitalUtil.getUrl(mContext, subbizCode);
            } catch (Exception e) {
                Logcat.w(TAG, e);
            }
        }
        if (supplement == null || supplement.trim().length() == 0) {
            return String.valueOf(mSystemId);
        }
        return mSystemId + UpgradeConsts.BUSINESS_CODE_SEPARATOR + supplement.trim();
    }
}
