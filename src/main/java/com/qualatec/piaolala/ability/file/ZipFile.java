/*
 * Inflates every entry of a zip stream into one in-memory buffer and returns it as a readable
 * stream. Entries are joined in archive order with no separators. Any error gives null.
 */
package com.qualatec.piaolala.ability.file;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile {
    public static ByteArrayInputStream unZip(InputStream in) {
        ByteArrayInputStream baisforZipStream = null;
        final int BUFFER = 1024;
        try {
            BufferedOutputStream dest = null;
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                System.out.println("Extracting: " + entry);
                int count;
                byte data[] = new byte[BUFFER];
                // 解压内容写入内存，不写到本地文件
                dest = new BufferedOutputStream(fos, BUFFER);
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }

                dest.flush();
                dest.close();
            }
            // Closing zis also closes the caller's input stream.
            zis.close();
            // parse runs only after every entry is read, so a failure partway returns null rather
            // than partial data.
            baisforZipStream = parse(fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baisforZipStream;
    }

    /**
     * Copies the bytes into a new input stream.
     */
    public static ByteArrayInputStream parse(ByteArrayOutputStream out)
            throws Exception {
        // toByteArray copies the bytes, so later writes to out do not change the returned stream.
        return new ByteArrayInputStream(out.toByteArray());
    }}
