/*
 * Bukkit plugin that, when a player right-clicks a chest holding spawn eggs, spawns each egg's
 * creature at the chest, launches it out of the chest's front, and takes the eggs out of the
 * chest. onEnable loads the launch speeds and the per-click limit from the config into fields,
 * then registers the plugin as its own listener. chestClick reads those fields and asks findVector
 * for each launch velocity.
 */
package me.cyrotia.animalchest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.SpawnEgg;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class AnimalChest extends JavaPlugin implements Listener{

	public final Logger log = Logger.getLogger("Minecraft");
	public static AnimalChest plugin;
	PluginDescriptionFile pdfFile = this.getDescription();


	/**
	 * Copying defaults first writes any config keys that are missing, so the reads in onEnable
	 * find values.
	 */
	public void loadConfiguration(){
		getConfig().options().copyDefaults(true);
		saveConfig();
	}

	@Override
	public void onDisable() {
		saveConfig();
		log.info(pdfFile.getName() + " has been disabled!");
	}

	@Override
	public void onEnable() {
		loadConfiguration();
		log.info(pdfFile.getName() + " Version " + pdfFile.getVersion() + " has been enabled!");
		// Without this registration chestClick never receives events.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		ahV = this.getConfig().getDouble("animalHorizontalVelocity");
		avV = this.getConfig().getDouble("animalVerticalVelocity");
		limit = this.getConfig().getInt("limit");

		if (this.getConfig().getBoolean("metrics") == true) {
			try {
				Metrics metrics = new Metrics(this);
				metrics.start();
				log.info("[AnimalChest] Metrics Activated!");
			} catch (IOException e) {
			}
		}
	}


	@SuppressWarnings("deprecation")
	@EventHandler
	public void chestClick(PlayerInteractEvent e){
		if (e.getAction() == Action.RIGHT_CLICK_BLOCK){
			Block b = e.getClickedBlock();
			if (b.getType() == Material.CHEST){
				Chest c =(Chest) b.getState();
				if (c.getInventory().contains(Material.MONSTER_EGG)){
					@SuppressWarnings("unchecked")
					Map<Integer, ? extends ItemStack> eggMap = c.getInventory().all(Material.MONSTER_EGG);
					Set<Integer> set = new HashSet<Integer>();
					// The keys are copied into their own set, so removing entries from eggMap
					// inside the loop does not change the collection being iterated.
					set.addAll(eggMap.keySet());
					int spawnTotal = 0;
					for (int i : set){
						// The check runs before each spawn, so a limit of 3 with five egg slots
						// spawns three creatures, and a limit of 0 spawns none.
						if (spawnTotal >= limit){
							break;
						}
						ItemStack it = eggMap.remove(i);
						@SuppressWarnings("deprecation")
						SpawnEgg s = (SpawnEgg) it.getData();
						c.getWorld().playEffect(c.getLocation(), Effect.SMOKE, 1);
						c.getWorld().playSound(c.getLocation(), Sound.CHICKEN_EGG_POP, 40, -50);
						b.getWorld().spawnEntity(b.getLocation(), s.getSpawnedType()).setVelocity(findVector(c));
						c.getInventory().removeItem(it);
						// Each egg slot counts once toward the limit, whatever its stack size.
						spawnTotal++;
					}
				}
			}
		}
	}

	// Reads the chest's facing from the tail of its data string and launches toward it
	public Vector findVector(Chest c){
		String s = c.getData().toString();
		s = s.substring(s.length() - 5);
		// Trimming drops the leading space a four-letter facing leaves, so " EAST" becomes "EAST".
		s = s.trim();
		// Any facing not matched below leaves a straight-up launch.
		Vector v = new Vector(0, avV, 0);
		if (s.equals("EAST")){
			v.add(new Vector(ahV,0,0));
		}else if (s.equals("WEST")){
			v.add(new Vector(-ahV,0,0));
		}else if (s.equals("SOUTH")){
			v.add(new Vector(0,0,ahV));
		}else if (s.equals("NORTH")){
			v.add(new Vector(0,0,-ahV));
		}
		return v;
	}



	/**
	 * These defaults stand only until onEnable overwrites them from the config.
	 */
	public double ahV = 1.0;
	public double avV = 1.0;
	public int limit = 0;

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player player = (Player) sender;

		return false;
	}

}
