package com.jl.secret_notes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * File operations on the notes tree, where a folder holds name.txt and edited.txt beside its notes
 * and subfolders. A copy or cut onto the source itself leaves it intact (Files.copy skips a file
 * copied onto itself; cut checks first, as it deletes the source).
 */
public class FolderUtils {

    /**
     * Returns {folders, notes} at any depth below path. The folders' name.txt and edited.txt are
     * not counted.
     */
    public static int[] count_recursive(String path) {
        int[] counts = new int[2];
        File[] files = new File(path).listFiles();
        if (files == null) {
            return counts;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                int[] inner = count_recursive(file.getAbsolutePath());
                counts[0] += 1 + inner[0];
                counts[1] += inner[1];
            } else if (!file.getName().equals("name.txt") && !file.getName().equals("edited.txt")) {
                counts[1]++;
            }
        }
        return counts;
    }

    /**
     * Deletes path itself, with everything in it when it is a folder.
     */
    public static void delete_recursive(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete_recursive(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    public static void copy(String source, String target) {
        try {
            Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void cut(String source, String target) {
        if (samePath(source, target)) {
            return;
        }
        copy(source, target);
        new File(source).delete();
    }

    /**
     * Creates the target folder where needed and copies the source folder's contents into it.
     */
    public static void copyRecursive(String source, String target) {
        new File(target).mkdirs();
        File[] files = new File(source).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String childTarget = target + File.separator + file.getName();
            if (file.isDirectory()) {
                copyRecursive(file.getAbsolutePath(), childTarget);
            } else {
                copy(file.getAbsolutePath(), childTarget);
            }
        }
    }

    public static void cutRecursive(String source, String target) {
        if (samePath(source, target)) {
            return;
        }
        copyRecursive(source, target);
        delete_recursive(source);
    }

    /**
     * One line per file below path, in order of the path relative to it: that path and the MD5 of
     * the file's bytes. Folders add nothing themselves, so empty ones do not count, and the text is
     * the same for the notes and for their extracted backup without its checksum file.
     */
    public static String md5_recursive(String path) {
        Path root = Paths.get(path);
        List<String> lines = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // ISO-8859-1 turns each byte into one char, so no content is lost.
                String content = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                lines.add(relative + ":" + MD5.calculateMD5(content));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Collections.sort(lines);
        return String.join("\n", lines);
    }

    private static boolean samePath(String source, String target) {
        try {
            return new File(source).getCanonicalPath().equals(new File(target).getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }
}
