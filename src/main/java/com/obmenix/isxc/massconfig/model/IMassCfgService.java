package com.obmenix.isxc.massconfig.model;

import com.netbotz.util.Pair;
import com.obmenix.isxc.massconfig.MassCfgDisparity;
import com.obmenix.isxc.massconfig.MassCfgObserver;
import com.obmenix.isxc.massconfig.MassCfgProgress;
import com.obmenix.isxc.massconfig.MassCfgResult;
import com.obmenix.isxc.massconfig.MassCfgRetrievalObserver;
import com.obmenix.isxc.massconfig.settings.MassCfgId;
import com.obmenix.isxc.massconfig.settings.MassCfgSetting;
import com.obmenix.isxc.massconfig.settings.MassCfgSettingGroup;
import com.obmenix.varlib.model.devices.Device;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The workbench service that reads, saves and pushes device configurations. Failures are told by
 * the return value, not by exceptions. Methods that fill a collection only add to the one they are
 * given.
 */
public interface IMassCfgService {
	/**
	 * The two kinds of mass configuration: config.ini settings, or CLI user commands.
	 */
	enum MassConfigType {
		/**
		 * CONFIG_INI devices are those getConfigurableDevices lists; USER_CONFIG devices are those
		 * getConfigurable6XDevices lists.
		 */
		CONFIG_INI,
		USER_CONFIG
	}

	/**
	 * Adds every device whose config.ini can be mass-configured. The pair tells, first, how many
	 * milliseconds ago its configuration was last retrieved (null when never) and, second, whether
	 * a configuration is available for it (never null). May be called from any thread.
	 */
	boolean getConfigurableDevices(Map<Device, Pair<Long, Boolean>> devices);

	/**
	 * Same as {@link #getConfigurableDevices(Map)}, for the devices that take CLI user commands.
	 */
	boolean getConfigurable6XDevices(Map<Device, Pair<Long, Boolean>> devices);

	/** Adds the names of the saved configurations. */
	boolean getSavedConfigurations(List<String> names);

	/**
	 * Adds the top-level setting groups, in display order, of a device's retrieved configuration
	 * or of a saved configuration. A setting is intersecting when every device of destDevices
	 * supports it (all are, when destDevices is empty). Blocks; called off the UI thread.
	 *
	 * @param key the device id, or the saved configuration's name when useSavedCfg is true
	 * @param destDevices the devices to intersect with; not changed
	 */
	boolean readConfiguration(String key, Set<Device> destDevices, boolean useSavedCfg, Set<MassCfgSettingGroup> groups);

	/** Starts pushing the settings to the devices and returns; true when the run started. */
	boolean applyConfiguration(Set<Device> destinations, Set<MassCfgSetting> settings);

	/** Starts sending the commands, in order, to every device; true when the run started. */
	boolean applyUserConfiguration(Set<Device> destinations, List<String> commands);

	/** Saves the settings and their values under the name, replacing any saved one. */
	boolean saveConfiguration(String cfgName, Set<MassCfgSetting> settings);

	/** Renames a saved configuration, replacing any saved one that has the new name. */
	boolean renameConfiguration(String oldName, String newName);

	/**
	 * False when the configuration could not be deleted; like the other methods, it reports
	 * failure by its return value.
	 */
	boolean deleteConfiguration(String cfgName);

	/**
	 * Starts retrieving the device's configuration and returns; true when it started. The
	 * retrieval observers are told how it goes, and always see its final status.
	 */
	boolean loadConfiguration(Device device);

	/** Adds the result of each device of the current or last run. */
	boolean getResults(Map<Device, MassCfgResult> results);

	/** The progress of the current or last run, or null when there has been no run. */
	MassCfgProgress getProgress();

	/** Adds the settings that differ on the device after the last run, keyed by setting id. */
	boolean getDifferences(String deviceId, Map<MassCfgId, MassCfgDisparity> differences);

	/**
	 * The add and remove methods are overloaded by observer type, so a null argument needs a cast
	 * to choose an overload.
	 */
	void addMassCfgObserver(MassCfgObserver observer);

	/**
	 * A retrieval observer hears about every device's retrieval and must pick out its own device.
	 */
	void addMassCfgObserver(MassCfgRetrievalObserver observer);

	/**
	 * Each remove overload pairs with the add overload of the same observer type; an observer
	 * added as one type is not removed by the other.
	 */
	void removeMassCfgObserver(MassCfgObserver observer);

	void removeMassCfgObserver(MassCfgRetrievalObserver observer);
}
