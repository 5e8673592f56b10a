package com.dravovo.tianpai.common.utilityclass;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageFlie {


    /**
     * 从 ZIP 压缩流中提取所有 PDF 文件
     * @param zipStream      ZIP 输入流（可能是网络流或本地流）
     * @param targetDir      解压文件的目标目录
     * @return 最后找到的 PDF 文件名，没有时为 null
     * @throws IOException   文件操作或流读取失败时抛出
     */
    public static String extractPdfFromZipStream(InputStream zipStream, Path targetDir) throws IOException {
        // This holds the last PDF name seen, including skipped ones, so the returned name may not
        // be a newly written file.
        String flieName = null;
        // 1. 确保目标目录存在（自动创建多级目录）
        Files.createDirectories(targetDir);

        // 2. 打开 ZIP 输入流（自动关闭）
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry entry;

            // 3. 遍历 ZIP 包内的文件条目
            while ((entry = zis.getNextEntry()) != null) {
                // 4. 检查条目名（不区分大小写）和类型
                String name = entry.getName().toLowerCase();
                if (name.endsWith(".pdf") && !entry.isDirectory()) {
                    // 5. 处理 PDF 文件（只保留文件名，不保留目录结构）
                    String safeName = Paths.get(entry.getName()).getFileName().toString(); // 避免路径遍历攻击
                    Path destPath = targetDir.resolve(safeName);
                    System.out.println("Found PDF: " + safeName);
                    flieName = safeName;
                    // 6. 跳过已存在的文件
                    if (Files.exists(destPath)) {
                        System.out.println("Skip existing: " + safeName);
                        // This close is needed here because continue skips the closeEntry at the
                        // end of the loop.
                        zis.closeEntry();
                        continue;
                    }

                    // 7. 流式写入文件
                    try (OutputStream os = Files.newOutputStream(destPath)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // read returns -1 at the end of the current entry, which stops the copy
                        // without reading into the next entry.
                        while ((len = zis.read(buffer)) > 0) {
                            os.write(buffer, 0, len);
                        }
                        System.out.println("✅ Extracted PDF: " + destPath);
                    } catch (IOException e) {
                        // 删除写了一半的文件，免得下次被当作已存在而跳过
                        Files.deleteIfExists(destPath);
                        throw e;
                    }
                }
                // 8. 关闭当前条目
                zis.closeEntry();
            }
        }
        return flieName;
    }

    /**
     * 从RAR压缩流中提取所有PDF文件
     * @param rarStream RAR文件的输入流
     * @param targetDir 目标输出目录，不存在时自动创建
     * @return 最后找到的 PDF 文件名，没有时为 null
     * @throws IOException 文件操作或IO异常时抛出
     */
    public static String extractPdfFromRarStream(InputStream rarStream, Path targetDir) throws IOException {
        String flieName = null;
        // 创建目标目录（如果不存在）
        Files.createDirectories(targetDir);

        // 创建临时文件存储RAR流
        Path tempRar = Files.createTempFile("temp_", ".rar");
        // The RAR library reads from a file, so the stream is first copied to a temp file. The
        // finally block removes that file on every path.
        try {
            // 将输入流复制到临时文件
            Files.copy(rarStream, tempRar, StandardCopyOption.REPLACE_EXISTING);

            // 打开临时RAR文件（自动关闭），解压异常以 IOException 抛出
            try (Archive archive = new Archive(tempRar.toFile())) {
                FileHeader fileHeader;
                while ((fileHeader = archive.nextFileHeader()) != null) {
                    String name = fileHeader.getFileNameString().toLowerCase();

                    // 判断是否为PDF文件
                    if (name.endsWith(".pdf") && !fileHeader.isDirectory()) {
                        // Folders are flattened to the bare file name, as in the ZIP case, so
                        // duplicate names collide.
                        String safeName = Paths.get(fileHeader.getFileNameString()).getFileName().toString();
                        Path destPath = targetDir.resolve(safeName);
                        System.out.println("Found PDF: " + safeName);
                        flieName = safeName;

                        // 跳过已存在的文件
                        if (Files.exists(destPath)) {
                            System.out.println("Skip existing: " + safeName);
                            // No explicit entry close is needed; nextFileHeader moves to the next
                            // header by itself.
                            continue;
                        }

                        // 提取文件到目标路径
                        try (OutputStream os = Files.newOutputStream(destPath)) {
                            archive.extractFile(fileHeader, os);
                            System.out.println("✅ Extracted PDF: " + destPath);
                        } catch (Exception e) {
                            // 删除写了一半的文件，免得下次被当作已存在而跳过
                            Files.deleteIfExists(destPath);
                            throw e;
                        }
                    }
                }
            } catch (Exception e) {
                // Open and extract errors are thrown to the caller, like the copy errors above.
                throw new IOException("解压RAR文件失败：" + e.getMessage(), e);
            }
        } finally {
            // 删除临时文件
            try {
                Files.deleteIfExists(tempRar);
            } catch (IOException e) {
                System.err.println("Failed to delete temp RAR file: " + e.getMessage());
            }
        }
        return flieName;
    }

    /**
     * 获取文件名
     */
    public static String extractFileName(String contentDisposition, String url) {
        // The text after "filename=" up to the next ";" is taken and quotes are removed, for
        // example attachment; filename="a.pdf"; size=1 gives a.pdf.
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            String filename = contentDisposition.substring(
                    contentDisposition.indexOf("filename=") + 9).split(";")[0];
            filename = filename.replaceAll("\"", "").trim();
            return filename;
        }
        // The fallback is the last path element of url, without its query string, as parsed by
        // Paths.get.
        return Paths.get(url.split("[?#]")[0]).getFileName().toString();
    }

}
