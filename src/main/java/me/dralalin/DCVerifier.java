/*
 * Starts and stops the plugin. On enable it writes config defaults, makes sure the English and
 * Turkish message files exist and hold their default keys, and loads the file matching the lang
 * setting into messageData. It then logs the bot in and registers the dc command and the join
 * listener. The static fields are shared state that the listener and the command read directly:
 * instance, messageData, dataconfig with its file, and the bot client. Texts reach messageData
 * only from the yml files, so a text edited on disk replaces the built-in default once loaded.
 */
package me.dralalin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

import me.dralalin.Events.Accountkick;
import me.dralalin.commands.DiscordVerifyCommand;
import me.dralalin.discordbot.UserLogger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class DCVerifier extends JavaPlugin implements Listener {
    /**
     * Set first in onEnable. The listener and command reach config and the scheduler owner through
     * it, so it is null for them until enable has run.
     */
    public static DCVerifier instance;

    public static String pluginname = "DCVerifier";
    /**
     * Chat tag put before player messages: the plugin name in red inside green brackets, then a
     * reset so the text after it keeps its normal color.
     */
    public static String prefix = ChatColor.GREEN + "[" + ChatColor.RED + pluginname + ChatColor.GREEN + "]" +ChatColor.RESET;
    /**
     * Bound to the plugin's config.yml when the instance is built. getConfig also supplies the
     * defaults from a config.yml packed in the jar, if any, which copyDefaults merges in below.
     */
    public FileConfiguration config = getConfig();
    /**
     * Maps a message key, such as linkednot or discordlink, to its text. The listener and the
     * command read it. A later load overwrites the value of a key already present.
     */
    public static HashMap<String, String> messageData = new HashMap<>();

    @Override
    public void onEnable() {
        instance = this;

        // The prefix is written as ! on every enable, so a value edited in config.yml does not
        // survive a restart.
        this.config.set("prefix", "!");
        // copyDefaults adds keys missing from the file with their default values and leaves keys
        // already set alone. saveConfig then writes the merged result to disk.
        this.config.options().copyDefaults(true);
        saveConfig();

        // On the first run the English file is created empty, filled with the default texts by
        // messages() and read into messageData.
        File f = new File(getDataFolder() + File.separator + "messages.yml");
        if (!f.exists()) {
            try {
                f.createNewFile();
                messages();
                FileConfiguration config = YamlConfiguration.loadConfiguration(f);
                for (String str : config.getConfigurationSection("").getKeys(false)) {
                    messageData.put(str, config.getString(str));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

            // The Turkish file gets the same treatment. On a first run both files are read,
            // Turkish last. The block below then reloads the chosen language, so its texts win for
            // every shared key.
            File fTR = new File(getDataFolder() + File.separator + "messages-tr.yml");
            if (!fTR.exists()) {
                try {
                    fTR.createNewFile();
                    messagesTR();
                    FileConfiguration config = YamlConfiguration.loadConfiguration(fTR);
                    for (String str : config.getConfigurationSection("").getKeys(false)) {
                        messageData.put(str, config.getString(str));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // TR selects Turkish; any other value selects English. In both branches the default
            // keys are topped up first, so a key missing from an existing file is added with its
            // default before the file is read.
            if(this.config.getString("lang").equals("TR")){
                messagesTR();
                FileConfiguration config = YamlConfiguration.loadConfiguration(fTR);
                for (String str : config.getConfigurationSection("").getKeys(false)) {
                    messageData.put(str, config.getString(str));
                }
                getLogger().info(pluginname+" Aktif!");
            }else {
                messages();
                FileConfiguration config = YamlConfiguration.loadConfiguration(f);
                for (String str : config.getConfigurationSection("").getKeys(false)) {
                    messageData.put(str, config.getString(str));
                }
                getLogger().info(pluginname+" Active!");
                createdata();
            }


            // A login failure is rethrown unchecked, so the command and listener below are not
            // registered when it happens.
            try {
                bot();
            } catch (LoginException e) {
                throw new RuntimeException(e);
            }
        // getCommand returns null for a command that plugin.yml does not declare, so dc must be
        // declared there.
        getCommand("dc").setExecutor(new DiscordVerifyCommand());

        getServer().getPluginManager().registerEvents(new Accountkick(), this);

    }

    /**
     * Holds the links: the key UUID.<player uuid>.Discord stores the linked Discord user id. The
     * path is built from plugins/DCVerifier relative to the server's working directory, not from
     * getDataFolder.
     */
    public static File datafile = new File("plugins/"+pluginname+"/"+File.separator+"data.yml");
    /**
     * Read once when the class loads, before onEnable runs. After that, the command edits this
     * in-memory copy and saves it back to datafile.
     */
    public static FileConfiguration dataconfig = YamlConfiguration.loadConfiguration(datafile);
    /**
     * Creates data.yml if it does not exist. A failure to create it is rethrown unchecked.
     */
    public void createdata(){
        if(!(datafile.exists())){
            try {
                datafile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Discord client shared with the command. It stays null until bot() runs.
     */
    public static JDA bot;



    @Override
    public void onDisable() {
        if(config.getString("lang").equals("TR")) {
            getLogger().info(pluginname+" Deaktif!");
        }else{
            getLogger().info(pluginname+" Deactivated!");
        }
        // Clears every freeze, so no player stays blocked across a reload when no join task is
        // running for them.
        Accountkick.uuidcheck.clear();
        // Skipped when the client was never built, as after a failed login.
        if (bot != null) {
            bot.shutdown();
        }
    }

    /**
     * Writes the default text for name into messages.yml only when that key is missing, so texts
     * edited on disk are kept. Each call reads and saves the whole file again.
     */
    private void setMessage(String name,String message){
        File f = new File(getDataFolder()+File.separator+"messages.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(f);
        if(!config.isSet(name)){
            config.set(name,message);
            try {
                config.save(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Works like setMessage, but on messages-tr.yml.
     */
    private void setMessageTR(String name,String message){
        File f = new File(getDataFolder()+File.separator+"messages-tr.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(f);
        if(!config.isSet(name)){
            config.set(name,message);
            try {
                config.save(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * English defaults. The keys must match those in messagesTR, because callers look up the same
     * key whatever the language.
     */
    public void messages(){
        setMessage("playerenter","You did not enter a player name");
        setMessage("accountlinked","Your Discord account has been linked to your minecraft account");
        setMessage("registered", "You already have the registered role");
        setMessage("waitingapproval","Message sent to account, waiting for confirmation...");
        setMessage("playernotfound","No active players found on the server with the name you entered.");
        setMessage("consolemsg","Command use from console is not allowed.");
        setMessage("alreadyregistered","You have already linked your account.");
        setMessage("accountfailed","Account failed to connect request denied.");
        setMessage("accountremove","Account removed.");
        setMessage("notlinked","Your account is not already linked.");
        setMessage("playernotonline","Player not online.");
        setMessage("nopermission","You do not have sufficient permissions to use this command!");
        setMessage("linkednot","Discord verification is required on this server. If you do not verify your account, you will be kicked out within 30 seconds.");
        setMessage("discordlink","discord.gg/XXX");
    }

    public void messagesTR(){
        setMessageTR("playerenter","Bir oyuncu adı girmediniz");
        setMessageTR("accountlinked","Discord hesabınız minecraft hesabınıza bağlandı");
        setMessageTR("registered", "Zaten kayıtlı rolünüz var");
        setMessageTR("waitingapproval","Hesaba mesaj gönderildi, onay bekleniyor...");
        setMessageTR("playernotfound","Girdiğiniz isimde sunucuda aktif oyuncu bulunamadı.");
        setMessageTR("consolemsg","Konsoldan komut kullanımına izin verilmez.");
        setMessageTR("alreadyregistered","Hesabınızı zaten bağladınız.");
        setMessageTR("accountfailed","Hesap bağlanamadı istek reddedildi.");
        setMessageTR("accountremove","Hesap kaldırıldı.");
        setMessageTR("notlinked","Hesabınız zaten bağlı değil.");
        setMessageTR("playernotonline","Oyuncu çevrimiçi değil.");
        setMessageTR("nopermission","Bu komutu kullanmak için yeterli izniniz yok!");
        setMessageTR("linkednot","Bu sunucuda Discord doğrulaması gerekiyor. Hesabınızı doğrulamazsanız, 30 saniye içinde atılacaksınız.");
        setMessageTR("discordlink","discord.gg/XXX");
    }

    /**
     * Builds the client from the token and botpresence settings, then attaches UserLogger, whose
     * pendingRequests map the command reads.
     */
    public void bot() throws LoginException {
        bot = JDABuilder.createDefault(config.getString("token")).setActivity(Activity.playing(config.getString("botpresence"))).build();
        bot.addEventListener(new UserLogger());
    }
}
