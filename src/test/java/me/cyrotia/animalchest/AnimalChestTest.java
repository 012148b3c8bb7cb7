/*
 * Exercises the AnimalChest plugin end to end by loading its built jar through Bukkit's plugin
 * loader against a mocked server. enable writes the config, then loads and enables the plugin.
 * click builds a mocked block, chest and egg-filled inventory and dispatches a PlayerInteractEvent
 * through the manager the plugin registered with. Tests then check spawned entity types, removed
 * stacks, launch velocities and the saved config. The server mock is static and shared, while
 * world, entity and manager are new for each test.
 */
package me.cyrotia.animalchest;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.entity.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.util.Vector;
import org.junit.*;

// Loads the built jar with Bukkit's own loader, as the server does.
public class AnimalChestTest {

	/**
	 * Static because Bukkit.setServer accepts a server only once per JVM, so every test shares
	 * this mock.
	 */
	static final Server server = mock(Server.class);
	static {
		when(server.getLogger()).thenReturn(Logger.getLogger("test"));
		Bukkit.setServer(server);
	}

	final Handler log = mock(Handler.class);
	final World world = mock(World.class);
	final Entity entity = mock(Entity.class);
	final Location location = new Location(world, 1, 2, 3);
	final JavaPluginLoader loader = new JavaPluginLoader(server);
	final SimplePluginManager manager = new SimplePluginManager(server, null);
	final File config = new File("target/AnimalChest/config.yml");
	Plugin plugin;

	void enable(String settings) throws Exception {
		when(server.getPluginManager()).thenReturn(manager);
		when(world.spawnEntity(any(), any())).thenReturn(entity);
		// Captures the plugin's log records so tests can check whether the metrics message was
		// logged.
		Logger.getLogger("Minecraft").addHandler(log);
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), settings.getBytes());
		// Reads the packaged jar from target, so the jar must be built before these tests run.
		plugin = loader.loadPlugin(new File("target/AnimalChest.jar"));
		loader.enablePlugin(plugin);
	}

	// Event handler lists are shared by all tests, so each test's plugin is disabled after it.
	@After
	public void disable() {
		loader.disablePlugin(plugin);
	}

	Inventory click(Action action, Material type, BlockFace facing, ItemStack... eggs) {
		Block block = mock(Block.class);
		Chest chest = mock(Chest.class, RETURNS_DEEP_STUBS);
		Inventory inventory = chest.getInventory();
		HashMap<Integer, ItemStack> slots = new HashMap<Integer, ItemStack>();
		for (ItemStack egg : eggs) {
			// Keys run 0, 1, 2 in argument order, mimicking the slot-to-stack map that
			// Inventory.all returns.
			slots.put(slots.size(), egg);
		}
		when(block.getType()).thenReturn(type);
		when(block.getState()).thenReturn(chest);
		when(block.getWorld()).thenReturn(world);
		when(block.getLocation()).thenReturn(location);
		when(chest.getData()).thenReturn(new org.bukkit.material.Chest(facing));
		// Reports eggs only when some were passed, which lets a call with none model an empty
		// chest.
		when(inventory.contains(Material.MONSTER_EGG)).thenReturn(eggs.length > 0);
		doReturn(slots).when(inventory).all(Material.MONSTER_EGG);
		// Player and item are null, so the plugin's handler sees only the action and the block.
		manager.callEvent(new PlayerInteractEvent(null, action, null, block, BlockFace.UP));
		return inventory;
	}

	static ItemStack egg(int id) {
		return new ItemStack(Material.MONSTER_EGG, 3, (short) id);
	}

	@Test
	public void enableFillsMissingDefaultsAndUsesSetValues() throws Exception {
		enable("limit: 1\nanimalVerticalVelocity: 0.5\nmetrics: false\n");
		assertEquals("animalHorizontalVelocity: 1.0\nanimalVerticalVelocity: 0.5\nlimit: 1\nmetrics: false\n",
				new String(Files.readAllBytes(config.toPath())));
		verify(log, never()).publish(argThat(r -> r.getMessage().equals("[AnimalChest] Metrics Activated!")));
		click(Action.RIGHT_CLICK_BLOCK, Material.CHEST, BlockFace.EAST, egg(90), egg(92));
		// With limit 1, only one of the two egg stacks spawns an animal.
		verify(world).spawnEntity(any(), any());
		// Facing EAST gives modX 1 and modZ 0, so horizontal 1.0 and vertical 0.5 yield (1, 0.5,
		// 0).
		verify(entity).setVelocity(new Vector(1, 0.5, 0));
	}

	@Test
	public void rightClickLaunchesOneAnimalPerEggStackAlongTheFacing() throws Exception {
		enable("");
		verify(log).publish(argThat(r -> r.getMessage().equals("[AnimalChest] Metrics Activated!")));
		for (BlockFace facing : new BlockFace[] { BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH }) {
			ItemStack pig = egg(90), cow = egg(92);
			Inventory inventory = click(Action.RIGHT_CLICK_BLOCK, Material.CHEST, facing, pig, cow);
			verify(world).spawnEntity(location, EntityType.PIG);
			verify(world).spawnEntity(location, EntityType.COW);
			verify(inventory).removeItem(pig);
			verify(inventory).removeItem(cow);
			// The default vertical velocity is 1, so for NORTH (modX 0, modZ -1) both animals get
			// (0, 1, -1).
			verify(entity, times(2)).setVelocity(new Vector(facing.getModX(), 1, facing.getModZ()));
			// The same world and entity mocks serve every facing, so counts are reset before the
			// next one.
			clearInvocations(world, entity);
		}
		// Deleting the file first shows that disabling writes the config again.
		config.delete();
		disable();
		assertTrue(config.exists());
	}

	@Test
	public void nothingSpawnsForLeftClickOtherBlockOrChestWithoutEggs() throws Exception {
		enable("");
		click(Action.LEFT_CLICK_BLOCK, Material.CHEST, BlockFace.EAST, egg(90));
		click(Action.RIGHT_CLICK_BLOCK, Material.FURNACE, BlockFace.EAST, egg(90));
		click(Action.RIGHT_CLICK_BLOCK, Material.CHEST, BlockFace.EAST);
		// Left click, a non-chest block and an egg-less chest each must spawn nothing.
		verify(world, never()).spawnEntity(any(), any());
	}
}
