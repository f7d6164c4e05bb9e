/*
 * Makes library resources usable by a plain JVM build and test run. Main reads aapt's dump of the
 * framework apk into the shared set framework, then walks the AAR lists, unpacking classes and
 * copying resources. Only after every file is copied does it collect macros, so the rewrites that
 * follow can expand a macro defined in any library. The rewritten folders and the app's own feed a
 * single aapt package call, and its R.txt is split into one R class per library package plus the
 * app's extra packages. All rewrite helpers read the framework and macros fields that main fills
 * first.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) with `java AndroidPrep.java <basedir>`.
 *  1. unpacks classes.jar (+ libs/*.jar) of every AAR listed in target/aar-{main,test}.txt
 *     (written by dependency:build-classpath) into target/classes resp. target/test-classes;
 *  2. copies each main AAR's res/ to target/aar-res/, rewritten so that Debian's aapt v1
 *     (Android 10, framework-res API 29) accepts it: drops -v30+ folders, turns <id> into
 *     <item type="id">, expands <macro>, extracts inline <aapt:attr> into files of their own,
 *     drops android: attrs/resources unknown to API 29 (declare-styleable entries become a
 *     local attr "android_X" so that library R fields like ..._android_lStar still exist),
 *     and removes duplicate attrs inside a declare-styleable;
 *  3. runs aapt: R.java for the app and every library package -> target/generated-sources/aapt,
 *     resource apk -> target/resources.ap_;
 *  4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
 */
public class AndroidPrep {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String AAPT = "http://schemas.android.com/aapt";
    static final int MAX_SDK = 29; // API level of Debian's framework-res.apk
    /**
     * Matches a folder name that ends in a version qualifier, with group 1 as the level:
     * drawable-v31 gives 31, which is above MAX_SDK, so that folder is skipped.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile(".*-v(\\d+)$");
    /**
     * Finds each framework reference in a value, with or without an explicit type. For
     * "?android:attr/lStar" group 1 is attr and group 2 is lStar; for "?android:lStar" group 1 is
     * null, which knownAndroidRefs reads as attr. The optional star also catches "@*android:"
     * references.
     */
    static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");

