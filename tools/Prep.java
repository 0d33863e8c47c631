/*
 * Turns each line of android-deps.lock into class files and resources, then builds what
 * Robolectric reads. main walks the lock file, calling download for missing files and unzip (plus
 * fixResources for AAR resources) once per library, guarded by a marker file under target/prep. It
 * then gathers every AAR's manifest, package and res folder, and passes the manifests to
 * mergeManifests, which uses named to match elements and clean to rewrite attributes. The merged
 * manifest and the gathered res folders feed one aapt run, whose outputs the properties file then
 * points to.
 */
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step that Maven runs before kotlinc (Maven itself puts no AAR on a class path). For each
 * library in android-deps.lock it fetches the file into the local Maven repository when missing,
 * unpacks its classes into target/classes (test libraries into target/test-classes) and keeps
 * its resources and manifest. It then merges the manifests, runs Debian's aapt to make R and the
 * resource apk, and writes the test_config.properties through which Robolectric finds the app.
 */
public class Prep {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    static final Path TARGET = Path.of("target");

    public static void main(String[] args) throws Exception {
        // The first argument is the root of the local Maven repository that libraries are read
        // from and downloaded into.
        Path repo = Path.of(args[0]);
        // Insertion order is kept and duplicates dropped, so each library package appears once in
        // the --extra-packages list.
        Set<String> packages = new LinkedHashSet<>();
        List<Path> resources = new ArrayList<>();
        List<Path> manifests = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("android-deps.lock"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Fields are group, artifact, version, extension (jar or aar) and scope, where scope
            // "test" sends classes to test-classes.
            String[] p = line.trim().split(":");
            String name = p[1] + "-" + p[2];
            // Standard Maven layout: a line g.h:a:v:aar:s resolves to repo/g/h/a/v/a-v.aar.
            Path file = repo.resolve(p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + name + "." + p[3]);
            // The repository-relative path doubles as the URL path, so Windows backslashes become
            // slashes.
            if (!Files.exists(file)) download(file, repo.relativize(file).toString().replace('\\', '/'));
            Path classes = TARGET.resolve(p[4].equals("test") ? "test-classes" : "classes");
            Path unpacked = TARGET.resolve("aar/" + name);
            // The marker is written only after unpacking finishes, so a run that fails midway
            // unpacks that library again next time.
            Path marker = TARGET.resolve("prep/" + p[0] + "-" + name);
            if (!Files.exists(marker)) {
                if (p[3].equals("jar")) {
                    unzip(file, classes, true);
                } else {
                    unzip(file, unpacked, false);
                    // An AAR carries its code in classes.jar plus any jars under libs; each is
                    // checked for existence before unpacking.
                    List<Path> jars = new ArrayList<>(List.of(unpacked.resolve("classes.jar")));
                    if (Files.isDirectory(unpacked.resolve("libs"))) {
                        try (Stream<Path> libs = Files.list(unpacked.resolve("libs"))) { libs.forEach(jars::add); }
                    }
                    for (Path jar : jars) if (Files.exists(jar)) unzip(jar, classes, true);
                    // Resources are patched in place once, before aapt ever reads them; the marker
                    // prevents patching twice.
                    if (Files.isDirectory(unpacked.resolve("res"))) fixResources(unpacked.resolve("res"));
                }
                Files.createDirectories(marker.getParent());
                Files.writeString(marker, "");
            }
            // This runs even when the marker skipped unpacking, because the manifest list and
            // resource list must be rebuilt on every run from the folders left behind.
            if (p[3].equals("aar")) {
                Path manifest = unpacked.resolve("AndroidManifest.xml");
                manifests.add(manifest);
                packages.add(parse(manifest).getDocumentElement().getAttribute("package"));
                if (Files.isDirectory(unpacked.resolve("res"))) {
                    try (Stream<Path> res = Files.list(unpacked.resolve("res"))) {
                        // Only non-empty res folders are passed to aapt as -S.
                        if (res.findAny().isPresent()) resources.add(unpacked.resolve("res"));
                    }
                }
            }
        }
        Path merged = mergeManifests(Path.of("src/main/AndroidManifest.xml"), manifests);
        String app = parse(merged).getDocumentElement().getAttribute("package");
        // aapt already generates R for the package named in the -M manifest; only the other
        // packages go to --extra-packages, which writes an R for each.
        packages.remove(app);
        Path gen = TARGET.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // --auto-add-overlay lets the later -S folders add resources that the app's own folder
        // lacks instead of failing.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", merged.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-S", "src/main/res"));
        for (Path res : resources) { aapt.add("-S"); aapt.add(res.toString()); }
        aapt.addAll(List.of("-A", "src/main/assets", "--extra-packages", String.join(":", packages),
            "-J", gen.toString(), "-F", TARGET.resolve("resources.apk").toString()));
        int exit = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        // A non-zero aapt exit stops the build here, before a config pointing at a stale or
        // missing apk is written.
        if (exit != 0) throw new IllegalStateException("aapt failed: " + exit);
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths keep the properties valid whatever directory the tests run from.
        Files.writeString(config, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
            + "android_resource_apk=" + TARGET.resolve("resources.apk").toAbsolutePath() + "\n"
            + "android_custom_package=" + app + "\n");
    }

