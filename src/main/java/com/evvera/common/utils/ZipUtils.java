package com.evvera.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /** Writes the files as one zip archive, the entry of each file named by the name at its index. */
    public static void writeZip(OutputStream out, List<File> files, List<String> names) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (int i = 0; i < files.size(); i++) {
            zip.putNextEntry(new ZipEntry(names.get(i)));
            Files.copy(files.get(i).toPath(), zip);
            zip.closeEntry();
        }
        zip.finish();
        zip.flush();
    }
}
