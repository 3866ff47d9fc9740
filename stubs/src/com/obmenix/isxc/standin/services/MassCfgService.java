package com.obmenix.isxc.standin.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.core.runtime.Platform;

import com.netbotz.util.Pair;
import com.obmenix.isxc.fileTransferClient.FileTransferStatus;
import com.obmenix.isxc.massconfig.MassCfgDisparity;
import com.obmenix.isxc.massconfig.MassCfgObserver;
import com.obmenix.isxc.massconfig.MassCfgProgress;
import com.obmenix.isxc.massconfig.MassCfgResult;
import com.obmenix.isxc.massconfig.MassCfgResult.Status;
import com.obmenix.isxc.massconfig.MassCfgRetrievalObserver;
import com.obmenix.isxc.massconfig.model.IMassCfgService;
import com.obmenix.isxc.massconfig.settings.MassCfgId;
import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.settings.MassCfgSettingGroup;
import com.obmenix.isxc.massconfig.settings.MassCfgValue;
import com.obmenix.isxc.standin.SignedInUser;
import com.obmenix.isxc.standin.SimulatedAppliances;
import com.obmenix.isxc.standin.SimulatedAppliances.Appliance;
import com.obmenix.varlib.model.devices.Device;

/**
 * Stand-in for the management client's mass configuration service, over the simulated appliances
 * that the signed-in user may configure: retrieves their config.ini, keeps saved configurations as files in the workbench's instance
 * area, and runs pushes of settings or CLI user commands on a background thread, telling the
 * observers of every change. Each step of a transfer takes standin.stepMillis (default 300) ms.
 */
public class MassCfgService implements IMassCfgService {
	private static final long STEP_MILLIS = Long.getLong("standin.stepMillis", 300);

	private final SimulatedAppliances sim = SimulatedAppliances.get();
	private final List<MassCfgObserver> observers = new CopyOnWriteArrayList<>();
	private final List<MassCfgRetrievalObserver> retrievalObservers = new CopyOnWriteArrayList<>();
	/** When each device's config.ini was last retrieved (epoch ms); absent: never. */
	private final Map<Device, Long> retrievedAt = new ConcurrentHashMap<>();
	/** The last run: each destination's result and differences, and its progress. */
	private final Map<Device, MassCfgResult> results = new ConcurrentHashMap<>();
	private final Map<String, Map<MassCfgId, MassCfgDisparity>> differences = new ConcurrentHashMap<>();
	private volatile MassCfgProgress progress;

	public MassCfgService() {
		long now = System.currentTimeMillis();
		for (Appliance a : sim.all()) {
			String minutes = a.facts.get("retrieved");
			if (minutes != null) {
				retrievedAt.put(a.device, now - Long.parseLong(minutes) * 60000);
			}
		}
	}

	@Override
	public boolean getConfigurableDevices(Map<Device, Pair<Long, Boolean>> out) {
		return configurable(a -> true, out);
	}

	@Override
	public boolean getConfigurable6XDevices(Map<Device, Pair<Long, Boolean>> out) {
		return configurable(a -> a.flag("cliUser"), out);
	}

	private boolean configurable(Predicate<Appliance> filter, Map<Device, Pair<Long, Boolean>> out) {
		long now = System.currentTimeMillis();
		for (Appliance a : sim.all()) {
			if (a.device.getProductData().getCfgType() != null && SignedInUser.mayConfigure(a.device) && filter.test(a)) {
				Long at = retrievedAt.get(a.device);
				out.put(a.device, new Pair<>(at == null ? null : now - at, at != null));
			}
		}
		return true;
	}

	@Override
	public boolean loadConfiguration(Device device) {
		Appliance a = sim.of(device);
		if (a == null) {
			return false;
		}
		start(() -> {
			retrieval(device, FileTransferStatus.TRANSFER_STARTED, 0);
			pause();
			retrieval(device, FileTransferStatus.TRANSFER_IN_PROGRESS, 50);
			pause();
			FileTransferStatus end = FileTransferStatus.TRANSFER_FAILURE_CONNECT;
			if (!a.flag("unreachable")) {
				retrievedAt.put(device, System.currentTimeMillis());
				end = FileTransferStatus.SUCCESS_TRANSFER;
			}
			// the last progress report and the end status are told at once, each a single time
			retrieval(device, FileTransferStatus.TRANSFER_IN_PROGRESS, 100);
			retrieval(device, end, 100);
		});
		return true;
	}

