/*
 * Downloads a jar from a URL into the server's plugins folder when a sender with the right
 * permission runs downloadplugin or dlpl. onCommand takes the file name from the last URL segment
 * or from a sanitised second argument, and adds ".jar" if needed. It then runs downloadPlugin on a
 * new thread and turns its status code into a chat message.
 */
package ch.snow.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginDownloader extends JavaPlugin {

	public static final String PREFIX = "§7[§c§lPlugin§4§lDownloader§7] ";

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (label.equalsIgnoreCase("downloadplugin") || label.equalsIgnoreCase("dlpl")) {
			if (!sender.hasPermission("downloader.download")) {
				sender.sendMessage("§cDazu hast du keine Rechte!");
				return false;
			}
			// One or two arguments are accepted; any other count falls through to the usage
			// message.
			if (args.length > 0 && args.length < 3) {
				String url = args[0];
				String filename = this.getFilename(url);
				if (args.length > 1)
					filename = this.fixString(args[1]);
				
				// For example, a second argument "my.plugin" becomes "myplugin", then
				// "myplugin.jar".
				if(!filename.endsWith(".jar"))
					filename = filename + ".jar";
				
				sender.sendMessage(PREFIX + "§aDatei §7" + filename + " §awird von §7" + url + " §aheruntergeladen...");
				
				// The lambda needs an effectively final copy because filename may be reassigned
				// above.
				String name = filename;
				// The download runs off the command thread, so true is returned before the result
				// is known.
				new Thread(() -> {
					int status = this.downloadPlugin(url, name);
					if(status == 0)
						sender.sendMessage(PREFIX + "§cBeim Hinunterladen ist ein fehler aufgetreten!");
					else if(status == 2)
						sender.sendMessage(PREFIX + "§cEs existiert bereits eine Datei mit dem Namen §7" + name);
					else if(status == 1)
						sender.sendMessage(PREFIX + "§aDie Datei §7" + name + " §awurde erfolgreich heruntergeladen!");
				}).start();
					
					return true;
			}
			sender.sendMessage(PREFIX + "§cBenutze §7<url> [<filename>]");
			return true;

		}
		return super.onCommand(sender, command, label, args);
	}

	// Removes dots and path separators so the name cannot leave the plugins folder
	private String fixString(String str) {
		String output = "";
		for (char c : str.toCharArray())
			if (c != '.' && c != '\\' && c != '/')
				output += c;
		return output;
	}

	// Returns 0 on error, 1 on success, 2 if the file already exists
	private int downloadPlugin(String url, String outputName) {

		try {
			File pluginFolder = new File("plugins/");
			File outputFile = new File(pluginFolder, outputName);
			String folderPath = pluginFolder.getCanonicalPath();
			// The added separator makes the check require a real child of plugins, not a sibling
			// such as "plugins2".
			if (!outputFile.getCanonicalPath().startsWith(folderPath + File.separator))
				return 0;
			if(outputFile.exists()) 
				return 2;
			
			URL downloadURL = new URL(url);

			try (InputStream is = downloadURL.openStream()) {

				if (!outputFile.exists())
					outputFile.createNewFile();
				try (FileOutputStream os = new FileOutputStream(outputFile)) {

					byte[] block = new byte[1024];
					int length;

					while ((length = is.read(block)) != -1)
						os.write(block, 0, length);
				} catch (IOException e) {
					// Removes the partial file before rethrowing, so the outer catch reports
					// status 0.
					outputFile.delete();
					throw e;
				}
			}
			
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}

	}

	private String getFilename(String url) {
		// With no slash, index is -1 and the whole URL is returned.
		int index = url.lastIndexOf("/");
		return url.substring(index + 1);
	}

}
