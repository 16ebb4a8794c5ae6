// Stand-in for the launcher core's archive helpers.
package org.caltatia.hmcl.util.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

import kala.compress.archivers.zip.ZipArchiveReader;

public final class CompressingUtils {
    private CompressingUtils() {
    }

    public static ZipArchiveReader openZipFileWithPossibleEncoding(Path zip, Charset charset) throws IOException {
        return new ZipArchiveReader(zip, charset);
    }
}