	private void retrieval(Device device, FileTransferStatus status, float percent) {
		retrievalObservers.forEach(o -> o.massCfgRetrievalUpdate(device, status, percent));
	}

	@Override
	public boolean readConfiguration(String key, Set<Device> destDevices, boolean useSavedCfg, Set<MassCfgSettingGroup> out) {
		Map<String, Map<String, String>> source;
		if (useSavedCfg) {
			try (InputStream in = Files.newInputStream(savedDir().resolve(key))) {
				source = SimulatedAppliances.readIni(in);
			} catch (IOException e) {
				return false;
			}
		} else {
			Appliance a = sim.byId(key);
			if (a == null || !retrievedAt.containsKey(a.device)) {
				return false;
			}
			source = a.ini;
		}
		Map<String, String> schema = sim.section("settings");
		Map<String, MassCfgSettingGroup> groups = new LinkedHashMap<>();
		source.forEach((section, values) -> values.forEach((name, text) -> {
			String[] kindAndTitle = schema.getOrDefault(section + "." + name, "text ; " + name).split("\\s*;\\s*", 2);
			MassCfgValue value = MassCfgValue.create(kindAndTitle[0], null);
			if (value.isValid(text) == MassCfgValue.ValidityCheckResult.VALID_VALUE) {
				value.set(text);
			}
			boolean intersect = destDevices.stream().allMatch(d -> sim.of(d) != null && sim.of(d).ini.getOrDefault(section, Map.of()).containsKey(name));
			group(section, groups, out).addSetting(new MassCfgSetting(new MassCfgId(section, name), kindAndTitle[1], value, intersect));
		}));
		return true;
	}

	/** The group of an ini section, made (with its parents) on first use; top-level ones go to out. */
	private MassCfgSettingGroup group(String section, Map<String, MassCfgSettingGroup> groups, Set<MassCfgSettingGroup> out) {
		MassCfgSettingGroup g = groups.get(section);
		if (g == null) {
			String[] titleAndParent = sim.section("sections").getOrDefault(section, "").split("\\s*>\\s*", 2);
			boolean translated = !titleAndParent[0].isEmpty();
			MassCfgSettingGroup parent = titleAndParent.length > 1 ? group(titleAndParent[1], groups, out) : null;
			g = new MassCfgSettingGroup(translated ? titleAndParent[0] : section, translated, parent);
			groups.put(section, g);
			if (parent == null) {
				out.add(g);
			}
		}
		return g;
	}

