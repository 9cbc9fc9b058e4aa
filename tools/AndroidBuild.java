// Build helper run by the pom (antrun, generate-sources): unpacks the AARs that Maven resolved,
// merges the manifests, runs Debian's aapt to make the resource apk and the app's R class, gives
// each library its own R class, and writes the class paths and Robolectric's test_config.properties.
// Usage: java tools/AndroidBuild.java <buildDir> <framework-res.apk>

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Holds static state shared by every step: build is set first in main, and unpacked maps each AAR
 * path string to its unpack directory. joinJars fills that map, and the jar, resource and manifest
 * steps read it afterwards.
 */
public class AndroidBuild {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static Path build;
    /**
     * A LinkedHashMap keeps the order in which AARs were first met on the class paths. The extra
     * jars, the -S directories and the library manifests all follow that order.
     */
    static final Map<String, Path> unpacked = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        build = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path android = build.resolve("android");
        // Both class paths must be read before anything else, because joinJars unpacks every AAR
        // into unpacked. The extra-jar loop, mergeManifests and the resource loop below see only
        // what these two calls have filled in.
        String mainCp = joinJars(read(android.resolve("main-classpath.txt")));
        String testCp = joinJars(read(android.resolve("test-classpath.txt")));
        List<String> extra = new ArrayList<>();
        // Covers the AARs from both class paths, each once, since unpacked holds one entry per
        // path string.
        for (Path dir : unpacked.values()) extra.addAll(jarsOf(dir));
        Properties props = new Properties();
        props.setProperty("android.main.cp", mainCp);
        props.setProperty("android.test.cp", testCp);
        props.setProperty("android.test.extra", String.join(",", extra));
        try (Writer w = Files.newBufferedWriter(android.resolve("classpath.properties"))) {
            props.store(w, "class paths with the AARs' jars");
        }