    static void download(Path file, String path) throws Exception {
        System.out.println("Downloading " + path);
        HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(
            HttpRequest.newBuilder(URI.create("https://repo.maven.apache.org/maven2/" + path)).build(),
            HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) throw new IllegalStateException(path + ": HTTP " + response.statusCode());
        Files.createDirectories(file.getParent());
        // Writing to a .part file and then moving it means an interrupted download never leaves a
        // file at the final path, so the existence check in main retries it.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        try (InputStream in = response.body()) { Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING); }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Unpacks a zip; for class jars, service registrations of several jars are joined, not replaced. */
    static void unzip(Path zip, Path into, boolean classJar) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Many jars unpack into one folder, so each module-info.class would overwrite the
                // last; they are skipped.
                if (entry.isDirectory() || name.endsWith("module-info.class")) continue;
                Path out = into.resolve(name).normalize();
                // An entry such as ../x normalizes outside the target folder and is skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // When two jars register providers for the same service, the second file is
                // appended after a newline, so both providers stay listed.
                if (classJar && name.startsWith("META-INF/services/") && Files.exists(out)) {
                    Files.write(out, ("\n" + new String(in.readAllBytes())).getBytes(), StandardOpenOption.APPEND);
                } else {
                    // For any other file already present, the later jar's copy replaces the
                    // earlier one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt (API 29) cannot read: the id shorthand and the newer android:lStar. */
    static void fixResources(Path res) throws Exception {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(file);
                // For example <id name="x"/> becomes <item type="id" name="x"/>; the android:lStar
                // declaration becomes a local float attribute, and every android:lStar="…" usage
                // is removed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                    .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                // Files are rewritten only when a pattern matched.
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS and getNamespaceURI to see android: and
        // tools: attributes.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file.toFile());
    }

    /**
     * Adds the libraries' permissions and components to the app's manifest, matched by
     * android:name; a component that several libraries declare gathers all their meta-data.
     */
    static Path mergeManifests(Path appManifest, List<Path> libraries) throws Exception {
        Document app = parse(appManifest);
        Element root = app.getDocumentElement();
        // The first application element receives all library components.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        for (Path library : libraries) {
            Element lib = parse(library).getDocumentElement();
            for (Node node = lib.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Text and comment nodes between elements are skipped.
                if (!(node instanceof Element child)) continue;
                if (child.getTagName().equals("uses-permission")) {
                    if (named(root, "uses-permission", child) == null) root.appendChild(app.importNode(child, true));
                } else if (child.getTagName().equals("application")) {
                    for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (!(c instanceof Element component)) continue;
                        // Components match on both tag and android:name, so an activity and a
                        // service sharing a name stay separate.
                        Element existing = named(application, component.getTagName(), component);
                        if (existing == null) {
                            application.appendChild(app.importNode(component, true));
                            continue;
                        }
                        for (Node m = component.getFirstChild(); m != null; m = m.getNextSibling()) {
                            // Meta-data is added only when the existing component has none with
                            // that android:name, so the first declaration wins on conflicts.
                            if (m instanceof Element meta && meta.getTagName().equals("meta-data") && named(existing, "meta-data", meta) == null) {
                                existing.appendChild(app.importNode(meta, true));
                            }
                        }
                    }
                }
            }
        }
        // Cleaning after the merge means library attributes containing ${applicationId} are filled
        // with the app's package too.
        clean(root, root.getAttribute("package"));
        Path merged = TARGET.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(merged.toFile()));
        return merged;
    }

    static Element named(Element parent, String tag, Element like) {
        // A missing android:name reads as the empty string, so two unnamed elements with the same
        // tag count as a match.
        String name = like.getAttributeNS(ANDROID, "name");
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element e && e.getTagName().equals(tag) && e.getAttributeNS(ANDROID, "name").equals(name)) return e;
        }
        return null;
    }

    /** Drops tools: attributes and fills in ${applicationId}. */
    static void clean(Element element, String applicationId) {
        // Iterating from the end keeps the remaining indices valid while attributes are removed.
        for (int i = element.getAttributes().getLength() - 1; i >= 0; i--) {
            Node attribute = element.getAttributes().item(i);
            // The second test also drops the xmlns:tools declaration, whose value is the tools
            // URI.
            if (TOOLS.equals(attribute.getNamespaceURI()) || TOOLS.equals(attribute.getNodeValue())) {
                element.removeAttributeNode((org.w3c.dom.Attr) attribute);
            } else {
                // With package a.b, a value ${applicationId}.provider becomes a.b.provider.
                attribute.setNodeValue(attribute.getNodeValue().replace("${applicationId}", applicationId));
            }
        }
        // Child elements are cleaned recursively, covering the whole tree below the root.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) clean(child, applicationId);
        }
    }
}
