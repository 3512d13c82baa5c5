/*
 * Stand-in for: the upgrade platform's package catalogue behind the upgrade check and download servers (a remote
 * service that cannot be had here). One release per business code (0 NetHospital, 10 remote health monitoring,
 * 10000 payment plugin), seeded from stubs/data/upgrade/catalogue.json, kept in memory; a test publishes a newer
 * release with publish(). The package files beside the catalogue are APKs built with aapt from a manifest holding
 * only package, versionCode, versionName and an application label; size and MD5 are computed from their bytes.
 */
package stubs.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCatalogue {

    /** One published package. */
    public static class Release {
        public final int busCode;
        public final String name;
        public final String version;
        public final String guid;
        public final int fileId;
        public final String fileName;
        public final String desc;
        public final byte[] bytes;
        public final String md5;

        Release(int busCode, String name, String version, String guid, int fileId, String fileName, String desc,
                byte[] bytes) {
            this.busCode = busCode;
            this.name = name;
            this.version = version;
            this.guid = guid;
            this.fileId = fileId;
            this.fileName = fileName;
            this.desc = desc;
            this.bytes = bytes;
            StringBuilder hex = new StringBuilder();
            try {
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                    hex.append(String.format("%02x", b & 0xff));
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            this.md5 = hex.toString();
        }
    }

    private final File dir;
    private final Map<Integer, Release> releases = new ConcurrentHashMap<Integer, Release>();

    /** Reads the catalogue (a JSON array of releases); package files are looked up beside it. */
    public UpgradeCatalogue(File catalogueFile) throws IOException {
        dir = catalogueFile.getParentFile();
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(catalogueFile.toPath()), "UTF-8"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String apk = item.getString("apk");
                put(new Release(item.getInt("busCode"), item.getString("name"), item.getString("version"),
                        item.getString("guid"), item.getInt("fileId"), apk, item.optString("desc"),
                        Files.readAllBytes(new File(dir, apk).toPath())));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Publishes the package file apk (beside the catalogue) as version of busCode, replacing the business's
     * release; a new guid and file id are given to it. When size is larger than the file, the package is
     * repacked with a filler asset up to size bytes, as large as a real package (several download blocks).
     */
    public synchronized Release publish(int busCode, String version, String apk, int size) throws IOException {
        int fileId = 1;
        for (Release r : releases.values()) {
            fileId = Math.max(fileId, r.fileId + 1);
        }
        Release old = releases.get(busCode);
        String name = old == null ? "" : old.name;
        return put(new Release(busCode, name, version, UUID.randomUUID().toString().toUpperCase(), fileId, apk,
                name + " " + version, pad(new File(dir, apk), size)));
    }

    private Release put(Release release) {
        releases.put(release.busCode, release);
        return release;
    }

    /** The release of busCode if its version is newer than the given one, else null. */
    Release newerThan(int busCode, String version) {
        Release r = releases.get(busCode);
        return r != null && compareVersion(r.version, version) > 0 ? r : null;
    }

    Release byGuid(String guid) {
        for (Release r : releases.values()) {
            if (r.guid.equalsIgnoreCase(guid)) {
                return r;
            }
        }
        return null;
    }

    Release byFileId(int fileId) {
        for (Release r : releases.values()) {
            if (r.fileId == fileId) {
                return r;
            }
        }
        return null;
    }

    /** Dotted versions compared number by number; a missing or non-numeric part counts as 0. */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(pa, i), number(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] pad(File apk, int size) throws IOException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (size <= bytes.length) {
            return bytes;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(size + 512);
        ZipOutputStream out = new ZipOutputStream(buffer);
        InputStream file = new FileInputStream(apk);
        try {
            ZipInputStream in = new ZipInputStream(file);
            byte[] chunk = new byte[8192];
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(e.getName()));
                for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                    out.write(chunk, 0, n);
                }
                out.closeEntry();
            }
        } finally {
            file.close();
        }
        byte[] filler = new byte[size - bytes.length];
        new Random(size).nextBytes(filler);
        ZipEntry entry = new ZipEntry("assets/filler");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(filler.length);
        CRC32 crc = new CRC32();
        crc.update(filler);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(filler);
        out.closeEntry();
        out.close();
        return buffer.toByteArray();
    }
}
