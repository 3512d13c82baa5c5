/*
 * Stand-in for: the upgrade check server (the address of config key 100, handed out by the 20007 reply), a remote
 * TCP server that cannot be had here. Frames as in lib/upgrade/checker. Login (type 1): the data must be GBK
 * "SXYS.WRU"; the reply is "SXYS.SRV" plus one NUL byte, which the client drops. Check (type 3, after login): an
 * XML Request (protocolType XYS003, cmd UpgradeRequest) naming the business id and its current version, as
 * checker/ReqCheckInfo writes it; the reply is a Response (protocolType XYS004, cmd UpgradeRespose) holding one
 * Upgrade element when the catalogue has a newer release of that business, none otherwise.
 */
package stubs.upgrade;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UpgradeCheckServer extends FrameServer {
    private final UpgradeCatalogue catalogue;

    public UpgradeCheckServer(UpgradeCatalogue catalogue) {
        super("UpgradeCheckServer");
        this.catalogue = catalogue;
    }

    @Override
    byte[] answer(Session session, int type, byte[] data) throws Exception {
        if (type == 1 && "SXYS.WRU".equals(new String(data, GBK))) {
            session.loggedIn = true;
            return "SXYS.SRV\0".getBytes(GBK);
        }
        if (type == 3 && session.loggedIn) {
            return check(data);
        }
        return null;
    }

    private byte[] check(byte[] data) throws Exception {
        Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(new String(data, GBK)))).getDocumentElement();
        if (!"XYS003".equals(request.getAttribute("protocolType"))
                || !"UpgradeRequest".equals(request.getAttribute("cmd"))) {
            return null;
        }
        Element business = (Element) request.getElementsByTagName("Business").item(0);
        UpgradeCatalogue.Release release = catalogue.newerThan(Integer.parseInt(business.getAttribute("id")),
                business.getAttribute("version"));
        StringBuilder reply = new StringBuilder(
                "<Response protocolName=\"产品升级通用协议\" protocolType=\"XYS004\" cmd=\"UpgradeRespose\">");
        if (release != null) {
            reply.append("<Upgrade businessType=\"").append(release.busCode).append("\" deviceType=\"0\" guid=\"")
                    .append(xml(release.guid)).append("\" version=\"").append(xml(release.version))
                    .append("\"><Desc>").append(xml(release.desc)).append("</Desc></Upgrade>");
        }
        return reply.append("</Response>").toString().getBytes(GBK);
    }
}
