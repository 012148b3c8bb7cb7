// Stand-in for the plugin-statistics client that plugins of this era carried in their own package. The
// statistics server it reported to is gone and no registry serves the client, so this only lets
// onEnable run: it schedules nothing and sends nothing anywhere.
package me.cyrotia.animalchest;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) throws IOException {
	}

	/**
	 * Always false here, while the public client returns true once it has scheduled reporting.
	 */
	public boolean start() {
		return false;
	}
}
