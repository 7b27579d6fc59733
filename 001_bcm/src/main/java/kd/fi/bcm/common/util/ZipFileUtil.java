/*
 * Zips a folder's regular files into an archive and unzips archives back into a folder, either
 * through java.util.zip or, with a password, by writing and reading the zip layout byte by byte.
 * Both writers list files in sorted path order and name each entry by its '/'-separated path under
 * the folder. The password path deflates each file, runs a 12-byte check header and the data
 * through a Keys object seeded from the password, then writes local headers, a central directory
 * and an end record; unzipByPwd reverses these steps. Both readers place entries through target.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.zip.ZipFile;

/**
 * Zips a folder and unzips an archive; with a password the entries use the traditional PKWARE
 * zip encryption, as common zip tools read and write it.
 */
public class ZipFileUtil {

    /**
     * Walks all subfolders; empty folders get no entry, and the stream is closed because walk
     * holds directory handles open.
     */
    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String entryName(Path dir, Path file) {
        return dir.relativize(file).toString().replace(File.separatorChar, '/');
    }

    /** Zips every file under the folder into the archive. */
    public static void zip(String dir, String zipPath) {
        Path root = new File(dir).toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (Path f : files(root)) {
                out.putNextEntry(new ZipEntry(entryName(root, f)));
                Files.copy(f, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Unzips the archive into the folder. */
    public static void unzip(String zipPath, String dir) {
        File root = new File(dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File target = target(root, e.getName());
                if (e.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parents are made first because a file entry may sit in a folder that has no
                    // entry of its own; existing files are replaced.
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File target(File root, String name) throws IOException {
        File target = new File(root, name);
        // Canonical paths resolve ".." and links, so names like "../x", or ones naming the folder
        // itself, throw; the added separator keeps root /out from matching /out2.
        if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("entry outside the folder: " + name);
        }
        return target;
    }

    // ---- traditional PKWARE encryption ----

    private static final int[] CRC_TABLE = new int[256];

    static {
        // Builds the standard CRC-32 lookup table for the reflected polynomial 0xEDB88320, one
        // entry per byte value, for Keys.crc.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    /** The three keys of the cipher, set up from the password. */
    private static final class Keys {
        private int k0 = 0x12345678;
        private int k1 = 0x23456789;
        private int k2 = 0x34567890;

        Keys(String password) {
            for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
                update(b & 0xff);
            }
        }

        private static int crc(int crc, int b) {
            return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }

        /**
         * Order matters: k1 uses the new k0, and k2 uses the new k1; the multiply-add wraps in int
         * arithmetic.
         */
        void update(int b) {
            k0 = crc(k0, b);
            k1 = (k1 + (k0 & 0xff)) * 134775813 + 1;
            k2 = crc(k2, (k1 >>> 24) & 0xff);
        }

        /**
         * The keystream byte depends only on the low 16 bits of k2 and leaves the keys unchanged.
         */
        int stream() {
            int t = (k2 | 2) & 0xffff;
            return ((t * (t ^ 1)) >>> 8) & 0xff;
        }

        /**
         * The keystream is read before the update, and the update takes the plaintext byte;
         * decrypt does the same with the recovered plaintext, so both sides stay in step.
         */
        byte encrypt(byte b) {
            int c = stream() ^ (b & 0xff);
            update(b & 0xff);
            return (byte) c;
        }

        byte decrypt(byte b) {
            int p = (b & 0xff) ^ stream();
            update(p);
            return (byte) p;
        }
    }

    /**
     * Little-endian, as zip headers require: 0x0801 is written as 0x01 then 0x08.
     */
    private static void le16(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void le32(OutputStream out, long v) throws IOException {
        le16(out, (int) (v & 0xffff));
        le16(out, (int) ((v >>> 16) & 0xffff));
    }

    /** Zips every file under the folder into the archive, each entry encrypted with the password; returns the archive. */
    public static File zipByPwd(String dir, String zipPath, String password) {
        Path root = new File(dir).toPath();
        File zipFile = new File(zipPath);
        SecureRandom random = new SecureRandom();
        try (OutputStream out = new FileOutputStream(zipFile)) {
            ByteArrayOutputStream central = new ByteArrayOutputStream();
            long offset = 0;
            int count = 0;
            for (Path f : files(root)) {
                byte[] data = Files.readAllBytes(f);
                CRC32 crc = new CRC32();
                crc.update(data);
                // nowrap gives raw deflate data without a zlib header or checksum, the form zip
                // method 8 stores and inflate expects.
                Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                deflater.setInput(data);
                deflater.finish();
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // deflate returns how many bytes it filled; the loop drains output until all input
                // is compressed, and end frees the native state.
                while (!deflater.finished()) {
                    packed.write(buf, 0, deflater.deflate(buf));
                }
                deflater.end();
                // A fresh Keys for each entry, since each entry's cipher restarts from the
                // password.
                Keys keys = new Keys(password);
                byte[] header = new byte[12];
                random.nextBytes(header);
                // The random header ends in the CRC's top byte, which unzipByPwd checks to detect
                // a wrong password, since flag bit 3 is never set here.
                header[11] = (byte) (crc.getValue() >>> 24);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (byte b : header) {
                    body.write(keys.encrypt(b));
                }
                for (byte b : packed.toByteArray()) {
                    body.write(keys.encrypt(b));
                }
                byte[] name = entryName(root, f).getBytes(StandardCharsets.UTF_8);
                // body.size() is 12 plus the deflated length and is stored as the compressed size;
                // the 0 offset is not written for local headers.
                byte[] local = entryHeader(0x04034b50, false, name, crc.getValue(), body.size(), data.length, 0);
                out.write(local);
                out.write(body.toByteArray());
                central.write(entryHeader(0x02014b50, true, name, crc.getValue(), body.size(), data.length, offset));
                // After the last entry, offset is where the central directory begins; e.g. a
                // 30-byte header plus an 8-byte name and a 112-byte body move it by 150.
                offset += local.length + body.size();
                count++;
            }
            byte[] dirBytes = central.toByteArray();
            out.write(dirBytes);
            // End record, 22 bytes: signature, two disk numbers of 0, the entry count twice,
            // directory size and offset, and comment length 0.
            le32(out, 0x06054b50);
            le16(out, 0);
            le16(out, 0);
            le16(out, count);
            le16(out, count);
            le32(out, dirBytes.length);
            le32(out, offset);
            le16(out, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zipFile;
    }

    /** A local (or central, with central) header of an encrypted, deflated entry whose name is UTF-8. */
    private static byte[] entryHeader(int signature, boolean central, byte[] name, long crc, long packedSize, long size,
                                      long offset) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        le32(h, signature);
        if (central) {
            le16(h, 20);
        }
        le16(h, 20);
        // Flags set bit 0 (encrypted) and bit 11 (UTF-8 name); method 8 is deflate; then come time
        // 0 and a fixed date value.
        le16(h, 0x0801);
        le16(h, 8);
        le16(h, 0);
        le16(h, 0x21);
        le32(h, crc);
        le32(h, packedSize);
        le32(h, size);
        le16(h, name.length);
        le16(h, 0);
        if (central) {
            le16(h, 0);
            le16(h, 0);
            le16(h, 0);
            le32(h, 0);
            le32(h, offset);
        }
        h.write(name);
        return h.toByteArray();
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static long u32(byte[] b, int i) {
        return (u16(b, i) | (long) u16(b, i + 2) << 16) & 0xffffffffL;
    }

    /** Unzips an archive whose entries are encrypted with the password; "" when done, else why not. */
    public static String unzipByPwd(String dir, ZipFile zipFile, String password) {
        File root = new File(dir);
        try (RandomAccessFile raf = new RandomAccessFile(zipFile.getFile(), "r")) {
            // The whole archive is read into memory; its length is cast to int.
            byte[] all = new byte[(int) raf.length()];
            raf.readFully(all);
            // Searches backward from the last place a 22-byte end record can start; a shorter
            // file, or one without the signature, returns a localized message instead.
            int end = all.length - 22;
            while (end >= 0 && u32(all, end) != 0x06054b50L) {
                end--;
            }
            if (end < 0) {
                return ResManager.loadKDString("压缩文件已损坏。", "ZipFileUtil_0", "fi-bcm-common");
            }
            // The entry total sits at offset 10 and the central directory start at offset 16 of
            // the end record.
            int count = u16(all, end + 10);
            int p = (int) u32(all, end + 16);
            for (int i = 0; i < count; i++) {
                // Central record offsets: flags 8, method 10, time 12, CRC 16, compressed size 20,
                // name, extra and comment lengths 28 to 32, local header offset 42, name at 46.
                int flags = u16(all, p + 8);
                int method = u16(all, p + 10);
                int time = u16(all, p + 12);
                long crc = u32(all, p + 16);
                int packedSize = (int) u32(all, p + 20);
                int nameLen = u16(all, p + 28);
                int extraLen = u16(all, p + 30);
                int commentLen = u16(all, p + 32);
                int localOffset = (int) u32(all, p + 42);
                String name = new String(all, p + 46, nameLen, (flags & 0x800) != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                p += 46 + nameLen + extraLen + commentLen;
                // Data follows the 30-byte local header and the local name and extra fields, whose
                // lengths may differ from the central ones.
                int dataStart = localOffset + 30 + u16(all, localOffset + 26) + u16(all, localOffset + 28);
                byte[] packed = new byte[packedSize];
                System.arraycopy(all, dataStart, packed, 0, packedSize);
                if ((flags & 1) != 0) {
                    Keys keys = new Keys(password == null ? "" : password);
                    byte check = 0;
                    for (int k = 0; k < 12; k++) {
                        check = keys.decrypt(packed[k]);
                    }
                    // Only the 12th decrypted byte is checked: with bit 3 set it must match the
                    // time field's high byte, otherwise the CRC's top byte; on a mismatch, entries
                    // already written stay on disk.
                    int expected = (flags & 8) != 0 ? (time >>> 8) & 0xff : (int) (crc >>> 24) & 0xff;
                    if ((check & 0xff) != expected) {
                        return ResManager.loadKDString("压缩文件密码错误。", "ZipFileUtil_1", "fi-bcm-common");
                    }
                    byte[] plain = new byte[packedSize - 12];
                    for (int k = 12; k < packedSize; k++) {
                        plain[k - 12] = keys.decrypt(packed[k]);
                    }
                    packed = plain;
                }
                if (name.endsWith("/")) {
                    target(root, name).mkdirs();
                    continue;
                }
                // Method 8 is inflated; any other method is written as stored bytes.
                byte[] data = method == 8 ? inflate(packed) : packed;
                File target = target(root, name);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), data);
            }
            return "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] inflate(byte[] packed) throws IOException {
        Inflater inflater = new Inflater(true);
        inflater.setInput(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Breaks when nothing comes out and more input or a dictionary is needed, so
                // truncated data ends the loop instead of spinning, and what was recovered is
                // returned.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
