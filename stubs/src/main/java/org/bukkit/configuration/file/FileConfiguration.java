// Stand-in for the Bukkit API (stubs/): only what the lottery plug-ins and the console host call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** The top-level keys of a YAML file, falling back to a default file for keys it lacks. */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private boolean copyDefaults;

	public FileConfiguration(File file, URL defaults) throws IOException {
		this.values = read(file.exists() ? file.toURI().toURL() : null);
		this.defaults = read(defaults);
	}

	private static Map<String, Object> read(URL url) throws IOException {
		Map<String, Object> map = null;
		if (url != null) {
			try (InputStream in = url.openStream()) {
				map = new Yaml().load(in);
			}
		}
		return map == null ? new LinkedHashMap<>() : map;
	}

	/** A number or a boolean is given as its text. */
	public String getString(String path) {
		Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
		return value == null ? null : value.toString();
	}

	/** The options are kept on the configuration itself. */
	public FileConfiguration options() {
		return this;
	}

	/** Whether save writes the defaults for keys the file lacks. */
	public FileConfiguration copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	public void save(File file) throws IOException {
		Map<String, Object> all = new LinkedHashMap<>();
		if (copyDefaults) {
			all.putAll(defaults);
		}
		all.putAll(values);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml(options).dump(all));
	}
}
