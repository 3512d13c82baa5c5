/*
 * Reads the reply to a task-file query and copies each returned file's details into the matching
 * requested UpgradeEntity. parse builds a map from lower-cased Task id to the first File inside
 * that Task. parseFile validates each File's id, size and md5, and getLocalName derives a local
 * base name limited to a small character set. The constructor then looks up each requested entity
 * by its lower-cased guid and fills in file id, size, md5, url and a path under updateDirPath.
 * Entities are changed in place and also collected, so callers holding the same objects see the
 * new values.
 */
package com.calvidor.mhub.nethospital.lib.upgrade.downloader;

import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeConsts;
import com.calvidor.mhub.nethospital.lib.upgrade.UpgradeEntity;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 响应获取升级文件信息(GetTask)命令回应的数据<br>
 * 请求见{@link ReqDownloadTaskInfo}: &lt;Request cmdType="3" desc="GetFile"&gt;&lt;Task id="{Guid}" terminal_type="200" /&gt;&lt;/Request&gt;<br>
 * 回应为GBK编码的XML(可带XML声明), 每个Task一个File, 例如:
 * <pre>
 * &lt;Response cmdType="4" desc="FileList"&gt;
 *   &lt;Task id="{Guid}"&gt;
 *     &lt;File id="1001" name="NetHospital_2.1.6" size="1234567" md5="0123456789abcdef0123456789abcdef" url="http://127.0.0.1:8080/x.apk" /&gt;
 *   &lt;/Task&gt;
 * &lt;/Response&gt;
 * </pre>
 * <ul>
 * <li>根元素Response的desc必须为"FileList", cmdType不检查</li>
 * <li>Task的id与请求的Guid对应(不分大小写); 没有File的Task、未请求的Task被忽略</li>
 * <li>File: id为十进制整数(GetPackage中的文件ID), size为文件字节数(1 ~ 2^31-1), md5为32位十六进制,
 * url、name可省略; 本地文件为 下载目录/{name}_{id}.apk(name去掉路径与末尾的.apk, 字母、数字、'.'、'-'、'_'以外的字符换成'_')</li>
 * </ul>
 * 解析成功时, 对应的请求升级信息被就地填入FileId、FileSize、MD5、Url、FilePath;
 * 数据为空、XML错误或File的属性不符合以上要求时构造函数抛出异常。
 */
public class ResDownloadTaskInfo {

    /** 回应中与请求对应的升级信息(即被填入文件信息的请求升级信息) */
    private List<UpgradeEntity> mUpgradeInfo = new ArrayList<UpgradeEntity>();

    /**
     * 解析回应数据, 填入请求的升级信息
     * 
     * @param data 回应包的数据部分
     * @param reqUpgradeInfos 请求的升级信息
     * @param updateDirPath 升级文件的下载目录
     * @throws IOException 数据为空或无法解码
     * @throws XmlPullParserException XML错误或内容不符合协议
     */
    public ResDownloadTaskInfo(byte[] data, List<UpgradeEntity> reqUpgradeInfos, String updateDirPath)
            throws IOException, XmlPullParserException {
        if (data == null || data.length == 0) {
            throw new IOException("respond data is empty.");
        }
        // Parsing runs before the null check on reqUpgradeInfos, so a malformed reply throws even
        // when there is nothing to fill.
        Map<String, FileInfo> files = parse(new String(data, UpgradeConsts.CHARSET_NAME));

        if (reqUpgradeInfos == null) {
            return;
        }
        // Entities with no guid, or with no matching Task, are skipped unchanged and left out of
        // the result. A result shorter than the request is how a caller learns of missing files.
        for (UpgradeEntity upgradeInfo : reqUpgradeInfos) {
            if (upgradeInfo == null || upgradeInfo.getGuid() == null) {
                continue;
            }
            // Task ids are trimmed and lower-cased when stored, and the guid is lower-cased here,
            // so matching ignores case.
            FileInfo file = files.get(upgradeInfo.getGuid().toLowerCase());
            if (file == null) {
                continue;
            }
            upgradeInfo.setFileId(file.id);
            upgradeInfo.setFileSize(file.size);
            upgradeInfo.setMD5(file.md5);
            upgradeInfo.setUrl(file.url);
            // Example: updateDirPath "/sdcard/up" and localName "NetHospital_2.1.6_1001" give
            // "/sdcard/up/NetHospital_2.1.6_1001" followed by the package suffix.
            upgradeInfo.setFilePath(updateDirPath + File.separator + file.localName
                    + UpgradeConsts.UPGRADE_SUB_SYSTEM_FILE_SUFFIX);
            mUpgradeInfo.add(upgradeInfo);
        }
    }

