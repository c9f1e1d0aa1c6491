/*
 * Tests for FileEncodingConvert, which rewrites the .java files under a directory tree into a
 * chosen charset after guessing each file's current encoding from its bytes. Each test builds its
 * files in a fresh temporary folder, runs one static helper or main, then checks the raw bytes or
 * return values. Files are compared as bytes, not decoded text, so a wrong charset cannot pass by
 * round-tripping.
 */
package com.garvedex.svnant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncodingConvertTest {

    /**
     * Non-ASCII sample lines; their bytes differ between GBK, Shift_JIS and UTF-8, which lets the
     * checks tell the encodings apart.
     */
    private static final String CN = "// 这是一个用于测试文件编码转换的类，它会把中文注释从国标编码转换成统一码格式。\n";
    private static final String JP = "// これはファイルのエンコーディング変換をテストするためのクラスです。日本語のコメントを変換します。\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent folders first so nested names such as "b/c/S.java" can be written.
     */
    private File file(String name, String text, String charset) throws IOException {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    /**
     * Uses the file name as the failure message so a failing case is easy to spot.
     */
    private static void assertBytes(File file, String text, String charset) throws IOException {
        assertArrayEquals(file.getName(), text.getBytes(charset), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void mainConvertsJavaFilesInTheWholeTree() throws Exception {
        File gbk = file("a/G.java", CN, "GBK");
        File sjis = file("b/c/S.java", JP, "Shift_JIS");
        File utf8 = file("U.java", CN, "UTF-8");
        File ascii = file("A.java", "class A {}\n", "US-ASCII");
        File txt = file("a/T.txt", CN, "GBK");
        String dir = tmp.getRoot().getPath();
        // With no target charset, the GBK file is left unchanged.
        FileEncodingConvert.main(new String[] {dir});
        assertBytes(gbk, CN, "GBK");
        // A name that is not a Java charset also leaves the file unchanged.
        FileEncodingConvert.main(new String[] {dir, "UFT-8"});
        assertBytes(gbk, CN, "GBK");
        FileEncodingConvert.main(new String[] {dir, "UTF-8"});
        assertBytes(gbk, CN, "UTF-8");
        // Files two directories deep are converted too.
        assertBytes(sjis, JP, "UTF-8");
        // Files already in UTF-8 or pure ASCII keep their bytes.
        assertBytes(utf8, CN, "UTF-8");
        assertBytes(ascii, "class A {}\n", "US-ASCII");
        // Only .java files are touched, so the GBK .txt file keeps its bytes.
        assertBytes(txt, CN, "GBK");
    }

    @Test
    public void detectFileCharsetNamesTheEncodingOrGivesTheDefault() throws Exception {
        // GBK bytes are reported as GB18030, a superset of GBK that decodes them the same way.
        assertEquals("GB18030", FileEncodingConvert.detectFileCharset(CN.getBytes("GBK"), "x"));
        assertEquals("UTF-8", FileEncodingConvert.detectFileCharset(file("u", CN, "UTF-8"), "x"));
        // Pure ASCII and a missing file both fall back to the caller's default.
        assertEquals("x", FileEncodingConvert.detectFileCharset("class A {}".getBytes("US-ASCII"), "x"));
        assertEquals("x", FileEncodingConvert.detectFileCharset(new File(tmp.getRoot(), "none"), "x"));
    }

    @Test
    public void walkVisitsAcceptedEntriesAtEveryDepth() throws Exception {
        File top = file("Top.java", "", "UTF-8");
        File deep = file("a/b/Deep.java", "", "UTF-8");
        File txt = file("a/T.txt", "", "UTF-8");
        Set<File> seen = new HashSet<File>();
        FileEncodingConvert.walk(tmp.getRoot().getPath(), seen::add, file -> file.getName().endsWith(".java"));
        assertEquals(new HashSet<File>(Arrays.asList(top, deep)), seen);
        seen.clear();
        // A null filter visits every entry, directories a and a/b included, but never the root
        // itself.
        FileEncodingConvert.walk(tmp.getRoot().getPath(), seen::add, null);
        assertEquals(new HashSet<File>(Arrays.asList(top, deep, txt, txt.getParentFile(), deep.getParentFile())), seen);
    }

    @Test
    public void writeToFileAndReadToString() throws Exception {
        File file = new File(tmp.getRoot(), "w.txt");
        FileEncodingConvert.writeToFile(file, CN, false, "GBK");
        // The true flag appends, so the read-back is both lines in order.
        FileEncodingConvert.writeToFile(file, JP, true, "GBK");
        assertEquals(CN + JP, FileEncodingConvert.readToString(new FileInputStream(file), "GBK"));
        assertFalse(FileEncodingConvert.writeToFile(null, CN, false, "GBK"));
        // A null stream gives null, while an empty stream gives "".
        assertNull(FileEncodingConvert.readToString(null, "GBK"));
        assertEquals("", FileEncodingConvert.readToString(new ByteArrayInputStream(new byte[0]), "GBK"));
    }

    @Test
    public void flushAndReleaseHandExceptionsToTheCallback() {
        IOException thrown = new IOException("boom");
        List<Exception> got = new ArrayList<Exception>();
        // Each exception thrown by the action goes to the handler instead of out of the call.
        FileEncodingConvert.flush(() -> {
            throw thrown;
        }, e -> {
            got.add(e);
            return null;
        });
        FileEncodingConvert.release(() -> {
            throw thrown;
        }, e -> {
            got.add(e);
            return null;
        });
        assertEquals(Arrays.asList(thrown, thrown), got);
    }
}
