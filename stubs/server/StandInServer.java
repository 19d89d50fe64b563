// Stand-in for a Bukkit server: runs the plugin that plugin.yml names.
package server;

import java.io.File;
import java.util.*;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

	private final JavaPlugin plugin;
	private final Map<String, Command> commands = new HashMap<>();

	public StandInServer() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		((Map<String, Map<String, List<String>>>) description.get("commands")).forEach((name, keys) -> {
			Command command = new Command();
			commands.put(name, command);
			keys.getOrDefault("aliases", List.of()).forEach(alias -> commands.put(alias, command));
		});
		new File("plugins").mkdirs();
	}

	/**
	 * A false onCommand result is ignored here, whereas Bukkit would send the plugin.yml usage
	 * text.
	 */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		Command command = commands.get(words[0]);
		if (command == null)
			sender.sendMessage("Unknown command");
		else
			plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public static void main(String[] permissions) throws Exception {
		StandInServer server = new StandInServer();
		CommandSender console = new CommandSender() {
			public void sendMessage(String message) {
				System.out.println(message);
			}

			public boolean hasPermission(String permission) {
				return Arrays.asList(permissions).contains(permission);
			}
		};
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine())
			server.dispatch(console, in.nextLine());
	}
}
