/*
 * Stand-in for: the hospital mobile site's rpc services that the web page screen (view/WebviewActivity) calls on
 * <HospitalInfo.MobileSiteUrl>/Services/rpcservice.ashx, a remote server that cannot be had here:
 * 101 (bizCode 20) photo upload {PatientID, PhotoData base64} and 1421 (bizCode 10) net inquiry message
 * {DiagnoseRecordId, PatientId, FileName, ContentType 1 text / 2 image / 3 voice, Content text or base64}.
 * It keeps each patient's photos and each inquiry record's messages in memory and answers {"ErrorCode", "ErrorMsg"}
 * as NethospitalUtil.getConsultation reads it: 0 stored, 1 refused (what was refused is in ErrorMsg).
 * It also publishes the site's plain files of stubs/data/site (a file to download, the payment result page) under
 * the service's GET /files/site/.
 */
package stubs.site;

import static stubs.web.PlatformWebService.body;
import static stubs.web.PlatformWebService.reply;
import static stubs.web.PlatformWebService.result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.calvidor.mhub.nethospital.lib.web.WebPacket;

import stubs.web.PlatformWebService;

public class InquiryHandlers {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] AMR_MAGIC = "#!AMR\n".getBytes(UTF8);

    /** One stored inquiry message; content is the text's UTF-8 bytes or the decoded file. */
    public static class Message {
        public final int patientId;
        public final int contentType;
        public final String fileName;
        public final byte[] content;

        Message(int patientId, int contentType, String fileName, byte[] content) {
            this.patientId = patientId;
            this.contentType = contentType;
            this.fileName = fileName;
            this.content = content;
        }
    }

    private final PlatformWebService service;
    private final File siteData;
    private final File filesRoot;
    private final Map<Integer, List<Message>> records = new HashMap<Integer, List<Message>>();
    private final Map<Integer, List<byte[]>> photos = new HashMap<Integer, List<byte[]>>();

    /**
     * @param siteData folder of the site's plain files
     * @param filesRoot the folder the service serves under GET /files/
     */
    public InquiryHandlers(PlatformWebService service, File siteData, File filesRoot) {
        this.service = service;
        this.siteData = siteData;
        this.filesRoot = filesRoot;
    }

    /** Registers 101 and 1421 on the service and publishes the site's files under /files/site/. */
    public InquiryHandlers install() throws IOException {
        File site = new File(filesRoot, "site");
        site.mkdirs();
        for (File f : siteData.listFiles()) {
            Files.copy(f.toPath(), new File(site, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        service.handle(101, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return uploadPhoto(body(request));
            }
        });
        service.handle(1421, new PlatformWebService.Handler() {
            @Override
            public byte[] handle(WebPacket request) throws Exception {
                return inquiry(body(request));
            }
        });
        return this;
    }

    /** The messages stored for an inquiry record, oldest first. */
    public synchronized List<Message> messagesOf(int diagnoseRecordId) {
        List<Message> list = records.get(diagnoseRecordId);
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    /** The photos (decoded image bytes) uploaded for a patient, oldest first. */
    public synchronized List<byte[]> photosOf(int patientId) {
        List<byte[]> list = photos.get(patientId);
        return list == null ? new ArrayList<byte[]>() : new ArrayList<byte[]>(list);
    }

    private byte[] uploadPhoto(JSONObject body) throws Exception {
        int patientId = body.optInt("PatientID");
        byte[] image = decode(body.optString("PhotoData"));
        if (patientId <= 0) {
            return reply(result(1, "no patient"));
        }
        if (!isImage(image)) {
            return reply(result(1, "not an image"));
        }
        add(photos, patientId, image);
        return reply(result(0, ""));
    }

    private byte[] inquiry(JSONObject body) throws Exception {
        int recordId = body.optInt("DiagnoseRecordId");
        int patientId = body.optInt("PatientId");
        int type = body.optInt("ContentType");
        String fileName = body.isNull("FileName") ? null : body.optString("FileName");
        String content = body.isNull("Content") ? "" : body.optString("Content");
        if (recordId <= 0 || patientId <= 0) {
            return reply(result(1, "no inquiry record or patient"));
        }
        byte[] data;
        if (type == 1) {
            data = content.trim().getBytes(UTF8);
        } else if (type == 2 || type == 3) {
            data = decode(content);
            if (fileName == null || fileName.isEmpty()) {
                return reply(result(1, "no file name"));
            }
            if (type == 2 ? !isImage(data) : !startsWith(data, AMR_MAGIC)) {
                return reply(result(1, type == 2 ? "not an image" : "not an AMR recording"));
            }
        } else {
            return reply(result(1, "unknown content type " + type));
        }
        if (data.length == 0) {
            return reply(result(1, "empty message"));
        }
        add(records, recordId, new Message(patientId, type, fileName, data));
        return reply(result(0, ""));
    }

    private synchronized <T> void add(Map<Integer, List<T>> map, int key, T item) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<T>();
            map.put(key, list);
        }
        list.add(item);
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** JPEG (FF D8) or PNG data. */
    private static boolean isImage(byte[] data) {
        return data.length > 4 && ((data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8
                || startsWith(data, new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
