/*
 * Tests rules in the helper classes that need no application context and no network: Beijing-date
 * to UTC conversion, PDF extraction from a zip stream, file-name extraction and roster
 * system-field lookups.
 */
package com.dravovo.tianpai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravovo.tianpai.common.dingtalk.RosterSystemField;
import com.dravovo.tianpai.common.time.BeijingToUtcConverter;
import com.dravovo.tianpai.common.utilityclass.PackageFlie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 不依赖外部服务的工具类规则。
 */
class CommonRulesTest {

    /**
     * Beijing is UTC+8, so 2024-03-01 00:00:00 in Beijing is 2024-02-29T16:00:00Z (a leap day) and
     * 23:59:59 is 2024-03-01T15:59:59Z. The range is inclusive to the second.
     */
    @Test
    void beijingDateToUtcRange() {
        assertArrayEquals(new String[]{"2024-02-29T16:00:00Z", "2024-03-01T15:59:59Z"},
                BeijingToUtcConverter.convertBeijingDateToUtcRange("2024-03-01"));
    }

    /**
     * Expects the .pdf suffix to match in any case, the sub/ directory to be dropped from b.PDF,
     * c.txt to be skipped, and an existing file to be left untouched. The returned name is still
     * b.PDF.
     */
    @Test
    void zipYieldsOnlyPdfsAndSkipsExisting(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"a.pdf", "sub/b.PDF", "c.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("new " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // b.PDF is created first with "old" in it, so the check at 285 can show that the existing
        // file was not overwritten.
        Files.write(dir.resolve("b.PDF"), "old".getBytes(StandardCharsets.UTF_8));

        assertEquals("b.PDF", PackageFlie.extractPdfFromZipStream(new ByteArrayInputStream(zip.toByteArray()), dir));
        assertEquals("new a.pdf", new String(Files.readAllBytes(dir.resolve("a.pdf")), StandardCharsets.UTF_8));
        assertEquals("old", new String(Files.readAllBytes(dir.resolve("b.PDF")), StandardCharsets.UTF_8));
        assertFalse(Files.exists(dir.resolve("c.txt")));
    }

    /**
     * A quoted filename in Content-Disposition wins over the URL. A null header falls back to the
     * last segment of the URL path.
     */
    @Test
    void fileNameFromContentDispositionOrUrl() {
        assertEquals("发票.pdf", PackageFlie.extractFileName("attachment; filename=\"发票.pdf\"", "https://files.example/x/y.pdf"));
        assertEquals("y.pdf", PackageFlie.extractFileName(null, "https://files.example/x/y.pdf"));
    }

    @Test
    void rosterSystemFieldLookups() {
        // The lookup trims surrounding spaces and accepts both kinds of label, a plain one here
        // and a Chinese one on the next line.
        assertEquals(Optional.of(RosterSystemField.RANK), RosterSystemField.findByName(" zhiji "));
        assertEquals(Optional.of(RosterSystemField.EMAIL), RosterSystemField.findByName("邮箱"));
        assertEquals(Optional.of(RosterSystemField.DUTY), RosterSystemField.findByCode("0e3aed7e-2812-4851-87e6-aa6244deb5a9"));
        assertEquals("sys01", RosterSystemField.requireFieldIdByName("zhiji"));
        // requireFieldIdByName fails with IllegalArgumentException for an unknown name rather than
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> RosterSystemField.requireFieldIdByName("不存在的字段"));
    }
}
