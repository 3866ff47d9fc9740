package com.obmenix.isxc.standin.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Stand-in for the management client that loads the mass configuration plug-in: boots Equinox
 * from the plain JVM class path, every entry installed as a bundle (plain jars wrapped with a
 * generated manifest), and runs the stand-in workbench application.
 */
public class Launcher {
	public static final String APPLICATION = "com.obmenix.isxc.standin.app";

	/** Bundles that must be started, with their start level (-1: the default level). */
	static final Map<String, Integer> START = Map.of(
			"org.eclipse.equinox.common", 2,
			"org.apache.felix.scr", 2,
			"org.eclipse.equinox.event", 2,
			"org.eclipse.core.runtime", -1);
	/** Symbolic names that other bundles require for plain Maven jars. */
	static final Map<String, String> WRAP_BSN = Map.of(
			"batik-css", "org.apache.batik.css",
			"commons-jxpath", "org.apache.commons.jxpath");
	/** OSGi jars whose published manifest has unusable mandatory imports: wrapped anew. */
	static final Set<String> REWRAP = Set.of("org.apache.commons.jxpath");

	public static void main(String[] args) throws Exception {
		Path runDir = Paths.get(System.getProperty("standin.runDir", "target/run")).toAbsolutePath();
		EclipseStarter.setInitialProperties(config(System.getProperty("java.class.path"), runDir));
		Object result = EclipseStarter.run(args, null);
		System.exit(result instanceof Integer i ? i : 0);
	}

	/** The framework properties for a run in runDir over the bundles of the class path. */
	public static Map<String, String> config(String classpath, Path runDir) throws IOException {
		List<String> bundles = new ArrayList<>();
		for (String e : classpath.split(File.pathSeparator)) {
			if (e.isEmpty()) {
				continue;
			}
			Path p = Paths.get(e).toAbsolutePath();
			String bsn = symbolicName(p);
			if (bsn == null && Files.isDirectory(p) || "org.eclipse.osgi".equals(bsn)) {
				continue;
			}
			if (bsn == null || REWRAP.contains(bsn)) {
				p = wrap(p, runDir.resolve("wrapped"));
				bsn = symbolicName(p);
			}
			String entry = "reference:" + p.toUri();
			Integer level = START.get(bsn);
			if (level != null) {
				entry += level > 0 ? "@" + level + ":start" : "@start";
			}
			bundles.add(entry);
		}
		Map<String, String> m = new HashMap<>();
		m.put("osgi.bundles", String.join(",", bundles));
		m.put("osgi.bundles.defaultStartLevel", "4");
		m.put("osgi.install.area", runDir.resolve("install").toUri().toString());
		m.put("osgi.configuration.area", runDir.resolve("configuration").toUri().toString());
		m.put("osgi.instance.area", runDir.resolve("workspace").toUri().toString());
		m.put("osgi.user.area", runDir.resolve("user").toUri().toString());
		m.put("osgi.clean", "true");
		m.put("eclipse.application", APPLICATION);
		m.put("eclipse.consoleLog", "true");
		return m;
	}

	static String symbolicName(Path p) throws IOException {
		Manifest mf = null;
		if (Files.isDirectory(p)) {
			Path f = p.resolve("META-INF/MANIFEST.MF");
			if (Files.exists(f)) {
				try (InputStream in = Files.newInputStream(f)) {
					mf = new Manifest(in);
				}
			}
		} else if (p.toString().endsWith(".jar")) {
			try (JarFile jf = new JarFile(p.toFile())) {
				mf = jf.getManifest();
			}
		}
		String v = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
		return v == null ? null : v.split(";")[0].trim();
	}

	/** A copy of a plain jar with an OSGi manifest that exports all its packages. */
	static Path wrap(Path jar, Path dir) throws IOException {
		Files.createDirectories(dir);
		Matcher m = Pattern.compile("(.*?)-(\\d[^-]*?)(-.*)?\\.jar").matcher(jar.getFileName().toString());
		String name = m.matches() ? m.group(1) : jar.getFileName().toString().replace(".jar", "");
		String version = m.matches() ? osgiVersion(m.group(2)) : "0.0.0";
		Set<String> pkgs = new TreeSet<>();
		try (JarFile jf = new JarFile(jar.toFile())) {
			jf.stream().filter(en -> en.getName().endsWith(".class") && en.getName().contains("/")
					&& !en.getName().startsWith("META-INF/"))
				.forEach(en -> pkgs.add(en.getName().substring(0, en.getName().lastIndexOf('/')).replace('/', '.')));
		}
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", WRAP_BSN.getOrDefault(name, name));
		a.putValue("Bundle-Version", version);
		if (!pkgs.isEmpty()) {
			StringJoiner sj = new StringJoiner(",");
			for (String pk : pkgs) {
				sj.add(pk + ";version=\"" + version + "\"");
			}
			a.putValue("Export-Package", sj.toString());
		}
		a.putValue("DynamicImport-Package", "*");
		Path out = dir.resolve(jar.getFileName());
		try (JarFile in = new JarFile(jar.toFile());
				JarOutputStream jos = new JarOutputStream(Files.newOutputStream(out), mf)) {
			for (Enumeration<JarEntry> en = in.entries(); en.hasMoreElements();) {
				String n = en.nextElement().getName();
				if (n.equalsIgnoreCase("META-INF/MANIFEST.MF")
						|| n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA"))) {
					continue;
				}
				jos.putNextEntry(new JarEntry(n));
				try (InputStream is = in.getInputStream(in.getEntry(n))) {
					is.transferTo(jos);
				}
				jos.closeEntry();
			}
		}
		return out;
	}

	static String osgiVersion(String v) {
		String[] parts = v.split("[.]");
		int[] n = new int[3];
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i < 3 && parts[i].matches("\\d+")) {
				n[i] = Integer.parseInt(parts[i]);
			} else {
				if (q.length() > 0) {
					q.append('_');
				}
				q.append(parts[i].replaceAll("[^A-Za-z0-9_-]", "_"));
			}
		}
		return n[0] + "." + n[1] + "." + n[2] + (q.length() > 0 ? "." + q : "");
	}
}
