/*
 * Listens for Discord messages in the configured verify channel and turns a verify command naming
 * a Minecraft player into an in-game approval prompt. The second space-separated token of the
 * message is taken as the player name, and the author's roles are checked against the configured
 * registered role. Status replies are posted to the channel and deleted after a few seconds. An
 * online named player gets clickable accept and decline components that run /dc commands, and the
 * static pendingRequests map links that player's UUID to the Discord member id.
 */
package me.dralalin.discordbot;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.dralalin.DCVerifier;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class UserLogger extends ListenerAdapter implements Listener {
    /**
     * Shared static map from the UUID of the player asked to approve to the requesting member's
     * Discord id; a newer request for the same player replaces the older one, because put
     * overwrites.
     */
    public static HashMap<UUID, String> pendingRequests = new HashMap<>();

    //Verify
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        Role role = event.getJDA().getRoleById(DCVerifier.instance.config.getString("registeredrole"));
        MessageChannel messageChannel = event.getChannel();
        Message message = event.getMessage();
        // The channel id is matched with contains, so any channel id that includes the configured
        // value passes.
        if (messageChannel.getId().contains(DCVerifier.instance.config.getString("verifychannel"))) {
            if (message.getAuthor().isBot()) {
                return;
            }
            // Every non-bot message in the channel, command or not, is scheduled for deletion
            // after 13 seconds.
            message.delete().queueAfter(13, TimeUnit.SECONDS);
            try {
                // Token 1 is read before the prefix check, so a one-word message throws here and
                // goes to the catch block; with prefix "!" and command "verify", "!verify Steve"
                // gives playername "Steve".
                String playername = message.getContentRaw().split(" ")[1];
                if (!message.getContentRaw().startsWith(DCVerifier.instance.config.getString("prefix") + DCVerifier.instance.config.getString("verifycommandname"))) {
                    return;
                }
                // Members who already hold the registered role get the registered notice, with
                // double quotes stripped, deleted after 6 seconds.
                if (event.getMember().getRoles().contains(role)) {
                    messageChannel.sendMessage(DCVerifier.messageData.get("registered").replace("\"", "")).delay(6, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                } else {
                    if (Bukkit.getOnlinePlayers().size() == 0) {
                        messageChannel.sendMessage(DCVerifier.messageData.get("playernotfound")).delay(7, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                        return;
                    }
                    // The named player has to be online to approve the request
                    Player target = Bukkit.getPlayer(playername);
                    if (target == null) {
                        messageChannel.sendMessage(DCVerifier.messageData.get("playernotfound")).delay(7, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                        return;
                    }
                    // Only the online player whose name equals the target's, ignoring case,
                    // receives the prompt.
                    for (Player p : Bukkit.getServer().getOnlinePlayers()) {
                        if (target.getName().equalsIgnoreCase(p.getName())) {
                            messageChannel.sendMessage(DCVerifier.messageData.get("waitingapproval")).delay(7, TimeUnit.SECONDS).flatMap(Message::delete).queue();
                            // A lang value of TR selects Turkish labels and any other value
                            // selects English; both branches build the same clicks, where accept
                            // carries the member id and decline carries none.
                            if (DCVerifier.instance.config.getString("lang").equals("TR")) {
                                ComponentBuilder kabul = new ComponentBuilder("§a§lEvet");
                                BaseComponent[] kabulmsg = kabul.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dc accept " + event.getMember().getId())).create();

                                ComponentBuilder red = new ComponentBuilder("§c§lHayır");
                                BaseComponent[] redmsg = red.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dc decline")).create();

                                p.sendMessage(DCVerifier.prefix + "§e§l" + event.getAuthor().getName() + " §7adlı kullanıcı olarak hesabınızı doğrulamak için seçenekleriniz\n");
                                // The mapping is stored before the buttons are sent, so it is
                                // already in place when either one can be clicked.
                                pendingRequests.put(p.getUniqueId(), event.getMember().getId());
                                p.spigot().sendMessage(kabulmsg);
                                p.spigot().sendMessage(redmsg);
                            } else {
                                ComponentBuilder yes = new ComponentBuilder("§a§lYes");
                                BaseComponent[] yesmsg = yes.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dc accept " + event.getMember().getId())).create();

                                ComponentBuilder no = new ComponentBuilder("§c§lNo");
                                BaseComponent[] nomsg = no.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dc decline")).create();

                                p.sendMessage(DCVerifier.prefix + "§7Your options to verify your account as a §e§l" + event.getAuthor().getName() + " §7user\n");
                                pendingRequests.put(p.getUniqueId(), event.getMember().getId());
                                p.spigot().sendMessage(yesmsg);
                                p.spigot().sendMessage(nomsg);
                            }
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            // Only a message that ends with the bare command gets the hint to add a player name;
            // other one-word messages are just removed by the earlier deletion.
            if (message.getContentRaw().endsWith(DCVerifier.instance.config.getString("prefix") + DCVerifier.instance.config.getString("verifycommandname"))) {
                messageChannel.sendMessage(DCVerifier.messageData.get("playerenter")).delay(3, TimeUnit.SECONDS).flatMap(Message::delete).queue();
            }
          }
      }
    }
}
