/*
 * Handles the /dc command for players: accepting or declining a pending link request, removing a
 * link, looking up another player's Discord id, or printing help. Pending requests come from
 * UserLogger.pendingRequests, and links are stored in DCVerifier.dataconfig under
 * UUID.<uuid>.Discord and saved to data.yml. Discord actions go through DCVerifier.bot in the
 * guild that owns the verifychannel text channel. Accept gives the member the registeredrole role
 * and lifts the Accountkick freeze, while remove takes that role away. When log is on, links and
 * removals are posted as embeds to logchannel.
 */
package me.dralalin.commands;

import java.awt.Color;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dralalin.DCVerifier;
import me.dralalin.Events.Accountkick;
import me.dralalin.discordbot.UserLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordVerifyCommand extends ListenerAdapter implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String s, String[] args) {
        // Console and command blocks get the consolemsg text and nothing else happens.
        if(!(sender instanceof Player)){
            sender.sendMessage(DCVerifier.messageData.get("consolemsg"));
            return true;
        }
        Player p = (Player) sender;
        // The subcommand checks below are separate ifs, not else-ifs. Each has an English and a
        // Turkish word, and since all the words differ, at most one branch runs.
        if(args.length>=1){
            // The role is looked up before any subcommand is matched, so it is fetched even for
            // decline and inquire.
            Role role = DCVerifier.bot.getRoleById(DCVerifier.instance.config.getString("registeredrole"));
            if(args[0].equalsIgnoreCase("accept")||args[0].equalsIgnoreCase("kabul")){
                // UserLogger.pendingRequests maps player UUID to Discord id. With none pending for
                // this player, or a Yes button naming an older request, accept does nothing and
                // sends no message.
                if (!UserLogger.pendingRequests.containsKey(p.getUniqueId()) || args.length > 1 && !args[1].equals(UserLogger.pendingRequests.get(p.getUniqueId()))) {

                } else {
                    // A player already linked in data.yml keeps the old link and only gets
                    // alreadyregistered; the pending request stays in the map.
                    if(DCVerifier.dataconfig.getString("UUID."+p.getUniqueId()+".Discord")!=null){
                        p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("alreadyregistered"));
                    }else {
                        // The guild is taken from the verify channel, and the member given the
                        // role is the Discord id from the pending request. queue() sends the
                        // request asynchronously, so the link is stored below before Discord has
                        // answered.
                        DCVerifier.bot.getGuildById(DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("verifychannel")).getGuild().getId()).addRoleToMember(UserLogger.pendingRequests.get(p.getUniqueId()),role).queue();
                        // The confirmation in the verify channel is deleted 10 seconds after it is
                        // sent.
                        DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("verifychannel")).sendMessage(DCVerifier.messageData.get("accountlinked")).delay(10, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                        p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("accountlinked"));
                        // This is stored in memory first; only the save below writes it to
                        // data.yml.
                        DCVerifier.dataconfig.set("UUID." + p.getUniqueId() + ".Discord", UserLogger.pendingRequests.get(p.getUniqueId()));

                        try {
                            DCVerifier.dataconfig.save(DCVerifier.datafile);
                            // Runs only after a successful save, and ends this player's pending
                            // request and freeze.
                            UserLogger.pendingRequests.remove(p.getUniqueId());
                            Accountkick.uuidcheck.remove(p.getUniqueId());
                        } catch (IOException e) {
                            // A failed save is rethrown unchecked, so the removals above and the log
                            // below are skipped.
                            throw new RuntimeException(e);
                        }
                        // The embed reads the id back from dataconfig, where it was just set, and
                        // shows it as a Discord user mention. The image is an avatar fetched by
                        // player name.
                        if (DCVerifier.instance.config.getBoolean("log")) {
                            if (DCVerifier.instance.config.getString("lang").equals("TR")) {
                                EmbedBuilder embed = new EmbedBuilder();
                                embed.setTitle("Bir hesap bağlandı", null);
                                embed.setDescription("**"+p.getName() +"** adlı oyuncu discord hesabına bağladı!\nDiscord: <@!" + DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord")+">");
                                embed.setColor(Color.BLUE);
                                embed.setImage("https://minotar.net/avatar/" + p.getName());
                                DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("logchannel")).sendMessageEmbeds(embed.build()).queue();
                            } else {
                                EmbedBuilder embed = new EmbedBuilder();
                                embed.setTitle("An account has been linked", null);
                                embed.setDescription("Player **" + p.getName()+"** has connected to his discord account!\nDiscord: <@!" + DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord")+">");
                                embed.setColor(Color.BLUE);
                                embed.setImage("https://minotar.net/avatar/" + p.getName());
                                DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("logchannel")).sendMessageEmbeds(embed.build()).queue();
                            }
                        }
                    }
                }
            }
            // Decline checks no id. Any pending request for the player is dropped, and with none
            // pending nothing is sent.
            if(args[0].equalsIgnoreCase("decline")||args[0].equalsIgnoreCase("red")){
                if (!UserLogger.pendingRequests.containsKey(p.getUniqueId())) {

                } else {
                    DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("verifychannel")).sendMessage(DCVerifier.messageData.get("accountfailed")).delay(10, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                    p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("accountfailed"));
                    // Declining ends this player's pending request only.
                    UserLogger.pendingRequests.remove(p.getUniqueId());
                }
            }
            if(args[0].equalsIgnoreCase("remove")||args[0].equalsIgnoreCase("kaldır")){
                // Only a player with a stored id can remove a link; anyone else gets notlinked.
                if(DCVerifier.dataconfig.getString("UUID."+p.getUniqueId()+".Discord")!=null){
                    // The role looked up at the top is taken from the stored Discord id in the
                    // verify channel's guild.
                    DCVerifier.bot.getGuildById(DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("verifychannel")).getGuild().getId()).removeRoleFromMember(DCVerifier.dataconfig.getString("UUID."+p.getUniqueId()+".Discord"),role).queue();
                    // Logging comes before the id is cleared, because the embed reads the id from
                    // dataconfig.
                    if (DCVerifier.instance.config.getBoolean("log")) {
                        if (DCVerifier.instance.config.getString("lang").equals("TR")) {
                            EmbedBuilder embed = new EmbedBuilder();
                            embed.setTitle("Bir hesap kaldırıldı", null);
                            embed.setDescription("**"+p.getName() +"** adlı oyuncu discord hesabına olan bağlantısını kesti!\nDiscord: <@!" + DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord")+">");
                            embed.setColor(Color.BLUE);
                            embed.setImage("https://minotar.net/avatar/" + p.getName());
                            DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("logchannel")).sendMessageEmbeds(embed.build()).queue();
                        } else {
                            EmbedBuilder embed = new EmbedBuilder();
                            embed.setTitle("An account has been removed", null);
                            embed.setDescription("Player **" + p.getName()+"** disconnected from his discord account!\nDiscord: <@!" + DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord")+">");
                            embed.setColor(Color.BLUE);
                            embed.setImage("https://minotar.net/avatar/" + p.getName());
                            DCVerifier.bot.getTextChannelById(DCVerifier.instance.config.getString("logchannel")).sendMessageEmbeds(embed.build()).queue();
                        }
                    }
                    // Setting null deletes the key, and the save makes the unlink lasting. The
                    // success message is sent only if the save succeeds; a failed save is rethrown
                    // unchecked.
                    DCVerifier.dataconfig.set("UUID." + p.getUniqueId() + ".Discord", null);
                    try {
                        DCVerifier.dataconfig.save(DCVerifier.datafile);
                        p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("accountremove"));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }else{
                    p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("notlinked"));
                }
            }
            // With no player name after the subcommand, nothing is sent.
            if(args[0].equalsIgnoreCase("inquire")||args[0].equalsIgnoreCase("sorgula")){
                if(args.length>1){
                    // Only holders of dcverifier.query may look up another player.
                    if(p.hasPermission("dcverifier.query")){
                        try {
                            // getPlayer finds only online players and returns null for anyone
                            // else. The first getUniqueId call then throws, and the catch turns
                            // that into playernotonline. The id is read from data.yml, so it is
                            // shown for any online player who has linked.
                            Player argsplayer = Bukkit.getPlayer(args[1]);
                            if(DCVerifier.instance.config.getString("lang").equals("TR")){
                                if(DCVerifier.dataconfig.getString("UUID."+argsplayer.getUniqueId()+".Discord")==null){
                                    p.sendMessage(DCVerifier.prefix+ChatColor.YELLOW+" "+argsplayer.getName()+ChatColor.RESET + " adlı oyuncu hesabını bağlamamış");
                                }else{
                                    p.sendMessage(DCVerifier.prefix+ChatColor.YELLOW +" "+argsplayer.getName()+ChatColor.RESET +" adlı oyuncunun discord idsi "+ DCVerifier.dataconfig.getString("UUID."+argsplayer.getUniqueId()+".Discord") );
                                }
                            }else {
                                if(DCVerifier.dataconfig.getString("UUID."+argsplayer.getUniqueId()+".Discord")==null){
                                    p.sendMessage(DCVerifier.prefix+" Player "+ChatColor.YELLOW +argsplayer.getName()+ChatColor.RESET+" has not linked her account");
                                }else{
                                    p.sendMessage(DCVerifier.prefix+ChatColor.YELLOW +" "+argsplayer.getName()+ChatColor.RESET+"'s discord id is "+ DCVerifier.dataconfig.getString("UUID."+argsplayer.getUniqueId()+".Discord") );
                                }
                            }

                        }catch (NullPointerException e){
                            p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("playernotonline"));
                        }
                    }else{
                        p.sendMessage(DCVerifier.prefix+" "+DCVerifier.messageData.get("nopermission"));
                    }
                }else{

                }
            }

        }else{
            // With no arguments, a help list is printed in the configured language.
            if (DCVerifier.instance.config.getString("lang").equals("TR")) {
                p.sendMessage(ChatColor.GREEN+"-----------------------------\n"+ChatColor.GOLD+"/dc kabul: "+ChatColor.YELLOW+"Hesabınızı bağlarsınız.\n"+ChatColor.GOLD+"/dc red: "+ChatColor.YELLOW+"Hesabınıza gelen isteği red edersiniz.\n"+ChatColor.GOLD+"/dc kaldır: "+ChatColor.YELLOW+"Hesabınızı discord hesabınızdan kaldırırsınız.\n"+ChatColor.GOLD+"/dc sorgula: "+ChatColor.YELLOW+"Aktif bir oyuncunun discord idsine bakarsınız.\n"+ChatColor.GREEN+"-----------------------------");
            }else{
                p.sendMessage(ChatColor.GREEN+"-----------------------------\n"+ChatColor.GOLD+"/dc accept: "+ChatColor.YELLOW+"You link your account.\n"+ChatColor.GOLD+"/dc decline: "+ChatColor.YELLOW+"You reject the request to your account.\n"+ChatColor.GOLD+"/dc remove: "+ChatColor.YELLOW+"You are removing your account from your discord account.\n"+ChatColor.GOLD+"/dc inquire: "+ChatColor.YELLOW+"You are viewing the discord ID of an active player.\n"+ChatColor.GREEN+"-----------------------------");
            }
        }
        // Always returns true, so Bukkit never prints the usage text from plugin.yml.
        return true;
    }
    public static HashMap<String, UUID> code = new HashMap<>();
    /**
     * Builds a string of len characters, each picked by SecureRandom from a 68-character alphabet
     * of 10 digits, 52 letters and six symbols. Each pick is uniform, so len 8 has 68^8 possible
     * results. A negative len makes the StringBuilder constructor throw.
     */
    public String generateRandomPassword(int len) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&";
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

}
