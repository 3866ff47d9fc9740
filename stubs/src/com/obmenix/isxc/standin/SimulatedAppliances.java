package com.obmenix.isxc.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obmenix.varlib.model.devices.Device;
import com.obmenix.varlib.model.devices.ProductData;

/**
 * Stand-in for the managed appliances: the server, its appliances and their pods, read once from
 * the data file appliances.ini of this bundle, each with its display facts and its config.ini.
 */
public final class SimulatedAppliances {
	/** One simulated appliance: its device, its display facts, its config.ini and its users. */
	public static final class Appliance {
		public final Device device;
		/** Display and behaviour facts from the data file (hostname, ip, model, ...). */
		public final Map<String, String> facts = new LinkedHashMap<>();
		/** config.ini: section to (key to value), in file order. */
		public final Map<String, Map<String, String>> ini = new LinkedHashMap<>();
		/** The CLI users: name to (option to value), e.g. "-pe" to "Administrator". */
		public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
		/** The options of the CLI user defaults ("userdflt"). */
		public final Map<String, String> userDefaults = new LinkedHashMap<>();
		/** Every CLI command line received, in order. */
		public final List<String> received = new ArrayList<>();

		Appliance(Device device) {
			this.device = device;
		}

		public String fact(String name) {
			return facts.getOrDefault(name, "");
		}

		public boolean flag(String name) {
			return Boolean.parseBoolean(facts.get(name));
		}
	}

	private static SimulatedAppliances instance;

	/** The data file's sections, "[kind name]" to its entries, in file order. */
	private final Map<String, Map<String, String>> sections;
	private final Map<String, Appliance> appliances = new LinkedHashMap<>();
	private Appliance server;

	public static synchronized SimulatedAppliances get() {
		if (instance == null) {
			try (InputStream in = SimulatedAppliances.class.getResourceAsStream("/appliances.ini")) {
				instance = new SimulatedAppliances(readIni(in));
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the simulated appliances", e);
			}
		}
		return instance;
	}

	private SimulatedAppliances(Map<String, Map<String, String>> sections) {
		this.sections = sections;
		sections.forEach((header, entries) -> {
			String[] h = header.split("\\s+", 2);
			if (!"device".equals(h[0])) {
				return;
			}
			String cfgType = entries.get("cfgType");
			Device d = new Device(h[1], entries.get("parent"), new ProductData(cfgType == null || cfgType.isEmpty() ? null : cfgType),
					Boolean.parseBoolean(entries.get("maintenance")));
			Appliance a = new Appliance(d);
			if (cfgType != null && !cfgType.isEmpty()) {
				List<String> lacks = list(entries.get("lacks"));
				readIniLines(section("ini defaults"), a.ini, k -> !lacks.contains(k) && !lacks.contains(k.substring(0, k.indexOf('.'))));
			}
			list(entries.get("users")).forEach(u -> a.users.put(u, new LinkedHashMap<>()));
			readIniLines(entries, a.ini, k -> true);
			entries.forEach((k, v) -> {
				if (!k.startsWith("ini.")) {
					a.facts.put(k, v);
				}
			});
			if (d.getParentId() == null) {
				server = a;
			}
			appliances.put(d.getId(), a);
		});
	}

	/** Puts the "ini.SECTION.KEY = value" entries whose SECTION.KEY is accepted into the ini map. */
	private static void readIniLines(Map<String, String> entries, Map<String, Map<String, String>> ini, java.util.function.Predicate<String> accept) {
		entries.forEach((k, v) -> {
			if (k.startsWith("ini.") && accept.test(k.substring(4))) {
				int dot = k.indexOf('.', 4);
				ini.computeIfAbsent(k.substring(4, dot), s -> new LinkedHashMap<>()).put(k.substring(dot + 1), v);
			}
		});
	}

	/** Reads "[header]" sections of "key = value" lines; '#' starts a comment line. */
	public static Map<String, Map<String, String>> readIni(InputStream in) throws IOException {
		Map<String, Map<String, String>> out = new LinkedHashMap<>();
		Map<String, String> current = null;
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				current = out.computeIfAbsent(line.substring(1, line.length() - 1).strip(), s -> new LinkedHashMap<>());
			} else if (current != null && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				current.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
			}
		}
		return out;
	}

	/** The entries of the data file's section "[header]", or an empty map. */
	public Map<String, String> section(String header) {
		return sections.getOrDefault(header, Map.of());
	}

	public Collection<Appliance> all() {
		return appliances.values();
	}

	public Appliance of(Device device) {
		return device == null ? null : appliances.get(device.getId());
	}

	public Appliance byId(String id) {
		return id == null ? null : appliances.get(id);
	}

	public Appliance server() {
		return server;
	}

	public List<Device> children(Device parent) {
		List<Device> out = new ArrayList<>();
		for (Appliance a : appliances.values()) {
			if (parent.getId().equals(a.device.getParentId())) {
				out.add(a.device);
			}
		}
		return out;
	}

	/** The names in a comma separated fact. */
	public static List<String> list(String value) {
		return value == null || value.isBlank() ? List.of() : Arrays.stream(value.split(",")).map(String::strip).toList();
	}
}
