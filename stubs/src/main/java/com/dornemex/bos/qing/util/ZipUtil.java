package com.dornemex.bos.qing.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Stand-in for the hosting platform: zips one stream as one entry; the output is closed when done. */
public class ZipUtil {
    public static void zipSingleFile(String entryName, InputStream in, OutputStream out, String comment, Charset charset)
            throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out, null == charset ? StandardCharsets.UTF_8 : charset)) {
            zip.setComment(comment);
            zip.putNextEntry(new ZipEntry(entryName));
            in.transferTo(zip);
            zip.closeEntry();
        }
    }
}