        Path manifest = mergeManifests(android);
        // With -m, aapt writes R.java into package subdirectories under the -J directory. With
        // --auto-add-overlay, later -S directories may add resources that do not exist in earlier
        // ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework));
        Path gen = build.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // --output-text-symbols makes aapt write R.txt into the android directory, and symbols()
        // reads that file after the run.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", android.toString(),
                "-F", android.resolve("resources.ap_").toString()));
        Path appRes = Paths.get("src/main/res");
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        Map<String, List<Path>> libSymbols = new TreeMap<>();
        for (Path dir : unpacked.values()) {
            Path res = dir.resolve("res");
            // hasFiles skips res trees that hold only empty folders, so no empty overlay reaches
            // aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path patched = patchResources(dir.getFileName().toString(), res);
                cmd.addAll(List.of("-S", patched.toString()));
            }
            Path rtxt = dir.resolve("R.txt");
            String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
            // Libraries that declare the same package share one R class. A library is left out
            // when its manifest has no package attribute or its R.txt is missing or empty.
            if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rtxt);
            }
        }
        // Blocks until aapt exits and throws on a non-zero status, so the merged R.txt exists
        // before the next line reads it.
        run(cmd);
        Map<String, String> merged = symbols(android.resolve("R.txt"));
        for (Map.Entry<String, List<Path>> e : libSymbols.entrySet()) {
            writeLibraryR(gen, e.getKey(), e.getValue(), merged);
        }
        // The file is placed under test-classes so that it sits on the test class path as
        // com/android/tools/test_config.properties.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + packageOf(Paths.get("src/main/AndroidManifest.xml")) + "\n");
    }

    static String read(Path p) throws IOException {
        // The trim removes a trailing newline, which would otherwise stick to the last class path
        // entry.
        return Files.readString(p).trim();
    }

    /** Replaces every .aar on a class path by the jars inside it. */
    static String joinJars(String classpath) throws IOException {
        List<String> out = new ArrayList<>();
        for (String entry : classpath.split(File.pathSeparator)) {
            // Skips empty entries, such as those from doubled or trailing separators.
            if (entry.isEmpty()) continue;
            if (entry.endsWith(".aar")) {
                out.addAll(jarsOf(unpack(Paths.get(entry))));
            } else {
                out.add(entry);
            }
        }
        return String.join(File.pathSeparator, out);
    }

    static Path unpack(Path aar) throws IOException {
        // The cache key is the exact path string as it appears on the class path.
        Path cached = unpacked.get(aar.toString());
        if (cached != null) return cached;
        // The directory takes the file name without .aar; for example, foo-1.2.aar unpacks to
        // aar/foo-1.2.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = build.resolve("aar").resolve(name);
        // The marker is written only after every entry has been copied. An interrupted unpack is
        // therefore redone, while a finished one is reused by later builds.
        Path done = dir.resolve(".unpacked");
        if (!Files.exists(done)) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    // Keeps only what later steps read: the jars, R.txt, the manifest and the res/
                    // tree.
                    boolean wanted = n.equals("classes.jar") || n.equals("R.txt") || n.equals("AndroidManifest.xml")
                            || (n.startsWith("libs/") && n.endsWith(".jar")) || n.startsWith("res/");
                    if (!wanted || e.isDirectory()) continue;
                    Path target = dir.resolve(n);
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The directory may not exist yet if no entry was wanted, so it is created before the
            // marker is written into it.
            Files.createDirectories(dir);
            Files.writeString(done, aar.toString());
        }
        unpacked.put(aar.toString(), dir);
        return dir;
    }

    static List<String> jarsOf(Path dir) throws IOException {
        List<String> jars = new ArrayList<>();
        // Lists classes.jar first, then the jars in libs/ sorted by path, so the order is the same
        // on every run.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar").toString());
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (var s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(p -> jars.add(p.toString()));
            }
        }
        return jars;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String packageOf(Path manifest) throws Exception {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." in the raw text. It returns null when the manifest or the
        // attribute is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Copies a library's res/ with the two changes Debian's aapt (API 29) needs. */
    static Path patchResources(String name, Path res) throws IOException {
        // Writes to android/res/<unpack directory name>, reusing and overwriting it on each run.
        Path out = build.resolve("android/res").resolve(name);
        try (var s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path target = out.resolve(res.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
                    String xml = Files.readString(p, StandardCharsets.UTF_8)
                            .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                    Files.writeString(target, xml, StandardCharsets.UTF_8);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return out;
    }

    /** The app's manifest (and src/test's) with the libraries' components and permissions added. */
    static Path mergeManifests(Path android) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File("src/main/AndroidManifest.xml"));
        String pkg = app.getDocumentElement().getAttribute("package");
        Element application = (Element) app.getElementsByTagName("application").item(0);
        // The seen set holds "tag:android:name" keys, and the first element with a given key wins.
        // The app's own elements are recorded first, then src/test's, then the libraries' in
        // unpack order.
        Set<String> seen = new HashSet<>();
        List<Path> others = new ArrayList<>();
        if (Files.exists(Paths.get("src/test/AndroidManifest.xml"))) others.add(Paths.get("src/test/AndroidManifest.xml"));
        for (Path dir : unpacked.values()) {
            if (Files.exists(dir.resolve("AndroidManifest.xml"))) others.add(dir.resolve("AndroidManifest.xml"));
        }
        for (Node n = app.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            // Seeding the set from the app's top-level elements and its application children keeps
            // those declarations from being duplicated by a test or library manifest.
            if (n instanceof Element e) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        }
        for (Node n = application.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"));
        }
        for (Path other : others) {
            // ${applicationId} is replaced with the app's package before parsing, so placeholders
            // in library manifests resolve to the app's package.
            String text = Files.readString(other).replace("${applicationId}", pkg);
            Document lib = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element e)) continue;
                if (e.getTagName().equals("application")) {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                        // seen.add runs before the tools:node test. An element marked remove is
                        // therefore recorded as well, and it blocks any later element with the
                        // same key.
                        if (c instanceof Element ce && seen.add(ce.getTagName() + ":" + ce.getAttributeNS(ANDROID_NS, "name"))
                                && !"remove".equals(ce.getAttribute("tools:node"))) {
                            application.appendChild(app.importNode(ce, true));
                        }
                    }
                } else if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) {
                    if (seen.add(e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name"))) {
                        app.getDocumentElement().insertBefore(app.importNode(e, true), application);
                    }
                }
            }
        }
        Path out = android.resolve("AndroidManifest.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(out.toFile()));
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The message names only the first two words of the command, for example "failed: aapt
        // package". The tool's own output already went to the console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    /** "type name" -> value text, from an R.txt. */
    static Map<String, String> symbols(Path rtxt) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // A line reads like "int id foo 0x7f0b0001" or "int[] styleable Bar { 0x1, 0x2 }". The
            // split limit of 4 keeps a braced list whole as the value, and the key becomes "int id
            // foo".
            String[] p = line.split(" ", 4);
            if (p.length == 4) map.put(p[0] + " " + p[1] + " " + p[2], p[3]);
        }
        return map;
    }

    /** A library's R with its own symbols and the merged table's values (its own where the table has none). */
    static void writeLibraryR(Path gen, String pkg, List<Path> rtxts, Map<String, String> merged) throws IOException {
        Map<String, Map<String, String>> byType = new TreeMap<>();
        for (Path rtxt : rtxts) {
            for (Map.Entry<String, String> e : symbols(rtxt).entrySet()) {
                String[] k = e.getKey().split(" ");
                // The library's own value is used only when the merged table lacks the key, so the
                // generated fields match the ids in the built resource apk wherever aapt assigned
                // one.
                String value = merged.getOrDefault(e.getKey(), e.getValue());
                // Groups fields by resource type, the key's middle word, into one nested class
                // each. The inner key "int foo" keeps the Java type beside the name, and both
                // TreeMaps sort the output.
                byType.computeIfAbsent(k[1], t -> new TreeMap<>()).put(k[0] + " " + k[2], value);
            }
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                String[] k = f.getKey().split(" ");
                sb.append("    public static ").append(k[0]).append(' ').append(k[1]).append(" = ")
                        .append(k[0].equals("int[]") ? "new int[]" + f.getValue() : f.getValue()).append(";\n");
            }
            sb.append("  }\n");
        }
        sb.append("}\n");
        // For example, package com.example.lib is written to gen/com/example/lib/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}
