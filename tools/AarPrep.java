/*
 * Unpacks the AARs under target/aar/main and target/aar/test for a plain JVM build. main runs
 * expand on each AAR, which copies its jars into a classes directory; for main AARs only, expand
 * also collects the res tree and the package name. main then passes all collected trees and
 * packages to a single aapt run. Any IO error or aapt failure throws and stops the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step (run by maven-antrun): puts the androidx AARs on a plain JVM build.
 * Expands each AAR's classes.jar and libs/*.jar into target/classes (test AARs into
 * target/test-classes), extracts its res/, and links them with the app's resources through
 * Debian's aapt into target/resources.ap_ and the libraries' R.java files.
 * Args: targetDir srcMainDir framework-res.apk
 */
public class AarPrep {
    /**
     * Test AARs pass null for resRoot, packages and resDirs, so only their classes are unpacked
     * and they take no part in the aapt link.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), srcMain = Paths.get(args[1]);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            expand(aar, target.resolve("classes"), target.resolve("aar-res"), packages, resDirs);
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            expand(aar, target.resolve("test-classes"), null, null, null);
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // -m makes package directories under the -J output, and -I links against the framework apk
        // so android: references resolve. The app's res is the first -S, and each library res tree
        // follows as a further -S.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", srcMain.resolve("AndroidManifest.xml").toString(), "-I", args[2],
                "-S", srcMain.resolve("res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // --extra-packages makes aapt also write an R.java for each collected library package,
        // joined by colons: packages a.b and c.d give "a.b:c.d".
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log, and a nonzero exit throws before the
        // generated app R.java is deleted.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java is committed with fixed ids; the generated copy is not compiled.
        Files.deleteIfExists(gen.resolve("app/solsavio/mobile/R.java"));
    }

    /**
     * The AARs are sorted by path so they unpack in a fixed order. Files of the same name
     * overwrite one another, so the AAR that sorts last wins. A missing directory gives an empty
     * list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void expand(Path aar, Path classes, Path resRoot, List<String> packages, List<Path> resDirs)
            throws IOException {
        // For example, lib.aar gives lib, so its resources go under aar-res/lib/res.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        String manifest = null;
        boolean hasR = false;
        Path res = resRoot == null ? null : resRoot.resolve(name).resolve("res");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                } else if (n.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                } else if (n.equals("R.txt")) {
                    // An empty or absent R.txt leaves hasR false, so that library's package is not
                    // passed to --extra-packages.
                    hasR = zip.getInputStream(e).readAllBytes().length > 0;
                } else if (res != null && n.startsWith("res/")) {
                    // The res/ prefix is stripped, so res/values/values.xml lands at
                    // <name>/res/values/values.xml.
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Every values directory (res/values, res/values-v21 and so on) is rewritten;
                    // other resources are copied byte for byte.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(data);
                    Files.write(out, data);
                }
            }
        }
        if (res != null && Files.isDirectory(res)) resDirs.add(res);
        // The package comes from the first package="..." match in the manifest; without a match,
        // none is added.
        if (packages != null && hasR && manifest != null) {
            var m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find()) packages.add(m.group(1));
        }
    }

    /** aapt1 rejects `<id name=..>` and the API 31 attribute android:lStar; nothing else. */
    static byte[] fixValues(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>. An lStar
        // attr line is removed along with its leading indent and line break.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
             .replaceAll("[ \\t]*<attr name=\"android:lStar\"\\s*/>\\r?\\n?", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path out = dest.resolve(e.getName()).normalize();
            // Entries whose normalized path leaves dest, such as ../x.class, are skipped.
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            // Copies only up to the end of the current entry, replacing any file an earlier jar or
            // AAR wrote at the same path.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
