package com.zennetec.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Source digest a test report is made for: the report counts only while the sources still match it. */
public final class HelperValidation {
    private HelperValidation() {}

    /**
     * SHA-256 over the files HelperProjects.sourceFiles lists (jni/ and tests/, *.cpp|c|h|hpp|mk),
     * sorted by relative path; each file adds its path, its length and its content, so moving
     * bytes between files changes the digest.
     */
    public static String digest(File workspace) throws Exception {
        List<String> files = new ArrayList<>();
        for (String top : new String[]{"jni", "tests"}) {
            Path base = workspace.toPath(), folder = base.resolve(top);
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().matches(".*\\.(cpp|c|h|hpp|mk)"))
                    .forEach(p -> files.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        Collections.sort(files);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String file : files) {
            byte[] data = Files.readAllBytes(new File(workspace, file).toPath());
            md.update((file + "\0" + data.length + "\0").getBytes(StandardCharsets.UTF_8));
            md.update(data);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }
}