    /**
     * 获取回应中与请求对应的升级信息
     * 
     * @return 升级信息列表, 个数少于请求时表示有的文件没有取到
     */
    public List<UpgradeEntity> getUpgradeInfo() {
        return mUpgradeInfo;
    }

    /** 回应中一个文件的信息 */
    private static class FileInfo {
        /**
         * id holds the normalized decimal form from parseFile. size is a long, but parseFile
         * limits it to 1..Integer.MAX_VALUE.
         */
        String id;
        long size;
        String md5;
        String url;
        String localName;
    }

    /**
     * 解析回应的XML
     * 
     * @return 以小写的Task id为Key的文件信息
     */
    private static Map<String, FileInfo> parse(String xml) throws IOException, XmlPullParserException {
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Response");
        String desc = parser.getAttributeValue(null, "desc");
        if (!UpgradeConsts.DOWNLOAD_RES_TASK_DESC.equalsIgnoreCase(desc)) {
            throw new XmlPullParserException("unexpected response, desc: " + desc);
        }

        // taskId tracks the Task open at depth 2 and is cleared at any depth-2 end tag. A File
        // that is outside a Task, or at another depth, is never recorded.
        String taskId = null;
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getDepth() == 2 && "Task".equals(parser.getName())) {
                    taskId = parser.getAttributeValue(null, "id");
                } else if (parser.getDepth() == 3 && "File".equals(parser.getName()) && taskId != null) {
                    String key = taskId.trim().toLowerCase();
                    FileInfo file = parseFile(parser);
                    // Only the first File per Task id is kept, including across repeated Task ids.
                    // Later Files still go through parseFile, so one invalid later File fails the
                    // whole parse.
                    if (!files.containsKey(key)) {
                        files.put(key, file);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == 2) {
                taskId = null;
            }
        }
        return files;
    }

    private static FileInfo parseFile(XmlPullParser parser) throws XmlPullParserException {
        FileInfo file = new FileInfo();

        String id = parser.getAttributeValue(null, "id");
        try {
            // 规范成String.valueOf(int)的形式, 与GetPackage回应中的文件ID比较
            file.id = String.valueOf(Integer.parseInt(id == null ? "" : id.trim()));
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("file id is not an integer: " + id, parser, e);
        }

        String size = parser.getAttributeValue(null, "size");
        try {
            file.size = Long.parseLong(size == null ? "" : size.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("file size is not an integer: " + size, parser, e);
        }
        // Zero, negative values and values above 2147483647 are rejected, even though
        // Long.parseLong accepted them.
        if (file.size <= 0 || file.size > Integer.MAX_VALUE) {
            throw new XmlPullParserException("file size is invalid: " + size, parser, null);
        }

        String md5 = parser.getAttributeValue(null, "md5");
        // After trimming, the value must be exactly 32 hex digits in either case. The letter case
        // is kept in the stored value.
        if (md5 == null || !md5.trim().matches("[0-9a-fA-F]{32}")) {
            throw new XmlPullParserException("file md5 is invalid: " + md5, parser, null);
        }
        file.md5 = md5.trim();

        String url = parser.getAttributeValue(null, "url");
        // A missing url is stored as an empty string, not null.
        file.url = url == null ? "" : url.trim();

        // The normalized id follows the last '_' of the name. Distinct file ids therefore always
        // give distinct local names.
        file.localName = getLocalName(parser.getAttributeValue(null, "name"), file.id);
        return file;
    }

    /**
     * 本地文件名(不含扩展名): 去掉路径后只保留字母、数字、'.'、'-'、'_'(其他字符换成'_'), 再加上文件ID,
     * 保证在下载目录内, 且不同的文件不会续写到同一个本地文件
     */
    private static String getLocalName(String name, String fileId) {
        // Example: name "a/b\Net Hospital v2" with id "1001" becomes "Net Hospital v2", then
        // "Net_Hospital_v2_1001".
        String base = name == null ? "" : name.trim();
        // 只取最后一段(去掉路径)
        base = base.substring(Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')) + 1);
        String suffix = UpgradeConsts.UPGRADE_SUB_SYSTEM_FILE_SUFFIX;
        if (base.toLowerCase().endsWith(suffix)) {
            base = base.substring(0, base.length() - suffix.length());
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // A '.' is kept only once something has been appended, so a leading dot becomes '_'.
            // Character.isLetterOrDigit also accepts non-ASCII letters such as Chinese characters.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || (c == '.' && sb.length() > 0)) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        // A name that is null, blank, only a path or only the suffix becomes "upgrade", giving
        // e.g. "upgrade_1001".
        if (sb.length() == 0) {
            sb.append("upgrade");
        }
        return sb.append('_').append(fileId).toString();
    }
}
