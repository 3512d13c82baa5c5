/*
 * Stand-in for: the upgrade download server (the address of config key 101, handed out by the 20007 reply), a
 * remote TCP server that cannot be had here. Frames as in lib/upgrade/downloader. Login (type 1): the data is
 * "SXYS.SRV" RC4-encrypted with the client's key string "<RC4_ENCRYPT_KEY>"; the reply is "SXYS.WRU" encrypted
 * with "<RC4_DECRYPT_KEY>", the string the client decrypts with (both as lib/upgrade/downloader/Downloader has
 * them). After login, GetTask (type 3): a GBK XML Request desc="GetFile" with Task ids (the catalogue's guids);
 * the reply is a Response desc="FileList" with one File (id, name, size, md5) per known Task. GetPackage (type 5):
 * file id, offset and length (int32 little-endian each); the reply is file id, offset, length, error code, end flag
 * and the bytes from offset (error code 1 and a GBK message for an unknown file or an offset past its end).
 */
package stubs.upgrade;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.calvidor.mhub.nethospital.lib.utils.RC4;

public class UpgradeDownloadServer extends FrameServer {
    private final UpgradeCatalogue catalogue;

    public UpgradeDownloadServer(UpgradeCatalogue catalogue) {
        super("UpgradeDownloadServer");
        this.catalogue = catalogue;
    }

    @Override
    byte[] answer(Session session, int type, byte[] data) throws Exception {
        if (type == 1 && "SXYS.SRV".equals(RC4.decrypt(data, "<RC4_ENCRYPT_KEY>"))) {
            session.loggedIn = true;
            return RC4.encryptToByte("SXYS.WRU", "<RC4_DECRYPT_KEY>");
        }
        if (type == 3 && session.loggedIn) {
            return getTask(data);
        }
        if (type == 5 && session.loggedIn && data.length == 12) {
            ByteBuffer request = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            return getPackage(request.getInt(0), request.getInt(4), request.getInt(8));
        }
        return null;
    }

    private byte[] getTask(byte[] data) throws Exception {
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(new String(data, GBK)))).getDocumentElement();
        if (!"GetFile".equals(request.getAttribute("desc"))) {
            return null;
        }
        StringBuilder reply = new StringBuilder("<Response cmdType=\"4\" desc=\"FileList\">");
        NodeList tasks = request.getElementsByTagName("Task");
        for (int i = 0; i < tasks.getLength(); i++) {
            String id = ((Element) tasks.item(i)).getAttribute("id");
            UpgradeCatalogue.Release release = catalogue.byGuid(id);
            reply.append("<Task id=\"").append(xml(id)).append("\">");
            if (release != null) {
                reply.append("<File id=\"").append(release.fileId).append("\" name=\"").append(xml(release.fileName))
                        .append("\" size=\"").append(release.bytes.length).append("\" md5=\"").append(release.md5)
                        .append("\" />");
            }
            reply.append("</Task>");
        }
        return reply.append("</Response>").toString().getBytes(GBK);
    }

    private byte[] getPackage(int fileId, int offset, int length) {
        UpgradeCatalogue.Release release = catalogue.byFileId(fileId);
        byte[] error = null;
        if (release == null) {
            error = ("没有文件 " + fileId).getBytes(GBK);
        } else if (offset < 0 || offset >= release.bytes.length || length <= 0) {
            error = ("位置错误 " + offset).getBytes(GBK);
        }
        int count = error != null ? 0 : Math.min(length, release.bytes.length - offset);
        ByteBuffer reply = ByteBuffer.allocate(14 + (error != null ? error.length : count))
                .order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(fileId).putInt(offset).putInt(count).put((byte) (error != null ? 1 : 0))
                .put((byte) (error == null && offset + count == release.bytes.length ? 1 : 0));
        reply.put(error != null ? error : Arrays.copyOfRange(release.bytes, offset, offset + count));
        return reply.array();
    }
}
