/*
 * Holds an unlinked player in place until they link a Discord account or are kicked. On join, when
 * accountkick is on and data.yml has no Discord id for the player, a repeating task starts. Its
 * first run adds the UUID to uuidcheck and warns the player; the next run kicks them if they are
 * still unlinked. While a UUID is in uuidcheck, moving and every command not starting with /dc are
 * cancelled, which leaves /dc open for linking.
 */
package me.dralalin.Events;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.dralalin.DCVerifier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class Accountkick implements Listener {


    /**
     * UUIDs of frozen players. It is shared with the command, which removes a player on a
     * successful link, and with onDisable, which clears it.
     */
    public static List<UUID> uuidcheck = new ArrayList<>();
    @EventHandler
    public void onJoin(PlayerJoinEvent event){
        Player p = event.getPlayer();
        if (DCVerifier.instance.config.getBoolean("accountkick")){
            // A player who is already linked joins with no check.
            if(DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord") != null){

            }else {
                // A rejoin starts again with a warning, also after leaving while frozen.
                uuidcheck.remove(p.getUniqueId());
                // First run warns and freezes the player, the next run kicks if still unlinked
                int[] task = new int[1];
                // The task id sits in a one-element array because the Runnable is built before
                // scheduling returns the id, and a Runnable can only read effectively final
                // locals; cancelTask needs that id. The task runs once at once, then every 600
                // ticks, which is 30 seconds at the normal 20 ticks per second and matches the
                // wait stated in linkednot.
                task[0] = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(DCVerifier.instance, new Runnable() {
                    @Override
                    public void run() {
                        if (DCVerifier.dataconfig.getString("UUID." + p.getUniqueId() + ".Discord") != null || Bukkit.getPlayer(p.getUniqueId()) != p) {
                            // Linked, or this join's player has left: the task ends.
                            Bukkit.getServer().getScheduler().cancelTask(task[0]);
                        } else {
                            if (uuidcheck.contains(p.getUniqueId())) {

                                    // The kick text follows lang and ends with the discordlink
                                    // message.
                                    if (DCVerifier.instance.config.getString("lang").equals("TR")) {
                                        p.kickPlayer(ChatColor.YELLOW +"Sunucuda oynamak için discord hesabınızı bağlamanız gerekiyor!\n"+ChatColor.GOLD+"Discord link: "+DCVerifier.messageData.get("discordlink"));
                                    } else {
                                        p.kickPlayer(ChatColor.YELLOW + "You need to connect your discord account to play on the server!\n"+ChatColor.GOLD+"Discord link: "+DCVerifier.messageData.get("discordlink"));
                                    }
                                uuidcheck.remove(p.getUniqueId());
                            } else {
                                uuidcheck.add(p.getUniqueId());
                                event.getPlayer().sendMessage(DCVerifier.prefix + " " + DCVerifier.messageData.get("linkednot"));
                            }
                        }
                    }
                }, 0L, 10 * 60L);
            }

        }
    }
    @EventHandler
    public void onMove(PlayerMoveEvent event){

            // Cancelling the move event keeps the player where they stand. It also stops them
            // turning, since turning fires the same event.
            if (uuidcheck.contains(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);
            }
    }

    @EventHandler
    public void onCommandEvent(PlayerCommandPreprocessEvent event) {
        if (uuidcheck.contains(event.getPlayer().getUniqueId())) {
            // Any message starting with /dc passes, so /dc accept still works while the player is
            // frozen.
            if(event.getMessage().startsWith("/dc")) {

            }else{
                event.setCancelled(true);
            }
        }
    }

}
