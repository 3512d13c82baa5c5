/*
 * Serializes the GetTask request as XML: a Request root carrying cmdType 3 and a description, with
 * one Task element per entity holding its guid and terminal type. The text is passed through
 * UpgradeTcpUtil.getPackageXml and then encoded as GBK bytes. Any failure makes toBytes return
 * null, which Package sends as an empty body.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import com.calvidor.mhub.nethospital.lib.log.LogConsts;
import com.calvidor.mhub.nethospital.lib.log.Logcat;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeTcpUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * 请求获取升级文件信息(GetTask)命令的信息
 */
public class ReqDownloadTaskInfo {

    private static final String TAG = LogConsts.TAG_PREFIX + ReqDownloadTaskInfo.class.getSimpleName();

    /** 要请求的升级文件信息 */
    private List<UpgradeEntity> mUpgradeInfo;

    /**
     * constructor with initialization parameters
     * 
     * @param upgradeInfo 要请求的升级文件信息
     */
    public ReqDownloadTaskInfo(List<UpgradeEntity> upgradeInfo) {
        // The list is kept by reference, so toBytes serializes the entities as they are at call
        // time.
        mUpgradeInfo = upgradeInfo;
    }

    /**
     * 转换成字节数组
     * 
     * @return 发送的字节数组
     */
    public byte[] toBytes() {
        byte[] bytes = null;
        StringWriter writer = new StringWriter();
        try {
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            // 设置将序列化内容存放到writer对象中
            serializer.setOutput(writer);
            // 开始填充xml数据
            serializer.startDocument("UTF-8", null);
            // 创建根节点
            serializer.startTag(null, "Request");

            // cmdType 3 matches the package type 3 that Downloader uses for GetTask.
            serializer.attribute(null, "cmdType", String.valueOf(3));
            serializer.attribute(null, "desc", UpgradeConsts.DOWNLOAD_REQ_TASK_DESC);

            // A null list still produces a Request root with no Task children.
            if (mUpgradeInfo != null) {
                for (UpgradeEntity info : mUpgradeInfo) {
                    buildUpgradeEntity(serializer, info);
                }
            }
            // 结束根节点
            serializer.endTag(null, "Request");
            // 结束文档
            serializer.endDocument();
            String xmlStr = writer.toString();
            // The wrapped text, not the raw XML, is what gets encoded and sent.
            xmlStr = UpgradeTcpUtil.getPackageXml(xmlStr);
            bytes = xmlStr.getBytes("GBK");
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to get bytes.", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    Logcat.d(TAG, "", e1);
                }
            }
        }
        return bytes;
    }

    /**
     * Writes one empty Task element per entity, carrying only attributes.
     */
    private void buildUpgradeEntity(XmlSerializer serializer, UpgradeEntity upgradeInfo) throws IOException {
        serializer.startTag(null, "Task");
        serializer.attribute(null, "id", upgradeInfo.getGuid());
        serializer.attribute(null, "terminal_type", String.valueOf(UpgradeConsts.DOWNLOAD_TERMINAL_TYPE));
        serializer.endTag(null, "Task");
    }

}