    static Set<String> framework = new HashSet<>(); // "attr/lStar", "color/foo", ... (public, API 29)
    /**
     * Maps each macro name to its trimmed body; it is filled from every values file before any
     * file is rewritten, and expand looks names up here.
     */
    static Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The first argument is the project folder and the second the app's package, which is
        // otherwise read from the manifest. Any further arguments are extra packages that get the
        // app's own R symbols.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        String pkg = args.length > 1 ? args[1] : null;
        // An environment variable can replace the framework apk path; the same apk supplies the
        // known-symbol list and is the -I include for aapt.
        String fw = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
        // run with capture returns the whole dump as text, and each matching spec line adds
        // "type/name", such as "attr/lStar".
        for (String l : run(List.of("aapt", "dump", "resources", fw), true).split("\n")) {
            Matcher m = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z]+/[A-Za-z0-9_.]+): flags=0x4").matcher(l);
            if (m.find()) framework.add(m.group(1));
        }
        // With an empty set every android: attribute would look unknown and be stripped, so the
        // run stops here instead.
        if (framework.isEmpty()) throw new IllegalStateException("no framework resources read from " + fw);

        Path resOut = target.resolve("aar-res");
        // Clearing the folder keeps resources of AARs that have left the list from lingering.
        deleteTree(resOut);
        List<String> resDirs = new ArrayList<>();
        // Insertion order keeps the first AAR seen for each package; later AARs with the same
        // package are skipped below.
        Map<String, Path> packages = new LinkedHashMap<>(); // library package -> its R.txt
        // Each one-element array only holds a copied XML path. Values files and other XML are kept
        // apart because they are rewritten differently and in a fixed order.
        List<Path[]> valuesFiles = new ArrayList<>(), xmlFiles = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path list = target.resolve("aar-" + scope + ".txt");
            if (!Files.exists(list)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            // The list file holds jar paths joined by the platform path separator; trim drops the
            // trailing newline before splitting.
            for (String aar : Files.readString(list).trim().split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                // The output folder is the AAR file name without its extension, so core.aar gives
                // core.
                String name = Paths.get(aar).getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = resOut.resolve(name);
                String manifest = null; byte[] rTxt = null;
                try (ZipFile z = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // Test AARs unpack into test-classes and main ones into classes, but only
                        // main AARs supply resources and R classes.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = z.getInputStream(e)) { unjar(in, classes); }
                        } else if (n.equals("AndroidManifest.xml")) {
                            manifest = new String(z.getInputStream(e).readAllBytes(), "UTF-8");
                        } else if (n.equals("R.txt")) {
                            rTxt = z.getInputStream(e).readAllBytes();
                        } else if (scope.equals("main") && n.startsWith("res/")) {
                            // The second path part is the resource folder, so
                            // res/drawable-v31/x.xml gives drawable-v31.
                            String dir = n.split("/")[1];
                            Matcher v = VERSION_QUALIFIER.matcher(dir);
                            // Folders with a version above MAX_SDK are left out. Folders without a
                            // version qualifier do not match and are kept.
                            if (v.matches() && Integer.parseInt(v.group(1)) > MAX_SDK) continue;
                            Path out = res.resolve(n.substring(4));
                            Files.createDirectories(out.getParent());
                            try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                            // Only XML is rewritten later; images and other files stay as copied.
                            if (n.endsWith(".xml")) (dir.startsWith("values") ? valuesFiles : xmlFiles).add(new Path[]{out});
                        }
                    }
                }
                // Only main AARs that had at least one res/ file get a folder, so only those
                // become -S inputs.
                if (scope.equals("main") && Files.isDirectory(res)) resDirs.add(res.toString());
                // A library gets its own R class only when it has a non-empty R.txt and a
                // manifest.
                if (scope.equals("main") && rTxt != null && rTxt.length > 0 && manifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    // The first AAR to claim a package wins, and its R.txt is stored next to the
                    // resource folders for the split below.
                    if (m.find() && !packages.containsKey(m.group(1))) {
                        Path p = resOut.resolve(name + ".R.txt");
                        Files.createDirectories(resOut);
                        Files.write(p, rTxt);
                        packages.put(m.group(1), p);
                    }
                }
            }
        }
        // pass 1: collect macros; pass 2: rewrite values; pass 3: rewrite other xml
        for (Path[] f : valuesFiles) {
            // Macros from all values files are gathered before any rewrite, because a file may use
            // a macro that another library defines.
            for (Element e : elements(parse(f[0]).getDocumentElement(), "macro"))
                macros.put(e.getAttribute("name"), e.getTextContent().trim());
        }
        // Values files go first, then the other XML; both passes read the complete macros map.
        for (Path[] f : valuesFiles) fixValues(f[0]);
        for (Path[] f : xmlFiles) fixXml(f[0]);

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m makes aapt create package folders under -J, and --auto-add-overlay lets library
        // folders add resources that the app folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Each library res folder is a further -S, listed after the app's own folder.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // --output-text-symbols makes aapt write target/R.txt, the merged symbol table read next.
        cmd.addAll(List.of("-I", fw, "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--output-text-symbols", target.toString()));
        run(cmd, false);
        // Library R classes: only the symbols in each AAR's R.txt, with the ids aapt just assigned
        // (aapt's --extra-packages would write the whole merged R once per library: tens of MB of source).
        Map<String, String> ids = new HashMap<>();
        // Each line is "kind type name value", such as "int attr lStar 0x7f040123", which gives
        // the key "attr lStar" and the value "int 0x7f040123". Styleable lines use int[] with a
        // braced list, and the limit of 4 keeps that list whole as the fourth part.
        for (String l : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        int missing = 0;
        Set<String> librarySymbols = new HashSet<>();
        for (Map.Entry<String, Path> lib : packages.entrySet()) {
            List<String> symbols = new ArrayList<>();
            for (String l : Files.readAllLines(lib.getValue())) {
                String[] p = l.split(" ", 4);
                // Symbols the merged table lacks, such as ones tied to macros or dropped
                // resources, are counted and left out.
                if (p.length < 3) continue;
                if (ids.containsKey(p[1] + " " + p[2])) symbols.add(p[1] + " " + p[2]); else missing++;
            }
            // Every symbol a library claims is collected so it can be taken out of the app's own
            // list.
            librarySymbols.addAll(symbols);
            writeR(gen, lib.getKey(), symbols, ids);
        }
        // The app's own extra R packages (args after the app package): the app's own symbols, without the libraries'
        List<String> own = new ArrayList<>(ids.keySet());
        own.removeAll(librarySymbols);
        try (Stream<Path> files = Files.walk(base.resolve("src/main/res"))) { // ids the app's layouts declare, even when a library has one of that name
            for (Path f : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                // Each @+id/name found in the app's XML is added back once; the contains check
                // stops duplicates.
                for (Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(Files.readString(f)); m.find(); ) if (!own.contains("id " + m.group(1))) own.add("id " + m.group(1));
            }
        }
        // Every argument from the third on gets an R with the same own symbols.
        for (int i = 2; i < args.length; i++) writeR(gen, args[i], own, ids);

        // Without a package argument, the manifest's package attribute is used, or an empty string
        // if it has none.
        if (pkg == null) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(base.resolve("src/main/AndroidManifest.xml")));
            pkg = m.find() ? m.group(1) : "";
        }
        // Robolectric reads this file from the test classpath to find the manifest, the resource
        // apk and the package of R.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
                "android_resource_apk=" + target.resolve("resources.ap_") + "\n" +
                "android_custom_package=" + pkg + "\n");
        // The package count adds one for the app's own R.
        System.out.println("AndroidPrep: " + resDirs.size() + " library res dirs, R for " + (packages.size() + 1)
                + " packages (" + missing + " library symbols dropped, e.g. macros)");
    }

    /** Writes R.java of package pkg holding the given "type name" symbols with the ids aapt assigned. */
    static void writeR(Path gen, String pkg, List<String> symbols, Map<String, String> ids) throws IOException {
        // The TreeMap and TreeSet sort both the nested classes and their fields by name, so the
        // same input always gives the same source.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String sym : new TreeSet<>(symbols)) {
            String[] p = sym.split(" ", 2);
            // Every symbol needs an entry in ids. Kind "int" gives a final int field; any other
            // kind gives an int[] set to aapt's braced list.
            String[] tv = ids.get(sym).split(" ", 2);
            // For example, "attr lStar" with "int 0x7f040123" becomes "public static final int
            // lStar = 0x7f040123;" inside the nested class attr.
            types.computeIfAbsent(p[0], k -> new StringBuilder()).append("    public static ")
                    .append(tv[0].equals("int") ? "final int " : "int[] ").append(p[1]).append(" = ")
                    .append(tv[1]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> java.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
        // Package dots become folders, so package a.b is written as a/b/R.java under gen.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }

    /**
     * Rewrites one values file in place from the framework set and the macros map, visiting only
     * direct children of the root.
     */
    static void fixValues(Path f) throws Exception {
        Document d = parse(f);
        Element root = d.getDocumentElement();
        // Holds the android_X attrs already defined in this file, so each is declared once even
        // when several styleables need it.
        Set<String> localAttrs = new HashSet<>();
        // elements returns a separate list, so children can be removed or replaced while the loop
        // runs.
        for (Element e : elements(root, null)) {
            switch (e.getTagName()) {
                // Macro definitions are already in macros, so they are removed from the file.
                case "macro": root.removeChild(e); break;
                case "id": { // aapt2-only shorthand
                    Element item = d.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    root.replaceChild(item, e);
                    break;
                }
                case "declare-styleable": {
                    Set<String> seen = new HashSet<>();
                    for (Element a : elements(e, "attr")) {
                        String n = a.getAttribute("name");
                        // A repeated attr name in one styleable is removed and the first one
                        // stays.
                        if (!seen.add(n)) { e.removeChild(a); continue; }
                        if (n.startsWith("android:")) a.removeAttribute("format"); // aapt v1: "already defined"
                        // For example, android:lStar, if missing from the framework set, is
                        // renamed android_lStar, and one definition with a broad format is
                        // inserted before this styleable.
                        if (n.startsWith("android:") && !framework.contains("attr/" + n.substring(8))) {
                            // keep the R.styleable field name (X_android_lStar) with a local attr
                            String local = "android_" + n.substring(8);
                            a.setAttribute("name", local);
                            if (localAttrs.add(local)) {
                                Element def = d.createElement("attr");
                                def.setAttribute("name", local);
                                def.setAttribute("format", "reference|string|color|dimension|boolean|integer|float|fraction");
                                root.insertBefore(def, e);
                            }
                        }
                    }
                    break;
                }
                case "dimen":
                    // A percent value such as 50% becomes an item of type dimen with format
                    // fraction.
                    if (e.getTextContent().trim().endsWith("%")) { // aapt v1: "Fraction types not allowed"
                        Element item = d.createElement("item");
                        item.setAttribute("name", e.getAttribute("name"));
                        item.setAttribute("type", "dimen");
                        item.setAttribute("format", "fraction");
                        item.setTextContent(e.getTextContent().trim());
                        root.replaceChild(item, e);
                    }
                    break;
                default:
                    // Styles and arrays are checked item by item; any other element, such as a
                    // color or string, is checked as one value.
                    for (Element item : e.getTagName().equals("style") || e.getTagName().endsWith("-array") ? elements(e, "item") : List.of(e)) {
                        String n = item.getAttribute("name");
                        String text = item.getTextContent().trim();
                        // Only items without child elements have macros expanded and references
                        // checked.
                        boolean leaf = elements(item, null).isEmpty();
                        // text is read again so the check below sees the expanded value.
                        if (leaf && text.startsWith("@macro/")) { item.setTextContent(expand(text)); text = item.getTextContent(); }
                        // A style item that sets an unknown android: attribute is removed. So is a
                        // text value that refers to an unknown framework symbol. For a top-level
                        // element, the whole resource is removed.
                        if ((item != e && n.startsWith("android:") && !framework.contains("attr/" + n.substring(8)))
                                || (leaf && !knownAndroidRefs(text))) {
                            if (item == e) root.removeChild(e); else e.removeChild(item);
                        }
                    }
            }
        }
        write(d, f);
    }

    /**
     * Inline aapt:attr blocks are pulled out first, so their contents are fixed in their own
     * files; then the attributes that remain are checked.
     */
    static void fixXml(Path f) throws Exception {
        Document d = parse(f);
        extractInline(d.getDocumentElement(), f, new int[]{0}, d);
        fixAttributes(d.getDocumentElement());
        write(d, f);
    }

    static void fixAttributes(Element e) {
        NamedNodeMap at = e.getAttributes();
        // The loop runs from last to first because removing an attribute shifts the indexes of the
        // live NamedNodeMap.
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) at.item(i);
            if (a.getValue().startsWith("@macro/")) a.setValue(expand(a.getValue()));
            // For example, @id/title becomes @+id/title, so aapt creates the id even when no file
            // declares it.
            if (a.getValue().startsWith("@id/")) a.setValue("@+" + a.getValue().substring(1)); // aapt2 creates ids on use
            // An attribute is removed if it is an android: attribute missing from the framework
            // set, or if its value refers to an unknown framework symbol.
            if ((ANDROID.equals(a.getNamespaceURI()) && !framework.contains("attr/" + a.getLocalName()))
                    || !knownAndroidRefs(a.getValue())) e.removeAttributeNode(a);
        }
        for (Element c : elements(e, null)) fixAttributes(c);
    }

    /** aapt2's inline <aapt:attr name="android:drawable"><vector/></aapt:attr> -> own file + reference. */
    static void extractInline(Element e, Path file, int[] counter, Document d) throws Exception {
        // Children are handled first, so nested aapt:attr blocks are moved out before their parent
        // is copied.
        for (Element c : elements(e, null)) extractInline(c, file, counter, d);
        if (AAPT.equals(e.getNamespaceURI()) && "attr".equals(e.getLocalName())) {
            // Only the first child element moves into the new file.
            Element child = elements(e, null).get(0);
            String base = file.getFileName().toString().replaceFirst("\\.xml$", "");
            // The resource type comes from the folder name, so drawable-v24 gives drawable.
            String type = file.getParent().getFileName().toString().split("-")[0];
            // One counter is shared across a file's recursion, so names run base__aapt0,
            // base__aapt1 and so on.
            String name = base + "__aapt" + counter[0]++;
            Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) nd.importNode(child, true);
            nd.appendChild(root);
            // Namespace declarations of the original root are copied, because the moved element
            // may use prefixes declared only there.
            NamedNodeMap rootAttrs = d.getDocumentElement().getAttributes();
            for (int i = 0; i < rootAttrs.getLength(); i++) {
                Attr a = (Attr) rootAttrs.item(i);
                if (a.getName().startsWith("xmlns")) root.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
            }
            Path out = file.resolveSibling(name + ".xml");
            write(nd, out);
            // The new file goes through the same rewrite, including any aapt:attr blocks of its
            // own.
            fixXml(out);
            Element parent = (Element) e.getParentNode();
            String attr = e.getAttribute("name");
            // The parent gets a reference in place of the block. In drawable/ic.xml,
            // android:drawable becomes "@drawable/ic__aapt0".
            if (attr.startsWith("android:")) parent.setAttributeNS(ANDROID, attr, "@" + type + "/" + name);
            else parent.setAttribute(attr, "@" + type + "/" + name);
            parent.removeChild(e);
        }
    }

    static String expand(String v) {
        // Follows a chain of macros for up to 20 steps. An unknown name leaves the value
        // unchanged, and the loop ends once the value no longer starts with @macro/.
        for (int i = 0; i < 20 && v.startsWith("@macro/"); i++) v = macros.getOrDefault(v.substring(7), v);
        return v;
    }

    /**
     * Returns true when every framework reference in the value is in the framework set; a value
     * with no reference is also true.
     */
    static boolean knownAndroidRefs(String v) {
        Matcher m = ANDROID_REF.matcher(v);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (!framework.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    /**
     * Collects direct child elements, optionally only those with one tag name, into a new list
     * that callers may iterate while they change the DOM.
     */
    static List<Element> elements(Element parent, String tag) {
        List<Element> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) r.add((Element) n);
        return r;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getNamespaceURI and getLocalName work for the android: and
        // aapt: checks.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        // The default transformer copies the DOM unchanged, overwriting the target file.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    /**
     * Unpacks each jar entry into dest, overwriting files that an earlier jar wrote.
     */
    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Manifests, signature files, multi-release folders and module-info are skipped, so
            // only classes and other resources are written.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.endsWith("module-info.class")) continue;
            Path out = dest.resolve(n).normalize();
            // Entries whose normalized path falls outside dest are skipped.
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * With capture, the merged output is read in full before waiting; otherwise the child prints
     * straight to this console. A non-zero exit throws with the command and any captured output.
     */
    static String run(List<String> cmd, boolean capture) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (!capture) pb.inheritIO();
        Process p = pb.start();
        String out = capture ? new String(p.getInputStream().readAllBytes()) : "";
        if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd) + "\n" + out);
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order sorts children before their folders, so each folder is empty when it is
        // deleted.
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
    }
}