	@Override
	public boolean getSavedConfigurations(List<String> out) {
		try (Stream<Path> files = Files.list(savedDir())) {
			files.map(p -> p.getFileName().toString()).sorted().forEach(out::add);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean saveConfiguration(String cfgName, Set<MassCfgSetting> settings) {
		Map<String, StringBuilder> sections = new LinkedHashMap<>();
		for (MassCfgSetting s : settings) {
			String value = s.getValue().get();
			sections.computeIfAbsent(s.getId().getSection(), k -> new StringBuilder())
				.append(s.getId().getKey()).append(" = ").append(value == null ? "" : value).append('\n');
		}
		StringBuilder text = new StringBuilder();
		sections.forEach((section, lines) -> text.append('[').append(section).append("]\n").append(lines));
		try {
			Files.writeString(savedDir().resolve(cfgName), text);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean renameConfiguration(String oldName, String newName) {
		try {
			Files.move(savedDir().resolve(oldName), savedDir().resolve(newName), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean deleteConfiguration(String cfgName) {
		try {
			return Files.deleteIfExists(savedDir().resolve(cfgName));
		} catch (IOException e) {
			return false;
		}
	}

	/** The folder of the saved configurations, in the workbench's instance area. */
	public static Path savedDir() throws IOException {
		try {
			return Files.createDirectories(Paths.get(Platform.getInstanceLocation().getURL().toURI()).resolve("massconfig"));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean applyConfiguration(Set<Device> destinations, Set<MassCfgSetting> settings) {
		List<MassCfgSetting> pushed = new ArrayList<>(settings);
		return run(destinations, (a, result) -> {
			Map<MassCfgId, MassCfgDisparity> diffs = new LinkedHashMap<>();
			step(a.device, result, Status.CFG_LOADING);
			for (MassCfgSetting s : pushed) {
				Map<String, String> section = a.ini.get(s.getId().getSection());
				if (section != null && section.containsKey(s.getId().getKey())) {
					section.put(s.getId().getKey(), s.getValue().get());
				}
			}
			step(a.device, result, Status.CFG_GET);
			retrievedAt.put(a.device, System.currentTimeMillis());
			for (MassCfgSetting s : pushed) {
				String actual = a.ini.getOrDefault(s.getId().getSection(), Map.of()).get(s.getId().getKey());
				if (!Objects.equals(s.getValue().get(), actual)) {
					diffs.put(s.getId(), new MassCfgDisparity(s.getValue().get(), actual));
				}
			}
			differences.put(a.device.getId(), diffs);
			result.setDiffCount(diffs.size());
			return diffs.isEmpty() ? Status.CFG_SUCCESS : Status.CFG_DIFFS_EXIST;
		});
	}

	@Override
	public boolean applyUserConfiguration(Set<Device> destinations, List<String> commands) {
		List<String> lines = new ArrayList<>(commands);
		return run(destinations, (a, result) -> {
			lines.forEach(line -> UserCommands.apply(a, line));
			return Status.CFG_SUCCESS;
		});
	}

	/** What a run does on one reachable appliance once the transfer is put: its final status. */
	private interface Work {
		Status on(Appliance a, MassCfgResult result);
	}

	/** Starts a new run over the destinations on a background thread. */
	private synchronized boolean run(Set<Device> destinations, Work work) {
		List<Device> devices = new ArrayList<>(destinations);
		results.clear();
		differences.clear();
		devices.forEach(d -> results.put(d, new MassCfgResult()));
		progress = new MassCfgProgress(devices.size(), 0, 0, 0);
		devices.forEach(d -> tell(d, results.get(d)));
		start(() -> {
			int completed = 0;
			int successful = 0;
			for (Device d : devices) {
				MassCfgResult result = results.get(d);
				step(d, result, Status.CFG_PUT);
				Appliance a = sim.of(d);
				Status end = a.flag("unreachable") ? Status.PUT_TRANSFER_FAILURE_CONNECT : work.on(a, result);
				result.setCompletedTime(new Date());
				result.setStatus(end);
				completed++;
				successful += end == Status.CFG_SUCCESS ? 1 : 0;
				progress = new MassCfgProgress(devices.size(), completed, 0, successful);
				tell(d, result);
			}
		});
		return true;
	}

	private void step(Device d, MassCfgResult result, Status status) {
		result.setStatus(status);
		tell(d, result);
		pause();
	}

	private void tell(Device d, MassCfgResult result) {
		MassCfgProgress p = progress;
		observers.forEach(o -> o.massCfgUpdate(d, result, p));
	}

	@Override
	public boolean getResults(Map<Device, MassCfgResult> out) {
		out.putAll(results);
		return true;
	}

	@Override
	public MassCfgProgress getProgress() {
		return progress;
	}

	@Override
	public boolean getDifferences(String deviceId, Map<MassCfgId, MassCfgDisparity> out) {
		out.putAll(differences.getOrDefault(deviceId, Map.of()));
		return true;
	}

	@Override
	public void addMassCfgObserver(MassCfgObserver observer) {
		observers.add(observer);
	}

	@Override
	public void removeMassCfgObserver(MassCfgObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void addMassCfgObserver(MassCfgRetrievalObserver observer) {
		retrievalObservers.add(observer);
	}

	@Override
	public void removeMassCfgObserver(MassCfgRetrievalObserver observer) {
		retrievalObservers.remove(observer);
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "mass configuration (stand-in)");
		t.setDaemon(true);
		t.start();
	}

	private static void pause() {
		sleep(STEP_MILLIS);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
