/*
 * Parses the upgrade-check server's reply into a list of UpgradeEntity objects. The constructor
 * decodes the bytes with UpgradeConsts.CHARSET_NAME and calls parse. parse checks the Response
 * root's protocolType and cmd, then hands every depth-2 Upgrade element to parseUpgrade.
 * parseUpgrade reads that element's attributes, then walks only its direct children for Desc text
 * and Constraint rows. requireText and parseInt enforce the attribute rules, turning bad values
 * into XmlPullParserException. Construction therefore either yields a fully parsed list or throws.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.checker;

import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConstraint;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;
import com.calvidor.mhub.nethospital.lib.utils.NethospitalConsts;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 升级检查服务器对升级检查请求({@link ReqCheckInfo})的回应<br>
 * 数据部分为GBK编码的XML(可带XML声明), 例如:
 * <pre>
 * &lt;Response protocolName="产品升级通用协议" protocolType="XYS004" cmd="UpgradeRespose"&gt;
 *   &lt;Upgrade businessType="0" deviceType="0" guid="6F9619FF-8B86-D011-B42D-00C04FC964FF" version="2.1.6"&gt;
 *     &lt;Desc&gt;升级说明&lt;/Desc&gt;
 *     &lt;Constraint parentId="0" parentMinVersion="2.0" parentMaxVersion="2.1.5"
 *                 childId="0" childMinVersion="" childMaxVersion="" /&gt;
 *   &lt;/Upgrade&gt;
 * &lt;/Response&gt;
 * </pre>
 * <ul>
 * <li>根元素Response的protocolType必须为"XYS004", cmd必须为"UpgradeRespose"(不分大小写)</li>
 * <li>每个有新版本的包一个Upgrade元素(没有新版本时没有Upgrade元素): guid(下载时的Task id)、
 * version不能为空, businessType为整数, deviceType可省略(默认0); Desc与Constraint可省略,
 * Constraint的parentId、childId为整数, 版本属性可省略</li>
 * <li>未知的元素与属性被忽略</li>
 * </ul>
 * 数据为空、XML错误或不符合以上要求时构造函数抛出异常。
 */
public class ResCheckInfo {

    /** 回应中的升级包 */
    private List<UpgradeEntity> mUpgradeInfo = new ArrayList<UpgradeEntity>();

    /**
     * 解析回应数据
     * 
     * @param data 回应包的数据部分
     * @throws IOException 数据为空或无法解码
     * @throws XmlPullParserException XML错误或内容不符合协议
     */
    public ResCheckInfo(byte[] data) throws IOException, XmlPullParserException {
        // Null and empty data are rejected with IOException before any decoding.
        // XmlPullParserException is kept for content errors.
        if (data == null || data.length == 0) {
            throw new IOException("respond data is empty.");
        }
        // An unknown charset name surfaces as UnsupportedEncodingException, which is an
        // IOException.
        parse(new String(data, UpgradeConsts.CHARSET_NAME));
    }

    /**
     * 获取回应中的升级包
     * 
     * @return 升级包列表, 没有新版本时为空列表
     */
    public List<UpgradeEntity> getUpgradeInfo() {
        // Returns the internal list itself, so changes made by a caller affect this instance.
        return mUpgradeInfo;
    }

    private void parse(String xml) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));

        // nextTag moves past the document start and any whitespace to the first tag, and throws if
        // something else comes first. require then insists that tag is a Response start tag in any
        // namespace.
        int eventType = parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Response");
        String protocolType = parser.getAttributeValue(null, "protocolType");
        String cmd = parser.getAttributeValue(null, "cmd");
        // A missing attribute reads as null, and equalsIgnoreCase(null) is false. A reply without
        // protocolType or cmd is therefore rejected like one with wrong values.
        if (!UpgradeConsts.CHECK_RES_PROTOCOL_TYPE.equalsIgnoreCase(protocolType)
                || !UpgradeConsts.CHECK_RES_PROTOCOL_CMD.equalsIgnoreCase(cmd)) {
            throw new XmlPullParserException("unexpected response, protocolType: " + protocolType + ", cmd: " + cmd);
        }

        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // The depth check keeps only Upgrade elements directly under Response.
                // parseUpgrade consumes input up to the matching end tag, so this loop never sees
                // that element's children.
                if ("Upgrade".equals(parser.getName()) && parser.getDepth() == 2) {
                    mUpgradeInfo.add(parseUpgrade(parser));
                }
            }
        }
    }

    private UpgradeEntity parseUpgrade(XmlPullParser parser) throws IOException, XmlPullParserException {
        UpgradeEntity upgradeInfo = new UpgradeEntity();
        // businessType has no default, so a missing or non-integer value throws. deviceType falls
        // back to DEVICE_PHONE when missing or blank, but still throws if present and not numeric.
        upgradeInfo.setBusinessType(parseInt(parser, "businessType", null));
        upgradeInfo.setDeviceType(parseInt(parser, "deviceType", NethospitalConsts.DEVICE_PHONE));
        upgradeInfo.setGuid(requireText(parser, "guid"));
        upgradeInfo.setVersion(requireText(parser, "version"));
        // Desc starts as "" so an Upgrade without a Desc child never carries null. A later Desc
        // overwrites it.
        upgradeInfo.setDesc("");

        List<UpgradeConstraint> constraints = new ArrayList<UpgradeConstraint>();
        // depth is the Upgrade element's own depth. Its end tag is reported at that same depth and
        // stops the loop, and only start tags at depth + 1 count as direct children. Example:
        // Response is depth 1, Upgrade 2, Desc and Constraint 3.
        int depth = parser.getDepth();
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (eventType != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                continue;
            }
            if ("Desc".equals(parser.getName())) {
                // nextText returns the element's text and leaves the parser on Desc's end tag at
                // depth 3, which the loop then skips. It throws if Desc contains child elements.
                upgradeInfo.setDesc(parser.nextText());
            } else if ("Constraint".equals(parser.getName())) {
                UpgradeConstraint constraint = new UpgradeConstraint();
                // parentId and childId are required integers. The four version attributes are
                // stored as-is and stay null when absent.
                constraint.setParentId(parseInt(parser, "parentId", null));
                constraint.setParentMinVersion(parser.getAttributeValue(null, "parentMinVersion"));
                constraint.setParentMaxVersion(parser.getAttributeValue(null, "parentMaxVersion"));
                constraint.setChildId(parseInt(parser, "childId", null));
                constraint.setChildMinVersion(parser.getAttributeValue(null, "childMinVersion"));
                constraint.setChildMaxVersion(parser.getAttributeValue(null, "childMaxVersion"));
                constraints.add(constraint);
            }
        }
        // An Upgrade without Constraint children is given an empty list.
        upgradeInfo.setConstraints(constraints);
        return upgradeInfo;
    }

    /**
     * Returns the trimmed value. Absent or whitespace-only attributes throw, and the exception
     * message carries the parser's position.
     */
    private static String requireText(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.trim().length() == 0) {
            throw new XmlPullParserException("attribute " + name + " is missing", parser, null);
        }
        return value.trim();
    }

    /**
     * Examples: " 7 " gives 7; a blank value with default 0 gives 0; a blank value with a null
     * default throws; "7a" throws whatever the default, wrapping the NumberFormatException.
     */
    private static int parseInt(XmlPullParser parser, String name, Integer defaultValue)
            throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.trim().length() == 0) {
            if (defaultValue != null) {
                return defaultValue;
            }
            throw new XmlPullParserException("attribute " + name + " is missing", parser, null);
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("attribute " + name + " is not an integer: " + value, parser, e);
        }
    }
}
