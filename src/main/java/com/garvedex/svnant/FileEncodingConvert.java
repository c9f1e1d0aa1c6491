/*
 * Re-encodes every .java file under a directory tree into a target charset given on the command
 * line. main hands walk a callback that reads each accepted file's bytes and asks
 * juniversalchardet for a charset, with the target as fallback. When the detected name differs,
 * the callback decodes the file with the detected charset and overwrites it in the target one.
 * Exceptions from each file are caught and printed, so one bad file does not stop the walk.
 */
package com.garvedex.svnant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.universalchardet.UniversalDetector;

public class FileEncodingConvert {

    public static void main(String[] args) {
        // Needs a directory path and a target charset name; with fewer arguments nothing happens.
        if (args.length >= 2) {
            System.out.println("convert file dir: " + args[0]);
            final String defEncoding = args[1];
            walk(args[0], new IFunctionCallBack<Boolean, File>() {

                @Override
                public Boolean funCallBack(File file) {
                    InputStream in = null;
                    ByteArrayOutputStream bo = null;
                    try {
                        in = new FileInputStream(file);
                        bo = new ByteArrayOutputStream();
                        int len = -1;
                        byte[] ba = new byte[1024];
                        while ((len = in.read(ba)) != -1) {
                            bo.write(ba, 0, len);
                        }
                        // The target charset doubles as the fallback, so a file whose charset
                        // cannot be detected compares equal and is left untouched; a file is
                        // skipped only when the detected name matches the argument exactly, case
                        // included.
                        String encoding = detectFileCharset(bo.toByteArray(), defEncoding);
                        if (!encoding.equals(defEncoding)) {
                            System.out.println("convert file:" + file.getAbsolutePath());
                            // readToString closes this second stream itself, so only the first
                            // stream needs releasing below.
                            String fc = readToString(new FileInputStream(file), encoding);
                            // append is false, so the file is truncated and holds only the
                            // re-encoded text.
                            writeToFile(file, fc, false, defEncoding);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        release(in, null);
                        release(bo, null);
                    }
                    // walk ignores the callback's result, so null is enough here.
                    return null;
                }

            }, new FileFilter() {

                @Override
                public boolean accept(File file) {
                    // Only file names are tested; walk still descends into directories whatever
                    // the filter returns.
                    return file.getName().endsWith(".java");
                }
            });
        }
    }

    /**
     * Reads the whole file into memory first; any I/O failure makes the method return defEncoding.
     */
    public static String detectFileCharset(File file, String defEncoding) {
        InputStream in = null;
        ByteArrayOutputStream bo = null;
        try {
            in = new FileInputStream(file);
            bo = new ByteArrayOutputStream();
            int len = -1;
            byte[] ba = new byte[1024];
            while ((len = in.read(ba)) != -1) {
                bo.write(ba, 0, len);
            }
            return detectFileCharset(bo.toByteArray(), defEncoding);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(in, null);
            release(bo, null);
        }
        return defEncoding;
    }

    /**
     * The whole array is fed in one call, then dataEnd finalizes detection; a null result from
     * getDetectedCharset means no decision and yields defEncoding.
     */
    public static String detectFileCharset(byte[] bytes, String defEncoding) {
        String charset = defEncoding; // 默认编码
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            charset = encoding;
        }
        return charset;
    }

    /**
     * Breadth-first walk with dirs as a FIFO queue: each child is filtered and called back before
     * subdirectories are visited, the root itself is never passed to the callback, and a
     * non-directory path produces no calls.
     */
    public static void walk(String path, IFunctionCallBack<Boolean, File> callback, FileFilter filter) {
        File dir = new File(path);
        List<File> dirs = new ArrayList<File>();
        while (dir.isDirectory()) {
            File[] childs = dir.listFiles();
            // listFiles gives null when the directory cannot be read; its children are then
            // skipped, but queued siblings are still visited.
            if (childs != null) {
                for (File file : childs) {
                    boolean accept = true;
                    if (filter != null) {
                        accept = filter.accept(file);
                    }
                    if (accept) {
                        callback.funCallBack(file);
                    }
                    if (file.isDirectory()) {
                        dirs.add(file);
                    }
                }
            }
            if (dirs.isEmpty()) {
                break;
            } else {
                // Taking the oldest queued directory gives level-by-level order; the loop ends
                // once the queue is empty.
                dir = dirs.remove(0);
            }
        }
    }

    /**
     * Returns false for a null file or any failure, including an unknown charset name from
     * Charset.forName; a null charset falls back to the platform default.
     */
    public static boolean writeToFile(File file, String writeContent, boolean append, String charset) {
        if (file == null) {
            return false;
        }
        if (charset == null) {
            charset = Charset.defaultCharset().name();
        }
        BufferedWriter wout = null;
        try {
            Charset cs = Charset.forName(charset);
            if (!file.exists()) {
                file.createNewFile();
            }
            wout = new BufferedWriter(
                    new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, append)), cs));
            wout.write(writeContent);
            wout.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs even after a failure, so the writer is always closed; flush and close errors
            // are only printed.
            flush(wout, null);
            release(wout, null);
        }
        return true;
    }

    /**
     * Returns null for a null stream and "" for an empty one; the stream is closed through the
     * buffered wrapper even when reading fails.
     */
    public static String readToString(InputStream in, String charset) throws UnsupportedEncodingException, IOException {
        if (in == null) {
            return null;
        }
        if (charset == null) {
            charset = Charset.defaultCharset().name();
        }
        BufferedInputStream bin = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            bin = new BufferedInputStream(in);
            byte[] b = new byte[1024];
            int len = -1;
            while ((len = bin.read(b)) != -1) {
                bo.write(b, 0, len);
            }
        } finally {
            release(bin, null);
        }
        if (bo.size() == 0) {
            return "";
        }
        // decode all bytes at once so multi-byte characters are not split between reads
        return new String(bo.toByteArray(), charset);
    }

    /**
     * Swallows the IOException, passing it to exProc when given and printing it otherwise.
     */
    public static void flush(Flushable flushable, IFunctionCallBack<Void, IOException> exProc) {
        try {
            if (flushable != null) {
                flushable.flush();
            }
        } catch (IOException e) {
            if (exProc != null) {
                exProc.funCallBack(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same handling as flush but for close, so finally blocks can call it without a nested try.
     */
    public static void release(AutoCloseable closeable, IFunctionCallBack<Void, Exception> exProc) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            if (exProc != null) {
                exProc.funCallBack(e);
            } else {
                e.printStackTrace();
            }
        }
    }
}
